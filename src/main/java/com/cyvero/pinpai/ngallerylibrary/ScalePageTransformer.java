/*
 * Scales each page by its distance from the centre. Position is clamped to [-1, 1] and the scale
 * is 0.9 + (1 - |position|) * 0.3, so the centred page is 1.2, half a page off is 1.05, and one
 * page off is 0.9.
 */
package com.cyvero.pinpai.ngallerylibrary;

import android.os.Build;
import android.support.v4.view.ViewPager;
import android.view.View;

public class ScalePageTransformer implements ViewPager.PageTransformer {
    public static final float MAX_SCALE = 1.2f;
    public static final float MIN_SCALE = 0.9f;

    @Override
    public void transformPage(View view, float position) {
        if (position < -1) {//需要判断一下这个page是不是在屏幕内，不在屏幕内不予考虑
            position = -1;
        } else if (position > 1) {
            position = 1;
        }

        float tempScale = position < 0 ? 1 + position : 1 - position;

        float slope = (MAX_SCALE - MIN_SCALE) / 1;
        float scaleValue = MIN_SCALE + tempScale * slope;
        view.setScaleX(scaleValue);
        view.setScaleY(scaleValue);

        if(Build.VERSION.SDK_INT < 19) {
            view.getParent().requestLayout();
        }

    }
}
