/*
 * Collects the trading terms of a stock listing as a list of tappable rows, and writes the answers
 * into the host activity's shared saveDto before sending it to the ebp_spotListCreate service.
 * Each row opens a select, text or date input screen for a result. The row id is also the request
 * code, so onActivityResult sends each answer back to its row through the adapter. It also
 * rebuilds the date rows when the trade type changes, and copies location picks from the returned
 * tree items straight into saveDto. prepareData reads rows by position, so it depends on the row
 * order built in onActivityCreated plus the inserted date rows.
 */
package com.evberix.liangdawang.fragment.resources.stock;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.evberix.liangdawang.R;
import com.evberix.liangdawang.activity.common.DateInputActivity;
import com.evberix.liangdawang.activity.common.SelectInputActivity;
import com.evberix.liangdawang.activity.common.TextInputActivity;
import com.evberix.liangdawang.activity.resources.ResourcesSuccessPublishActivity;
import com.evberix.liangdawang.activity.resources.ResourcesSuccessSaveActivity;
import com.evberix.liangdawang.activity.resources.stock.ResourcesStockIndexActivity;
import com.evberix.liangdawang.adapter.resources.ResourcesListItemAdapter;
import com.evberix.liangdawang.consts.Consts;
import com.evberix.liangdawang.dto.common.TreeItemDto;
import com.evberix.liangdawang.dto.resources.ListItemDto;
import com.evberix.liangdawang.fragment.BaseFragment;
import com.evberix.liangdawang.util.HttpUtils;
import com.evberix.liangdawang.util.LocalStorage;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.fragment_stock_step3)
public class StockStep3Fragment extends BaseFragment {

    @ViewInject(R.id.listview)
    ListView listview;
    @ViewInject(R.id.nextbtnarea)
    LinearLayout nextbtnarea;
    /**
     * Holds the rows shown in the list. It is created in onActivityCreated, and onResume, the
     * button handlers and the result handling all read it after that.
     */
    ResourcesListItemAdapter rlia;
    /**
     * Formats the default dates given to the date rows, for example today and one month ahead.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Opens the input screen that matches the row type. The row id goes both into the bundle and
     * in as the request code, so the returned answer can be matched to its row.
     */
    ResourcesListItemAdapter.ClickCallback callback = new ResourcesListItemAdapter.ClickCallback() {
        @Override
        public void doClick(ListItemDto listItemDto) {

            if (listItemDto.getType() == Consts.LIST_ITEM_TYPE_SELECT) {
                Bundle b = new Bundle();
                b.putInt("id", listItemDto.getId());
                // Only rows built with a service name carry a url, which is passed on to the
                // select screen.
                if (listItemDto.getUrl() != null) {
                    if (listItemDto.getId() == 136){
                        // the delivery place list depends on the variety chosen in step 1
                        StockStep1Fragment ssf1 = (StockStep1Fragment) ((ResourcesStockIndexActivity)getActivity()).getFragment(0);
                        HashMap<String, String> param = new HashMap<>();
                        // Sends the value of the first row of the step-1 fragment, fetched from
                        // the host at tab index 0, as varietyId.
                        param.put("varietyId", ssf1.listAdapter.getList().get(0).getValue());
                        b.putSerializable("param", param);
                    }
                    b.putString("url", listItemDto.getUrl());
                }
                gotoActivityForResult(SelectInputActivity.class, listItemDto.getId(), b);
            } else if (listItemDto.getType() == Consts.LIST_ITEM_TYPE_INPUT) {
                Bundle b = new Bundle();
                b.putInt("id", listItemDto.getId());
                gotoActivityForResult(TextInputActivity.class, listItemDto.getId(), b);
            } else if (listItemDto.getType() == Consts.LIST_ITEM_TYPE_DATE) {
                Bundle b = new Bundle();
                b.putInt("id", listItemDto.getId());
                gotoActivityForResult(DateInputActivity.class, listItemDto.getId(), b);
            }

        }
    };

    /**
     * Returns to the host's tab at index 1 without saving anything from this step.
     */
    @Event(R.id.backbtnarea)
    private void backAction(View v) {
        ((ResourcesStockIndexActivity)getActivity()).switchTab(1);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the next-button dimming whenever the fragment comes back into view, using the
        // same rule as onActivityResult.
        if (rlia.allInput()) {
            nextbtnarea.setAlpha(1);
        } else {
            nextbtnarea.setAlpha(0.12F);
        }
    }

