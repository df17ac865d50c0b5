/*
 * Process-wide holder that, in onCreate, reads id_key and version from string resources and
 * creates the shared Volley queue and PersonDBManager, exposing each through static getters that
 * return null until onCreate has run.
 */
package com.cyvero.pinpai;

import android.app.Application;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.iflytek.cloud.SpeechUtility;
import com.cyvero.pinpai.db.PersonDBManager;
import com.cyvero.pinpai.utils.GlideCacheUtil;
import com.uzmap.pkg.openapi.APICloud;

public class MyApplication extends Application {
	public static MyApplication application = null;
	public static RequestQueue queue;
	public static PersonDBManager manager;
	private static String id_key;
	private static String version;


	public static MyApplication getApplication() {
		return application;
	}
	public static RequestQueue getQueue(){
		return queue;
	}

	public static PersonDBManager getManager(){
		return manager;
	}

	public static String getId_key(){
		return id_key;
	}

	public static String getVersion(){
		return version;
	}


	@Override
	public void onCreate() {
		super.onCreate();
		// 初始化语音服务，设置申请的应用appid
		SpeechUtility.createUtility(MyApplication.this, "appid=YOUR_APP_ID");

		// Read before the rest of setup so that Constants, whose URLs embed these values, finds
		// them set once onCreate has run.
		id_key = getResources().getString(R.string.id_key);
		version = getResources().getString(R.string.version);

		application = this;
		queue = Volley.newRequestQueue(application);
		manager = new PersonDBManager(application);
		APICloud.initialize(this);
		GlideCacheUtil.getInstance().clearImageAllCache(this);
	}

}
