/*
 * Third step of a bidding form, where the user fills six required rows (inventory location,
 * delivery location, daily outbound capacity, minimum pickup, longest pickup period, invoice type)
 * held in a ResourcesListItemAdapter. Tapping a row opens a select, text or textarea screen, and
 * onActivityResult feeds the reply back into the adapter and, for the two location rows, into the
 * host activity's saveDto. The next button proceeds only once every row is filled: it copies rows
 * 2 to 5 and the staff and customer numbers into saveDto, then requests bond figures. From that
 * reply it stores three deposit amounts and moves to tab 3. onActivityCreated must run first,
 * since it creates the adapter every other method reads.
 */
package com.evberix.liangdawang.fragment.resources.bidding;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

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
import com.evberix.liangdawang.util.HttpUtils;
import com.evberix.liangdawang.util.LocalStorage;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.fragment_bidding_step3)
public class BiddingStep3Fragment extends BaseFragment {

    @ViewInject(R.id.listview)
    ListView listview;

    @ViewInject(R.id.nextbtn)
    RelativeLayout nextbtn;

    /**
     * Goes back by switching the host activity to tab index 1; nothing entered here is cleared.
     */
    @Event(R.id.backbtn)
    private void backAction(View target) {
        ((ResourcesBiddingIndexActivity)getActivity()).switchTab(1);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The button is only dimmed, never disabled, so nextbtnAction repeats the allInput check
        // and a tap on a dimmed button does nothing.
        if(rlia.allInput()){
            nextbtn.setAlpha(1f);
        }else{
            nextbtn.setAlpha(0.12f);
        }
    }

