/*
 * Drives a resource form in which each ListItemDto's type picks one of five row layouts:
 * separator, text title, text area, label, or a default row used for select, input, date and any
 * other type. Default rows show the entered text once a value exists, and otherwise a prompt. Taps
 * on default and text-area rows pass the item to the ClickCallback. The result is later written
 * back through update with an Intent carrying Consts.KEY_INPUT_TEXT and KEY_INPUT_VALUE. allInput
 * checks the same value field that decides whether a default row looks filled.
 */
package com.evberix.liangdawang.adapter.resources;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evberix.liangdawang.R;
import com.evberix.liangdawang.consts.Consts;
import com.evberix.liangdawang.dto.resources.ListItemDto;

import java.util.ArrayList;
import java.util.List;

public class ResourcesListItemAdapter extends BaseAdapter {

    private LayoutInflater mInflater;

    public ResourcesListItemAdapter(Context context)
    {
        this.mInflater = LayoutInflater.from(context);
    }

    /**
     * Holds the live form items; getList exposes this same list, and update edits its entries in
     * place.
     */
    private List<ListItemDto> datalist = new ArrayList<ListItemDto>();

    /**
     * Replaces rather than appends; elements must be ListItemDto, because getView and allInput
     * call their getters.
     */
    public void addAll(List list)
    {
        datalist.clear();
        datalist.addAll(list);
    }

    public List<ListItemDto> getList()
    {
        return this.datalist;
    }

    /**
     * Returns false at the first item that is not a separator, text view, text area or label and
     * has a null or empty value. Select, input, date and unknown types are all required. For
     * example, [label, select with value "3", input with value ""] fails on the input row. An
     * empty list returns true.
     */
    public boolean allInput()
    {
        for(ListItemDto dto : datalist)
        {
            if( dto.getType() != Consts.LIST_ITEM_TYPE_SEP_LINE &&
                    dto.getType() != Consts.LIST_ITEM_TYPE_TEXTVIEW &&
                    dto.getType() != Consts.LIST_ITEM_TYPE_TEXTAREA &&
                    dto.getType() != Consts.LIST_ITEM_TYPE_LABEL   &&
                    ( dto.getValue() == null || "".equals(dto.getValue())))
            {
                return false;
            }
        }
        return true;
    }


