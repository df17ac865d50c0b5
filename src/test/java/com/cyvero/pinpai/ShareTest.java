/*
 * Robolectric tests for the profit-sharing screen, the service and plain web pages, and the WeChat
 * callback activity, each driven against the canned data behind Host.server. Every test starts
 * from Host.setUp() and logs in itself if it needs a user. Screens are built through helpers that
 * call Host.settle(), so their requests have been answered before anything is asserted. Tests that
 * change Host.server data or stored preferences then build a fresh screen or fire the page
 * callback again to see the effect.
 */
package com.cyvero.pinpai;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.PopupWindow;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.cyvero.pinpai.activitys.LoginActivity;
import com.cyvero.pinpai.activitys.ShareMoneyActivity;
import com.cyvero.pinpai.activitys.WebviewActivity;
import com.cyvero.pinpai.activitys.WebviewServiceActivity;
import com.cyvero.pinpai.utils.SPUtils;
import com.cyvero.pinpai00017.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.List;

import static com.cyvero.pinpai.Host.next;
import static com.cyvero.pinpai.Host.text;
import static com.cyvero.pinpai.Host.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    /**
     * Runs before each test, so a login or preference changed by one test is not the starting
     * point of the next.
     */
    @Before
    public void setUp() throws Exception {
        Host.setUp();
    }

    /** 装上一个打开 scheme 地址的应用（支付宝等） */
    static void install(String pkg, String scheme) {
        ComponentName app = new ComponentName(pkg, pkg + ".Main");
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.addActivityIfNotPresent(app);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        // Implicit startActivity intents carry CATEGORY_DEFAULT, so a filter without it would
        // never match and the link would still look unhandled.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        packages.addIntentFilterForActivity(app, filter);
    }

    private ShareMoneyActivity share() {
        // setup() runs create, start and resume; settle() then lets the screen's profit request
        // finish, which fills the amount fields.
        ShareMoneyActivity share = Robolectric.buildActivity(ShareMoneyActivity.class).setup().get();
        Host.settle();
        return share;
    }

    /**
     * Assumes the confirm click opens an AlertDialog; the cast and getButton fail if no dialog was
     * shown.
     */
    private void confirm(ShareMoneyActivity share, int button) {
        share.findViewById(R.id.btn_confirm).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Settling after the dialog button lets a withdrawal request started by the positive
        // button finish before the caller asserts.
        Host.settle();
    }

    /** 分润数字，提现要确认（超时不重发），提现后数字更新，没有可提现的显示服务器的提示；取消恢复按钮 */
    @Test
    public void profitAndWithdraw() {
        Host.login("13800138000");
        ShareMoneyActivity share = share();
        // The total is the sum of the two parts below: 13.00 user profit plus 6.00 system profit
        // gives 19.00.
        assertEquals("19.00", text(share, R.id.tv_total));
        assertEquals("用户分润(3人)", text(share, R.id.tv_qudaoUsers));
        assertEquals("13.00", text(share, R.id.tv_qudaoProfit));
        assertEquals("系统分润(1人)", text(share, R.id.tv_fenrunUsers));
        assertEquals("6.00", text(share, R.id.tv_fenrunProfit));
        // Cancelling the dialog must give the confirm button back, which the next assertion
        // checks.
        confirm(share, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(share.findViewById(R.id.btn_confirm).isClickable());
        // The listener is added only after the cancel, so it records only withdrawals sent by the
        // later positive clicks.
        final List<Request<?>> sent = new ArrayList<Request<?>>();
        MyApplication.getQueue().addRequestEventListener(new RequestQueue.RequestEventListener() {
            @Override
            public void onRequestEvent(Request<?> request, int event) {
                // Only withdrawal requests are kept, and only at the moment they are queued, so
                // each request is recorded once.
                if (request.getUrl().contains("map=api_withdrawal") && event == RequestQueue.RequestEvent.REQUEST_QUEUED) {
                    sent.add(request);
                }
            }
        });
        // Confirming disables the button, so a second tap cannot start a second withdrawal while
        // this one runs.
        confirm(share, DialogInterface.BUTTON_POSITIVE);
        assertFalse(share.findViewById(R.id.btn_confirm).isClickable());
        // A retry policy that allows another attempt returns normally here and reaches fail(); one
        // that allows none rethrows the timeout. sent.get(0) throws if no withdrawal was queued.
        try {
            sent.get(0).getRetryPolicy().retry(new TimeoutError());
            fail("a timed-out withdrawal would be sent again");
        } catch (VolleyError expected) {
        }
        // After the withdrawal the total drops to 0.00, while the user profit line still shows
        // 13.00.
        assertEquals("0.00", text(share, R.id.tv_total));
        assertEquals("13.00", text(share, R.id.tv_qudaoProfit));
        // A second withdrawal with nothing left shows the message the server sends back as a
        // toast.
        confirm(share, DialogInterface.BUTTON_POSITIVE);
        assertEquals("暂无可提现金额", toast());
    }

    /** 分润明细、我的人脉进网页模块；二维码行要登录（登录回来即可用）和实名，按配置的 app id 显示分享入口，都没有时显示我的二维码 */
    @Test
    public void shareRowsAndPopups() {
        // No login yet, so the QR row has to send the user to the login screen first.
        ShareMoneyActivity share = share();
        share.findViewById(R.id.rl_erweima).performClick();
        Intent login = next(share);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // This account is not real-name verified, so after the RESULT_OK from login the QR row
        // starts nothing and only shows a toast.
        Host.login("13900139000");
        // Robolectric does not pass results between activities by itself, so the login result is
        // handed over by hand.
        shadowOf(share).receiveResult(login, Activity.RESULT_OK, null);
        share.findViewById(R.id.rl_erweima).performClick();
        assertNull(next(share));
        assertEquals("请实名认证", toast());

        // This account is verified, and the screen is rebuilt so it loads with the new login.
        Host.login("13800138000");
        share = share();
        share.findViewById(R.id.rl_fenrunList).performClick();
        assertEquals("share-list", next(share).getStringExtra("type"));
        share.findViewById(R.id.rl_myperson).performClick();
        assertEquals("i-my-contacts", next(share).getStringExtra("type"));
        // With both app ids configured, the share popup shows the WeChat and QQ friend entries.
        share.findViewById(R.id.rl_erweima).performClick();
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals(View.VISIBLE, popup.findViewById(R.id.ll_wxfriends).getVisibility());
        assertEquals(View.VISIBLE, popup.findViewById(R.id.ll_qqfriends).getVisibility());
        // Choosing a share target closes the popup.
        popup.findViewById(R.id.ll_qqfriends).performClick();
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
        share.findViewById(R.id.rl_erweima).performClick();
        // The WeChat entry starts no activity of this app.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.ll_wxfriends).performClick();
        assertNull(next(share));

        // A blank WeChat app id hides both WeChat entries; a fresh screen is built after each
        // preference change before the popup is checked.
        SPUtils.setStringValue(share, "WXAPP_ID", "");
        share = share();
        share.findViewById(R.id.rl_erweima).performClick();
        popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals(View.GONE, popup.findViewById(R.id.ll_wxfriends).getVisibility());
        assertEquals(View.GONE, popup.findViewById(R.id.ll_wxfriendsZone).getVisibility());
        // With both ids blank there is no share target, so the popup shows the user's own QR page
        // in a WebView instead.
        SPUtils.setStringValue(share, "QQAPP_ID", "");
        share = share();
        share.findViewById(R.id.rl_erweima).performClick();
        PopupWindow code = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        WebView qr = (WebView) code.getContentView().findViewById(R.id.wb_qr);
        assertEquals("http://api.payhost.example/qr/1001/card", shadowOf(qr).getLastLoadedUrl());
        code.getContentView().findViewById(R.id.tv_back2).performClick();
        assertFalse(code.isShowing());
        // Without locally stored personal details the row is treated as unverified again, even
        // though the login is kept.
        Host.forgetPerson();
        share().findViewById(R.id.rl_erweima).performClick();
        assertEquals("请实名认证", toast());
    }

    private WebviewServiceActivity service(String url) {
        // The service page reads its address from the "url" extra and its heading from "title".
        Intent intent = new Intent().putExtra("url", url).putExtra("title", "服务");
        return Robolectric.buildActivity(WebviewServiceActivity.class, intent).setup().get();
    }

    private static WebView web(Activity page) {
        return (WebView) page.findViewById(R.id.wv_webview);
    }

    /** 服务网页带上会话打开；新闻页和开了爱心通道的页面显示分享，点分享入口收起弹框 */
    @Test
    public void servicePageLoadsWithSessionAndShares() {
        Host.login("13800138000");
        // The session token of the stored login is what the page must append to the address it
        // loads.
        String session = MyApplication.getManager().findLogin().getPlum_session_api();
        WebviewServiceActivity page = service("http://api.payhost.example/article/newsDetail");
        WebView webView = web(page);
        // The address had no query, so the session goes after "?" and Constants.VERSIONPLA follows
        // after "&".
        assertEquals("http://api.payhost.example/article/newsDetail?plum_session_api=" + session + "&" + Constants.VERSIONPLA,
                shadowOf(webView).getLastLoadedUrl());
        // Pages loaded over http here may not pull in mixed content.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.getSettings().getMixedContentMode());
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // The page client is called directly to stand in for a finished load; a news detail page
        // shows the share button.
        client.onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
        assertEquals("分享　", text(page, R.id.top_right));
        // A page that is neither news nor the love channel hides the share button.
        client.onPageFinished(webView, "http://api.payhost.example/index");
        assertEquals(View.GONE, page.findViewById(R.id.top_right).getVisibility());
        // For the love page visibility depends on a server answer, so the test settles before
        // checking it.
        client.onPageFinished(webView, "http://api.payhost.example/love/index");
        Host.settle();
        assertEquals(View.VISIBLE, page.findViewById(R.id.top_right).getVisibility());
        page.findViewById(R.id.top_right).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.ll_qqfriendsZone).performClick();
        assertFalse(popup.isShowing());

        // Turning off "open" in the loveShare data makes the same page hide the button again on
        // the next finished load.
        Host.server.data().getAsJsonObject("loveShare").addProperty("open", 0);
        client.onPageFinished(webView, "http://api.payhost.example/love/index");
        Host.settle();
        assertEquals(View.GONE, page.findViewById(R.id.top_right).getVisibility());
    }

    /** 服务网页的规则：支付链接交给其他应用，没有应用时提示；http 链接带 Referer 在本页打开 */
    @Test
    public void servicePageHandsPayLinksToApps() {
        WebviewServiceActivity page = service("http://api.payhost.example/pay");
        WebView webView = web(page);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Returning true means the page handles the http link itself: it loads it in the same
        // WebView with the Referer header shown below.
        assertTrue(client.shouldOverrideUrlLoading(webView, "http://api.payhost.example/pay/next"));
        assertEquals("http://api.payhost.example/pay/next", shadowOf(webView).getLastLoadedUrl());
        assertEquals("http://referer.example", shadowOf(webView).getLastAdditionalHttpHeaders().get("Referer"));
        // With activity checking on, startActivity throws when nothing resolves the intent, which
        // is the case the toasts below cover.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        client.shouldOverrideUrlLoading(webView, "alipays://platformapi/startApp?appId=1");
        assertEquals("未安装支付宝客户端", toast());
        client.shouldOverrideUrlLoading(webView, "weixin://wap/pay?prepayid=1");
        assertEquals("未安装微信客户端", toast());
        // Once an app is registered for alipays, the link is passed on to that app unchanged.
        install("com.eg.android.AlipayGphone", "alipays");
        client.shouldOverrideUrlLoading(webView, "alipays://platformapi/startApp?appId=2");
        assertEquals("alipays://platformapi/startApp?appId=2", next(page).getDataString());
    }

    /** 网页页：有 content 时显示这段 HTML，否则按设置打开 url；返回先退网页历史再关闭 */
    @Test
    public void webPageShowsContentOrUrlAndGoesBack() {
        // Inline HTML from the "content" extra is loaded as data with a base URL, and the quotes
        // and the % reach the WebView unchanged.
        Intent inline = new Intent().putExtra("content", "<p style=\"color:#333\">服务协议 100%</p>").putExtra("title", "协议");
        WebviewActivity page = Robolectric.buildActivity(WebviewActivity.class, inline).setup().get();
        assertEquals("<p style=\"color:#333\">服务协议 100%</p>", shadowOf(web(page)).getLastLoadDataWithBaseURL().data);
        assertEquals("协议", text(page, R.id.top_title));

        // Without "content" the page loads the "url" extra, with JavaScript on.
        page = Robolectric.buildActivity(WebviewActivity.class, new Intent().putExtra("url", "http://api.payhost.example/shop/enter")).setup().get();
        WebView webView = web(page);
        assertEquals("http://api.payhost.example/shop/enter", shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.getSettings().getMixedContentMode());
        // While the WebView has history, Back steps back one page, returns true and leaves the
        // activity open.
        shadowOf(webView).setCanGoBack(true);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        assertTrue(page.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(page.isFinishing());
        // With no history left, the top back button closes the page.
        shadowOf(webView).setCanGoBack(false);
        page.findViewById(R.id.top_back).performClick();
        assertTrue(page.isFinishing());
    }

    /** 微信的回应在应用内广播（登录时带 code），然后关闭 */
    @Test
    public void weChatResponseIsRebroadcast() {
        // The entry activity gets its response through onResp, called here directly, just as the
        // WeChat SDK would call it.
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        resp.code = "wxcode1";
        entry.onResp(resp);
        // The last broadcast sent is taken as the one produced by this response.
        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent sent = broadcasts.get(broadcasts.size() - 1);
        // The action is built from the package name and the intent is limited to this package, so
        // only this app receives it.
        assertEquals(entry.getPackageName() + ".weixinshare", sent.getAction());
        assertEquals(entry.getPackageName(), sent.getPackage());
        // type 1 is the SendAuth response type; errCode 0 is ERR_OK, and -1 as the default shows
        // the extra is really present.
        assertEquals(1, sent.getIntExtra("type", 0));
        assertEquals(0, sent.getIntExtra("errCode", -1));
        assertEquals("wxcode1", sent.getStringExtra("code"));
        // After passing the response on, the entry activity closes itself.
        assertTrue(entry.isFinishing());
    }
}
