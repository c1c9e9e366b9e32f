/*
 * Drives an expandable filter panel with eight fixed groups, each expanding to a single grid of
 * choices backed by its own ShopListCondtionGridAdapter at the same index. A tap in a grid makes
 * that choice the grid's only checked item and, for some groups, refills a later grid. Group 0
 * fills group 1 from pzlist, group 1 asks the service for data that fills groups 4 and 2 and is
 * kept in jsklist, group 4 fills group 5 from jsklist, and group 5 fills group 6. This class never
 * fills grid 0 or pzlist itself; getAdapterList and setPzlist give callers access to them.
 */
package com.evberix.liangdawang.adapter.home;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evberix.liangdawang.R;
import com.evberix.liangdawang.dto.common.TreeItemDto;
import com.evberix.liangdawang.dto.home.ShopListCondtionItemDto;
import com.evberix.liangdawang.service.common.SelectDataPrepareService;
import com.evberix.liangdawang.view.NoScrollGridView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShopListConditionAdapter extends BaseExpandableListAdapter {

    /**
     * The click handler refers to groups by index (0, 1, 2, 4, 5 and 6), so the order of these
     * titles is fixed; the group count is the array length.
     */
    private static final String[] GROUP_TITLES = {"品种", "类别", "等级", "产地", "交货地省份", "交货地库", "交货地", "供应商"};
    LayoutInflater inflater;
    /**
     * One grid adapter per group, created in the constructor in GROUP_TITLES order and indexed by
     * group position; getAdapterList returns this same list object, so callers fill or read grids
     * through it.
     */
    private List<ShopListCondtionGridAdapter> adapterList = new ArrayList<ShopListCondtionGridAdapter>();

    public List<ShopListCondtionGridAdapter> getAdapterList() {
        return adapterList;
    }

    /**
     * Full result of the latest ebp_getAllWares answer, kept so that taps in groups 4 and 5 can
     * find level-2 and level-3 children without another request; empty until that answer arrives.
     */
    List<TreeItemDto> jsklist = new ArrayList<TreeItemDto>();
    SelectDataPrepareService sdps = new SelectDataPrepareService();
    /**
     * Counts the group-1 clicks, so that only the answers for the latest one are used.
     */
    int lbsClicks = 0;

    /**
     * Source tree for group 1's choices; the reference is kept, so changes made later to the
     * passed list are seen on the next group-0 tap.
     */
    public void setPzlist(List<TreeItemDto> pzlist) {
        this.pzlist = pzlist;
    }

    List<TreeItemDto> pzlist = new ArrayList<TreeItemDto>();
    Context context;

    public ShopListConditionAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;

        for (int i = 0; i < GROUP_TITLES.length; i++) {
            //子项的Adapter
            adapterList.add(new ShopListCondtionGridAdapter(context));
        }
    }

    @Override
    public int getGroupCount() {
        return GROUP_TITLES.length;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        //每个分组下只有一个表格
        return 1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return GROUP_TITLES[groupPosition];
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return 6;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // With one child per group this gives group * 10000, for example 30000 for group 3.
        return groupPosition * 10000 + childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition,
                             boolean isExpanded, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_shop_filter_cond, null);
        }

        ImageView statusBtn = (ImageView) convertView.findViewById(R.id.statusbtn);
        TextView groupText = (TextView) convertView.findViewById(R.id.title);
        // The icon is set from the expanded state on every bind, so a recycled header shows the
        // right one.
        if (isExpanded) {
            statusBtn.setImageResource(R.mipmap.icon_to_close);
        } else {
            statusBtn.setImageResource(R.mipmap.icon_to_open);
        }
        groupText.setText(GROUP_TITLES[groupPosition]);
        return convertView;
    }

    @Override
    public View getChildView(final int groupPosition,
                             int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.grid_layout_shop_filter_cond, null);
        }

        // The inflated layout's root must be a NoScrollGridView, since the recycled view is used
        // as the grid itself.
        NoScrollGridView gridView = (NoScrollGridView) convertView;
        // The adapter and listener are set on each bind, because a recycled grid may have shown
        // another group.
        gridView.setAdapter(adapterList.get(groupPosition));

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int i, long id) {
                System.out.println("=======================================");
                System.out.println("=======================================");
                System.out.println("=======================================");
                System.out.println("=======================================");
                System.out.println("=======================================");
                System.out.println("=======================================");
                // Single choice: every item in the tapped grid is unchecked before the tapped one
                // is checked.
                for (int j = 0; j < adapterList.get(groupPosition).getList().size(); j++) {
                    adapterList.get(groupPosition).getList().get(j).setChekced(false);
                }
                adapterList.get(groupPosition).getList().get(i).setChekced(true);

                // Groups 2, 3, 6 and 7 have no branch below, so a tap there only moves their
                // selection.
                if (groupPosition == 0) {
                    List<ShopListCondtionItemDto> dtolist = new ArrayList<ShopListCondtionItemDto>();
                    for (TreeItemDto treeItemDto : pzlist) {
                        // Children of the tapped variety are pzlist entries at level 2 whose pid
                        // is the tapped item's id; tapping id 5 picks every level-2 entry with pid
                        // 5. The result replaces grid 1 entirely, so no match leaves it empty.
                        if (treeItemDto.getLevel() == 2 && treeItemDto.getPid() == adapterList.get(groupPosition).getList().get(i).getId()) {
                            ShopListCondtionItemDto shopListCondtionItemDto = new ShopListCondtionItemDto();
                            shopListCondtionItemDto.setKey("lbs");
                            shopListCondtionItemDto.setId(treeItemDto.getId());
                            shopListCondtionItemDto.setText(treeItemDto.getItemText());
                            shopListCondtionItemDto.setValue(treeItemDto.getItemValue());
                            dtolist.add(shopListCondtionItemDto);
                        }
                    }
                    adapterList.get(1).setList(dtolist);
                    adapterList.get(1).notifyDataSetChanged();
                } else if (groupPosition == 1) {
                    List<ShopListCondtionItemDto> dtolist = new ArrayList<ShopListCondtionItemDto>();

                    Map<String, String> datamap = new HashMap<>();
                    // Both requests are keyed by the tapped item's value, not its id.
                    datamap.put("varietyId", adapterList.get(groupPosition).getList().get(i).getValue());
                    // Two asynchronous requests. The callbacks may arrive in either order, and
                    // each writes only its own grid, 4 or 2. Answers for an earlier click are
                    // dropped.
                    final int click = ++lbsClicks;
                    sdps.doService("ebp_getAllWares", datamap, new SelectDataPrepareService.SelectDataPrepareCallback() {
                        @Override
                        public void callback(List<TreeItemDto> treeItemDtoList) {
                            if (click != lbsClicks)
                                return;

                            // jsklist is replaced only by the answer to the latest click, so
                            // groups 4 and 5 read data for the current group-1 choice once that
                            // answer has arrived.
                            jsklist.clear();
                            jsklist.addAll(treeItemDtoList);

                            List<ShopListCondtionItemDto> dtolist = new ArrayList<ShopListCondtionItemDto>();
                            for (TreeItemDto treeItemDto : treeItemDtoList) {
                                // Only level-1 entries become choices for grid 4, keyed
                                // deliverWareProvince; deeper levels stay in jsklist for groups 4
                                // and 5.
                                if (treeItemDto.getLevel() == 1) {
                                    ShopListCondtionItemDto shopListCondtionItemDto = new ShopListCondtionItemDto();
                                    shopListCondtionItemDto.setKey("deliverWareProvince");
                                    shopListCondtionItemDto.setId(treeItemDto.getId());
                                    shopListCondtionItemDto.setText(treeItemDto.getItemText());
                                    shopListCondtionItemDto.setValue(treeItemDto.getItemValue());
                                    dtolist.add(shopListCondtionItemDto);
                                }
                            }
                            adapterList.get(4).setList(dtolist);
                            adapterList.get(4).notifyDataSetChanged();
                        }
                    });

                    sdps.doService("ebp_getGbInterNosByVarietyId", datamap, new SelectDataPrepareService.SelectDataPrepareCallback() {
                        @Override
                        public void callback(List<TreeItemDto> treeItemDtoList) {
                            if (click != lbsClicks)
                                return;
                            // 等级
                            List<ShopListCondtionItemDto> dtolist = new ArrayList<ShopListCondtionItemDto>();
                            for (TreeItemDto treeItemDto : treeItemDtoList) {
                                // Level-1 entries become grid 2's choices, keyed levelId.
                                if (treeItemDto.getLevel() == 1) {
                                    ShopListCondtionItemDto shopListCondtionItemDto = new ShopListCondtionItemDto();
                                    shopListCondtionItemDto.setKey("levelId");
                                    shopListCondtionItemDto.setId(treeItemDto.getId());
                                    shopListCondtionItemDto.setText(treeItemDto.getItemText());
                                    shopListCondtionItemDto.setValue(treeItemDto.getItemValue());
                                    dtolist.add(shopListCondtionItemDto);
                                }
                            }
                            adapterList.get(2).setList(dtolist);
                            adapterList.get(2).notifyDataSetChanged();
                        }
                    });

                } else if (groupPosition == 4) {
                    List<ShopListCondtionItemDto> dtolist = new ArrayList<ShopListCondtionItemDto>();
                    for (TreeItemDto treeItemDto : jsklist) {
                        // Level-2 entries under the tapped group-4 item become grid 5's choices,
                        // leaving out any whose value is 99; they carry an empty key.
                        if (treeItemDto.getLevel() == 2 && treeItemDto.getPid() == adapterList.get(groupPosition).getList().get(i).getId() && !"99".equals(treeItemDto.getItemValue())) {
                            ShopListCondtionItemDto shopListCondtionItemDto = new ShopListCondtionItemDto();
                            shopListCondtionItemDto.setKey("");
                            shopListCondtionItemDto.setId(treeItemDto.getId());
                            shopListCondtionItemDto.setText(treeItemDto.getItemText());
                            shopListCondtionItemDto.setValue(treeItemDto.getItemValue());
                            dtolist.add(shopListCondtionItemDto);
                        }
                    }
                    adapterList.get(5).setList(dtolist);
                    adapterList.get(5).notifyDataSetChanged();
                } else if (groupPosition == 5) {
                    List<ShopListCondtionItemDto> dtolist = new ArrayList<ShopListCondtionItemDto>();
                    for (TreeItemDto treeItemDto : jsklist) {
                        // Level-3 entries under the tapped group-5 item become grid 6's choices,
                        // keyed deliverWare.
                        if (treeItemDto.getLevel() == 3 && treeItemDto.getPid() == adapterList.get(groupPosition).getList().get(i).getId()) {
                            ShopListCondtionItemDto shopListCondtionItemDto = new ShopListCondtionItemDto();
                            shopListCondtionItemDto.setKey("deliverWare");
                            shopListCondtionItemDto.setId(treeItemDto.getId());
                            shopListCondtionItemDto.setText(treeItemDto.getItemText());
                            shopListCondtionItemDto.setValue(treeItemDto.getItemValue());
                            dtolist.add(shopListCondtionItemDto);
                        }
                    }
                    adapterList.get(6).setList(dtolist);
                    adapterList.get(6).notifyDataSetChanged();
                }
                // The tapped grid's own adapter is not notified; refreshing the outer list runs
                // getChildView again, which sets that adapter anew and so redraws the new checked
                // state.
                notifyDataSetChanged();
            }
        });
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Child rows are not selectable as list items; choices are taken through the grid's item
        // click listener instead.
        return false;
    }

}