    /**
     * Copies row answers into the host's saveDto by list position. The positions shift because
     * onActivityResult inserts one date row for type "1" and two for type "2" after row 0.
     */
    private void prepareData(){
        ResourcesStockIndexActivity act = (ResourcesStockIndexActivity)getActivity();
        JSONObject logininfo = LocalStorage.getUserinfo();
        try {
            // If the stored login info lacks this path, the exception is only printed and staffNo
            // keeps its previous value.
            act.saveDto.staffNo = logininfo.getJSONObject("loginResultBO").getJSONObject("staff").getString("staffNo");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        act.saveDto.saleStyle = rlia.getList().get(0).getValue();
        // With type "1" the list is 131, 1311, 133, 134, and so on. The single date row fills both
        // the start and the end date, and quality and quantity sit at indexes 2 and 3.
        if ("1".equals(act.saveDto.saleStyle)) {
            act.saveDto.deliverStartDate = rlia.getList().get(1).getText();
            act.saveDto.deliverEndDate = rlia.getList().get(1).getText();
            act.saveDto.qualityCheck = rlia.getList().get(2).getValue();
            // When the chosen value is "99", the row's display text is also copied into the
            // matching other field.
            if ("99".equals(act.saveDto.qualityCheck)) {
                act.saveDto.otherQualityCheck = rlia.getList().get(2).getText();
            }
            act.saveDto.numCheck = rlia.getList().get(3).getValue();
            if ("99".equals(act.saveDto.numCheck)) {
                act.saveDto.otherNumCheck = rlia.getList().get(3).getText();
            }
        } else if ("2".equals(act.saveDto.saleStyle)) {
            act.saveDto.deliverStartDate = rlia.getList().get(1).getText();
            act.saveDto.deliverEndDate = rlia.getList().get(2).getText();
            act.saveDto.qualityCheck = rlia.getList().get(3).getValue();
            if ("99".equals(act.saveDto.qualityCheck)) {
                act.saveDto.otherQualityCheck = rlia.getList().get(3).getText();
            }
            act.saveDto.numCheck = rlia.getList().get(4).getValue();
            if ("99".equals(act.saveDto.numCheck)) {
                act.saveDto.otherNumCheck = rlia.getList().get(4).getText();
            }
        }
        // Counts from the end so the inserted date rows do not matter. The list always ends 137,
        // 138 (separator), 139, so size-3 is the invoice-type row and size-1 is the expiry-date
        // row.
        act.saveDto.receiptType = rlia.getList().get(rlia.getList().size() - 3).getValue();
        if ("99".equals(act.saveDto.receiptType)) {
            act.saveDto.receiptTypeCn = rlia.getList().get(rlia.getList().size() - 3).getText();
        }
        act.saveDto.validate = rlia.getList().get(rlia.getList().size() - 1).getValue();


    }

    @Event(R.id.savebtn)
    private void savebtnAction(View v) {
        // Nothing is sent until the adapter reports every row filled.
        if (rlia.allInput()) {

            final ResourcesStockIndexActivity act = (ResourcesStockIndexActivity)getActivity();
            prepareData();

            // Save and publish post to the same service and differ only in this flag, "0" here and
            // "1" in publish, and in the success screen shown.
            act.saveDto.isRelease = "0";
            HttpUtils.sepCRequest("ebp_spotListCreate", act.saveDto.toString(), new HttpUtils.SepCallback() {
                @Override
                public void callback(String responseInfo) {


                    try {
                        JSONObject result = new JSONObject(responseInfo);
                        // A response without a result key, or one that is not JSON, throws
                        // JSONException and ends in the failure toast below.
                        if ("success".equals(result.getString("result"))) {

                            replaceActivity(ResourcesSuccessSaveActivity.class);
                            Toast.makeText(getActivity(), "保存成功", Toast.LENGTH_LONG).show();

                        } else {

                            Toast.makeText(getActivity(), "保存失败", Toast.LENGTH_LONG).show();

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();

                        Toast.makeText(getActivity(), "保存失败", Toast.LENGTH_LONG).show();

                    }


                }
            });

        }

    }

    @Event(R.id.publishbtn)
    private void publishbtnAction(View v) {
        if (rlia.allInput()) {

            final ResourcesStockIndexActivity act = (ResourcesStockIndexActivity)getActivity();
            prepareData();

            // Marks the listing as released.
            act.saveDto.isRelease = "1";
            HttpUtils.sepCRequest("ebp_spotListCreate", act.saveDto.toString(), new HttpUtils.SepCallback() {
                @Override
                public void callback(String responseInfo) {


                    try {
                        JSONObject result = new JSONObject(responseInfo);
                        if ("success".equals(result.getString("result"))) {

                            replaceActivity(ResourcesSuccessPublishActivity.class);
                            Toast.makeText(getActivity(), "发布成功", Toast.LENGTH_LONG).show();

                        } else {

                            Toast.makeText(getActivity(), "发布失败", Toast.LENGTH_LONG).show();

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();

                        Toast.makeText(getActivity(), "发布失败", Toast.LENGTH_LONG).show();

                    }


                }
            });

        }

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter must exist before rows are added. The callback is set first so taps work
        // from the first render.
        rlia = new ResourcesListItemAdapter(getActivity());
        rlia.setCallback(callback);
        listview.setAdapter(rlia);
        List<ListItemDto> dtos = new ArrayList<>();
        // Rows are built in this order: type, quality check, quantity check, inventory place,
        // delivery place, invoice type, separator, expiry date. The last string names the option
        // source used as the select screen's url.
        dtos.add(new ListItemDto(131, null, null, "交易类型", 1, Consts.LIST_ITEM_TYPE_SELECT, "local_deal_type"));
        dtos.add(new ListItemDto(133, null, null, "质量验收方式", 1, Consts.LIST_ITEM_TYPE_SELECT, "ebp_getListQualityChecks"));
        dtos.add(new ListItemDto(134, null, null, "数量验收方式", 1, Consts.LIST_ITEM_TYPE_SELECT, "ebp_getListNumChecks"));
        dtos.add(new ListItemDto(135, null, null, "库存地", 1, Consts.LIST_ITEM_TYPE_SELECT, "ebp_getAllInventory"));
        dtos.add(new ListItemDto(136, null, null, "交收地", 1, Consts.LIST_ITEM_TYPE_SELECT, "ebp_getAllWares"));
        dtos.add(new ListItemDto(137, null, null, "增值税发票类型", 1, Consts.LIST_ITEM_TYPE_SELECT, "ebp_getListVatInvoice"));
        dtos.add(new ListItemDto(138, null, null, null, 1, Consts.LIST_ITEM_TYPE_SEP_LINE));
        // The expiry date defaults to today, formatted as yyyy-MM-dd.
        dtos.add(new ListItemDto(139, sdf.format(new Date()), sdf.format(new Date()), "挂单信息失效日期", 1, Consts.LIST_ITEM_TYPE_DATE));
        rlia.addAll(dtos);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only positive result codes are applied. Other codes, including a cancel (0), leave the
        // rows unchanged, but the button state below is still refreshed.
        if (resultCode > 0) {
            rlia.update(requestCode, data);
            if (requestCode == 131) {
                // rebuild the date rows for the chosen trade type
                for (int i = 0; i < rlia.getList().size(); i++) {
                    if (rlia.getList().get(i).getId() == 1311 || rlia.getList().get(i).getId() == 1312) {
                        rlia.getList().remove(i);
                        i--;
                    }
                }
                String now = sdf.format(new Date());
                Calendar nextmonth = Calendar.getInstance();
                nextmonth.add(Calendar.MONTH, 1);
                String next = sdf.format(nextmonth.getTime());
                // Type "1" gets one date row at index 1 set to today. Type "2" gets a start row at
                // index 1 set to today and an end row at index 2 set one month later. Any other
                // value adds no date rows.
                if ("1".equals(rlia.getList().get(0).getValue())) {
                    rlia.getList().add(1, new ListItemDto(1311, now, now, "交易日期", 1, Consts.LIST_ITEM_TYPE_DATE));
                } else if ("2".equals(rlia.getList().get(0).getValue())) {
                    rlia.getList().add(1, new ListItemDto(1311, now, now, "起止开始日", 1, Consts.LIST_ITEM_TYPE_DATE));
                    rlia.getList().add(2, new ListItemDto(1312, next, next, "起止结束日", 1, Consts.LIST_ITEM_TYPE_DATE));
                }
            } else if (requestCode == 135) {


                ResourcesStockIndexActivity act = (ResourcesStockIndexActivity)getActivity();

                // For the inventory row, the returned tree list gives the province at index 1 and
                // the city at index 0. They go straight into saveDto, because prepareData does not
                // read this row.
                ArrayList<TreeItemDto> treeItems = (ArrayList<TreeItemDto>) data.getSerializableExtra("treeitem");
                Log.d("==--==--", "onActivityResult: " + treeItems);

                act.saveDto.inventoryProvince = treeItems.get(1).getItemValue();
                act.saveDto.inventoryCity = treeItems.get(0).getItemValue();


            } else if (requestCode == 136) {


                ResourcesStockIndexActivity act = (ResourcesStockIndexActivity)getActivity();

                ArrayList<TreeItemDto> treeItems = (ArrayList<TreeItemDto>) data.getSerializableExtra("treeitem");
                Log.d("==--==--", "onActivityResult: " + treeItems);

                // For the delivery row, index 2 gives the province and index 0 the ware. A ware
                // value of "99" also stores the ware's text as otherWareDesc.
                act.saveDto.deliverProvince = treeItems.get(2).getItemValue();
                act.saveDto.deliverWare = treeItems.get(0).getItemValue();
                if ("99".equals(act.saveDto.deliverWare)) {
                    act.saveDto.otherWareDesc = treeItems.get(0).getItemText();
                }


            }
        }
        // Shows the next-button area fully only when every row has an answer, and dims it to 0.12
        // otherwise.
        if (rlia.allInput()) {
            nextbtnarea.setAlpha(1);
        } else {
            nextbtnarea.setAlpha(0.12F);
        }
    }
}
