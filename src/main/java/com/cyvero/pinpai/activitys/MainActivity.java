/*
 * Hosts the main screen: a three-tab bottom bar switches fragments inside one content frame, and
 * several startup requests run against the stored session. The session string is read from the
 * login record at creation, or left empty if there is none, and every request uses it. The profile
 * request saves the user, the announcement request shows a notice once per new id, and the daily
 * bills request fills a list shown in a full-screen popup. A second back press within 2 s closes
 * the activity.
 */
package com.cyvero.pinpai.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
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
import com.cyvero.pinpai.adapter.ZhangdanAdapter;
import com.cyvero.pinpai.bean.PersonBean;
import com.cyvero.pinpai.bean.ZhangdanBean;
import com.cyvero.pinpai.db.PersonDBManager;
import com.cyvero.pinpai.fragment.Fragment_Main;
import com.cyvero.pinpai.fragment.Fragment_Personal;
import com.cyvero.pinpai.fragment.Fragment_Sk_one;
import com.cyvero.pinpai.utils.MD5Util;
import com.cyvero.pinpai.utils.SPUtils;
import com.cyvero.pinpai.utils.Tools;
import com.cyvero.pinpai.utils.UIUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity implements View.OnClickListener {

	private FrameLayout frameLayout;
	private LinearLayout ll_one, ll_two, ll_three, ll_botton;
	private TextView tv_one, tv_two, tv_three;
	private ImageView img_one, img_two, img_three;

	private PersonDBManager manager = MyApplication.getManager();
	private RequestQueue queue = MyApplication.getQueue();

	/**
	 * Bills are appended here by requestZHangdan and passed to the popup's adapter; the list is
	 * never cleared.
	 */
	private List<ZhangdanBean> zdlist = new ArrayList<ZhangdanBean>();

	/**
	 * Tab fragments are created on first selection and then only hidden or shown, so each keeps
	 * its state.
	 */
	private Fragment_Main fra_main = null;
	private Fragment_Sk_one fra_sk = null;
	private Fragment_Personal fra_personal = null;
	/**
	 * Time of the last back press that showed the exit toast; starting at 0 makes the first press
	 * always show it.
	 */
	private long mExitTime = 0;
	/**
	 * Shared by all requests; it is refreshed in onActivityResult when a result arrives under code
	 * 45.
	 */
	private String session;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
		// The window may draw under the system bars, which is why initView adds the navigation bar
		// height to the bottom spacing.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

		if (manager.findLogin() == null) {
			session = "";
		} else {
			session = manager.findLogin().getPlum_session_api();
		}
		initView();
		// Views must be bound by initView before selectNavItem, which sets tab icons and colours.
		selectNavItem(0);
		requestPerson();
		requestGonggao();
		requestZHangdan();
	}

	private void initView() {
		ll_botton = (LinearLayout) findViewById(R.id.ll_botton);
		frameLayout = (FrameLayout) findViewById(R.id.id_content);

		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) frameLayout
				.getLayoutParams();
		// The content frame sits 49 dp above the bottom, plus the navigation bar height when one
		// exists; at 3x density with a 144 px bar that is 147 + 144 = 291 px, and the tab bar gets
		// the same padding.
		if (Tools.checkDeviceHasNavigationBar(MainActivity.this)) {
			ll_botton.setPadding(0, 0, 0,
					Tools.getBottomStatusHeight(MainActivity.this));
			params.bottomMargin = Tools.dp2px(MainActivity.this, 49)
					+ Tools.getBottomStatusHeight(MainActivity.this);
		} else {
			params.bottomMargin = Tools.dp2px(MainActivity.this, 49);
		}
		frameLayout.setLayoutParams(params);
		ll_one = (LinearLayout) findViewById(R.id.tab_one);
		ll_two = (LinearLayout) findViewById(R.id.tab_two);
		ll_three = (LinearLayout) findViewById(R.id.tab_three);

		tv_one = (TextView) findViewById(R.id.tab_text_one);
		tv_two = (TextView) findViewById(R.id.tab_text_two);
		tv_three = (TextView) findViewById(R.id.tab_text_three);

		img_one = (ImageView) findViewById(R.id.tab_img_one);
		img_two = (ImageView) findViewById(R.id.tab_img_two);
		img_three = (ImageView) findViewById(R.id.tab_img_three);
		ll_one.setOnClickListener(this);
		ll_two.setOnClickListener(this);
		ll_three.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tab_one:
			selectNavItem(0);
			break;
		case R.id.tab_two:
			selectNavItem(1);
			break;
		case R.id.tab_three:
			selectNavItem(2);
			break;
		}
	}

	/**
	 * Hides every fragment that has been created and resets all three tabs to the unselected look,
	 * inside the caller's transaction.
	 */
	public void resetImg(FragmentTransaction fragmentTransaction) {
		if (fra_sk != null)
			fragmentTransaction.hide(fra_sk);
		if (fra_main != null)
			fragmentTransaction.hide(fra_main);
		if (fra_personal != null)
			fragmentTransaction.hide(fra_personal);
		img_one.setImageResource(R.drawable.tab_icon_sy_default2x);
		img_two.setImageResource(R.drawable.tab_icon_checkstand_default2x);
		img_three.setImageResource(R.drawable.tab_icon_personalcenter_default2x);
		tv_one.setTextColor(getResources().getColor(R.color.maintext));
		tv_two.setTextColor(getResources().getColor(R.color.maintext));
		tv_three.setTextColor(getResources().getColor(R.color.maintext));
	}

	/**
	 * Builds one transaction that hides everything, then adds the chosen fragment on first use or
	 * shows it again, and highlights its tab; an index outside 0 to 2 leaves everything hidden.
	 */
	public void selectNavItem(int i) {

		FragmentManager fragmentManager = getSupportFragmentManager();

		FragmentTransaction fragmentTransaction = fragmentManager
				.beginTransaction();
		resetImg(fragmentTransaction);
		switch (i) {
		case 0:
			if (fra_main == null) {
				fra_main = new Fragment_Main();
				fragmentTransaction.add(R.id.id_content, fra_main, "main");
			} else {
				fragmentTransaction.show(fra_main);
			}
			img_one.setImageResource(R.drawable.tab_icon_sy_pressed2x);
			tv_one.setTextColor(getResources().getColor(R.color.blue));
			break;
		case 1:
			if (fra_sk == null) {
				fra_sk = new Fragment_Sk_one();
				fragmentTransaction.add(R.id.id_content, fra_sk, "shoukuan");
			} else {
				fragmentTransaction.show(fra_sk);
			}
			img_two.setImageResource(R.drawable.tab_icon_checkstand_pressed2x);
			tv_two.setTextColor(getResources().getColor(R.color.blue));
			break;
		case 2:
			if (fra_personal == null) {
				fra_personal = new Fragment_Personal();
				fragmentTransaction.add(R.id.id_content, fra_personal,
						"personal");
			} else {
				fragmentTransaction.show(fra_personal);
			}
			img_three.setImageResource(R.drawable.tab_icon_personalcenter_pressed2x);
			tv_three.setTextColor(getResources().getColor(R.color.blue));
			break;
		}
		// A single commit applies the hide and show steps together.
		fragmentTransaction.commit();
	}

	/**
	 * Fetches the profile with the current session and stored mobile token and saves it; unlike
	 * the login screen, it does not close anything.
	 */
	public void requestPerson() {
		String url = Constants.PERSON
				+ session
				+ "&mobile_token="
				+ SPUtils.getStringValue(MainActivity.this, "mobile_token");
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
							} else if (ec == 401) {
								Tools.logOut(MainActivity.this);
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

	public void requestZHangdan() {
		// Only a 200 reply opens the bills popup, even when the returned array is empty; errors
		// are silent.
		String url = Constants.ZHANGDANDay + session;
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
								JSONArray jarr = json.getJSONArray("data");
								// Each array element is turned into a ZhangdanBean and appended to
								// zdlist before the popup is built.
								for (int i = 0; i < jarr.length(); i++) {
									Gson gson = new Gson();
									ZhangdanBean bean = gson.fromJson(jarr.get(
											i).toString(), ZhangdanBean.class);
									zdlist.add(bean);
								}
								showPopupWindow();
							} else if (ec == 401) {
								Tools.logOut(MainActivity.this);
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

	/**
	 * Shows the server announcement only when its id differs from the stored one; the id is saved
	 * first, so each announcement appears once.
	 */
	public void requestGonggao() {
		String url = Constants.GONGGAO + session;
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
								String id = job.getString("id");
								String content = job.getString("content");
								String gongaoId = SPUtils.getStringValue(
										MainActivity.this, "gongaoId");
								if (!gongaoId.equals(id)) {
									SPUtils.setStringValue(MainActivity.this,
											"gongaoId", id);
									UIUtils.showGonggao(MainActivity.this,
											content);
								}
							} else if (ec == 401) {
								Tools.logOut(MainActivity.this);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError volleyError) {
						// Unlike the other requests here, a failed announcement request shows a
						// network toast.
						Toast.makeText(MainActivity.this, "请检查网络",
								Toast.LENGTH_SHORT).show();
					}
				});
		request.setRetryPolicy(new DefaultRetryPolicy(20000, 1, 1.0f));
		queue.add(request);
	}

	/**
	 * Shows the collected bills in a full-screen popup that closes through its ll_finish view.
	 */
	private void showPopupWindow() {

		View view = LayoutInflater.from(this).inflate(R.layout.pop_zhangdan,
				null);
		ListView lv_zhangdan = (ListView) view.findViewById(R.id.lv_zhangdan);
		RelativeLayout ll_finish = (RelativeLayout) view
				.findViewById(R.id.ll_finish);
		ZhangdanAdapter adapter = new ZhangdanAdapter(zdlist, this);
		lv_zhangdan.setAdapter(adapter);
		// The last argument makes the popup focusable, so it takes key events such as back while
		// shown.
		final PopupWindow popupWindow = new PopupWindow(view,
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT, true);

		popupWindow.setTouchable(true);

		// A PopupWindow needs a background drawable to be closed by the back key or an outside
		// touch on older platform versions.
		popupWindow.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.btn_selector));

		// Returning false hands every touch on to the popup's own views.
		popupWindow.setTouchInterceptor(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return false;
			}
		});

		ll_finish.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
			}
		});
		popupWindow.showAtLocation(view, Gravity.CENTER, 0, 0);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Masking keeps the low 16 bits, so request codes whose upper bits were set when the
		// request was started still match the cases below.
		switch (requestCode & 0xffff) {
		case 229:
			// Only result code 55 from request 229 closes this activity; any other result is
			// ignored.
			if (resultCode == 55) {
				finish();
			}
			break;
		case 45:
			// Rereads the session, since the login record may have changed or been removed, then
			// refreshes the profile.
			session = manager.findLogin() == null ? "" : manager.findLogin().getPlum_session_api();
			requestPerson();
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			// A press more than 2000 ms after the last toast shows the toast and restarts the
			// window; for example, presses at 10.0 s and 11.5 s close the activity, while presses
			// at 10.0 s and 12.5 s show the toast twice.
			if ((System.currentTimeMillis() - mExitTime) > 2000) {
				Toast.makeText(this,
						"再按一次返回键退出" + getString(R.string.app_name),
						Toast.LENGTH_SHORT).show();
				mExitTime = System.currentTimeMillis();

			} else {
				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
