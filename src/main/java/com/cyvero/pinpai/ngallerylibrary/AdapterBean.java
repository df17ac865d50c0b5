/*
 * setViewTypeCount must run before either other method, since it creates one SparseArray per view
 * type keyed by page position; viewType must lie between 0 and that count minus one.
 */
package com.cyvero.pinpai.ngallerylibrary;

import android.util.SparseArray;
import android.view.View;

/**
 * 翻页视图的回收站：按视图类型存放移出的页面，取时优先给原位置的那一个
 */
public class AdapterBean {
    private SparseArray<View>[] scrapViews;

    @SuppressWarnings("unchecked")
    public void setViewTypeCount(int viewTypeCount) {
        scrapViews = new SparseArray[viewTypeCount];
        for (int i = 0; i < viewTypeCount; i++) {
            scrapViews[i] = new SparseArray<View>();
        }
    }

    public View getScrapView(int position, int viewType) {
        SparseArray<View> scrap = scrapViews[viewType];
        if (scrap.size() == 0) {
            return null;
        }
        int index = scrap.indexOfKey(position);
        // Example: asking for position 4 when pages 2 and 7 are stored returns page 7, the highest
        // key, since SparseArray keeps keys sorted.
        if (index < 0) {
            index = scrap.size() - 1;
        }
        View view = scrap.valueAt(index);
        scrap.removeAt(index);
        return view;
    }

    public void addScrapView(View view, int position, int viewType) {
        // put replaces any view already stored for the same position.
        scrapViews[viewType].put(position, view);
    }
}
