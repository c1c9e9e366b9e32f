/*
 * Shows a flat list of TreeItemDto nodes as a collapsible tree in a list view, with one node
 * selected at a time. addAll stores every node in list and starts display with only the roots,
 * those with pid 0. getView renders display, indenting by level, and each row tap calls expanded,
 * which hides or reveals children and rebuilds display from list. The checked flag marks the
 * selection, which getCheckItem reads back, and the expended flag records whether a node's
 * children are showing. Nodes marked input-other open a text dialog on tap and show the entered
 * text as their label.
 */
package com.evberix.liangdawang.adapter.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evberix.liangdawang.R;
import com.evberix.liangdawang.dto.common.TreeItemDto;

import java.util.ArrayList;
import java.util.List;

public class TreeAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    /**
     * Every node passed to addAll, in its given order; expanded walks it to find children by pid
     * and rebuilds display from it.
     */
    private List<TreeItemDto> list = new ArrayList<TreeItemDto>();
    /**
     * The rows currently shown, a subset of list kept in list order; getCount, getItem and getView
     * all index into this.
     */
    private List<TreeItemDto> display = new ArrayList<TreeItemDto>();
    private Context mContext;

    public TreeAdapter(Context context) {
        this.mContext = context;
        this.mInflater = LayoutInflater.from(mContext);
        this.list.clear();
        this.display.clear();
    }

    /**
     * Returns the first checked node among the visible rows, or null when none is checked or
     * display is empty; a checked node that has since been hidden is not found.
     */
    public TreeItemDto getCheckItem() {
        TreeItemDto result = null;
        for (int i = 0; i < display.size(); i++) {
            if (display.get(i).isChecked()) {
                result = display.get(i);
                break;
            }
        }
        return result;
    }

    /**
     * Replaces all nodes; elements are cast to TreeItemDto as they are iterated. Only pid-0 nodes
     * go into display, whatever their hidden flag, and no notifyDataSetChanged is issued here, so
     * the caller refreshes the view.
     */
    public void addAll(List ll) {
        list.clear();
        display.clear();

        list.addAll(ll);
        for (TreeItemDto treeItemDto : list) {
            if (treeItemDto.getPid() == 0) {
                display.add(treeItemDto);
            }
        }
    }

    @Override
    public int getCount() {
        return display.size();
    }

    @Override
    public TreeItemDto getItem(int position) {
        return display.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        //convertView为null的时候初始化convertView。
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_item_activity_select, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.titleLabel = (TextView) convertView.findViewById(R.id.title_label);
            viewHolder.container = (RelativeLayout) convertView.findViewById(R.id.container);
            viewHolder.lineClickItem = (LinearLayout) convertView.findViewById(R.id.line_click_item);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        if(!display.get(position).isHidden()){
            // Indents 30 pixels per level below the first: level 1 gets 3, level 3 gets 3 + 2 * 30
            // = 63.
            viewHolder.titleLabel.setPadding(3+(display.get(position).getLevel()-1)*30,3,3,3);

            // Input-other nodes show their entered text, or a fixed prompt while that text is null
            // or empty.
            if(display.get(position).isInputOther()){
                if(display.get(position).getItemText()!=null && !"".equals(display.get(position).getItemText())){
                    viewHolder.titleLabel.setText(display.get(position).getItemText());
                }else {
                    viewHolder.titleLabel.setText("请填入");
                }
            }else {
                viewHolder.titleLabel.setText(display.get(position).getItemText());
            }
            // A checked row gets the highlighted background at half opacity; every other row must
            // reset both, since the view may be recycled from a checked row.
            if(display.get(position).isChecked()){
                viewHolder.container.setBackgroundResource(R.drawable.home_navbar_background);
                viewHolder.container.setAlpha(0.5f);
            }else {
                viewHolder.container.setBackgroundColor(Color.WHITE);
                viewHolder.container.setAlpha(1);
            }

            if (viewHolder.lineClickItem != null) {
                viewHolder.lineClickItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.d("====******", "onClick: " + position);
                        // expanded takes the current expended flag as its hide argument, so an
                        // expanded node hides its subtree and a collapsed one reveals its
                        // children. Only when the node has no children does the tap move the
                        // selection: all nodes are unchecked and this one is checked if clickable.
                        // Tapping a parent keeps the selection, except that children touched by
                        // expanded are unchecked.
                        if (!expanded(display.get(position).getId(), display.get(position).isExpended())) {
                            for (TreeItemDto treeItemDto : list) {
                                treeItemDto.setChecked(false);
                            }

                            if(display.get(position).isClickable()){
                                display.get(position).setChecked(true);
                            }
                        }
                        // The flag flips even for a leaf. Because expanded rebuilds display in
                        // list order, the display.get(position) calls after it find this same node
                        // only while none of its children come before it in list.
                        display.get(position).setExpended(!display.get(position).isExpended());
                        notifyDataSetChanged();

                        // The dialog opens after the selection change; confirming writes the typed
                        // text into the node's label and refreshes, and cancelling leaves the
                        // label unchanged.
                        if(display.get(position).isInputOther()){
                            final EditText inputServer = new EditText(mContext);
                            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                            builder.setTitle("请输入").setIcon(
                                    android.R.drawable.ic_dialog_info).setView(
                                    inputServer).setNegativeButton("取消", null);
                            builder.setPositiveButton("确定",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            display.get(position).setItemText(inputServer.getText().toString());
                                            notifyDataSetChanged();
                                        }
                                    });
                            builder.show();
                        }
                    }
                });
            }
        }

        return convertView;
    }

    /**
     * Shows or hides the direct children of pid. Hiding recurses to all descendants, but showing
     * reveals only direct children, so grandchildren stay hidden. Each child touched is unchecked,
     * and a hidden child is marked collapsed, so its next tap shows its own children again.
     * display is then rebuilt from list in list order, and the method returns whether pid had any
     * child.
     */
    private boolean expanded(int pid, boolean hidden) {
        boolean f = false;
        Log.d("====----", "onCreate: " + list);
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getPid() == pid) {
                f = true;
                list.get(i).setHidden(hidden);
                list.get(i).setChecked(false);
                if (hidden) {
                    list.get(i).setExpended(false);
                    // Hiding recurses through the whole subtree; the inner calls' display rebuilds
                    // are overwritten by the final rebuild of the outermost call.
                    expanded(list.get(i).getId(), hidden);
                }
            }
        }

        display.clear();
        for (TreeItemDto treeItemDto : list) {
            if (!treeItemDto.isHidden()) {
                display.add(treeItemDto);
            }
        }
        return f;
    }

    /**
     * Caches the row's views on its tag, so recycled rows skip findViewById.
     */
    private class ViewHolder {
        LinearLayout lineClickItem;
        TextView titleLabel;
        RelativeLayout container;
    }
}
