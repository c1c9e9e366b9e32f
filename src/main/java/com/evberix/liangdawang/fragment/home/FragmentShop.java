/*
 * Shows a paged product list with sorting and filtering. initData sends ebp_getSpotList with the
 * current page, 10 rows, the sort and any non-empty filter values. It appends the returned items
 * to the list adapter, advances page, and sets nomore once a page comes back empty. Stopping a
 * scroll with the footer in view requests the next page. A sort click or a filter confirm or reset
 * first sets page to 1 and clears the adapter and nomore, then reloads. The filter panel is a
 * full-window overlay whose condition groups three lookup services fill at start.
 */
package com.evberix.liangdawang.fragment.home;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evberix.liangdawang.R;
import com.evberix.liangdawang.activity.spotshop.SpotShopDetailsActivity;
import com.evberix.liangdawang.adapter.home.ShopListAdapter;
import com.evberix.liangdawang.adapter.home.ShopListConditionAdapter;
import com.evberix.liangdawang.dto.common.TreeItemDto;
import com.evberix.liangdawang.dto.home.ShopListCondtionItemDto;
import com.evberix.liangdawang.dto.home.ShopListItemDto;
import com.evberix.liangdawang.fragment.BaseFragment;
import com.evberix.liangdawang.service.common.SelectDataPrepareService;
import com.evberix.liangdawang.util.CheckUtils;
import com.evberix.liangdawang.util.HttpJSONObjectCallback;
import com.evberix.liangdawang.util.HttpUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * 现货商城主页
 */
@ContentView(R.layout.activity_shop)
public class FragmentShop extends BaseFragment implements AbsListView.OnScrollListener {

    @ViewInject(R.id.listview)
    ListView listview;

    @ViewInject(R.id.sort_text_default)
    TextView sortTextDefault;
    @ViewInject(R.id.sort_text_num)
    TextView sortTextNum;
    @ViewInject(R.id.sort_text_price)
    TextView sortTextPrice;
    @ViewInject(R.id.sort_btn_num)
    ImageView sortBtnNum;
    @ViewInject(R.id.sort_btn_price)
    ImageView sortBtnPrice;
    /**
     * Sort column and direction sent with each list request; when empty, neither parameter is sent
     * and the server's default order applies.
     */
    String order = "";
    String orderType = "";
    int textColorSelected = Color.parseColor("#FF8000");
    int textColorUnselect = Color.parseColor("#666666");
    /**
     * Direction toggles for the price and quantity sorts; true means descending is in use.
     * Choosing one sort resets the other's toggle, so that sort's next click starts at descending
     * again.
     */
    boolean priceot = false;
    boolean numot = false;
    /**
     * Next page to request, starting at 1; incremented after each answer, whether it held items or
     * not.
     */
    int page = 1;
    /**
     * Set while a list request is in flight, so the scroll handler does not start another.
     */
    boolean loading = false;
    /**
     * Set once a page returns no items. initData and the scroll handler then send nothing until a
     * sort or filter change clears it.
     */
    boolean nomore = false;
    /**
     * Counts the list requests sent. Only the answer to the latest one is used, so an answer to a
     * request sent before a sort or filter change is dropped.
     */
    int requests = 0;

    /**
     * Index one past the last visible row, and the total row count including the footer, both
     * updated by onScroll for the end-of-list check.
     */
    int lastIndex;
    int totalIndex;

    /**
     * Filter panel laid over the whole window, and its condition list; shown by the filter button
     * and hidden by the panel's OK and reset buttons.
     */
    View contentView;
    ExpandableListView elv;

    /**
     * Filter values chosen in the panel; each empty one is left out of the request.
     */
    private String varietyId = "";
    private String lbs = "";
    private String levelId = "";
    private String originPlace = "";
    private String deliverWareProvince = "";
    private String deliverWare = "";
    private String listCustNo = "";

    /**
     * Adapter for the product rows, and adapter for the filter condition groups, whose groups the
     * code below addresses by index.
     */
    ShopListAdapter sla;
    ShopListConditionAdapter slca;

