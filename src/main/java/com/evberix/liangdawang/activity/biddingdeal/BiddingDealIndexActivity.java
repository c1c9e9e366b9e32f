/*
 * Shows a paged list of bidding sessions, with four filter tabs and a live countdown. A filter tab
 * resets the list to page 1 and requests ten rows through initData, sending the tab's status as
 * sessionSts. When scrolling stops with the loading footer in view, the next page is requested,
 * until an empty page sets nomore. While the screen is started, a Timer calls the adapter's
 * countDown once a second on a background thread. It then posts to TimerHandler, which redraws the
 * list on the main thread and reloads the current filter when countDown returns true. The loading
 * flag is shared by taps, scrolling, the timer's refresh and the network answer, and it keeps one
 * request in flight at a time.
 */
package com.evberix.liangdawang.activity.biddingdeal;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evberix.liangdawang.R;
import com.evberix.liangdawang.activity.base.BaseActivity;
import com.evberix.liangdawang.adapter.biddingdeal.ListAdapter;
import com.evberix.liangdawang.dto.biddingdeal.BiddingDealListItemDto;
import com.evberix.liangdawang.util.HttpJSONArrayCallback;
import com.evberix.liangdawang.util.HttpUtils;
import com.evberix.liangdawang.util.UserUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.activity_bidding_deal_index)
public class BiddingDealIndexActivity extends BaseActivity implements AbsListView.OnScrollListener {

    @ViewInject(R.id.listview)
    ListView listview;
    @ViewInject(R.id.filter_btn_1)
    TextView filterBtn1;
    @ViewInject(R.id.filter_btn_2)
    TextView filterBtn2;
    @ViewInject(R.id.filter_btn_3)
    TextView filterBtn3;
    @ViewInject(R.id.filter_btn_4)
    TextView filterBtn4;

    ListAdapter la;

    /**
     * One past the last visible position, set in onScroll; compared with totalIndex to tell when
     * the footer is on screen.
     */
    int lastIndex;

    int totalIndex;

    ProgressBar pb = null;
    TextView tv = null;
    /**
     * Blocks filter switches and overlapping page loads while a request is in flight. The
     * request's answer clears it, whether it succeeded or failed.
     */
    boolean loading = false;
    /**
     * Set when a page comes back empty, which stops further loads until a filter tab resets it.
     */
    boolean nomore = false;
    int selectedColor = Color.parseColor("#FF8000");
    int unselectColor = Color.parseColor("#666666");

    /**
     * Status sent as sessionSts: "" for tab 1, "2" for tab 2, "1" for tab 3 and "3" for tab 4.
     * refresh maps it back to a tab.
     */
    private String type = "";
    /**
     * Next page to request. It starts at 1 and goes up after every answer, including an empty one.
     */
    int page = 1;

    /**
     * Built in the field initializer, so it belongs to the main looper of the thread that creates
     * the activity.
     */
    TimerHandler timerHandler = new TimerHandler(this);

    Timer timer = new Timer();
    TimerTask task = createTask();

    private TimerTask createTask() {
        return new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer thread, so UI work is only posted as messages: 1 asks for a
                // reload, and 0 is sent every tick to redraw the countdown.
                if(la.countDown()) {
                    timerHandler.sendEmptyMessage(1);
                }
                timerHandler.sendEmptyMessage(0);
            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        x.view().inject(this);

        la = new ListAdapter(this);

        View view = LayoutInflater.from(this).inflate(R.layout.load_more, null);
        pb = (ProgressBar) view.findViewById(R.id.progress);
        tv = (TextView) view.findViewById(R.id.tv);

        listview.setOnScrollListener(this);
        // The footer is added before setAdapter, which older Android versions need for a footer.
        // It also counts in totalItemCount.
        listview.addFooterView(view);
        listview.setAdapter(la);

        // Loads the first page with no status filter.
        this.filterBtn1Click(null);
    }

    @Event(R.id.top_left_btn)
    private void backAction(View view) {
        finish();
    }

    @Event(R.id.filter_btn_1)
    private void filterBtn1Click(View view) {
        // A tap during a request is ignored, so a late answer can't land in a freshly cleared
        // list.
        if(loading) {
            return;
        }
        filterBtn1.setTextColor(selectedColor);
        filterBtn2.setTextColor(unselectColor);
        filterBtn3.setTextColor(unselectColor);
        filterBtn4.setTextColor(unselectColor);
        // Clearing the list and resetting page and nomore makes this a fresh query from page 1.
        la.clear();
        this.type = "";
        this.page = 1;
        this.nomore = false;
        this.initData();
    }

    @Event(R.id.filter_btn_2)
    private void filterBtn2Click(View view) {
        if(loading) {
            return;
        }
        filterBtn1.setTextColor(unselectColor);
        filterBtn2.setTextColor(selectedColor);
        filterBtn3.setTextColor(unselectColor);
        filterBtn4.setTextColor(unselectColor);
        la.clear();
        this.type = "2";
        this.page = 1;
        this.nomore = false;
        this.initData();
    }

