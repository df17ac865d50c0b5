/*
 * A RelativeLayout that shows a placeholder image until setData supplies image URLs, then swaps in
 * an inflated banner layout. That layout holds a BannerView carousel, a row of indicator dots and
 * a caption TextView. init inflates the layout and routes BannerView's item-change and item-click
 * callbacks to the container's own listener fields. setData builds or refreshes the
 * BannerImageAdapter, rebuilds the dots when idDot is true, and replaces every child with the
 * inflated view. Each item change moves the focused dot through refreshPoint and passes the
 * caption view to the change listener.
 */
package com.cyvero.pinpai.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvero.pinpai.R;

import java.util.List;

/**
 * 用于管理banner、显示banner和对banner的事件处理
 *
 */
public class BannerViewContainer extends RelativeLayout {

    private OnContainerItemChangeListener mOnContainerItemChangeListener;
    private OnContainerItemClickListener mOnContainerItemClickListener;
    private OnDataLoadFinishListener mOnDataLoadFinishListener;
    /**
     * When false, setData skips building dots; it is only read inside setData, so a change affects
     * only later setData calls.
     */
    private boolean idDot = true;

    public void setIdDot(boolean idDot) {
        this.idDot = idDot;
    }

    public BannerViewContainer(Context context) {
        super(context, null);
        init(context);
    }

    public BannerViewContainer(Context context,
                               AttributeSet attrs) {
        super(context, attrs, 0);
        init(context);
    }

    public BannerViewContainer(Context context,
                               AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        // Assigned before createBanner, because createBanner inflates the layout with this
        // context.
        this.context = context;
        // The inflated view is kept but not attached here; setData attaches it, so until then only
        // the placeholder below is visible.
        createBanner();
        //默认背景图
        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        imageView.setImageResource(R.drawable.tpy);
        addView(imageView);
    }

    private Context context;
    private BannerView bannerView;
    private LinearLayout pointsLayout;
    private TextView bannerText;
    private View view;
    private BannerImageAdapter bannerImageAdapter;

    private View createBanner() {
        view = View.inflate(context, R.layout.banner, null);
        bannerView = (BannerView) view.findViewById(R.id.cust_banner);
        pointsLayout = (LinearLayout) view.findViewById(R.id.layout_point);
        bannerText = (TextView) view.findViewById(R.id.text_message);


        // 监听轮播项的改变事件
        bannerView.setOnItemChangeListener(new BannerView.OnItemChangeListener() {

            @Override
            public void onItemChange(ViewGroup container,
                                     int currentPosition) {
                // A position outside the dot count matches no dot, so every dot is left unfocused.
                BannerViewContainer.this.refreshPoint(currentPosition);
                // The caller gets the caption view itself with each new position and decides what
                // text it shows.
                if (mOnContainerItemChangeListener != null && bannerText != null) {
                    mOnContainerItemChangeListener.onContainerItemChanged(bannerText, currentPosition);
                }

            }
        });

        // 监听轮播项的点击事件
        bannerView.setOnItemClickListener(new BannerView.OnItemClickListener() {

            @Override
            public void onItemClick(ViewGroup container, View view,
                                    int position) {

                // Clicks are dropped silently when no click listener has been set.
                if (mOnContainerItemClickListener != null) {
                    mOnContainerItemClickListener.onContainerItemClicked(position);
                }
            }
        });

        return view;
    }

    public void setOnContainerItemChangeListener(OnContainerItemChangeListener l) {
        this.mOnContainerItemChangeListener = l;
    }

    public void setOnContainerItemClickListener(OnContainerItemClickListener l) {
        this.mOnContainerItemClickListener = l;
    }

    public <T> void setOnDataLoadFinishListener(OnDataLoadFinishListener<T> l) {
        this.mOnDataLoadFinishListener = l;
    }

    /**
     * list must be non-null when idDot is true, because its size sets the number of dots.
     */
    public void setData(List<String> list) {
        // The adapter is created once and reused; setRealAdapter is still called every time so
        // BannerView is handed the refreshed adapter.
        if (bannerImageAdapter != null) {
            bannerImageAdapter.setImageUrls(list);
        } else {
            bannerImageAdapter = new BannerImageAdapter(context, list);
        }
        // 设置适配器
        bannerView.setRealAdapter(bannerImageAdapter);
        if (idDot) {
            initPointsLayout(context, list.size());
        }
        // Clearing children removes the placeholder on the first call and the previously added
        // banner view on later calls, since adding a view that already has a parent throws.
        if (getChildCount() > 0) {
            this.removeAllViews();
        }
        addView(view);
    }


    // 设置点
    private void initPointsLayout(Context context, int size) {

        // Old dots are cleared so repeated setData calls do not pile up extra dots.
        pointsLayout.removeAllViews();
        pointsLayout.removeAllViewsInLayout();

        for (int i = 0; i < size; i++) {
            ImageView image = new ImageView(context);
            // On a density of 2.0 each dot is 12 by 12 pixels with 6 pixels of margin on each
            // side, so 24 pixels per dot.
            float denstity = getResources().getDisplayMetrics().density;
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    (int) (6 * denstity), (int) (6 * denstity));
            params.leftMargin = (int) (3 * denstity);
            params.rightMargin = (int) (3 * denstity);

            image.setLayoutParams(params);

            // The first dot starts focused before any item-change callback has arrived.
            if (i == 0) {

                image.setBackgroundResource(R.drawable.dot_focused);
            } else {

                image.setBackgroundResource(R.drawable.dot_normal);
            }
            pointsLayout.addView(image);



        }


    }

    // 刷新位置
    private void refreshPoint(int currentItem) {
        // Guards against a refresh arriving before the layout lookups have run.
        if (pointsLayout == null)
            return;
        for (int i = 0; i < pointsLayout.getChildCount(); i++) {
            float denstity = getResources().getDisplayMetrics().density;

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    (int) (6 * denstity), (int) (6 * denstity));
            params.leftMargin = (int) (3 * denstity);
            params.rightMargin = (int) (3 * denstity);
            // The same size and margins as initPointsLayout are reapplied to every dot on each
            // change.
            pointsLayout.getChildAt(i).setLayoutParams(params);
            if (i == currentItem) {
                pointsLayout.getChildAt(i).setBackgroundResource(R.drawable.dot_focused);
            } else {
                pointsLayout.getChildAt(i).setBackgroundResource(R.drawable.dot_normal);
            }
        }
    }

    public interface OnContainerItemChangeListener {

        void onContainerItemChanged(TextView tv, int position);
    }

    public interface OnContainerItemClickListener {

        void onContainerItemClicked(int position);
    }

    public interface OnDataLoadFinishListener<T> {
        void onDataLoadFinished(List<T> list);
    }
}