    /**
     * Progress spinner and status text inside the list footer.
     */
    ProgressBar pb = null;
    TextView tv = null;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The panel is inflated with no parent and attached to the activity window, not to this
        // fragment's layout.
        LayoutInflater li = LayoutInflater.from(getActivity());
        contentView = li.inflate(R.layout.activity_shop_filter_panel, null, false);
        elv = (ExpandableListView)contentView.findViewById(R.id.condition_list);
        slca = new ShopListConditionAdapter(getActivity());
        elv.setAdapter(slca);
        // With every group still collapsed, getCount gives the group count, so the loop expands
        // each group once.
        int count = elv.getCount();
        for (int i = 0; i < count; i++)
            elv.expandGroup(i);
        contentView.setVisibility(View.GONE);
        // The panel covers the whole window when shown.
        getActivity().getWindow().addContentView(contentView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        contentView.findViewById(R.id.filter_cond_ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filterCondOkBtnClick(v);
            }
        });
        contentView.findViewById(R.id.filter_cond_reset_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filterCondResetBtnClick(v);
            }
        });

        // The footer is added before setAdapter, which older Android versions require. It is not
        // selectable, so tapping it does not reach the item click listener.
        View load_more = li.inflate(R.layout.load_more, null);
        pb = (ProgressBar) load_more.findViewById(R.id.progress);
        tv = (TextView) load_more.findViewById(R.id.tv);
        listview.setOnScrollListener(this);
        listview.addFooterView(load_more, null, false);

        // Opens the details screen with the row's listNo under key "id"; rows with no listNo do
        // nothing.
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ShopListItemDto item = sla.getItem(position);
                if (item != null) {
                    if (item.getListNo() != null && !"".equals(item.getListNo())) {
                        Bundle params = new Bundle();
                        params.putString("id", item.getListNo());
                        gotoActivity(SpotShopDetailsActivity.class, params);
                    }
                }
            }
        });
        sla = new ShopListAdapter(getActivity());
        listview.setAdapter(sla);

        // Starts the first page and the condition lookups together; their answers arrive
        // independently.
        initData();
        prepareCondition();
    }

    /**
     * Fills condition groups from three lookups: varieties go to group 0 (the full tree also goes
     * to setPzlist), provinces to group 3 and suppliers to group 7. Only level-1 items become
     * choices. Each choice's key matches the request parameter it feeds in initData: varietyId,
     * originPlace or listCustNo.
     */
    private void prepareCondition() {
        SelectDataPrepareService sdps = new SelectDataPrepareService();
        sdps.doService("ebp_getAllVarietysAndLbs", null, new SelectDataPrepareService.SelectDataPrepareCallback() {
            @Override
            public void callback(List<TreeItemDto> result) {
                slca.setPzlist(result);

                //顺便把品种数据整理一下
                List<ShopListCondtionItemDto> datalist = new ArrayList<>();
                for (TreeItemDto item : result) {
                    if (item.getLevel() == 1) {
                        ShopListCondtionItemDto itemdto = new ShopListCondtionItemDto();
                        itemdto.setKey("varietyId");
                        itemdto.setId(item.getId());
                        itemdto.setText(item.getItemText());
                        itemdto.setValue(item.getItemValue());
                        datalist.add(itemdto);
                    }
                }
                slca.getAdapterList().get(0).setList(datalist);
            }
        });
        sdps.doService("ebp_getListProvinceInfos", null, new SelectDataPrepareService.SelectDataPrepareCallback() {
            @Override
            public void callback(List<TreeItemDto> result) {
                //顺便把发货地数据整理一下
                List<ShopListCondtionItemDto> datalist = new ArrayList<>();
                for (TreeItemDto item : result) {
                    if (item.getLevel() == 1) {
                        // Items whose value is "99" are left out of the province choices; the
                        // supplier loop below does the same.
                        if ("99".equals(item.getItemValue()))
                            continue;
                        ShopListCondtionItemDto itemdto = new ShopListCondtionItemDto();
                        itemdto.setKey("originPlace");
                        itemdto.setId(item.getId());
                        itemdto.setText(item.getItemText());
                        itemdto.setValue(item.getItemValue());
                        datalist.add(itemdto);
                    }
                }
                slca.getAdapterList().get(3).setList(datalist);
            }
        });
        sdps.doService("ebp_getAllSuppliers", null, new SelectDataPrepareService.SelectDataPrepareCallback() {
            @Override
            public void callback(List<TreeItemDto> result) {
                //顺便把供应商数据整理一下
                List<ShopListCondtionItemDto> datalist = new ArrayList<>();
                for (TreeItemDto item : result) {
                    if (item.getLevel() == 1) {
                        if ("99".equals(item.getItemValue()))
                            continue;
                        ShopListCondtionItemDto itemdto = new ShopListCondtionItemDto();
                        itemdto.setKey("listCustNo");
                        itemdto.setId(item.getId());
                        itemdto.setText(item.getItemText());
                        itemdto.setValue(item.getItemValue());
                        datalist.add(itemdto);
                    }
                }
                slca.getAdapterList().get(7).setList(datalist);
            }
        });
    }

    @Event(R.id.top_arrow)
    private void toTopArrowClick(View view) {
        listview.smoothScrollToPosition(0);
    }

    /**
     * Returns to the default order by clearing order, orderType and both toggles, then reloads
     * from page 1.
     */
    @Event(R.id.sort_text_default)
    private void sortTextDefaultClick(View view){
        sortTextDefault.setTextColor(textColorSelected);
        sortTextPrice.setTextColor(textColorUnselect);
        sortTextNum.setTextColor(textColorUnselect);
        sortBtnPrice.setImageResource(R.mipmap.icon_sort_default);
        sortBtnNum.setImageResource(R.mipmap.icon_sort_default);
        order = "";
        orderType = "";
        priceot = false;
        numot = false;
        nomore = false;
        page = 1;
        sla.clear();
        initData();
    }

    /**
     * Each click on price flips its direction, giving desc, asc, desc and so on, and the first
     * click after another sort gives desc. The quantity toggle is reset so it starts again from
     * desc.
     */
    @Event(R.id.sort_text_price)
    private void sortTextPriceClick(View view){
        order = "list_price";
        sortTextDefault.setTextColor(textColorUnselect);
        sortTextPrice.setTextColor(textColorSelected);
        sortTextNum.setTextColor(textColorUnselect);
        priceot = !priceot;
        if (priceot) {
            sortBtnPrice.setImageResource(R.mipmap.icon_sort_desc);
            orderType = "desc";
        } else {
            sortBtnPrice.setImageResource(R.mipmap.icon_sort_asc);
            orderType = "asc";
        }
        sortBtnNum.setImageResource(R.mipmap.icon_sort_default);
        numot = false;
        page = 1;
        nomore = false;
        sla.clear();
        initData();
    }

    /**
     * Works like the price sort but on sale_quantity, and resets the price toggle instead.
     */
    @Event(R.id.sort_text_num)
    private void sortTextNumClick(View view){
        order = "sale_quantity";
        sortTextDefault.setTextColor(textColorUnselect);
        sortTextPrice.setTextColor(textColorUnselect);
        sortTextNum.setTextColor(textColorSelected);
        numot = !numot;
        sortBtnPrice.setImageResource(R.mipmap.icon_sort_default);
        if (numot) {
            sortBtnNum.setImageResource(R.mipmap.icon_sort_desc);
            orderType = "desc";
        } else {
            sortBtnNum.setImageResource(R.mipmap.icon_sort_asc);
            orderType = "asc";
        }
        priceot = false;
        page = 1;
        nomore = false;
        sla.clear();
        initData();
    }

    @Event(R.id.filter_btn)
    private void filterBtnClick(View view) {
        contentView.setVisibility(View.VISIBLE);
    }

    /**
     * Copies the checked value of groups 0 to 4, 6 and 7 into the filter fields, then reloads from
     * page 1 and hides the panel.
     */
    private void filterCondOkBtnClick(View view) {
        varietyId = slca.getAdapterList().get(0).getChecked();
        lbs = slca.getAdapterList().get(1).getChecked();
        levelId = slca.getAdapterList().get(2).getChecked();
        originPlace = slca.getAdapterList().get(3).getChecked();
        deliverWareProvince = slca.getAdapterList().get(4).getChecked();
        deliverWare = slca.getAdapterList().get(6).getChecked();
        listCustNo = slca.getAdapterList().get(7).getChecked();
        page = 1;
        sla.clear();
        nomore = false;
        initData();
        contentView.setVisibility(View.GONE);
    }

    /**
     * Clears every filter field, reloads from page 1 and hides the panel.
     */
    private void filterCondResetBtnClick(View view) {
        varietyId = "";
        lbs = "";
        levelId = "";
        originPlace = "";
        deliverWareProvince = "";
        deliverWare = "";
        listCustNo = "";
        page = 1;
        sla.clear();
        nomore = false;
        initData();
        contentView.setVisibility(View.GONE);
    }

    /**
     * Does nothing once nomore is set, so any caller that starts a fresh list must clear nomore
     * first.
     */
    private void initData() {
        if (nomore)
            return;
        loading = true;

        Map<String, String> map = new HashMap<String, String>();
        if (CheckUtils.isNotEmpty(listCustNo))
            map.put("listCustNo", listCustNo);

        map.put("page", String.valueOf(page));
        map.put("rows", "10");
        if (CheckUtils.isNotEmpty(order)) {
            map.put("order", order);
        }
        if (CheckUtils.isNotEmpty(orderType)) {
            map.put("orderType", orderType);
        }
        map.put("showFilter", "12");
        if (CheckUtils.isNotEmpty(varietyId)) {
            map.put("varietyId", varietyId);
        }
        if (CheckUtils.isNotEmpty(lbs)) {
            map.put("lbs", lbs);
        }
        if (CheckUtils.isNotEmpty(levelId)) {
            map.put("levelId", levelId);
        }
        if (CheckUtils.isNotEmpty(originPlace)) {
            map.put("originPlace", originPlace);
        }
        if (CheckUtils.isNotEmpty(deliverWareProvince)) {
            map.put("deliverWareProvince", deliverWareProvince);
        }
        if (CheckUtils.isNotEmpty(deliverWare)) {
            map.put("deliverWare", deliverWare);
        }
        // Example: a sort click while page 2 is loading moves requests from 2 to 3. The page 2
        // answer then sees request 2 ≠ 3 and is dropped, leaving loading for the newer request to
        // clear.
        final int request = ++requests;
        HttpUtils.request("ebp_getSpotList",
                map,
                new HttpJSONObjectCallback() {
                    @Override
                    public void callback(int code, String msg, JSONObject data) {
                        if (request != requests)
                            return;
                        // A failed request must not leave loading set, or paging would stop for
                        // good.
                        loading = false;
                        super.callback(code, msg, data);
                    }

                    @Override
                    public void doCallback(JSONObject result) {
                        // A missing or empty listShortInfos appends nothing and marks the end of
                        // the list with the footer text, while a non-empty page clears that text.
                        // Either way page advances.
                        JSONArray arrary = result.optJSONArray("listShortInfos");
                        if (arrary != null) {
                            List<ShopListItemDto> list = new ArrayList<>();
                            for (int i = 0; i < arrary.length(); i++) {
                                ShopListItemDto ditem = new ShopListItemDto();
                                ditem.setArea(arrary.optJSONObject(i).optString("area"));
                                ditem.setCustName(arrary.optJSONObject(i).optString("custName"));
                                ditem.setDeliverWare(arrary.optJSONObject(i).optString("deliverWare"));
                                ditem.setListNo(arrary.optJSONObject(i).optString("listNo"));
                                ditem.setListPrice(arrary.optJSONObject(i).optString("listPrice"));
                                ditem.setListTime(arrary.optJSONObject(i).optString("listTime"));
                                ditem.setPicList(arrary.optJSONObject(i).optString("picList"));
                                ditem.setPrice(arrary.optJSONObject(i).optString("price"));
                                ditem.setPriceType(arrary.optJSONObject(i).optString("priceType"));
                                ditem.setSaleQuantity(arrary.optJSONObject(i).optString("saleQuantity"));
                                ditem.setSaleStyle(arrary.optJSONObject(i).optString("saleStyle"));
                                ditem.setSaledQuantity(arrary.optJSONObject(i).optString("saledQuantity"));
                                ditem.setTransDirect(arrary.optJSONObject(i).optString("transDirect"));
                                ditem.setValidDate(arrary.optJSONObject(i).optString("validDate"));
                                ditem.setVarietyName(arrary.optJSONObject(i).optString("varietyName"));
                                ditem.setYear(arrary.optJSONObject(i).optString("year"));
                                list.add(ditem);
                            }
                            sla.addAll(list);
                        }
                        // Hides the spinner that the scroll handler showed.
                        pb.setVisibility(View.GONE);
                        if(result.has("listShortInfos") && arrary != null && arrary.length() != 0){

                            tv.setText("");
                        }else{
                            tv.setText("没有更多商品了～");
                            nomore = true;
                        }
                        page++;
                        sla.notifyDataSetChanged();
                        loading = false;
                    }
                });
    }

    /**
     * Loads the next page only when scrolling stops with the last row, the footer, on screen.
     * Example: 10 rows plus the footer make totalItemCount 11. With firstVisibleItem 5 and 6 rows
     * visible, lastIndex is 11 and matches, so a request is sent unless nomore or loading is set.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // 当不滚动时
        if (lastIndex == totalIndex && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            if (nomore)
                return;
            if (!loading) {
                loading = true;
                // 加载更多
                pb.setVisibility(View.VISIBLE); // 显示进度条
                tv.setText("正在加载...");
                initData();
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        // 计算最后可见条目的索引
        lastIndex = firstVisibleItem + visibleItemCount;
        totalIndex = totalItemCount;
        System.out.println("last:  "+lastIndex);
        System.out.println("total:  "+totalIndex);
    }
}
