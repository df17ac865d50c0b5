/*
 * The buttons launch either the camera, which writes into a file this activity names beforehand
 * and keeps in photo, or a content picker that returns one or several content URIs.
 * onActivityResult turns whichever result arrived into local file paths, copying picked items
 * through copy. It finishes only when at least one path was produced, so a cancelled or empty pick
 * leaves the page open.
 */
package com.cyvero.pinpai.activitys;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import com.cyvero.pinpai.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * 选图：拍照或从相册选，最多 extra_nums 张，以 "data"（图片文件路径列表）返回
 */
public class PickOrTakeImageActivity extends BaseActivity implements View.OnClickListener {
	private static final int CAMERA = 1;
	private static final int ALBUM = 2;
	private int nums;
	private File photo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pickimage);
		// nums is 1 when the caller gives no extra_nums; it caps how many picked items are copied
		// and decides whether the picker allows multiple selection.
		nums = getIntent().getIntExtra("extra_nums", 1);
		((TextView) findViewById(R.id.top_title)).setText(getIntent().getStringExtra("title"));
		findViewById(R.id.top_back).setOnClickListener(this);
		findViewById(R.id.btn_camera).setOnClickListener(this);
		findViewById(R.id.btn_album).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.top_back:
			finish();
			break;
		case R.id.btn_camera:
			// The camera writes to this file itself, so its path is known before the result
			// returns; photo holds it until onActivityResult reads it.
			photo = new File(getExternalCacheDir(), "IMG_" + System.currentTimeMillis() + ".jpg");
			Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			camera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
			startActivityForResult(camera, CAMERA);
			break;
		case R.id.btn_album:
			Intent album = new Intent(Intent.ACTION_GET_CONTENT);
			album.setType("image/*");
			album.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, nums > 1);
			startActivityForResult(album, ALBUM);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != RESULT_OK) {
			return;
		}
		ArrayList<String> paths = new ArrayList<String>();
		if (requestCode == CAMERA) {
			paths.add(photo.getPath());
		} else if (requestCode == ALBUM && data != null) {
			ArrayList<Uri> uris = new ArrayList<Uri>();
			// A multiple selection arrives as clip data and a single pick as getData, so both are
			// checked, clip data first.
			if (data.getClipData() != null) {
				for (int i = 0; i < data.getClipData().getItemCount(); i++) {
					uris.add(data.getClipData().getItemAt(i).getUri());
				}
			} else if (data.getData() != null) {
				uris.add(data.getData());
			}
			// Example: with nums 3 and five selected images only the first three are copied; a
			// failed copy adds no path but still counts toward the limit.
			for (int i = 0; i < uris.size() && i < nums; i++) {
				File file = copy(uris.get(i));
				if (file != null) {
					paths.add(file.getPath());
				}
			}
		}
		if (!paths.isEmpty()) {
			Intent intent = new Intent();
			intent.putStringArrayListExtra("data", paths);
			setResult(RESULT_OK, intent);
			finish();
		}
	}

	/**
	 * 相册给的是内容地址，复制成本地文件
	 */
	private File copy(Uri uri) {
		// The URI hash is added to the timestamp so that copies made within the same millisecond
		// get different names.
		File file = new File(getExternalCacheDir(), "IMG_" + System.currentTimeMillis() + "_" + uri.hashCode() + ".jpg");
		try {
			InputStream in = getContentResolver().openInputStream(uri);
			FileOutputStream out = new FileOutputStream(file);
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) != -1; ) {
				out.write(buf, 0, n);
			}
			out.close();
			in.close();
			return file;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
