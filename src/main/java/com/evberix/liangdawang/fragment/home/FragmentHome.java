/*
 * Drives the home screen: it loads the banner images once when the activity is created and, on
 * every resume, reloads four independent blocks (summary counts, bidding sessions plus product
 * list, price indexes and news) through HttpUtils.sepRequest callbacks that write straight into
 * the injected views. Each callback catches and prints its own parse errors, so a failed block
 * keeps whatever it last showed or had just cleared. News and bid headlines carry their article
 * URL in the view's content description, and the click handlers read it back to open
 * InformationDetailsActivity. The adapter ia is created in onActivityCreated, before onResume
 * measures the list and initShop fills it.
 */
package com.evberix.liangdawang.fragment.home;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evberix.liangdawang.R;
import com.evberix.liangdawang.activity.biddingdeal.BiddingDealIndexActivity;
import com.evberix.liangdawang.activity.information.InformationDetailsActivity;
import com.evberix.liangdawang.activity.login.LoginActivity;
import com.evberix.liangdawang.activity.resources.ResourcesMainActivity;
import com.evberix.liangdawang.adapter.home.BannerAdapter;
import com.evberix.liangdawang.adapter.home.ItemAdapter;
import com.evberix.liangdawang.fragment.BaseFragment;
import com.evberix.liangdawang.util.HttpUtils;
import com.evberix.liangdawang.util.UserUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 主页面
 */
@ContentView(R.layout.activity_home)
public class FragmentHome extends BaseFragment {

    /**
     * Formats bidding session start times in initShop as month, day, hour and minute.
     */
    private static final SimpleDateFormat sdf = new SimpleDateFormat("MM月dd日 HH:mm");

    /**
     * Date labels for the two industry news items, filled by initNews with sdfprice.
     */
    @ViewInject(R.id.news_time1)
    TextView newsTime1;
    @ViewInject(R.id.news_time2)
    TextView newsTime2;

    @ViewInject(R.id.banner)
    ViewPager banner;
    /**
     * Headline of the first bid news item; initNews also stores its URL as the content
     * description, which newsContentClick reads.
     */
    @ViewInject(R.id.news_content)
    TextView newsContent;
    @ViewInject(R.id.home_news_item1)
    TextView homeNewsItem1;
    @ViewInject(R.id.home_news_item2)
    TextView homeNewsItem2;

    /**
     * Three summary lines filled by initSummury with HTML text that shows the number in orange.
     */
    @ViewInject(R.id.summury_value1)
    TextView summuryValue1;
    @ViewInject(R.id.summury_value2)
    TextView summuryValue2;
    @ViewInject(R.id.summury_value3)
    TextView summuryValue3;

    @ViewInject(R.id.home_list)
    ListView homeList;

    /**
     * Price index grid of three rows with two cells each; initPriceStock fills row 1 from the
     * price chart, row 2 from the logistics chart and row 3 from the inventory chart.
     */
    @ViewInject(R.id.index_line1_item1_address)
    TextView index_line1_item1_address;
    @ViewInject(R.id.index_line1_item1_price)
    TextView index_line1_item1_price;
    @ViewInject(R.id.index_line1_item1_price_diff)
    TextView index_line1_item1_price_diff;

    @ViewInject(R.id.index_line1_item2_address)
    TextView index_line1_item2_address;
    @ViewInject(R.id.index_line1_item2_price)
    TextView index_line1_item2_price;
    @ViewInject(R.id.index_line1_item2_price_diff)
    TextView index_line1_item2_price_diff;

    @ViewInject(R.id.index_line2_item1_address)
    TextView index_line2_item1_address;
    @ViewInject(R.id.index_line2_item1_price)
    TextView index_line2_item1_price;
    @ViewInject(R.id.index_line2_item1_price_diff)
    TextView index_line2_item1_price_diff;
    @ViewInject(R.id.index_line2_item1_other)
    TextView index_line2_item1_other;

    @ViewInject(R.id.index_line2_item2_address)
    TextView index_line2_item2_address;
    @ViewInject(R.id.index_line2_item2_price)
    TextView index_line2_item2_price;
    @ViewInject(R.id.index_line2_item2_price_diff)
    TextView index_line2_item2_price_diff;
    @ViewInject(R.id.index_line2_item2_other)
    TextView index_line2_item2_other;


    @ViewInject(R.id.index_line3_item1_address)
    TextView index_line3_item1_address;
    @ViewInject(R.id.index_line3_item1_price)
    TextView index_line3_item1_price;
    @ViewInject(R.id.index_line3_item1_price_diff)
    TextView index_line3_item1_price_diff;

