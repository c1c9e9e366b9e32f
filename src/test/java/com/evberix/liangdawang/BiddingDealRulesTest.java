/*
 * Tests the bidding deal list. It checks the adapter's countdown step, and how each row maps a
 * status code to a label and formats the remaining seconds. It also checks that refreshing the
 * index screen reloads the current filter from page one, and that a second refresh made during
 * loading is ignored.
 */
package com.evberix.liangdawang;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evberix.liangdawang.activity.biddingdeal.BiddingDealIndexActivity;
import com.evberix.liangdawang.adapter.biddingdeal.ListAdapter;
import com.evberix.liangdawang.dto.biddingdeal.BiddingDealListItemDto;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import host.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BiddingDealRulesTest {

    /**
     * Builds a row with the given status code and remaining seconds; title2 is a fixed epoch
     * millisecond start time, and title1 names the status so rows can be told apart.
     */
    private static BiddingDealListItemDto item(String status, String seconds) {
        BiddingDealListItemDto d = new BiddingDealListItemDto();
        d.setTitle1("专场" + status);
        d.setTitle2("1700000000000");
        d.setTitle3(seconds);
        d.setTitle4("3");
        d.setStatustext(status);
        return d;
    }

    @Test
    public void countDownDecrementsRunningCountdownsAndReportsEachZeroOnce() {
        ListAdapter adapter = new ListAdapter(RuntimeEnvironment.getApplication());
        // one (status 2, 1 s) and two (status 1, 2 s) are counting; the status 3 rows have an
        // empty or null countdown, and the null one stays null.
        BiddingDealListItemDto one = item("2", "1"), none = item("3", ""), missing = item("3", null), two = item("1", "2");
        adapter.addAll(Arrays.asList(one, none, missing, two));
        // First step: one goes 1 to 0 and two goes 2 to 1. Reaching 0 is not reported, so the step
        // returns false.
        assertFalse(adapter.countDown());
        assertEquals(Arrays.asList("0", "", null, "1"), titles3(one, none, missing, two));
        // Second step: one goes from 0 to empty, which is reported as true, while two reaches 0.
        assertTrue(adapter.countDown());
        assertEquals(Arrays.asList("", "", null, "0"), titles3(one, none, missing, two));
        // Third step empties two and reports it; after that no countdown is running, so the fourth
        // step returns false.
        assertTrue(adapter.countDown());
        assertEquals(Arrays.asList("", "", null, ""), titles3(one, none, missing, two));
        assertFalse(adapter.countDown());
        // An emptied countdown is displayed as --.
        assertEquals("--", two.getDisplayTitle3());
    }

    private static List<String> titles3(BiddingDealListItemDto... items) {
        return Arrays.stream(items).map(BiddingDealListItemDto::getTitle3).collect(Collectors.toList());
    }

    @Test
    public void rowsMapStatusesAndFormatCountdowns() {
        ListAdapter adapter = new ListAdapter(RuntimeEnvironment.getApplication());
        adapter.addAll(Arrays.asList(item("1", "90061"), item("2", "3725"), item("3", ""), item("9", "1.5")));
        ListView parent = new ListView(RuntimeEnvironment.getApplication());
        // 90061 s is 1 day 1 h 1 min 1 s, and 3725 s is 1 h 2 min 5 s. An empty countdown shows
        // --. Unknown status 9 gets an empty label, and its non-integer 1.5 is shown as it stands.
        String[][] shown = {{"未开始", "1天1时1分1秒"}, {"竞价中", "1时2分5秒"}, {"已结束", "--"}, {"", "1.5"}};
        for (int i = 0; i < shown.length; i++) {
            View row = adapter.getView(i, null, parent);
            assertEquals(shown[i][0], ((TextView) row.findViewById(R.id.statustext)).getText().toString());
            assertEquals(shown[i][1], ((TextView) row.findViewById(R.id.title3)).getText().toString());
            // The start time is shown in local time, so the expected text is built with the same
            // pattern.
            assertEquals(new SimpleDateFormat("MM月dd日HH:mm").format(new Date(1700000000000L)),
                    ((TextView) row.findViewById(R.id.title2)).getText().toString());
            // Only the three known statuses get a badge background.
            assertEquals(i < 3, row.findViewById(R.id.statustext).getBackground() != null);
        }
    }

    @Test
    public void refreshReloadsTheCurrentFilterOnceFromPageOne() throws Exception {
        Device.gateway();
        ActivityController<BiddingDealIndexActivity> controller = Robolectric.buildActivity(BiddingDealIndexActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), BiddingDealIndexActivity.class)).setup();
        BiddingDealIndexActivity activity = controller.get();
        ListView list = activity.findViewById(R.id.listview);
        // refresh is private, so it is called through reflection.
        Method refresh = BiddingDealIndexActivity.class.getDeclaredMethod("refresh");
        refresh.setAccessible(true);
        int[] buttons = {R.id.filter_btn_2, R.id.filter_btn_3, R.id.filter_btn_4, R.id.filter_btn_1};
        // Pairs with buttons by index; null marks the unfiltered list, which is visited last.
        String[] only = {"竞价中", "未开始", "已结束", null};
        try {
            for (int i = 0; i < buttons.length; i++) {
                // Lets the previous load settle before switching filters; the result is not
                // asserted.
                Device.await(() -> rows(list) > 0);
                BiddingDealTest.tap(activity.findViewById(buttons[i]));
                assertTrue(Device.await(() -> rows(list) > 0));
                // Keeps the first row object, to show afterwards that the reload produced new
                // items.
                Object before = list.getAdapter().getItem(0);
                refresh.invoke(activity);
                refresh.invoke(activity); // ignored: the first is still loading
                assertTrue(Device.await(() -> rows(list) > 0));
                // A short idle gives a duplicate load time to land; it would show up as repeated
                // titles below.
                Device.await(() -> false, 300);
                assertNotSame(before, list.getAdapter().getItem(0));
                List<String> statuses = BiddingDealTest.column(list, R.id.statustext);
                // Unique titles show the list was loaded once from page one rather than appended
                // to.
                assertEquals(statuses.size(), new HashSet<>(BiddingDealTest.column(list, R.id.title1)).size());
                if (only[i] != null) {
                    assertEquals(Collections.nCopies(statuses.size(), only[i]), statuses);
                } else {
                    // The unfiltered first page holds 10 rows and contains all three statuses.
                    assertEquals(10, statuses.size());
                    assertTrue(statuses.containsAll(Arrays.asList("竞价中", "未开始", "已结束")));
                }
            }
        } finally {
            controller.pause().stop().destroy();
        }
    }

    /**
     * Footer views are subtracted so a loading footer does not count as a data row.
     */
    private static int rows(ListView list) {
        return list.getAdapter().getCount() - list.getFooterViewsCount();
    }
}
