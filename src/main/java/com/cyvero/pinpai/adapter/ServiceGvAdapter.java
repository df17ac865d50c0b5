/*
 * Fills a three-column grid of service tiles. The visible entries come from list, which starts
 * empty and is replaced through setList. The constructor's list is used only for its size: above 9
 * entries, one extra cell follows the visible entries as a toggle tile. When a height is set, each
 * cell's layout height becomes a third of it. getView then switches four edge lines per cell on or
 * off from the cell's row and column, so the outer border of the grid has no lines.
 */
package com.cyvero.pinpai.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.cyvero.pinpai.R;
import com.cyvero.pinpai.bean.ServiceItemBean;

import java.util.ArrayList;
import java.util.List;

public class ServiceGvAdapter extends BaseAdapter {
    /**
     * Starts empty, so until setList is called the grid shows no service tiles. At most it shows
     * the toggle cell.
     */
    private List<ServiceItemBean> list = new ArrayList<>();
    /**
     * Only its size is read here. It decides whether the grid gets the extra toggle cell, and it
     * must not be null.
     */
    private List<ServiceItemBean> alllist;
    private Context context;
    /**
     * A value of zero leaves cells at their inflated height. Any other value is split three ways
     * in getView.
     */
    private int height;

    public ServiceGvAdapter(Context context, List<ServiceItemBean> imgs, int height) {
        this.context = context;
        this.height = height;
        this.alllist = imgs;
    }

    public void setHeight(int height) {
        this.height = height;
        // Redraws so the visible cells pick up the new height.
        notifyDataSetChanged();
    }

