/*
 * Robolectric tests for the main screen. Each test builds MainActivity or MoreServiceActivity
 * against the test server that Host resets before every test, and sometimes logs in first through
 * the real login page. Host.settle then runs the main looper until the Volley replies arrive, and
 * the test checks views, popups, dialogs, toasts and started intents. Several tests edit
 * Host.server.data() before building an activity, so that activity loads the changed data. Small
 * helpers send synthetic touches, read grid cells and fetch visible fragments by tag.
 */
package com.cyvero.pinpai;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import com.cyvero.pinpai.activitys.LoginActivity;
import com.cyvero.pinpai.activitys.MainActivity;
import com.cyvero.pinpai.activitys.MoreServiceActivity;
import com.cyvero.pinpai.activitys.WebviewServiceActivity;
import com.cyvero.pinpai.fragment.Fragment_Main;
import com.cyvero.pinpai.fragment.Fragment_Personal;
import com.cyvero.pinpai.fragment.Fragment_Sk_one;
import com.cyvero.pinpai.utils.SPUtils;
import com.cyvero.pinpai.views.BannerView;
import com.cyvero.pinpai.views.IRiseNumber;
import com.cyvero.pinpai.views.RiseNumberTextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static com.cyvero.pinpai.Host.next;
import static com.cyvero.pinpai.Host.text;
import static com.cyvero.pinpai.Host.toast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Before
    public void setUp() throws Exception {
        // Must run before any activity is built, because it resets the server data and the request
        // counter that settle waits on.
        Host.setUp();
    }

    /** 应用启动，三个标签切换首页、收款、我的；关掉后首页不再收广播，晚到的应答不再用它 */
    @Test
    public void startsAndSwitchesTabs() {
        assertNotNull(MyApplication.getManager());
        // This is the app's own version; the version test sets the server's version to 1.1.0 so
        // the two differ.
        assertEquals("1.0.0", Constants.version);
        // setup() runs create, start and resume so the fragments get attached, and settle then
        // delivers the home data requests.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        Host.settle();
        assertTrue(shown(main, "main") instanceof Fragment_Main);
        main.findViewById(R.id.tab_two).performClick();
        Host.settle();
        assertTrue(shown(main, "shoukuan") instanceof Fragment_Sk_one);
        // The previous tab's fragment is still found by its tag, only hidden, so switching tabs
        // hides fragments rather than replacing them.
        assertFalse(main.getSupportFragmentManager().findFragmentByTag("main").isVisible());
        main.findViewById(R.id.tab_three).performClick();
        Host.settle();
        assertTrue(shown(main, "personal") instanceof Fragment_Personal);
        // The selected tab's label takes the blue color.
        assertEquals(main.getResources().getColor(R.color.blue), ((TextView) main.findViewById(R.id.tab_text_three)).getCurrentTextColor());
        main.findViewById(R.id.tab_one).performClick();
        Host.settle();
        assertTrue(shown(main, "main").isVisible());
        assertFalse(main.getSupportFragmentManager().findFragmentByTag("personal").isVisible());
        controller.pause().stop().destroy();
        // After destroy, no receiver may still be registered for this action string.
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent("Intent.ACTION_INSERT_MAIN")));
        // This activity is destroyed before its requests are answered, so the following settle
        // hands those late replies to a gone activity, and the test fails if handling them throws.
        Robolectric.buildActivity(MainActivity.class).create().start().stop().destroy();
        Host.settle();
    }

    /** 登录后首页显示服务器数据里的标题、轮播图（从第 1 张起）和服务；多于 9 个服务时 更多/收起；轮播图没有了再回来 */
    @Test
    public void homeShowsServerDataAndTogglesServices() {
        JsonArray banners = Host.server.data().getAsJsonArray("banners");
        // Duplicating the first banner makes four, so the dot row must grow to four children.
        banners.add(banners.get(0));
        Host.login("13800138000");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.settle();
        assertEquals("收款助手", ((TextView) main.findViewById(R.id.tv_appName)).getText().toString());
        BannerView banner = (BannerView) main.findViewById(R.id.cust_banner);
        // The adapter reports Integer.MAX_VALUE pages so the pager can scroll endlessly; the
        // banner shown is the position modulo the banner count.
        assertEquals(Integer.MAX_VALUE, banner.getAdapter().getCount());
        assertEquals(4, ((ViewGroup) main.findViewById(R.id.layout_point)).getChildCount());
        // A starting item that is a multiple of four means the pager opens on the first banner.
        assertEquals(0, banner.getCurrentItem() % 4);
        GridView grid = (GridView) main.findViewById(R.id.gv_service);
        // Collapsed, the grid shows nine cells: eight services and a 更多 cell in the last slot.
        assertEquals(9, grid.getAdapter().getCount());
        assertEquals("信用卡申请", cell(grid, 0));
        assertEquals("更多", cell(grid, 8));
        // Tapping 更多 expands the grid to eleven cells, with a 收起 cell last, and tapping 收起 returns
        // it to nine.
        grid.performItemClick(null, 8, 8);
        assertEquals(11, grid.getAdapter().getCount());
        assertEquals("帮助中心", cell(grid, 9));
        assertEquals("收起", cell(grid, 10));
        grid.performItemClick(null, 10, 10);
        assertEquals(9, grid.getAdapter().getCount());

        // The live list is emptied below, so this copy is what puts the banners back for the
        // second round.
        JsonArray kept = banners.deepCopy();
        while (banners.size() > 0) {
            banners.remove(0);
        }
        // In round 0 there are no banners, and the tab round trip must reload the home data and
        // show an empty pager. Round 1 runs after the banners are restored and expects the endless
        // adapter again, so the view must recover from the empty state.
        for (int i = 0; i < 2; i++) {
            Host.login("13800138000");
            main.findViewById(R.id.tab_two).performClick();
            main.findViewById(R.id.tab_one).performClick();
            Host.settle();
            assertEquals(i == 0 ? 0 : Integer.MAX_VALUE, banner.getAdapter().getCount());
            banners.addAll(kept);
        }
    }

    /** 轮播图无限翻页，圆点跟着当前页；点击（过登录关）打开它的链接 */
    @Test
    public void bannerPagesEndlesslyAndOpensLink() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.settle();
        // Tapping a banner while logged out opens the login page instead of the link.
        tap(main.findViewById(R.id.cust_banner));
        assertEquals(LoginActivity.class.getName(), next(main).getComponent().getClassName());

        Host.login("13800138000");
        // A new activity is built after login so the banner is bound with the logged-in state.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.settle();
        BannerView banner = (BannerView) main.findViewById(R.id.cust_banner);
        ViewGroup dots = (ViewGroup) main.findViewById(R.id.layout_point);
        int start = banner.getCurrentItem();
        // The data file holds three banners (the earlier test reaches four by adding one). With
        // start on banner 0, start + 4 lands on banner 1 and start - 1 wraps to banner 2, and only
        // that dot gets the focused drawable.
        banner.setCurrentItem(start + 4);
        assertEquals(R.drawable.dot_focused, shadowOf(dots.getChildAt(1).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.dot_normal, shadowOf(dots.getChildAt(0).getBackground()).getCreatedFromResId());
        banner.setCurrentItem(start - 1);
        assertEquals(R.drawable.dot_focused, shadowOf(dots.getChildAt(2).getBackground()).getCreatedFromResId());
        // Back on the first banner, whose link is the guide article checked below.
        banner.setCurrentItem(start);
        Host.settle();
        tap(banner);
        Intent page = next(main);
        assertEquals(WebviewServiceActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("新手指南", page.getStringExtra("title"));
        assertEquals("http://api.payhost.example/article/newsDetail/1", page.getStringExtra("url"));
    }

    /** 服务格子的热门角标、占位图和边线；点击按 jumpFileName、url、close 分流 */
    @Test
    public void serviceCellsAndTaps() {
        Host.login("13800138000");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.settle();
        GridView grid = (GridView) main.findViewById(R.id.gv_service);
        // Cells are built straight from the adapter with no recycled view, so each check sees a
        // freshly bound cell.
        View first = grid.getAdapter().getView(0, null, grid);
        // The border checks fit a grid three cells wide: cell 0 lacks its top and left lines, cell
        // 2 its right line, and cell 3, which starts the second row, keeps its top line.
        assertEquals(View.VISIBLE, first.findViewById(R.id.img_biaoqian).getVisibility());
        assertEquals(View.GONE, first.findViewById(R.id.tv_top).getVisibility());
        assertEquals(View.GONE, first.findViewById(R.id.tv_left).getVisibility());
        assertEquals(View.GONE, grid.getAdapter().getView(2, null, grid).findViewById(R.id.tv_right).getVisibility());
        View noImage = grid.getAdapter().getView(3, null, grid);
        // Cell 3 has no image in the data, so the placeholder drawable is shown.
        assertEquals(R.drawable.zhanwei_service2x, shadowOf(((ImageView) noImage.findViewById(R.id.item_img)).getDrawable()).getCreatedFromResId());
        assertEquals(View.GONE, noImage.findViewById(R.id.img_biaoqian).getVisibility());
        assertEquals(View.VISIBLE, noImage.findViewById(R.id.tv_top).getVisibility());

        // These four taps cover the dispatch paths: the more-services list, a module page given
        // the session and phone, a web page for a url, and a closed service that starts nothing
        // and only shows a toast.
        grid.performItemClick(null, 0, 0);
        Intent more = next(main);
        assertEquals(MoreServiceActivity.class.getName(), more.getComponent().getClassName());
        assertEquals("信用卡申请", more.getStringExtra("title"));
        grid.performItemClick(null, 1, 1);
        Intent module = next(main);
        assertEquals("tradingRecord", module.getStringExtra("type"));
        // The module receives the session stored by the login above.
        assertEquals(MyApplication.getManager().findLogin().getPlum_session_api(), module.getStringExtra("session"));
        assertEquals("13800138000", module.getStringExtra("phone"));
        grid.performItemClick(null, 2, 2);
        Intent web = next(main);
        assertEquals(WebviewServiceActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("http://api.payhost.example/article/newsDetail/2", web.getStringExtra("url"));
        grid.performItemClick(null, 3, 3);
        assertNull(next(main));
        assertEquals("该服务暂未开放", toast());
    }

    /** 收益：未登录为 0.00；登录后再显示首页时取 SHOUYI，数字滚动到 "##0.00" 的精确值 */
    @Test
    public void earningsCountUpAfterLogin() {
        JsonObject order = Host.server.data().getAsJsonArray("merchants").get(0).getAsJsonObject().getAsJsonArray("orders").get(0).getAsJsonObject();
        // The first order of the first merchant gets this amount before the activity loads; the
        // expected figures below come from the data file with this value in place.
        order.addProperty("money", "1237557.29");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.settle();
        RiseNumberTextView today = (RiseNumberTextView) main.findViewById(R.id.tv_today);
        assertEquals("0.00", today.getText().toString());
        // A one-element array is used because the anonymous listener can only capture effectively
        // final locals.
        final boolean[] ended = new boolean[1];
        today.setOnEndListener(new IRiseNumber.EndListener() {
            @Override
            public void onEndFinish() {
                ended[0] = true;
            }
        });
        Host.login("13800138000");
        // The activity was built logged out, so this tab round trip is what makes it fetch the
        // earnings again.
        main.findViewById(R.id.tab_two).performClick();
        Host.settle();
        main.findViewById(R.id.tab_one).performClick();
        Host.settle();
        // This advances the looper clock two seconds so the count-up animation finishes and fires
        // the end listener; settle alone only runs tasks that are already due.
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        // The final text must be the exact formatted value, not an intermediate animation step.
        assertEquals("1237549.29", today.getText().toString());
        assertEquals("1238063.54", text(main, R.id.tv_total));
        assertTrue(ended[0]);
    }

    /** 公告按 id 只弹一次；拖动不关，轻点关闭 */
    @Test
    public void noticeShowsOncePerIdAndClosesOnTap() {
        Robolectric.buildActivity(MainActivity.class).setup();
        Host.settle();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        WebView content = (WebView) popup.getContentView().findViewById(R.id.tv_content);
        // The notice shows without login, with its HTML loaded into a WebView.
        assertTrue(shadowOf(content).getLastLoadDataWithBaseURL().data.contains("系统将于本周日"));
        // A 290-pixel move between down and up counts as a drag and leaves the popup open; a
        // one-pixel move counts as a tap and closes it.
        touch(content, 10, 10, 10, 300);
        assertTrue(popup.isShowing());
        touch(content, 10, 10, 11, 11);
        assertFalse(popup.isShowing());
        // Closing the popup stores the notice id.
        assertEquals("7", SPUtils.getStringValue(RuntimeEnvironment.getApplication(), "gongaoId"));
        Robolectric.buildActivity(MainActivity.class).setup();
        Host.settle();
        // A second activity opens no new popup, so the latest popup is still the old one.
        assertSame(popup, shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
    }

    /** 账单日提醒：银行、尾号、日期，最后一行没有虚线 */
    @Test
    public void billRemindersShowInPopup() {
        // Marking notice 7 as already seen keeps the notice popup away, so the latest popup is the
        // bill reminder.
        SPUtils.setStringValue(RuntimeEnvironment.getApplication(), "gongaoId", "7");
        Host.login("13800138000");
        Robolectric.buildActivity(MainActivity.class).setup();
        Host.settle();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = (ListView) popup.getContentView().findViewById(R.id.lv_zhangdan);
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("招商银行", ((TextView) row.findViewById(R.id.tv_bankName)).getText().toString());
        assertEquals("尾号7898", ((TextView) row.findViewById(R.id.tv_bankendNum)).getText().toString());
        assertEquals("每月5日", ((TextView) row.findViewById(R.id.tv_zhandanDay)).getText().toString());
        // The dashed separator shows on the first row and is hidden on the last.
        assertEquals(View.VISIBLE, row.findViewById(R.id.img_xuxian).getVisibility());
        assertEquals(View.GONE, list.getAdapter().getView(1, null, list).findViewById(R.id.img_xuxian).getVisibility());
        popup.getContentView().findViewById(R.id.ll_finish).performClick();
        assertFalse(popup.isShowing());
    }

    /** 版本不同且 update 为 1 时提示更新；普通更新可拒绝，强制更新不能（下载失败时再次提示）；下载后交给系统安装 */
    @Test
    public void versionCheckOffersUpdate() throws Exception {
        JsonObject version = Host.server.data().getAsJsonObject("version");
        // This differs from Constants.version 1.0.0, so the update dialog appears.
        version.addProperty("version", "1.1.0");
        AlertDialog dialog = updateDialog();
        assertEquals("版本更新", ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        // Without force, the dialog offers a cancel button and can be dismissed.
        assertEquals(View.VISIBLE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        assertTrue(shadowOf(dialog).isCancelable());

        // This is a forced update with an address the server cannot serve, so confirming starts a
        // download that fails in the background.
        version.addProperty("force", 1);
        version.addProperty("address", "http://api.payhost.example/download/none.apk");
        final AlertDialog failing = updateDialog();
        failing.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The download runs off the main thread, so the test waits until a different AlertDialog
        // replaces the failed one.
        Host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog() != failing;
            }
        });
        assertEquals("下载失败，请检查网络", toast());
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(again != failing && again.isShowing());
        // The re-shown dialog keeps the forced state and still cannot be cancelled.
        assertFalse(shadowOf(again).isCancelable());

        version.addProperty("address", "http://api.payhost.example/download/app.apk");
        dialog = updateDialog();
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        assertFalse(shadowOf(dialog).isCancelable());
        // updateDialog stored the activity as the dialog's owner, so it can be recovered here.
        final MainActivity main = (MainActivity) dialog.getOwnerActivity();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The test waits for the background download to end in a started install intent.
        Host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(main).peekNextStartedActivity() != null;
            }
        });
        Intent install = next(main);
        // The intent points at the downloaded file with the APK MIME type, and its bytes must
        // match what the server serves for version 1.1.0.
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("installer package of version 1.1.0",
                new String(Files.readAllBytes(new File(install.getData().getPath()).toPath()), "UTF-8"));
    }

    /**
     * Builds a fresh MainActivity, lets its version request finish and returns the newest dialog.
     * The activity is set as the dialog's owner so callers can reach it through getOwnerActivity.
     */
    private AlertDialog updateDialog() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.settle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.setOwnerActivity(main);
        return dialog;
    }

    /** 按一次返回提示，2 秒内再按退出 */
    @Test
    public void backTwiceLeaves() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The first back press is consumed and only shows a toast; the second one is sent at once,
        // so within two seconds, and finishes the activity.
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals("再按一次返回键退出收款助手", toast());
        assertFalse(main.isFinishing());
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(main.isFinishing());
    }

    /** 更多服务列出 MORESERVICE 的入口，点开在网页里 */
    @Test
    public void moreServicesListAndOpen() {
        Host.login("13800138000");
        // The title extra names the service group whose entries are listed.
        Intent intent = new Intent().putExtra("title", "信用卡申请");
        MoreServiceActivity more = Robolectric.buildActivity(MoreServiceActivity.class, intent).setup().get();
        Host.settle();
        assertEquals("信用卡申请", text(more, R.id.top_title));
        ListView list = (ListView) more.findViewById(R.id.lv_service);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("招商银行信用卡", list.getAdapter().getItem(0));
        // Tapping the second entry opens its url in a web page titled with its name.
        list.performItemClick(null, 1, 1);
        Intent page = next(more);
        assertEquals(WebviewServiceActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("平安银行信用卡", page.getStringExtra("title"));
        assertEquals("http://api.payhost.example/card/pingan", page.getStringExtra("url"));
    }

    /**
     * A tap is a touch that ends where it began.
     */
    private void tap(View view) {
        touch(view, 10, 10, 10, 10);
    }

    /**
     * Down and up share one down time, with up 50 ms later, and settle then runs whatever the
     * gesture posted, such as starting a page or closing a popup.
     */
    private void touch(View view, float x, float y, float upX, float upY) {
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, upX, upY, 0));
        Host.settle();
    }

    private String cell(GridView grid, int position) {
        // Builds the cell's view from the adapter and reads its name label.
        return ((TextView) grid.getAdapter().getView(position, null, grid).findViewById(R.id.tv_name)).getText().toString();
    }

    private Fragment shown(MainActivity main, String tag) {
        Fragment fragment = main.getSupportFragmentManager().findFragmentByTag(tag);
        // Fails with the tag as the message when the fragment is hidden; a missing fragment fails
        // with a NullPointerException instead.
        assertTrue(tag, fragment.isVisible());
        return fragment;
    }
}