    @ViewInject(R.id.index_line3_item2_address)
    TextView index_line3_item2_address;
    @ViewInject(R.id.index_line3_item2_price)
    TextView index_line3_item2_price;
    @ViewInject(R.id.index_line3_item2_price_diff)
    TextView index_line3_item2_price_diff;

    /**
     * One date label per index row; each is set to the current day whenever the index data
     * arrives, whatever the response holds.
     */
    @ViewInject(R.id.index_line1_date)
    TextView index_line1_date;
    @ViewInject(R.id.index_line2_date)
    TextView index_line2_date;
    @ViewInject(R.id.index_line3_date)
    TextView index_line3_date;


    /**
     * Three bidding session slots (image, title, start time), filled in order from bidList by
     * initShop.
     */
    @ViewInject(R.id.bidimage1)
    ImageView bidimage1;
    @ViewInject(R.id.bidimage2)
    ImageView bidimage2;
    @ViewInject(R.id.bidimage3)
    ImageView bidimage3;

    @ViewInject(R.id.bidtitle1)
    TextView bidtitle1;
    @ViewInject(R.id.bidtitle2)
    TextView bidtitle2;
    @ViewInject(R.id.bidtitle3)
    TextView bidtitle3;

    @ViewInject(R.id.bidtime1)
    TextView bidtime1;
    @ViewInject(R.id.bidtime2)
    TextView bidtime2;
    @ViewInject(R.id.bidtime3)
    TextView bidtime3;

    /**
     * Price colours used by setPriceItem: red when priceDiff is positive, green when negative,
     * grey when it reads "持平" or is zero.
     */
    private static final int PRICE_RED = Color.argb(0xff, 0xFE, 0x27, 0x00);
    private static final int PRICE_GREEN = Color.argb(0xff, 0x13, 0xAE, 0x67);
    private static final int PRICE_BLACK = Color.argb(0xff, 0x80, 0x80, 0x80);

    /**
     * Short month-day format used both for the price index date labels and for the news regTime
     * values.
     */
    private static final SimpleDateFormat sdfprice = new SimpleDateFormat("MM-dd");

    /**
     * List adapter created in onActivityCreated and filled by initShop; calcListHeight measures
     * rows through it, so it must exist before onResume runs.
     */
    ItemAdapter ia;

    /**
     * Sends users who are not logged in to LoginActivity instead of the resources screen, so that
     * screen is only opened after login.
     */
    @Event(R.id.citizenResourcesEnter)
    private void resourcesBtnClick(View v) {
        // 未登录 走登录流程
        if (UserUtils.unlogin()) {
            gotoActivity(LoginActivity.class);
        } else {
            gotoActivity(ResourcesMainActivity.class);
        }
    }

    @Event(R.id.home_news_item1)
    private void news1Click(View v) {
        // The content description holds the article URL set by initNews; while it is null or empty
        // no article has loaded, so the click does nothing.
        if (homeNewsItem1.getContentDescription() == null || "".equals(homeNewsItem1.getContentDescription())) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("title" , homeNewsItem1.getText().toString());
        bundle.putString("url" , homeNewsItem1.getContentDescription().toString());
        gotoActivity(InformationDetailsActivity.class , bundle);
    }

    @Event(R.id.home_news_item2)
    private void news2Click(View v) {
        if (homeNewsItem2.getContentDescription() == null || "".equals(homeNewsItem2.getContentDescription())) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("title" , homeNewsItem2.getText().toString());
        bundle.putString("url" , homeNewsItem2.getContentDescription().toString());
        gotoActivity(InformationDetailsActivity.class , bundle);
    }

