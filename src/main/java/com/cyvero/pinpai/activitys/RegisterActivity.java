/*
 * Registration is a chain of two signed GET requests. register sends the account and password and,
 * on success, stores the returned LoginData, saves the phone number and sends a broadcast before
 * calling requestPerson with the new session. requestPerson fetches the profile, stores it as a
 * PersonBean and only then sets RESULT_OK and finishes, so the caller sees success only after both
 * replies arrived. The agreement link opens in WebviewActivity with its own signed URL.
 */
package com.cyvero.pinpai.activitys;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.cyvero.pinpai.Constants;
import com.cyvero.pinpai.MyApplication;
import com.cyvero.pinpai.R;
import com.cyvero.pinpai.bean.LoginData;
import com.cyvero.pinpai.bean.PersonBean;
import com.cyvero.pinpai.db.PersonDBManager;
import com.cyvero.pinpai.utils.MD5Util;
import com.cyvero.pinpai.utils.SPUtils;
import com.cyvero.pinpai.utils.Tools;
import com.cyvero.pinpai.views.ClearEditText;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注册：手机号和密码按登录页的规则检查，注册成功即登录，返回 RESULT_OK
 */
public class RegisterActivity extends BaseActivity implements View.OnClickListener {
	private ImageView top_back;
	private ClearEditText et_account, et_pwd;
	private TextView tv_xieyi;
	private Button btn_register;
	private PersonDBManager manager = MyApplication.getManager();
	private RequestQueue queue = MyApplication.getQueue();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		((TextView) findViewById(R.id.top_title)).setText("注册");
		top_back = (ImageView) findViewById(R.id.top_back);
		et_account = (ClearEditText) findViewById(R.id.et_account);
		et_pwd = (ClearEditText) findViewById(R.id.et_pwd);
		tv_xieyi = (TextView) findViewById(R.id.tv_xieyi);
		btn_register = (Button) findViewById(R.id.btn_register);
		top_back.setOnClickListener(this);
		tv_xieyi.setOnClickListener(this);
		btn_register.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.top_back:
			finish();
			break;
		case R.id.tv_xieyi:
			Intent intent = new Intent(this, WebviewActivity.class);
			// The sign here is computed over the constant agreement URL alone and then appended to
			// it.
			intent.putExtra("url", Constants.REGISTER_XIEYI + "&sign=" + MD5Util.getSign(Constants.REGISTER_XIEYI));
			intent.putExtra("title", "用户注册协议");
			startActivity(intent);
			break;
		case R.id.btn_register:
			String account = et_account.getText().toString().trim();
			String pwd = et_pwd.getText().toString().trim();
			// Checks run account first, then password, and only the first problem is shown; the
			// password must be 6 to 30 characters after trimming, so "12345" is rejected and
			// "123456" passes.
			if (account.equals("")) {
				Toast.makeText(getApplicationContext(), R.string.noAccount, Toast.LENGTH_SHORT).show();
			} else if (!Tools.isMobile(account)) {
				Toast.makeText(getApplicationContext(), R.string.Accountype, Toast.LENGTH_SHORT).show();
			} else if (pwd.equals("")) {
				Toast.makeText(getApplicationContext(), R.string.nopwd, Toast.LENGTH_SHORT).show();
			} else if (pwd.length() < 6 || pwd.length() > 30) {
				Toast.makeText(getApplicationContext(), "密码长度应为6至30位", Toast.LENGTH_SHORT).show();
			} else {
				register(account, pwd);
			}
			break;
		}
	}

	private void register(final String account, String pwd) {
		// Uri.encode keeps characters such as & or = in the password from breaking the query
		// string.
		String url = Constants.REGISTER + "&mobile=" + account + "&pwd=" + Uri.encode(pwd) + "&dealer=1";
		// The sign covers every parameter above, so it must stay the last one added.
		url += "&sign=" + MD5Util.getSign(url);
		StringRequest request = new StringRequest(Request.Method.GET, url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String str) {
						try {
							JSONObject json = new JSONObject(str);
							if (json.getInt("ec") == 200) {
								LoginData data = new Gson().fromJson(json.getJSONObject("data").toString(), LoginData.class);
								// The login data is saved before the profile request, so if that
								// request fails the user is already stored as logged in while this
								// page stays open.
								manager.addLoginData(data);
								SPUtils.setStringValue(RegisterActivity.this, "phone", account);
								// The action is the literal string "Intent.ACTION_INSERT_MAIN",
								// not a platform constant, so receivers must register for exactly
								// that text.
								sendBroadcast(new Intent("Intent.ACTION_INSERT_MAIN"));
								requestPerson(data.getPlum_session_api());
							} else {
								Toast.makeText(getApplicationContext(), json.getString("em"), Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError volleyError) {
						Toast.makeText(getApplicationContext(), "请检查网络", Toast.LENGTH_SHORT).show();
					}
				});
		request.setRetryPolicy(new DefaultRetryPolicy(20000, 1, 1.0f));
		queue.add(request);
	}

	private void requestPerson(String session) {
		// The session comes from the fresh registration reply, not from the database, and
		// mobile_token is read from SPUtils.
		String url = Constants.PERSON + session + "&mobile_token=" + SPUtils.getStringValue(this, "mobile_token");
		url += "&sign=" + MD5Util.getSign(url);
		StringRequest request = new StringRequest(Request.Method.GET, url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String str) {
						try {
							JSONObject json = new JSONObject(str);
							// Any code other than 200 is ignored without a message, so the page
							// stays open with the login already saved.
							if (json.getInt("ec") == 200) {
								manager.addPerson(new Gson().fromJson(json.getJSONObject("data").toString(), PersonBean.class));
								setResult(RESULT_OK);
								finish();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError volleyError) {
						Toast.makeText(getApplicationContext(), "请检查网络", Toast.LENGTH_SHORT).show();
					}
				});
		// A 20-second first timeout and one retry, whose timeout doubles under a 1.0 multiplier.
		request.setRetryPolicy(new DefaultRetryPolicy(20000, 1, 1.0f));
		queue.add(request);
	}
}
