/*
 * Backs a list of bidding-deal items held in datalist. addAll and clear change that list, and
 * getView binds each item into a recycled row through a ViewHolder. countDown is called repeatedly
 * to step per-item counters that title3 holds as decimal strings; its return value tells the
 * caller when some item finished. None of addAll, clear or countDown notifies the list view, so
 * the caller must refresh it after calling them.
 */
package com.evberix.liangdawang.adapter.biddingdeal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evberix.liangdawang.R;
import com.evberix.liangdawang.dto.biddingdeal.BiddingDealListItemDto;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.xutils.x;

public class ListAdapter extends BaseAdapter{

    LayoutInflater mInflater;
    List<BiddingDealListItemDto> datalist = new ArrayList<BiddingDealListItemDto>();
    /**
     * Formats the title2 timestamp as month, day and hour:minute.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("MM月dd日HH:mm");

    public ListAdapter(Context context){
        mInflater = LayoutInflater.from(context);
    }
    // Decrements each running countdown by one; returns true if any reached zero
    public boolean countDown(){
        boolean flag = false;
        for(BiddingDealListItemDto item : datalist){
            // A null or empty title3 means the item has no running counter, so it is skipped.
            if(item.getTitle3()!=null && !"".equals(item.getTitle3())){

                // title3 must hold a whole number. For example, "3" becomes "2", while "0" becomes
                // "" and sets the flag, so that item stops counting on later calls.
                if(Long.valueOf(item.getTitle3()) == 0){
                    item.setTitle3("");
                    flag = true;
                }else{
                    item.setTitle3(String.valueOf(Long.valueOf(item.getTitle3())-1));
                }
            }
        }
        return flag;
    }


    public void addAll(List<BiddingDealListItemDto> datalist){
        this.datalist.addAll(datalist);
    }

    public void clear(){
        this.datalist.clear();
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
        ViewHolder holder;
        // A row is inflated only once and its views are cached in the tag; a recycled row reuses
        // the cached views.
        if(convertView==null){
            convertView = mInflater.inflate(R.layout.bidding_deal_index_list_item,parent,false);
            holder = new ViewHolder();
            holder.imageview = (ImageView)convertView.findViewById(R.id.imageview);
            holder.title1 = (TextView)convertView.findViewById(R.id.title1);
            holder.title2 = (TextView)convertView.findViewById(R.id.title2);
            holder.title3 = (TextView)convertView.findViewById(R.id.title3);
            holder.title4 = (TextView)convertView.findViewById(R.id.title4);
            holder.statustext = (TextView)convertView.findViewById(R.id.statustext);
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder)convertView.getTag();
        }
        x.image().bind(holder.imageview,datalist.get(position).getImageview());
        // Status "1", "2" and "3" map to not started, bidding and ended. Any other value leaves
        // the recycled row's previous status text and background.
        if("1".equals(datalist.get(position).getStatustext())){
            holder.statustext.setText("未开始");
            holder.statustext.setBackgroundResource(R.drawable.bidding_deal_index_list_item_status1);
        }else if("2".equals(datalist.get(position).getStatustext())){
            holder.statustext.setText("竞价中");
            holder.statustext.setBackgroundResource(R.drawable.bidding_deal_index_list_item_status2);
        }else if("3".equals(datalist.get(position).getStatustext())){
            holder.statustext.setText("已结束");
            holder.statustext.setBackgroundResource(R.drawable.bidding_deal_index_list_item_status3);
        }
        holder.title1.setText(datalist.get(position).getTitle1());
        // title2 must hold epoch milliseconds as a decimal string.
        holder.title2.setText(sdf.format(new Date(Long.valueOf(datalist.get(position).getTitle2()))));
        // Shows getDisplayTitle3(), not the raw counter that countDown changes.
        holder.title3.setText(datalist.get(position).getDisplayTitle3());
        holder.title4.setText(datalist.get(position).getTitle4());
        return convertView;
    }
    private class ViewHolder{
        ImageView imageview;
        TextView title4,title3,title2,title1,statustext;
    }
}
