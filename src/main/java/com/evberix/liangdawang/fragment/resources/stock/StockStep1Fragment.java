/*
 * Collects the first step of a stock listing as a list of rows, starting with variety, origin,
 * year and packing type. Each row is edited in a picker or text activity, and its result comes
 * back through onActivityResult, keyed by the row id used as the request code. Choosing a variety
 * or a GB level starts chained service lookups that rebuild a block of quality rows directly after
 * the variety row. The next button copies row values by position into the host activity's saveDto
 * and switches to tab 1, so it depends on the row order built here. The list scroll position is
 * kept across pause and resume in select_id.
 */
package com.evberix.liangdawang.fragment.resources.stock;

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
import com.evberix.liangdawang.activity.resources.stock.ResourcesStockIndexActivity;
import com.evberix.liangdawang.adapter.resources.ResourcesListItemAdapter;
import com.evberix.liangdawang.consts.Consts;
import com.evberix.liangdawang.dto.common.TreeItemDto;
import com.evberix.liangdawang.dto.resources.ListItemDto;
import com.evberix.liangdawang.fragment.BaseFragment;
import com.evberix.liangdawang.service.common.SelectDataPrepareService;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.fragment_stock_step1)
public class StockStep1Fragment extends BaseFragment {

    @ViewInject(R.id.listview)
    ListView listview;
    @ViewInject(R.id.nextbtn)
    RelativeLayout nextbtn;
    /**
     * Created in onActivityCreated and read by onResume, the click callback and onActivityResult;
     * StockStep2Fragment also reads its row 0 to get the chosen variety id.
     */
    ResourcesListItemAdapter listAdapter;
    /**
     * Used by every lookup in onActivityResult; each response callback issues the next request
     * from inside itself.
     */
    SelectDataPrepareService selectDataPrepareService = new SelectDataPrepareService();

    @Event(R.id.backbtn)
    private void backAction(View view) {
        // Closes the whole host activity because this is the first step; step 2's back button only
        // switches tabs.
        getActivity().finish();
    }

