/*
 * Robolectric tests for the shop-owner payment screen, the second collection screen hosted in
 * MainActivity, and the bank-card chooser, all signed in as the same verified user by setUp.
 * Screens are built from intents whose extras mirror what the calling screen would send; results
 * between screens are passed with receiveResult, since Robolectric does not route them. Keypad
 * input and SMS codes come from CollectTest.keys() and CollectTest.code(). Card numbers are
 * entered through type(), so the formatting watchers run on each character. Fees and card lists
 * come from the data behind Host.server, which some tests change to cover adding cards and having
 * none.
 */
package com.cyvero.pinpai;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cyvero.pinpai.activitys.ChooseBankActivity;
import com.cyvero.pinpai.activitys.HengRenZhengActivity;
import com.cyvero.pinpai.activitys.MainActivity;
import com.cyvero.pinpai.activitys.RealNameActivity;
import com.cyvero.pinpai.activitys.ShouKuanActivity;
import com.cyvero.pinpai.activitys.ShouKuanNextNextAty;
import com.cyvero.pinpai.activitys.WebPageModuleActivity;
import com.cyvero.pinpai.bean.BankBean;
import com.cyvero.pinpai.bean.PaytypeBean;
import com.cyvero.pinpai.fragment.Fragment_Sk_two;
import com.cyvero.pinpai.ngallerylibrary.GalleryViewPager;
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

