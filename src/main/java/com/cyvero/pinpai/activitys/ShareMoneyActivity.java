/*
 * Shows the signed-in user's earnings, and lets them withdraw to a bank card, share a link through
 * WeChat or QQ, or view a QR code page. onCreate reads both app ids from preferences, sets up the
 * two share SDK clients, and loads session and auth from the local database. It then binds the
 * views and calls requestProfit. Each profit response fills the totals and stores codeImg and
 * shareInfo, which the share and QR popups read later. Withdrawal, login return and contacts
 * permission results all feed back into this activity through requestProfit or the permission
 * callbacks.
 */
package com.cyvero.pinpai.activitys;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.cyvero.pinpai.Constants;
import com.cyvero.pinpai.MyApplication;
import com.cyvero.pinpai.R;
import com.cyvero.pinpai.bean.ShareInfo;
import com.cyvero.pinpai.db.PersonDBManager;
import com.cyvero.pinpai.permission.AndPermission;
import com.cyvero.pinpai.permission.PermissionListener;
import com.cyvero.pinpai.permission.Rationale;
import com.cyvero.pinpai.permission.RationaleListener;
import com.cyvero.pinpai.utils.LoginManagerUtils;
import com.cyvero.pinpai.utils.MD5Util;
import com.cyvero.pinpai.utils.SPUtils;
import com.cyvero.pinpai.utils.StateBarTranslucentUtils;
import com.cyvero.pinpai.utils.Tools;
import com.cyvero.pinpai.views.RiseNumberTextView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 分享
 */
public class ShareMoneyActivity extends BaseActivity implements View.OnClickListener, PermissionListener {

    /**
     * The shared application request queue and database manager; every network call and session
     * lookup here goes through these two.
     */
    private RequestQueue queue = MyApplication.getQueue();
    private PersonDBManager manager = MyApplication.getManager();
    /**
     * Money pattern with two fixed decimals, so 3.5 prints as "3.50" and 0.456 as "0.46".
     */
    private DecimalFormat df = new DecimalFormat("##0.00");
    private IWXAPI api;
    private Tencent mTencent;
    private BaseIUiListener listener = null;
    /**
     * Request code matched in onSucceed and onFailed to recognise the contacts permission result.
     */
    private static final int CONTACTS_CODE = 101;
    /**
     * Both stay empty or null until the first successful requestProfit; the QR row ignores taps
     * while shareInfo is null.
     */
    private String codeImg = "";private ShareInfo shareInfo = null;
    /**
     * An empty session means no login. Auth must be "2" before sharing is offered, and "0" is the
     * default when no person row exists. An empty app id hides that platform's share rows.
     */
    private String session, auth = "0", QQAPP_ID = "", WXAPP_ID = "";

