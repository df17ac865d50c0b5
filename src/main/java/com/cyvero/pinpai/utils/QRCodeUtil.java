/*
 * Encodes text as a QR code with ZXing, turns the bit matrix into an opaque black-and-white
 * bitmap, optionally pastes a centred logo and saves the result as a JPEG. Any exception is
 * printed and reported as false.
 */
package com.cyvero.pinpai.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * 二维码生成（ZXing）
 */
public class QRCodeUtil {

    /**
     * 把 content 画成 width x height 的二维码，logo 不为空时居中叠上，写到 filePath
     *
     * @return 写成功为 true
     */
    public static boolean createQRImage(String content, int width, int height, Bitmap logo, String filePath) {
        try {
            Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
            hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
            // Level H lets about 30% of the code be damaged and still decode, which is what lets
            // the centred logo cover modules without breaking scanning.
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
            // Keeps the quiet zone to one module, so the code fills most of the image.
            hints.put(EncodeHintType.MARGIN, 1);
            BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, width, height, hints);
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // The array is row-major with row stride width, so pixel (x, y) is at y*width
                    // + x, which matches the stride given to setPixels below.
                    pixels[y * width + x] = matrix.get(x, y) ? 0xff000000 : 0xffffffff;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            if (logo != null) {
                // The logo side is a fifth of the width; for a 500x500 code it is scaled to
                // 100x100 and drawn at (200, 200).
                int size = width / 5;
                Bitmap small = Bitmap.createScaledBitmap(logo, size, size, true);
                new Canvas(bitmap).drawBitmap(small, (width - size) / 2, (height - size) / 2, null);
            }
            File file = new File(filePath);
            // Creates missing parent directories; the return value is ignored, so a failure there
            // shows up as an exception from FileOutputStream.
            file.getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(file);
            // JPEG keeps no alpha channel, which is harmless here because every pixel was written
            // fully opaque.
            boolean ok = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.close();
            return ok;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