import static com.cyvero.pinpai.CollectTest.code;
import static com.cyvero.pinpai.CollectTest.keys;
import static com.cyvero.pinpai.Host.next;
import static com.cyvero.pinpai.Host.text;
import static com.cyvero.pinpai.Host.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShopPayTest {

    @Before
    public void setUp() throws Exception {
        // Every test here needs a logged-in, verified user, so the login happens right after the
        // reset.
        Host.setUp();
        Host.login("13800138000");
    }

    private ShouKuanActivity shop(String money) {
        // The same extras the module passes on: a fixed amount, the shop order number and the
        // screen title.
        Intent intent = new Intent().putExtra("money", money).putExtra("orderId", "S88").putExtra("title", "店主代付");
        ShouKuanActivity shop = Robolectric.buildActivity(ShouKuanActivity.class, intent).setup().get();
        // Settling loads the channel list and the default card before the caller asserts.
        Host.settle();
        return shop;
    }

    private PopupWindow popup() {
        // Card lists and channel choices appear as popups; the most recent one is the one just
        // opened.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** 网页模块的店主代付打开收款页，快捷支付成功后收款页返回 RESULT_OK，模块页随之关闭 */
    @Test
    public void shopPayClosesTheModuleWhenPaid() {
        // The module page is opened as a shop order, and a web "daifu-channel" event stands in for
        // the page asking for payment.
        WebPageModuleActivity module = Robolectric.buildActivity(WebPageModuleActivity.class,
                new Intent().putExtra("type", "shop-order")).setup().get();
        Host.event(module, "daifu-channel", "{\"money\":\"100\",\"number\":\"S88\"}");
        Intent intent = next(module);
        assertEquals(ShouKuanActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("店主代付", intent.getStringExtra("title"));
        // The payment screen is built from the exact intent the module sent, so the amount and
        // order number come from the event.
        ShouKuanActivity shop = Robolectric.buildActivity(ShouKuanActivity.class, intent).setup().get();
        Host.settle();
        assertEquals("100", text(shop, R.id.et_jine));
        // The amount comes from the order, so the amount field is shown but cannot be focused for
        // editing.
        assertFalse(shop.findViewById(R.id.et_jine).isFocusable());
        assertEquals("招商银行\t\t", text(shop, R.id.tv_bankName));
        shop.findViewById(R.id.btn_confirm).performClick();
        Host.settle();
        // The order request sent to the server carries the shop order number as shopOrder.
        assertTrue(Host.server.data().toString().contains("\"shopOrder\":\"S88\""));
        Intent quick = next(shop);
        ShouKuanNextNextAty pay = Robolectric.buildActivity(ShouKuanNextNextAty.class, quick).setup().get();
        // A code has to be requested before the one from CollectTest.code() is accepted.
        pay.findViewById(R.id.tv_getCode).performClick();
        Host.settle();
        ((EditText) pay.findViewById(R.id.et_code)).setText(code());
        pay.findViewById(R.id.btn_confirm).performClick();
        Host.settle();
        // The quick-pay result is handed back to the payment screen, which closes with RESULT_OK
        // in turn.
        shadowOf(shop).receiveResult(quick, shadowOf(pay).getResultCode(), shadowOf(pay).getResultIntent());
        assertTrue(shop.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(shop).getResultCode());
        // RESULT_OK from the payment screen also closes the module page.
        shadowOf(module).receiveResult(intent, Activity.RESULT_OK, null);
        assertTrue(module.isFinishing());
    }

    /** 店主代付的规则：通道列表与关闭的通道、带加急费的手续费、T1、选卡弹框、手输卡号分组与检查 */
    @Test
    public void shopPayTypesFeesAndCards() {
        ShouKuanActivity shop = shop("100");
        GridView types = (GridView) shop.findViewById(R.id.gv_paytype);
        // Three channels come back, and the first one is selected from the start.
        assertEquals(3, types.getAdapter().getCount());
        assertTrue(((PaytypeBean) types.getAdapter().getItem(0)).isCheck());
        // Row 2 is a closed channel; its name is struck through, on top of the anti-alias flag.
        View closedRow = types.getAdapter().getView(2, null, types);
        TextView closed = (TextView) closedRow.findViewById(R.id.tv_payType);
        int flags = Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG;
        assertEquals(flags, closed.getPaint().getFlags() & flags);
        // Reusing that row view for open channel 0 must clear the strike flag, or recycled rows
        // would look closed.
        types.getAdapter().getView(0, closedRow, types);
        assertEquals(Paint.ANTI_ALIAS_FLAG, closed.getPaint().getFlags() & flags);
        // Tapping the closed channel only shows a toast and keeps the current choice, so the fees
        // below are still those of channel 0.
        types.performItemClick(null, 2, 2);
        assertEquals("此通道暂时关闭", toast());
        assertEquals("费率：0.55%", text(shop, R.id.tv_feilv));
        assertEquals("加急费：2元/笔", text(shop, R.id.tv_jiaji));
        // 100 minus the 0.55% fee (0.55) minus the 2 yuan urgent fee gives 97.45.
        assertEquals("97.45元", text(shop, R.id.tv_realjine));
        // Switching to the normal list selects its first channel: no urgent fee, and 100 minus
        // 0.38 gives 99.62.
        shop.findViewById(R.id.textview2).performClick();
        assertEquals("银联控件", ((PaytypeBean) types.getAdapter().getItem(0)).getName());
        assertEquals("", text(shop, R.id.tv_jiaji));
        assertEquals("99.62元", text(shop, R.id.tv_realjine));

        shop.findViewById(R.id.tv_changeBank).performClick();
        ListView cards = (ListView) popup().getContentView().findViewById(R.id.llv);
        // Card list items are the bank name, a \r, then the number with only the last four digits
        // shown.
        assertEquals("平安银行\r6258 **** **** 7894", cards.getAdapter().getItem(1));
        assertEquals(View.VISIBLE, popup().getContentView().findViewById(R.id.btn_addbank).getVisibility());
        cards.performItemClick(null, 1, 1);
        assertEquals("平安银行\t\t", text(shop, R.id.tv_bankName));
        shop.findViewById(R.id.tv_changeBank).performClick();
        popup().getContentView().findViewById(R.id.btn_addbank).performClick();
        // Adding a card opens the web module with type "addcard".
        assertEquals("addcard", next(shop).getStringExtra("type"));

        // Back on the urgent list, channel 1 offers typing a card number instead of choosing one.
        shop.findViewById(R.id.textview1).performClick();
        types.performItemClick(null, 1, 1);
        shop.findViewById(R.id.ll_changeBank).performClick();
        popup().getContentView().findViewById(R.id.btn_shurubank).performClick();
        assertEquals(View.VISIBLE, shop.findViewById(R.id.rl_banlnum).getVisibility());
        EditText typed = (EditText) shop.findViewById(R.id.et_bankcard);
        // Eleven digits are not a valid card, so confirm stops with a toast.
        type(typed, "62220212345");
        shop.findViewById(R.id.btn_confirm).performClick();
        assertEquals("请填写正确银行卡", toast());
        // After 16 digits the field shows them in groups of four, which is why type() adds one
        // character at a time.
        type(typed, "67894");
        assertEquals("6222 0212 3456 7894", typed.getText().toString());
        shop.findViewById(R.id.btn_confirm).performClick();
        Host.settle();
        // A valid typed card moves on to the identity check screen.
        assertEquals(HengRenZhengActivity.class.getName(), next(shop).getComponent().getClassName());
    }

    /** 像键盘输入一样逐个字符加到输入框 */
    static void type(EditText field, String chars) {
        for (char c : chars.toCharArray()) {
            field.getText().append(c);
        }
    }

    /** 宿主加进来的第二个收款页：键盘金额、收款方式弹框（T0、T1、选中标记）、下单；从银行卡页回来时重回加急；本地没有个人信息时按未实名 */
    @Test
    public void secondCollectionScreenPays() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Fragment_Sk_two two = new Fragment_Sk_two();
        // The fragment is added by hand into MainActivity's content area and then settled, so its
        // view and server data exist.
        main.getSupportFragmentManager().beginTransaction().add(R.id.id_content, two, "two").commit();
        Host.settle();
        View screen = two.getView();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_yilogin).getVisibility());
        // An amount of 5 at 0.55% gives 0.0275, shown rounded as 0.03.
        keys(main, "5");
        assertEquals("费率：0.55%", ((TextView) screen.findViewById(R.id.tv_feilv)).getText().toString());
        assertEquals("手续费：0.03元", ((TextView) screen.findViewById(R.id.tv_shouxufei)).getText().toString());
        keys(main, "8");
        GalleryViewPager pager = (GalleryViewPager) screen.findViewById(R.id.viewpager);
        ((View) pager.getAdapter().instantiateItem(pager, 1)).performClick();
        View types = popup().getContentView();
        // The urgent and normal grids share one selection: picking a normal channel clears the
        // mark on the urgent one.
        GridView t0 = (GridView) types.findViewById(R.id.lv_jiaji);
        assertTrue(((PaytypeBean) t0.getAdapter().getItem(0)).isCheck());
        GridView t1 = (GridView) types.findViewById(R.id.lv_putong);
        t1.performItemClick(null, 0, 0);
        assertTrue(((PaytypeBean) t1.getAdapter().getItem(0)).isCheck());
        assertFalse(((PaytypeBean) t0.getAdapter().getItem(0)).isCheck());
        // A normal channel has no urgent fee line and uses the 0.38% rate.
        assertEquals(View.GONE, screen.findViewById(R.id.tv_jiaji).getVisibility());
        assertEquals("费率：0.38%", ((TextView) screen.findViewById(R.id.tv_feilv)).getText().toString());
        types.findViewById(R.id.btn_confirm).performClick();
        Host.settle();
        Intent plugin = next(main);
        // Confirming with the UnionPay widget channel starts its PayActivity.
        assertEquals(PayActivity.class.getName(), plugin.getComponent().getClassName());

        screen.findViewById(R.id.ll_changeBank).performClick();
        Intent choose = next(main);
        assertEquals(ChooseBankActivity.class.getName(), choose.getComponent().getClassName());
        // The bank chooser gets the selected channel as a serialized "paybean".
        assertEquals("银联控件", ((PaytypeBean) choose.getSerializableExtra("paybean")).getName());
        // inputtype 2 means a typed number, which the screen shows in full as bankNum.
        shadowOf(main).receiveResult(choose, Activity.RESULT_OK, new Intent().putExtra("inputtype", 2).putExtra("bankNum", "6222021234567894"));
        assertEquals("支付银行卡：6222021234567894", ((TextView) screen.findViewById(R.id.tv_bankdetails)).getText().toString());
        screen.findViewById(R.id.rl_addCard).performClick();
        Intent cards = next(main);
        assertEquals("cardlist", cards.getStringExtra("type"));
        // Coming back from the card list reloads the screen on the urgent channel, so the urgent
        // fee shows again.
        shadowOf(main).receiveResult(cards, Activity.RESULT_OK, null);
        Host.settle();
        assertEquals("加急费：2元/笔", ((TextView) screen.findViewById(R.id.tv_jiaji)).getText().toString());

        Host.forgetPerson();
        // Hiding and showing the fragment makes it check the stored personal details again; with
        // none stored, collecting leads to real-name verification.
        main.getSupportFragmentManager().beginTransaction().hide(two).commit();
        main.getSupportFragmentManager().beginTransaction().show(two).commit();
        Host.settle();
        screen.findViewById(R.id.btn_vshoukuan).performClick();
        assertEquals(RealNameActivity.class.getName(), next(main).getComponent().getClassName());
    }

    private ChooseBankActivity chooser(String paytype, boolean withBank) {
        // Channel settings come from JSON, such as type, inputCard and code, so each test can pick
        // the case it needs.
        Intent intent = new Intent().putExtra("paybean", new Gson().fromJson(paytype, PaytypeBean.class));
        if (withBank) {
            // The optional "bank" extra is the card currently chosen, matched by realnumber.
            intent.putExtra("bank", new Gson().fromJson("{\"realnumber\":\"6225881234567898\"}", BankBean.class));
        }
        ChooseBankActivity chooser = Robolectric.buildActivity(ChooseBankActivity.class, intent).setup().get();
        Host.settle();
        return chooser;
    }

    /** 选卡页：标出当前卡、改选列表里的卡，或手动输入卡号（分组、光标在末尾） */
    @Test
    public void chooseBankPicksOrTypesCard() {
        // With inputCard 2 the right-hand button offers typing a number, and the current card is
        // marked in the list.
        ChooseBankActivity chooser = chooser("{\"type\":3,\"inputCard\":2,\"code\":\"kuaijie\"}", true);
        ListView list = (ListView) chooser.findViewById(R.id.lv_bank);
        assertTrue(((BankBean) list.getAdapter().getItem(0)).isCheck());
        assertEquals("手动输入银行卡", text(chooser, R.id.top_right));
        list.performItemClick(null, 1, 1);
        chooser.findViewById(R.id.btn_confirm).performClick();
        Intent picked = shadowOf(chooser).getResultIntent();
        // Picking a list card returns inputtype 1 and the whole BankBean.
        assertEquals(1, picked.getIntExtra("inputtype", 0));
        assertEquals("6258091234567894", ((BankBean) picked.getSerializableExtra("bank")).getRealnumber());

        chooser = chooser("{\"type\":3,\"inputCard\":2,\"code\":\"kuaijie\"}", true);
        chooser.findViewById(R.id.top_right).performClick();
        assertEquals(View.VISIBLE, chooser.findViewById(R.id.rl_banlnum).getVisibility());
        EditText typed = (EditText) chooser.findViewById(R.id.et_bankcard);
        // Twelve digits are rejected; 16 are grouped in fours and the cursor stays at the end.
        type(typed, "622202123456");
        chooser.findViewById(R.id.btn_confirm).performClick();
        assertEquals("请填写正确银行卡", toast());
        type(typed, "7894");
        assertEquals("6222 0212 3456 7894", typed.getText().toString());
        assertEquals(typed.length(), typed.getSelectionEnd());
        chooser.findViewById(R.id.btn_confirm).performClick();
        assertEquals(2, shadowOf(chooser).getResultIntent().getIntExtra("inputtype", 0));
        // The typed card comes back as inputtype 2, with the digits but no spaces.
        assertEquals("6222021234567894", shadowOf(chooser).getResultIntent().getStringExtra("bankNum"));
    }

    /** 选卡页的规则：添加银行卡后选中新卡；没有卡时按通道类型去添加（加了选中）或手输；限额说明 */
    @Test
    public void chooseBankAddsCardAndHandlesNoCards() {
        // With inputCard 1 and no current card, the number field still shows, and the right-hand
        // button adds a card instead of typing one.
        ChooseBankActivity chooser = chooser("{\"type\":3,\"inputCard\":1,\"code\":\"kuaijie\"}", false);
        assertEquals(View.VISIBLE, chooser.findViewById(R.id.rl_banlnum).getVisibility());
        chooser.findViewById(R.id.tv_xiane).performClick();
        Intent limits = next(chooser);
        assertEquals("article-detail", limits.getStringExtra("type"));
        // The limits link opens an article-detail page for the channel code.
        assertEquals("kuaijie", limits.getStringExtra("code"));
        chooser.findViewById(R.id.top_right).performClick();
        Intent add = next(chooser);
        assertEquals("addcard", add.getStringExtra("type"));
        JsonObject card = new JsonObject();
        card.addProperty("realnumber", "6217001234567893");
        card.addProperty("bankName", "建设银行");
        card.addProperty("name", "张晓明");
        card.addProperty("ping", "ccb");
        // The new card goes into the first merchant's cards on the fake server, so the reload
        // after the result sees it.
        JsonArray cards = Host.server.data().getAsJsonArray("merchants").get(0).getAsJsonObject().getAsJsonArray("cards");
        cards.add(card);
        // The add result carries the new number, and the list marks that card, now the third, as
        // selected.
        shadowOf(chooser).receiveResult(add, Activity.RESULT_OK, new Intent().putExtra("number", "6217001234567893"));
        Host.settle();
        ListView list = (ListView) chooser.findViewById(R.id.lv_bank);
        assertEquals(3, list.getAdapter().getCount());
        assertTrue(((BankBean) list.getAdapter().getItem(2)).isCheck());
        chooser.findViewById(R.id.btn_confirm).performClick();
        assertEquals("6217001234567893", ((BankBean) shadowOf(chooser).getResultIntent().getSerializableExtra("bank")).getRealnumber());

        // Emptying the cards covers the no-card cases; both channels below use inputCard 1.
        while (cards.size() > 0) {
            cards.remove(0);
        }
        // Type 1 with no cards goes straight to adding one, and the card added is then selected.
        chooser = chooser("{\"type\":1,\"inputCard\":1}", false);
        add = next(chooser);
        assertEquals("addcard", add.getStringExtra("type"));
        cards.add(card);
        shadowOf(chooser).receiveResult(add, Activity.RESULT_OK, new Intent().putExtra("number", "6217001234567893"));
        Host.settle();
        assertTrue(((BankBean) ((ListView) chooser.findViewById(R.id.lv_bank)).getAdapter().getItem(0)).isCheck());
        cards.remove(0);
        // Type 2 with no cards opens nothing and shows the typed-number field instead.
        chooser = chooser("{\"type\":2,\"inputCard\":1}", false);
        assertNull(next(chooser));
        assertEquals(View.VISIBLE, chooser.findViewById(R.id.rl_banlnum).getVisibility());
    }
}
