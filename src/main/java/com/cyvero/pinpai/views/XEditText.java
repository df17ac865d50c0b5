/*
 * An EditText that reports taps on its left or right compound drawable to registered listeners.
 * onTouchEvent acts only on ACTION_UP and tests the right drawable first, then the left. A hit
 * calls that listener and consumes the event. Any other action, or a tap that hits neither
 * drawable, goes to the normal EditText handling.
 */
package com.cyvero.pinpai.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

/**
 * 扩展带drawableLeft点击事件的EditText
 *
 */
public class XEditText extends EditText {

    public XEditText(Context context) {
        super(context);
    }

    public XEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @SuppressLint("NewApi")
    public XEditText(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Indices into the array from getCompoundDrawables, which is ordered left, top, right, bottom;
     * only left and right are used.
     */
    final int DRAWABLE_LEFT = 0;

    final int DRAWABLE_TOP = 1;

    final int DRAWABLE_RIGHT = 2;

    final int DRAWABLE_BOTTOM = 3;

    private DrawableLeftListener mLeftListener;

    public void setDrawableLeftListener(DrawableLeftListener listener) {
        this.mLeftListener = listener;
    }

    private DrawableRightListener mRightListener;

    public void setDrawableRightListener(DrawableRightListener listener) {
        this.mRightListener = listener;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                // Right is tested first, so where both tap zones overlap on a narrow view the
                // right listener wins.
                if (mRightListener != null) {
                    Drawable rightDrawable = getCompoundDrawables()[DRAWABLE_RIGHT];
                    // The tap's X within the view is compared against the view's width, less its
                    // right padding and the drawable width.
                    if (rightDrawable != null && event.getX() >= (getWidth() - getPaddingRight() - rightDrawable.getBounds().width())) {
                        mRightListener.onDrawableRightClick(this);
                        // Breaking here skips super.onTouchEvent, so a drawable hit is consumed
                        // and never reaches the text field's own handling.
                        result = true;
                        break;
                    }
                }

                if (mLeftListener != null) {
                    Drawable leftDrawable = getCompoundDrawables()[DRAWABLE_LEFT];
                    // With a left padding of 10 and a drawable 40 pixels wide, taps at x up to 50
                    // count as left-drawable hits.
                    if (leftDrawable != null && event.getX() <= (getPaddingLeft() + leftDrawable.getBounds().width())) {
                        mLeftListener.onDrawableLeftClick(this);
                        result = true;
                        break;
                    }
                }
            // An ACTION_UP that hits neither drawable falls through to here, so ordinary taps
            // still get EditText's own handling.
            default:
                result = super.onTouchEvent(event);
                break;
        }

        return result;
    }

    public interface DrawableLeftListener {
        public void onDrawableLeftClick(View view);
    }


    public interface DrawableRightListener {
        public void onDrawableRightClick(View view);
    }
}
