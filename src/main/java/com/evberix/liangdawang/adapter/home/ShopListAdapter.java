/*
 * Shows ShopListItemDto entries in the home_list_item row layout, one row per entry. addAll
 * appends rather than replaces, so a caller wanting a fresh list calls clear first. Neither method
 * refreshes the view, which leaves notifyDataSetChanged to the caller.
 */
package com.evberix.liangdawang.adapter.home;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evberix.liangdawang.R;
import com.evberix.liangdawang.dto.home.ShopListItemDto;

import java.util.ArrayList;
import java.util.List;

public class ShopListAdapter extends BaseAdapter {
    /**
     * Owned by the adapter; grows with each addAll until clear.
     */
    List<ShopListItemDto> datalist = new ArrayList<ShopListItemDto>();
    LayoutInflater mInflater;

    public ShopListAdapter(Context context) {
        super();
        this.mInflater = LayoutInflater.from(context);
    }

    public void addAll(List<ShopListItemDto> list) {
        datalist.addAll(list);
    }
    public void clear(){
        datalist.clear();
    }

    @Override
    public int getCount() {
        return datalist.size();
    }

    @Override
    public ShopListItemDto getItem(int i) {
        return datalist.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        //convertView为null的时候初始化convertView。
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.home_list_item, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.title = (TextView) convertView.findViewById(R.id.title);
            viewHolder.year = (TextView) convertView.findViewById(R.id.year);
            viewHolder.status = (TextView) convertView.findViewById(R.id.status);
            viewHolder.address = (TextView) convertView.findViewById(R.id.address);
            viewHolder.weight = (TextView) convertView.findViewById(R.id.weight);
            viewHolder.price_l = (TextView) convertView.findViewById(R.id.price_l);
            viewHolder.price = (TextView) convertView.findViewById(R.id.price);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.title.setText(datalist.get(position).getVarietyName());
        viewHolder.year.setText(datalist.get(position).getYear());
        // The sale style string is both the label and the switch for its background: only an exact
        // match of the literal gets background1, and anything else, null included, gets
        // background2.
        viewHolder.status.setText(datalist.get(position).getSaleStyle());
        if("现售".equals(datalist.get(position).getSaleStyle())){
            viewHolder.status.setBackgroundResource(R.drawable.home_list_item_text_background1);
        }else {
            viewHolder.status.setBackgroundResource(R.drawable.home_list_item_text_background2);
        }
        viewHolder.weight.setText(datalist.get(position).getSaleQuantity());
        // The address slot shows the customer name here.
        viewHolder.address.setText(datalist.get(position).getCustName());
        viewHolder.price_l.setText(datalist.get(position).getPriceType());
        // The price is concatenated after the currency sign, so a listPrice of 2300 shows as
        // ¥2300.
        viewHolder.price.setText("¥"+datalist.get(position).getListPrice());

        return convertView;
    }

    private class ViewHolder {
        TextView title;
        TextView status;
        TextView year;
        TextView address;
        TextView weight;
        TextView price_l;
        TextView price;
    }


}
