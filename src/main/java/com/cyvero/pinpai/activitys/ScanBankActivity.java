/*
 * Has no layout of its own: onCreate starts the camera at once with a fixed output file.
 * onActivityResult reads that file into memory, runs recognize on it and finishes in every case,
 * whether the shot succeeded, failed or was cancelled. The number reaches the caller only when
 * recognition gave at least one character.
 */
package com.cyvero.pinpai.activitys;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.Toast;

import com.ym.idcard.reg.NativeOcr;
import com.ym.ocr.img.NativeImage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;

/**
 * 扫描银行卡：拍下卡面，交给识别引擎读出卡号，以 char[] "StringR" 返回
 */
public class ScanBankActivity extends BaseActivity {
	private static final int CAMERA = 1;
	private File photo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The fixed name means each scan overwrites the previous photo.
		photo = new File(getExternalCacheDir(), "bankcard.jpg");
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
		startActivityForResult(intent, CAMERA);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == CAMERA && resultCode == RESULT_OK) {
			char[] number = recognize(read(photo));
			if (number.length > 0) {
				Intent intent = new Intent();
				intent.putExtra("StringR", number);
				setResult(RESULT_OK, intent);
			} else {
				Toast.makeText(this, "未识别到银行卡号，请重新拍摄", Toast.LENGTH_SHORT).show();
			}
		}
		finish();
	}

	/**
	 * 图片载入图像引擎，再由识别引擎读出第一个识别结果（卡号）
	 */
	private char[] recognize(byte[] jpg) {
		NativeImage image = new NativeImage();
		NativeOcr ocr = new NativeOcr();
		long hImage = image.createEngine();
		// The native calls hand back handles through these one-element arrays, which act as out
		// parameters read at index 0.
		long[] hBCR = new long[1];
		long[] field = new long[1];
		// Up to 64 bytes of text can be read; len stays 0 unless the image loads, the engine
		// starts and a field is found, so any failure yields an empty array and the caller's
		// toast.
		byte[] text = new byte[64];
		int len = 0;
		if (image.loadmemjpg(hImage, jpg, jpg.length) == 1 && ocr.startBCR(hBCR, new byte[0], new byte[0], 0, new byte[0]) == 1) {
			if (ocr.doImageBCR(hBCR[0], hImage, field) > 0) {
				len = ocr.getFieldText(field[0], text, text.length);
			}
			ocr.closeBCR(hBCR);
		}
		image.closeEngine(hImage);
		// The bytes are decoded with the platform default charset.
		return new String(text, 0, len).toCharArray();
	}

	private byte[] read(File file) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			FileInputStream in = new FileInputStream(file);
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) != -1; ) {
				out.write(buf, 0, n);
			}
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// If the file is missing or a read fails, whatever bytes were read before, possibly none,
		// are still returned.
		return out.toByteArray();
	}
}
