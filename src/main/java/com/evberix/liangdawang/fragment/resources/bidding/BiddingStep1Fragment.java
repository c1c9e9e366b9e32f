/*
 * Builds the first page of a multi-step bidding form as a list of tappable rows, held in a
 * ResourcesListItemAdapter. Tapping a row opens a select, text or textarea input screen, using the
 * row id as the request code. onActivityResult writes the answer back into that row. Choosing a
 * variety (row 111) or a grade (row 1111) starts a chain of SelectDataPrepareService calls that
 * rebuild the grade and quality rows. The next button copies row values, read by list position,
 * into the host ResourcesBiddingIndexActivity's saveDto and switches to tab 1.
 */
package com.evberix.liangdawang.fragment.resources.bidding;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.evberix.liangdawang.R;
import com.evberix.liangdawang.activity.common.SelectInputActivity;
import com.evberix.liangdawang.activity.common.TextInputActivity;
import com.evberix.liangdawang.activity.common.TextareaInputActivity;
import com.evberix.liangdawang.activity.resources.bidding.ResourcesBiddingIndexActivity;
import com.evberix.liangdawang.adapter.resources.ResourcesListItemAdapter;
import com.evberix.liangdawang.consts.Consts;
import com.evberix.liangdawang.dto.common.TreeItemDto;
import com.evberix.liangdawang.dto.resources.ListItemDto;
import com.evberix.liangdawang.fragment.BaseFragment;
import com.evberix.liangdawang.service.common.SelectDataPrepareService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.fragment_bidding_step1)
public class BiddingStep1Fragment extends BaseFragment {
    @ViewInject(R.id.listview)
    ListView listview;
    /**
     * Holds every row of the form; it is created in onActivityCreated, so onResume and
     * onActivityResult depend on that having run first.
     */
    ResourcesListItemAdapter rlia;
    /**
     * Its alpha is only a visual hint; nextbtnAction checks allInput again itself.
     */
    @ViewInject(R.id.nextbtn)
    RelativeLayout nextbtn;

    @Event(R.id.backview)
    private void backAction(View v) {
        // Finishes the host activity, so going back from this first step leaves the whole bidding
        // flow.
        getActivity().finish();
    }

    /**
     * Picks the input screen from the row type and passes the row id both in the bundle and as the
     * request code, so onActivityResult can route the answer back to the same row.
     */
    ResourcesListItemAdapter.ClickCallback callback = new ResourcesListItemAdapter.ClickCallback() {
        @Override
        public void doClick(ListItemDto dto) {
            Log.d("[==-=-=-=-=-=-", "doClick: ");
            if (dto.getType() == Consts.LIST_ITEM_TYPE_SELECT) {
                Bundle b = new Bundle();
                b.putInt("id", dto.getId());
                // Only select rows that carry a data-source name send it on as "url"; the rows
                // built here all have one.
                if (dto.getUrl() != null) {
                    b.putString("url", dto.getUrl());
                    // The grade row 1111 also sends the variety chosen in row 0, so the grade
                    // options are those of that variety.
                    if (1111 == dto.getId()) {
                        //国标
                        HashMap<String, String> m = new HashMap<>();
                        m.put("varietyId", rlia.getList().get(0).getValue());
                        b.putSerializable("param", m);
                    }
                }
                gotoActivityForResult(SelectInputActivity.class,
                        dto.getId(),
                        b);
            } else if (dto.getType() == Consts.LIST_ITEM_TYPE_INPUT) {
                Bundle b = new Bundle();
                b.putInt("id", dto.getId());
                gotoActivityForResult(TextInputActivity.class,
                        dto.getId(),
                        b);
            } else if (dto.getType() == Consts.LIST_ITEM_TYPE_TEXTAREA) {
                Log.d("[==-=-=-=-=-=-", "doClick: ");
                Log.d("[==-=-=-=-=-=-", "doClick: ");
                Log.d("[==-=-=-=-=-=-", "doClick: ");
                Log.d("[==-=-=-=-=-=-", "doClick: ");
                Log.d("[==-=-=-=-=-=-", "doClick: ");
                Bundle b = new Bundle();
                b.putInt("id", dto.getId());
                gotoActivityForResult(TextareaInputActivity.class,
                        dto.getId(),
                        b);
            }
        }
    };
    /**
     * Shared by the nested callbacks in onActivityResult to fetch select data by service name.
     */
    SelectDataPrepareService sdps = new SelectDataPrepareService();

