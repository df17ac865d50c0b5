/*
 * Builds the home screen: a banner carousel, a grid of service entries, and today's and total
 * earnings, all filled from two signed GET requests sent through the shared Volley queue.
 * setViewData reads the login session from the local database and must run before getAllImgs,
 * because both request URLs end with that session string. getAllImgs feeds setData, which rebuilds
 * the banner and service lists, picks how many grid cells to show, and checks once for an app
 * update. A broadcast receiver only raises the code flag. The content is reloaded later only when
 * the fragment is shown again or a login succeeds while that flag is set.
 */
package com.cyvero.pinpai.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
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
import com.cyvero.pinpai.activitys.MoreServiceActivity;
import com.cyvero.pinpai.activitys.ShareMoneyActivity;
import com.cyvero.pinpai.activitys.WebPageModuleActivity;
import com.cyvero.pinpai.activitys.WebviewServiceActivity;
import com.cyvero.pinpai.adapter.ServiceGvAdapter;
import com.cyvero.pinpai.bean.HuanDengBean;
import com.cyvero.pinpai.bean.ServiceItemBean;
import com.cyvero.pinpai.db.PersonDBManager;
import com.cyvero.pinpai.utils.AppUpdater;
import com.cyvero.pinpai.utils.LoginManagerUtils;
import com.cyvero.pinpai.utils.MD5Util;
import com.cyvero.pinpai.utils.Tools;
import com.cyvero.pinpai.views.BannerViewContainer;
import com.cyvero.pinpai.views.MyGridView;
import com.cyvero.pinpai.views.RiseNumberTextView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Fragment_Main extends Fragment {

	private View view;


	/**
	 * Local store for the login and person records; setViewData and the grid click handler read it
	 * each time, so the values stay current after a login.
	 */
	private PersonDBManager manager = MyApplication.getManager();


	private RequestQueue queue = MyApplication.getQueue();
	private ScrollView scrollView;
	private MyGridView gv_service;
	private ServiceGvAdapter adapter;


	private TextView tv_appName;
	private RiseNumberTextView tv_today;
	private RiseNumberTextView tv_total;
	private LinearLayout ll_share;

	/**
	 * "##0.00" always keeps two decimals, so "1234.5" shows as "1234.50" and "0.456" as "0.46".
	 */
	private DecimalFormat df = new DecimalFormat("##0.00");


	/**
	 * serviceList holds every service from the last successful response; cList is what the grid
	 * shows, either serviceList itself or its first 8 entries, so a grid position maps to the same
	 * index in serviceList.
	 */
	private List<ServiceItemBean> serviceList = new ArrayList<ServiceItemBean>();
	private List<ServiceItemBean> cList = new ArrayList<ServiceItemBean>();

	/**
	 * bannerlist and slist are filled in parallel, so a carousel position indexes both the image
	 * URL and the bean with its link and name.
	 */
	private List<HuanDengBean> bannerlist = new ArrayList<HuanDengBean>();
	private List<String> slist = new ArrayList<String>();

	private BannerViewContainer bannerViewContainer;
	/**
	 * Empty string when nobody is logged in; both request URLs still append it as is.
	 */
	private String session;
	private String today = "0.00";
	private String total = "0.00";

	/**
	 * Limits the version check to the first successful setData call on this fragment instance.
	 */
	private boolean isCheckVersion = false;
	/**
	 * Only the first earnings response animates the numbers; later responses set the text
	 * directly.
	 */
	private boolean isrollNum = true;



	/**
	 * The callback ignores every message; the handler is used only to post the scroll runnable
	 * onto the main thread.
	 */
	private Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {

			return false;
		}
	});

	@Override
	public void onHiddenChanged(boolean hidden) {

		super.onHiddenChanged(hidden);
		// On becoming visible again, the earnings are refreshed, and the full content is reloaded
		// only if the broadcast arrived since the last reload.
		if (!hidden) {
			setViewData();
			if (code == 1) {
				getAllImgs();
				code = 0;
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {


		view = inflater.inflate(R.layout.fra_main, null);
		// Listens for the literal action string given here. The receiver is paired with the
		// unregister call in onDestroyView, so each view creation registers it exactly once.
		IntentFilter intentFilter = new IntentFilter("Intent.ACTION_INSERT_MAIN");
		getActivity().registerReceiver(broadcastReceiver, intentFilter);

		initView();

		// setViewData sets session, which getAllImgs then appends to its URL.
		setViewData();
		getAllImgs();
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		getActivity().unregisterReceiver(broadcastReceiver);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			// Same refresh as onHiddenChanged, run after the login screen returns RESULT_OK.
			case LoginManagerUtils.LOGIN_CODE:
				if (resultCode == Activity.RESULT_OK) {

					setViewData();
					if (code == 1) {
						getAllImgs();
						code = 0;
					}
				}
				break;
		}
	}

	private void setViewData() {

		// With no login record the session becomes empty, and the counters are reset to zero
		// without any request.
		if (manager.findLogin() == null) {
			session = "";
		} else {
			session = manager.findLogin().getPlum_session_api();
		}


		if (!session.equals("")) {
			requestShouyi();
		} else {
			tv_today.setText("0.00");
			tv_total.setText("0.00");
		}
	}


	private void initView() {

		scrollView = (ScrollView) view.findViewById(R.id.scrollView);
		tv_appName = (TextView) view.findViewById(R.id.tv_appName);
		ll_share = (LinearLayout) view.findViewById(R.id.ll_share);

		bannerViewContainer = (BannerViewContainer) view.findViewById(R.id.banner_container);


		tv_today = (RiseNumberTextView) view.findViewById(R.id.tv_today);
		tv_total = (RiseNumberTextView) view.findViewById(R.id.tv_total);
		gv_service = (MyGridView) view.findViewById(R.id.gv_service);


		WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
		int width = wm.getDefaultDisplay().getWidth();
		LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) bannerViewContainer.getLayoutParams();
		// For example, a 1080 px wide screen gives 1080 * 11 / 25 = 475 px, with the integer
		// division dropping the .2.
		linearParams.height = width * 11 / 25;// 轮播图高度按屏幕宽度的11/25设置
		bannerViewContainer.setLayoutParams(linearParams);


		//分享赚钱
		ll_share.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Runnable runnablec = new Runnable() {
					@Override
					public void run() {
						Intent intentx = new Intent(getActivity(), ShareMoneyActivity.class);
						startActivity(intentx);
					}
				};
				// The navigation is wrapped in a Runnable so LoginManagerUtils.clickInto decides
				// when to run it, using request code 0.
				LoginManagerUtils.clickInto(Fragment_Main.this,runnablec,0);

			}
		});

		//顶部图片轮播点击
		bannerViewContainer.setOnContainerItemClickListener(new BannerViewContainer.OnContainerItemClickListener() {

			@Override
			public void onContainerItemClicked(int position) {
				final HuanDengBean bean = bannerlist.get(position);
				// Banners with an empty link do nothing when tapped.
				if (!bean.getLink().equals("")) {
					Runnable runnable = new Runnable() {
						@Override
						public void run() {
							String url = bean.getLink();
							Intent intent = new Intent(getActivity(), WebviewServiceActivity.class);
							intent.putExtra("title", bean.getName());
							intent.putExtra("url", url);
							startActivity(intent);
						}
					};
					LoginManagerUtils.clickInto(Fragment_Main.this,runnable,0);
				}
			}
		});



		//gridview的点击事件
		gv_service.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View itemView,
											int posi, long id) {

						// A tap at the index equal to cList's size is one past the last listed
						// service and toggles the grid. If more than 8 are shown, it shrinks back
						// to the first 8; otherwise it expands to the whole serviceList.
						if (posi == cList.size()) {
							if (cList.size()>8){
								cList = serviceList.subList(0,8);
							}else {
								cList = serviceList;
							}
							adapter.setList(cList);

							// The scroll is posted so that it runs on a later pass of the main
							// loop, after setList has been applied.
							handler.post(new Runnable() {
								@Override
								public void run() {
									scrollView.fullScroll(ScrollView.FOCUS_DOWN);
								}
							});
						} else {

							// Valid because cList is always a prefix of serviceList, so the
							// positions agree.
							final ServiceItemBean bean = serviceList.get(posi);
							// close 1 opens the service, close 2 shows the server's message, and
							// any other value ignores the tap.
							if (bean.getClose() == 1) {
								Runnable runnable = new Runnable() {
									@Override
									public void run() {
										// "yuansheng" opens the native screen. Otherwise an empty
										// or null URL opens the web module keyed by jump file name
										// with session and user extras, and any other URL opens a
										// plain web view.
										if (bean.getJumpFileName().equals("yuansheng")) {
											Intent intent = new Intent(getActivity(), MoreServiceActivity.class);
											intent.putExtra("title", bean.getName());
											startActivity(intent);
										} else {
											if (null == bean.getUrl() ||
													bean.getUrl().equals("")) {
												Intent intent = new Intent(getActivity(), WebPageModuleActivity.class);
												intent.putExtra("type", bean.getJumpFileName());
												intent.putExtra("session", session);
												intent.putExtra("dealer", "1");
												intent.putExtra("id_key", MyApplication.getId_key());
												intent.putExtra("index", "1");
												intent.putExtra("version", Constants.version);
												intent.putExtra("platform", "android");
												// Phone and auth are added only when a person record
												// exists.
												if (manager.findPerson() != null) {
													intent.putExtra("phone", manager.findPerson().getMobile());
													intent.putExtra("auth", manager.findPerson().getAuth());
												}
												startActivity(intent);
											}else {
												Intent intent = new Intent(getActivity(), WebviewServiceActivity.class);
												intent.putExtra("url", bean.getUrl());
												intent.putExtra("title", bean.getName());
												startActivity(intent);
											}
										}



									}
								};
								LoginManagerUtils.clickInto(Fragment_Main.this,runnable,0);
							} else if (bean.getClose() == 2) {
								Toast.makeText(getActivity(), bean.getMessage(), Toast.LENGTH_SHORT).show();
							}

						}

					}
				});


	}

	public void getAllImgs() {
		// The MD5 sign is computed over the URL including the session, then appended as the last
		// parameter.
		String url = Constants.MAINIMG + session;
		String sign = MD5Util.getSign(url);
		url = url + "&sign=" + sign;
		StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
			@Override
			public void onResponse(String str) {

				// The response may arrive after the fragment has been detached, and then it is
				// dropped.
				if (getActivity() != null) {
					setData(str);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError volleyError) {
				if (getActivity() != null) {
					Toast.makeText(getActivity(), "请检查网络", Toast.LENGTH_SHORT).show();
				}
			}
		});

		// 20 s timeout, one retry, backoff multiplier 1.0.
		request.setRetryPolicy(new DefaultRetryPolicy(20 * 1000, 1, 1.0f));
		queue.add(request);
	}

	private void setData(String ss) {

		try {
			JSONObject js = new JSONObject(ss);
			int ec = js.getInt("ec");
			// ec 200 carries the data, 401 logs the user out, 400 shows the server's em text, and
			// any other code is ignored.
			if (ec == 200) {
				// The lists are cleared only on success, so a failed response keeps the previous
				// content on screen.
				serviceList.clear();
				bannerlist.clear();
				slist.clear();
				JSONObject json = js.getJSONObject("data");

				String title = json.getString("title");
				tv_appName.setText(title);

				JSONArray banner = json.getJSONArray("banner");
				JSONArray zixun = json.getJSONArray("zixun");
				for (int i = 0; i < banner.length(); i++) {
					Gson gson = new Gson();
					HuanDengBean bean = gson.fromJson(banner.get(i).toString(), HuanDengBean.class);
					bannerlist.add(bean);
					slist.add(bean.getImg());
				}

				bannerViewContainer.setData(slist);


				for (int i = 0; i < zixun.length(); i++) {
					Gson gson = new Gson();
					ServiceItemBean bean = gson.fromJson(zixun.get(i).toString(), ServiceItemBean.class);
					serviceList.add(bean);

				}


				if (adapter == null) {
					// For example, 9 services show all 9, while 12 services show the first 8 and
					// leave the rest for the toggle cell.
					if ( serviceList.size()<=9){
						cList = serviceList;
					}else {
						cList = serviceList.subList(0,8);
					}
					// The height passed to the adapter is the screen height less 209 dp (through
					// Tools.dp2px) less the banner height from the 11/25 rule in initView.
					int height = Tools.getScreenHeight(getContext()) - Tools.dp2px(getActivity(), 209)
							- Tools.getScreenWidth(getContext()) * 11 / 25;
					adapter = new ServiceGvAdapter(getActivity(), serviceList,height);
					gv_service.setAdapter(adapter);
					adapter.setList(cList);
				} else {
					if ( serviceList.size()<=9){
						cList = serviceList;
					}else {
						cList = serviceList.subList(0,8);
					}
					adapter.setList(cList);
				}

				if (!isCheckVersion) {
					isCheckVersion = true;
					// Only the first successful load reads the version object. Its checkVersion
					// failures are caught there, while a missing version key would throw here and
					// be caught below.
					JSONObject version = json.getJSONObject("version");
					checkVersion(version);
				}


			} else if (ec == 401) {
				Tools.logOut(getActivity());
			} else if (ec == 400) {
				Toast.makeText(getActivity(),js.getString("em"),Toast.LENGTH_SHORT).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}


	/**
	 * Set to 1 by broadcastReceiver and reset to 0 once the reload it requests has been started.
	 */
	private int code =0;
	BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			code = 1;

		}
	};

	public void checkVersion(JSONObject job) {
		try {
			// Any exception, such as a missing key or a failed package lookup, is printed and
			// skips the update.
			int update = job.getInt("update");
			String version = job.getString("version");
			int force = job.getInt("force");
			String address = job.getString("address");

			//获取包管理器
			if (update == 1) {
				PackageManager packageManager = getActivity().getPackageManager();
				//通过包管理器,获取指定包名的包信息[版本信息]
				PackageInfo packInfo = packageManager.getPackageInfo(getActivity().getPackageName(), 0);
				//获取版本号
				String versionn = packInfo.versionName;
				// The version strings are compared for equality, not order, so any mismatch with
				// the installed versionName prompts an update. force == 1 selects the forced
				// dialog.
				if (!version.equals(versionn)) {

					if (force == 1) {
						new AppUpdater.Builder(getActivity())
								.url(address)
								.title("版本更新")
								.app(getString(R.string.app_name))
								.force(true)
								.build().update();
					} else {
						new AppUpdater.Builder(getActivity())
								.url(address)
								.title("版本更新")
								.app(getString(R.string.app_name))
								.force(false)
								.build().update();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void requestShouyi() {

		// Signed the same way as getAllImgs; both amounts arrive as strings and are parsed here.
		String url = Constants.SHOUYI + session;
		String sign = MD5Util.getSign(url);

		url = url + "&sign=" + sign;

		StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
			@Override
			public void onResponse(String str) {
				try {
					JSONObject json = new JSONObject(str);
					int ec = json.getInt("ec");
					if (ec == 200) {
						JSONObject job = json.getJSONObject("data");
						today = job.getString("today");
						total = job.getString("total");
						tv_today.setText(df.format(Double.parseDouble(today)));
						tv_total.setText(df.format(Double.parseDouble(total)));
						if (isrollNum) {
							isrollNum = false;
							// RiseNumberTextView counts up to each value over 1000 ms, starting
							// after the formatted text has already been set.
							tv_today.withNumber(Float.parseFloat(today));
							tv_today.setDuration(1000);
							tv_today.start();
							tv_total.withNumber(Float.parseFloat(total));
							tv_total.setDuration(1000);
							tv_total.start(); //开始动画
						} else {
							tv_today.setText(df.format(Double.parseDouble(today)));
							tv_total.setText(df.format(Double.parseDouble(total)));
						}

					} else if (ec == 401) {
						Tools.logOut(getActivity());
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}, new Response.ErrorListener() {
			// Network failures leave the previous figures unchanged and show nothing.
			@Override
			public void onErrorResponse(VolleyError volleyError) {
			}
		});

		request.setRetryPolicy(new DefaultRetryPolicy(20 * 1000, 1, 1.0f));
		queue.add(request);
	}


}
