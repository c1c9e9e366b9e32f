/*
 * Second step of the stock listing: seven fixed rows for price, price type, quantities, ratio,
 * contract and internal contract number. Each row is edited in a picker or text activity, which
 * reports back using the row id as the request code. The contract picker is filtered by the
 * customer from stored login info and by the variety chosen in step 1, read straight from
 * StockStep1Fragment's adapter. When every row is filled, the next button copies the rows by index
 * into the host activity's saveDto and switches to tab 2.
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
import com.evberix.liangdawang.activity.resources.stock.ResourcesStockIndexActivity;
import com.evberix.liangdawang.adapter.resources.ResourcesListItemAdapter;
import com.evberix.liangdawang.consts.Consts;
import com.evberix.liangdawang.dto.resources.ListItemDto;
import com.evberix.liangdawang.fragment.BaseFragment;
import com.evberix.liangdawang.util.LocalStorage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.fragment_stock_step2)
public class StockStep2Fragment extends BaseFragment {

    @ViewInject(R.id.listview)
    ListView listview;
    @ViewInject(R.id.nextbtn)
    RelativeLayout nextbtn;
    ResourcesListItemAdapter listAdapter;
    /**
     * Returns to step 1 inside the same activity and leaves this step's entries in its adapter.
     */
    @Event(R.id.backbtn)
    private void backAction(View view) {
        ((ResourcesStockIndexActivity) getActivity()).switchTab(0);
    }

    /**
     * The request code is the row id, so onActivityResult passes it to update to fill that row.
     * Only the contract row (126) gets extra filter parameters.
     */
    ResourcesListItemAdapter.ClickCallback callback = new ResourcesListItemAdapter.ClickCallback() {
        @Override
        public void doClick(ListItemDto dto) {
            if (dto.getType() == Consts.LIST_ITEM_TYPE_SELECT) {
                Bundle bundle = new Bundle();
                bundle.putInt("id", dto.getId());
                if (dto.getUrl() != null) {
                    if (dto.getId()==126){
                        // Contract list is filtered by the logged-in customer and the variety chosen in step 1
                        StockStep1Fragment fragment=(StockStep1Fragment)((ResourcesStockIndexActivity) getActivity()).getFragment(0);
                        Map<String,String>param=new HashMap<>();
                        // If any key on the loginResultBO.custInfo path is missing, the exception
                        // is only printed and custNo or custType may be absent, but varietyId is
                        // still added.
                        try {
                            JSONObject userinfo = LocalStorage.getUserinfo();
                            param.put("custNo",userinfo.getJSONObject("loginResultBO").getJSONObject("custInfo").getString("custNo"));
                            param.put("custType",userinfo.getJSONObject("loginResultBO").getJSONObject("custInfo").getString("custType"));
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                        param.put("varietyId",fragment.listAdapter.getList().get(0).getValue());
                        bundle.putSerializable("param",(Serializable) (param));
                    }
                    // Set for every select row that has a service name, after the optional param.
                    bundle.putString("url", dto.getUrl());
                }
                gotoActivityForResult(SelectInputActivity.class, dto.getId(), bundle);
            } else if (dto.getType() == Consts.LIST_ITEM_TYPE_INPUT) {
                Bundle bundle = new Bundle();
                bundle.putInt("id", dto.getId());
                gotoActivityForResult(TextInputActivity.class, dto.getId(), bundle);
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Fully opaque only when every row is filled; nextbtnAction checks the same condition and
        // does nothing otherwise.
        if (listAdapter.allInput()) {
            nextbtn.setAlpha(1f);
        } else {
            nextbtn.setAlpha(0.12f);
        }
    }

    @Event(R.id.nextbtn)
    private void nextbtnAction(View view) {
        if (listAdapter.allInput()) {
            ResourcesStockIndexActivity activity = ((ResourcesStockIndexActivity) getActivity());
            // Price, price type and the contract take the selected value (the contract's id). The
            // remaining rows take the row text.
            activity.saveDto.price = listAdapter.getList().get(0).getValue();
            activity.saveDto.priceType = listAdapter.getList().get(1).getValue();
            // A price type code of "99" also saves the row's text as otherPricetypeDesc.
            if ("99".equals(activity.saveDto.priceType)){
                activity.saveDto.otherPricetypeDesc = listAdapter.getList().get(1).getText();
            }
            // Indices 0-6 follow the order rows are added in onActivityCreated, so reordering
            // there changes what gets saved here.
            activity.saveDto.saleQuantity = listAdapter.getList().get(2).getText();
            activity.saveDto.minSaleQuantity = listAdapter.getList().get(3).getText();
            activity.saveDto.floatingRatio = listAdapter.getList().get(4).getText();
            activity.saveDto.contractId = listAdapter.getList().get(5).getValue();
            activity.saveDto.innerContractNo = listAdapter.getList().get(6).getText();
            Log.d("[==-=-=-=-=-=-", "doClick: "+activity.saveDto);
            Log.d("[==-=-=-=-=-=-", "doClick: "+activity.saveDto);
            Log.d("[==-=-=-=-=-=-", "doClick: "+activity.saveDto);
            Log.d("[==-=-=-=-=-=-", "doClick: "+activity.saveDto);
            Log.d("[==-=-=-=-=-=-", "doClick: "+activity.saveDto);
            activity.switchTab(2);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        listAdapter = new ResourcesListItemAdapter(getActivity());
        listAdapter.setCallback(callback);
        listview.setAdapter(listAdapter);
        // Ids 121-127 double as request codes; rows 122 and 126 are selects backed by the named
        // services.
        List<ListItemDto> list = new ArrayList<>();
        list.add(new ListItemDto(121, null, null, "单价", 1, Consts.LIST_ITEM_TYPE_INPUT));
        list.add(new ListItemDto(122, null, null, "价格类型", 1, Consts.LIST_ITEM_TYPE_SELECT,"ebp_getListPriceTypes"));
        list.add(new ListItemDto(123, null, null, "挂单总量", 1, Consts.LIST_ITEM_TYPE_INPUT));
        list.add(new ListItemDto(124, null, null, "最小成交量", 1, Consts.LIST_ITEM_TYPE_INPUT));
        list.add(new ListItemDto(125, null, null, "短溢装", 1, Consts.LIST_ITEM_TYPE_INPUT));
        list.add(new ListItemDto(126, null, null, "交易合同", 1, Consts.LIST_ITEM_TYPE_SELECT,"ebp_getListContracts"));
        list.add(new ListItemDto(127, null, null, "企业内部合同号", 1, Consts.LIST_ITEM_TYPE_INPUT));
        listAdapter.addAll(list);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed pickers return a non-positive code and leave the rows unchanged; the
        // button alpha is refreshed either way.
        if (resultCode > 0) {
            listAdapter.update(requestCode, data);
        }
        if (listAdapter.allInput()) {
            nextbtn.setAlpha(1f);
        } else {
            nextbtn.setAlpha(0.12f);
        }
    }
}