    @Override
    public void onResume() {
        super.onResume();
        // Dims the next button to 0.12 alpha until every row is filled.
        if (rlia.allInput()) {
            nextbtn.setAlpha(1f);
        } else {
            nextbtn.setAlpha(0.12f);
        }
        // Restores the scroll position saved in onPause.
        listview.setSelection(select_id);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        rlia = new ResourcesListItemAdapter(getActivity());
        rlia.setCallback(callback);
        listview.setAdapter(rlia);

        // Starts with four rows. Ids 111–114 double as request codes, and the grade and quality
        // rows added later are inserted between row 0 (variety) and the origin row.
        List<ListItemDto> l = new ArrayList<>();
        l.add(new ListItemDto(111, null, null, "品种", 1, Consts.LIST_ITEM_TYPE_SELECT, "ebp_getBidVarietysAndLbs"));
        l.add(new ListItemDto(112, null, null, "产地", 1, Consts.LIST_ITEM_TYPE_SELECT, "ebp_getListProvinceInfos"));
        l.add(new ListItemDto(113, null, null, "年份", 1, Consts.LIST_ITEM_TYPE_SELECT, "ebp_getListYears"));
        l.add(new ListItemDto(114, null, null, "包装类型", 1, Consts.LIST_ITEM_TYPE_SELECT, "ebp_getListPackingTypes"));

        rlia.addAll(l);
    }

