package com.evberix.liangdawang;

import android.app.Activity;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evberix.liangdawang.activity.biddingdeal.BiddingDealIndexActivity;
import com.evberix.liangdawang.dto.biddingdeal.BiddingDealListItemDto;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import host.Device;
import host.Gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BiddingDealTest {

    private ActivityController<BiddingDealIndexActivity> controller;

    @After
    public void leave() {
        if (controller != null) {
            controller.pause().stop().destroy(); // cancels the screen's Timer thread
        }
    }

    @Test
    public void homeEntryListsFiltersPagesAndCountsDownSessions() throws Exception {
        Activity home = Device.start();
        tap(home.findViewById(R.id.biddingDealEnter));
        controller = Robolectric.buildActivity(BiddingDealIndexActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        BiddingDealIndexActivity activity = controller.get();
        ListView list = activity.findViewById(R.id.listview);
        TextView all = activity.findViewById(R.id.filter_btn_1), bidding = activity.findViewById(R.id.filter_btn_2),
                ended = activity.findViewById(R.id.filter_btn_4);

        // first page of all sessions: 10 rows, the running one first with picture, start time, count and countdown
        assertTrue(Device.await(() -> rows(list) == 10));
        assertEquals(Color.parseColor("#FF8000"), all.getCurrentTextColor());
        assertTrue(column(list, R.id.statustext).containsAll(List.of("竞价中", "未开始", "已结束")));
        assertEquals("竞价中", text(onScreen(list, R.id.statustext)));
        assertTrue(text(onScreen(list, R.id.title2)).matches("\\d\\d月\\d\\d日\\d\\d:\\d\\d"));
        assertTrue(text(onScreen(list, R.id.title4)).matches("\\d+"));
        assertTrue(Device.await(() -> onScreen(list, R.id.imageview) != null && ((ImageView) onScreen(list, R.id.imageview)).getDrawable() != null));
        String shown = text(onScreen(list, R.id.title3));
        assertTrue(shown, shown.matches("\\d+时\\d+分\\d+秒"));
        assertTrue(Device.await(() -> text(onScreen(list, R.id.title3)).matches("\\d+时\\d+分\\d+秒")
                && seconds(text(onScreen(list, R.id.title3))) < seconds(shown)));
        assertTrue(Device.await(() -> rows(list) == 10)); // waits out a reload if a session started meanwhile

        // a filter reloads from page 1; another filter tapped while it loads is ignored
        tap(ended);
        tap(bidding);
        assertEquals(Color.parseColor("#666666"), bidding.getCurrentTextColor());
        assertTrue(Device.await(() -> rows(list) > 0));
        assertEquals(Collections.nCopies(10, "已结束"), column(list, R.id.statustext));
        assertEquals(Color.parseColor("#FF8000"), ended.getCurrentTextColor());

        // paging: scrolling to the footer loads page 2, then an empty page ends the list
        for (int i = 0; i < 8 && !Device.visibleTexts(activity).contains("没有更多专场了～"); i++) {
            swipeUp(list);
            Device.await(() -> !Device.visibleTexts(activity).contains("正在加载..."));
        }
        assertTrue(Device.visibleTexts(activity).contains("没有更多专场了～"));
        assertEquals(Collections.nCopies(11, "已结束"), column(list, R.id.statustext));
        swipeUp(list); // no further request once the end is shown
        assertTrue(Device.visibleTexts(activity).contains("没有更多专场了～"));

        // a countdown reaching zero reloads the current filter: the row shows the server's status and seconds again
        // (the bidding sessions' own countdowns run for hours, so no real status change interferes)
        tap(bidding);
        assertTrue(Device.await(() -> rows(list) > 0));
        BiddingDealListItemDto first = (BiddingDealListItemDto) list.getAdapter().getItem(0);
        first.setStatustext("1");
        first.setTitle3("1");
        assertTrue(Device.await(() -> rows(list) > 0 && list.getAdapter().getItem(0) != first));
        BiddingDealListItemDto reloaded = (BiddingDealListItemDto) list.getAdapter().getItem(0);
        assertEquals(first.getTitle1(), reloaded.getTitle1());
        assertTrue(column(list, R.id.statustext).stream().allMatch("竞价中"::equals));
        assertEquals(Color.parseColor("#FF8000"), bidding.getCurrentTextColor());
        assertTrue(Long.parseLong(reloaded.getTitle3()) > 3600);

        // leaving stops the timer, coming back starts a new one
        controller.pause().stop();
        Thread.sleep(100);
        String stopped = reloaded.getTitle3();
        Thread.sleep(1300);
        assertEquals(stopped, reloaded.getTitle3());
        controller.restart().resume();
        assertTrue(Device.await(() -> Long.parseLong(reloaded.getTitle3()) < Long.parseLong(stopped), 3000));
    }

    @Test
    public void aFailedRequestLeavesTheFiltersWorking() {
        Activity home = Device.start();
        tap(home.findViewById(R.id.biddingDealEnter));
        controller = Robolectric.buildActivity(BiddingDealIndexActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        ListView list = controller.get().findViewById(R.id.listview);
        TextView bidding = controller.get().findViewById(R.id.filter_btn_2);
        assertTrue(Device.await(() -> rows(list) == 10));
        int port = Device.gateway().port();
        Device.gateway().stop(); // the network goes down
        tap(controller.get().findViewById(R.id.filter_btn_4));
        assertTrue(Device.await(() -> "请求失败".equals(ShadowToast.getTextOfLatestToast())));
        ReflectionHelpers.setStaticField(Device.class, "gateway", Gateway.start(port)); // and comes back
        tap(bidding);
        assertEquals(Color.parseColor("#FF8000"), bidding.getCurrentTextColor());
        assertTrue(Device.await(() -> rows(list) > 0));
        assertTrue(column(list, R.id.statustext).stream().allMatch("竞价中"::equals));
    }

    static void tap(View view) {
        Device.tap(view);
    }

    /** The view of the first row on screen, or null while the list is being reloaded. */
    private static View onScreen(ListView list, int id) {
        View row = rows(list) > 0 ? list.getChildAt(0) : null;
        return row == null ? null : row.findViewById(id);
    }

    private static String text(View view) {
        return view instanceof TextView ? ((TextView) view).getText().toString() : "";
    }

    private static int rows(ListView list) {
        return list.getAdapter().getCount() - list.getFooterViewsCount();
    }

    /** The texts a view of each row shows, as the list's adapter renders the rows. */
    static List<String> column(ListView list, int id) {
        Adapter adapter = list.getAdapter();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < rows(list); i++) {
            texts.add(((TextView) adapter.getView(i, null, list).findViewById(id)).getText().toString());
        }
        return texts;
    }

    private static long seconds(String text) {
        String[] p = text.split("[时分秒]");
        return Long.parseLong(p[0]) * 3600 + Long.parseLong(p[1]) * 60 + Long.parseLong(p[2]);
    }

    /** A finger drags the list up slowly and lifts, so the list settles (scroll state idle). */
    private static void swipeUp(ListView list) {
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 300, 0));
        for (int y = 280; y >= 20; y -= 20) {
            t += 100;
            list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 50, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t + 500, t + 500, MotionEvent.ACTION_UP, 50, 20, 0));
    }
}
