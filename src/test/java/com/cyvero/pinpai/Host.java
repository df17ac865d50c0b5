/*
 * Shared test support. setUp resets the test server, points static app state at the current
 * application, registers the Media provider and hooks a counter onto the Volley queue that tracks
 * queued minus finished requests. settle and await run the main looper until that counter reaches
 * zero or a condition holds, and each gives up after 20 seconds without failing. The other helpers
 * log in through the real login page, read toasts and text, skip permission requests among started
 * intents, clear the stored person and forward web-module events.
 */
package com.cyvero.pinpai;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.cyvero.pinpai.activitys.LoginActivity;
import com.cyvero.pinpai.db.PersonDBHelper;
import com.cyvero.pinpai.utils.LoginManagerUtils;

import com.uzmap.pkg.openapi.ExternalActivity;

import example.payhost.PayHost;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import static org.robolectric.Shadows.shadowOf;

/**
 * 测试共用：服务器替身（每个测试从数据文件的状态开始），每个测试的新应用接上静态状态，
 * 并等到 Volley 的应答都交到主线程。
 */
public class Host {
    /**
     * Reset in every setUp; tests edit its data() before building activities to change what the
     * app loads.
     */
    public static PayHost server;
    /**
     * Holds the number of requests queued but not yet finished for the current test; settle waits
     * on it.
     */
    private static AtomicInteger inFlight = new AtomicInteger();

    /** 在 @Before 里调用 */
    public static void setUp() throws Exception {
        // 本机图形库在第一次读文件描述符时初始化它的 JNI 常量；在后台线程（如扫码页生成二维码）初始化时，
        // 它会偶尔找不到 java.nio 的类而中止整个 JVM。先在主线程读一次图片，让初始化发生在这里。
        BitmapFactory.decodeFile("stubs/server/picture.png");
        server = PayHost.start();
        server.reset();
        // Points the static manager at the current application's manager before any page uses it.
        LoginManagerUtils.manager = MyApplication.getManager();
        // Registers Media under the authority media so the app's media-scan calls reach it.
        Robolectric.setupContentProvider(Media.class, "media");
        // A new counter for each test: listeners added by earlier setUp calls keep their own
        // counters and cannot skew this one.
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

    /** 页面启动的下一个页面（跳过系统的权限申请框） */
    public static Intent next(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Permission requests are also started as activities, so they are dropped and callers see
        // the page the app opened. Returns null when nothing else was started.
        while (intent != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
            intent = shadowOf(activity).getNextStartedActivity();
        }
        return intent;
    }

    /** 登录了但本地没有个人信息（登录后取个人信息没成功时那样） */
    public static void forgetPerson() {
        // Deletes every row of the person table.
        new PersonDBHelper(RuntimeEnvironment.getApplication()).getWritableDatabase().delete(PersonDBHelper.PERSON_NAME, null, null);
    }

    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** 网页模块的页面发来事件（经 APICloud 替身的 JS 接口 api.sendEvent） */
    public static void event(ExternalActivity page, String name, String extra) {
        // The first child of the page's content view is taken as the module's WebView.
        WebView provider = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        ((ExternalActivity.Html5Bridge) shadowOf(provider).getJavascriptInterface("api")).sendEvent(name, extra);
        settle();
    }

    /** 跑主线程，直到发出的请求都已应答（最多 20 秒） */
    public static void settle() {
        // Always idles at least once, sleeping 5 ms per pass so Volley's threads can answer. On
        // timeout it returns without failing and leaves the caller's assertions to catch it.
        long end = System.currentTimeMillis() + 20000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(5);
        } while (inFlight.get() > 0 && System.currentTimeMillis() < end);
        // One more idle runs the replies posted as the count reached zero.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** 跑主线程，直到条件成立（后台线程的活，最多 20 秒） */
    public static void await(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        // The condition is checked before each pass; if it never holds, the loop ends after 20
        // seconds and returns normally.
        while (!done.call() && System.currentTimeMillis() < end) {
            settle();
            sleep(10);
        }
    }

    /** 设备的媒体库：扫描文件时把文件地址原样交回（相机照片写到 app 给的文件里） */
    public static class Media extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            // Hands the scanned path back as a file URI under EXTRA_STREAM.
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The remaining operations only return null or 0.
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Interruption is rethrown unchecked so callers need no throws clause.
            throw new RuntimeException(e);
        }
    }
}
