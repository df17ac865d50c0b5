/*
 * Shows a BaseAdapter's items as a loop the user can swipe without end. The inner BannerAdapter
 * reports Integer.MAX_VALUE pages, maps each page to an item by position modulo the real count,
 * and reuses views through an AdapterBean scrap cache, keyed by view type. Every page is scaled by
 * ScalePageTransformer. Callers set items with setRealAdapter and call setAdapterChange after the
 * data changes, so every page is rebuilt.
 */
package com.cyvero.pinpai.ngallerylibrary;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public class GalleryViewPager extends ViewPager {

    private BaseAdapter adapter;
    private BannerAdapter bannerAdapter;

    public GalleryViewPager(Context context) {
        super(context);
        init();
    }

    public GalleryViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init(){
        //添加page切换的效果
        setPageTransformer(true, new ScalePageTransformer());

        // Every callback is empty, so page changes trigger nothing here.
        setOnPageChangeListener(new OnPageChangeListener() {
            @Override
            public void onPageSelected(int arg0) {
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }



    /**
     * Null or empty adapters are ignored. The pager starts near Integer.MAX_VALUE / 2, on a page
     * that maps to item 0, so there is plenty of room to swipe in both directions.
     */
    public void setRealAdapter(BaseAdapter adapter) {
        // The field is set before the check, so a null or empty adapter still replaces the one
        // BannerAdapter reads.
        this.adapter = adapter;

        if (null == adapter || adapter.getCount() == 0) {
            return;
        }
        bannerAdapter = new BannerAdapter();
        this.setAdapter(bannerAdapter);
        // Example with 4 items: 1073741823 % 4 is 3, so the pager starts at page 1073741820, which
        // maps to item 0.
        this.setCurrentItem(Integer.MAX_VALUE / 2 - Integer.MAX_VALUE / 2 % adapter.getCount());
    }

    public void setAdapterChange(BaseAdapter adapter) {
        this.adapter = adapter;
        if (null != bannerAdapter) {
            bannerAdapter.notifyDataSetChanged();
            // With 2 items the pager jumps to page 1073741825, which maps to item 1.
            if (adapter.getCount() == 2) {
                this.setCurrentItem(Integer.MAX_VALUE / 2 + adapter.getCount());
            }
        }
    }

    class BannerAdapter extends PagerAdapter {

        static final int IGNORE_ITEM_VIEW_TYPE = -1;
        private final AdapterBean adapterBean;
        /**
         * The number of coming getItemPosition calls that answer POSITION_NONE.
         * notifyDataSetChanged sets it to getCount(), so every live page is dropped and built
         * again instead of being kept as unchanged.
         */
        private int mChildCount = 0;

        public BannerAdapter() {
            this(new AdapterBean());
        }

        BannerAdapter(AdapterBean adapterBean) {
            this.adapterBean = adapterBean;
            this.adapterBean.setViewTypeCount(getViewTypeCount());
        }

        @Override
        public int getCount() {
            // No page at all while the real adapter is empty, so no page is built or removed.
            return adapter.getCount() == 0 ? 0 : Integer.MAX_VALUE;
        }

        @Override
        public int getItemPosition(Object object) {
            if (mChildCount > 0) {
                mChildCount--;
                return POSITION_NONE;
            }
            return super.getItemPosition(object);
        }

        @Override
        public void notifyDataSetChanged() {
            mChildCount = getCount();
            super.notifyDataSetChanged();
        }

        /**
         * Controls the same semantics as {@link android.widget.Adapter#getViewTypeCount()}.
         *
         * @return The number of different types of views that this adapter will
         * create.
         */
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public final boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            // The page index is folded onto a real item, e.g. page 1073741821 with 4 items gives
            // item 1.
            position = position % adapter.getCount();
            final int viewType = getItemViewType(position);
            View cacheView = null;
            if (viewType != IGNORE_ITEM_VIEW_TYPE) {
                // A view scrapped in destroyItem is passed to getView as its convertView, so the
                // BaseAdapter can fill it again.
                cacheView = adapterBean.getScrapView(position, viewType);
            }

            View view = adapter.getView(position, cacheView, container);

            container.addView(view);
            return view;
        }

        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            position = position % adapter.getCount();
            View view = (View) object;
            final int viewType = getItemViewType(position);
            if (viewType != IGNORE_ITEM_VIEW_TYPE) {
                // The view is put in the scrap cache before it leaves the container, so a later
                // instantiateItem can reuse it.
                adapterBean.addScrapView(view, position, viewType);
            }
            container.removeView(view);
        }


    }
}
