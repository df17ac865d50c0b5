/*
 * Receives results from the WeChat Open SDK and relays them inside the app as a broadcast.
 * onCreate builds the IWXAPI with an app ID read through SPUtils and hands the launching intent to
 * handleIntent, which calls back onResp. onNewIntent does the same for later intents. onResp packs
 * the error code, type, message and, for logins, the auth code into the broadcast, logs the
 * outcome and finishes.
 */
package com.cyvero.pinpai00017.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.cyvero.pinpai.utils.SPUtils;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

	private static final String TAG = "WXEntryActivity";

	private IWXAPI api;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
       // The ID must already be saved under WXAPP_ID before WeChat returns to this activity.
       String APP_ID=SPUtils.getStringValue(this, "WXAPP_ID");
		api = WXAPIFactory.createWXAPI(this, APP_ID, false);
		api.handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent keeps getIntent in step with the intent being handled.
		setIntent(intent);
		api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq baseReq) {
	}

	@Override
	public void onResp(BaseResp baseResp) {
		Intent intent = new Intent();
		intent.putExtra("errCode", baseResp.errCode);
		intent.putExtra("type", baseResp.getType());
		intent.putExtra("msg", baseResp.errStr);
		{
			// Login responses are cast to SendAuth.Resp so that the login code can be added.
			if (baseResp.getType() == ConstantsAPI.COMMAND_SENDAUTH) { //微信登录
				SendAuth.Resp resp = (SendAuth.Resp) baseResp;
				String code = resp.code;
				intent.putExtra("code", code);
			}
		}

		// The action is the package name plus ".weixinshare", and setPackage limits delivery to
		// receivers in this app.
		intent.setAction(getPackageName() + ".weixinshare");
		intent.setPackage(getPackageName());
		sendBroadcast(intent);

		switch (baseResp.errCode) {
		case BaseResp.ErrCode.ERR_OK:
			Log.v(TAG, "发送成功");
			break;
		case BaseResp.ErrCode.ERR_USER_CANCEL:
			Log.v(TAG, "发送取消");
			break;
		case BaseResp.ErrCode.ERR_AUTH_DENIED:
			Log.v(TAG, "发送被拒绝");
			break;
		default:
			Log.v(TAG, "发送返回");
			break;
		}

		// Finishing right away means the activity never stays on screen after relaying a result.
		finish();
	}
}
