package com.uzmap.pkg.openapi;

import android.content.Context;
import android.webkit.WebView;

/**
 * 替身：APICloud 里承载模块页面的 WebView。
 */
public class WebViewProvider extends WebView {
    public WebViewProvider(Context context) {
        super(context);
    }
}