    @Event(R.id.filter_btn_3)
    private void filterBtn3Click(View view) {
        if(loading) {
            return;
        }
        filterBtn1.setTextColor(unselectColor);
        filterBtn2.setTextColor(unselectColor);
        filterBtn3.setTextColor(selectedColor);
        filterBtn4.setTextColor(unselectColor);
        la.clear();
        this.type = "1";
        this.page = 1;
        this.nomore = false;
        this.initData();
    }

    @Event(R.id.filter_btn_4)
    private void filterBtn4Click(View view) {
        if(loading) {
            return;
        }
        filterBtn1.setTextColor(unselectColor);
        filterBtn2.setTextColor(unselectColor);
        filterBtn3.setTextColor(unselectColor);
        filterBtn4.setTextColor(selectedColor);
        la.clear();
        this.type = "3";
        this.page = 1;
        this.nomore = false;
        this.initData();
    }

    private void initData() {
        // Nothing is requested once an empty page has been seen for this filter.
        if(nomore) {
            return;
        }

        this.loading = true;

        Map<String,String> param = new HashMap<>();
        param.put("staffNo", UserUtils.staffNo());
        param.put("page",String.valueOf(page));
        param.put("rows","10");
        param.put("sessionSts",this.type);

        HttpUtils.request("portal_getBidTradeSessionList", param, new HttpJSONArrayCallback() {
            @Override
            public void callback(int code, String msg, JSONObject data) {
                // A failed request must not leave loading set, or no filter or page could load
                // again.
                loading = false;
                super.callback(code, msg, data);
            }

            @Override
            public void doCallback(JSONArray array) {

                List<BiddingDealListItemDto> list = new ArrayList<>();
                for(int i=0;i<array.length();i++) {
                    BiddingDealListItemDto biddingDealListItemDto = new BiddingDealListItemDto();
                    // Each field comes from the JSON object at index i. A missing key becomes an
                    // empty string, through optString.
                    biddingDealListItemDto.setTitle1(array.optJSONObject(i).optString("sessionDesc"));
                    biddingDealListItemDto.setStatustext(array.optJSONObject(i).optString("sessionSts"));
                    biddingDealListItemDto.setTitle2(array.optJSONObject(i).optString("sessionStartDate"));
                    biddingDealListItemDto.setTitle3(array.optJSONObject(i).optString("seconds"));
                    biddingDealListItemDto.setTitle4(array.optJSONObject(i).optString("targetNum"));
                    biddingDealListItemDto.setImageview(array.optJSONObject(i).optString("picUrl"));
                    list.add(biddingDealListItemDto);
                }
                // The spinner is hidden and the footer text shows the end message or nothing.
                pb.setVisibility(View.GONE);
                if(array.length() == 0) {
                    tv.setText("没有更多专场了～");
                    nomore = true;
                } else {
                    tv.setText("");
                }
                // Page goes up even on an empty answer. Because nomore is then set, no later
                // request sends that page number.
                page ++;
                la.addAll(list);
                la.notifyDataSetChanged();
                loading = false;
            }
        });
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
        // The next page loads only when scrolling stops with the footer visible.
        if(lastIndex == totalIndex && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {

            if(nomore) {
                return;
            }

            if(!loading) {
                // Setting loading here, before the request, stops a second idle event from
                // starting another load.
                loading = true;
                pb.setVisibility(View.VISIBLE);
                tv.setText("正在加载...");
                this.initData();
            }
        }
    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Called often while scrolling. Only these two indexes are kept, for onScrollStateChanged.
        this.lastIndex = firstVisibleItem + visibleItemCount;
        this.totalIndex = totalItemCount;
        System.out.println("last:  "+lastIndex);
        System.out.println("total:  "+totalIndex);
    }

    /**
     * Reloads the current filter by replaying its tab's click, from page 1. While a request is in
     * flight, the click returns at once and nothing reloads.
     */
    private void refresh() {
        if("".equals(this.type)) {
            this.filterBtn1Click(null);
        } else if("1".equals(this.type)) {
            this.filterBtn3Click(null);
        } else if("2".equals(this.type)) {
            this.filterBtn2Click(null);
        } else if("3".equals(this.type)) {
            this.filterBtn4Click(null);
        }
    }

    @Override
    public void onStart() {
        super.onStart();//never forget call super method

        // Ticks at once and then every 1000 ms while the screen is started.
        timer.schedule(task, 0, 1000);

    }

    @Override
    public void onStop() {
        super.onStop();

        // Stops the ticks while the screen is not visible.
        timer.cancel();
        // a cancelled Timer and its task cannot be scheduled again
        timer = new Timer();
        task = createTask();
    }

    /**
     * Static with a weak reference, so queued timer messages don't hold the activity in memory.
     */
    static class TimerHandler extends Handler {

        WeakReference<BiddingDealIndexActivity> mActivity;

        TimerHandler(BiddingDealIndexActivity activity) {
            mActivity = new WeakReference<BiddingDealIndexActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final BiddingDealIndexActivity activity = mActivity.get();

            switch (msg.what){
                case 0:
                    // Redraws the rows so the countdown text shown by the adapter updates.
                    activity.la.notifyDataSetChanged();
                    break;
                case 1:
                    activity.refresh();
                    break;
                default:
                    break;
            }
        }
    }

}
