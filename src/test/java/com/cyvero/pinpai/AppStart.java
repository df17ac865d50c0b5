/*
 * Prints the app name and then every visible, non-empty text on the main page, after an optional
 * scripted login through LoginActivity.
 */
package com.cyvero.pinpai;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyvero.pinpai.activitys.LoginActivity;
import com.cyvero.pinpai.activitys.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * 启动：Robolectric 作宿主，建 MyApplication 和 MainActivity，打印主页面显示的文字。
 * 给了 -Dlogin=手机号:密码 时，先像用户一样在登录页登录；没登录上时先打印登录页在账号或密码下显示的提示。
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Host.setUp();
        String login = System.getProperty("login");
        // The value is split at its first colon, so the password may itself contain colons;
        // without a colon no login is tried.
        if (login != null && login.contains(":")) {
            LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
            ((TextView) activity.findViewById(R.id.et_account)).setText(login.substring(0, login.indexOf(':')));
            ((TextView) activity.findViewById(R.id.et_pwd)).setText(login.substring(login.indexOf(':') + 1));
            activity.findViewById(R.id.login).performClick();
            Host.settle();
            // A page that has not finished means the login was refused; the run still goes on to
            // MainActivity, logged out.
            if (!activity.isFinishing()) {
                System.out.println("== 登录未成功：" + Host.text(activity, R.id.tv_userts) + Host.text(activity, R.id.tv_pwdts));
            }
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.settle();
        // Advances the main looper two seconds so that posts delayed up to then have run before
        // printing.
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        System.out.println("== " + main.getString(R.string.app_name));
        print(main.getWindow().getDecorView());
    }

    private void print(View view) {
        // isShown() also checks ancestors, so returning here skips whole hidden subtrees; the walk
        // is depth-first in child order.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
