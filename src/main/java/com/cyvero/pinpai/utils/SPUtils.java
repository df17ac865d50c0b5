/*
 * Reads and writes string and boolean values in one private SharedPreferences file named "config",
 * filled with "" or false when a key is missing.
 */
package com.cyvero.pinpai.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 本地配置存取（SharedPreferences），未存过的字符串读出为 ""
 */
public class SPUtils {
    private static final String NAME = "config";

    private static SharedPreferences sp(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static String getStringValue(Context context, String key) {
        return sp(context).getString(key, "");
    }

    public static void setStringValue(Context context, String key, String value) {
        // commit() writes synchronously on the calling thread, so the value is on disk when this
        // returns; its boolean result is ignored.
        sp(context).edit().putString(key, value).commit();
    }

    public static boolean getBooleanValue(Context context, String key) {
        return sp(context).getBoolean(key, false);
    }

    public static void setBooleanValue(Context context, String key, boolean value) {
        sp(context).edit().putBoolean(key, value).commit();
    }
}
