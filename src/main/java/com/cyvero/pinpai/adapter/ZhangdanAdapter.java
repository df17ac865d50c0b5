/*
 * Binds a fixed list of bill entries to a list view. Each row shows the bank name, a
 * resource-string prefix followed by the entry's end value, and the entry's time. A dashed-line
 * image under each row acts as a separator and is hidden on the final row. Rows are recycled
 * through a view holder kept in the row tag. There is no setter, so the list passed to the
 * constructor is the only data source.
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
import com.cyvero.pinpai.bean.ZhangdanBean;

import java.util.List;

/**
 * 交易账单
 */
public class ZhangdanAdapter extends BaseAdapter {
    /**
     * Assigned once in the constructor and never replaced. Content changes have to be made to this
     * same list before the view is notified.
     */
    private List<ZhangdanBean> list;
    private LayoutInflater inflter;
    private Context mCotext;

    public ZhangdanAdapter(List<ZhangdanBean> list, Context mCotext) {
        this.list = list;
        this.mCotext = mCotext;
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
        // The position serves as the id, so ids are not stable across changes to the list.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            // A new row and holder are created only when no recycled row is passed in.
            convertView = inflter.inflate(R.layout.item_zhangdan, null);
            viewHolder = new ViewHolder();
            viewHolder.img_xuxian = (ImageView) convertView.findViewById(R.id.img_xuxian);
            viewHolder.tv_bankName = (TextView) convertView.findViewById(R.id.tv_bankName);
            viewHolder.tv_bankendNum = (TextView) convertView.findViewById(R.id.tv_bankendNum);
            viewHolder.tv_zhandanDay = (TextView) convertView.findViewById(R.id.tv_zhandanDay);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        viewHolder.tv_bankName.setText(list.get(position).getBankName());
        // The prefix resource is looked up on every bind and joined directly to the end value,
        // with no separator.
        viewHolder.tv_bankendNum.setText(mCotext.getResources().getString(R.string.weihao)+list.get(position).getEnd());
        viewHolder.tv_zhandanDay.setText(list.get(position).getTime());

        // 最后一项不显示虚线
        if (position+1==list.size()){
            // For example, with 5 entries only position 4 hides the line. The else branch restores
            // it on recycled rows that were last used as the final row.
            viewHolder.img_xuxian.setVisibility(View.GONE);
        } else {
            viewHolder.img_xuxian.setVisibility(View.VISIBLE);
        }
        return convertView;
    }

    class ViewHolder {
        ImageView img_xuxian;
        TextView tv_bankName;
        TextView tv_bankendNum;
        TextView tv_zhandanDay;
    }
}
