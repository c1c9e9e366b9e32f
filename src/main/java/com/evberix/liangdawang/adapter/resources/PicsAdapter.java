/*
 * Backs a picture grid for adding resources. Each PicDto is drawn either as the fixed add-picture
 * icon with no delete button, or as its URI image with a visible delete button. Tapping any image,
 * not only the add icon, calls the registered PickPhotoInterface. Tapping delete removes that item
 * from the live list and redraws. addAll replaces the whole list.
 */
package com.evberix.liangdawang.adapter.resources;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.evberix.liangdawang.R;
import com.evberix.liangdawang.consts.Consts;
import com.evberix.liangdawang.dto.resources.PicDto;

import java.util.ArrayList;
import java.util.List;

/**
 * 资源添加逻辑相关图片适配器
 */

public class PicsAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private List<PicDto> datalist = new ArrayList<>();

    public PicsAdapter(Context context)
    {
        this.mInflater = LayoutInflater.from(context);
    }

    public List<PicDto> getList() {
        return datalist;
    }

    /**
     * Clears and refills rather than appending. The raw List parameter means each element must
     * still be a PicDto, because getView calls getType on it.
     */
    public void addAll(List list)
    {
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

    private class ViewHolder
    {
        ImageView imageview;
        ImageView deleteBtn;
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Holder views are looked up once per inflated row, stored in the tag and reused when the
        // list hands back a recycled view.
        ViewHolder holder = null;
        if(convertView == null)
        {
            convertView = mInflater.inflate(R.layout.resources_pics_item, parent, false);
            holder = new ViewHolder();
            holder.imageview = (ImageView)convertView.findViewById(R.id.imageview);
            holder.deleteBtn = (ImageView)convertView.findViewById(R.id.delete_btn);
            convertView.setTag(holder);
        }else
        {
            holder = (ViewHolder)convertView.getTag();
        }

        // Add-button items hide delete, so the only way to remove entries is from the image items.
        if(Consts.LIST_ITEM_PIC_TYPE_ADD_BTN == datalist.get(position).getType())
        {
            holder.deleteBtn.setVisibility(View.GONE);

            holder.imageview.setImageResource(R.mipmap.icon_add_pic);

        }else
        {
            // Delete is made visible again here because a recycled view may come from an
            // add-button row that hid it.
            holder.imageview.setImageURI(datalist.get(position).getUri());
            holder.deleteBtn.setVisibility(View.VISIBLE);
        }

        // Listeners are replaced on every bind, so they always act on the row's current position
        // and never on a stale one from a recycled view.
        holder.imageview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(ppif != null)
                {
                    ppif.pick();
                }
            }
        });

        holder.deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes by the position captured at bind time; notifyDataSetChanged then rebinds
                // every row, so the positions the remaining listeners hold are refreshed.
                datalist.remove(position);
                PicsAdapter.this.notifyDataSetChanged();
            }
        });

        return convertView;
    }


    public interface PickPhotoInterface
    {
        void pick();
    }

    /**
     * While this is null, image taps do nothing.
     */
    PicsAdapter.PickPhotoInterface ppif;
    public void setPpif(PickPhotoInterface ppif) {
        this.ppif = ppif;
    }


}
