/*
 * Binds a list of payment-type entries to a list view. Each row shows an icon and the entry's
 * name. An entry whose open value is 1 is drawn as selectable, with its checked flag choosing the
 * icon and colour. Any other entry gets a separate icon, a distinct colour and struck-through
 * text. Rows are recycled through a view holder kept in the row tag. setList swaps the whole
 * backing list and redraws.
 */
package com.cyvero.pinpai.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvero.pinpai.R;
import com.cyvero.pinpai.bean.PaytypeBean;

import java.util.List;

/**
 * 收款方式
 */
public class PayTypeAdapter extends BaseAdapter {
    /**
     * Held by reference and read on every getCount and getView, so it must not be null while the
     * adapter is attached.
     */
    private List<PaytypeBean> list;
    private LayoutInflater inflter;
    private Context mCotext;

    public PayTypeAdapter(List<PaytypeBean> list, Context mCotext) {
        this.list = list;
        this.mCotext = mCotext;
        inflter = LayoutInflater.from(mCotext);
    }

    public void setList(List<PaytypeBean> list) {
        this.list = list;
        // Without this notification, the list view would keep showing rows bound to the old list.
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
        // The position doubles as the id, so ids change whenever entries move.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // Inflation and view lookups happen only for rows the list view cannot recycle. Recycled
        // rows reuse the holder from the tag.
        if (convertView == null) {
            convertView = inflter.inflate(R.layout.item_paytype, null);
            viewHolder = new ViewHolder();
            viewHolder.img_payType = (ImageView) convertView.findViewById(R.id.img_payType);
            viewHolder.tv_payType = (TextView) convertView.findViewById(R.id.tv_payType);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        PaytypeBean bean = list.get(position);
        // Only the exact value 1 counts as open. For example, 0 or 2 both fall into the
        // struck-through branch.
        if (bean.getOpen() == 1) {
            // Icon and colour are set in both branches, and the strike-through is cleared, so a
            // recycled row never keeps the previous entry's look.
            viewHolder.tv_payType.getPaint().setFlags(viewHolder.tv_payType.getPaint().getFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            if (bean.isCheck()) {
                viewHolder.img_payType.setImageResource(R.drawable.check_yes2x);
                viewHolder.tv_payType.setTextColor(mCotext.getResources().getColor(R.color.blue));
            } else {
                viewHolder.img_payType.setImageResource(R.drawable.check_no2x);
                viewHolder.tv_payType.setTextColor(mCotext.getResources().getColor(R.color.shoukuangray));
            }
        }else {
            // This drawable is a different resource from check_no2x, which the open branch uses
            // for unchecked entries.
            viewHolder.img_payType.setImageResource(R.drawable.checkno2x);
            // The strike-through flag is added to the paint's other flags.
            viewHolder.tv_payType.getPaint().setFlags(viewHolder.tv_payType.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);// 显示中划线
            viewHolder.tv_payType.setTextColor(mCotext.getResources().getColor(R.color.nocheck));
        }
        // The name is set after every branch, so recycled rows always show the current entry's
        // text.
        viewHolder.tv_payType.setText(bean.getName());
        return convertView;
    }

    class ViewHolder {
        ImageView img_payType;
        TextView tv_payType;
    }
}