    public void setList(List<ServiceItemBean> list) {
        this.list = list;
        notifyDataSetChanged();
    }
    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getCount() {
        // 超过 9 项时多出一格用于“更多/收起”
        if (alllist.size() <= 9) {
            return list.size();
        } else {
            // The extra cell sits at index list.size(). For example, with 12 entries in total and
            // 8 shown, this returns 9 and the ninth cell is the toggle.
            return list.size() + 1;
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;
        final ViewHolder viewHolder;
        if (view == null) {

            view = LayoutInflater.from(context).inflate(R.layout.item_service, null);
            viewHolder = new ViewHolder();
            viewHolder.rl_service = (RelativeLayout) view.findViewById(R.id.rl_service);
            viewHolder.item_img = (ImageView) view.findViewById(R.id.item_img);
            viewHolder.img_biaoqian = (ImageView) view.findViewById(R.id.img_biaoqian);
            viewHolder.tv_name = (TextView) view.findViewById(R.id.tv_name);
            viewHolder.tv_left = (TextView) view.findViewById(R.id.tv_left);
            viewHolder.tv_right = (TextView) view.findViewById(R.id.tv_right);
            viewHolder.tv_top = (TextView) view.findViewById(R.id.tv_top);
            viewHolder.tv_bottom = (TextView) view.findViewById(R.id.tv_bottom);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        if (height != 0) {
            RelativeLayout.LayoutParams relativeParams = (RelativeLayout.LayoutParams) viewHolder.rl_service.getLayoutParams();
            // Integer division, so a height of 1000 gives each cell 333.
            relativeParams.height = height / 3;
            viewHolder.rl_service.setLayoutParams(relativeParams);
        }

        // This index exists only when getCount added the extra cell, so this branch draws the
        // toggle tile.
        if (position == list.size()) {

            // More than 8 visible entries is treated as the expanded state and shows the collapse
            // label. For example, 8 visible entries show "更多" and 12 show "收起".
            if (list.size() > 8) {
                viewHolder.item_img.setImageResource(R.drawable.more_shouhui);
                viewHolder.tv_name.setText("收起");
            } else {
                viewHolder.item_img.setImageResource(R.drawable.more_zhankai);
                viewHolder.tv_name.setText("更多");
            }
            // The hot tag is hidden here because a recycled cell may still show one from a service
            // tile.
            viewHolder.img_biaoqian.setVisibility(View.GONE);

        } else {
            final ServiceItemBean bean = (ServiceItemBean) getItem(position);
            // Glide shows the placeholder while loading and the same image if the load fails.
            Glide.with(context).load(bean.getImg())
                    .placeholder(R.drawable.zhanwei_service2x)
                    .error(R.drawable.zhanwei_service2x)
                    .into(viewHolder.item_img);
            viewHolder.tv_name.setText(bean.getName());
            // An empty image string also puts the placeholder straight into the view.
            if (bean.getImg().equals("")) {
                viewHolder.item_img.setImageResource(R.drawable.zhanwei_service2x);
            }

            // Only a hot value of 1 shows the tag. Both branches set visibility so recycled cells
            // are reset.
            if (bean.getHot() == 1) {
                viewHolder.img_biaoqian.setImageResource(R.drawable.icon_remen);
                viewHolder.img_biaoqian.setVisibility(View.VISIBLE);
            } else {
                viewHolder.img_biaoqian.setVisibility(View.GONE);
            }
        }

        // 按三列网格隐藏边缘的分隔线
        if ((position + 1) % 3 == 0) {
            // Cells in the third column (positions 2, 5, 8, and so on) have no line on their right
            // edge.
            viewHolder.tv_right.setVisibility(View.GONE);
        } else {
            viewHolder.tv_right.setVisibility(View.VISIBLE);
        }

        // Positions 0 to 2 form the first row and have no top line.
        if (position < 3) {
            viewHolder.tv_top.setVisibility(View.GONE);
        } else {
            viewHolder.tv_top.setVisibility(View.VISIBLE);
        }

        // Cells in the first column (positions 0, 3, 6, and so on) have no line on their left
        // edge.
        if ((position + 1) % 3 == 1) {
            viewHolder.tv_left.setVisibility(View.GONE);
        } else {
            viewHolder.tv_left.setVisibility(View.VISIBLE);
        }

        int yushu;
        // In both branches yushu equals getCount() % 3, the number of cells in the last row, or 0
        // when that row is full.
        if (alllist.size() <= 9) {
            yushu = list.size() % 3;
        } else {
            yushu = (list.size() + 1) % 3;
        }

        if (yushu == 0) {

            // With a full last row, the last three cells drop their bottom line. For example, with
            // 9 cells, positions 6 to 8 do.
            if (position >= getCount() - 3) {
                viewHolder.tv_bottom.setVisibility(View.GONE);
            } else {
                viewHolder.tv_bottom.setVisibility(View.VISIBLE);
            }
        } else if (yushu == 1) {

            // A single cell in the last row loses its left and bottom lines. For example, with 7
            // cells, position 6 does.
            if (position >= getCount() - 1) {
                viewHolder.tv_left.setVisibility(View.GONE);
                viewHolder.tv_bottom.setVisibility(View.GONE);
            } else {
                viewHolder.tv_bottom.setVisibility(View.VISIBLE);
            }
            // This is the last cell of the row above, position 5 when there are 7 cells. It also
            // loses its bottom and right lines, while positions 3 and 4 keep their bottom lines.
            if (position == getCount() - 2) {
                viewHolder.tv_bottom.setVisibility(View.GONE);
                viewHolder.tv_right.setVisibility(View.GONE);
            }
        } else if (yushu == 2) {

            // With two cells in the last row, only those two drop their bottom line. For example,
            // with 8 cells, positions 6 and 7 do, and position 5 keeps its line.
            if (position >= getCount() - 2) {
                viewHolder.tv_bottom.setVisibility(View.GONE);
            } else {
                viewHolder.tv_bottom.setVisibility(View.VISIBLE);
            }
        }

        return view;
    }

    class ViewHolder {
        RelativeLayout rl_service;
        ImageView item_img;
        ImageView img_biaoqian;
        TextView tv_name;
        TextView tv_left;
        TextView tv_right;
        TextView tv_top;
        TextView tv_bottom;
    }
}
