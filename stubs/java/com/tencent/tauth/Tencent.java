package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * 替身：QQ 互联 SDK。分享把参数拼成 QQ 客户端的 mqqapi:// 分享地址交给 QQ；
 * 没装 QQ 时回调 onError，QQ 的返回经 {@link #onActivityResult} 交给回调。
 */
public class Tencent {
    private static final int REQUEST_SHARE = 10103;
    private final String appId;
    private IUiListener pending;

    private Tencent(String appId) {
        this.appId = appId;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        share(activity, "to_fri", params, listener);
    }

    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        share(activity, "to_qzone", params, listener);
    }

    private void share(Activity activity, String target, Bundle params, IUiListener listener) {
        Uri.Builder uri = Uri.parse("mqqapi://share/" + target).buildUpon().appendQueryParameter("app_id", appId);
        for (String key : params.keySet()) {
            uri.appendQueryParameter(key, String.valueOf(params.get(key)));
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, uri.build());
        if (activity.getPackageManager().resolveActivity(intent, 0) == null) {
            listener.onError(new UiError(-6, "未安装QQ", null));
            return;
        }
        pending = listener;
        activity.startActivityForResult(intent, REQUEST_SHARE);
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_SHARE || pending == null) {
            return false;
        }
        if (resultCode == Activity.RESULT_OK) {
            pending.onComplete(data == null ? null : data.getExtras());
        } else {
            pending.onCancel();
        }
        pending = null;
        return true;
    }
}
