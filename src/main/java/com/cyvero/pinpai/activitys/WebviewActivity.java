/*
 * Shows a titled page in a WebView. It renders the HTML string from the "content" extra, or loads
 * the "url" extra when that string is null or empty. onCreate reads both extras into fields before
 * initView, so the branch can test them. The header back button and the hardware back key follow
 * one rule: step back through the WebView history, and close the activity only when none is left.
 */
package com.cyvero.pinpai.activitys;

import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyvero.pinpai.R;

public class WebviewActivity extends BaseActivity {

	private WebView wv_webview;
	private String urll;
	private TextView top_title, top_right;
	private ImageView top_back;
	private ProgressBar pb_progress;
	private String content="";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview_news);
		urll = getIntent().getStringExtra("url");
		content = getIntent().getStringExtra("content");
		initView();
	}

	private void initView() {
		top_title = (TextView) findViewById(R.id.top_title);
		String title = getIntent().getStringExtra("title");
		top_title.setText(title);
		top_back = (ImageView) findViewById(R.id.top_back);
		top_right = (TextView) findViewById(R.id.top_right);
		pb_progress = (ProgressBar) findViewById(R.id.pb_progress);
		wv_webview = (WebView) findViewById(R.id.wv_webview);
		// Only the URL branch installs the clients and settings, so inline HTML gets no progress
		// updates and no link handling.
		if(content!=null&&!content.equals("")){
			// mimeType and encoding are final field initializers declared below, but they run
			// during construction, so they are set before onCreate reaches this call.
			wv_webview.loadDataWithBaseURL(null, content, mimeType, encoding, null);
		}else{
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
			// An https page loads no http content. setMixedContentMode exists only from API 21, so
			// older devices skip it.
			if (Build.VERSION.SDK_INT >= 21) {
				wv_webview.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
			}
			wv_webview.loadUrl(urll);
		}

		top_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (wv_webview.canGoBack()) {
                    wv_webview.goBack();
                } else {
                    finish();
                }
            }
        });

	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean retValue = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (wv_webview.canGoBack()) {
				wv_webview.goBack();
			} else {
				finish();
			}
			// Back is consumed in both outcomes, so the default handling does not also close the
			// activity after a history step.
			retValue = true;
		} else {
			retValue = super.onKeyDown(keyCode, event);
		}
		return retValue;
	}

	class webViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Loading the URL here and returning true keeps every followed link inside this
			// WebView.
			view.loadUrl(url);
			return true;
		}
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
		}
		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			// Any certificate error cancels the load instead of proceeding.
			handler.cancel();
		}
	}

	class MyWebChromeClient extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			// At 100 the bar hides, and any lower value shows it again. For example, a new link
			// reporting 10 makes a hidden bar visible at 10.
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
	}

	private final String mimeType = "text/html; charset=UTF-8";//设置网页的显示编码
	private final String encoding = "utf-8";//设置网页的显示编码
}
