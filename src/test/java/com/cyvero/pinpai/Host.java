package com.cyvero.pinpai;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.cyvero.pinpai.activitys.LoginActivity;
import com.cyvero.pinpai.utils.LoginManagerUtils;

import example.payhost.PayHost;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicInteger;

import static org.robolectric.Shadows.shadowOf;

/**
 * 测试共用：服务器替身（每个测试从数据文件的状态开始），每个测试的新应用接上静态状态，
 * 并等到 Volley 的应答都交到主线程。
 */
public class Host {
    public static PayHost server;
    private static AtomicInteger inFlight = new AtomicInteger();

    /** 在 @Before 里调用 */
    public static void setUp() throws Exception {
        server = PayHost.start();
        server.reset();
        LoginManagerUtils.manager = MyApplication.getManager();
        final AtomicInteger counter = new AtomicInteger();
        inFlight = counter;
        MyApplication.getQueue().addRequestEventListener(new RequestQueue.RequestEventListener() {
            @Override
            public void onRequestEvent(Request<?> request, int event) {
                if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) {
                    counter.incrementAndGet();
                } else if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) {
                    counter.decrementAndGet();
                }
            }
        });
    }

    /** 像用户一样在登录页登录（数据文件里的商户密码都是 abc123） */
    public static void login(String mobile) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextView) activity.findViewById(R.id.et_account)).setText(mobile);
        ((TextView) activity.findViewById(R.id.et_pwd)).setText("abc123");
        activity.findViewById(R.id.login).performClick();
        settle();
    }

    /** 页面启动的下一个页面 */
    public static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** 跑主线程，直到发出的请求都已应答（最多 20 秒） */
    public static void settle() {
        long end = System.currentTimeMillis() + 20000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(5);
        } while (inFlight.get() > 0 && System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
