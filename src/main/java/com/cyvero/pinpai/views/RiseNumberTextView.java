/*
 * Counts the displayed number up from 0 to a target with a ValueAnimator and then puts back the
 * text that was showing when start() ran. withNumber picks the target and whether frames show
 * whole numbers or two decimals. setDuration and setOnEndListener must be called before start() to
 * take effect for that run.
 */
package com.cyvero.pinpai.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import java.text.DecimalFormat;

/**
 * 数字从 0 滚动到目标值的 TextView，小数按 "##0.00" 显示；结束时显示开始前调用方设好的精确值
 */
public class RiseNumberTextView extends TextView implements IRiseNumber {
    private float number;
    /**
     * Set by whichever withNumber overload ran last, which decides how each frame is shown.
     */
    private boolean isInt;
    private long duration = 1000;
    private EndListener endListener;
    /**
     * Always shows two decimals and at least one integer digit, so 0.5 becomes "0.50".
     */
    private DecimalFormat df = new DecimalFormat("##0.00");

    public RiseNumberTextView(Context context) {
        super(context);
    }

    public RiseNumberTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void withNumber(float num) {
        number = num;
        isInt = false;
    }

    @Override
    public void withNumber(int num) {
        number = num;
        isInt = true;
    }

    @Override
    public void setDuration(long duration) {
        this.duration = duration;
    }

    @Override
    public void setOnEndListener(EndListener callback) {
        endListener = callback;
    }

    @Override
    public void start() {
        // The current text is kept so the final frame shows exactly what the caller set, not a
        // rounded animated value.
        final CharSequence exact = getText();
        // The animation runs from 0 toward the target; a negative target counts down.
        ValueAnimator animator = ValueAnimator.ofFloat(0, number);
        animator.setDuration(duration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (Float) animation.getAnimatedValue();
                // Integer frames are truncated, so 124.7 shows as "124".
                setText(isInt ? String.valueOf((int) value) : df.format(value));
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Runs on normal end and also after cancel, since Animator calls onAnimationEnd in
                // both cases.
                setText(exact);
                if (endListener != null) {
                    endListener.onEndFinish();
                }
            }
        });
        animator.start();
    }

    public void setTextcolor(int color) {
        setTextColor(color);
    }

    public void setTextsize(int size) {
        setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
    }
}
