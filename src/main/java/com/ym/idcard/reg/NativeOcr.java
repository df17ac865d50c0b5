/*
 * Declares the Java side of a native recognition engine loaded from the IDCardengine library, plus
 * a static progress counter. Images, fields and engines are passed as long handles: handles
 * returned by calls such as loadImageMem, DupImage or getNextField are fed into other native
 * calls, often with caller-supplied byte or int arrays.
 */
package com.ym.idcard.reg;

import android.util.Log;

public class NativeOcr {
	/**
	 * Static, so every instance and both getProgress and Progress share one value.
	 */
	private static int mProgress;

	static {
		try {
			System.loadLibrary("IDCardengine");
		} catch (Exception e) {
			Log.e("ocrengine", "", e);
		}
		// Set after the library load attempt, whatever its outcome.
		mProgress = 0;
	}

	/**
	 * Empty body, so collecting an instance releases no native handle; handles are not tied to
	 * instance lifetime.
	 */
	public void finalize() {
	}

	public static int getProgress()
	{
		return mProgress;
	}

	// A non-zero mode adds value to the current progress; zero sets it.
	public static int Progress(int value, int mode) {
		// With mProgress at 10, Progress(5, 1) returns 15, while Progress(5, 0) returns 5.
		if (mode != 0) {
			mProgress += value;
		} else
			mProgress = value;
		return mProgress;
	}


	public native int checkingCopyID(long ImgHandle);

	public native int GetCardType(long MainframeHandle, long ImgHandle);

	public native int LicenseStr(byte[] str);

	public native int imageChecking(long ImgHandle, long nResult, int MainframeHandle);

	public native long loadImageMem(long RecogHandle, long imgData,
									int nWidth, int nBpp, int nLine);

	public native long DupImage(long mainframFlag, int[] nRect);

	public native void freeBField(long lparam, long Field, int recoResultID);

	public native int doImageBCR(long RecogHandle, long MHandle, long[] hBCRHandle);

	public native void setProgressFunc(long RecogHandle, boolean bSet);

	/**
	 * The handle is passed as a long array, so native code can write into it, unlike the plain
	 * long taken by setoption.
	 */
	public native int startOCR(long[] hBCRHandle, byte[] Path, byte[] option,
							   int span, int mode);

	public native long SaveImage(long MainframeFlag, long ImageFlag, byte[] Path);

	public native int startBCR(long[] hBCRHandle, byte[] param, byte[] filepath,
							   int offset, byte[] result);

	public native int setoption(long hBCRHandle, byte[] name, byte[] value);

	public native int doLineOCR(long RecogHandle, long LineHandle,
								long[] hBCRHandle, byte[] modelPath, int lineNo);

	public native int closeBCR(long[] hBCRHandle);

	public native long getheadImgRect(long MainframeHandle, int[] nRect);

	public native int getFieldText(long Field, byte[] result, int buflen);

	public native int getFieldId(long Field);

	public native int getFieldRect(long Field, int[] nRect);

	public native int getLastErr(long MainframeHandle, byte[] szInfo, int nSize);

	public native long getNextField(long Field);

	public native int codeConvert(long BCRHandle, byte[] tmpBuff, int nLen);

	public native int startBCRBeiJing(long[] hBCRHandle, byte[] param,
									  byte[] filepath, int offset, byte[] result);
}