    @Event(R.id.nextbtn)
    private void nextbtnAction(View target) {
        if(rlia.allInput()){
            final ResourcesBiddingIndexActivity activity = (ResourcesBiddingIndexActivity)getActivity();
            // Indices 2 to 5 follow the insertion order in onActivityCreated, so reordering that
            // list would put values into the wrong saveDto fields; rows 0 and 1 are not copied
            // here because onActivityResult already stored them from the selected tree items.
            activity.saveDto.outgoingCapacity = rlia.getList().get(2).getValue();
            activity.saveDto.minDelivery = rlia.getList().get(3).getValue();
            activity.saveDto.maxOutagePeriod = rlia.getList().get(4).getValue();
            activity.saveDto.receiptType = rlia.getList().get(5).getValue();

            JSONObject userinfo = LocalStorage.getUserinfo();
            // If the stored user info lacks any of these keys, the exception is only printed and
            // the request still goes out with whatever staffNo saveDto already held.
            try {
                activity.saveDto.staffNo = userinfo.getJSONObject("loginResultBO").getJSONObject("staff").getString("staffNo");
                activity.saveDto.custNo = userinfo.getJSONObject("loginResultBO").getJSONObject("custInfo").getString("custNo");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            HashMap<String, String> params = new HashMap<>();
            params.put("staffNo", activity.saveDto.staffNo);
            params.put("varietyId", activity.saveDto.varietyId);
            // The reply arrives in this callback; saveDto changes only when "result" is "success",
            // and any other result shows a failure toast and keeps the user on this step.
            HttpUtils.sepRequest("ebp_getBidBond", params, new HttpUtils.SepCallback() {
                @Override
                public void callback(String data) {
                    try {
                        JSONObject jo = new JSONObject(data);
                        Log.d("=======", "callback: " + jo);
                        Log.d("=======", "callback: " + jo);
                        Log.d("=======", "callback: " + jo);
                        Log.d("=======", "callback: " + jo);
                        if("success".equals(jo.getString("result"))){
                            // Both deposits are a per-unit rate times targetNum, fixed at two
                            // decimals: performanceBond "1.5" with targetNum "100" gives "150.00".
                            // More decimals are rounded half up: 5 × 100.001 gives "500.01".
                            activity.saveDto.bzj1 = new BigDecimal(jo.getJSONObject("responseInfo").getString("performanceBond")).multiply(new BigDecimal(activity.saveDto.targetNum)).setScale(2, RoundingMode.HALF_UP).toPlainString();
                            activity.saveDto.bzj2 = new BigDecimal(jo.getJSONObject("responseInfo").getString("tradeKicker")).multiply(new BigDecimal(activity.saveDto.targetNum)).setScale(2, RoundingMode.HALF_UP).toPlainString();
                            // accountBalance is only rounded to two decimals, not multiplied by
                            // targetNum, so "12.345" becomes "12.35".
                            activity.saveDto.bzj3 = new BigDecimal(jo.getJSONObject("responseInfo").getString("accountBalance")).setScale(2, RoundingMode.HALF_UP).toPlainString();
                            // Called only after all three amounts are set, so the next step never
                            // sees a partly filled set.
                            activity.switchTab(3);
                        }else{
                            Toast.makeText(getActivity(), "获取保证金失败", Toast.LENGTH_LONG).show();
                        }

                    } catch (Exception e) {
                        // Also reached when BigDecimal cannot parse a value, for example an empty
                        // targetNum, which throws NumberFormatException before the tab switch.
                        e.printStackTrace();
                        Toast.makeText(getActivity(), "获取保证金失败", Toast.LENGTH_LONG).show();
                    }
                }
            });

        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter exists only from this point, so onResume and the button handler depend on
        // this having run.
        rlia = new ResourcesListItemAdapter(getActivity());
        rlia.setCallback(callback);
        listview.setAdapter(rlia);
        List<ListItemDto> list = new ArrayList<>();
        // Each row id (231 to 236) is also the request code passed to gotoActivityForResult, which
        // is how onActivityResult and rlia.update map a reply back to its row.
        list.add(new ListItemDto(231, null, null, "库存地", 1, Consts.LIST_ITEM_TYPE_SELECT,  "ebp_getAllInventory"));
        list.add(new ListItemDto(232, null, null, "交收地", 1, Consts.LIST_ITEM_TYPE_SELECT, "ebp_getAllWares"));
        list.add(new ListItemDto(233, null, null, "日出库能力", 1, Consts.LIST_ITEM_TYPE_INPUT));
        list.add(new ListItemDto(234, null, null, "最小提货量", 1, Consts.LIST_ITEM_TYPE_INPUT));
        list.add(new ListItemDto(235, null, null, "最长提货期限", 1, Consts.LIST_ITEM_TYPE_INPUT));
        list.add(new ListItemDto(236, null, null, "发票类型", 1, Consts.LIST_ITEM_TYPE_SELECT, "ebp_getBidReceiptType"));
        rlia.addAll(list);
    }

    ResourcesListItemAdapter rlia;

    ResourcesListItemAdapter.ClickCallback callback = new ResourcesListItemAdapter.ClickCallback() {
        @Override
        public void doClick(ListItemDto dto) {
            Log.d("[==-=-=-=-=-=-", "doClick: ");
            if(dto.getType() == Consts.LIST_ITEM_TYPE_SELECT){
                Bundle b = new Bundle();
                b.putInt("id", dto.getId());
                // Only select rows with a url get it passed on, for SelectInputActivity to use.
                if(dto.getUrl() != null){
                    b.putString("url", dto.getUrl());
                    // The delivery location list is filtered by the variety chosen in step 1, read
                    // from row 0 of the fragment at index 0; that row should be filled first, or a
                    // null varietyId is sent.
                    if(dto.getId() == 232){
                        BiddingStep1Fragment step1Fragment = (BiddingStep1Fragment) ((ResourcesBiddingIndexActivity) getActivity()).getFragment(0);
                        HashMap<String, String> params = new HashMap<>();
                        params.put("varietyId", step1Fragment.rlia.getList().get(0).getValue());
                        b.putSerializable("param", params);
                    }
                }
                gotoActivityForResult(SelectInputActivity.class, dto.getId(), b);
            }else if(dto.getType() == Consts.LIST_ITEM_TYPE_INPUT){
                Bundle b = new Bundle();
                b.putInt("id", dto.getId());
                gotoActivityForResult(TextInputActivity.class, dto.getId(), b);
            }else if(dto.getType() == Consts.LIST_ITEM_TYPE_TEXTAREA){
                Bundle b = new Bundle();
                b.putInt("id", dto.getId());
                gotoActivityForResult(TextareaInputActivity.class, dto.getId(), b);
            }
        }
    };


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only positive result codes count as input; this excludes RESULT_CANCELED (0) and
        // RESULT_OK (-1), so a reply must use a code of its own.
        if(resultCode > 0) {
            Log.d("==-=-=-=-=-=", "onActivityResult: " + data);
            rlia.update(requestCode, data);
            // Only the two location rows write saveDto here; the other rows stay in the adapter
            // until the next button copies them.
            if(requestCode == 231){
                ResourcesBiddingIndexActivity activity = (ResourcesBiddingIndexActivity) getActivity();
                ArrayList<TreeItemDto> targetItem = (ArrayList<TreeItemDto>) data.getSerializableExtra("treeitem");
                Log.d("==--==--", "onActivityResult: " + targetItem);
                // For the inventory row, index 1 of the tree path holds the province and index 0
                // the city, so the reply must contain at least two items.
                activity.saveDto.inventoryProvince = targetItem.get(1).getItemValue();
                activity.saveDto.inventoryCity = targetItem.get(0).getItemValue();
            }else if(requestCode == 232){
                ResourcesBiddingIndexActivity activity = (ResourcesBiddingIndexActivity) getActivity();
                ArrayList<TreeItemDto> targetItem = (ArrayList<TreeItemDto>) data.getSerializableExtra("treeitem");
                Log.d("==--==--", "onActivityResult: " + targetItem);
                // For the delivery row, index 2 holds the province and index 0 the warehouse, so
                // the path needs at least three items; otherwise get throws.
                activity.saveDto.deliverProvince = targetItem.get(2).getItemValue();
                activity.saveDto.deliverWare = targetItem.get(0).getItemValue();
                if("99".equals(activity.saveDto.deliverWare)){
                    activity.saveDto.otherWareDesc = targetItem.get(0).getItemText();
                }
            }
        }
        // The button state is refreshed after every reply, including ignored ones, so it always
        // matches the adapter's current rows.
        if(rlia.allInput()){
            nextbtn.setAlpha(1f);
        }else{

            nextbtn.setAlpha(0.12f);
        }
    }
}
