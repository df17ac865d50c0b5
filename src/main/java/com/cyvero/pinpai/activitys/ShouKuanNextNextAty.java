/*
 * A card-payment confirmation screen. It takes the login session from the local person database,
 * and a PayBean plus an amount string from the launching intent. It then fills in the card details
 * and picks which inputs are shown or editable from the bean's new-card and change-info flags.
 * getCode sends a signed GET request for a verification code and, on success, starts the shared
 * 120-second TimeCount, which keeps the code button locked. Zhifu sends that code with the order
 * id in a second signed request, and on success returns RESULT_OK with type 7 to the caller.
 */
package com.cyvero.pinpai.activitys;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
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
import com.cyvero.pinpai.bean.PayBean;
import com.cyvero.pinpai.db.PersonDBManager;
import com.cyvero.pinpai.utils.MD5Util;
import com.cyvero.pinpai.utils.Tools;
import com.cyvero.pinpai.views.CircleImageView;

import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class ShouKuanNextNextAty extends BaseActivity implements View.OnClickListener {
	private ImageView top_back;
	private TextView top_title, tv_bankName, tv_bankdetails;
	private CircleImageView img_bank;
	private TextView tv_jine, tv_getCode;
	private EditText tv_name, tv_idnum, et_code,et_youxiaoqi,et_cvv2,et_phone;//查询条件 姓名与身份证号
	private TextView tv_xieyi;// 服务协议
	private Button btn_confirm;// 确认转账
	private CheckBox cb_xieyi;
	private RequestQueue queue = MyApplication.getQueue();
	/**
	 * Both the queue and the manager are application-wide instances, fetched when the activity
	 * object is built, before onCreate runs.
	 */
	private PersonDBManager manager = MyApplication.getManager();
	private RelativeLayout rl_youxiaoqi,rl_cvv2;
	// 保存用户登录session
	private String session, money;
	/**
	 * Created in onCreate and started only after a code request returns ec 200. It is cancelled in
	 * onDestroy.
	 */
	private TimeCount time;
	/**
	 * Read from the intent in onCreate and used by every later method. getNewCard() and
	 * getChangeMess() equal to 1 drive which fields are shown, editable and validated.
	 */
	private PayBean payBean;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sknextnext);
		// With no stored login, session becomes an empty string, so the request URLs are still
		// built without a null.
		if (manager.findLogin() == null) {
			session = "";
		} else {
			session = manager.findLogin().getPlum_session_api();
		}
		payBean = (PayBean) getIntent().getSerializableExtra("payBean");
		money = getIntent().getStringExtra("money");
		// 120000 ms at 1000 ms steps. The first onTick gets about 120000 ms, so the label starts
		// near 120 seconds and counts down once per second.
		time = new TimeCount(120000, 1000);// 构造120秒的倒计时
		initView();
		initEvent();
	}

	private void initView() {
		String title = getIntent().getStringExtra("title");
		top_back = (ImageView) findViewById(R.id.top_back);
		top_title = (TextView) findViewById(R.id.top_title);
		top_title.setText(title);
		img_bank = (CircleImageView) findViewById(R.id.img_bank);
		tv_jine = (TextView) findViewById(R.id.tv_jine);
		tv_bankName = (TextView) findViewById(R.id.tv_bankName);
		tv_bankdetails = (TextView) findViewById(R.id.tv_bankdetails);
		tv_name = (EditText) findViewById(R.id.tv_name);
		tv_idnum = (EditText) findViewById(R.id.tv_idnum);
		tv_getCode =  (TextView) findViewById(R.id.tv_getCode);
		tv_xieyi = (TextView) findViewById(R.id.tv_xieyi);
		cb_xieyi = (CheckBox) findViewById(R.id.cb_xieyi);
		btn_confirm = (Button) findViewById(R.id.btn_confirm);
		rl_youxiaoqi = (RelativeLayout) findViewById(R.id.rl_youxiaoqi);
		rl_cvv2 = (RelativeLayout) findViewById(R.id.rl_cvv2);
		et_youxiaoqi = (EditText) findViewById(R.id.et_youxiaoqi);
		et_cvv2 = (EditText) findViewById(R.id.et_cvv2);
		et_phone = (EditText) findViewById(R.id.et_phone);
		et_code = (EditText) findViewById(R.id.et_code);
		top_back.setOnClickListener(this);
		tv_getCode.setOnClickListener(this);
		tv_xieyi.setOnClickListener(this);
		btn_confirm.setOnClickListener(this);
		// The agreement checkbox gates the confirm button through both clickability and
		// background. Unchecking makes the button ignore taps.
		cb_xieyi.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					btn_confirm.setClickable(true);
					btn_confirm.setBackgroundResource(R.drawable.btn_shape);
				}else{
					btn_confirm.setClickable(false);
					btn_confirm.setBackgroundResource(R.drawable.btn_shape_se);
				}
			}
		});
		// Name and ID number are editable only when both flags are 1. In every other case they
		// stay locked to the bean values set in initEvent.
		if (payBean.getNewCard() == 1) {
			if (payBean.getChangeMess() == 1) {
				tv_name.setFocusable(true);
				tv_name.setEnabled(true);
				tv_idnum.setFocusable(true);
				tv_idnum.setEnabled(true);
			} else {
				tv_name.setFocusable(false);
				tv_name.setEnabled(false);
				tv_idnum.setFocusable(false);
				tv_idnum.setEnabled(false);
			}
		} else {
			tv_name.setFocusable(false);
			tv_name.setEnabled(false);
			tv_idnum.setFocusable(false);
			tv_idnum.setEnabled(false);
		}

	}

	private void initEvent() {
		// The pattern always keeps two decimals and at least one integer digit. For example, money
		// "12.5" shows as 12.50 and "0.5" as 0.50.
		DecimalFormat df = new DecimalFormat("##0.00");
		tv_jine.setText("¥\r"+df.format(Double.parseDouble(money)));
		tv_bankName.setText(payBean.getBkc_name());
		tv_bankdetails.setText(payBean.getEnd() + "\r\r" + payBean.getUname());
		tv_name.setText(payBean.getUname());
		img_bank.setImageResource(Tools.getResource(this,payBean.getPing()));
		tv_idnum.setText(payBean.getUcardNum());
		// A new card shows the expiry and CVV2 rows for the user to fill. A saved card instead
		// pre-fills the phone from the bean and locks it.
		if(payBean.getNewCard() == 1){
			rl_youxiaoqi.setVisibility(View.VISIBLE);
			rl_cvv2.setVisibility(View.VISIBLE);
		}else{
			et_phone.setText(payBean.getUcardPhone());
			et_phone.setFocusable(false);
			et_phone.setEnabled(false);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.top_back:
			finish();
			break;
		case R.id.tv_getCode:
			getCode();
			break;
		case R.id.tv_xieyi:
			// The agreement page opens only when the bean carries a non-empty URL. Otherwise the
			// tap does nothing.
			if(!payBean.getUrl().equals("")){
				Intent intent = new Intent(ShouKuanNextNextAty.this,
						WebviewActivity.class);
				intent.putExtra("url", payBean.getUrl());
				intent.putExtra("title", "服务协议");
				startActivity(intent);
			}
			break;
		case R.id.btn_confirm:
			Zhifu();
			break;

		}
	}

	private void getCode() {
		String name = tv_name.getText().toString().trim();
		String idnum = tv_idnum.getText().toString().trim();
		String ucard_code = "",ucard_expire ="",ucard_phone = "";
		// Name and ID number are required only in the one case where they are editable. Otherwise
		// they hold the bean's values.
		if (payBean.getNewCard() == 1 && payBean.getChangeMess() == 1) {
			if (name.equals("") || idnum.equals("")) {
				Toast.makeText(getApplicationContext(), "请填写完整信息",
						Toast.LENGTH_SHORT).show();
				return;
			}
		}
		// For a new card, the fields are checked in the order CVV2, expiry, phone, stopping at the
		// first empty one. For a saved card, only the stored phone is sent, and CVV2 and expiry go
		// as empty strings.
		if (payBean.getNewCard() == 1) {
			ucard_code = et_cvv2.getText().toString();
			if(ucard_code.equals("")){
				Toast.makeText(getApplicationContext(), "请输入安全码",
						Toast.LENGTH_SHORT).show();
				return;
			}
			ucard_expire = et_youxiaoqi.getText().toString();
			if(ucard_expire.equals("")){
				Toast.makeText(getApplicationContext(), "请输入有效期",
						Toast.LENGTH_SHORT).show();
				return;
			}
			ucard_phone = et_phone.getText().toString();
			if(ucard_phone.equals("")){
				Toast.makeText(getApplicationContext(), "请输入电话",
						Toast.LENGTH_SHORT).show();
				return;
			}
		}else{
			ucard_phone = payBean.getUcardPhone();
		}
		// The button is disabled before sending so repeated taps cannot queue duplicate requests.
		// It is re-enabled on a non-200 code, a JSON error or a network error. On 200 it stays
		// disabled, because the countdown takes over.
		tv_getCode.setClickable(false);
		tv_getCode.setTextColor(getResources().getColor(R.color.shoukuangray));
		tv_getCode.setBackgroundResource(R.drawable.biangkuang_gray);
		// Of the values appended here, only realName goes through Uri.encode; the others are
		// appended unencoded. The MD5 sign is computed over this whole string, so sign must be the
		// last parameter, and anything added after it would not be covered.
		String url = Constants.SENDCODE + session + "&orderID="
				+ payBean.getOrderid() + "&cvv2=" + ucard_code
				+ "&validthru=" + ucard_expire + "&phone=" + ucard_phone
				+ "&realName=" + Uri.encode(name) + "&idNumber=" + idnum + "&changeMess="
				+ payBean.getChangeMess();
		String sign = MD5Util.getSign(url);
		url = url + "&sign=" + sign;
		StringRequest request = new StringRequest(Request.Method.GET, url,
				new Response.Listener<String>() {

					@Override
					public void onResponse(String json) {
						try {
							JSONObject jsonObject = new JSONObject(json);
							// ec 200 starts the countdown and ec 401 logs the user out. Any other
							// code restores the blue button. In all three cases the server's em
							// message is still shown.
							if (jsonObject.getInt("ec") == 200) {
								time.start();
							} else if (jsonObject.getInt("ec") == 401) {
								Tools.logOut(ShouKuanNextNextAty.this);
							} else {
								tv_getCode.setClickable(true);
								tv_getCode.setTextColor(getResources()
										.getColor(R.color.blue));
								tv_getCode
										.setBackgroundResource(R.drawable.biangkuang_blue);
							}
							Toast.makeText(ShouKuanNextNextAty.this,
									jsonObject.getString("em"),
									Toast.LENGTH_LONG).show();
							Tools.DissmisProgressDialog();
						} catch (JSONException e) {
							e.printStackTrace();
							tv_getCode.setClickable(true);
							tv_getCode.setTextColor(getResources().getColor(R.color.blue));
							tv_getCode.setBackgroundResource(R.drawable.biangkuang_blue);
							Tools.DissmisProgressDialog();
						}
					}

				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError volleyError) {
						tv_getCode.setClickable(true);
						tv_getCode.setTextColor(getResources().getColor(
								R.color.blue));
						tv_getCode
								.setBackgroundResource(R.drawable.biangkuang_blue);
						Tools.DissmisProgressDialog();
						Toast.makeText(getApplicationContext(), "请检查网络",
								Toast.LENGTH_SHORT).show();
					}
				});
		// 20-second timeout with Volley's default retry count. The payment request below uses zero
		// retries, so a timed-out payment GET is not sent again automatically.
		request.setRetryPolicy(new DefaultRetryPolicy(20 * 1000,
				DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		queue.add(request);

	}

	/**
	 * 执行支付
	 */
	private void Zhifu() {
		// Card fields are checked again here because the user may have changed them after
		// requesting the code.
		if (payBean.getNewCard() == 1) {
			String ucard_code = et_cvv2.getText().toString();
			String ucard_expire = et_youxiaoqi.getText().toString();
			String ucard_phone = et_phone.getText().toString();
			if (ucard_code.equals("") || ucard_expire.equals("") || ucard_phone.equals("")) {
				Toast.makeText(getApplicationContext(), "请填写完整信息",
						Toast.LENGTH_SHORT).show();
				return;
			}
		}
		// An empty code only shows a prompt, and no request is sent.
		String code = et_code.getText().toString();
		if (code.equals("")) {
			Toast.makeText(getApplicationContext(), "请输入验证码",
					Toast.LENGTH_SHORT).show();
		} else {
			// The payment request carries only the session, order id and code. It is signed the
			// same way as the code request, with sign appended last.
			String url = Constants.PAYRONGBAO + session + "&orderID="
					+ payBean.getOrderid() + "&code=" + code;
			String sign = MD5Util.getSign(url);
			url = url + "&sign=" + sign;
			StringRequest request = new StringRequest(Request.Method.GET, url,
					new Response.Listener<String>() {

						@Override
						public void onResponse(String json) {
							try {
								JSONObject jsonObject = new JSONObject(json);
								// On success the caller receives RESULT_OK with type 7 and the
								// screen finishes. The em toast is still shown afterwards. A code
								// other than 200 or 401 leaves the screen open with just the
								// message.
								if (jsonObject.getInt("ec") == 200) {
									Intent intent = new Intent();
									intent.putExtra("type", 7);
									setResult(RESULT_OK, intent);
									finish();
								} else if (jsonObject.getInt("ec") == 401) {
									Tools.logOut(ShouKuanNextNextAty.this);
								}
								Toast.makeText(ShouKuanNextNextAty.this,
										jsonObject.getString("em"),
										Toast.LENGTH_SHORT).show();
								Tools.DissmisProgressDialog();
							} catch (JSONException e) {
								e.printStackTrace();
								Tools.DissmisProgressDialog();
							}
						}

					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError volleyError) {
							Tools.DissmisProgressDialog();
							Toast.makeText(getApplicationContext(), "请检查网络",
									Toast.LENGTH_SHORT).show();
						}
					});
			request.setRetryPolicy(new DefaultRetryPolicy(20 * 1000,
					0,
					DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
			queue.add(request);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling stops further onTick and onFinish calls from touching this activity's views
		// after it is destroyed.
		time.cancel();
	}

	/**
	 * 自定义时间控件
	 * 
	 */
	class TimeCount extends CountDownTimer {
		/**
		 * Takes the total duration and the tick interval in milliseconds. Here these are 120000
		 * and 1000.
		 */
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
		}

		@Override
		public void onFinish() {// 计时完毕时触发
			// When the countdown ends, the original label, clickability and blue styling are
			// restored, so a new code can be requested.
			tv_getCode.setText("获取验证码");
			tv_getCode.setClickable(true);
			tv_getCode.setTextColor(getResources().getColor(R.color.blue));
			tv_getCode.setBackgroundResource(R.drawable.biangkuang_blue);
		}

		@Override
		public void onTick(long millisUntilFinished) {// 计时过程显示
			// Each tick reasserts the disabled state and grey styling. Integer division truncates
			// the seconds, so 119400 ms displays as 119.
			tv_getCode.setClickable(false);
			tv_getCode.setText(millisUntilFinished / 1000 + "s后重发");
			tv_getCode.setTextColor(getResources()
					.getColor(R.color.shoukuangray));
			tv_getCode.setBackgroundResource(R.drawable.biangkuang_gray);
		}
	}
}