    private ImageView top_back; private RelativeLayout rl_myperson, rl_fenrunList, rl_erweima, rl_contacts;
    private TextView tv_qudaoUsers, tv_qudaoProfit, tv_fenrunUsers, tv_fenrunProfit; private RiseNumberTextView tv_total; private Button btn_confirm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);
        StateBarTranslucentUtils.setStateBarTranslucent(this);
        QQAPP_ID = SPUtils.getStringValue(this, "QQAPP_ID");
        WXAPP_ID = SPUtils.getStringValue(this, "WXAPP_ID");
        // Both SDK clients are built from the stored ids even when an id is empty; showShare later
        // hides the rows for the missing platform.
        mTencent = Tencent.createInstance(QQAPP_ID, this);
        api = WXAPIFactory.createWXAPI(this, WXAPP_ID, true);
        api.registerApp(WXAPP_ID);
        listener = new BaseIUiListener();
        // The session comes from the stored login row, and auth is read only when both a login and
        // a person row exist.
        if (manager.findLogin() == null) {
            session = "";
        } else {
            session = manager.findLogin().getPlum_session_api();
            if (manager.findPerson() != null) {
                auth = manager.findPerson().getAuth();
            }
        }

        // initView must run before requestProfit, because the response handler writes straight
        // into the bound text views.
        initView();
        requestProfit();
    }
    /**
     * QQ share callbacks that ignore every outcome; onActivityResult still forwards results to the
     * SDK so it can deliver them here.
     */
    private class BaseIUiListener implements IUiListener {
        @Override public void onComplete(Object o) { }
        @Override public void onError(UiError uiError) { }
        @Override public void onCancel() { }
    }
    /**
     * Binds the layout views and routes every tappable one to this activity's onClick.
     */
    private void initView() {
        top_back = (ImageView) findViewById(R.id.top_back);

        rl_myperson = (RelativeLayout) findViewById(R.id.rl_myperson);
        rl_fenrunList = (RelativeLayout) findViewById(R.id.rl_fenrunList);
        rl_erweima = (RelativeLayout) findViewById(R.id.rl_erweima);
        rl_contacts = (RelativeLayout) findViewById(R.id.rl_contacts);

        tv_total = (RiseNumberTextView) findViewById(R.id.tv_total);
        // The animated total is styled in code: white text at size 28.
        tv_total.setTextcolor(Color.parseColor("#ffffff"));
        tv_total.setTextsize(28);
        tv_qudaoUsers = (TextView) findViewById(R.id.tv_qudaoUsers);
        tv_qudaoProfit = (TextView) findViewById(R.id.tv_qudaoProfit);
        tv_fenrunUsers = (TextView) findViewById(R.id.tv_fenrunUsers);
        tv_fenrunProfit = (TextView) findViewById(R.id.tv_fenrunProfit);
        btn_confirm = (Button) findViewById(R.id.btn_confirm);

        rl_myperson.setOnClickListener(this);
        rl_fenrunList.setOnClickListener(this);
        rl_erweima.setOnClickListener(this);
        rl_contacts.setOnClickListener(this);
        top_back.setOnClickListener(this);
        btn_confirm.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.top_back:
                finish();
            break;
            case R.id.btn_confirm:
                // Disabled before the dialog opens so a second tap cannot stack another
                // confirmation. Only the cancel button or a failed request re-enables it; after a
                // withdrawal is answered, it stays disabled for the rest of this screen's life.
                btn_confirm.setClickable(false);
                btn_confirm.setBackgroundResource(R.drawable.btn_shape_se);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("提示");
                builder.setMessage("确认提现到银行卡吗？");
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        withDraw();
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        btn_confirm.setClickable(true);
                        btn_confirm.setBackgroundResource(R.drawable.pop_selector);
                        dialog.dismiss();
                    }
                });
                builder.create().show();
                break;
            case R.id.rl_fenrunList:
                LoginManagerUtils.clickInto(this, "share-list");
                break;
            case R.id.rl_myperson:
                LoginManagerUtils.clickInto(this, "i-my-contacts");
                break;
            case R.id.rl_contacts:
                // Asks for WRITE_CONTACTS under CONTACTS_CODE. If the system wants a rationale,
                // the library's dialog is shown. The outcome comes back through
                // onRequestPermissionsResult to onSucceed or onFailed.
                AndPermission.with(this).requestCode(CONTACTS_CODE).permission(Manifest.permission.WRITE_CONTACTS)
                    .rationale(new RationaleListener() {
                        @Override
                        public void showRequestPermissionRationale(int requestCode, final Rationale rationale) {
                            AndPermission.rationaleDialog(ShareMoneyActivity.this, rationale).show();
                        }
                    }).send();
            break;
            case R.id.rl_erweima:
                // Three gates in order: logged in, then auth equal to "2", then profit data
                // loaded. Only then does a share path open.
                if (session.equals("")) {
                    // After a login, 190 reloads the session, auth and profit in onActivityResult.
                    startActivityForResult(new Intent(ShareMoneyActivity.this, LoginActivity.class), 190);
                } else {
                    // Any other auth value, including the default "0", only shows a toast asking
                    // for identity verification.
                    if (!auth.equals("2")) {
                        Toast.makeText(ShareMoneyActivity.this, "请实名认证", Toast.LENGTH_SHORT).show();
                    } else {
                        if (shareInfo != null) {
                            // With both app ids empty there is nothing to share, so the QR page
                            // opens directly. If only the WeChat id is set, for example, showShare
                            // shows the WeChat rows plus the QR row.
                            if (QQAPP_ID.equals("") && WXAPP_ID.equals("")) {
                                showmyCode();
                            } else {
                                showShare();
                            }
                        }
                    }
                }
            break;
        }
    }
    /**
     * Reached through AndPermission once the contacts permission is granted; it opens the friends
     * list page.
     */
    @Override
    public void onSucceed(int requestCode, List<String> grantPermissions) {
        switch (requestCode) {
            case CONTACTS_CODE:
                LoginManagerUtils.clickInto(this, "i-friendsList");
                break;
        }
    }

    /**
     * Shows a toast for the contacts code. For any request code, if a permission was denied with
     * "don't ask again", it offers the settings dialog under request code 111.
     */
    @Override
    public void onFailed(int requestCode, List<String> deniedPermissions) {
        switch (requestCode) {
            case CONTACTS_CODE:
                Toast.makeText(ShareMoneyActivity.this, "获取手机联系人权限失败", Toast.LENGTH_SHORT).show();
                break;
        }
        if (AndPermission.hasAlwaysDeniedPermission(this, deniedPermissions)) {
            AndPermission.defaultSettingDialog(this, 111).show();
        }
    }

    /**
     * Handles the login screen's result and passes every result on to the QQ SDK.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful return from the login screen reloads session and auth from the
        // database and refreshes the profit figures.
        if (requestCode == 190 && resultCode == RESULT_OK) {
            session = manager.findLogin().getPlum_session_api();
            auth = manager.findPerson().getAuth();
            requestProfit();
        }
        // Forwarded for every request code so QQ share results can reach the listener.
        mTencent.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Hands system permission results to AndPermission, which calls back onSucceed or onFailed on
     * this activity.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        AndPermission.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**提现*/
    public void withDraw() {
        // The URL is the endpoint plus the session. The signature is computed over that exact
        // string before "&sign=" is appended, so the order of these steps matters.
        String url = Constants.WITHDRAW + session;
        String sign = MD5Util.getSign(url);
        url += "&sign=" + sign;
        StringRequest request = new StringRequest(Request.Method.GET, url,
            new Response.Listener<String>() {
                @Override
                public void onResponse(String s) {
                    try {
                        JSONObject json = new JSONObject(s);
                        // ec 200 shows the server message and reloads the totals, 401 logs the
                        // user out, and any other code shows the "em" text.
                        int ec = json.getInt("ec");
                        if (ec == 200) {
                            JSONObject job = json.getJSONObject("data");
                            Toast.makeText(ShareMoneyActivity.this, job.getString("msg"), Toast.LENGTH_SHORT).show();
                            requestProfit();
                        } else if (ec == 401) {
                            Tools.logOut(ShareMoneyActivity.this);
                        } else {
                            Toast.makeText(ShareMoneyActivity.this, json.getString("em"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        // A malformed reply is only printed, and the confirm button is not
                        // re-enabled on this path.
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener(){
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // On a network failure the button is restored so the user can try again.
                btn_confirm.setClickable(true);
                btn_confirm.setBackgroundResource(R.drawable.pop_selector);
                Toast.makeText(ShareMoneyActivity.this, "请检查网络", Toast.LENGTH_SHORT).show();
            }
        });
        // 20000 ms timeout and no retry, so a slow withdrawal is not sent twice.
        request.setRetryPolicy(new DefaultRetryPolicy(20000, 0, 1.0f));
        queue.add(request);
    }

    /**收益*/
    public void requestProfit() {
        // Signed the same way as withDraw: endpoint plus session, then an MD5 sign over that
        // string appended as the last parameter.
        String url = Constants.PROFIT + session;
        String sign = MD5Util.getSign(url);
        url += "&sign=" + sign;
        StringRequest request = new StringRequest(Request.Method.GET, url,
            new Response.Listener<String>() {
                @Override
                public void onResponse(String s) {
                    try {
                        JSONObject json = new JSONObject(s);
                        int ec = json.getInt("ec");
                        // On ec 200 every listed key must be present; a missing key throws
                        // JSONException, which stops the update partway.
                        if (ec == 200) {
                            JSONObject job = json.getJSONObject("data");
                            String total = job.getString("total");
                            String userTotal = job.getString("userTotal");
                            String profitTotal = job.getString("profitTotal");
                            String bonusNum = job.getString("bonusNum");
                            String bonusProfit = job.getString("bonusProfit");
                            JSONObject share = job.getJSONObject("share");
                            // codeImg is stored before shareInfo. Because the QR path needs
                            // shareInfo to be non-null, codeImg is already set whenever showmyCode
                            // runs.
                            codeImg = share.getString("codeImg");
                            Gson gson = new Gson();
                            // Gson maps the "share" object onto ShareInfo, which supplies the
                            // title, content, url and image path used by the share methods.
                            shareInfo = gson.fromJson(share.toString(), ShareInfo.class);
                            // The raw total is written first, then either animated or replaced by
                            // the formatted value below.
                            tv_total.setText(total);
                            tv_qudaoUsers.setText("用户分润(" + userTotal + "人)");
                            // Counts appear inside the labels; amounts are reformatted, so "12.5"
                            // shows as "12.50".
                            tv_qudaoProfit.setText(df.format(Double.parseDouble(profitTotal)));
                            tv_fenrunUsers.setText("系统分润(" + bonusNum + "人)");
                            tv_fenrunProfit.setText(df.format(Double.parseDouble(bonusProfit)));

                            // The stored "totalScroll" flag allows a single count-up animation. It
                            // is cleared before starting, so later loads show plain formatted
                            // text. For example, with the flag set and total "88.8", the view
                            // counts up to 88.8 over 1000 ms.
                            if (SPUtils.getBooleanValue(ShareMoneyActivity.this, "totalScroll")) {
                                SPUtils.setBooleanValue(ShareMoneyActivity.this, "totalScroll", false);
                                tv_total.withNumber(Float.parseFloat(total));
                                tv_total.setDuration(1000L);
                                tv_total.start();
                            } else {
                                tv_total.setText(df.format(Double.parseDouble(total)));
                            }
                        } else if (ec == 401) {
                            Tools.logOut(ShareMoneyActivity.this);
                        } else {
                            Toast.makeText(getApplicationContext(), json.getString("em"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener(){
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Toast.makeText(getApplicationContext(), "请检查网络", Toast.LENGTH_SHORT).show();
            }
        });
        // Unlike withdrawal, this read allows one retry within the same 20000 ms timeout.
        request.setRetryPolicy(new DefaultRetryPolicy(20000, 1, 1.0f));
        queue.add(request);
    }

    /**微信分享*/
    private void wechatShare(int flag) {
        // Sends the link as a WeChat webpage message. Flag 0 goes to a chat; any other value, as
        // showShare passes 1, goes to the timeline.
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = shareInfo.getUrl();
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = shareInfo.getTitle();
        msg.description = shareInfo.getContent();
        // The thumbnail always comes from the app's own share_logo resource, not from the server's
        // image path.
        Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.mipmap.share_logo);
        msg.setThumbImage(thumb);
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The current time in milliseconds serves as the transaction tag that identifies this
        // request.
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        req.scene = flag == 0 ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
        api.sendReq(req);
    }
    /** QQ分享 */
    public void qqShare() {
        // Shares a link-type message to QQ with req_type 1; title and targetUrl are marked as
        // required.
        Bundle params = new Bundle();
        params.putInt("req_type", 1);
        params.putString("title", shareInfo.getTitle());//必填
        params.putString("summary", shareInfo.getContent());
        params.putString("targetUrl", shareInfo.getUrl());//必填
        params.putString("imageUrl", shareInfo.getImgPath());
        params.putString("appName", getString(R.string.app_name));
        mTencent.shareToQQ(this, params, listener);
    }
    /** QQ空间分享 */
    public void qqzoneShare() {
        // Same as qqShare, but the Qzone call takes imageUrl as a list, here holding a single
        // path.
        Bundle params = new Bundle();
        params.putInt("req_type", 1);
        params.putString("title", shareInfo.getTitle());//必填
        params.putString("summary", shareInfo.getContent());
        params.putString("targetUrl", shareInfo.getUrl());//必填
        ArrayList<String> imageUrls = new ArrayList<String>();
        imageUrls.add(shareInfo.getImgPath());
        params.putStringArrayList("imageUrl", imageUrls);
        params.putString("appName", getString(R.string.app_name));
        mTencent.shareToQzone(this, params , listener);
    }

    /**分享*/
    private void showShare() {
        // Builds a full-screen popup that takes focus. Each share row closes it before starting
        // its share, and any platform without an app id has its rows hidden.
        View view = LayoutInflater.from(this).inflate(R.layout.pop_share, null);
        LinearLayout ll_wxfriends = (LinearLayout) view.findViewById(R.id.ll_wxfriends);
        LinearLayout ll_wxfriendsZone = (LinearLayout) view.findViewById(R.id.ll_wxfriendsZone);
        LinearLayout ll_qqfriendsZone = (LinearLayout) view.findViewById(R.id.ll_qqfriendsZone);
        LinearLayout ll_qqfriends = (LinearLayout) view.findViewById(R.id.ll_qqfriends);
        LinearLayout ll_myEwm = (LinearLayout) view.findViewById(R.id.ll_myEwm);
        TextView tv_back = (TextView) view.findViewById(R.id.tv_back);

        final PopupWindow popupWindow = new PopupWindow(view,
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupWindow.setTouchable(true);

        // The popup gets a background drawable. The interceptor returns false, so touches are not
        // consumed and the popup handles them normally.
        popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_selector));
        popupWindow.setTouchInterceptor(new View.OnTouchListener() {//点击以外的地方消失
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });
        tv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
            }
        });
        // An empty WeChat id hides both WeChat rows; an empty QQ id below hides both QQ rows.
        if (WXAPP_ID.equals("")) {
            ll_wxfriends.setVisibility(View.GONE);
            ll_wxfriendsZone.setVisibility(View.GONE);
        }
        if (QQAPP_ID.equals("")) {
            ll_qqfriendsZone.setVisibility(View.GONE);
            ll_qqfriends.setVisibility(View.GONE);
        }
        ll_wxfriends.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
                wechatShare(0);
            }
        });
        ll_wxfriendsZone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
                wechatShare(1);
            }
        });
        ll_qqfriends.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
                qqShare();
            }
        });
        ll_qqfriendsZone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
                qqzoneShare();
            }
        });
        // The QR row stays visible in all cases and switches to the QR page.
        ll_myEwm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
                showmyCode();
            }
        });
        // The popup is centred on the screen using the inflated view as its anchor.
        popupWindow.showAtLocation(view, Gravity.CENTER, 0, 0);
    }


    /**我的二维码*/
    private void showmyCode(){
        // Shows the QR page from codeImg in a WebView inside a full-screen popup that takes focus.
        View view = LayoutInflater.from(this).inflate(R.layout.pop_code, null);
        WebView wv_webview = (WebView) view.findViewById(R.id.wb_qr);
        TextView tv_back1 = (TextView) view.findViewById(R.id.tv_back1);
        TextView tv_back2 = (TextView) view.findViewById(R.id.tv_back2);

        final PopupWindow popupWindow = new PopupWindow(view,
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupWindow.setTouchable(true);

        popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_selector));
        popupWindow.setTouchInterceptor(new View.OnTouchListener() {//点击以外的地方消失
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });

        // Wide viewport plus overview mode fit the page to the popup width. Zoom support is turned
        // off even though built-in zoom controls are enabled.
        wv_webview.getSettings().setAllowFileAccess(true); //设置可以访问文件
        wv_webview.getSettings().setUseWideViewPort(true);
        wv_webview.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        wv_webview.getSettings().setLoadWithOverviewMode(true);
        wv_webview.setWebViewClient(new WebViewClient());
        wv_webview.setWebChromeClient(new WebChromeClient());
        wv_webview.getSettings().setSupportZoom(false);
        wv_webview.getSettings().setBuiltInZoomControls(true);
        wv_webview.getSettings().setDomStorageEnabled(true);
        // The page loads from the address saved by the last successful requestProfit.
        wv_webview.loadUrl(codeImg);

        // Both back views only close the popup.
        tv_back1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
            }
        });
        tv_back2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
            }
        });
        popupWindow.showAtLocation(view, Gravity.CENTER, 0, 0);
    }

}
