/*
 * Binds list rows in the home_list_item layout from a list of org.json JSONObject items, one item
 * per row. The constructor keeps the caller's list object rather than a copy, so addAll, which
 * clears and refills it, also changes that list. getView reads each field by a fixed key, and
 * listType picks between two status labels and backgrounds.
 */
package com.evberix.liangdawang.adapter.home;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evberix.liangdawang.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemAdapter extends BaseAdapter {
    private List datalist = new ArrayList();
    private LayoutInflater mInflater;

    public ItemAdapter(Context context, List list) {
        super();
        this.mInflater = LayoutInflater.from(context);
        this.datalist = list;
    }

    /**
     * Replaces the contents in place; no notifyDataSetChanged is issued here, so the caller
     * refreshes the view.
     */
    public void addAll(List list) {
        datalist.clear();
        datalist.addAll(list);
    }

    @Override
    public int getCount() {
        return datalist.size();
    }

    @Override
    public Object getItem(int position) {
        return datalist.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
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
        try {
            // Each element must be a JSONObject; any other type throws ClassCastException, which
            // the JSONException catch below does not handle.
            JSONObject jsonObject = (JSONObject) datalist.get(position);
            viewHolder.title.setText(jsonObject.getString("varietyName"));
            viewHolder.year.setText(jsonObject.getString("goodsYear"));
            // listType 0 gets the first label and background; every other value gets the second.
            if(jsonObject.getInt("listType")==0){
                viewHolder.status.setText("现货");
                viewHolder.status.setBackgroundResource(R.drawable.home_list_item_text_background1);
            }else {
                viewHolder.status.setText("其他");
                viewHolder.status.setBackgroundResource(R.drawable.home_list_item_text_background2);
            }

            viewHolder.weight.setText(jsonObject.getString("saleQuantity"));
            viewHolder.address.setText(jsonObject.getString("warehouseName"));
            viewHolder.price_l.setText(jsonObject.getString("priceTypeCn"));
            // Android's getString returns a numeric value in string form, so a listPrice of 12.5
            // shows as ¥12.5.
            viewHolder.price.setText("¥"+jsonObject.getString("listPrice"));

        } catch (JSONException e) {
            // A missing key throws partway through binding. Every field is then blanked, so a
            // recycled row shows none of its previous item's text.
            e.printStackTrace();

            viewHolder.status.setText("");
            viewHolder.status.setBackgroundResource(0);

            viewHolder.title.setText("");
            viewHolder.year.setText("");
            viewHolder.weight.setText("");
            viewHolder.address.setText("");
            viewHolder.price_l.setText("");
            viewHolder.price.setText("");
        }

        return convertView;
    }

    /**
     * View lookups cached on the row's tag.
     */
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
