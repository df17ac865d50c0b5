/*
 * Loads the "url" extra in a WebView and watches each finished page's URL to leave the web flow
 * for native screens. In onPageFinished, a pay-success path goes to MainActivity, and a
 * hengxinSuccess path opens HengPayActivity and closes this activity. The back button and back key
 * walk the WebView history before finishing, while the right header image closes the activity at
 * once.
 */
package com.cyvero.pinpai.activitys;

import android.content.Intent;
import android.net.http.SslError;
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

public class WebviewSKActivity extends BaseActivity {
	private WebView wv_webview;
	private String urll;
	private TextView top_title;
	private ImageView top_back,top_right;
	private ProgressBar pb_progress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview);
		urll = getIntent().getStringExtra("url");
		initView();
	}

	private void initView() {
		top_title = (TextView) findViewById(R.id.top_title);
		top_back = (ImageView) findViewById(R.id.top_back);
		top_right=(ImageView) findViewById(R.id.top_right);
		top_right.setImageResource(R.drawable.over00);
		top_right.setVisibility(View.VISIBLE);
		pb_progress = (ProgressBar) findViewById(R.id.pb_progress);
		wv_webview = (WebView) findViewById(R.id.wv_webview);
		wv_webview.getSettings().setAllowFileAccess(true);
		wv_webview.getSettings().setJavaScriptEnabled(true);
		wv_webview.getSettings().setUseWideViewPort(true);
		wv_webview.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
		wv_webview.getSettings().setLoadWithOverviewMode(true);
		wv_webview.requestFocus();
		wv_webview.setWebViewClient(new webViewClient());
		wv_webview.setWebChromeClient(new MyWebChromeClient());
		wv_webview.getSettings().setSupportZoom(true);
		wv_webview.getSettings().setBuiltInZoomControls(true);
		wv_webview.getSettings().setDomStorageEnabled(true);

		wv_webview.loadUrl(urll);
		String title = getIntent().getStringExtra("title");
		top_title.setText(title);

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

		// Unlike top_back, this skips the WebView history.
		top_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
				WebviewSKActivity.this.finish();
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
			retValue = true;
		} else {
			retValue = super.onKeyDown(keyCode, event);
		}
		return retValue;
	}

	class webViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Payment result pages hand control back to the native screens
			if(url.contains("/index/paysuccess")||url.contains("/index/paySuccess")){
				Intent intent = new Intent(WebviewSKActivity.this,MainActivity.class);
				// With CLEAR_TOP and SINGLE_TOP, a MainActivity already in the task is reused and
				// the activities above it, this one included, are closed. If there is none, this
				// activity stays beneath the new one.
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
			}else if(url.contains("/index/hengxinSuccess")) {
				Intent intent = new Intent(WebviewSKActivity.this, HengPayActivity.class);
				// The key is spelled "sucess", and the receiver must read that exact key to get 2.
				intent.putExtra("sucess", 2);
				startActivity(intent);
				// Finishing keeps back from HengPayActivity from returning to the success page.
				WebviewSKActivity.this.finish();
			}else {
				// Only unmatched URLs reach the base handler.
				super.onPageFinished(view, url);
			}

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
			// The bar hides at 100 and reappears for any lower value.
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
}
