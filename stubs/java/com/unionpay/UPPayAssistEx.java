package com.unionpay;

import android.app.Activity;
import android.content.Intent;

/**
 * 替身：银联支付控件的入口，打开支付页，结果以 "pay_result" 回到调用页的 onActivityResult。
 */
public class UPPayAssistEx {
    private static final int REQUEST_PAY = 300;

    public static void startPayByJAR(Activity activity, Class<?> payActivity, String spId, String sysProvider,
                                     String tn, String mode) {
        Intent intent = new Intent(activity, payActivity);
        intent.putExtra("tn", tn);
        intent.putExtra("mode", mode);
        activity.startActivityForResult(intent, REQUEST_PAY);
    }
}
