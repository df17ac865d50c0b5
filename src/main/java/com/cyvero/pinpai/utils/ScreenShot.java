/*
 * Draws a view into a bitmap the size of its current layout, writes it as a PNG to the given file
 * and reports success or failure with a toast.
 */
package com.cyvero.pinpai.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;

/**
 * 把一个控件保存成 PNG 图片
 */
public class ScreenShot {
    public static void shoot(Activity activity, View view, File file) {
        // The size is taken from the view's laid-out width and height, so the view must already be
        // measured and laid out.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try {
            // Missing parent directories are created first; the success toast then shows that
            // directory.
            file.getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            Toast.makeText(activity, "图片已保存到" + file.getParent(), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(activity, "保存图片失败", Toast.LENGTH_SHORT).show();
        }
    }
}
