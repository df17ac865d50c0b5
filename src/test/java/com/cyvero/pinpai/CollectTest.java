/*
 * Robolectric tests of MainActivity's collect tab and the payment pages it leads to. Tests edit
 * Host.server.data() JSON (merchant cards, buttons, fee mode) before opening pages; because
 * collect() builds a new MainActivity each time, an edit takes effect on the next call. Amounts
 * are typed through keys() on the on-screen keypad, buttons are reached through page() and
 * single(), and SMS codes are read back with code(). Pages started by another page are built from
 * the intent that next() returns, and their results are fed back with receiveResult.
 */
package com.cyvero.pinpai;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.cyvero.pinpai.activitys.ChooseBank2Activity;
import com.cyvero.pinpai.activitys.HengPayActivity;
import com.cyvero.pinpai.activitys.HengRenZhengActivity;
import com.cyvero.pinpai.activitys.LoginActivity;
import com.cyvero.pinpai.activitys.MainActivity;
import com.cyvero.pinpai.activitys.RealNameActivity;
import com.cyvero.pinpai.activitys.RealStatusActivity;
import com.cyvero.pinpai.activitys.ScanActivity;
import com.cyvero.pinpai.activitys.ShouKuanActivity;
import com.cyvero.pinpai.activitys.ShouKuanNextNextAty;
import com.cyvero.pinpai.activitys.WebPageModuleActivity;
import com.cyvero.pinpai.activitys.WebviewActivity;
import com.cyvero.pinpai.activitys.WebviewSKActivity;
import com.cyvero.pinpai.activitys.WebviewServiceActivity;
import com.cyvero.pinpai.bean.BankBean;
import com.cyvero.pinpai.bean.HengPayBean;
import com.cyvero.pinpai.bean.LoginData;
import com.cyvero.pinpai.bean.PayBean;
import com.cyvero.pinpai.bean.PersonBean;
import com.cyvero.pinpai.ngallerylibrary.GalleryViewPager;
import com.cyvero.pinpai.utils.SPUtils;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.unionpay.uppay.PayActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import static com.cyvero.pinpai.Host.next;
import static com.cyvero.pinpai.Host.text;
import static com.cyvero.pinpai.Host.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CollectTest {

    @Before
    public void setUp() throws Exception {
        Host.setUp();
    }

    /** 打开收款页（mobile 为空时不登录） */
    static MainActivity collect(String mobile) {
        // Logs in before MainActivity is built so it starts with that session. With null, any
        // login left by an earlier call stays in place.
        if (mobile != null) {
            Host.login(mobile);
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.settle();
        main.findViewById(R.id.tab_two).performClick();
        Host.settle();
        return main;
    }

    /** 在数字键盘上按键，"<" 为删除 */
    static void keys(Activity page, String keys) {
        // Index i holds the id of digit i, so ids[key - '0'] maps a digit character; only digits,
        // '.' and '<' have a button.
        int[] ids = {R.id.btn_0, R.id.btn_1, R.id.btn_2, R.id.btn_3, R.id.btn_4, R.id.btn_5, R.id.btn_6, R.id.btn_7, R.id.btn_8, R.id.btn_9};
        for (char key : keys.toCharArray()) {
            page.findViewById(key == '.' ? R.id.btn_t : key == '<' ? R.id.rl_delete : ids[key - '0']).performClick();
        }
    }

    static String amount(Activity page) {
        return text(page, R.id.et_jine);
    }

    /**
     * Returns the visibility constant, to compare against View.VISIBLE or View.GONE.
     */
    private static int shown(Activity page, int id) {
        return page.findViewById(id).getVisibility();
    }

    /** 面板按登录、实名和有无信用卡（CREDIT）显示；本地没有个人信息时按未实名 */
    @Test
    public void panelFollowsLoginAuthAndCard() {
        MainActivity main = collect(null);
        // Logged out, only the not-completed panel shows, with no real-name or card badge.
        assertEquals(View.VISIBLE, shown(main, R.id.ll_weiwan));
        assertEquals(View.GONE, shown(main, R.id.ll_yilogin));
        assertEquals(View.GONE, shown(main, R.id.tv_real_bq));
        assertEquals(View.GONE, shown(main, R.id.tv_card_bq));

        main = collect("13800138000");
        // flage becomes "1" for a merchant with cards and "2" once the cards list is emptied, as
        // checked further down.
        assertEquals("1", SPUtils.getStringValue(main, "flage"));
        assertEquals(View.VISIBLE, shown(main, R.id.ll_yilogin));
        assertEquals(View.GONE, shown(main, R.id.ll_weiwan));
        assertEquals(View.VISIBLE, shown(main, R.id.tv_real_bq));
        assertEquals(View.VISIBLE, shown(main, R.id.tv_card_bq));
        // The card is masked as its first four digits, stars and its last four, followed by the
        // bank name.
        assertEquals("支付银行卡：6225 **** **** 7898(招商银行)", text(main, R.id.tv_bankdetails));
        assertEquals("费率：0.60%", text(main, R.id.tv_feilv));
        // With the person gone and the tab re-entered, the panel falls back to not real-named even
        // though the login remains. Its button then opens the real-name form.
        Host.forgetPerson();
        main.findViewById(R.id.tab_one).performClick();
        main.findViewById(R.id.tab_two).performClick();
        Host.settle();
        assertEquals(View.VISIBLE, shown(main, R.id.ll_weiwan));
        main.findViewById(R.id.btn_vshoukuan).performClick();
        assertEquals(RealNameActivity.class.getName(), next(main).getComponent().getClassName());

        // Emptying the first merchant's cards and clearing flage makes the card check run again on
        // the next open.
        Host.server.data().getAsJsonArray("merchants").get(0).getAsJsonObject().add("cards", new JsonArray());
        SPUtils.setStringValue(main, "flage", "");
        main = collect(null);
        assertEquals("2", SPUtils.getStringValue(main, "flage"));
        assertEquals(View.VISIBLE, shown(main, R.id.ll_weiwan));
        assertEquals(View.GONE, shown(main, R.id.tv_card_bq));

        // The other account shows neither badge and stays on the not-completed panel.
        main = collect("13900139000");
        assertEquals(View.GONE, shown(main, R.id.tv_real_bq));
        assertEquals(View.GONE, shown(main, R.id.tv_card_bq));
        assertEquals(View.VISIBLE, shown(main, R.id.ll_weiwan));
    }

    /** 键盘（360x640dp 时整个在标签栏之上）拼金额、删除规则、输入框的修正，手续费按费率和加急费 */
    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void keypadBuildsAmountAndFee() {
        MainActivity main = collect("13800138000");
        int[] delete = new int[2], bar = new int[2];
        main.findViewById(R.id.rl_delete).getLocationInWindow(delete);
        main.findViewById(R.id.ll_botton).getLocationInWindow(bar);
        // On a 360x640dp screen, the bottom of the delete key must not reach below the top of the
        // tab bar.
        assertTrue(delete[1] + main.findViewById(R.id.rl_delete).getHeight() <= bar[1]);
        keys(main, "5");
        // A single digit shows with .00, and the fee at 0.60% of 5.00 is 0.03.
        assertEquals("5.00", amount(main));
        assertEquals("手续费：0.03元", text(main, R.id.tv_shouxufei));
        keys(main, "3");
        assertEquals("53.00", amount(main));
        // Digits extend the integer part until '.' is typed. After that, decimals are appended and
        // a third decimal is dropped, so "89" after "53.7" gives 53.78.
        keys(main, ".");
        assertEquals("53.", amount(main));
        keys(main, "7");
        assertEquals("53.7", amount(main));
        keys(main, "89");
        assertEquals("53.78", amount(main));
        // 53.78 × 0.60% = 0.32268, which shows as 0.33; the urgent fee is shown separately.
        assertEquals("手续费：0.33元", text(main, R.id.tv_shouxufei));
        assertEquals("加急费：2元/笔", text(main, R.id.tv_jiaji));
        // Deleting from 53.78: one key removes the 8, two more remove the 7 and the point (showing
        // 53.00), then 5.00, then nothing, where the fee reads 0.0.
        keys(main, "<");
        assertEquals("53.7", amount(main));
        keys(main, "<<");
        assertEquals("53.00", amount(main));
        keys(main, "<");
        assertEquals("5.00", amount(main));
        keys(main, "<");
        assertEquals("", amount(main));
        assertEquals("手续费：0.0元", text(main, R.id.tv_shouxufei));
        // A leading 0 is dropped, so "05" gives 5.00. A '.' on an empty amount gives "0.".
        keys(main, "05");
        assertEquals("5.00", amount(main));
        keys(main, "<.");
        assertEquals("0.", amount(main));
        // After the deletes empty the field, the integer part stops at seven digits: 1234567899
        // gives 1234567.00.
        keys(main, "<<1234567899");
        assertEquals("1234567.00", amount(main));
    }

    /** 只有一个按钮时显示的那张图（翻页里的每页也用 img_btn 这个 id） */
    private View single(MainActivity main) {
        // Unlike findViewById, only direct children of the panel are searched, so the img_btn of a
        // pager page is not picked.
        ViewGroup panel = (ViewGroup) main.findViewById(R.id.ll_yilogin);
        for (int i = 0; ; i++) {
            if (panel.getChildAt(i).getId() == R.id.img_btn) {
                return panel.getChildAt(i);
            }
        }
    }

    private View page(MainActivity main, int position) {
        GalleryViewPager pager = (GalleryViewPager) main.findViewById(R.id.viewpager);
        // Asks the pager's adapter for the page view at position and takes its img_btn, without
        // swiping to it.
        return ((View) pager.getAdapter().instantiateItem(pager, position)).findViewById(R.id.img_btn);
    }

    /** 多个按钮在画廊里按类型分流；一个按钮单独显示；没有按钮时是占位图 */
    @Test
    public void buttonsRouteByType() {
        MainActivity main = collect("13800138000");
        // With three buttons the gallery shows and the single image hides. Page 0 pays (refused
        // with no amount), page 1 scans, and page 2 opens a web service page, each carrying its
        // title extra.
        assertEquals(View.VISIBLE, shown(main, R.id.root));
        assertEquals(View.GONE, single(main).getVisibility());
        page(main, 0).performClick();
        assertEquals("请输入金额", toast());
        page(main, 1).performClick();
        Intent scan = next(main);
        assertEquals(ScanActivity.class.getName(), scan.getComponent().getClassName());
        assertEquals("扫码收款", scan.getStringExtra("title"));
        page(main, 2).performClick();
        Intent web = next(main);
        assertEquals(WebviewServiceActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("收款攻略", web.getStringExtra("title"));

        JsonArray buttons = Host.server.data().getAsJsonArray("buttons");
        JsonObject scanButton = buttons.get(1).getAsJsonObject();
        // Index 2 is removed before index 0 so that 0 still points at the first button; only the
        // scan button is left.
        buttons.remove(2);
        buttons.remove(0);
        main = collect(null);
        assertEquals(View.GONE, shown(main, R.id.root));
        // With one button the gallery hides and the single image takes the click.
        assertEquals(View.VISIBLE, single(main).getVisibility());
        single(main).performClick();
        assertEquals(ScanActivity.class.getName(), next(main).getComponent().getClassName());

        // With no buttons, the gallery returns with a placeholder page that opens the scanner, and
        // page 1 acts as pay, refusing 5 yuan.
        buttons.remove(scanButton);
        main = collect(null);
        assertEquals(View.VISIBLE, shown(main, R.id.root));
        View placeholder = page(main, 0);
        assertEquals(R.drawable.zhanwei_service2x, shadowOf(((ImageView) placeholder).getDrawable()).getCreatedFromResId());
        placeholder.performClick();
        assertEquals(ScanActivity.class.getName(), next(main).getComponent().getClassName());
        keys(main, "5");
        page(main, 1).performClick();
        assertEquals("请输入10元以上的金额", toast());
    }

    /** 换卡：列出本人的卡并标出当前卡，选中的卡回到收款页；没有卡时打开添加银行卡页 */
    @Test
    public void changesCard() {
        MainActivity main = collect("13800138000");
        main.findViewById(R.id.ll_changeBank).performClick();
        Intent choose = next(main);
        assertEquals(ChooseBank2Activity.class.getName(), choose.getComponent().getClassName());
        ChooseBank2Activity chooser = Robolectric.buildActivity(ChooseBank2Activity.class, choose).setup().get();
        Host.settle();
        ListView list = (ListView) chooser.findViewById(R.id.lv_bank);
        assertEquals(2, list.getAdapter().getCount());
        // The current card is listed first and checked. Picking the second finishes the chooser,
        // and its result intent, fed back to MainActivity, switches the displayed card.
        assertTrue(((BankBean) list.getAdapter().getItem(0)).isCheck());
        assertFalse(((BankBean) list.getAdapter().getItem(1)).isCheck());
        list.performItemClick(null, 1, 1);
        assertTrue(chooser.isFinishing());
        shadowOf(main).receiveResult(choose, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
        assertEquals("支付银行卡：6258 **** **** 7894(平安银行)", text(main, R.id.tv_bankdetails));

        // With no cards, opening the chooser starts the add-card module page instead of listing.
        Host.server.data().getAsJsonArray("merchants").get(0).getAsJsonObject().add("cards", new JsonArray());
        chooser = Robolectric.buildActivity(ChooseBank2Activity.class, choose).setup().get();
        Host.settle();
        assertEquals("addcard", next(chooser).getStringExtra("type"));
    }

    /** 金额为空、不足 10 元、没有卡时拒绝；下单后按类型打开对应的支付页 */
    @Test
    public void payRefusesThenRoutesByType() {
        SPUtils.setStringValue(RuntimeEnvironment.getApplication(), "flage", "1");
        JsonObject zhang = Host.server.data().getAsJsonArray("merchants").get(0).getAsJsonObject();
        // The original cards array is kept so it can be put back once the refusals are checked.
        JsonArray cards = zhang.getAsJsonArray("cards");
        zhang.add("cards", new JsonArray());
        MainActivity main = collect("13800138000");
        page(main, 0).performClick();
        assertEquals("请输入金额", toast());
        keys(main, "9");
        page(main, 0).performClick();
        assertEquals("请输入10元以上的金额", toast());
        // 9 yuan is below the 10-yuan minimum; 99 passes the amount checks and is refused only for
        // having no card.
        keys(main, "9");
        page(main, 0).performClick();
        assertEquals("请选择支付信用卡", toast());

        zhang.add("cards", cards);
        main = collect(null);
        JsonObject fee = Host.server.data().getAsJsonObject("fee");
        String[] screens = {ShouKuanNextNextAty.class.getName(), PayActivity.class.getName(),
                HengPayActivity.class.getName(), WebviewSKActivity.class.getName()};
        // The fee object's mode picks the pay page, matched by index with screens: 7 quick pay, 1
        // the UnionPay control, 12 the Heng page, 5 the web page.
        int[] modes = {7, 1, 12, 5};
        keys(main, "120");
        // The same amount is submitted once per mode without retyping, and each submission creates
        // an order on the server.
        for (int i = 0; i < modes.length; i++) {
            fee.addProperty("mode", modes[i]);
            page(main, 0).performClick();
            Host.settle();
            Intent pay = next(main);
            assertEquals(screens[i], pay.getComponent().getClassName());
        }
        // The server holds an order for 120.00 with fee 2.72, which is 0.60% of 120 (0.72) plus
        // the 2-yuan urgent fee.
        assertTrue(Host.server.data().toString().contains("\"money\":\"120.00\",\"fee\":\"2.72\""));
    }

    /** 实名图标重新取个人信息按 auth 分流；添加银行卡打开 cardlist，回来重查 CREDIT */
    @Test
    public void realNameIconAndAddCard() {
        MainActivity main = collect("13800138000");
        // The real-name icon reloads the person first, so the route is only known after a settle;
        // auth "2" opens the status page with that auth.
        main.findViewById(R.id.rl_real).performClick();
        Host.settle();
        Intent status = next(main);
        assertEquals(RealStatusActivity.class.getName(), status.getComponent().getClassName());
        assertEquals("2", status.getStringExtra("auth"));
        main.findViewById(R.id.rl_addCard).performClick();
        Intent cards = next(main);
        assertEquals(WebPageModuleActivity.class.getName(), cards.getComponent().getClassName());
        assertEquals("cardlist", cards.getStringExtra("type"));
        // flage is cleared before the card-list page returns. Even a cancelled result makes the
        // card check run again and set it back to "1".
        SPUtils.setStringValue(main, "flage", "");
        shadowOf(main).receiveResult(cards, Activity.RESULT_CANCELED, null);
        Host.settle();
        assertEquals("1", SPUtils.getStringValue(main, "flage"));

        main = collect("13900139000");
        // For the account that is not real-named, the icon opens the form with the person
        // attached, and adding a card is refused with a toast.
        main.findViewById(R.id.rl_real).performClick();
        Host.settle();
        Intent realName = next(main);
        assertEquals(RealNameActivity.class.getName(), realName.getComponent().getClassName());
        assertEquals("13900139000", ((PersonBean) realName.getSerializableExtra("person")).getMobile());
        main.findViewById(R.id.rl_addCard).performClick();
        assertEquals("请实名认证", toast());
        // A login row with empty fields counts as logged out, so adding a card opens
        // LoginActivity.
        MyApplication.getManager().addLoginData(new LoginData("", "", "", 0, 0));
        main = collect(null);
        main.findViewById(R.id.rl_addCard).performClick();
        assertEquals(LoginActivity.class.getName(), next(main).getComponent().getClassName());
    }

    /** 快捷支付：短信验证码倒计时 120 秒，用服务器发的码支付成功；协议勾选控制确认按钮 */
    @Test
    public void quickPayWithSmsCode() {
        MainActivity main = collect("13800138000");
        keys(main, "100");
        // Page 0 with 100 yuan opens the quick-pay page here, and its result later carries type 7.
        page(main, 0).performClick();
        Host.settle();
        ShouKuanNextNextAty pay = Robolectric.buildActivity(ShouKuanNextNextAty.class, next(main)).setup().get();
        // The amount line joins the currency sign and the amount with a carriage return. The payer
        // name is filled in and cannot be edited.
        assertEquals("¥\r100.00", text(pay, R.id.tv_jine));
        assertEquals("张晓明", text(pay, R.id.tv_name));
        assertFalse(pay.findViewById(R.id.tv_name).isEnabled());
        // The countdown starts at 120 s once the code request settles and ticks once per second.
        // After 120 more seconds it returns to its label and becomes clickable again.
        pay.findViewById(R.id.tv_getCode).performClick();
        Host.settle();
        assertEquals("120s后重发", text(pay, R.id.tv_getCode));
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertEquals("119s后重发", text(pay, R.id.tv_getCode));
        assertFalse(pay.findViewById(R.id.tv_getCode).isClickable());
        shadowOf(Looper.getMainLooper()).idleFor(120, TimeUnit.SECONDS);
        assertEquals("获取验证码", text(pay, R.id.tv_getCode));
        assertTrue(pay.findViewById(R.id.tv_getCode).isClickable());

        CheckBox agree = (CheckBox) pay.findViewById(R.id.cb_xieyi);
        agree.setChecked(false);
        // Confirm is clickable only while the agreement box is checked; the agreement link opens
        // WebviewActivity.
        assertFalse(pay.findViewById(R.id.btn_confirm).isClickable());
        agree.setChecked(true);
        assertTrue(pay.findViewById(R.id.btn_confirm).isClickable());
        pay.findViewById(R.id.tv_xieyi).performClick();
        assertEquals(WebviewActivity.class.getName(), next(pay).getComponent().getClassName());

        ((EditText) pay.findViewById(R.id.et_code)).setText("000000".equals(code()) ? "111111" : "000000");
        // The first code typed is chosen to differ from the one sent, so the server refuses it;
        // the real code then succeeds.
        pay.findViewById(R.id.btn_confirm).performClick();
        Host.settle();
        assertEquals("验证码错误", toast());
        ((EditText) pay.findViewById(R.id.et_code)).setText(code());
        pay.findViewById(R.id.btn_confirm).performClick();
        Host.settle();
        assertEquals(Activity.RESULT_OK, shadowOf(pay).getResultCode());
        assertEquals(7, shadowOf(pay).getResultIntent().getIntExtra("type", 0));
        assertEquals("支付成功", toast());
    }

    /** 服务器最后发出的短信里的 6 位验证码 */
    static String code() {
        // Takes the last SMS the server recorded. The greedy leading .* makes the group capture
        // the last six digits, and the whole text is replaced by them.
        String sms = Host.server.sms.get(Host.server.sms.size() - 1);
        return sms.replaceAll(".*(\\d{6}).*", "$1");
    }

    /** 快捷支付的规则：新卡要安全码、有效期、电话，可改信息时要姓名和身份证号；服务器拒绝时恢复按钮 */
    @Test
    public void quickPayChecksNewCardFields() {
        Host.login("13800138000");
        // A PayBean parsed from JSON with newCard and changeMess set, so the page shows the CVV2
        // row and checks the editable name and ID.
        Intent intent = new Intent().putExtra("money", "100").putExtra("payBean", new Gson().fromJson(
                "{\"newCard\":1,\"changeMess\":1,\"orderid\":\"P0\",\"url\":\"\",\"ping\":\"cmb\"}", PayBean.class));
        ShouKuanNextNextAty pay = Robolectric.buildActivity(ShouKuanNextNextAty.class, intent).setup().get();
        assertEquals(View.VISIBLE, shown(pay, R.id.rl_cvv2));
        String[] fields = {"请填写完整信息", "请输入安全码", "请输入有效期", "请输入电话"};
        int[] ids = {R.id.tv_name, R.id.et_cvv2, R.id.et_youxiaoqi, R.id.et_phone};
        ((EditText) pay.findViewById(R.id.tv_idnum)).setText("11010119900307891X");
        // The ID number is filled first, so the loop meets the refusals in the order name, CVV2,
        // expiry, phone, filling each field after its refusal.
        for (int i = 0; i < ids.length; i++) {
            pay.findViewById(R.id.tv_getCode).performClick();
            assertEquals(fields[i], toast());
            ((EditText) pay.findViewById(ids[i])).setText(i == 0 ? "张晓明" : "1234");
        }
        // With all fields filled the request reaches the server, which rejects order P0, and the
        // code button becomes clickable again.
        pay.findViewById(R.id.tv_getCode).performClick();
        Host.settle();
        assertEquals("订单不存在", toast());
        assertTrue(pay.findViewById(R.id.tv_getCode).isClickable());
    }

    /** 恒信通新卡先认证（网页），认证成功页转到支付页，按服务器的订单和验证码支付；订单没取到时不支付 */
    @Test
    public void hengVerifiesThenPays() throws Exception {
        // Mode 12 makes page 0 route through the Heng verification.
        Host.server.data().getAsJsonObject("fee").addProperty("mode", 12);
        MainActivity main = collect("13800138000");
        main.findViewById(R.id.ll_changeBank).performClick();
        Intent choose = next(main);
        ChooseBank2Activity chooser = Robolectric.buildActivity(ChooseBank2Activity.class, choose).setup().get();
        Host.settle();
        ((ListView) chooser.findViewById(R.id.lv_bank)).performItemClick(null, 1, 1);
        shadowOf(main).receiveResult(choose, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
        keys(main, "200");
        page(main, 0).performClick();
        Host.settle();
        HengRenZhengActivity verify = Robolectric.buildActivity(HengRenZhengActivity.class, next(main)).setup().get();
        // The name is locked and the ID number is prefilled. Confirm opens the web register page,
        // finishes, and stores the order id under ordid.
        assertFalse(verify.findViewById(R.id.et_name).isEnabled());
        assertEquals("110101199003078915", text(verify, R.id.et_idnum));
        verify.findViewById(R.id.btn_confirm).performClick();
        Intent web = next(verify);
        assertEquals(WebviewSKActivity.class.getName(), web.getComponent().getClassName());
        assertTrue(verify.isFinishing());
        String ordid = SPUtils.getStringValue(verify, "ordid");
        assertTrue(web.getStringExtra("url").contains("map=api_heng_register_page"));

        WebviewSKActivity page = Robolectric.buildActivity(WebviewSKActivity.class, web).setup().get();
        WebView webView = (WebView) page.findViewById(R.id.wv_webview);
        assertEquals(web.getStringExtra("url"), shadowOf(webView).getLastLoadedUrl());
        // The register page is fetched over HTTP to learn where it sends the user. The regex takes
        // the last url= value up to a double quote, and (?s) lets it span lines.
        String answer = get(web.getStringExtra("url"));
        String success = answer.replaceAll("(?s).*url=([^\"]*)\".*", "$1");
        // Reporting that URL as finished loading makes the web page open HengPayActivity with
        // sucess 2 and then finish.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, success);
        Intent heng = next(page);
        assertEquals(HengPayActivity.class.getName(), heng.getComponent().getClassName());
        assertEquals(2, heng.getIntExtra("sucess", 0));
        assertTrue(page.isFinishing());

        HengPayActivity pay = Robolectric.buildActivity(HengPayActivity.class, heng).setup().get();
        Host.settle();
        assertEquals("¥\r200.00", text(pay, R.id.tv_jine));
        assertEquals("7894", text(pay, R.id.tv_bankdetails));
        pay.findViewById(R.id.tv_getCode).performClick();
        Host.settle();
        assertEquals("120s后重发", text(pay, R.id.tv_getCode));
        // The SMS must carry a six-digit code and the stored order id.
        assertTrue(code().length() == 6 && Host.server.sms.get(Host.server.sms.size() - 1).contains(ordid));
        ((CheckBox) pay.findViewById(R.id.cb_xieyi)).setChecked(false);
        assertFalse(pay.findViewById(R.id.btn_confirm).isClickable());
        ((CheckBox) pay.findViewById(R.id.cb_xieyi)).setChecked(true);
        ((EditText) pay.findViewById(R.id.et_code)).setText(code());
        pay.findViewById(R.id.btn_confirm).performClick();
        Host.settle();
        assertEquals(7, shadowOf(pay).getResultIntent().getIntExtra("type", 0));
        assertTrue(pay.isFinishing());

        // With ordid replaced by P0, the fresh pay page never gets a usable order, so confirm does
        // not finish it.
        SPUtils.setStringValue(pay, "ordid", "P0");
        pay = Robolectric.buildActivity(HengPayActivity.class, heng).setup().get();
        Host.settle();
        ((EditText) pay.findViewById(R.id.et_code)).setText("123456");
        pay.findViewById(R.id.btn_confirm).performClick();
        assertFalse(pay.isFinishing());
    }

    /** 恒信通认证的规则：可改信息时姓名、身份证号、手机号都要填 */
    @Test
    public void hengVerifyNeedsNameIdAndPhone() {
        Intent intent = new Intent().putExtra("hengPayBean", new Gson().fromJson(
                "{\"changeMess\":1,\"orderid\":\"P0\",\"ping\":\"cmb\",\"end\":\"7898\"}", HengPayBean.class));
        HengRenZhengActivity verify = Robolectric.buildActivity(HengRenZhengActivity.class, intent).setup().get();
        // changeMess 1 unlocks the name field. Confirm refuses in the order name, ID number,
        // phone, and any non-empty text (here "x") passes these checks.
        assertTrue(verify.findViewById(R.id.et_name).isEnabled());
        String[] refusals = {"请填写姓名", "请填写身份证号", "请填写手机号"};
        int[] ids = {R.id.et_name, R.id.et_idnum, R.id.et_phone};
        for (int i = 0; i < ids.length; i++) {
            verify.findViewById(R.id.btn_confirm).performClick();
            assertEquals(refusals[i], toast());
            ((EditText) verify.findViewById(ids[i])).setText("x");
        }
        verify.findViewById(R.id.btn_confirm).performClick();
        assertEquals(WebviewSKActivity.class.getName(), next(verify).getComponent().getClassName());
    }

    /** 支付成功页回到首页 */
    @Test
    public void paySuccessPageReturnsHome() {
        Intent intent = new Intent().putExtra("url", "http://api.payhost.example/pay/gateway?order=P1").putExtra("title", "网关支付");
        WebviewSKActivity page = Robolectric.buildActivity(WebviewSKActivity.class, intent).setup().get();
        WebView webView = (WebView) page.findViewById(R.id.wv_webview);
        // Reporting the paysuccess URL as finished sends the user to MainActivity with exactly
        // CLEAR_TOP and SINGLE_TOP set.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "http://api.payhost.example/index/paysuccess");
        Intent home = next(page);
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, home.getFlags());
    }

    /** 银联控件的结果 pay_result 在读它的页面提示；替身总答复未支付 */
    @Test
    public void unionPayResultIsReported() {
        Host.login("13800138000");
        Intent intent = new Intent().putExtra("money", "100").putExtra("orderId", "S1").putExtra("title", "店主代付");
        ShouKuanActivity shop = Robolectric.buildActivity(ShouKuanActivity.class, intent).setup().get();
        Host.settle();
        // Picking textview2 and then confirm orders a payment and starts PayActivity with a tn
        // beginning with TN.
        shop.findViewById(R.id.textview2).performClick();
        shop.findViewById(R.id.btn_confirm).performClick();
        Host.settle();
        Intent plugin = next(shop);
        assertEquals(PayActivity.class.getName(), plugin.getComponent().getClassName());
        assertTrue(plugin.getStringExtra("tn").startsWith("TN"));
        PayActivity pay = Robolectric.buildActivity(PayActivity.class, plugin).setup().get();
        // PayActivity's own result code and intent are forwarded. The shop page reports failure
        // and stays at RESULT_CANCELED.
        shadowOf(shop).receiveResult(plugin, shadowOf(pay).getResultCode(), shadowOf(pay).getResultIntent());
        assertEquals("支付失败！", toast());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(shop).getResultCode());
        String[] results = {"cancel", "success"};
        String[] toasts = {"用户取消了支付", "支付成功！"};
        for (int i = 0; i < results.length; i++) {
            // The intent is started for result again with request code 127 on each round, so
            // receiveResult has a pending request to match. Cancel and success each give their own
            // toast, and success sets RESULT_OK.
            shop.startActivityForResult(plugin, 127);
            shadowOf(shop).receiveResult(plugin, Activity.RESULT_OK, new Intent().putExtra("pay_result", results[i]));
            assertEquals(toasts[i], toast());
        }
        assertEquals(Activity.RESULT_OK, shadowOf(shop).getResultCode());
    }

    private static String get(String url) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        InputStream in = conn.getInputStream();
        // The \A delimiter makes the first token the whole stream, and an empty body gives "".
        java.util.Scanner scanner = new java.util.Scanner(in, "UTF-8").useDelimiter("\\A");
        String body = scanner.hasNext() ? scanner.next() : "";
        in.close();
        return body;
    }
}
