/*
 * Binds a list of bank entries to a list view, one row per entry showing a check icon and the bank
 * name followed by its code. Row views are recycled, and a view holder stored in each row's tag
 * avoids repeated view lookups. Each bean's checked flag chooses both the icon and the text
 * colour. setList replaces the backing list and triggers a redraw.
 */
package com.cyvero.pinpai.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvero.pinpai.R;
import com.cyvero.pinpai.bean.BankBean;

import java.util.List;

/**
 * 选择银行
 */
public class BankListAdapter extends BaseAdapter {
    /**
     * Holds the caller's list by reference. It must be non-null once the adapter is shown, because
     * getCount and getView read it directly.
     */
    private List<BankBean> list;
    private LayoutInflater inflter;
    private Context mCotext;

    public BankListAdapter(List<BankBean> list, Context mCotext) {
        this.list = list;
        this.mCotext = mCotext;
        inflter = LayoutInflater.from(mCotext);
    }

    public void setList(List<BankBean> list) {
        this.list = list;
        // Calling this is what makes the view re-query getCount and rebind visible rows. Assigning
        // the field alone would not redraw.
        notifyDataSetChanged();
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
        // The id is just the position, so ids are not stable when entries are inserted or removed.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // A new row and holder are built only when the list view offers no recycled row. Otherwise
        // the cached holder from the tag is reused, so findViewById runs once per row view.
        if (convertView == null) {
            convertView = inflter.inflate(R.layout.item_bank, null);
            viewHolder = new ViewHolder();
            viewHolder.img_payType = (ImageView) convertView.findViewById(R.id.img_payType);
            viewHolder.tv_payType = (TextView) convertView.findViewById(R.id.tv_payType);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        BankBean bean = list.get(position);
        // Both branches set the icon and the colour, so a recycled row never keeps the previous
        // entry's checked look.
        if (bean.isCheck()) {
            viewHolder.img_payType.setImageResource(R.drawable.check_yes2x);
            viewHolder.tv_payType.setTextColor(mCotext.getResources().getColor(R.color.blue));
        } else {
            viewHolder.img_payType.setImageResource(R.drawable.check_no2x);
            viewHolder.tv_payType.setTextColor(mCotext.getResources().getColor(R.color.shoukuangray));
        }
        // The name and the code are joined with a carriage return character, not a space.
        viewHolder.tv_payType.setText(bean.getBankName()+"\r"+bean.getCode());
        return convertView;
    }

    class ViewHolder {
        ImageView img_payType;
        TextView tv_payType;
    }
}
