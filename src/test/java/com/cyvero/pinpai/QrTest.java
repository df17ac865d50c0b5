/*
 * Tests the collection-code screens: the fixed codes of ScanActivity, its entry and no-card
 * branches, the amount-based code of DongTaiScanActivity, and the storage and contacts permission
 * paths. Generated images are checked by decoding them with ZXing. qr waits for an ImageView to
 * show a new drawable, decode reads a Bitmap, and png finds the newest saved file under
 * Constants.AFILEPATH. scan() logs a mobile in, opens ScanActivity and, if it asked with code 111,
 * grants storage, so most tests start from a granted screen. Merchant flags are edited through
 * Host.server.data() before scan(), so the screen reads them when it loads.
 */
package com.cyvero.pinpai;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvero.pinpai.activitys.DongTaiScanActivity;
import com.cyvero.pinpai.activitys.ScanActivity;
import com.cyvero.pinpai.activitys.ShareMoneyActivity;
import com.cyvero.pinpai.activitys.WebPageModuleActivity;
import com.cyvero.pinpai.activitys.WebviewActivity;
import com.google.gson.JsonObject;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Collections;
import java.util.concurrent.Callable;

import static com.cyvero.pinpai.Host.next;
import static com.cyvero.pinpai.Host.text;
import static com.cyvero.pinpai.Host.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class QrTest {
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    @Before
    public void setUp() throws Exception {
        Host.setUp();
    }

    /** 打开扫码收款页，系统允许了存储权限 */
    private ScanActivity scan(String mobile) {
        Host.login(mobile);
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class, new Intent().putExtra("title", "扫码收款")).setup().get();
        // Covers the case where setup made no request, in which case nothing is answered.
        if (shadowOf(scan).getLastRequestedPermission() != null) {
            assertEquals(111, shadowOf(scan).getLastRequestedPermission().requestCode);
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
            scan.onRequestPermissionsResult(111, new String[]{STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        }
        Host.settle();
        return scan;
    }

    /** 等到图片换成新的，读出其中二维码的内容 */
    static String qr(final ImageView image, final Drawable before) throws Exception {
        Host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Compares by identity with the previous drawable: callers pass the old one to
                // wait for a redraw, or null to take the first image.
                return image.getDrawable() != null && image.getDrawable() != before;
            }
        });
        return decode(((BitmapDrawable) image.getDrawable()).getBitmap());
    }

    static String decode(Bitmap bitmap) throws Exception {
        // Copies every ARGB pixel row by row, with the row stride equal to the width.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(source));
        try {
            // Tries a normal search first; on NotFoundException it retries with PURE_BARCODE,
            // which treats the image as holding only the code.
            return new QRCodeReader().decode(image).getText();
        } catch (NotFoundException e) {
            return new QRCodeReader().decode(image, Collections.singletonMap(DecodeHintType.PURE_BARCODE, (Object) Boolean.TRUE)).getText();
        }
    }

    /** 最新的 PNG 文件 */
    static File png(File dir, String prefix) {
        // Returns null when no file matches; because of the >= test, a tie on lastModified goes to
        // the file listed later.
        File last = null;
        for (File file : dir.listFiles()) {
            if (file.getName().startsWith(prefix) && file.getName().endsWith(".png")
                    && (last == null || file.lastModified() >= last.lastModified())) {
                last = file;
            }
        }
        return last;
    }

    /** 固定收款码：T0、T1 两个渠道的码画成二维码，标题和提示，保存图片，限额说明 */
    @Test
    public void fixedCodesDrawnSwitchedAndSaved() throws Exception {
        ScanActivity scan = scan("13800138000");
        ImageView code = (ImageView) scan.findViewById(R.id.wv_webview);
        // The first code carries channel=2; clicking textview2 switches to channel=1 and swaps the
        // centre icon.
        assertEquals("http://api.payhost.example/qr/1001?channel=2&item=1", qr(code, null));
        assertEquals("张晓明收款码", text(scan, R.id.tv_shopName));
        assertEquals("微信,支付宝扫一扫,向我付款", text(scan, R.id.tv_tip));
        assertEquals(View.VISIBLE, scan.findViewById(R.id.tv_setMoney).getVisibility());
        scan.findViewById(R.id.textview2).performClick();
        assertEquals("http://api.payhost.example/qr/1001?channel=1&item=1", qr(code, code.getDrawable()));
        assertEquals(R.drawable.icon_0011x, shadowOf(((ImageView) scan.findViewById(R.id.img_center)).getDrawable()).getCreatedFromResId());
        scan.findViewById(R.id.tv_setMoney).performClick();
        // Setting an amount opens the dynamic page with drawtype 1.
        assertEquals(1, next(scan).getIntExtra("drawtype", 0));

        scan.findViewById(R.id.tv_savePic).performClick();
        // The PNG prefixed ewm_ appears later, so the test polls for the folder and the file.
        final File dir = new File(Constants.AFILEPATH);
        Host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return dir.exists() && png(dir, "ewm_") != null;
            }
        });
        // The saved image holds the currently selected channel=1 code.
        assertEquals("http://api.payhost.example/qr/1001?channel=1&item=1",
                decode(BitmapFactory.decodeFile(png(dir, "ewm_").getPath())));

        // top_right opens the limits article: type article-detail with code scan.
        scan.findViewById(R.id.top_right).performClick();
        Intent limits = next(scan);
        assertEquals("article-detail", limits.getStringExtra("type"));
        assertEquals("scan", limits.getStringExtra("code"));
    }

    /** 固定收款码的规则：未入驻时隐藏内容去入驻（网页或模块），入驻回来重新取码；没有信用卡时的对话框 */
    @Test
    public void entryFlowAndNoCardDialog() {
        JsonObject zhang = Host.server.data().getAsJsonArray("merchants").get(0).getAsJsonObject();
        // With entered false, the screen hides ll_all, toasts and opens the recruitment module.
        zhang.addProperty("entered", false);
        ScanActivity scan = scan("13800138000");
        assertEquals(View.GONE, scan.findViewById(R.id.ll_all).getVisibility());
        assertEquals("使用固定二维码请先入驻", toast());
        Intent entry = next(scan);
        assertEquals("recruitment", entry.getStringExtra("type"));
        // entered is set back before RESULT_OK, so refetching the code finds the merchant entered
        // and shows the content.
        zhang.addProperty("entered", true);
        shadowOf(scan).receiveResult(entry, android.app.Activity.RESULT_OK, null);
        Host.settle();
        assertEquals(View.VISIBLE, scan.findViewById(R.id.ll_all).getVisibility());

        zhang.addProperty("entered", false);
        // With an entryUrl, entry goes to WebviewActivity instead, and cancelling it finishes the
        // screen.
        zhang.addProperty("entryUrl", "http://api.payhost.example/shop/enter");
        scan = scan("13800138000");
        Intent web = next(scan);
        assertEquals(WebviewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("http://api.payhost.example/shop/enter", web.getStringExtra("url"));
        shadowOf(scan).receiveResult(web, android.app.Activity.RESULT_CANCELED, null);
        assertTrue(scan.isFinishing());

        // This account gets the no-card dialog: the positive button opens the cardlist module and
        // the negative one finishes the screen.
        scan = scan("13900139000");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();
        assertEquals("cardlist", next(scan).getStringExtra("type"));
        scan = scan("13900139000");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.settle();
        assertTrue(scan.isFinishing());
    }

    /** 动态码：支付方式对话框、金额修正、空金额拒绝，DONGTAIQR 的码画在弹框里并可保存 */
    @Test
    public void dynamicCodeForAmountAndChannel() throws Exception {
        Host.login("13800138000");
        DongTaiScanActivity dynamic = Robolectric.buildActivity(DongTaiScanActivity.class, new Intent().putExtra("drawtype", 1)).setup().get();
        Host.settle();
        // An empty amount is refused with a toast.
        dynamic.findViewById(R.id.btn_yes).performClick();
        assertEquals("请输入金额", toast());
        dynamic.findViewById(R.id.rl_tongdao).performClick();
        AlertDialog channels = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog lists three channels; clicking position 1 sets the channel label.
        assertEquals(3, channels.getListView().getAdapter().getCount());
        channels.getListView().performItemClick(null, 1, 1);
        assertEquals("支付宝", text(dynamic, R.id.tv_tongdao));
        EditText amount = (EditText) dynamic.findViewById(R.id.et_jine);
        // The field rewrites input: "." becomes "0.", a leading zero in "05" leaves "0", and
        // "12.345" is cut to two decimals, "12.34".
        amount.setText(".");
        assertEquals("0.", amount.getText().toString());
        amount.setText("05");
        assertEquals("0", amount.getText().toString());
        amount.setText("12.345");
        assertEquals("12.34", amount.getText().toString());
        dynamic.findViewById(R.id.btn_yes).performClick();
        Host.settle();
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // The amount line joins the currency sign and the amount with a carriage return.
        assertEquals("¥\r12.34", ((TextView) popup.findViewById(R.id.tv_amout)).getText().toString());
        assertEquals(R.drawable.alpay2x, shadowOf(((ImageView) popup.findViewById(R.id.img_type)).getDrawable()).getCreatedFromResId());
        // The popup's code adds pay=2 and the corrected money to the channel=1 URL.
        assertEquals("http://api.payhost.example/qr/1001?channel=1&pay=2&money=12.34",
                qr((ImageView) popup.findViewById(R.id.img_qr), null));
        File dir = new File(Constants.AFILEPATH);
        // The file count is checked right after the click without waiting, so the save has to
        // finish during the click itself.
        int before = dir.exists() ? dir.list().length : 0;
        popup.findViewById(R.id.btn_click).performClick();
        assertEquals(before + 1, dir.list().length);
    }

    /** 权限：拒绝后提示并引导去设置；需要说明时先弹说明框，继续再申请、拒绝即失败；允许后继续 */
    @Test
    public void permissionsRationaleRefusalAndSettings() {
        Host.login("13800138000");
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class, new Intent().putExtra("title", "扫码收款")).setup().get();
        // A denied result shows a toast and a dialog whose positive button opens this app's
        // details page in Settings.
        scan.onRequestPermissionsResult(111, new String[]{STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("获取存储权限失败", toast());
        AlertDialog settings = (AlertDialog) ShadowDialog.getLatestDialog();
        settings.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();
        Intent open = next(scan);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, open.getAction());
        assertEquals("package:" + scan.getPackageName(), open.getDataString());

        // With a rationale required, tv_savePic first shows an explanation dialog, a different one
        // from the settings dialog.
        shadowOf(scan.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        scan.findViewById(R.id.tv_savePic).performClick();
        Dialog rationale = ShadowDialog.getLatestDialog();
        assertTrue(rationale != settings);
        ((AlertDialog) rationale).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.settle();
        assertEquals("获取存储权限失败", toast());
        assertTrue(ShadowDialog.getLatestDialog() == rationale);
        // Accepting it makes a new request with code 112.
        scan.findViewById(R.id.tv_savePic).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();
        assertEquals(112, shadowOf(scan).getLastRequestedPermission().requestCode);

        ShareMoneyActivity share = Robolectric.buildActivity(ShareMoneyActivity.class).setup().get();
        // With WRITE_CONTACTS granted, the contacts row opens the i-friendsList module straight
        // away.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_CONTACTS);
        share.findViewById(R.id.rl_contacts).performClick();
        Intent friends = next(share);
        assertEquals(WebPageModuleActivity.class.getName(), friends.getComponent().getClassName());
        assertEquals("i-friendsList", friends.getStringExtra("type"));
    }
}
