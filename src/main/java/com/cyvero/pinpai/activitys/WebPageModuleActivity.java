/*
 * Hosts a web page in the hybrid container base class and turns named events sent by the page's
 * script into native actions: paying through the Alipay SDK, dialing, composing or sending SMS,
 * scanning a bank card, saving a login and opening or closing screens with results for the caller.
 * onCreate registers the page-event handlers and two receivers for SMS send and delivery status.
 * On API 23 and later, actions that need a runtime permission go through AndPermission with a
 * request code, and onSucceed routes the grant back to the same helper that older versions call
 * directly. Results reach the page through sendEventToHtml5 from the payment Handler, the SMS
 * receiver, the SMS-code request and the scan result. Fields such as sms, friends_sms, sendNum, id
 * and strMessage carry data from an event to a later callback, so each handler stores its payload
 * before asking for permission.
 */
package com.cyvero.pinpai.activitys;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.cyvero.pinpai.Constants;
import com.cyvero.pinpai.MyApplication;
import com.cyvero.pinpai.R;
import com.cyvero.pinpai.bean.LoginData;
import com.cyvero.pinpai.db.PersonDBManager;
import com.cyvero.pinpai.permission.AndPermission;
import com.cyvero.pinpai.permission.PermissionListener;
import com.cyvero.pinpai.permission.Rationale;
import com.cyvero.pinpai.permission.RationaleListener;
import com.cyvero.pinpai.utils.MD5Util;
import com.cyvero.pinpai.utils.SPUtils;
import com.cyvero.pinpai.utils.Tools;
import com.uzmap.pkg.openapi.ExternalActivity;
import com.uzmap.pkg.openapi.Html5EventListener;
import com.uzmap.pkg.openapi.WebViewProvider;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class WebPageModuleActivity extends ExternalActivity implements
        PermissionListener {
    /**
     * Request code for ScanBankActivity; onActivityResult matches it to read the scanned
     * characters back.
     */
    private int MY_SCAN_REQUEST_CODE = 100;
    /**
     * 请求码
     */
    private static final int SMS_CODE = 101;
    /**
     * The three permission request codes let onSucceed and onFailed tell which page event asked,
     * so each must differ from the others.
     */
    private static final int CAMERA_CODE = 102;
    private static final int SMS_FRIENDS_CODE = 103;
    /**
     * Passed to the settings dialog shown after a permanent denial; onActivityResult has no branch
     * for it, so that return is ignored.
     */
    private final int REQUEST_CODE_SETTING = 300;
    /**
     * Holds the last number dialed from "telphone" or "to-phone".
     */
    private String phone = "";
    /**
     * Raw JSON text from "to-sms", kept here because sendSms may run later from onSucceed once the
     * permission is granted.
     */
    private String sms = "";
    /**
     * Raw JSON text from "send-sms-friend", read by inviteSms either at once or after the
     * permission grant.
     */
    private String friends_sms = "";
    /**
     * sendNum, id and strMessage are parsed by inviteSms; senfMsm reads the number and text, and
     * the receiver echoes id to the page on success.
     */
    private String sendNum = "";
    private String id = "";

    private String strMessage = "";
    private final String SMS_SEND_ACTIOIN = "SMS_SEND_ACTIOIN";
    private final String SMS_DELIVERED_ACTION = "SMS_DELIVERED_ACTION";
    /**
     * Makes the success dialog and page event fire at most once per invite, even though both the
     * sent and the delivered broadcast reach a receiver; "send-sms-friend" resets it.
     */
    private boolean isSend = false;
    /**
     * Two instances of the same receiver class, one per broadcast action, so both can be
     * unregistered in onDestroy.
     */
    private MyServiceReceiver mReceiver01;
    private MyServiceReceiver mReceiver02;
    /**
     * Shared app-wide Volley queue used by senSMS.
     */
    private RequestQueue queue = MyApplication.getQueue();//获取网络请求队列
    private PersonDBManager manager = MyApplication.getManager();
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Handlers are registered right after super.onCreate so they are in place before the page
        // can send events.
        eventLister();


        IntentFilter mFilter01;
        mFilter01 = new IntentFilter(SMS_SEND_ACTIOIN);
        mReceiver01 = new MyServiceReceiver();
        // Registered on this activity's context, so it must be unregistered in onDestroy or the
        // activity leaks a receiver.
        registerReceiver(mReceiver01, mFilter01);

        IntentFilter mFilter011;
        mFilter011 = new IntentFilter(SMS_DELIVERED_ACTION);
        mReceiver02 = new MyServiceReceiver();
        registerReceiver(mReceiver02, mFilter011);
    }

    @Override
    protected void onPageFinished(WebViewProvider view, String url) {
        super.onPageFinished(view, url);
        // Whitens the window's decor view once each page has finished loading.
        ViewGroup vg = (ViewGroup) this.getWindow().getDecorView();
        vg.setBackgroundColor(getResources().getColor(R.color.white));
    }

    /**
     * js监听事件相关
     */
    public void eventLister() {


        addHtml5EventListener(new Html5EventListener("card-nodata") {
            @Override
            public void onReceive(WebViewProvider paramWebViewProvider, Object paramObject) {

                // Sets the stored "flage" preference to an empty string; nothing else happens on
                // this event.
                SPUtils.setStringValue(WebPageModuleActivity.this,"flage","");
            }
        });


        addHtml5EventListener(new Html5EventListener("zhifubao-channel") {
            @Override
            public void onReceive(WebViewProvider webViewProvider, Object o) {

                // The payload is JSON text; only when ec is 200 is a signed order string read and
                // payment started, other codes do nothing.
                String result = o.toString();

                try {
                    final JSONObject json = new JSONObject(result);
                    if (json.getInt("ec")==200){

                        final String sign_str = json.getString("sign_str");

                        // payV2 blocks until the payment UI finishes, so it runs on a new worker
                        // thread rather than the main thread.
                        Runnable payRunnable = new Runnable() {

                            @Override
                            public void run() {
                                PayTask alipay = new PayTask(WebPageModuleActivity.this);
                                Map<String, String> result = alipay.payV2(sign_str,true);
                                Message msg = new Message();
                                msg.what = SDK_PAY_FLAG;
                                // The result map is handed to mHandler so the toast and page event
                                // happen on the main thread.
                                msg.obj = result;
                                mHandler.sendMessage(msg);
                            }
                        };




                        Thread payThread = new Thread(payRunnable);
                        payThread.start();


                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });

        addHtml5EventListener(new Html5EventListener("daifu-channel") {
            @Override
            public void onReceive(WebViewProvider webViewProvider, Object o) {

                String result = o.toString();

                try {
                    // Both money and number are required; a missing field throws JSONException and
                    // no screen opens.
                    JSONObject json = new JSONObject(result);
                    String money = json.getString("money");
                    String orderId = json.getString("number");
                    Intent intent = new Intent(WebPageModuleActivity.this, ShouKuanActivity.class);
                    intent.putExtra("money", money);
                    intent.putExtra("orderId", orderId);
                    intent.putExtra("title","店主代付");

                    // SHOUKUAN comes back to onActivityResult, where RESULT_OK also closes this
                    // screen.
                    startActivityForResult(intent, SHOUKUAN);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });

        addHtml5EventListener(new Html5EventListener("feedbackClose") {
            @Override
            public void onReceive(WebViewProvider webViewProvider, Object o) {

                WebPageModuleActivity.this.finish();
            }
        });



        addHtml5EventListener(new Html5EventListener("shop-have-success") {
            @Override
            public void onReceive(
                    WebViewProvider paramWebViewProvider, Object paramObject) {

                // Lets the caller know a shop was set up before this screen closes.
                WebPageModuleActivity.this.setResult(Activity.RESULT_OK);
                WebPageModuleActivity.this.finish();
            }
        });
        addHtml5EventListener(new Html5EventListener("user-register") {
            @Override
            public void onReceive(WebViewProvider paramWebViewProvider, Object paramObject) {

                String resultt = paramObject.toString();
                try {
                    JSONObject json = new JSONObject(resultt);
                    String session = json.getString("plum_session");
                    String plum_mobile = json.getString("plum_mobile");

                    // Saves the session and mobile as a new login record with the other fields
                    // empty or zero, then opens MainActivity and closes this screen.
                    manager.addLoginData(new LoginData(session,"",plum_mobile,0,0));

                    Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                    startActivity(intent);
                    finish();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
        addHtml5EventListener(new Html5EventListener("scan_account") {
            @Override
            public void onReceive(WebViewProvider paramWebViewProvider,
                                  Object paramObject) {

                // Same as "shop-have-success": reports RESULT_OK to the caller and closes.
                WebPageModuleActivity.this.setResult(Activity.RESULT_OK);
                WebPageModuleActivity.this.finish();
            }
        });
        addHtml5EventListener(new Html5EventListener("change-pwd-success") {

            @Override
            public void onReceive(WebViewProvider paramWebViewProvider, Object paramObject) {

                // Password changed, so the user is logged out through Tools.logOut.
                Tools.logOut(WebPageModuleActivity.this);

            }
        });
        addHtml5EventListener(new Html5EventListener("to-login") {
            @Override
            public void onReceive(WebViewProvider paramWebViewProvider, Object paramObject) {

                WebPageModuleActivity.this.finish();
            }
        });
        addHtml5EventListener(new Html5EventListener("change-avatar") {
            @Override
            public void onReceive(WebViewProvider paramWebViewProvider, Object paramObject) {

                String resultt = paramObject.toString();
                try {
                    JSONObject json = new JSONObject(resultt);
                    // setResult is reached only when the payload parses and has an avatar field;
                    // otherwise the exception leaves the result unchanged. The screen stays open
                    // either way.
                    String avatar = json.getString("avatar");

                    WebPageModuleActivity.this.setResult(Activity.RESULT_OK);
                } catch (JSONException e) {
                    e.printStackTrace();
                }


            }
        });
        addHtml5EventListener(new Html5EventListener("telphone") {
            @Override
            public void onReceive(WebViewProvider paramWebViewProvider, Object paramObject) {

                // Here the payload is the plain number string, unlike "to-phone", which wraps it
                // in JSON.
                phone = paramObject.toString();
                call(phone);
            }
        });
        addHtml5EventListener(new Html5EventListener("to-sms") {
            @Override
            public void onReceive(WebViewProvider paramWebViewProvider, Object paramObject) {

                // Stored before the permission request because onSucceed later calls sendSms,
                // which parses this field.
                sms = paramObject.toString();
                if (Build.VERSION.SDK_INT < 23) {
                    sendSms();

                } else {
                    // The grant or denial arrives through onRequestPermissionsResult, which
                    // forwards to AndPermission and then onSucceed or onFailed with SMS_CODE.
                    AndPermission.with(WebPageModuleActivity.this).requestCode(SMS_CODE)
                            .permission(Manifest.permission.SEND_SMS)
                            .rationale(new RationaleListener() {
                                @Override
                                public void showRequestPermissionRationale(int i, Rationale rationale) {
                                    AndPermission.rationaleDialog(WebPageModuleActivity.this, rationale).show();
                                }
                            }).send();

                }
            }
        });
        addHtml5EventListener(new Html5EventListener("to-phone") {
            @Override
            public void onReceive(WebViewProvider paramWebViewProvider, Object paramObject) {

                String result = paramObject.toString();

                try {
                    JSONObject json = new JSONObject(result);
                    // Reads the phone field of the JSON payload; a missing field skips the call.
                    phone = json.getString("phone");

                    call(phone);
                } catch (JSONException e) {
                    e.printStackTrace();
                }


            }
        });

        addHtml5EventListener(new Html5EventListener("card-add") {
            @Override
            public void onReceive(WebViewProvider paramWebViewProvider, Object paramObject) {

                String result = paramObject.toString();

                try {
                    JSONObject json = new JSONObject(result);
                    String number = json.getString("number");
                    String bankId = json.getString("bankId");

                    // Returns the card number and bank id to the calling screen as result extras,
                    // then closes.
                    Intent intent = new Intent();
                    intent.putExtra("number", number);
                    intent.putExtra("bankId", bankId);
                    setResult(Activity.RESULT_OK, intent);
                    finish();

                } catch (JSONException e) {
                    e.printStackTrace();
                }


            }
        });
        addHtml5EventListener(new Html5EventListener("scan-card") {
            @Override
            public void onReceive(WebViewProvider paramWebViewProvider, Object paramObject) {


                // Below API 23 the camera permission is granted at install, so the scanner opens
                // straight away with code 4.
                if (Build.VERSION.SDK_INT < 23) {
                    Intent intents = new Intent(WebPageModuleActivity.this, ScanBankActivity.class);
                    intents.putExtra("code", 4);
                    startActivityForResult(intents, MY_SCAN_REQUEST_CODE);
                } else {
                    AndPermission.with(WebPageModuleActivity.this).requestCode(CAMERA_CODE)
                            .permission(Manifest.permission.CAMERA)
                            .rationale(new RationaleListener() {
                                @Override
                                public void showRequestPermissionRationale(int i, Rationale rationale) {
                                    AndPermission.rationaleDialog(WebPageModuleActivity.this, rationale).show();
                                }
                            }).send();

                }

            }
        });
        addHtml5EventListener(new Html5EventListener("sendSMS") {
            @Override
            public void onReceive(WebViewProvider paramWebViewProvider, Object paramObject) {

                String result = paramObject.toString();

                try {
                    JSONObject json = new JSONObject(result);
                    String mobile = json.getString("mobile");
                    int type = json.getInt("type");
                    int repeat = json.getInt("repeat");

                    // Hashes the mobile twice with a fixed suffix; from the 32-character hex
                    // digest, substring(1, 5) takes indexes 1 to 4 and substring(26, 30) takes 26
                    // to 29, giving an 8-character token in upper case.
                    String plum_mobile = MD5Util.md5(MD5Util.md5(mobile) + "xinpai");
                    String str1 = plum_mobile.substring(1, 5);
                    String str2 = plum_mobile.substring(plum_mobile.length() - 6, plum_mobile.length() - 2);
                    String str = str1 + str2;
                    String token = str.toUpperCase();

                    // type and repeat come from the page as ints; senSMS adds a sign parameter
                    // before sending.
                    String url = Constants.SENDMSM + "&mobile=" + mobile + "&token=" + token + "&type=" + type + "&repeat=" + repeat;

                    senSMS(url);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

        });
        addHtml5EventListener(new Html5EventListener("cardClick") {
            @Override
            public void onReceive(WebViewProvider paramWebViewProvider, Object paramObject) {

                String result = paramObject.toString();
                try {
                    JSONObject json = new JSONObject(result);
                    // Opens the given url with its title in a separate WebviewActivity; this
                    // screen stays open.
                    String url = json.getString("url");
                    String title = json.getString("title");

                    Intent intent = new Intent(
                            WebPageModuleActivity.this,
                            WebviewActivity.class);
                    intent.putExtra("url", url);
                    intent.putExtra("title", title);
                    startActivity(intent);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
        addHtml5EventListener(new Html5EventListener("send-sms-friend") {
            @Override
            public void onReceive(WebViewProvider paramWebViewProvider, Object paramObject) {

                // Cleared for each new invite so the receiver reports this send once.
                isSend = false;
                friends_sms = paramObject.toString();
                if (Build.VERSION.SDK_INT < 23) {
                    inviteSms();

                } else {
                    AndPermission.with(WebPageModuleActivity.this).requestCode(SMS_FRIENDS_CODE)
                            .permission(Manifest.permission.SEND_SMS)
                            .rationale(new RationaleListener() {
                                @Override
                                public void showRequestPermissionRationale(int i, Rationale rationale) {
                                    AndPermission.rationaleDialog(WebPageModuleActivity.this, rationale).show();
                                }
                            }).send();

                }
            }


        });

    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // AndPermission checks the results and calls onSucceed or onFailed on this listener with
        // the same request code.
        AndPermission.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onSucceed(int requestCode, List<String> grantPermissions) {
        // Each branch resumes the action whose page event asked for the permission.
        switch (requestCode) {
            case SMS_CODE:
                sendSms();
                break;
            case CAMERA_CODE:
                Intent intents = new Intent(WebPageModuleActivity.this, ScanBankActivity.class);
                intents.putExtra("code", 4);
                startActivityForResult(intents, MY_SCAN_REQUEST_CODE);
                break;
            case SMS_FRIENDS_CODE:
                inviteSms();
                break;
        }
    }

    /**
     * 邀请好友短信
     */
    private void inviteSms() {
        // An empty payload sends nothing. If parsing fails, the fields keep their earlier values
        // and senfMsm still runs with them.
        if (!friends_sms.equals("")){
            try {
                JSONObject json = new JSONObject(friends_sms);
                sendNum = json.getString("phone");
                id = json.getString("id");
                strMessage = json.getString("content");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            senfMsm();
        }


    }

    /**
     * 发送短信
     */
    private void sendSms() {


        try {
            // Five fields are required; any missing one aborts the whole method with no message
            // composed.
            JSONObject json = new JSONObject(sms);
            String move = json.getString("move");
            String mphone = json.getString("mphone");
            String unicom = json.getString("unicom");
            String uphone = json.getString("uphone");
            String telecom = json.getString("telecom");

            TelephonyManager telManager = (TelephonyManager) getSystemService(
                    TELEPHONY_SERVICE);
            // The SIM operator code picks which number and body pair is used; any code not listed
            // does nothing.
            String operator = telManager.getSimOperator();

            if (operator != null) {

                // 中国移动

                if (operator.equals("46000") || operator.equals("46002")
                        || operator.equals("46007")) {

                    // A number that fails isGlobalPhoneNumber silently skips composing.
                    if (PhoneNumberUtils.isGlobalPhoneNumber(mphone)) {
                        // ACTION_SENDTO opens the messaging app with the text prefilled; the user
                        // sends it, so no message leaves from here.
                        Intent intent = new Intent(Intent.ACTION_SENDTO,
                                Uri.parse("smsto:" + mphone));
                        intent.putExtra("sms_body", move);
                        startActivity(intent);
                    }
                }

                // 中国联通
                else if (operator.equals("46001")) {

                    if (PhoneNumberUtils.isGlobalPhoneNumber(uphone)) {
                        Intent intent = new Intent(Intent.ACTION_SENDTO,
                                Uri.parse("smsto:" + uphone));
                        intent.putExtra("sms_body", unicom);
                        startActivity(intent);
                    }
                }

                // 中国电信

                 else if (operator.equals("46003") || operator.equals("46011")) {

                    if (PhoneNumberUtils.isGlobalPhoneNumber(mphone)) {
                        Intent intent = new Intent(Intent.ACTION_SENDTO,
                                Uri.parse("smsto:" + mphone));
                        intent.putExtra("sms_body", telecom);
                        startActivity(intent);
                    }

                }


            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onFailed(int requestCode, List<String> deniedPermissions) {
        // A toast names which permission failed.
        switch (requestCode) {
            case SMS_CODE:
                Toast.makeText(this, "获取短信权限失败", Toast.LENGTH_SHORT).show();
                break;
            case CAMERA_CODE:
                Toast.makeText(this, "获取相机权限失败", Toast.LENGTH_SHORT).show();
                break;
            case SMS_FRIENDS_CODE:
                Toast.makeText(this, "获取短信权限失败", Toast.LENGTH_SHORT).show();
                break;
        }

        // Only when the user chose never to be asked again is the settings dialog offered.
        if (AndPermission.hasAlwaysDeniedPermission(this, deniedPermissions)) {
            AndPermission.defaultSettingDialog(this, REQUEST_CODE_SETTING).show();
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == MY_SCAN_REQUEST_CODE) {

            // data is null when the scanner returns without an intent, and then the page gets
            // nothing.
            if (data != null) {
                //获得扫描之后的解析集合
                char[] StringR = data.getCharArrayExtra("StringR");
                String str = "";
                // Keeps only digit characters; for example, scanned characters 6, 2, space, 2, x
                // give "622".
                for (int i = 0; i < StringR.length; i++) {
                    String s = String.valueOf(StringR[i]);
                    if (isNumeric(s)) {
                        str = str + StringR[i];
                    }
                }

                // The value holds only digits, so it can be placed in the JSON text without
                // escaping; the page receives it as the "scancard" event.
                String str2 = "{\"value\":" + "\"" + str + "\"" + "}";
                try {
                    JSONObject json = new JSONObject(str2);
                    sendEventToHtml5("scancard", json);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else if (requestCode == SHOUKUAN) {
            // Only RESULT_OK from the payment screen closes this one too.
            if (resultCode == Activity.RESULT_OK) {
               finish();
            }
        }
    }

    /**
     * 判断是否是数字
     */
    public boolean isNumeric(String str) {
        // "[0-9]*" also matches an empty string, but each call passes a single character, so it is
        // true only for the digits 0 to 9.
        Pattern pattern = Pattern.compile("[0-9]*");
        Matcher isNum = pattern.matcher(str);
        if (isNum.matches()) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * 使用系统拨打电话
     */
    private void call(String phone) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_DIAL);
        // NEW_TASK lets the dialer start in its own task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // ACTION_DIAL fills the number into the dialer without placing the call, so no call
        // permission is needed.
        intent.setData(Uri.parse("tel:" + phone));
        startActivity(intent);

    }

    /**
     * Message code shared by the pay thread and mHandler.
     */
    private static final int SDK_PAY_FLAG = 1;

    /**
     * Request code for ShouKuanActivity, checked in onActivityResult.
     */
    private static final int SHOUKUAN = 120;

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @SuppressWarnings("unused")
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    String resultStatus = "";
                    @SuppressWarnings("unchecked")
                    Map<String, String> rawResult = (Map<String, String>) msg.obj;
                    // Scans the result map for resultStatus; if the key is absent it stays empty
                    // and the payment counts as failed.
                    for (String key : rawResult.keySet()) {
                        if (TextUtils.equals(key, "resultStatus")) {
                            resultStatus = rawResult.get(key);
                        } else if (TextUtils.equals(key, "result")) {
                            String resultInfo = rawResult.get(key);
                        } else if (TextUtils.equals(key, "memo")) {
                            String memo = rawResult.get(key);
                        }
                    }
                    // resultStatus 为9000则代表支付成功
                    if (resultStatus.equals("9000")) {
                        Toast.makeText(WebPageModuleActivity.this, "支付成功", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(WebPageModuleActivity.this, "支付失败", Toast.LENGTH_SHORT).show();
                    }

                    // The page is told after every attempt, whether it succeeded or failed, and
                    // can then check the order itself.
                    sendEventToHtml5("paysuccess" ,null);
                    break;
                }
            }
        }
    };


    /**
     * 广播接收者
     */
    public class MyServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try{
                // getResultCode gives the status of the send or delivery; only RESULT_OK is acted
                // on, and failure codes are ignored.
                switch (getResultCode())
                {
                    case Activity.RESULT_OK:
                        if (!isSend) {
                            // Set before anything else so the second broadcast for the same
                            // message does not repeat the event and dialog.
                            isSend = true;

                            try {
                                JSONObject json = new JSONObject();
                                json.put("id", id);
                                sendEventToHtml5("send-sms-friend-success" ,json);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }


                            // The dialog shows once per invite, whichever of the two broadcasts
                            // arrives first.
                            AlertDialog.Builder builder = new AlertDialog.Builder(WebPageModuleActivity.this);
                            builder.setMessage("短信发送成功").create().show();
                        }
                        break;

                }

            }
            catch(Exception e){e.getStackTrace();}

        }
    }

    private void senSMS(String url) {
        // The sign is computed over the full url with its query and then appended as the last
        // parameter.
        String sign = MD5Util.getSign(url);
        final String url2 =  url+"&sign=" + sign;


        StringRequest request = new StringRequest(Request.Method.GET,
                url2, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                try {
                    JSONObject json = new JSONObject(response);
                    // ec 200 forwards the data object to the page, ec 400 forwards only the em
                    // message, and any other code sends nothing.
                    if (json.getInt("ec")==200){
                        JSONObject data = json.getJSONObject("data");

                        sendEventToHtml5("SendSMSResult" ,data);
                    }else if (json.getInt("ec")==400){
                        String em = json.getString("em");
                        JSONObject json2 = new JSONObject();
                        json2.put("em", em);
                        sendEventToHtml5("SendSMSResult" ,json2);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {

                // On network failure only a toast appears; the page gets no SendSMSResult event.
                Toast.makeText(getApplicationContext(), "请检查网络", Toast.LENGTH_SHORT).show();


            }
        });
        // 20-second timeout, one retry and a backoff multiplier of 1, so the retry keeps the same
        // timeout.
        request.setRetryPolicy(new DefaultRetryPolicy(20000, 1, 1.0f));
        queue.add(request);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both receivers are registered together in onCreate, so both are unregistered together.
        if (mReceiver01 != null && mReceiver02 != null) {
            this.unregisterReceiver(mReceiver01);
            this.unregisterReceiver(mReceiver02);
        }
    }

    /**
     * 确认后发送邀请短信
     */
    private void senfMsm() {
        // An empty recipient, including one from a payload that failed to parse, means no dialog
        // and no message.
        if (!sendNum.equals("")){
            SmsManager smsManager = SmsManager.getDefault();
            Intent itSend = new Intent(SMS_SEND_ACTIOIN);
            // The current time cut to int is used as the request code, and FLAG_UPDATE_CURRENT
            // lets a matching pending intent take the new extras.
            PendingIntent mSendPI =
                    PendingIntent.getBroadcast(getApplicationContext(),
                            (int) System.currentTimeMillis(), itSend,
                            PendingIntent.FLAG_UPDATE_CURRENT);
            Intent itDeliver = new Intent(SMS_DELIVERED_ACTION);
            // The delivery intent uses its own action, so it stays separate from the send intent
            // even with the same request code.
            PendingIntent mDeliverPI =
                    PendingIntent.getBroadcast(getApplicationContext(),
                            (int) System.currentTimeMillis(), itDeliver,
                            PendingIntent.FLAG_UPDATE_CURRENT);


            // Copied when the dialog is built so a later event changing the fields does not alter
            // the message the user confirmed.
            final String number = sendNum;
            final String message = strMessage;

            AlertDialog.Builder builder = new AlertDialog.Builder(WebPageModuleActivity.this);
            builder.setTitle("提示");

            // Shows the recipient and full text so the user sees exactly what will be sent.
            builder.setMessage("您确定给对方发送邀请短信吗？如确定，对方将收到" + getString(R.string.app_name) + "的注册地址"
                    + "\n\n收件人：" + number + "\n内容：" + message);
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int i) {
                    // The message leaves only after the user confirms; its status comes back
                    // through the two broadcast actions to MyServiceReceiver.
                    smsManager.sendTextMessage(number, null, message, mSendPI, mDeliverPI);
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int i) {
                    // Cancelling sends nothing, and isSend stays false.
                    dialog.dismiss();
                }
            });
            builder.create().show();
        }

    }


}
