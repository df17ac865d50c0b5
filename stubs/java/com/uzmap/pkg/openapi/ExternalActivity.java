package com.uzmap.pkg.openapi;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.JavascriptInterface;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * 替身：APICloud 的 ExternalActivity，H5 模块页面（厂商的网页应用，不在本项目里）的宿主。
 * 页面放在一个 WebView 里；页面经 JS 接口 "api" 的 sendEvent(name, extra) 发来的事件交给同名的
 * {@link Html5EventListener}；{@link #sendEventToHtml5} 把事件作为 JS 事件派发给页面。
 */
public class ExternalActivity extends Activity {
    private final Map<String, Html5EventListener> listeners = new HashMap<String, Html5EventListener>();
    private WebViewProvider provider;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        provider = new WebViewProvider(this);
        provider.getSettings().setJavaScriptEnabled(true);
        provider.addJavascriptInterface(new Html5Bridge(), "api");
        setContentView(provider);
        final String page = "file:///android_asset/module/" + getIntent().getStringExtra("type") + ".html";
        provider.loadUrl(page);
        // Runs on the next main-loop turn, whether or not the page has loaded; APICloud calls
        // onPageFinished once the page finishes loading.
        provider.post(new Runnable() {
            @Override
            public void run() {
                onPageFinished(provider, page);
            }
        });
    }

    public void addHtml5EventListener(Html5EventListener listener) {
        listeners.put(listener.getName(), listener);
    }

    public void sendEventToHtml5(String name, JSONObject extra) {
        provider.evaluateJavascript("window.dispatchEvent(new CustomEvent('" + name + "', {detail: " + extra + "}));", null);
    }

    protected void onPageFinished(WebViewProvider view, String url) {
    }

    /**
     * 页面调用的 JS 接口：事件在主线程交给同名监听
     */
    public class Html5Bridge {
        @JavascriptInterface
        public void sendEvent(final String name, final String extra) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Html5EventListener listener = listeners.get(name);
                    if (listener != null) {
                        listener.onReceive(provider, extra);
                    }
                }
            });
        }
    }
}
