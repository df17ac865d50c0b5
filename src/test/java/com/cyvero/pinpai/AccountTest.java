/*
 * Robolectric tests of the account flows: login, registration, forgotten password, session expiry,
 * real-name submission, and the gates that route by login and auth. They also cover the local
 * person, login and store tables, the bank-card check, and the clear icon of the input field. Each
 * test starts from Host.setUp() and reads results through the shared PersonDBManager, SPUtils
 * preferences, started intents and toasts. Actions whose outcome depends on a server reply are
 * followed by Host.settle() before any assertion reads them, while local refusals are asserted
 * without it. Pages opened by another page are built from the captured intent, and results go back
 * through receiveResult.
 */
package com.cyvero.pinpai;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.widget.EditText;

import com.cyvero.pinpai.activitys.LoginActivity;
import com.cyvero.pinpai.activitys.MainActivity;
import com.cyvero.pinpai.activitys.RealNameActivity;
import com.cyvero.pinpai.activitys.RealStatusActivity;
import com.cyvero.pinpai.activitys.RegisterActivity;
import com.cyvero.pinpai.activitys.WebPageModuleActivity;
import com.cyvero.pinpai.bean.LoginData;
import com.cyvero.pinpai.bean.PersonBean;
import com.cyvero.pinpai.bean.StoreBean;
import com.cyvero.pinpai.db.PersonDBHelper;
import com.cyvero.pinpai.db.PersonDBManager;
import com.cyvero.pinpai.utils.CheckBankCard;
import com.cyvero.pinpai.utils.LoginManagerUtils;
import com.cyvero.pinpai.utils.SPUtils;
import com.cyvero.pinpai.utils.UIUtils;
import com.cyvero.pinpai.views.ClearEditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.cyvero.pinpai.Host.next;
import static com.cyvero.pinpai.Host.text;
import static com.cyvero.pinpai.Host.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * Taken from MyApplication after Host.setUp(), so assertions read the same store that the
     * activities write to.
     */
    private PersonDBManager manager;

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        manager = MyApplication.getManager();
    }

    /**
     * Builds a fresh LoginActivity, fills both fields, clicks login and settles. The page is
     * returned so callers can check whether it finished or which hint it shows.
     */
    private LoginActivity login(String account, String pwd) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.et_account)).setText(account);
        ((EditText) activity.findViewById(R.id.et_pwd)).setText(pwd);
        activity.findViewById(R.id.login).performClick();
        Host.settle();
        return activity;
    }

    /** 登录成功存下会话、个人信息和配置，通知首页并关闭 */
    @Test
    public void loginStoresSessionPersonAndConfig() {
        LoginActivity activity = login("13800138000", "abc123");
        // Success is seen as the page finishing with RESULT_OK; a refused login leaves the page
        // open.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The stored session is checked only by its length of 32 characters, not by its value.
        assertEquals(32, manager.findLogin().getPlum_session_api().length());
        assertEquals("张晓明", manager.findPerson().getName());
        // Config values from the login reply are stored in SPUtils preferences under these keys.
        assertEquals("400-800-1234", SPUtils.getStringValue(activity, "company_phone"));
        assertEquals("wx5a6b7c8d9e0f1a2b", SPUtils.getStringValue(activity, "WXAPP_ID"));
        assertEquals("1106543210", SPUtils.getStringValue(activity, "QQAPP_ID"));
        // The action is the literal string shown, and it must be the first broadcast recorded by
        // the application.
        assertEquals("Intent.ACTION_INSERT_MAIN", shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
    }

    /** 登录的规则：空账号、错手机号、空密码、密码长度被拒；服务器的错误显示在账号或密码下 */
    @Test
    public void loginRefusesBadInputAndShowsServerErrors() {
        // Each call breaks exactly one local rule, so each toast names that rule and no request is
        // needed.
        login("", "abc123");
        assertEquals("请输入账户", toast());
        login("12345", "abc123");
        assertEquals("请输入正确的手机号", toast());
        login("13800138000", "");
        assertEquals("请输入密码", toast());
        // Five characters is one short of the 6-to-30 range.
        login("13800138000", "12345");
        assertEquals("密码长度应为6至30位", toast());
        // Server refusals are not toasts; each is written under the field it concerns.
        LoginActivity activity = login("13700137000", "abc123");
        assertEquals("账号不存在", text(activity, R.id.tv_userts));
        activity = login("13800138000", "abc999");
        assertEquals("密码错误", text(activity, R.id.tv_pwdts));
        // Only the password hint is filled here; the account hint stays empty.
        assertEquals("", text(activity, R.id.tv_userts));
        assertFalse(activity.isFinishing());
        // None of the attempts above stored a login.
        assertNull(manager.findLogin());
    }

    /** 注册后即登录，登录页随之以 RESULT_OK 关闭并取配置；之后能用新账号和带 + & 的密码登录 */
    @Test
    public void registerLogsInAndClosesLogin() {
        // The login page is kept so the register result can be delivered to it later.
        LoginActivity loginPage = Robolectric.buildActivity(LoginActivity.class).setup().get();
        loginPage.findViewById(R.id.tv_toregister).performClick();
        // The same intent object is used to build the register page and as the key when its result
        // is handed back.
        Intent intent = next(loginPage);
        assertEquals(RegisterActivity.class.getName(), intent.getComponent().getClassName());
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, intent).setup().get();
        ((EditText) register.findViewById(R.id.et_account)).setText("13700137000");
        ((EditText) register.findViewById(R.id.et_pwd)).setText("abc+1&23");
        register.findViewById(R.id.btn_register).performClick();
        Host.settle();
        // Registering logs in at once: the register page returns RESULT_OK and the new person is
        // stored with auth "0".
        assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());
        assertEquals("13700137000", manager.findPerson().getMobile());
        assertEquals("0", manager.findPerson().getAuth());
        // Delivering RESULT_OK makes the login page finish with RESULT_OK itself. The config it
        // then fetches only arrives after the following settle.
        shadowOf(loginPage).receiveResult(intent, Activity.RESULT_OK, null);
        assertTrue(loginPage.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(loginPage).getResultCode());
        Host.settle();
        assertEquals("400-800-1234", SPUtils.getStringValue(loginPage, "company_phone"));
        // The password holds + and &, so a later login with the same text must still succeed.
        assertTrue(login("13700137000", "abc+1&23").isFinishing());
    }

    /** 注册的规则：注册页拒绝登录页拒绝的输入，已注册的号由服务器拒绝；协议页 */
    @Test
    public void registerRefusesBadInputAndTakenAccount() {
        // One register page is reused, and each click sees only the current field texts.
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        EditText account = (EditText) register.findViewById(R.id.et_account);
        EditText pwd = (EditText) register.findViewById(R.id.et_pwd);
        // Ten digits: refused as a phone number before any request is sent.
        account.setText("1380013800");
        pwd.setText("abc123");
        register.findViewById(R.id.btn_register).performClick();
        assertEquals("请输入正确的手机号", toast());
        account.setText("13800138000");
        pwd.setText("abc");
        register.findViewById(R.id.btn_register).performClick();
        assertEquals("密码长度应为6至30位", toast());
        pwd.setText("abc123");
        // Valid input for a number that is already registered reaches the server. Its refusal
        // shows as a toast and keeps the page open.
        register.findViewById(R.id.btn_register).performClick();
        Host.settle();
        assertEquals("该账号已注册", toast());
        assertFalse(register.isFinishing());
        register.findViewById(R.id.tv_xieyi).performClick();
        // The agreement link opens a page whose url extra carries the register-agreement map
        // parameter.
        assertTrue(next(register).getStringExtra("url").contains("map=api_register_agreement"));
    }

    /** 忘记密码打开网页模块 forgetPass */
    @Test
    public void forgotPasswordOpensModulePage() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Forgot password hands off to the module page with fixed id_key, dealer, version and
        // platform extras, and the login page finishes itself.
        activity.findViewById(R.id.tv_topwd).performClick();
        Intent intent = next(activity);
        assertEquals(WebPageModuleActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("forgetPass", intent.getStringExtra("type"));
        assertEquals("YOUR_ID_KEY", intent.getStringExtra("id_key"));
        assertEquals("1", intent.getStringExtra("dealer"));
        assertEquals("1.0.0", intent.getStringExtra("version"));
        assertEquals("android", intent.getStringExtra("platform"));
        assertTrue(activity.isFinishing());
    }

    /** 会话失效（401）时清掉本地登录并请用户重新登录 */
    @Test
    public void expiredSessionLogsOut() {
        Host.login("13800138000");
        // A stored login plus flage "1" is the state that must be wiped.
        SPUtils.setStringValue(RuntimeEnvironment.getApplication(), "flage", "1");
        // After forgetSessions the server no longer knows the stored session, so the first request
        // MainActivity sends on start is refused.
        Host.server.forgetSessions();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.settle();
        // The login and person rows remain, but their session and auth are emptied; flage is
        // cleared as well.
        assertEquals("", manager.findLogin().getPlum_session_api());
        assertEquals("", manager.findPerson().getAuth());
        assertEquals("", SPUtils.getStringValue(main, "flage"));
        assertEquals(LoginActivity.class.getName(), next(main).getComponent().getClassName());
        // A second next() returning null shows that the login page is opened once only.
        assertNull(next(main));
    }

    /** （打开应用后才登录）实名认证提交后，调用页按 45 用当前会话重新取个人信息，显示服务器的新认证状态 */
    @Test
    public void realNameSubmitsAndPersonReloads() {
        // MainActivity is opened before logging in, so the collect tab must pick up the session
        // stored afterwards.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.settle();
        Host.login("13900139000");
        main.findViewById(R.id.tab_two).performClick();
        Host.settle();
        main.findViewById(R.id.btn_vshoukuan).performClick();
        Intent intent = next(main);
        assertEquals(RealNameActivity.class.getName(), intent.getComponent().getClassName());
        RealNameActivity realName = Robolectric.buildActivity(RealNameActivity.class, intent).setup().get();
        ((EditText) realName.findViewById(R.id.et_name)).setText("李四");
        ((EditText) realName.findViewById(R.id.et_idnum)).setText("11010119900307");
        ((EditText) realName.findViewById(R.id.et_bankcard)).setText("6222021234567890");
        // Luhn on the prefix 622202123456789 sums to 56, so only check digit 4 passes. The card
        // ending in 0 is refused locally, with no settle needed.
        realName.findViewById(R.id.btn_confirm).performClick();
        assertEquals("请填写正确银行卡", toast());
        ((EditText) realName.findViewById(R.id.et_bankcard)).setText("6222021234567894");
        // With a valid card, the 14-character ID number is refused only after a settle.
        realName.findViewById(R.id.btn_confirm).performClick();
        Host.settle();
        assertEquals("身份证号格式不正确", toast());
        ((EditText) realName.findViewById(R.id.et_idnum)).setText("11010119900307891X");
        realName.findViewById(R.id.btn_confirm).performClick();
        Host.settle();
        // The form reports RESULT_OK but leaves the stored auth at "0".
        assertEquals(Activity.RESULT_OK, shadowOf(realName).getResultCode());
        assertEquals("0", manager.findPerson().getAuth());
        // Only when MainActivity receives the result does it reload the person with the current
        // session, which brings auth "2" and the submitted name.
        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, null);
        Host.settle();
        assertEquals("2", manager.findPerson().getAuth());
        assertEquals("李四", manager.findPerson().getName());
    }

    /** 认证状态页显示 auth 的含义 */
    @Test
    public void realStatusShowsAuth() {
        // One intent is reused, so the second build sees the overwritten auth extra.
        Intent intent = new Intent().putExtra("auth", "1");
        RealStatusActivity status = Robolectric.buildActivity(RealStatusActivity.class, intent).setup().get();
        assertEquals("实名认证审核中，请耐心等待", text(status, R.id.tv_status));
        intent.putExtra("auth", "2");
        status = Robolectric.buildActivity(RealStatusActivity.class, intent).setup().get();
        assertEquals("您已通过实名认证", text(status, R.id.tv_status));
    }

    /** 实名认证的规则：LoginManagerUtils 和未实名弹框按登录与 auth 分流 */
    @Test
    public void gatesRouteByLoginAndAuth() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Array holder so the anonymous Runnable can record that it ran.
        final boolean[] ran = new boolean[1];
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                ran[0] = true;
            }
        };
        // While logged out, clickInto opens LoginActivity in both its runnable form and its
        // module-page form, whether given the activity or the fragment tagged main.
        LoginManagerUtils.clickInto(main, runnable, 1);
        assertEquals(LoginActivity.class.getName(), next(main).getComponent().getClassName());
        LoginManagerUtils.clickInto(main.getSupportFragmentManager().findFragmentByTag("main"), "cardlist");
        assertEquals(LoginActivity.class.getName(), next(main).getComponent().getClassName());

        // The fourth LoginData argument is the value that getAuth_status returns, as
        // localStoreAddsUpdatesAndUpgrades reads back.
        manager.addLoginData(new LoginData("s1", "1", "13900139000", 0, 3));
        manager.addPerson(new PersonBean("", "", "0", "13900139000", ""));
        // With auth "0", the third argument picks the route: 0 gives a toast and 1 opens
        // RealNameActivity. The fragment form behaves like the activity form.
        LoginManagerUtils.clickInto(main, runnable, 0);
        assertEquals("请在收款页实名认证", toast());
        LoginManagerUtils.clickInto(main, runnable, 1);
        assertEquals(RealNameActivity.class.getName(), next(main).getComponent().getClassName());
        LoginManagerUtils.clickInto(main.getSupportFragmentManager().findFragmentByTag("main"), runnable, 1);
        assertEquals(RealNameActivity.class.getName(), next(main).getComponent().getClassName());
        // showNoreal shows a popup whose button starts a page carrying the auth it was given.
        UIUtils.showNoreal(main.getSupportFragmentManager().findFragmentByTag("main"), "1");
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_realName).performClick();
        assertEquals("1", next(main).getStringExtra("auth"));
        // Auth "2" given to noRealName opens the status page instead of the form.
        LoginManagerUtils.noRealName(main, "2");
        assertEquals(RealStatusActivity.class.getName(), next(main).getComponent().getClassName());
        // No branch so far has run the runnable.
        assertFalse(ran[0]);

        // A new addPerson replaces the previous person, so the gate now sees auth "2" and runs the
        // runnable.
        manager.addPerson(new PersonBean("张晓明", "个体商户", "2", "13800138000", ""));
        LoginManagerUtils.clickInto(main, runnable, 1);
        assertTrue(ran[0]);
        // The module-page intent takes the session from the login row but the phone from the
        // person row: 13800138000, not the 13900139000 stored with the login.
        LoginManagerUtils.clickInto(main, "cardlist");
        Intent page = next(main);
        assertEquals("cardlist", page.getStringExtra("type"));
        assertEquals("s1", page.getStringExtra("session"));
        assertEquals("13800138000", page.getStringExtra("phone"));
    }

    /** 本地库的个人、登录、店铺记录增改查，升级时删表重建 */
    @Test
    public void localStoreAddsUpdatesAndUpgrades() {
        // A second addPerson for the same mobile replaces the first, so both auth and avatar come
        // from the later call.
        manager.addPerson(new PersonBean("王五", "个体商户", "1", "13600136000", "a.png"));
        manager.addPerson(new PersonBean("王五", "个体商户", "2", "13600136000", "b.png"));
        assertEquals("2", manager.findPerson().getAuth());
        assertEquals("b.png", manager.findPerson().getAvatar());
        // Login data behaves the same way; the later session and auth_status win.
        manager.addLoginData(new LoginData("s1", "7", "13600136000", 1, 3));
        manager.addLoginData(new LoginData("s2", "7", "13600136000", 2, 3));
        assertEquals("s2", manager.findLogin().getPlum_session_api());
        assertEquals(2, manager.findLogin().getAuth_status());
        // addStore with the same sid updates the stored shop name.
        StoreBean store = new StoreBean();
        store.setSid(9);
        store.setShopName("小店");
        manager.addStore(store);
        store.setShopName("大店");
        manager.addStore(store);
        assertEquals("大店", manager.findStore().getShopName());
        assertEquals(9, manager.findStore().getSid());
        PersonDBHelper helper = new PersonDBHelper(RuntimeEnvironment.getApplication());
        // Upgrading from version 8 to 9 leaves all three tables empty.
        helper.onUpgrade(helper.getWritableDatabase(), 8, 9);
        assertNull(manager.findPerson());
        assertNull(manager.findLogin());
        assertNull(manager.findStore());
    }

    /** 银行卡号 Luhn 校验位和长度 */
    @Test
    public void bankCardCheckDigit() {
        // Luhn on the first 15 digits of 6225881234567898 sums to 72, so the check digit is 8.
        // getBankCardCheckCode gives the same 8 from the prefix alone, and the same number ending
        // in 0 fails.
        assertTrue(CheckBankCard.checkBankCard("6225881234567898"));
        assertFalse(CheckBankCard.checkBankCard("6225881234567890"));
        assertTrue(CheckBankCard.checkBankCard("6217001234567893"));
        // A 14-digit number and a number containing a letter are both refused.
        assertFalse(CheckBankCard.checkBankCard("62170012345678"));
        assertFalse(CheckBankCard.checkBankCard("62170012345678a3"));
        assertEquals('8', CheckBankCard.getBankCardCheckCode("622588123456789"));
    }

    /** 输入框右侧图标清空内容，点别处（连图标左边 6 像素处）不清；点击经窗口送到输入框 */
    @Test
    public void clearIconEmptiesTheField() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ClearEditText pwd = (ClearEditText) activity.findViewById(R.id.et_pwd);
        pwd.setText("abc123");
        // Left edge of the right compound drawable: view width minus right padding minus the
        // drawable's width.
        int icon = pwd.getWidth() - pwd.getPaddingRight() - pwd.getCompoundDrawables()[2].getBounds().width();
        // Taps at x=1 and at 6 pixels left of the icon must leave the text; a tap 2 pixels inside
        // the icon clears it.
        tap(pwd, 1);
        tap(pwd, icon - 6);
        assertEquals("abc123", pwd.getText().toString());
        tap(pwd, icon + 2);
        assertEquals("", pwd.getText().toString());
    }

    /** 在窗口里点输入框，x 为框内的横坐标 */
    private static void tap(ClearEditText field, int x) {
        // Converts the in-field x to window coordinates and taps at the vertical middle. DOWN then
        // UP are dispatched from the root view, so the events travel the normal touch path to the
        // field.
        int[] at = new int[2];
        field.getLocationInWindow(at);
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            field.getRootView().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at[0] + x, at[1] + field.getHeight() / 2, 0));
        }
    }
}
