/*
 * Shows each string of the list given to the constructor as one row of the platform's
 * simple_list_item_1 layout, reusing the row view the list supplies when there is one. The list is
 * kept by reference, so changes to it show after notifyDataSetChanged.
 */
package com.cyvero.pinpai.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * 文字列表（选择银行卡弹框）
 */
public class StringAdapter extends BaseAdapter {
    private List<String> list;
    private LayoutInflater inflter;

    public StringAdapter(List<String> list, Context mCotext) {
        this.list = list;
        inflter = LayoutInflater.from(mCotext);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are just positions, so they do not follow an item when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflter.inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        ((TextView) convertView).setText(list.get(position));
        return convertView;
    }
}
