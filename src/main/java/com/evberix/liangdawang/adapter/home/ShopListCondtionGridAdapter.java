/*
 * Shows filter conditions as a grid of text cells, styling checked items with an orange scheme and
 * the rest with a grey one. The adapter keeps its own list, filled by setList, and reports the
 * value of the first checked item through getChecked. Neither setList nor anything else here calls
 * notifyDataSetChanged, so callers must refresh the grid after changing the data.
 */
package com.evberix.liangdawang.adapter.home;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evberix.liangdawang.R;
import com.evberix.liangdawang.dto.home.ShopListCondtionItemDto;

import java.util.ArrayList;
import java.util.List;

public class ShopListCondtionGridAdapter extends BaseAdapter {

    LayoutInflater inflater;
    List<ShopListCondtionItemDto> datalist = new ArrayList<>();
    private static final int BG_COLOR_NORMAL = Color.parseColor("#F4F4F4");
    private static final int TEXT_COLOR_NORMAL = Color.parseColor("#535353");

    private static final int BG_COLOR_CHECKED = Color.parseColor("#FFE9CC");
    private static final int TEXT_COLOR_CHECKED = Color.parseColor("#FF8000");

    public ShopListCondtionGridAdapter(Context context)
    {
        inflater = LayoutInflater.from(context);
    }

    public void setList(List<ShopListCondtionItemDto> list)
    {
        // Copies the entries into the adapter's own list, so later changes to the caller's list do
        // not reach the grid; a null list makes addAll throw.
        this.datalist.clear();
        this.datalist.addAll(list);
    }

    /**
     * Scans in list order and keeps the first checked value. For items A (unchecked), B (checked,
     * "2") and C (checked, "3") it returns "2". It returns "" when nothing is checked or the list
     * is empty.
     */
    public String getChecked()
    {
        String v = "";
        for(ShopListCondtionItemDto dto : datalist)
        {
            if(dto.isChekced())
            {
                v = dto.getValue();
                break;
            }
        }
        return  v;
    }

    /**
     * Returns the live internal list rather than a copy, so toggling checks on its items changes
     * what getView draws on the next refresh.
     */
    public List<ShopListCondtionItemDto> getList()
    {
        return  this.datalist;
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
    public View getView(final int position, View convertView, ViewGroup parent) {
        if(convertView == null)
        {
            convertView = inflater.inflate(R.layout.grid_item_shop_filter_cond, null);
        }
        // There is no view holder, so the text view is looked up again on every bind, including
        // for recycled views.
        TextView textView = (TextView)convertView.findViewById(R.id.itemtext);


        textView.setText(datalist.get(position).getText());

        // Both colours are set on every bind because a recycled cell may still carry the other
        // state's colours.
        if(datalist.get(position).isChekced()) {
            textView.setBackgroundColor(BG_COLOR_CHECKED);
            textView.setTextColor(TEXT_COLOR_CHECKED);
        }else
        {
            textView.setBackgroundColor(BG_COLOR_NORMAL);
            textView.setTextColor(TEXT_COLOR_NORMAL);
        }
        return convertView;
    }
}
