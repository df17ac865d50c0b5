/*
 * Reads the login session once in onCreate, checks the three inputs locally when confirm is
 * tapped, and only then calls submit, which sends them in one signed GET request. While the
 * request runs a progress dialog from Tools is shown, and both the reply handler and the error
 * handler close it first. Only ec 200 ends the page with a result; 401 goes through Tools.logOut
 * and other codes show the server's em text, leaving the form open for another try.
 */
package com.cyvero.pinpai.activitys;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.cyvero.pinpai.Constants;
import com.cyvero.pinpai.MyApplication;
import com.cyvero.pinpai.R;
import com.cyvero.pinpai.db.PersonDBManager;
import com.cyvero.pinpai.utils.CheckBankCard;
import com.cyvero.pinpai.utils.MD5Util;
import com.cyvero.pinpai.utils.Tools;
import com.cyvero.pinpai.views.ClearEditText;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 实名认证：提交姓名、身份证号和本人银行卡号，成功后返回 RESULT_OK，由调用页重新获取个人信息
 */
public class RealNameActivity extends BaseActivity implements View.OnClickListener {
	private ImageView top_back;
	private EditText et_name, et_idnum;
	private ClearEditText et_bankcard;
	private Button btn_confirm;
	private PersonDBManager manager = MyApplication.getManager();
	private RequestQueue queue = MyApplication.getQueue();
	private String session;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_realname);
		// The session is appended to the URL as it is, so an empty string is used when nobody is
		// logged in.
		if (manager.findLogin() == null) {
			session = "";
		} else {
			session = manager.findLogin().getPlum_session_api();
		}
		((TextView) findViewById(R.id.top_title)).setText("实名认证");
		top_back = (ImageView) findViewById(R.id.top_back);
		et_name = (EditText) findViewById(R.id.et_name);
		et_idnum = (EditText) findViewById(R.id.et_idnum);
		et_bankcard = (ClearEditText) findViewById(R.id.et_bankcard);
		btn_confirm = (Button) findViewById(R.id.btn_confirm);
		top_back.setOnClickListener(this);
		btn_confirm.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.top_back:
			finish();
			break;
		case R.id.btn_confirm:
			String name = et_name.getText().toString().trim();
			String idNumber = et_idnum.getText().toString().trim();
			// Spaces are removed, so an entry typed in groups such as "1234 5678" reaches the
			// check as one run of digits.
			String bankNum = et_bankcard.getText().toString().trim().replace(" ", "");
			// Checks run name, ID number, then card, so only the first problem is shown; the card
			// number is the only field whose content is checked, by CheckBankCard.
			if (name.equals("")) {
				Toast.makeText(this, "请填写姓名", Toast.LENGTH_SHORT).show();
			} else if (idNumber.equals("")) {
				Toast.makeText(this, "请填写身份证号", Toast.LENGTH_SHORT).show();
			} else if (!CheckBankCard.checkBankCard(bankNum)) {
				Toast.makeText(this, "请填写正确银行卡", Toast.LENGTH_SHORT).show();
			} else {
				submit(name, idNumber, bankNum);
			}
			break;
		}
	}

	private void submit(String name, String idNumber, String bankNum) {
		String url;
		try {
			// name goes through URLEncoder with UTF-8, so a Chinese name is sent as
			// percent-escaped bytes; if encoding throws, submit returns with no request and no
			// dialog.
			url = Constants.SHIMINGRENZHNEG + session + "&name=" + URLEncoder.encode(name, "UTF-8")
					+ "&idNumber=" + idNumber + "&bankNum=" + bankNum;
		} catch (Exception e) {
			return;
		}
		// The sign covers the full URL with every parameter, so it must be appended last.
		url += "&sign=" + MD5Util.getSign(url);
		Tools.ShowProgressDialog("提交中...", this);
		StringRequest request = new StringRequest(Request.Method.GET, url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String str) {
						Tools.DissmisProgressDialog();
						try {
							JSONObject json = new JSONObject(str);
							int ec = json.getInt("ec");
							if (ec == 200) {
								// On success the toast text comes from data.msg, not from em.
								Toast.makeText(RealNameActivity.this, json.getJSONObject("data").getString("msg"),
										Toast.LENGTH_SHORT).show();
								setResult(RESULT_OK);
								finish();
							} else if (ec == 401) {
								Tools.logOut(RealNameActivity.this);
							} else {
								Toast.makeText(RealNameActivity.this, json.getString("em"), Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError volleyError) {
						Tools.DissmisProgressDialog();
						Toast.makeText(getApplicationContext(), "请检查网络", Toast.LENGTH_SHORT).show();
					}
				});
		// A 20-second first timeout with one retry; a multiplier of 1.0 doubles the timeout for
		// the retry.
		request.setRetryPolicy(new DefaultRetryPolicy(20000, 1, 1.0f));
		queue.add(request);
	}
}
