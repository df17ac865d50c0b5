package com.unionpay.mobile.android.utils;

import android.util.Log;

/**
 * 替身：银联控件的日志工具。
 */
public class j {
    public static void c(String tag, String msg) {
        Log.d(tag, msg);
    }
}
