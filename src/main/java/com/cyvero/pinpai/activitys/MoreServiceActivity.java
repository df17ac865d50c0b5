/*
 * Reads the logged-in user's session from PersonDBManager and requests the service list once from
 * onCreate. Two parallel lists are filled from the reply: list keeps each full ServiceItemBean and
 * names keeps only its name for the ArrayAdapter. A row tap uses its position to pick the bean
 * from list and passes its url and name to WebviewServiceActivity.
 */
package com.cyvero.pinpai.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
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
import com.cyvero.pinpai.bean.ServiceItemBean;
import com.cyvero.pinpai.db.PersonDBManager;
import com.cyvero.pinpai.utils.MD5Util;
import com.cyvero.pinpai.utils.Tools;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 更多服务（信用卡、第三方应用）：列出入口，点开在 WebviewServiceActivity 里打开
 */
public class MoreServiceActivity extends BaseActivity {
	private ListView lv_service;
	/**
	 * list and names each grow by one entry per parsed item, so one position indexes both; filling
	 * one without the other would break the tap handler.
	 */
	private List<ServiceItemBean> list = new ArrayList<ServiceItemBean>();
	private List<String> names = new ArrayList<String>();
	private ArrayAdapter<String> adapter;
	private PersonDBManager manager = MyApplication.getManager();
	private RequestQueue queue = MyApplication.getQueue();
	private String session;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_moreservice);
		// The session is appended to the request URL as it is, so an empty string is used when
		// findLogin returns null.
		if (manager.findLogin() == null) {
			session = "";
		} else {
			session = manager.findLogin().getPlum_session_api();
		}
		((TextView) findViewById(R.id.top_title)).setText(getIntent().getStringExtra("title"));
		((ImageView) findViewById(R.id.top_back)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		lv_service = (ListView) findViewById(R.id.lv_service);
		// The adapter wraps the names list itself, so adding to names and calling
		// notifyDataSetChanged is enough to show new rows.
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names);
		lv_service.setAdapter(adapter);
		lv_service.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(MoreServiceActivity.this, WebviewServiceActivity.class);
				intent.putExtra("url", list.get(position).getUrl());
				intent.putExtra("title", list.get(position).getName());
				startActivity(intent);
			}
		});
		requestService();
	}

	private void requestService() {
		// MD5Util.getSign is computed over the whole URL built so far, so the sign parameter has
		// to be appended last, after every other parameter.
		String url = Constants.MORESERVICE + session;
		url += "&sign=" + MD5Util.getSign(url);
		StringRequest request = new StringRequest(Request.Method.GET, url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String str) {
						try {
							JSONObject json = new JSONObject(str);
							int ec = json.getInt("ec");
							// ec 200 means the items are in the data array; 401 hands over to
							// Tools.logOut; any other code shows the server's em text.
							if (ec == 200) {
								JSONArray jarr = json.getJSONArray("data");
								for (int i = 0; i < jarr.length(); i++) {
									// Each array element is turned back into a JSON string and
									// parsed by Gson into one ServiceItemBean.
									ServiceItemBean bean = new Gson().fromJson(jarr.get(i).toString(), ServiceItemBean.class);
									list.add(bean);
									names.add(bean.getName());
								}
								adapter.notifyDataSetChanged();
							} else if (ec == 401) {
								Tools.logOut(MoreServiceActivity.this);
							} else {
								Toast.makeText(MoreServiceActivity.this, json.getString("em"), Toast.LENGTH_SHORT).show();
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
		// A 20-second first timeout with one retry; with Volley's backoff, a multiplier of 1.0
		// doubles the timeout to 40 seconds for the retry.
		request.setRetryPolicy(new DefaultRetryPolicy(20000, 1, 1.0f));
		queue.add(request);
	}
}