    /**
     * First visible list position; it is saved in onPause and restored in onResume, so returning
     * from a picker activity keeps the scroll place.
     */
    private int select_id=0;
    /**
     * Opens an editor for the tapped row and passes the row id both in the bundle and as the
     * request code, so onActivityResult can tell which row the result belongs to. Row types other
     * than select, input and textarea do nothing.
     */
    ResourcesListItemAdapter.ClickCallback callback = new ResourcesListItemAdapter.ClickCallback() {
        @Override
        public void doClick(ListItemDto dto) {
            Log.d("[==-=-=-=-=-=-", "doClick: ");
            if (dto.getType() == Consts.LIST_ITEM_TYPE_SELECT) {
                Bundle bundle = new Bundle();
                bundle.putInt("id", dto.getId());
                // Only rows built with a service name carry a url, and it is passed on under
                // "url".
                if (dto.getUrl() != null) {
                    bundle.putString("url", dto.getUrl());
                    // The GB level row (1111) lists levels per variety, so the variety id from row
                    // 0 is sent along as "param"; the HashMap is cast to Serializable to fit into
                    // the bundle.
                    if (1111==dto.getId()){
                        Map<String,Object>map=new HashMap<>();
                        map.put("varietyId",listAdapter.getList().get(0).getValue());
                        bundle.putSerializable("param",(Serializable) (map));
                    }
                }
                gotoActivityForResult(SelectInputActivity.class, dto.getId(), bundle);
            } else if (dto.getType() == Consts.LIST_ITEM_TYPE_INPUT) {
                Bundle bundle = new Bundle();
                bundle.putInt("id", dto.getId());
                gotoActivityForResult(TextInputActivity.class, dto.getId(), bundle);
            }else if (dto.getType() == Consts.LIST_ITEM_TYPE_TEXTAREA) {
                Log.d("[==-=-=-=-=-=-", "doClick: ");Log.d("[==-=-=-=-=-=-", "doClick: ");
                Log.d("[==-=-=-=-=-=-", "doClick: ");Log.d("[==-=-=-=-=-=-", "doClick: ");Log.d("[==-=-=-=-=-=-", "doClick: ");
                Bundle bundle = new Bundle();
                bundle.putInt("id", dto.getId());
                gotoActivityForResult(TextareaInputActivity.class, dto.getId(), bundle);
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        if (listAdapter.allInput()) {
            nextbtn.setAlpha(1f);
        } else {
            nextbtn.setAlpha(0.12f);
        }

        listview.setSelection(select_id);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The list starts with exactly these four select rows; the quality block is inserted after
        // row 0 only once a variety has been picked.
        listAdapter=new ResourcesListItemAdapter(getActivity());
        listAdapter.setCallback(callback);
        listview.setAdapter(listAdapter);
        List<ListItemDto> list=new ArrayList<>();
        list.add(new ListItemDto(111,null,null,"品种",1,Consts.LIST_ITEM_TYPE_SELECT,"ebp_getAllVarietysAndLbs"));
        list.add(new ListItemDto(112,null,null,"产地",1,Consts.LIST_ITEM_TYPE_SELECT,"ebp_getListProvinceInfos"));
        list.add(new ListItemDto(113,null,null,"年份",1,Consts.LIST_ITEM_TYPE_SELECT,"ebp_getListYears"));
        list.add(new ListItemDto(114,null,null,"包装类型",1,Consts.LIST_ITEM_TYPE_SELECT,"ebp_getListPackingTypes"));
        listAdapter.addAll(list);
    }

    @Event(R.id.nextbtn)
    private void nextbtnAction(View view) {
        if (listAdapter.allInput()) {
            ResourcesStockIndexActivity activity = ((ResourcesStockIndexActivity) getActivity());
            // Row 0 is always the variety, and once the quality block exists, row 2 is the GB
            // level row.
            activity.saveDto.varietyId = listAdapter.getList().get(0).getValue();
            activity.saveDto.levelId =listAdapter.getList().get(2).getValue();
            // Quality attribute rows lie between the GB level row and the remark rows
            JSONArray array=new JSONArray();
            // With N quality rows the list holds N+9 items: 0 variety, 1 note, 2 level, 3..N+2
            // quality, then remark label, remark textarea, separator, origin, year and packing.
            // Since size-6 is N+3, for N=4 (size 13) i runs from 3 to 6.
            for (int i=3;i<listAdapter.getList().size()-6;i++){
                ListItemDto l1=listAdapter.getList().get(i);
                try {
                    JSONObject object=new JSONObject();
                    // The JSON name is the row's value and the JSON value is its text. Quality
                    // rows are built with the item id and item value in the same constructor slots
                    // that the level row uses for its value and text.
                    object.put("name",l1.getValue());
                    object.put("value",l1.getText());
                    array.put(object);
                }catch (Exception e){
                    e.printStackTrace();
                }
                Log.d("lidlidlid", "nextbtnAction: "+l1);
            }

            activity.saveDto.attrParam=array.toString();
            // Origin, year and packing sit at the end because the quality block is inserted ahead
            // of them, so size-3, size-2 and size-1 pick them whatever N is.
            activity.saveDto.originPlace = listAdapter.getList().get(listAdapter.getList().size()-3).getValue();
            // When the chosen code is "99", the row's text is also kept as otherPlace; packing
            // type follows the same rule below.
            if ("99".equals(activity.saveDto.originPlace)){
                activity.saveDto.otherPlace= listAdapter.getList().get(listAdapter.getList().size()-3).getText();
            }
            activity.saveDto.goodsYear = listAdapter.getList().get(listAdapter.getList().size()-2).getValue();
            activity.saveDto.packingType = listAdapter.getList().get(listAdapter.getList().size()-1).getValue();
            if ("99".equals(activity.saveDto.packingType)){
                activity.saveDto.otherPacking= listAdapter.getList().get(listAdapter.getList().size()-1).getText();
            }
            // size-5 is the remark textarea at index N+4; a null remark is sent as an empty
            // string.
            activity.saveDto.remark =  listAdapter.getList().get(listAdapter.getList().size()-5).getValue();
            if (activity.saveDto.remark==null){
                activity.saveDto.remark="";
            }
            Log.d("[==-=-=-=-=-=-", "doClick: "+activity.saveDto);
            Log.d("[==-=-=-=-=-=-", "doClick: "+activity.saveDto);
            Log.d("[==-=-=-=-=-=-", "doClick: "+activity.saveDto);
            Log.d("[==-=-=-=-=-=-", "doClick: "+activity.saveDto);
            Log.d("[==-=-=-=-=-=-", "doClick: "+activity.saveDto);
            // Reached only when allInput holds; otherwise the tap is ignored, which matches the
            // 0.12 alpha.
            activity.switchTab(1);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only positive result codes carry a choice. update writes it into the row whose id equals
        // requestCode before anything below reads that row.
        if (resultCode > 0) {
            Log.d("==-=-=-=-=-=", "onActivityResult: "+data);
            listAdapter.update(requestCode, data);
            // A new variety makes the level and quality values stale, so three lookups run in
            // sequence, each started from the previous callback: the variety's GB levels, the
            // values of the first level, then the caption text.
            if (requestCode==111){
                Map<String,String> param=new HashMap<>();
                param.put("varietyId",listAdapter.getList().get(0).getValue());
                selectDataPrepareService.doService("ebp_getGbInterNosByVarietyId", param, new SelectDataPrepareService.SelectDataPrepareCallback() {
                    @Override
                    public void callback(final List<TreeItemDto> data) {
                        Log.d("======", "callback: ");
                        Log.d("======", "callback: ");
                        Log.d("======", "callback: "+data);
                        Log.d("======", "callback: ");
                        Log.d("======", "callback: ");
                        Map<String,String>param=new HashMap<>();
                        param.put("varietyId",listAdapter.getList().get(0).getValue());

                        // The first returned level becomes the preset value of the rebuilt level
                        // row.
                        final String itemValue = data.get(0).getItemValue();
                        final String itemText = data.get(0).getItemText();

                        param.put("interNo",data.get(0).getItemValue());
                        selectDataPrepareService.doService("ebp_getGbValuesByLdAndInterNo", param, new SelectDataPrepareService.SelectDataPrepareCallback() {
                            @Override
                            public void callback(List<TreeItemDto> data) {
                                // Rebuild the quality rows (ids above 1000) for the chosen variety
                                for (int i=0;i<listAdapter.getList().size();i++){
                                    // Removing at i and then stepping i back keeps the element
                                    // that slides into i from being skipped. For ids
                                    // [111,1110,1111,1112,112] index 1 is removed three times,
                                    // leaving [111,112]. Rows 111-114 stay because their ids are
                                    // below 1000.
                                    if (listAdapter.getList().get(i).getId()>1000){
                                        listAdapter.getList().remove(i);
                                        i--;
                                    }
                                }
                                // Insert positions 1 and 2 and the counter k keep the block right
                                // after the variety row and ahead of origin, year and packing,
                                // which nextbtnAction depends on. All block ids are above 1000, so
                                // the next rebuild removes them.
                                listAdapter.getList().add(1,new ListItemDto(1110,null,null,"系统默认为国标，用户可自定义修改。其他需要说明的品质情况，请在备注中",1,Consts.LIST_ITEM_TYPE_TEXTVIEW));
                                listAdapter.getList().add(2,new ListItemDto(1111,itemText,itemValue,"请选择国标等级",1,Consts.LIST_ITEM_TYPE_SELECT,"ebp_getGbInterNosByVarietyId"));
                                int k=3;
                                int m=1112;
                                for (int i=0;i<data.size();i++){
                                    // Each quality row is an input labelled with the item text,
                                    // prefilled with the standard value and carrying the item id
                                    // as its value.
                                    listAdapter.getList().add(k,new ListItemDto(m,data.get(i).getItemValue(),data.get(i).getItemId(),data.get(i).getItemText(),1,Consts.LIST_ITEM_TYPE_INPUT));
                                    k++;
                                    m++;
                                }
                                listAdapter.getList().add(k,new ListItemDto(m,null,null,"备注(货品质量特殊条款)",1,Consts.LIST_ITEM_TYPE_LABEL));
                                k++;
                                m++;
                                listAdapter.getList().add(k,new ListItemDto(m,null,null,null,1,Consts.LIST_ITEM_TYPE_TEXTAREA));
                                k++;
                                m++;
                                // The separator gets id 1112+N+2; for N=4 the block uses ids
                                // 1112-1118.
                                listAdapter.getList().add(k,new ListItemDto(m,null,null,"",1,Consts.LIST_ITEM_TYPE_SEP_LINE));
                                listAdapter.notifyDataSetChanged();
                                Map<String,String> param=new HashMap<>();
                                param.put("varietyId",listAdapter.getList().get(0).getValue());
                                selectDataPrepareService.doService("ebp_getAttrIdByVarietyId", param, new SelectDataPrepareService.SelectDataPrepareCallback() {
                                    @Override
                                    public void callback(List<TreeItemDto> data) {
                                        // Replaces the placeholder caption of the note row at
                                        // index 1 with one built from the first returned item's
                                        // text and value.
                                        String content = "系统默认为"+data.get(0).getItemText()+"国标"+data.get(0).getItemValue()+"，用户可自定义修改。其他需要说明的品质情况，请在备注中";
                                        listAdapter.getList().get(1).setLabel(content);
                                        listAdapter.notifyDataSetChanged();
                                    }
                                });

                            }
                        });
                    }
                });

            }

            // Picking another GB level keeps the variety and rebuilds the same block from the
            // chosen level, reading its code and text back from row 2 after update has stored
            // them.
            if (requestCode==1111){
                {
                    Map<String,String>param=new HashMap<>();
                    param.put("varietyId",listAdapter.getList().get(0).getValue());
                    param.put("interNo",listAdapter.getList().get(2).getValue());

                    final String itemValue = listAdapter.getList().get(2).getValue();
                    final String itemText = listAdapter.getList().get(2).getText();
                    selectDataPrepareService.doService("ebp_getGbValuesByLdAndInterNo", param, new SelectDataPrepareService.SelectDataPrepareCallback() {
                        @Override
                        public void callback(List<TreeItemDto> data) {
                            // This rebuild must stay identical in layout to the one for request
                            // 111, since nextbtnAction reads both by the same positions.
                            for (int i=0;i<listAdapter.getList().size();i++){
                                if (listAdapter.getList().get(i).getId()>1000){
                                    listAdapter.getList().remove(i);
                                    i--;
                                }
                            }
                            listAdapter.getList().add(1,new ListItemDto(1110,null,null,"系统默认为国标，用户可自定义修改。其他需要说明的品质情况，请在备注中",1,Consts.LIST_ITEM_TYPE_TEXTVIEW));
                            listAdapter.getList().add(2,new ListItemDto(1111,itemText,itemValue,"请选择国标等级",1,Consts.LIST_ITEM_TYPE_SELECT,"ebp_getGbInterNosByVarietyId"));
                            int k=3;
                            int m=1112;
                            for (int i=0;i<data.size();i++){
                                listAdapter.getList().add(k,new ListItemDto(m,data.get(i).getItemValue(),data.get(i).getItemId(),data.get(i).getItemText(),1,Consts.LIST_ITEM_TYPE_INPUT));
                                k++;
                                m++;
                            }
                            listAdapter.getList().add(k,new ListItemDto(m,null,null,"备注(货品质量特殊条款)",1,Consts.LIST_ITEM_TYPE_LABEL));
                            k++;
                            m++;
                            listAdapter.getList().add(k,new ListItemDto(m,null,null,null,1,Consts.LIST_ITEM_TYPE_TEXTAREA));
                            k++;
                            m++;
                            listAdapter.getList().add(k,new ListItemDto(m,null,null,"",1,Consts.LIST_ITEM_TYPE_SEP_LINE));
                            listAdapter.notifyDataSetChanged();
                            Map<String,String> param=new HashMap<>();
                            param.put("varietyId",listAdapter.getList().get(0).getValue());
                            selectDataPrepareService.doService("ebp_getAttrIdByVarietyId", param, new SelectDataPrepareService.SelectDataPrepareCallback() {
                                @Override
                                public void callback(List<TreeItemDto> data) {
                                    String content = "系统默认为"+data.get(0).getItemText()+"国标"+data.get(0).getItemValue()+"，用户可自定义修改。其他需要说明的品质情况，请在备注中";
                                    listAdapter.getList().get(1).setLabel(content);
                                    listAdapter.notifyDataSetChanged();
                                }
                            });

                        }
                    });
                }
            }
        }

        // Recomputed here as well as in onResume, so the button reflects the result just applied.
        if (listAdapter.allInput()) {
            nextbtn.setAlpha(1f);
        } else {
            nextbtn.setAlpha(0.12f);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Applied again in onResume through setSelection.
        select_id = listview.getFirstVisiblePosition();
    }
}