    @Event(R.id.nextbtn)
    private void nextbtnAction(View v) {
        if (rlia.allInput()) {
            ResourcesBiddingIndexActivity activity = ((ResourcesBiddingIndexActivity) getActivity());
            // After a rebuild with n quality rows, the list is: variety, description, grade, n
            // inputs, label, textarea, separator, origin, year, packing. That makes size n+9, and
            // the positions read below depend on this layout.
            activity.saveDto.varietyId = rlia.getList().get(0).getValue();
            activity.saveDto.levelId = rlia.getList().get(2).getValue();
            JSONArray ja = new JSONArray();
            // Bound size-6 equals n+3, so the loop covers exactly the n quality inputs. For
            // example, with n=2 the size is 11 and i runs over 3 and 4.
            for (int i = 3; i < rlia.getList().size() - 6; i++) {
                ListItemDto listItemDto = rlia.getList().get(i);
                try {
                    JSONObject temp = new JSONObject();
                    temp.put("name", listItemDto.getValue());
                    temp.put("value", listItemDto.getText());
                    ja.put(temp);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Log.d("lidlidlid", "nextbtnAction: " + listItemDto);
            }
            activity.saveDto.attrParam = ja.toString();
            // size-3 is the origin row. size-2 and size-1, read below, are year and packing.
            activity.saveDto.originPlace = rlia.getList().get(rlia.getList().size() - 3).getValue();
            // When the chosen code is "99", the row's free text is saved as well.
            if ("99".equals(activity.saveDto.originPlace)) {
                activity.saveDto.otherPlace = rlia.getList().get(rlia.getList().size() - 3).getText();
            }
            activity.saveDto.goodsYear = rlia.getList().get(rlia.getList().size() - 2).getValue();
            activity.saveDto.packingType = rlia.getList().get(rlia.getList().size() - 1).getValue();
            if ("99".equals(activity.saveDto.packingType)) {
                activity.saveDto.otherPacking = rlia.getList().get(rlia.getList().size() - 1).getText();
            }

            // size-5 is the textarea row. An unfilled remark becomes "" instead of null.
            activity.saveDto.remark = rlia.getList().get(rlia.getList().size() - 5).getValue();
            if (activity.saveDto.remark == null) {
                activity.saveDto.remark = "";
            }
            Log.d("[==-=-=-=-=-=-", "doClick: " + activity.saveDto);
            Log.d("[==-=-=-=-=-=-", "doClick: " + activity.saveDto);
            Log.d("[==-=-=-=-=-=-", "doClick: " + activity.saveDto);
            Log.d("[==-=-=-=-=-=-", "doClick: " + activity.saveDto);
            Log.d("[==-=-=-=-=-=-", "doClick: " + activity.saveDto);

            // Moves the host to the second step. saveDto keeps this step's values for later steps.
            activity.switchTab(1);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only positive result codes are applied. Other codes skip straight to the button-alpha
        // refresh.
        if (resultCode > 0) {
            Log.d("==-=-=-=-=-=", "onActivityResult: " + data);
            // The request code is the row id, so the adapter finds the tapped row by it.
            rlia.update(requestCode, data);
            // A new variety starts three chained calls: fetch its grades, load the values of the
            // first grade, then fetch the text for the description row.
            if (requestCode == 111) {
                //选了品种
                Map<String, String> m = new HashMap<>();
                m.put("varietyId", rlia.getList().get(0).getValue());
                sdps.doService("ebp_getGbInterNosByVarietyId", m, new SelectDataPrepareService.SelectDataPrepareCallback() {
                    @Override
                    public void callback(List<TreeItemDto> data) {
                        Log.d("======", "callback: ");
                        Log.d("======", "callback: ");
                        Log.d("======", "callback: " + data);
                        Log.d("======", "callback: ");
                        Log.d("======", "callback: ");

                        Map<String, String> m = new HashMap<>();
                        m.put("varietyId", rlia.getList().get(0).getValue());
                        // The first returned grade becomes the default selection for the rebuilt
                        // grade row.
                        final String valuestr = data.get(0).getItemValue();
                        final String textstr = data.get(0).getItemText();
                        m.put("interNo", data.get(0).getItemValue());
                        sdps.doService("ebp_getGbValuesByLdAndInterNo", m, new SelectDataPrepareService.SelectDataPrepareCallback() {
                            @Override
                            public void callback(List<TreeItemDto> data) {
                                //删除原有指标
                                for (int i = 0; i < rlia.getList().size(); i++) {
                                    // Removes every row with an id above 1000, meaning all grade
                                    // and quality rows. The i-- re-checks the index that the next
                                    // row has shifted into, so adjacent rows are not skipped.
                                    if (rlia.getList().get(i).getId() > 1000) {
                                        rlia.getList().remove(i);
                                        i--;
                                    }
                                }

                                // Inserted right after the variety row, so ids 1110 and 1111
                                // always sit at indexes 1 and 2.
                                rlia.getList().add(1, new ListItemDto(1110, null, null, "系统默认为国标，用户可自定义修改。其他需要说明的品质情况，请在备注中", 1, Consts.LIST_ITEM_TYPE_TEXTVIEW));
                                rlia.getList().add(2, new ListItemDto(1111, textstr, valuestr, "请选择国标等级", 1, Consts.LIST_ITEM_TYPE_SELECT, "ebp_getGbInterNosByVarietyId"));
                                // Quality inputs get ids from 1112 upward and start at index 3,
                                // one row per returned value.
                                int i = 3;
                                int id = 1112;
                                for (; i < data.size() + 3; i++) {
                                    rlia.getList().add(i, new ListItemDto(id++, data.get(i - 3).getItemValue(), data.get(i - 3).getItemId(), data.get(i - 3).getItemText(), 1, Consts.LIST_ITEM_TYPE_INPUT));
                                }
                                // The label, textarea and separator continue the same id sequence.
                                // This keeps them above 1000, so the next rebuild removes them
                                // too.
                                rlia.getList().add(i++, new ListItemDto(id++, null, null, "备注(货品质量特殊条款)", 1, Consts.LIST_ITEM_TYPE_LABEL));
                                rlia.getList().add(i++, new ListItemDto(id++, null, null, null, 1, Consts.LIST_ITEM_TYPE_TEXTAREA));
                                rlia.getList().add(i++, new ListItemDto(id++, null, null, "", 1, Consts.LIST_ITEM_TYPE_SEP_LINE));
                                rlia.notifyDataSetChanged();
                                Map<String, String> m = new HashMap<>();
                                m.put("varietyId", rlia.getList().get(0).getValue());
                                // Fills the variety-specific wording into the description row at
                                // index 1 once it arrives.
                                sdps.doService("ebp_getAttrIdByVarietyId", m, new SelectDataPrepareService.SelectDataPrepareCallback() {
                                    @Override
                                    public void callback(List<TreeItemDto> data) {
                                        String desc = ("系统默认为" + data.get(0).getItemText() + "国标" + data.get(0).getItemValue() + "，用户可自定义修改。其他需要说明的品质情况，请在备注中");
                                        rlia.getList().get(1).setLabel(desc);
                                        rlia.notifyDataSetChanged();
                                    }
                                });
                            }
                        });
                    }
                });
            }
            // A new grade rebuilds the same rows as a variety change, but keeps the grade the user
            // picked instead of defaulting to the first one.
            if (requestCode == 1111) {
                //选了国标等级
                Map<String, String> m = new HashMap<>();
                m.put("varietyId", rlia.getList().get(0).getValue());
                m.put("interNo", rlia.getList().get(2).getValue());

                // Captured before the rebuild removes row 1111, so the recreated grade row keeps
                // the user's choice.
                final String valuestr = rlia.getList().get(2).getValue();
                final String textstr = rlia.getList().get(2).getText();

                sdps.doService("ebp_getGbValuesByLdAndInterNo", m, new SelectDataPrepareService.SelectDataPrepareCallback() {
                    @Override
                    public void callback(List<TreeItemDto> data) {

                        // Same removal of all rows with ids above 1000, with i-- so that
                        // neighbouring rows are not skipped.
                        for (int i = 0; i < rlia.getList().size(); i++) {
                            if (rlia.getList().get(i).getId() > 1000) {
                                rlia.getList().remove(i);
                                i--;
                            }
                        }

                        rlia.getList().add(1, new ListItemDto(1110, null, null, "系统默认为国标，用户可自定义修改。其他需要说明的品质情况，请在备注中", 1, Consts.LIST_ITEM_TYPE_TEXTVIEW));
                        rlia.getList().add(2, new ListItemDto(1111, textstr, valuestr, "请选择国标等级", 1, Consts.LIST_ITEM_TYPE_SELECT, "ebp_getGbInterNosByVarietyId"));
                        int i = 3;
                        int id = 1112;
                        for (; i < data.size() + 3; i++) {
                            rlia.getList().add(i, new ListItemDto(id++, data.get(i - 3).getItemValue(), data.get(i - 3).getItemId(), data.get(i - 3).getItemText(), 1, Consts.LIST_ITEM_TYPE_INPUT));
                        }
                        rlia.getList().add(i++, new ListItemDto(id++, null, null, "备注(货品质量特殊条款)", 1, Consts.LIST_ITEM_TYPE_LABEL));
                        rlia.getList().add(i++, new ListItemDto(id++, null, null, null, 1, Consts.LIST_ITEM_TYPE_TEXTAREA));
                        rlia.getList().add(i++, new ListItemDto(id++, null, null, "", 1, Consts.LIST_ITEM_TYPE_SEP_LINE));
                        rlia.notifyDataSetChanged();
                        Map<String, String> m = new HashMap<>();
                        m.put("varietyId", rlia.getList().get(0).getValue());
                        sdps.doService("ebp_getAttrIdByVarietyId", m, new SelectDataPrepareService.SelectDataPrepareCallback() {
                            @Override
                            public void callback(List<TreeItemDto> data) {
                                String desc = ("系统默认为" + data.get(0).getItemText() + "国标" + data.get(0).getItemValue() + "，用户可自定义修改。其他需要说明的品质情况，请在备注中");
                                rlia.getList().get(1).setLabel(desc);
                                rlia.notifyDataSetChanged();
                            }
                        });
                    }
                });
            }
        }

        // Runs after every result. The rebuilds in the callbacks happen later and do not refresh
        // the alpha themselves.
        if (rlia.allInput()) {
            nextbtn.setAlpha(1f);
        } else {
            nextbtn.setAlpha(0.12f);
        }
    }

    /**
     * First visible list position, saved on pause and applied on resume.
     */
    private int select_id = 0;

    @Override
    public void onPause() {
        super.onPause();
        select_id = listview.getFirstVisiblePosition();
    }
}
