/*
 * Extends GalleryViewPager, whose page count is larger than the real list, and turns its page
 * numbers back into real item indices by taking them modulo the real adapter's count. A page
 * listener reports selection changes, and a GestureDetector fed from dispatchTouchEvent reports
 * taps. Both callbacks are skipped while the list is empty, which also avoids taking a modulo by
 * zero.
 */
package com.cyvero.pinpai.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.cyvero.pinpai.ngallerylibrary.GalleryViewPager;

/**
 * 轮播图：在 GalleryViewPager 的无限翻页上报告当前项的切换和点击（位置为真实图片的序号）
 */
public class BannerView extends GalleryViewPager {
    /**
     * Kept here so the item count is available for the modulo; for 3 images, page 1000 maps to
     * item 1000 % 3 = 1.
     */
    private BaseAdapter realAdapter;
    private OnItemChangeListener onItemChangeListener;
    private OnItemClickListener onItemClickListener;
    private GestureDetector gestureDetector;

    public BannerView(Context context) {
        this(context, null);
    }

    public BannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Removes any page transformer, so pages slide without a transform.
        setPageTransformer(false, null);
        addOnPageChangeListener(new SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (onItemChangeListener != null && realAdapter.getCount() > 0) {
                    onItemChangeListener.onItemChange(BannerView.this, position % realAdapter.getCount());
                }
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (onItemClickListener != null && realAdapter.getCount() > 0) {
                    View current = null;
                    for (int i = 0; i < getChildCount(); i++) {
                        // The child whose left edge equals the current scroll position is the one
                        // on screen; if none matches, the callback receives a null view.
                        if (getChildAt(i).getLeft() == getScrollX()) {
                            current = getChildAt(i);
                        }
                    }
                    onItemClickListener.onItemClick(BannerView.this, current, getCurrentItem() % realAdapter.getCount());
                }
                // The return value is ignored, because dispatchTouchEvent always passes the event
                // on.
                return false;
            }
        });
    }

    /**
     * 再次给数据时沿用已有的翻页（从第 0 页跳到中间会逐页计算十亿多页），只刷新页面
     */
    @Override
    public void setRealAdapter(BaseAdapter adapter) {
        realAdapter = adapter;
        if (getAdapter() == null) {
            super.setRealAdapter(adapter);
        } else {
            setAdapterChange(adapter);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The detector only watches the events and every event still reaches the pager, so swiping
        // keeps working while taps are detected.
        gestureDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    public void setOnItemChangeListener(OnItemChangeListener listener) {
        onItemChangeListener = listener;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    public interface OnItemChangeListener {
        void onItemChange(ViewGroup container, int currentPosition);
    }

    public interface OnItemClickListener {
        void onItemClick(ViewGroup container, View view, int position);
    }
}
