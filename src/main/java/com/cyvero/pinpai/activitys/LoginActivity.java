/*
 * Runs the login screen: it checks the phone number and password as they are typed, then sends a
 * signed GET login request through the shared Volley queue. On success it stores the returned
 * login data and the phone number, then fires two follow-up requests with the new session, one for
 * the profile and one for contact and app settings. The activity closes with RESULT_OK only once
 * the profile reply arrives. It also opens registration for a result and opens a web page for
 * password reset.
 */
package com.cyvero.pinpai.activitys;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.RelativeLayout;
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

public class LoginActivity extends Activity implements View.OnClickListener {
	private ClearEditText et_account, et_pwd;
	private Button login;
	private RelativeLayout ll_finish, rl_pwd;
	private TextView tv_toregister, tv_topwd, tv_userts, tv_pwdts;
	/**
	 * Shared from the application object; it holds the login record that onActivityResult reads
	 * and the profile that requestPerson writes.
	 */
	private PersonDBManager manager = MyApplication.getManager();
	private RequestQueue queue = MyApplication.getQueue();
	/**
	 * Request code for the registration screen, matched in onActivityResult.
	 */
	private final int REGIDTER_CODE = 12;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		et_account = (ClearEditText) findViewById(R.id.et_account);
		et_pwd = (ClearEditText) findViewById(R.id.et_pwd);
		login = (Button) findViewById(R.id.login);
		ll_finish = (RelativeLayout) findViewById(R.id.ll_finish);
		tv_toregister = (TextView) findViewById(R.id.tv_toregister);
		tv_topwd = (TextView) findViewById(R.id.tv_topwd);
		tv_userts = (TextView) findViewById(R.id.tv_userts);
		tv_pwdts = (TextView) findViewById(R.id.tv_pwdts);
		rl_pwd = (RelativeLayout) findViewById(R.id.rl_pwd);

