/*
 * Declares the Java side of the native imageengine library, whose methods take the long handles it
 * creates.
 */
package com.ym.ocr.img;

import android.util.Log;

public class NativeImage {

	static {
		try {
			System.loadLibrary("imageengine");
		} catch (Exception e) {
			Log.e("imageengine", "", e);
		}
	}

	/**
	 * Empty body, so collecting an instance frees nothing; freeImage and closeEngine must be
	 * called.
	 */
	public void finalize()

	{

	}

	public native long createEngine();

	public native int closeEngine(long engine);

	public native int initImage(long hImageHandle, int imgWidth, int imgHeight);

	public native int loadmemjpg(long hImageHandle, byte[] imgData,
								 int imgDataLen);

	public native long getImageDataEx(long hImageHandle);

	public native int getImageComponent(long hImageHandle);

	public native int getImageHeight(long hImageHandle);

	public native int getImageWidth(long hImageHandle);

	public native int freeImage(long hImageHandle);

}
