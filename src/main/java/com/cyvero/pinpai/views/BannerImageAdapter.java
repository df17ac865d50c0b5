/*
 * Supplies one ImageView per image URL for the banner's adapter, loading each URL with Glide and
 * showing the same drawable while it loads and when it fails.
 */
package com.cyvero.pinpai.views;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.cyvero.pinpai.R;

import java.util.List;

/**
 * 轮播图适配器：每个图片地址一页
 */
public class BannerImageAdapter extends BaseAdapter {
    private Context context;
    private List<String> imageUrls;

    public BannerImageAdapter(Context context, List<String> imageUrls) {
        this.context = context;
        this.imageUrls = imageUrls;
    }

    /**
     * Replaces the list reference, without copying it, and notifies observers so the banner
     * rebuilds its pages.
     */
    public void setImageUrls(List<String> imageUrls) {
        this.imageUrls = imageUrls;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return imageUrls.size();
    }

    @Override
    public Object getItem(int position) {
        return imageUrls.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is the id, so ids are stable only while the list order stays the same.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is reused as is; a new ImageView is made and given FIT_XY only when
        // there is none.
        ImageView imageView = (ImageView) convertView;
        if (imageView == null) {
            imageView = new ImageView(context);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        }
        // Glide is asked again for every call, so a recycled ImageView shows the image for its new
        // position and not the old one.
        Glide.with(context).load(imageUrls.get(position)).placeholder(R.drawable.tpy).error(R.drawable.tpy).into(imageView);
        return imageView;
    }
}
