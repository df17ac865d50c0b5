/*
 * Picks the status text from the "auth" string extra and gives back no result; the back arrow just
 * finishes.
 */
package com.cyvero.pinpai.activitys;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvero.pinpai.R;

/**
 * 实名认证状态：auth "1" 审核中，"2" 已认证
 */
public class RealStatusActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_realstatus);
		((TextView) findViewById(R.id.top_title)).setText("实名认证");
		TextView tv_status = (TextView) findViewById(R.id.tv_status);
		// equals is called on the literal, so a missing extra gives null and falls to the pending
		// text without an exception.
		if ("2".equals(getIntent().getStringExtra("auth"))) {
			tv_status.setText("您已通过实名认证");
		} else {
			tv_status.setText("实名认证审核中，请耐心等待");
		}
		ImageView top_back = (ImageView) findViewById(R.id.top_back);
		top_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