    @Event(R.id.biddingDealEnter)
    private void biddingDealBtnClick(View v) {
        gotoActivity(BiddingDealIndexActivity.class);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // 广告图片加载
        newsContent.setText("");
        // Banner URLs are built from BASE_PATH plus a fixed image directory plus each picAddr. If
        // parsing fails part-way, the adapter is still created with the URLs gathered before the
        // failure, or with none.
        HttpUtils.sepRequest("portal_getHomeUpOrdownImg", null, new HttpUtils.SepCallback() {
            @Override
            public void callback(String data) {
                final List<String> items = new ArrayList<>();
                try {
                    JSONArray jo = new JSONArray(data);
                    for(int i = 0;i<jo.length();i++) {
                        items.add(HttpUtils.BASE_PATH + "/ceg_pic/file/image/information/down/"+jo.getJSONObject(i).getString("picAddr"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                new BannerAdapter(getActivity(), items, banner);
            }
        });

        // Starts the list with an empty row set; initShop later passes the product rows to this
        // same adapter.
        ArrayList<JSONObject> l = new ArrayList<>();
        ia = new ItemAdapter(getActivity(), l);
        homeList.setAdapter(ia);
        ia.notifyDataSetChanged();

    }

    /**
     * 计算listview高度，并且改变listview高度
     */
    private void calcListHeight() {
        // Fixes the list's height to the full height of its rows. Each row is built through the
        // adapter and measured with zero specs (unspecified), then dividers between rows are
        // added. For example, three rows of 100px with a 2px divider give 300 + 2 × 2 = 304px.
        int totalHeight = 0;
        for (int i = 0; i < homeList.getAdapter().getCount(); i++) {
            View listItem = homeList.getAdapter().getView(i, null, homeList);
            listItem.measure(0,0);
            totalHeight += listItem.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = homeList.getLayoutParams();
        params.height = totalHeight  + (homeList.getDividerHeight() * (homeList.getAdapter().getCount() - 1));
        homeList.setLayoutParams(params);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Measures the list with the rows the adapter already holds; initShop measures again after
        // new rows arrive.
        calcListHeight();

        // 更新数据信息
        initSummury();
        // 更新竞价信息 + 现货信息
        initShop();
        // 价格指数
        initPriceStock();
        // 下方新闻
        initNews();
    }

    /**
     * 获取应约量及注册用户数
     */
    private void initSummury() {
        HttpUtils.sepRequest("portal_getSignNum", null, new HttpUtils.SepCallback() {
            @Override
            public void callback(String data) {
                // The counts default to 0 and are read in order, so if a later key is missing the
                // earlier values are still shown and the rest show 0.
                int yesterDaySign = 0;
                int currentSign = 0;
                int menbersNum = 0;
                try {
                    JSONObject jo = new JSONObject(data);
                    yesterDaySign = jo.getInt("yesterDaySign");
                    currentSign = jo.getInt("currentSign");
                    menbersNum = jo.getInt("menbersNum");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // For example, a yesterDaySign of 120 gives "昨日应约120吨" with 120 in orange once the
                // markup is parsed by Html.fromHtml.
                String str1 = "昨日应约<font color='#FF8000'>"+yesterDaySign+"</font>吨";
                String str2 = "今日应约<font color='#FF8000'>"+currentSign+"</font>吨";
                String str3 = "注册用户<font color='#FF8000'>"+menbersNum+"</font>人";
                // Html.fromHtml(String, int) 仅在 API 24 及以上可用
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    summuryValue1.setText(Html.fromHtml(str1, Html.FROM_HTML_MODE_LEGACY));
                    summuryValue2.setText(Html.fromHtml(str2, Html.FROM_HTML_MODE_LEGACY));
                    summuryValue3.setText(Html.fromHtml(str3, Html.FROM_HTML_MODE_LEGACY));
                } else {
                    summuryValue1.setText(Html.fromHtml(str1));
                    summuryValue2.setText(Html.fromHtml(str2));
                    summuryValue3.setText(Html.fromHtml(str3));
                }
            }
        });
    }

    @Event(R.id.newsContentEnter)
    private void newsContentClick(View v) {
        // Same guard as the news item clicks: no URL from initNews means there is nothing to open.
        if (newsContent.getContentDescription() == null || "".equals(newsContent.getContentDescription())) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("title" , newsContent.getText().toString());
        bundle.putString("url" , newsContent.getContentDescription().toString());
        gotoActivity(InformationDetailsActivity.class , bundle);
    }

    private void initNews() {
        // Cleared first so a response with fewer than two industry items leaves the unused slots
        // blank rather than showing earlier text or opening an earlier article.
        homeNewsItem1.setText("");
        homeNewsItem2.setText("");
        homeNewsItem1.setContentDescription("");
        homeNewsItem2.setContentDescription("");
        newsTime1.setText("");
        newsTime2.setText("");
        // The response has two optional arrays. The first bidData entry fills the headline block,
        // and the first two industryData entries fill the two news slots, with regTime read as
        // epoch milliseconds.
        HttpUtils.sepRequest("portal_getHomeIndustryData", null, new HttpUtils.SepCallback() {
            @Override
            public void callback(String data) {
                try {
                    JSONObject jo = new JSONObject(data);
                    Log.d("======", "callback: ");
                    JSONArray bids = jo.optJSONArray("bidData");
                    Log.d("======", "callback: " + jo);
                    JSONArray industries = jo.optJSONArray("industryData");
                    Log.d("======", "callback: ");
                    Log.d("======", "callback: ");
                    // A null or empty bidData leaves the headline as it was; only the text is
                    // cleared in onActivityCreated.
                    if (bids != null && bids.length() > 0) {
                        JSONObject bid = bids.optJSONObject(0);
                        newsContent.setText(bid.getString("title"));
                        newsContent.setContentDescription(bid.getString("url"));
                    }
                    // Slots are filled in order, so one industry item fills slot 1 only. An
                    // exception on a missing key stops the rest of the filling but keeps the slots
                    // already written.
                    if(industries != null){
                        if(industries.length()>0) {
                            JSONObject jo1 = industries.getJSONObject(0);
                            homeNewsItem1.setText(jo1.getString("title"));
                            homeNewsItem1.setContentDescription(jo1.getString("url"));
                            newsTime1.setText(sdfprice.format(new Date(jo1.getLong("regTime"))));
                        }
                        if(industries.length()>1) {
                            JSONObject jo1 = industries.getJSONObject(1);
                            homeNewsItem2.setText(jo1.getString("title"));
                            homeNewsItem2.setContentDescription(jo1.getString("url"));
                            newsTime2.setText(sdfprice.format(new Date(jo1.getLong("regTime"))));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 请求竞价信息
     */
    private void initShop() {
        HttpUtils.sepRequest("portal_getHomeData", null, new HttpUtils.SepCallback() {
            @Override
            public void callback(String data) {
                try {
                    JSONObject jo = new JSONObject(data);
                    // Both arrays are required. getJSONArray throws when either is missing, and
                    // the catch then skips all the clearing and filling below, leaving the
                    // previous sessions on screen.
                    JSONArray bids = jo.getJSONArray("bidList");
                    JSONArray listShowInfo = jo.getJSONArray("listShowInfo");
                    // Titles and times are cleared before filling so that slots with no session
                    // show blank. The images are not cleared, so an empty slot keeps its last
                    // bound image.
                    bidtitle1.setText("");
                    bidtitle2.setText("");
                    bidtitle3.setText("");

                    bidtime1.setText("");
                    bidtime2.setText("");
                    bidtime3.setText("");
                    // Each slot is filled only when bidList has that many entries, so two sessions
                    // fill slots 1 and 2. sessionStartDate is read as epoch milliseconds and
                    // formatted with sdf.
                    if(bids.length()>0) {
                        JSONObject o1 = bids.getJSONObject(0);
                        x.image().bind(bidimage1, o1.getString("picUrl"));
                        bidtitle1.setText(o1.getString("sessionDesc"));
                        bidtime1.setText(sdf.format(new Date(o1.getLong("sessionStartDate"))));

                    }
                    if(bids.length()>1) {
                        JSONObject o1 = bids.getJSONObject(1);
                        x.image().bind(bidimage2, o1.getString("picUrl"));
                        bidtitle2.setText(o1.getString("sessionDesc"));
                        bidtime2.setText(sdf.format(new Date(o1.getLong("sessionStartDate"))));
                    }
                    if(bids.length()>2) {
                        JSONObject o1 = bids.getJSONObject(2);
                        x.image().bind(bidimage3, o1.getString("picUrl"));
                        bidtitle3.setText(o1.getString("sessionDesc"));
                        bidtime3.setText(sdf.format(new Date(o1.getLong("sessionStartDate"))));
                    }

                    // Copies every listShowInfo entry into a plain list for the adapter. The
                    // height is then measured again because the row count may have changed, and
                    // this runs only when parsing succeeded.
                    List<JSONObject> product = new ArrayList<>();
                    for(int i=0;i<listShowInfo.length();i++){
                        product.add(listShowInfo.getJSONObject(i));
                    }
                    ia.addAll(product);
                    calcListHeight();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void initPriceStock(){
        HttpUtils.sepRequest("portal_getKpicData", null, new HttpUtils.SepCallback() {
            @Override
            public void callback(String data) {
                // The date labels show the day of the response, not a date taken from the data.
                String now = sdfprice.format(new Date());
                index_line1_date.setText(now);
                index_line2_date.setText(now);
                index_line3_date.setText(now);
                index_line2_item1_other.setVisibility(View.GONE);
                index_line2_item2_other.setVisibility(View.GONE);

                try {
                    JSONObject jo = new JSONObject(data);
                    // Each chart sits under its own key and holds its entries in a priceInfoBOs
                    // array; a missing key at any level throws into the catch below.
                    JSONArray priceInfoBOs = jo.getJSONObject("priceLineChartBO").getJSONArray("priceInfoBOs");
                    JSONArray logisticsLineChartBOs = jo.getJSONObject("logisticsLineChartBO").getJSONArray("priceInfoBOs");
                    JSONArray inventoryLineChartBO = jo.getJSONObject("inventoryLineChartBO").getJSONArray("priceInfoBOs");

                    // Up to two entries per chart are shown, in array order; extra entries are
                    // ignored and missing ones leave their cells as they were.
                    if(priceInfoBOs.length()>0) {
                        JSONObject o1 = priceInfoBOs.getJSONObject(0);
                        setPriceItem(o1 , index_line1_item1_address , index_line1_item1_price , index_line1_item1_price_diff);
                    }
                    if(priceInfoBOs.length()>1) {
                        JSONObject o1 = priceInfoBOs.getJSONObject(1);
                        setPriceItem(o1 , index_line1_item2_address , index_line1_item2_price , index_line1_item2_price_diff);
                    }
                    if(logisticsLineChartBOs.length()>0) {
                        JSONObject o1 = logisticsLineChartBOs.getJSONObject(0);
                        setPriceItem(o1 , index_line2_item1_address , index_line2_item1_price , index_line2_item1_price_diff);
                    }
                    if(logisticsLineChartBOs.length()>1) {
                        JSONObject o1 = logisticsLineChartBOs.getJSONObject(1);
                        setPriceItem(o1 , index_line2_item2_address , index_line2_item2_price , index_line2_item2_price_diff);
                    }


                    if(inventoryLineChartBO.length()>0) {
                        JSONObject o1 = inventoryLineChartBO.getJSONObject(0);
                        setPriceItem(o1 , index_line3_item1_address , index_line3_item1_price , index_line3_item1_price_diff);
                    }
                    if(inventoryLineChartBO.length()>1) {
                        JSONObject o1 = inventoryLineChartBO.getJSONObject(1);
                        setPriceItem(o1 , index_line3_item2_address , index_line3_item2_price , index_line3_item2_price_diff);
                    }
                    // The extra logistics fields are hidden above and kept empty; no response
                    // field is written into them.
                    index_line2_item1_other.setText("");
                    index_line2_item2_other.setText("");
                } catch (Exception e) {
                    e.printStackTrace();
                    // On any failure every index cell is blanked, including cells already filled
                    // before the exception. Text colours set by setPriceItem stay as they were.
                    index_line1_item1_address.setText("");
                    index_line1_item2_address.setText("");
                    index_line2_item1_address.setText("");
                    index_line2_item2_address.setText("");
                    index_line3_item1_address.setText("");
                    index_line3_item2_address.setText("");

                    index_line1_item1_price.setText("");
                    index_line1_item2_price.setText("");
                    index_line2_item1_price.setText("");
                    index_line2_item2_price.setText("");
                    index_line3_item1_price.setText("");
                    index_line3_item2_price.setText("");

                    index_line1_item1_price_diff.setText("");
                    index_line1_item2_price_diff.setText("");
                    index_line2_item1_price_diff.setText("");
                    index_line2_item2_price_diff.setText("");
                    index_line3_item1_price_diff.setText("");
                    index_line3_item2_price_diff.setText("");

                    index_line2_item1_other.setText("");
                    index_line2_item2_other.setText("");
                }
            }
        });
    }


    /**
     * Writes one index cell: the category name, the current price, and the difference coloured by
     * sign. For example, "12.5" shows red "+12.5" and colours the price red, "-3" shows green
     * "-3", and "0" or "持平" shows grey "持平". JSONException from missing keys propagates to the
     * caller's catch.
     */
    private void setPriceItem(JSONObject item,TextView address,TextView price ,TextView priceDiff) throws JSONException {
        address.setText(item.getString("priceCategory"));
        price.setText(item.getString("currentPrice"));
        // The flat marker is a text value, so it must be checked before getDouble, which would
        // throw on it. A zero difference is shown as flat too.
        if("持平".equals(item.getString("priceDiff").trim()) || item.getDouble("priceDiff")==0){
            price.setTextColor(PRICE_BLACK);
            priceDiff.setTextColor(PRICE_BLACK);
            priceDiff.setText("持平");
        }else if(item.getDouble("priceDiff")>0){
            price.setTextColor(PRICE_RED);
            priceDiff.setTextColor(PRICE_RED);
            priceDiff.setText("+"+item.getString("priceDiff"));
        }else if(item.getDouble("priceDiff")<0){
            price.setTextColor(PRICE_GREEN);
            priceDiff.setTextColor(PRICE_GREEN);
            priceDiff.setText(item.getString("priceDiff"));
        }
    }
}
