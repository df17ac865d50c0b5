package com.cyvero.pinpai.activitys;

import android.support.v4.app.FragmentActivity;

/**
 * 页面基类：support 包的 FragmentActivity，页面用它的 getSupportFragmentManager() 管理 Fragment
 */
public class BaseActivity extends FragmentActivity {
}
