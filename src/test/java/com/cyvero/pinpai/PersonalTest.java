/*
 * Tests the personal tab of MainActivity, reached by clicking tab_three, under three login states
 * set through Host.login: logged out, the account 13800138000 that shows a name and type, and
 * 13900139000, which shows as unverified. It checks the name line, round avatar, service phone and
 * exit button; the WebPageModuleActivity extras each row sends; the pick, crop and upload chain
 * for a new avatar; dialing; and logging out. PersonDBManager from MyApplication is read to see
 * what the screens stored. Host.server.data() is edited to change the sign token and read to find
 * the avatar saved on the server.
 */
package com.cyvero.pinpai;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import com.cyvero.pinpai.activitys.CropImageActivity;
import com.cyvero.pinpai.activitys.LoginActivity;
import com.cyvero.pinpai.activitys.MainActivity;
import com.cyvero.pinpai.activitys.PickOrTakeImageActivity;
import com.cyvero.pinpai.activitys.WebPageModuleActivity;
import com.cyvero.pinpai.db.PersonDBManager;
import com.cyvero.pinpai.utils.SPUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import static com.cyvero.pinpai.Host.next;
import static com.cyvero.pinpai.Host.text;
import static com.cyvero.pinpai.Host.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PersonalTest {
    /**
     * The application's shared manager, so records written by the activities can be read here
     * between steps.
     */
    private final PersonDBManager manager = MyApplication.getManager();

    @Before
    public void setUp() throws Exception {
        Host.setUp();
    }

    /**
     * Settles both after setup and after the tab click before handing back the activity.
     */
    private MainActivity personal() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.settle();
        main.findViewById(R.id.tab_three).performClick();
        Host.settle();
        return main;
    }

    /** 未登录、未认证、已认证（姓名(类型)、圆形头像、客服电话）；登录回来后刷新 */
    @Test
    public void showsLoginAndAuthState() throws Exception {
        final MainActivity main = personal();
        assertEquals("未登录", text(main, R.id.tv_personame));
        // While a plain BitmapDrawable is shown, the avatar has not been replaced yet; the wait
        // ends when another drawable kind appears.
        Host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Drawable shown = ((ImageView) main.findViewById(R.id.img_logo)).getDrawable();
                return shown != null && !(shown instanceof BitmapDrawable);
            }
        });
        Drawable avatar = ((ImageView) main.findViewById(R.id.img_logo)).getDrawable();
        // If the image is shown through a TransitionDrawable, layer 1 is the incoming image that
        // stays on screen.
        if (avatar instanceof TransitionDrawable) {
            avatar = ((TransitionDrawable) avatar).getDrawable(1);
        }
        // Draws the avatar into a bitmap of its intrinsic size so single pixels can be sampled.
        Bitmap round = Bitmap.createBitmap(avatar.getIntrinsicWidth(), avatar.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        avatar.setBounds(0, 0, round.getWidth(), round.getHeight());
        avatar.draw(new Canvas(round));
        // Shifting the ARGB pixel right by 24 leaves its alpha byte: 0 at the corner and 255 at
        // the centre shows the avatar is clipped round.
        assertEquals(0, round.getPixel(0, 0) >>> 24);
        assertEquals(255, round.getPixel(round.getWidth() / 2, round.getHeight() / 2) >>> 24);
        // The exit button stays hidden while nobody is logged in.
        assertEquals(View.GONE, main.findViewById(R.id.btn_exit).getVisibility());
        main.findViewById(R.id.rl_person).performClick();
        Intent login = next(main);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The login is recorded only after LoginActivity was requested, so the refresh on its
        // RESULT_OK must read the new login.
        Host.login("13800138000");
        shadowOf(main).receiveResult(login, Activity.RESULT_OK, null);
        // The name is followed by the merchant type in parentheses, and the service phone is
        // filled in.
        assertEquals("张晓明(个体商户)", text(main, R.id.tv_personame));
        assertEquals("400-800-1234", text(main, R.id.tv_call));
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_exit).getVisibility());
        // Switching accounts and then leaving and reopening the tab is enough for the screen to
        // reload and show the unverified label.
        Host.login("13900139000");
        main.findViewById(R.id.tab_one).performClick();
        main.findViewById(R.id.tab_three).performClick();
        Host.settle();
        assertEquals("未认证", text(main, R.id.tv_personame));
    }

    /** 个人信息、交易记录、银行卡、意见反馈打开网页模块；未实名只提示 */
    @Test
    public void rowsOpenModulePagesBehindTheGate() {
        Host.login("13800138000");
        MainActivity main = personal();
        // rows and types are parallel arrays: row i must open the module with type types[i].
        int[] rows = {R.id.rl_person, R.id.rl_jiaoyi, R.id.rl_addCard, R.id.rl_feedback};
        String[] types = {"i-personalInfo", "tradingRecord", "cardlist", "feedback"};
        for (int i = 0; i < rows.length; i++) {
            main.findViewById(rows[i]).performClick();
            Intent page = next(main);
            assertEquals(WebPageModuleActivity.class.getName(), page.getComponent().getClassName());
            assertEquals(types[i], page.getStringExtra("type"));
            // Every row also passes the current session, the phone and auth 2 for this account.
            assertEquals(manager.findLogin().getPlum_session_api(), page.getStringExtra("session"));
            assertEquals("13800138000", page.getStringExtra("phone"));
            assertEquals("2", page.getStringExtra("auth"));
        }
        // For the unverified account the click starts nothing and only toasts.
        Host.login("13900139000");
        main.findViewById(R.id.rl_jiaoyi).performClick();
        assertNull(next(main));
        assertEquals("请在收款页实名认证", toast());
    }

    /** 换头像：选图、裁剪、上传（multipart）、保存，删掉本地文件，显示新头像；上传时离开页面也不出错 */
    @Test
    public void changesAvatar() throws Exception {
        Host.login("13800138000");
        MainActivity main = personal();
        main.findViewById(R.id.img_logo).performClick();
        Intent pick = next(main);
        assertEquals(PickOrTakeImageActivity.class.getName(), pick.getComponent().getClassName());
        // The picker is asked for a single image.
        assertEquals(1, pick.getIntExtra("extra_nums", 0));
        assertEquals("更换头像", pick.getStringExtra("title"));

        PickOrTakeImageActivity picker = Robolectric.buildActivity(PickOrTakeImageActivity.class, pick).setup().get();
        // Camera path: the picker asks for a capture to EXTRA_OUTPUT, and the test writes a 40x60
        // JPEG there before returning RESULT_OK.
        picker.findViewById(R.id.btn_camera).performClick();
        Intent camera = next(picker);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        FileOutputStream out = new FileOutputStream(photo.getPath());
        Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        shadowOf(picker).receiveResult(camera, Activity.RESULT_OK, null);
        Intent picked = shadowOf(picker).getResultIntent();
        // The picker hands back the photo's path as the first entry of the data list.
        assertEquals(photo.getPath(), picked.getStringArrayListExtra("data").get(0));

        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, picked);
        Intent crop = next(main);
        assertEquals(CropImageActivity.class.getName(), crop.getComponent().getClassName());
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
        // Confirming the crop writes a file and returns its path in the PATH extra.
        cropper.findViewById(R.id.btn_confirm).performClick();
        final File cropped = new File(shadowOf(cropper).getResultIntent().getStringExtra("PATH"));
        assertTrue(cropped.exists());

        shadowOf(main).receiveResult(crop, Activity.RESULT_OK, shadowOf(cropper).getResultIntent());
        // The upload finishes later, so the test waits until the stored person has a non-empty
        // avatar URL.
        Host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return manager.findPerson().getAvatar().length() > 0;
            }
        });
        assertEquals("http://api.payhost.example/upload/u1.jpg", manager.findPerson().getAvatar());
        // Once uploaded, the cropped file is deleted.
        assertFalse(cropped.exists());
        assertEquals("头像修改成功", toast());

        // 上传时离开了页面：服务器的错误照样提示，上传成功的头像照样保存到服务器
        String token = Host.server.data().get("signToken").getAsString();
        // The first pass uses a wrong sign token and must show the server's error; the second uses
        // the real token and must save the avatar on the server. Both destroy the activity while
        // the upload is under way.
        for (final String sign : new String[]{"other", token}) {
            // Each pass uses a new MainActivity and feeds it results directly instead of running
            // the picker and cropper again.
            ActivityController<MainActivity> leaving = Robolectric.buildActivity(MainActivity.class).setup();
            leaving.get().findViewById(R.id.tab_three).performClick();
            Host.settle();
            leaving.get().findViewById(R.id.img_logo).performClick();
            shadowOf(leaving.get()).receiveResult(next(leaving.get()), Activity.RESULT_OK, picked);
            Intent again = next(leaving.get());
            // Recreates cropped as an empty file, since the earlier upload deleted it.
            new FileOutputStream(cropped).close();
            // The token is changed just before the crop result starts the upload.
            Host.server.data().addProperty("signToken", sign);
            shadowOf(leaving.get()).receiveResult(again, Activity.RESULT_OK, new Intent().putExtra("PATH", cropped.getPath()));
            // The activity is destroyed right after the upload starts, so the outcome has to
            // arrive without it.
            leaving.pause().stop().destroy();
            Callable<Boolean> done = new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    // The wrong-token pass expects the signature-error toast; the valid one
                    // expects the merchant's avatar on the server to be the second upload URL.
                    return sign.equals("other") ? "签名错误".equals(toast()) : Host.server.data().getAsJsonArray("merchants")
                            .get(0).getAsJsonObject().get("avatar").getAsString().equals("http://api.payhost.example/upload/u2.jpg");
                }
            };
            // After the wait the test settles and checks again, so the result still holds once
            // pending work has run.
            Host.await(done);
            Host.settle();
            assertTrue(done.call());
        }
    }

    /** 客服电话拨打保存的公司电话，没有电话时什么也不做 */
    @Test
    public void dialsCompanyPhone() {
        Host.login("13800138000");
        MainActivity main = personal();
        // With a login, the service row dials the saved company_phone.
        main.findViewById(R.id.rl_kefu).performClick();
        Intent dial = next(main);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:400-800-1234", dial.getDataString());
        // With company_phone empty, the same click starts nothing.
        SPUtils.setStringValue(main, "company_phone", "");
        main.findViewById(R.id.rl_kefu).performClick();
        assertNull(next(main));
    }

    /** 退出登录清掉缓存和本地登录、通知首页、显示未登录；再按不再重复 */
    @Test
    public void exitLogsOutOnce() {
        Host.login("13800138000");
        MainActivity main = personal();
        // Seeded so the test can see that exit clears flage.
        SPUtils.setStringValue(main, "flage", "1");
        // Counts broadcasts already sent, so exactly one new one can be required.
        int broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size();
        main.findViewById(R.id.btn_exit).performClick();
        assertEquals("", manager.findLogin().getPlum_session_api());
        assertEquals("", manager.findPerson().getName());
        assertEquals("", SPUtils.getStringValue(main, "flage"));
        assertEquals("", SPUtils.getStringValue(main, "company_phone"));
        assertEquals("未登录", text(main, R.id.tv_personame));
        assertEquals("", text(main, R.id.tv_call));
        assertEquals(View.GONE, main.findViewById(R.id.btn_exit).getVisibility());
        assertEquals(broadcasts + 1, shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size());
        // performClick runs the listener even on a GONE view, so the unchanged count shows the
        // handler itself does not log out twice.
        main.findViewById(R.id.btn_exit).performClick();
        assertEquals(broadcasts + 1, shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size());
    }
}
