/*
 * Hosts a WebView page whose address arrives as the "url" intent extra and lets the user share it
 * to WeChat or QQ. onCreate builds the first address from that extra plus the stored login
 * session, sets up the Tencent and WeChat share APIs, and initView configures the WebView and
 * loads it. As pages load, webViewClient tracks the current link in mainUrl, MyWebChromeClient
 * tracks the page title, and InJavaScriptLocalObj records the first image URL. onPageFinished
 * decides whether the share button shows, either directly for news pages or through
 * requestLoveShare for the love page, which may fill shareInfo. The share methods prefer shareInfo
 * when it is set and otherwise fall back to title, mainUrl and mainIcon.
 */
package com.cyvero.pinpai.activitys;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.tencent.connect.share.QQShare;
import com.tencent.connect.share.QzoneShare;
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
import com.cyvero.pinpai.utils.MD5Util;
import com.cyvero.pinpai.utils.SPUtils;
import com.cyvero.pinpai.utils.Tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WebviewServiceActivity extends BaseActivity {
    private WebView wv_webview;
    private ImageView top_back;
    private TextView top_title, top_right;
    /**
     * title is the latest page title from onReceivedTitle, and mainIcon is the first image URL
     * reported by page script; both stay "" until a page supplies them and feed the fallback share
     * content.
     */
    private String url, title = "", mainIcon = "";
    private ProgressBar pb_progress;
    private Tencent mTencent;
    private BaseIUiListener listener = null;
    /**
     * mainUrl is the link shared when no server share info exists; it starts as the bare intent
     * URL and is replaced by each http link the WebView follows. session is "" when no login
     * record exists.
     */
    private String mainUrl = "", session = "";
    private IWXAPI api;
    /**
     * Cleared on every finished page and only refilled by a successful love-share response, so
     * share content never carries over from an earlier page.
     */
    private ShareInfo shareInfo = null;
    private RequestQueue queue = MyApplication.getQueue();
    private PersonDBManager manager = MyApplication.getManager();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview_news);
        // With no login the session stays empty, and the URL then carries "plum_session_api=&".
        if (manager.findLogin() != null) {
            session = manager.findLogin().getPlum_session_api();
        } else {
            session = "";
        }
        url = getIntent().getStringExtra("url") + "?plum_session_api=" + session + "&" + Constants.VERSIONPLA;
        mainUrl = getIntent().getStringExtra("url");
        // Both share APIs take their app IDs from SPUtils, so those values must already be stored
        // before this screen opens.
        mTencent = Tencent.createInstance(SPUtils.getStringValue(WebviewServiceActivity.this, "QQAPP_ID"), WebviewServiceActivity.this);
        api = WXAPIFactory.createWXAPI(WebviewServiceActivity.this, SPUtils.getStringValue(WebviewServiceActivity.this, "WXAPP_ID"), true);
        api.registerApp(SPUtils.getStringValue(WebviewServiceActivity.this, "WXAPP_ID"));
        // A single listener instance is passed to both QQ share calls; results reach it through
        // onActivityResult.
        listener = new BaseIUiListener();
        initView();
    }

    private void initView() {
        top_title = (TextView) findViewById(R.id.top_title);
        // This local only sets the header text; the field title used for sharing comes later from
        // the page's own title.
        String title = getIntent().getStringExtra("title");
        top_title.setText(title);
        top_back = (ImageView) findViewById(R.id.top_back);
        top_right = (TextView) findViewById(R.id.top_right);

        pb_progress = (ProgressBar) findViewById(R.id.pb_progress);
        wv_webview = (WebView) findViewById(R.id.wv_webview);
        // Registers the bridge under "local_obj", the name that the javascript: call in
        // onPageFinished uses to report the first image.
        wv_webview.addJavascriptInterface(new InJavaScriptLocalObj(), "local_obj");
        wv_webview.getSettings().setAllowFileAccess(true);
        wv_webview.getSettings().setJavaScriptEnabled(true);
        wv_webview.getSettings().setUseWideViewPort(true);
        wv_webview.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        wv_webview.getSettings().setLoadWithOverviewMode(true);
        wv_webview.getSettings().setBlockNetworkImage(false);
        wv_webview.requestFocus();
        wv_webview.setWebViewClient(new webViewClient());
        wv_webview.setWebChromeClient(new MyWebChromeClient());
        wv_webview.getSettings().setSupportZoom(true);
        wv_webview.getSettings().setBuiltInZoomControls(true);
        wv_webview.getSettings().setDomStorageEnabled(true);
        // https 页面不加载 http 内容
        if (Build.VERSION.SDK_INT >= 21) {
            // setMixedContentMode exists only from API 21, so older versions keep the WebView
            // default.
            wv_webview.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        wv_webview.loadUrl(url);

        top_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The header back arrow and the hardware back key share the same rule: step back
                // through WebView history first and close the screen only when no history is left.
                if (wv_webview.canGoBack()) {
                    wv_webview.goBack();
                } else {
                    finish();
                }
            }
        });
        top_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showShare();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean flag = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (wv_webview.canGoBack()) {
                wv_webview.goBack();
            } else {
                finish();
            }
            // Back is always consumed here, so the base class never handles it.
            flag = true;
        } else {
            flag = super.onKeyDown(keyCode, event);
        }
        return flag;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards results to the Tencent SDK so QQ share outcomes reach BaseIUiListener.
        mTencent.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Routes link clicks and reacts to finished pages and certificate errors for the single
     * WebView.
     */
    class webViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // 支付链接交给外部客户端处理，http 链接带 Referer 在本页加载
            if (!url.startsWith("alipays:") && !url.startsWith("alipay") && !url.startsWith("weixin://wap/pay?")) {
                // Returning true below means the WebView never navigates on its own. http and
                // https links are reloaded by hand with the Referer header, and links that are
                // neither payment nor http are dropped.
                if (url.startsWith("http") || url.startsWith("https")) {
                    // Each followed link becomes the fallback share target.
                    mainUrl = url;
                    //这里防盗链（通过Referer）
                    String referer = "http://referer.example";
                    Map<String, String> extraHeaders = new HashMap<String, String>();
                    extraHeaders.put("Referer", referer);
                    view.loadUrl(url, extraHeaders);
                }
            } else {
                try {
                    // Payment links open in an external app through ACTION_VIEW; if no app can
                    // take the intent, startActivity throws and a toast names the missing client.
                    Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
                    startActivity(intent);
                } catch (Exception e) {
                    if (url.startsWith("alipays:") || url.startsWith("alipay")) {
                        Toast.makeText(WebviewServiceActivity.this.getApplicationContext(), "未安装支付宝客户端", Toast.LENGTH_SHORT).show();
                    } else if (url.startsWith("weixin://wap/pay?")) {
                        Toast.makeText(WebviewServiceActivity.this.getApplicationContext(), "未安装微信客户端", Toast.LENGTH_SHORT).show();
                    }
                }
            }
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            shareInfo = null;
            // 新闻详情
            if (url.contains("/article/newsDetail")) {
                top_right.setText("分享　");
                top_right.setVisibility(View.VISIBLE);
            } else if (url.contains("/love/index")) {
                requestLoveShare();
            } else {
                top_right.setVisibility(View.GONE);
            }

            // Runs script in the page that passes the first img element's src to showSource. If
            // the page has no img, the script throws, showSource is never called and mainIcon
            // keeps its previous value.
            view.loadUrl("javascript:window.local_obj.showSource(" + "document.getElementsByTagName('img')[0].src);");

            url = url + "?plum_session_api=" + session;
            super.onPageFinished(view, url);
        }

        /**
         * @param view          The WebView that is initiating the callback.
         * @param handler       An SslErrorHandler object that will handle the user's response.
         * @param error         The SSL error object.
         */
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // 证书校验失败时不加载
            handler.cancel();
        }
    }

    /**
     * Drives the progress bar and records the title used for sharing.
     */
    class MyWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // At 100 the bar hides. At 45 it is shown again if it was hidden and set to 45, so
            // each new load brings it back.
            if (newProgress == 100) {
                pb_progress.setVisibility(View.GONE);
            } else {
                if (View.GONE == pb_progress.getVisibility()) {
                    pb_progress.setVisibility(View.VISIBLE);
                }
                pb_progress.setProgress(newProgress);
            }
            super.onProgressChanged(view, newProgress);
        }

        @Override
        public void onReceivedTitle(WebView view, String newTitle) {
            title = newTitle;
            super.onReceivedTitle(view, newTitle);
        }
    }

    /**
     * Its methods are called by page script through the "local_obj" name. WebView runs them on its
     * own background thread, not the UI thread.
     */
    public class InJavaScriptLocalObj {
        @JavascriptInterface
        public void showSource(final String html) {
            mainIcon = html;
        }
    }

    /**
     * 爱心分享信息获取
     */
    public void requestLoveShare() {
        // The session is appended to the LOVESHARE address, and the MD5Util signature of that
        // whole string is added as "&sign=".
        String url = Constants.LOVESHARE + session;
        String sign = MD5Util.getSign(url);
        url = url + "&sign=" + sign;

        StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                try {
                    JSONObject jsonObjectMain = new JSONObject(s);
                    int ec = jsonObjectMain.getInt("ec");
                    // Only ec 200 with data.open equal to 1 shows the button and fills shareInfo;
                    // open with any other value hides it, 401 logs the user out, and other codes
                    // change nothing.
                    if (ec == 200) {
                        JSONObject jsonObject1 = jsonObjectMain.getJSONObject("data");
                        int open = jsonObject1.getInt("open");
                        if (open == 1) {
                            top_right.setText("分享　");
                            top_right.setVisibility(View.VISIBLE);
                            shareInfo = new ShareInfo();
                            shareInfo.setTitle(jsonObject1.getString("title"));
                            shareInfo.setImgPath(jsonObject1.getString("img"));
                            shareInfo.setUrl(jsonObject1.getString("url"));
                            shareInfo.setContent(jsonObject1.getString("content"));
                        } else {
                            top_right.setVisibility(View.GONE);
                        }
                    } else if (ec == 401) {
                        Tools.logOut(WebviewServiceActivity.this);
                    }
                } catch (JSONException e) {
                    // A missing or wrongly typed field lands here, leaving the button and
                    // shareInfo as they were before the request.
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Toast.makeText(WebviewServiceActivity.this.getApplicationContext(), "请检查网络", Toast.LENGTH_SHORT).show();
            }
        });
        // 20000 ms timeout with one retry; Volley adds timeout times the 1.0 multiplier, so the
        // retry waits 40000 ms.
        request.setRetryPolicy(new DefaultRetryPolicy(20000, 1, 1.0f));
        queue.add(request);
    }

    /**
     * 分享对话框
     */
    private void showShare() {
        LayoutInflater inflater = LayoutInflater.from(this);
        View v = inflater.inflate(R.layout.pop_share, null);
        LinearLayout ll_wxfriends = (LinearLayout) v.findViewById(R.id.ll_wxfriends);
        LinearLayout ll_wxfriendsZone = (LinearLayout) v.findViewById(R.id.ll_wxfriendsZone);
        LinearLayout ll_qqfriendsZone = (LinearLayout) v.findViewById(R.id.ll_qqfriendsZone);
        LinearLayout ll_qqfriends = (LinearLayout) v.findViewById(R.id.ll_qqfriends);
        LinearLayout ll_myEwm = (LinearLayout) v.findViewById(R.id.ll_myEwm);
        TextView tv_back = (TextView) v.findViewById(R.id.tv_back);

        final PopupWindow popupWindow = new PopupWindow(v, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupWindow.setTouchable(true);
        popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_selector));
        // Returning false lets every touch pass on to the popup's own views, so the item click
        // listeners still fire.
        popupWindow.setTouchInterceptor(new View.OnTouchListener() {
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

        // The QR code entry in the shared pop_share layout is hidden on this screen.
        ll_myEwm.setVisibility(View.GONE);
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

        popupWindow.showAtLocation(v, Gravity.CENTER, 0, 0);
    }


    /**
     * 微信分享
     */
    private void wechatShare(int flag) {
        WXWebpageObject webpage = new WXWebpageObject();
        WXMediaMessage msg = new WXMediaMessage(webpage);
        if (shareInfo == null) {
            webpage.webpageUrl = mainUrl;
            msg.title = title;
            msg.description = title;
        } else {
            webpage.webpageUrl = shareInfo.getUrl();
            msg.title = shareInfo.getTitle();
            msg.description = shareInfo.getContent();
        }

        // The thumbnail is always the bundled share_logo, never the page's image.
        Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.mipmap.share_logo);

        msg.setThumbImage(thumb);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The current time in milliseconds serves as the transaction id that WeChat echoes back in
        // its response.
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        req.scene = flag == 0 ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
        api.sendReq(req);

    }

    /**
     * qq 好友分享
     */
    public void qqShare() {
        Bundle params = new Bundle();
        params.putInt(QQShare.SHARE_TO_QQ_KEY_TYPE, QQShare.SHARE_TO_QQ_TYPE_DEFAULT);
        params.putString(QQShare.SHARE_TO_QQ_APP_NAME, getString(R.string.app_name));
        if (shareInfo == null) {
            // 分享的标题
            params.putString(QQShare.SHARE_TO_QQ_TITLE, title);
            // 分享的摘要描述
            params.putString(QQShare.SHARE_TO_QQ_SUMMARY, title);
            //这条分享消息被好友点击后的跳转URL
            params.putString(QQShare.SHARE_TO_QQ_TARGET_URL, mainUrl);
            //分享的图片URL
            params.putString(QQShare.SHARE_TO_QQ_IMAGE_URL, mainIcon);
        } else {
            // 分享的标题
            params.putString(QQShare.SHARE_TO_QQ_TITLE, shareInfo.getTitle());
            // 分享的摘要描述
            params.putString(QQShare.SHARE_TO_QQ_SUMMARY, shareInfo.getContent());
            //这条分享消息被好友点击后的跳转URL
            params.putString(QQShare.SHARE_TO_QQ_TARGET_URL, shareInfo.getUrl());
            //分享的图片URL
            params.putString(QQShare.SHARE_TO_QQ_IMAGE_URL, shareInfo.getImgPath());
        }
        mTencent.shareToQQ(WebviewServiceActivity.this, params, listener);
    }

    /**
     * qq 空间分享
     */
    public void qqzoneShare() {
        Bundle params = new Bundle();
        params.putInt(QzoneShare.SHARE_TO_QZONE_KEY_TYPE, QzoneShare.SHARE_TO_QZONE_TYPE_IMAGE_TEXT);

        if (shareInfo == null) {
            params.putString(QzoneShare.SHARE_TO_QQ_TITLE, title);
            params.putString(QzoneShare.SHARE_TO_QQ_SUMMARY, title);
            params.putString(QzoneShare.SHARE_TO_QQ_TARGET_URL, mainUrl);
            ArrayList<String> imageUrls = new ArrayList<>();
            imageUrls.add(mainIcon);
            params.putStringArrayList(QzoneShare.SHARE_TO_QQ_IMAGE_URL, imageUrls);
        } else {
            params.putString(QzoneShare.SHARE_TO_QQ_TITLE, shareInfo.getTitle());
            params.putString(QzoneShare.SHARE_TO_QQ_SUMMARY, shareInfo.getContent());
            params.putString(QzoneShare.SHARE_TO_QQ_TARGET_URL, shareInfo.getUrl());
            ArrayList<String> imageUrls = new ArrayList<>();
            imageUrls.add(shareInfo.getImgPath());
            params.putStringArrayList(QzoneShare.SHARE_TO_QQ_IMAGE_URL, imageUrls);
        }
        params.putString(QzoneShare.SHARE_TO_QQ_APP_NAME, getString(R.string.app_name));
        mTencent.shareToQzone(WebviewServiceActivity.this, params, listener);
    }

    /**
     * Receives the result of both QQ share calls; every callback is empty, so success, error and
     * cancel all leave the screen unchanged.
     */
    private class BaseIUiListener implements IUiListener {

        @Override
        public void onComplete(Object response) {
        }

        @Override
        public void onError(UiError uiError) {
        }

        @Override
        public void onCancel() {
        }
    }

}
