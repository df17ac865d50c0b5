/*
 * Runs runtime permission requests for an activity through a chained Request: with() creates it,
 * permission(), requestCode() and rationale() fill it in, and send() checks which permissions are
 * still missing. If nothing is missing the activity, which must implement PermissionListener, gets
 * onSucceed at once. Otherwise the missing ones are asked from the system, optionally after a
 * rationale callback. The system's answer has to be passed back through
 * onRequestPermissionsResult. The two dialog helpers give the usual UI for a second request and
 * for going to the app's settings page.
 */
package com.cyvero.pinpai.permission;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 运行时权限申请。结果交给页面自己实现的 {@link PermissionListener}：
 * 已有权限直接成功，否则向系统申请，系统的结果经 {@link #onRequestPermissionsResult} 转回来。
 */
public class AndPermission {

    /**
     * Each call returns a new Request, so separate requests never share permissions, request code
     * or denied list.
     */
    public static Permission with(Activity activity) {
        return new Request(activity);
    }

    /**
     * 在页面的 onRequestPermissionsResult 里调用：全部允许为成功，否则把被拒绝的交给失败回调
     */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults,
                                                  PermissionListener listener) {
        List<String> granted = new ArrayList<String>();
        List<String> denied = new ArrayList<String>();
        // grantResults is indexed in step with permissions; a permission is treated as denied for
        // any result other than PERMISSION_GRANTED.
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                granted.add(permissions[i]);
            } else {
                denied.add(permissions[i]);
            }
        }
        // One denial is enough for the failure path, and then only the denied names are passed on;
        // the granted list is passed only when nothing was denied.
        if (denied.isEmpty()) {
            listener.onSucceed(requestCode, granted);
        } else {
            listener.onFailed(requestCode, denied);
        }
    }

    /**
     * 被拒绝的权限里有用户选了"不再询问"的（系统不再给出说明的机会），只能去设置里打开
     */
    public static boolean hasAlwaysDeniedPermission(Activity activity, List<String> deniedPermissions) {
        for (String permission : deniedPermissions) {
            // This is only meaningful after a denial, because for a permission that was never
            // requested the system also reports no rationale, which would make this return true.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 再次申请前的说明框：继续 {@link Rationale#resume()}，取消 {@link Rationale#cancel()}
     */
    public static AlertDialog rationaleDialog(Context context, final Rationale rationale) {
        return new AlertDialog.Builder(context)
                .setCancelable(false)
                .setTitle("友好提醒")
                .setMessage("您已拒绝过我们申请的授权，请您同意授权，否则功能无法正常使用！")
                .setPositiveButton("好，给你", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        rationale.resume();
                    }
                })
                .setNegativeButton("我拒绝", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        rationale.cancel();
                    }
                }).create();
    }

    /**
     * 去系统设置打开权限的提示框，设置页以 requestCode 打开
     */
    public static AlertDialog defaultSettingDialog(final Activity activity, int requestCode) {
        // The dialog's buttons act through SettingService, so the positive button opens the
        // settings page and the negative button does nothing.
        final SettingService setting = new Setting(activity, requestCode);
        return new AlertDialog.Builder(activity)
                .setCancelable(false)
                .setTitle("权限申请失败")
                .setMessage("我们需要的一些权限被您拒绝或者系统发生错误申请失败，请您到设置页面手动授权，否则功能无法正常使用！")
                .setPositiveButton("好，去设置", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setting.execute();
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setting.cancel();
                    }
                }).create();
    }

    /**
     * Opens the system app-details page for this package with startActivityForResult, so the
     * activity's onActivityResult receives the same requestCode; permissions are not re-checked
     * here.
     */
    private static class Setting implements SettingService {
        private Activity activity;
        private int requestCode;

        Setting(Activity activity, int requestCode) {
            this.activity = activity;
            this.requestCode = requestCode;
        }

        @Override
        public void execute() {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", activity.getPackageName(), null));
            activity.startActivityForResult(intent, requestCode);
        }

        /**
         * 不去设置页：权限保持拒绝，没有别的要做
         */
        @Override
        public void cancel() {
        }
    }

    /**
     * One object is both the builder the caller configures and the Rationale handed to the
     * rationale listener, so resume() and cancel() act on the state left by the last send().
     */
    private static class Request implements Permission, Rationale {
        private Activity activity;
        private String[] permissions;
        private int requestCode;
        private RationaleListener rationaleListener;
        /**
         * Holds the permissions found missing by the latest send(); resume() requests exactly
         * these and cancel() reports exactly these.
         */
        private List<String> denied = new ArrayList<String>();

        Request(Activity activity) {
            this.activity = activity;
        }

        @NonNull
        @Override
        public Permission permission(String... permission) {
            permissions = permission;
            return this;
        }

        @NonNull
        @Override
        public Permission rationale(RationaleListener listener) {
            rationaleListener = listener;
            return this;
        }

        @NonNull
        @Override
        public Permission requestCode(int requestCode) {
            this.requestCode = requestCode;
            return this;
        }

        @Override
        public void send() {
            // Cleared first so that calling send() again on the same Request does not carry over
            // names from an earlier check.
            denied.clear();
            // Below API 23 permissions are granted at install, so nothing is added to denied and
            // the request succeeds at once with every requested permission.
            if (Build.VERSION.SDK_INT >= 23) {
                for (String permission : permissions) {
                    if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                        denied.add(permission);
                    }
                }
            }
            // The activity is cast to PermissionListener here and in cancel(), so an activity that
            // does not implement it fails with ClassCastException.
            if (denied.isEmpty()) {
                ((PermissionListener) activity).onSucceed(requestCode, Arrays.asList(permissions));
                return;
            }
            boolean explain = false;
            // The flags are OR-ed over all denied permissions, so the rationale step runs if any
            // one of them may show an explanation.
            for (String permission : denied) {
                explain |= ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
            }
            // Without a rationale listener, or when no explanation may be shown, the system
            // request goes out directly.
            if (explain && rationaleListener != null) {
                rationaleListener.showRequestPermissionRationale(requestCode, this);
            } else {
                resume();
            }
        }

        @Override
        public void resume() {
            // Only the still-missing permissions are requested; the system's answer arrives in the
            // activity's onRequestPermissionsResult with this requestCode.
            ActivityCompat.requestPermissions(activity, denied.toArray(new String[denied.size()]), requestCode);
        }

        /**
         * Reports the live denied list itself to onFailed, without a copy; the next send() clears
         * it.
         */
        @Override
        public void cancel() {
            ((PermissionListener) activity).onFailed(requestCode, denied);
        }
    }
}
