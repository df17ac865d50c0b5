/*
 * Drives WebPageModuleActivity under Robolectric by sending it page events with Host.event and
 * checking what follows. The checks cover the activity's result and finishing state, the next
 * started intent from Host.next, toasts, stored preferences and login records, and the last
 * JavaScript evaluated in the module's WebView. Each test runs after Host.setUp and gets a module
 * of type cardlist from module(), which calls Host.settle before returning it. Results that arrive
 * later, such as the payment reply, are waited for with Host.await polling a condition rather than
 * sleeping.
 */
package com.cyvero.pinpai;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.cyvero.pinpai.activitys.LoginActivity;
import com.cyvero.pinpai.activitys.MainActivity;
import com.cyvero.pinpai.activitys.ScanBankActivity;
import com.cyvero.pinpai.activitys.WebPageModuleActivity;
import com.cyvero.pinpai.activitys.WebviewActivity;
import com.cyvero.pinpai.utils.SPUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static com.cyvero.pinpai.Host.event;
import static com.cyvero.pinpai.Host.next;
import static com.cyvero.pinpai.Host.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Robolectric runner supplies shadowed framework classes, so activities, dialogs, the
 * telephony service and SmsManager can be inspected through shadowOf.
 */
@RunWith(RobolectricTestRunner.class)
public class ModuleTest {

    @Before
    public void setUp() throws Exception {
        // Runs before each test method, so every test starts from the state Host.setUp prepares.
        Host.setUp();
    }

    /**
     * Every test uses this same cardlist page; only the event sent to it varies.
     */
    static WebPageModuleActivity module() {
        WebPageModuleActivity module = Robolectric.buildActivity(WebPageModuleActivity.class,
                new Intent().putExtra("type", "cardlist")).setup().get();
        Host.settle();
        return module;
    }

    /** 发给页面的最后一个事件（APICloud 替身把它作为 JS 事件派发） */
    static String page(WebPageModuleActivity module) {
        // Takes the first child of the content frame as the WebView; the cast fails if the layout
        // puts anything else there.
        WebView provider = (WebView) ((ViewGroup) module.findViewById(android.R.id.content)).getChildAt(0);
        // Null until some script has been evaluated, which alipayChannelReportsToPage polls for
        // and scanCardRefusedWithoutLicence asserts.
        return shadowOf(provider).getLastEvaluatedJavascript();
    }

