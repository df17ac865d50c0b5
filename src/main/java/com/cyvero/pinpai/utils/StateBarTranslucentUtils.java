/*
 * Sets the window's translucent status bar flag on API 19 and above, where that flag exists; on
 * older devices nothing happens.
 */
package com.cyvero.pinpai.utils;

import android.app.Activity;
import android.os.Build;
import android.view.WindowManager;

/**
 * 透明状态栏
 */
public class StateBarTranslucentUtils {
    public static void setStateBarTranslucent(Activity activity) {
        if (Build.VERSION.SDK_INT >= 19) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }
}