		rl_pwd.setOnClickListener(this);
		tv_toregister.setOnClickListener(this);
		tv_topwd.setOnClickListener(this);
		login.setOnClickListener(this);
		et_pwd.setOnClickListener(this);
		ll_finish.setOnClickListener(this);
		// Prefills the account with the phone number saved after the last successful login.
		et_account.setText(SPUtils.getStringValue(this, "phone"));
		et_account.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// The account hint is a prompt only while the field is empty; format errors are
				// shown by checkPwd instead.
				if (!s.toString().equals("")) {
					tv_userts.setText("");
				} else {
					tv_userts.setText("请输入账户");
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		et_pwd.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				String pwd = s.toString();
				// An empty password shows no hint; otherwise the length must be 6 to 30, so
				// "12345" (5 characters) shows the length message and "123456" clears it.
				if (!pwd.equals("")) {
					if (pwd.length() >= 6 && pwd.length() <= 30) {
						tv_pwdts.setText("");
					} else {
						tv_pwdts.setText("密码长度应为6至30位");
					}
				} else {
					tv_pwdts.setText("");
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		et_pwd.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Touching the password field first validates the account, so a bad or empty
				// number is flagged when the user moves on; returning false lets the touch still
				// focus the field.
				checkPwd();
				return false;
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REGIDTER_CODE:
			// A successful registration is expected to have stored a login record, because
			// findLogin() is dereferenced directly here; the settings request is sent and the
			// screen closes at once.
			if (resultCode == Activity.RESULT_OK) {
				requestBxPhone(manager.findLogin().getPlum_session_api());
				setResult(RESULT_OK);
				LoginActivity.this.finish();
			} else {
				// A cancelled or failed registration also closes the login screen.
				finish();
			}
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_finish:
			finish();
			break;
		case R.id.login:
			final String account = et_account.getText().toString().trim();
			final String pwd = et_pwd.getText().toString().trim();
			// Checks run in order and only the first failure is reported: empty account,
			// non-mobile format, empty password, then length outside 6 to 30.
			if (account.equals("")) {
				Toast.makeText(getApplicationContext(), R.string.noAccount,
						Toast.LENGTH_SHORT).show();
			} else if (!Tools.isMobile(account)) {
				Toast.makeText(getApplicationContext(), R.string.Accountype,
						Toast.LENGTH_SHORT).show();
			} else if (pwd.equals("")) {
				Toast.makeText(getApplicationContext(), R.string.nopwd,
						Toast.LENGTH_SHORT).show();
			} else if (pwd.length() < 6 || pwd.length() > 30) {
				Toast.makeText(getApplicationContext(), "密码长度应为6至30位",
						Toast.LENGTH_SHORT).show();
			} else {
				// Only the password is URL-encoded; the account has already passed the
				// mobile-number check.
				String url = Constants.LOGIN + "&mobile=" + account + "&pwd="
						+ Uri.encode(pwd) + "&dealer=1";
				// The signature is computed over the full URL built so far, so it must be appended
				// last; anything appended after it would not be part of what was signed.
				String sign = MD5Util.getSign(url);
				url += "&sign=" + sign;
				StringRequest request = new StringRequest(Request.Method.GET, url,
						new Response.Listener<String>() {

							@Override
							public void onResponse(String str) {
								try {
									JSONObject job = new JSONObject(str);
									int ec = job.getInt("ec");
									if (ec == 200) {
										// Hides the keyboard only when a view has focus, since
										// getCurrentFocus() may be null.
										InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
										if (getCurrentFocus() != null) {
											imm.hideSoftInputFromWindow(
													getCurrentFocus()
															.getWindowToken(),
													InputMethodManager.HIDE_NOT_ALWAYS);
										}
										JSONObject json = job
												.getJSONObject("data");
										Toast.makeText(
												getApplicationContext(),
												json.getString("login_msg"),
												Toast.LENGTH_LONG).show();
										Gson gson = new Gson();
										LoginData data = gson.fromJson(
												json.toString(), LoginData.class);
										// The login data is stored before the follow-up requests
										// so other screens can read the session through
										// manager.findLogin().
										manager.addLoginData(data);
										SPUtils.setStringValue(
												LoginActivity.this, "phone",
												account);
										// The activity does not finish here; requestPerson
										// finishes it when its reply or error arrives.
										requestPerson(data
												.getPlum_session_api());
										requestBxPhone(data
												.getPlum_session_api());
										// Broadcasts a plain action string so listeners elsewhere
										// can react to the new login.
										Intent intent = new Intent(
												"Intent.ACTION_INSERT_MAIN");
										sendBroadcast(intent);
									} else {
										String em = job.getString("em");
										// Routes the server message to the account hint only if it
										// mentions the account (账号) and not the password (密码);
										// anything else goes under the password field.
										if (em.contains("账号")
												&& !em.contains("密码")) {
											tv_userts.setText(em);
											tv_pwdts.setText("");
										} else {
											tv_userts.setText("");
											tv_pwdts.setText(em);
										}
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}, new Response.ErrorListener() {

							@Override
							public void onErrorResponse(VolleyError volleyError) {
								// Any Volley failure, including a timeout, shows a generic
								// check-network toast.
								Toast.makeText(getApplicationContext(),
										"请检查网络", Toast.LENGTH_SHORT).show();
							}
						});
				// 20 s initial timeout, one retry and backoff multiplier 1.0; Volley adds timeout
				// times multiplier on retry, so the retry waits 40 s.
				request.setRetryPolicy(new DefaultRetryPolicy(20000, 1, 1.0f));
				queue.add(request);
			}
			break;
		case R.id.tv_toregister:
			Intent intentr = new Intent(LoginActivity.this,
					RegisterActivity.class);
			// The result comes back to onActivityResult under REGIDTER_CODE.
			startActivityForResult(intentr, REGIDTER_CODE);
			break;
		case R.id.tv_topwd:
			Intent intent = new Intent(LoginActivity.this,
					WebPageModuleActivity.class);
			intent.putExtra("type", "forgetPass");
			intent.putExtra("id_key", MyApplication.getId_key());
			intent.putExtra("dealer", "1");
			intent.putExtra("version", Constants.version);
			intent.putExtra("platform", "android");
			startActivity(intent);
			// The login screen closes right after opening the reset page, so returning from it
			// does not come back here.
			LoginActivity.this.finish();
			break;
		}
	}

	/**
	 * Updates only the account hint, using the same empty and mobile-format rules as the login
	 * button.
	 */
	private void checkPwd() {
		String account = et_account.getText().toString().trim();
		if (!account.equals("")) {
			if (!Tools.isMobile(account)) {
				tv_userts.setText(R.string.Accountype);
			} else {
				tv_userts.setText("");
			}
		} else {
			tv_userts.setText(R.string.noAccount);
		}
	}

	/**
	 * Fetches the profile for the given session plus the stored mobile token and saves it; a 200
	 * reply ends the login with RESULT_OK.
	 */
	public void requestPerson(String session) {
		String url = Constants.PERSON + session + "&mobile_token="
				+ SPUtils.getStringValue(LoginActivity.this, "mobile_token");
		String sign = MD5Util.getSign(url);
		url += "&sign=" + sign;
		StringRequest request = new StringRequest(Request.Method.GET, url,
				new Response.Listener<String>() {

					@Override
					public void onResponse(String str) {
						try {
							JSONObject json = new JSONObject(str);
							int ec = json.getInt("ec");
							if (ec == 200) {
								JSONObject job = json.getJSONObject("data");
								Gson gson = new Gson();
								PersonBean personBean = gson.fromJson(
										job.toString(), PersonBean.class);
								manager.addPerson(personBean);
								setResult(RESULT_OK);
								LoginActivity.this.finish();
							} else if (ec == 401) {
								Tools.logOut(LoginActivity.this);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError volleyError) {
						// On network failure the screen still closes, but without setting
						// RESULT_OK.
						LoginActivity.this.finish();
					}
				});
		request.setRetryPolicy(new DefaultRetryPolicy(20000, 1, 1.0f));
		queue.add(request);
	}

	/**
	 * Fetches the share app IDs and company phone for the session and saves them in preferences
	 * under fixed keys for other screens to read.
	 */
	public void requestBxPhone(String session) {
		String url = Constants.PHONEBAOXIAN + session;
		String sign = MD5Util.getSign(url);
		url += "&sign=" + sign;
		StringRequest request = new StringRequest(Request.Method.GET, url,
				new Response.Listener<String>() {

					@Override
					public void onResponse(String str) {
						try {
							JSONObject json = new JSONObject(str);
							int ec = json.getInt("ec");
							// All three fields are read before any is saved, so a missing key
							// throws and saves none of them.
							if (ec == 200) {
								JSONObject job = json.getJSONObject("data");
								String WXAPP_ID = job.getString("WXAPP_ID");
								String QQAPP_ID = job.getString("QQAPP_ID");
								String company_phone = job.getString("phone");
								SPUtils.setStringValue(LoginActivity.this,
										"WXAPP_ID", WXAPP_ID);
								SPUtils.setStringValue(LoginActivity.this,
										"company_phone", company_phone);
								SPUtils.setStringValue(LoginActivity.this,
										"QQAPP_ID", QQAPP_ID);
							} else if (ec == 401) {
								Tools.logOut(LoginActivity.this);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError volleyError) {
					}
				});
		request.setRetryPolicy(new DefaultRetryPolicy(20000, 1, 1.0f));
		queue.add(request);
	}
}