    /**
     * Copies the text and value extras into the first item with a matching id; an input row
     * holding an id keeps its value. A missing extra sets null, which shows the row as
     * unselected. With no match, nothing changes.
     */
    public void update(int id, Intent data)
    {
        for(ListItemDto dto : datalist)
        {
            Log.d("-------", "update: " + dto);
            // Ids are compared by value, and the break further down means that with duplicate ids
            // only the first item is updated.
            if(id == dto.getId())
            {
                Log.d("-------", "update: " + dto);
                // An input row whose value is not its text holds an id (a quality row's attribute
                // id): typing replaces only its text.
                boolean holdsId = dto.getType() == Consts.LIST_ITEM_TYPE_INPUT && dto.getValue() != null && !dto.getValue().equals(dto.getText());
                // The text is overwritten even for id-holding rows, and an absent extra stores
                // null, so the row then shows blank selected text if its value is non-empty.
                dto.setText(data.getStringExtra(Consts.KEY_INPUT_TEXT));
                if (!holdsId) {
                    dto.setValue(data.getStringExtra(Consts.KEY_INPUT_VALUE));
                }
                // Both notifications are sent so the list redraws the edited row.
                this.notifyDataSetChanged();
                this.notifyDataSetInvalidated();
                Log.d("-------", "update: " + dto);
                break;
            }
        }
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

    /**
     * Only the fields a layout actually has are filled; the rest stay null, so the second type
     * chain in getView may use only the fields its branch set.
     */
    private class ViewHolder
    {
        TextView titleLabel;
        TextView valueSelected;
        TextView valueUnselect;
        RelativeLayout rlSelected;
        RelativeLayout rlUnselect;
        LinearLayout lineClickItem;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // rows differ in layout by type, so a fresh view is inflated every time
        convertView = null;
        ViewHolder holder = null;

        // This chain picks a layout for each type and must match the binding chain below branch
        // for branch, or a holder field could be null when used.
        if(datalist.get(position).getType() == Consts.LIST_ITEM_TYPE_SEP_LINE) {
            convertView = mInflater.inflate(R.layout.resources_list_item_sep_line, parent, false);

            holder = new ViewHolder();

            // A separator row binds nothing, so its holder stays empty.
            convertView.setTag(holder);

        }else if(datalist.get(position).getType() == Consts.LIST_ITEM_TYPE_TEXTVIEW) {
            convertView = mInflater.inflate(R.layout.resources_list_item_textview, parent, false);
            holder = new ViewHolder();
            holder.titleLabel = (TextView)convertView.findViewById(R.id.title_label);
            convertView.setTag(holder);

        } else if(datalist.get(position).getType() == Consts.LIST_ITEM_TYPE_TEXTAREA) {
            convertView = mInflater.inflate(R.layout.resources_list_item_textarea, parent, false);
            holder = new ViewHolder();
            holder.lineClickItem = (LinearLayout)convertView.findViewById(R.id.line_click_item);
            holder.titleLabel = (TextView)convertView.findViewById(R.id.title_label);

            convertView.setTag(holder);
        } else if(datalist.get(position).getType() == Consts.LIST_ITEM_TYPE_LABEL) {
            convertView = mInflater.inflate(R.layout.resources_list_item_label, parent, false);
            holder = new ViewHolder();
            holder.titleLabel = (TextView)convertView.findViewById(R.id.title_label);
            convertView.setTag(holder);
        }else
        {

            // The fallback covers SELECT, INPUT, DATE and any type without its own branch; only
            // this layout has the selected and unselected value areas.
            convertView = mInflater.inflate(R.layout.resources_list_item, parent, false);

            holder = new ViewHolder();
            holder.valueUnselect = (TextView)convertView.findViewById(R.id.value_unselect);
            holder.rlSelected = (RelativeLayout)convertView.findViewById(R.id.rl_selected);
            holder.rlUnselect = (RelativeLayout)convertView.findViewById(R.id.rl_unselect);

            holder.titleLabel = (TextView)convertView.findViewById(R.id.title_label);
            holder.valueSelected = (TextView)convertView.findViewById(R.id.value_selected);
            holder.lineClickItem = (LinearLayout)convertView.findViewById(R.id.line_click_item);
            // The listener can be set while inflating because a fresh view is built on each call,
            // so the captured position always matches the row.
            holder.lineClickItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d("====" + position, "onClick: ");
                    if(callback != null)
                    {
                        // The live item is passed, so the callback can read its id and type and
                        // later call update with that id.
                        callback.doClick(datalist.get(position));
                    }
                }
            });
            convertView.setTag(holder);
        }

        if(datalist.get(position).getType() == Consts.LIST_ITEM_TYPE_SEP_LINE) {

        }else if(datalist.get(position).getType() == Consts.LIST_ITEM_TYPE_TEXTVIEW) {
            // Text-view and label rows show the item's label, while the text-area row shows its
            // entered text.
            holder.titleLabel.setText(datalist.get(position).getLabel());
        }else if(datalist.get(position).getType() == Consts.LIST_ITEM_TYPE_LABEL) {
            holder.titleLabel.setText(datalist.get(position).getLabel());
        }else if(datalist.get(position).getType() == Consts.LIST_ITEM_TYPE_TEXTAREA) {
            holder.titleLabel.setText(datalist.get(position).getText());

            // The text-area listener is attached during binding rather than inflation, but it has
            // the same effect as the default row's listener.
            holder.lineClickItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d("====******" + position, "onClick: ");
                    if(callback != null)
                    {
                        callback.doClick(datalist.get(position));
                    }
                }
            });
        }else
        {
            holder.titleLabel.setText(datalist.get(position).getLabel());

            // Whether the row looks filled depends on the value, but what it shows is the text. A
            // row with value "12" and text "Grade A" shows "Grade A". A row with an empty value
            // shows the prompt even if it has text.
            if(datalist.get(position).getValue() == null || "".equals(datalist.get(position).getValue()))
            {
                holder.rlSelected.setVisibility(View.GONE);
                holder.rlUnselect.setVisibility(View.VISIBLE);
            }else
            {
                holder.valueSelected.setText(datalist.get(position).getText());
                holder.rlSelected.setVisibility(View.VISIBLE);
                holder.rlUnselect.setVisibility(View.GONE);
            }

            // Only select and input rows get a prompt string here; date and other default rows
            // keep the layout's own value_unselect text.
            if(datalist.get(position).getType() == Consts.LIST_ITEM_TYPE_SELECT)
            {
                holder.valueUnselect.setText("请选择");
            }else if(datalist.get(position).getType() == Consts.LIST_ITEM_TYPE_INPUT)
            {
                holder.valueUnselect.setText("请填入");
            }
        }


        return convertView;
    }

    /**
     * While this is null, row taps only log.
     */
    ClickCallback callback;
    public void setCallback(ClickCallback callback) {
        this.callback = callback;
    }

    public interface ClickCallback
    {
        void doClick(ListItemDto item);
    }
}
