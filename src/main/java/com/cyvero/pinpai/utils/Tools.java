/*
 * Collects static helpers for a single shared progress dialog, pixel and screen-size values,
 * navigation-bar checks, drawable lookup by name, phone-number checks and the logout on an expired
 * session. The progress dialog is the only shared state: each show replaces the last one, and the
 * dismiss method can be called whether or not one is showing. logOut depends on SPUtils and on the
 * database manager from MyApplication.
 */
package com.cyvero.pinpai.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.Toast;

import com.cyvero.pinpai.MyApplication;
import com.cyvero.pinpai.activitys.LoginActivity;
import com.cyvero.pinpai.bean.LoginData;
import com.cyvero.pinpai.bean.PersonBean;
import com.cyvero.pinpai.db.PersonDBManager;

import java.util.regex.Pattern;

/**
 * 常用工具
 */
public class Tools {
    /**
     * Only one dialog is held at a time; it is null when nothing is showing.
     */
    private static ProgressDialog progressDialog;

    /**
     * 显示加载框，同一时间只有一个
     */
    public static void ShowProgressDialog(String msg, Context context) {
        // Closes any earlier dialog first, so repeated calls never leave an orphaned dialog on
        // screen.
        DissmisProgressDialog();
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(msg);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    public static void DissmisProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // Cleared even when the dialog was not showing, so a later dismiss does nothing.
        progressDialog = null;
    }

    public static int dp2px(Context context, float dp) {
        // Adding 0.5 before truncating rounds to the nearest pixel: at density 2.75, 10dp gives
        // 27.5 + 0.5, which becomes 28.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * 设备是否有虚拟导航栏
     */
    public static boolean checkDeviceHasNavigationBar(Context context) {
        Resources rs = context.getResources();
        // Reads a framework boolean resource by name; getIdentifier returns 0 when it does not
        // exist, and then the result is false.
        int id = rs.getIdentifier("config_showNavigationBar", "bool", "android");
        return id > 0 && rs.getBoolean(id);
    }

    /**
     * 虚拟导航栏的高度：屏幕实际高度减去可用高度
     */
    public static int getBottomStatusHeight(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics real = new DisplayMetrics();
        wm.getDefaultDisplay().getRealMetrics(real);
        // getRealMetrics covers the whole display, while the app's display metrics leave out the
        // navigation bar, so the difference is the bar's height, for example 1920 - 1794 = 126.
        return real.heightPixels - getScreenHeight(context);
    }

    /**
     * 按名称取图片资源 id（银行卡 ping 对应的银行图标），没有时为 0
     */
    public static int getResource(Context context, String name) {
        // Returns 0 when no drawable has that name, so callers must check before using the id.
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    /**
     * 手机号：1 开头的 11 位数字
     */
    public static boolean isMobile(String mobile) {
        // Pattern.matches needs the whole string to match, so there must be exactly 11 digits and
        // the second one must be 3 to 9; a second digit of 2 fails.
        return Pattern.matches("^1[3-9]\\d{9}$", mobile);
    }

    /**
     * 登录失效（ec 401）：像"退出登录"一样清掉本地登录，并请用户重新登录
     */
    public static void logOut(Activity activity) {
        PersonDBManager manager = MyApplication.getManager();
        // These stored images and values are cleared on every call, even when no session was found
        // below.
        SPUtils.setStringValue(activity, "zhengBitmap", "");
        SPUtils.setStringValue(activity, "fanBitmap", "");
        SPUtils.setStringValue(activity, "bankBitmap", "");
        SPUtils.setStringValue(activity, "bankandicBitmap", "");
        SPUtils.setStringValue(activity, "bankId", "");
        SPUtils.setStringValue(activity, "flage", "");
        SPUtils.setStringValue(activity, "company_phone", "");
        // The rest runs only while a non-empty session is stored, so once the record has been
        // blanked, a second call does nothing beyond the preference writes above.
        if (manager.findLogin() != null && !manager.findLogin().getPlum_session_api().equals("")) {
            // Blank login and person records are written in place of the old ones, which makes the
            // session check above fail from then on.
            manager.addLoginData(new LoginData("", "", "", 0, 0));
            manager.addPerson(new PersonBean("", "", "", "", ""));
            activity.sendBroadcast(new Intent("Intent.ACTION_INSERT_MAIN"));
            Toast.makeText(activity, "登录已失效，请重新登录", Toast.LENGTH_SHORT).show();
            // The login page is opened for a result with LoginManagerUtils.LOGIN_CODE, so the
            // calling activity receives the outcome in onActivityResult.
            activity.startActivityForResult(new Intent(activity, LoginActivity.class), LoginManagerUtils.LOGIN_CODE);
        }
    }
}