    /**
     * Grants on the application shadow, so it must run before the code that checks the permission.
     */
    private void grant(String permission) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
    }

    /** 关闭、返回结果的事件，页面加载完背景变白，卡片点击打开网页，添加银行卡返回卡号 */
    @Test
    public void eventsCloseOrReturnResults() {
        WebPageModuleActivity module = module();
        // The window background must be opaque white, ARGB 0xffffffff, once module() has settled.
        assertEquals(0xffffffff, ((ColorDrawable) module.getWindow().getDecorView().getBackground()).getColor());
        // Seeding flage with 1 lets the next assertion tell that card-nodata reset it to the empty
        // string.
        SPUtils.setStringValue(module, "flage", "1");
        event(module, "card-nodata", "");
        assertEquals("", SPUtils.getStringValue(module, "flage"));
        // change-avatar sets RESULT_OK but leaves the module open, unlike card-add below.
        event(module, "change-avatar", "{\"avatar\":\"http://api.payhost.example/upload/u1.jpg\"}");
        assertEquals(Activity.RESULT_OK, shadowOf(module).getResultCode());
        assertFalse(module.isFinishing());
        // The url in the event's JSON becomes the url extra of the WebviewActivity intent.
        event(module, "cardClick", "{\"url\":\"http://api.payhost.example/card/cmb\",\"title\":\"招商银行\"}");
        Intent web = next(module);
        assertEquals(WebviewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("http://api.payhost.example/card/cmb", web.getStringExtra("url"));
        // card-add copies number and bankId into the result intent and then finishes.
        event(module, "card-add", "{\"number\":\"6217001234567893\",\"bankId\":\"12\"}");
        assertEquals("6217001234567893", shadowOf(module).getResultIntent().getStringExtra("number"));
        assertEquals("12", shadowOf(module).getResultIntent().getStringExtra("bankId"));
        assertTrue(module.isFinishing());
        // Each close event needs a fresh module, because the previous one is already finishing.
        for (String close : new String[]{"feedbackClose", "to-login", "shop-have-success", "scan_account"}) {
            module = module();
            event(module, close, "");
            assertTrue(close, module.isFinishing());
        }
        // Only the last module, the one sent scan_account, is checked for RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(module).getResultCode());
    }

    /** 拨号、注册后登录并回首页、改密后登出 */
    @Test
    public void dialRegisterAndPasswordChange() {
        WebPageModuleActivity module = module();
        // telphone takes the bare number as its data and dials it as a tel: URI, while to-phone
        // reads the number from a JSON phone field.
        event(module, "telphone", "400-800-1234");
        assertEquals("tel:400-800-1234", next(module).getDataString());
        event(module, "to-phone", "{\"phone\":\"13800138000\"}");
        assertEquals(Intent.ACTION_DIAL, next(module).getAction());
        // The plum_session in the event becomes the stored login session before MainActivity opens
        // and the module finishes.
        event(module, "user-register", "{\"plum_session\":\"s9\",\"plum_mobile\":\"13700137000\"}");
        assertEquals("s9", MyApplication.getManager().findLogin().getPlum_session_api());
        assertEquals(MainActivity.class.getName(), next(module).getComponent().getClassName());
        assertTrue(module.isFinishing());
        module = module();
        // change-pwd-success empties the stored session and sends the user to LoginActivity.
        event(module, "change-pwd-success", "");
        assertEquals("", MyApplication.getManager().findLogin().getPlum_session_api());
        assertEquals(LoginActivity.class.getName(), next(module).getComponent().getClassName());
    }

    /** 支付宝渠道经 PayTask 支付（没有支付宝：未支付），提示结果并通知页面 */
    @Test
    public void alipayChannelReportsToPage() throws Exception {
        final WebPageModuleActivity module = module();
        shadowOf(Looper.getMainLooper()).idleFor(4, TimeUnit.SECONDS);
        // The event carries ec 200 and a sign_str for the payment call.
        event(module, "zhifubao-channel", "{\"ec\":200,\"sign_str\":\"app_id=2021&biz_content=%7B%7D&sign=x\"}");
        // The reply reaches the page later, so the test polls until some script has been evaluated
        // instead of asserting at once.
        Host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return page(module) != null;
            }
        });
        assertEquals("支付失败", toast());
        // Even on failure the page is told through the paysuccess event; the toast is what carries
        // the outcome.
        assertTrue(page(module).contains("'paysuccess'"));
    }

    /** sendSMS 按手机号算出 token 请服务器发验证码，结果（或错误）以 SendSMSResult 交回页面 */
    @Test
    public void sendSmsAnswersThePage() {
        WebPageModuleActivity module = module();
        // An 11-digit mobile gets the server's message back, wrapped in SendSMSResult together
        // with the mobile.
        event(module, "sendSMS", "{\"mobile\":\"13700137000\",\"type\":1,\"repeat\":0}");
        assertTrue(page(module).contains("'SendSMSResult', {detail: {\"mobile\":\"13700137000\",\"msg\":\"验证码已发送\"}}"));
        // The server records each request as the mobile followed by a colon and more data, so only
        // that prefix is checked.
        assertTrue(Host.server.sms.get(0).startsWith("13700137000:"));
        // With only 10 digits the server refuses, and its em error object is passed to the page
        // instead.
        event(module, "sendSMS", "{\"mobile\":\"1370013700\",\"type\":1,\"repeat\":0}");
        assertTrue(page(module).contains("{\"em\":\"非法请求\"}"));
    }

    /** to-sms 按 SIM 运营商给对应号码写短信（需短信权限） */
    @Test
    public void toSmsWritesToTheCarrier() {
        // With the operator set to 46001, the asserts expect the unicom pair: the intent goes to
        // uphone 10010 with body LT, ignoring the move and telecom fields.
        shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator("46001");
        // SEND_SMS is granted before the module is built, so to-sms starts the intent without
        // asking first.
        grant(Manifest.permission.SEND_SMS);
        WebPageModuleActivity module = module();
        event(module, "to-sms", "{\"move\":\"YD\",\"mphone\":\"10086\",\"unicom\":\"LT\",\"uphone\":\"10010\",\"telecom\":\"DX\"}");
        Intent sms = next(module);
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:10010", sms.getDataString());
        assertEquals("LT", sms.getStringExtra("sms_body"));
    }

    /** 邀请好友短信：确认后发送，发送成功的回执把 id 交回页面 */
    @Test
    public void friendSmsConfirmedSentAndReported() {
        grant(Manifest.permission.SEND_SMS);
        WebPageModuleActivity module = module();
        // The event only shows a confirmation dialog; nothing is sent until its positive button is
        // clicked.
        event(module, "send-sms-friend", "{\"phone\":\"13700137000\",\"id\":\"9\",\"content\":\"邀请你用收款助手\"}");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();
        assertEquals("13700137000", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
        assertEquals("邀请你用收款助手", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
        // Sends the sent-status broadcast with RESULT_OK; the action string must match exactly the
        // one the module listens for, as spelled here.
        module.sendOrderedBroadcast(new Intent("SMS_SEND_ACTIOIN"), null, null, null, Activity.RESULT_OK, null, null);
        Host.settle();
        // The id from the original event comes back to the page only after this receipt.
        assertTrue(page(module).contains("'send-sms-friend-success', {detail: {\"id\":\"9\"}}"));
    }

    /** scan-card 先要相机权限，允许后打开扫卡页 */
    @Test
    public void scanCardAsksCameraThenScans() {
        WebPageModuleActivity module = module();
        event(module, "scan-card", "");
        // CAMERA is not granted here, so scan-card requests it with request code 102 instead of
        // opening the scanner.
        assertEquals(102, shadowOf(module).getLastRequestedPermission().requestCode);
        grant(Manifest.permission.CAMERA);
        // The permission answer is delivered by hand, with the same code 102 and a granted result.
        module.onRequestPermissionsResult(102, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent scan = next(module);
        assertEquals(ScanBankActivity.class.getName(), scan.getComponent().getClassName());
        // The scanner is started with code extra 4.
        assertEquals(4, scan.getIntExtra("code", 0));
    }

    /** 扫卡：识别引擎没有授权，拒绝识别：拍照后提示且不返回，页面收不到卡号；授权之后的一段（把 StringR 里的数字以 scancard 交回页面）从检查之后测 */
    @Test
    public void scanCardRefusedWithoutLicence() throws Exception {
        // Granting CAMERA first lets scan-card go straight to ScanBankActivity with no code 102
        // request.
        grant(Manifest.permission.CAMERA);
        WebPageModuleActivity module = module();
        event(module, "scan-card", "");
        Intent scan = next(module);
        // The scanner is built from the exact intent the module started, and it at once launches
        // an image capture.
        ScanBankActivity scanner = Robolectric.buildActivity(ScanBankActivity.class, scan).setup().get();
        Intent camera = next(scanner);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // Writes an 80x50 blank JPEG to the path the capture intent named in EXTRA_OUTPUT, so the
        // scanner has a file to read.
        FileOutputStream photo = new FileOutputStream(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        Bitmap.createBitmap(80, 50, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, photo);
        photo.close();
        // With recognition refused, the scanner toasts, finishes and leaves no result intent.
        shadowOf(scanner).receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals("未识别到银行卡号，请重新拍摄", toast());
        assertTrue(scanner.isFinishing());
        assertNull(shadowOf(scanner).getResultIntent());
        // Passes the scanner's own result code back with no data; the page must not have received
        // any script.
        shadowOf(module).receiveResult(scan, shadowOf(scanner).getResultCode(), null);
        assertNull(page(module));

        // StringR arrives as a char array with spaces; the page gets only the 16 digits,
        // 6222021234567894, with the spaces dropped.
        shadowOf(module).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("StringR", "6222 0212 3456 7894".toCharArray()));
        assertTrue(page(module).contains("'scancard', {detail: {\"value\":\"6222021234567894\"}}"));
    }
}
