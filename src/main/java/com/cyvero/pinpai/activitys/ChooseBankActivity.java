/*
 * Lets the user pick one of their saved bank cards or type a card number by hand, and hands the
 * choice back to the calling screen through setResult. onCreate reads the login session and the
 * "bank", "bankNum" and "paybean" extras, wires the views, attaches a formatter that groups the
 * typed digits in fours, and then loads the card list over the shared Volley queue. Tapping a row
 * hides the manual-entry row, while the top-right action either opens the add-card web page or
 * shows that row, depending on the pay bean's input mode. Results from the add-card page reload
 * the list through setBank and select the new card, and confirm returns inputtype 1 with "bank" or
 * 2 with "bankNum".
 */
package com.cyvero.pinpai.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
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
import com.cyvero.pinpai.adapter.BankListAdapter;
import com.cyvero.pinpai.bean.BankBean;
import com.cyvero.pinpai.bean.PaytypeBean;
import com.cyvero.pinpai.db.PersonDBManager;
import com.cyvero.pinpai.utils.MD5Util;
import com.cyvero.pinpai.utils.Tools;
import com.cyvero.pinpai.views.ClearEditText;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChooseBankActivity extends BaseActivity implements
View.OnClickListener {
	private RequestQueue queue = MyApplication.getQueue();
	private ImageView top_back;
	private TextView top_title, top_right;
	private PaytypeBean bean;
	private List<BankBean> bankList = new ArrayList<BankBean>();
	private ListView lv_bank;
	/**
	 * Current card selection: preset from the intent, replaced by a row tap or a list reload, and
	 * sent back on confirm while manual entry is hidden.
	 */
	private BankBean bank = null;
	/**
	 * 1 means a listed card is returned, 2 means a typed number; it is set only in the confirm
	 * branch.
	 */
	private int inputtype = 1;
	private String session, bankNum = "";
	private RelativeLayout rl_banlnum;
	private ClearEditText et_bankcard;
	private Button btn_confirm;
	private PersonDBManager manager = MyApplication.getManager();
	/**
	 * 创建一个适配器对象
	 */
	private BankListAdapter adapter = null;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choosebank);
		// With no stored login the session is the empty string, and it is still appended to the
		// card-list URL.
		if (manager.findLogin() == null) {
			session = "";
		} else {
			session = manager.findLogin().getPlum_session_api();
		}
		// 获取intent传递过来的bank
		bank = (BankBean) this.getIntent().getSerializableExtra("bank");
		bankNum = this.getIntent().getStringExtra("bankNum");
		// 获取intent传递过来的bean
		bean = (PaytypeBean) this.getIntent().getSerializableExtra("paybean");
		// 初始化视图
		initView();
		// 初始设置卡号
		bankNumber();
		// 判断账户中是否有绑定银行卡来进行设置列表
		requestBanklist();
	}

	/**
	 * 初始化视图
	 */
	private void initView() {
		top_back = (ImageView) findViewById(R.id.top_back);
		top_title = (TextView) findViewById(R.id.top_title);
		top_right = (TextView) findViewById(R.id.top_right);
		top_title.setText("请选择支付信用卡");

		rl_banlnum = (RelativeLayout) findViewById(R.id.rl_banlnum);
		et_bankcard = (ClearEditText) findViewById(R.id.et_bankcard);

		btn_confirm = (Button) findViewById(R.id.btn_confirm);
		lv_bank = (ListView) findViewById(R.id.lv_bank);

		btn_confirm.setOnClickListener(this);
		top_back.setOnClickListener(this);
		top_right.setOnClickListener(this);

		// Only input modes 1 and 2 give the top-right text a label here and a behaviour in
		// onClick; any other value leaves both untouched.
		if (bean.getInputCard() == 1) {

			top_right.setText("添加银行卡");

		} else if (bean.getInputCard() == 2) {
			top_right.setText("手动输入银行卡");
		}
		/**
		 * 选择所列出的银行卡列表
		 */
		lv_bank.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Hiding manual entry makes confirm take the GONE branch, so the tapped card is
				// what gets returned.
				rl_banlnum.setVisibility(View.GONE);
				// Every flag is cleared first so that exactly one row shows as checked after the
				// tap.
				for (int i = 0; i < bankList.size(); i++) {

					bankList.get(i).setCheck(false);

				}
				bank = bankList.get(position);
				// 点击的将其设置为true
				bankList.get(position).setCheck(true);
				// 通知适配器改变
				adapter.notifyDataSetChanged();
			}
		});

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.top_back:
			// 隐藏软键盘
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			// getCurrentFocus can be null when no view holds focus, and then there is no window
			// token to hide the keyboard from.
			if (getCurrentFocus() != null) {
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
			}
			finish();
			break;
		case R.id.top_right:
			// 点击添加银行卡
			if (bean.getInputCard() == 1) {
				// 跳转添加银行卡页面
				Intent intent = new Intent(ChooseBankActivity.this,
						WebPageModuleActivity.class);
				intent.putExtra("type", "addcard");
				intent.putExtra("session", session);
				intent.putExtra("id_key", MyApplication.getId_key());
				intent.putExtra("dealer", "1");
				intent.putExtra("version", Constants.version);
				intent.putExtra("platform", "android");
				// Request code 123 is handled in onActivityResult, which reloads the list and
				// selects the card the page reports.
				startActivityForResult(intent, 123);
			} else if (bean.getInputCard() == 2) {
				// Showing the row switches confirm to manual mode; rows are unchecked, but `bank`
				// keeps its value, and confirm ignores it while the row is visible.
				rl_banlnum.setVisibility(View.VISIBLE);
				for (int i = 0; i < bankList.size(); i++) {
					bankList.get(i).setCheck(false);
				}
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			break;
		// Opens the channel-limit article for the current pay bean's code; nothing is expected
		// back from it.
		case R.id.tv_xiane:
			if (bean != null) {
				// 点击银行卡渠道限制
				Intent intent = new Intent(ChooseBankActivity.this,
						WebPageModuleActivity.class);
				intent.putExtra("type", "article-detail");
				intent.putExtra("session", session);
				intent.putExtra("id_key", MyApplication.getId_key());
				intent.putExtra("dealer", "1");
				intent.putExtra("version", Constants.version);
				intent.putExtra("platform", "android");
				intent.putExtra("code", bean.getCode());
				// 跳转
				startActivity(intent);
			}
			break;

		case R.id.btn_confirm:
			if (bean != null) {
				Intent intents = new Intent();
				// A visible manual-entry row means the typed number is
				// returned instead of a chosen card.
				if (rl_banlnum.getVisibility() == View.VISIBLE) {
					inputtype = 2;
					String banknum = et_bankcard.getText().toString().trim()
							.replace(" ", "");

					// Spaces from the formatter are stripped first, so "6222 0212 3456" becomes 12
					// digits and is rejected as shorter than 15.
					if (banknum.equals("") || banknum.length() < 15) {
						Toast.makeText(getApplicationContext(), "请填写正确银行卡", Toast.LENGTH_SHORT)
								.show();
						return;
					} else {
						bankNum = banknum;
						intents.putExtra("bankNum", bankNum);
					}
				} else if (rl_banlnum.getVisibility() == View.GONE) {
					inputtype = 1;
					if (bank == null) {
						Toast.makeText(getApplicationContext(), "请添加银行卡", Toast.LENGTH_SHORT)
								.show();
						return;
					} else {

						intents.putExtra("bank", bank);
					}
				}
				intents.putExtra("inputtype", inputtype);
				setResult(RESULT_OK, intents);
				finish();
			}
			break;
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 123 is the add-card page. Its returned "number" is used to reload the list
		// and select the new card. 124 is the same page started because no card existed, and
		// returning without data leaves this screen.
		if (requestCode == 124 && data == null) {
			finish();
		} else if (requestCode == 123 || requestCode == 124) {
			if (data != null) {
				String number = data.getStringExtra("number");
				// 通过银行卡来设置
				setBank(number);
			}
		} else if (requestCode == 125) {
			if (data != null) {
				setResult(RESULT_OK);
				finish();
			}
		} else if (requestCode == 126) {
			if (data != null) {
				setResult(RESULT_OK);
				finish();
			}
		} else {
			// Any other code is read as a payment result; "success" sets RESULT_OK yet leaves this
			// screen open, and only the toast tells the user the outcome.
			if (data != null) {
				String msg = "";
				// 支付页面返回处理
				String str = data.getExtras().getString("pay_result");
				if (str.equalsIgnoreCase("success")) {
					setResult(RESULT_OK);
					msg = "支付成功！";
				} else if (str.equalsIgnoreCase("fail")) {
					msg = "支付失败！";
				} else if (str.equalsIgnoreCase("cancel")) {
					msg = "用户取消了支付";
				}
				Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
			}
		}

	}

	// 设置银行卡状态选中
	private void setBank(final String number) {
		// The URL is the list endpoint plus the session, then an MD5Util signature of that exact
		// string is appended as "sign"; requestBanklist builds it the same way.
		String url = Constants.NEWMYBANKLIST + session;
		String sign = MD5Util.getSign(url);
		url = url + "&sign=" + sign;
		StringRequest request = new StringRequest(Request.Method.GET, url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String s) {
						try {
							JSONObject json = new JSONObject(s);
							int ec = json.getInt("ec");
							if (ec == 200) {
								// Clears the list first, so the reloaded cards replace the old
								// ones. The card whose `realnumber` equals the number from the
								// add-card page becomes the selection, and manual entry is hidden.
								bankList.clear();
								// 获取data对象
								JSONArray jary = json.getJSONArray("data");
								for (int i = 0; i < jary.length(); i++) {
									Gson gson = new Gson();
									BankBean bean = gson.fromJson(jary.get(i)
											.toString(), BankBean.class);

									// A null number matches no row, so every card ends up
									// unchecked and `bank` keeps whatever it held before the
									// reload.
									if (bean.getRealnumber().equals(number)) {
										rl_banlnum.setVisibility(View.GONE);
										bean.setCheck(true);
										// 将这个状态选中对象设置为bank
										// 向后传递值时就为这个选中的bank
										bank = bean;
									} else {
										bean.setCheck(false);
									}
									bankList.add(bean);
								}
							
								// 通知适配改变
								if (adapter == null) {
									adapter = new BankListAdapter(bankList,
											getApplicationContext());
									lv_bank.setAdapter(adapter);
								} else {
									adapter.notifyDataSetChanged();
								}
							} else if (ec == 401) {
								// A 401 code is handed to Tools.logOut; the list is left as it
								// was.
								Tools.logOut(ChooseBankActivity.this);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError volleyError) {
						Toast.makeText(ChooseBankActivity.this
								.getApplicationContext(), "请检查网络", Toast.LENGTH_SHORT).show();
					}
				});
		queue.add(request);
	}

	// 列银行卡请求
	public void requestBanklist() {
		String url = Constants.NEWMYBANKLIST + session;
		String sign = MD5Util.getSign(url);
		url = url + "&sign=" + sign;
		StringRequest request = new StringRequest(Request.Method.GET, url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String s) {
						try {
							// json字符串init
							JSONObject json = new JSONObject(s);
							// 获取ec
							int ec = json.getInt("ec");
							// 使用ec得到200 则正确
							if (ec == 200) {
								// 获取data对象
								JSONArray jary = json.getJSONArray("data");
								// Rows are appended without clearing bankList, which relies on
								// this method running once, from onCreate.
								for (int i = 0; i < jary.length(); i++) {
									Gson gson = new Gson();
									BankBean bean = gson.fromJson(jary.get(i)
											.toString(), BankBean.class);
									// 将bean添加到bankList
									bankList.add(bean);
									// bank为空时不选中并显示手动输入卡号
									if (bank == null) {
										// With no preset card, every row stays unchecked and the
										// manual-entry row is shown, so confirm expects a typed
										// number.
										bean.setCheck(false);
										rl_banlnum.setVisibility(View.VISIBLE);

									} else if (bank.getRealnumber().equals(
											bean.getRealnumber())) {
										// The preset card is swapped for the server's copy with
										// the same real number, so confirm returns the freshly
										// loaded object.
										bank = bean;
										bean.setCheck(true);

									} else {
										bean.setCheck(false);
									}
								}
								// 为适配器赋值
								adapter = new BankListAdapter(bankList,
										getApplicationContext());
								// 设置适配器
								lv_bank.setAdapter(adapter);

							} else if (ec == 401) {
								Tools.logOut(ChooseBankActivity.this);
							} else if (ec == 400) {
								// 以防电子账户没有银行卡
								if (bean.getType() == 1) {
									// 跳转添加银行卡页面
									Intent intent = new Intent(
											ChooseBankActivity.this,
											WebPageModuleActivity.class);
									intent.putExtra("type", "addcard");
									intent.putExtra("session", session);
									intent.putExtra("id_key",
											MyApplication.getId_key());
									intent.putExtra("dealer", "1");
									intent.putExtra("version", Constants.version);
									intent.putExtra("platform", "android");
									// Code 400 means no card exists; for pay type 1 the add-card
									// page opens under 124, and coming back without data closes
									// this screen.
									startActivityForResult(intent, 124);
								} else if(bean.getType() == 2){
									// For pay type 2 the user is sent straight to typing a number
									// instead of adding a card.
									rl_banlnum.setVisibility(View.VISIBLE);
									et_bankcard.requestFocus();
								}

							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError volleyError) {
						Toast.makeText(ChooseBankActivity.this
								.getApplicationContext(), "请检查网络", Toast.LENGTH_SHORT).show();
					}
				});

		// 对返回时间进行设置为20秒
		DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(20 * 1000,
				DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
		// Each attempt may wait 20 seconds, with Volley's default retry count and backoff
		// multiplier.
		request.setRetryPolicy(retryPolicy);

		queue.add(request);
	}

	/**
	 * Formats the manual card field as groups of four digits separated by spaces while keeping the
	 * cursor beside the digit just typed.
	 */
	public void bankNumber() {
		// 选择银行卡设置卡号
		et_bankcard.addTextChangedListener(new TextWatcher() {
			private char[] tempChar;
			int beforeTextLength = 0;
			int onTextLength = 0;

			boolean isChanged = false;

			int location = 0;// 记录光标的位置
			private StringBuffer buffer = new StringBuffer();
			// Number of spaces before the edit; afterTextChanged compares it with the spaces it
			// inserts to move the cursor.
			int konggeNumberB = 0;

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				// The buffer, emptied in beforeTextChanged, receives the whole new text, and
				// formatting is armed only when the length changed and exceeds 3.
				onTextLength = s.length();
				buffer.append(s.toString());
				if (onTextLength != beforeTextLength && onTextLength > 3) {
					// setText in afterTextChanged re-enters this watcher synchronously; the nested
					// call finds the flag true, clears it and returns, so the nested
					// afterTextChanged does nothing and formatting does not recurse.
					if (isChanged) {
						isChanged = false;
						return;
					}
					isChanged = true;
				} else {
					isChanged = false;
				}

			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

				// Records the old length and space count before the edit lands.
				beforeTextLength = s.length();
				if (buffer.length() > 0) {
					buffer.delete(0, buffer.length());
				}
				konggeNumberB = 0;
				for (int i = 0; i < s.length(); i++) {
					if (s.charAt(i) == ' ') {
						konggeNumberB++;
					}
				}
			}

			public void afterTextChanged(Editable s) {

				if (isChanged) {
					location = et_bankcard.getSelectionEnd();
					int index = 0;
					// Deleting without advancing the index keeps adjacent spaces from being
					// skipped.
					while (index < buffer.length()) {
						if (buffer.charAt(index) == ' ') {
							buffer.deleteCharAt(index);
						} else {
							index++;
						}
					}

					index = 0;
					int konggeNumberC = 0;
					// Positions 4, 9, 14 and 19 already count earlier inserted spaces, so
					// "1234567890" becomes "1234 5678 90"; at most four spaces are added, so
					// digits beyond the twentieth join the fifth group unbroken.
					while (index < buffer.length()) {
						if (index == 4 || index == 9 || index == 14
								|| index == 19) {
							buffer.insert(index, ' ');
							konggeNumberC++;
						}
						index++;
					}

					// Typing the fifth digit turns "1234" into "1234 5", one more space than
					// before, so the cursor moves from 5 to 6; after a deletion it is never moved
					// back.
					if (konggeNumberC > konggeNumberB) {
						location += (konggeNumberC - konggeNumberB);
					}

					tempChar = new char[buffer.length()];
					buffer.getChars(0, buffer.length(), tempChar, 0);
					String str = buffer.toString();
					// Clamps the cursor so setSelection never receives an index outside the new
					// text.
					if (location > str.length()) {
						location = str.length();
					} else if (location < 0) {
						location = 0;
					}

					// Replacing the text triggers the nested watcher pass that onTextChanged
					// absorbs.
					et_bankcard.setText(str);
					Editable etable = et_bankcard.getText();
					Selection.setSelection(etable, location);
					// Cleared again after the nested pass, so the next real keystroke starts from
					// a disarmed state.
					isChanged = false;
				}

			}
		});
	}
}
