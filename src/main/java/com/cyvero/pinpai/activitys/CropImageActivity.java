/*
 * Decodes the image named by the incoming "PATH" extra once in onCreate and keeps it in bitmap, so
 * the crop and save work runs only when confirm is tapped; back just finishes with no result.
 */
package com.cyvero.pinpai.activitys;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvero.pinpai.R;

import java.io.File;
import java.io.FileOutputStream;

/**
 * 裁剪头像：取图片中间的正方形，缩成 300x300 存成新文件，以 "PATH" 返回
 */
public class CropImageActivity extends BaseActivity implements View.OnClickListener {
	private static final int SIZE = 300;
	private Bitmap bitmap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_crop);
		((TextView) findViewById(R.id.top_title)).setText("裁剪");
		// An unreadable or missing path makes decodeFile return null, which the check below turns
		// into a toast and an early finish; the click listeners are set only after it, so onClick
		// never sees a null bitmap.
		bitmap = BitmapFactory.decodeFile(getIntent().getStringExtra("PATH"));
		if (bitmap == null) {
			Toast.makeText(this, "图片无法打开", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		((ImageView) findViewById(R.id.img_crop)).setImageBitmap(bitmap);
		findViewById(R.id.top_back).setOnClickListener(this);
		findViewById(R.id.btn_confirm).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.top_back:
			finish();
			break;
		case R.id.btn_confirm:
			// Example: a 400x300 image gives side 300 and offsets (50, 0), so the square keeps
			// columns 50 to 349 of every row.
			int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
			Bitmap square = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2,
					(bitmap.getHeight() - side) / 2, side, side);
			Bitmap cropped = Bitmap.createScaledBitmap(square, SIZE, SIZE, true);
			// The millisecond timestamp gives each saved crop its own name in the app's external
			// cache directory.
			File file = new File(getExternalCacheDir(), "crop_" + System.currentTimeMillis() + ".jpg");
			try {
				FileOutputStream out = new FileOutputStream(file);
				cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
				out.close();
			} catch (Exception e) {
				Toast.makeText(this, "保存图片失败", Toast.LENGTH_SHORT).show();
				// On a write failure no result is set and the page stays open, so the user can
				// confirm again.
				return;
			}
			Intent intent = new Intent();
			intent.putExtra("PATH", file.getPath());
			setResult(RESULT_OK, intent);
			finish();
			break;
		}
	}
}
