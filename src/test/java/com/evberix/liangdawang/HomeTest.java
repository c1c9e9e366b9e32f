/*
 * Robolectric tests of the home tab that check what the screen shows against what the gateway
 * answers for the same service. ask reads a service's JSON straight from Device.gateway(), and
 * picture pulls the source URL out of a loaded image by reflection. home() starts the app and
 * polls with settle until every picture and text the checks read has arrived, so the tests can
 * compare as soon as it returns. The tests compare the banner, sign figures, bidding sessions,
 * product list, price indexes and news with that JSON. They also follow taps into the details,
 * share, login and resources screens, and switch tabs to check that each fragment keeps its view
 * and state.
 */
package com.evberix.liangdawang;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evberix.liangdawang.activity.biddingdeal.BiddingDealIndexActivity;
import com.evberix.liangdawang.activity.information.InformationDetailsActivity;
import com.evberix.liangdawang.activity.information.ShareInfoActivity;
import com.evberix.liangdawang.activity.login.LoginActivity;
import com.evberix.liangdawang.activity.resources.ResourcesMainActivity;
import com.evberix.liangdawang.activity.resources.bidding.ResourcesBiddingIndexActivity;
import com.evberix.liangdawang.activity.resources.stock.ResourcesStockIndexActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.time.Duration;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import host.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /** The gateway's own answer to a service, read directly to compare the screen with. */
    private static String ask(String service) throws Exception {
        // The service name is appended to the query unencoded. Try-with-resources closes the
        // stream even when reading throws.
        try (InputStream in = new URL(Device.gateway().baseUrl() + "/gateway/nonbatch?service=" + service).openStream()) {
            // Reads the whole body and decodes it as UTF-8, so Chinese text in the JSON compares
            // equal to what the views show.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The URL an xUtils-loaded picture came from, or null while it is not loaded. */
    private static String picture(ImageView v) {
        try {
            // The method is looked up on the drawable's runtime class. While no drawable is set,
            // getDrawable() is null and the resulting exception is caught below.
            Method m = v.getDrawable().getClass().getMethod("getMemCacheKey");
            m.setAccessible(true);
            Object key = m.invoke(v.getDrawable());
            // The cache key's public url field holds the address the picture was requested from.
            java.lang.reflect.Field url = key.getClass().getField("url");
            url.setAccessible(true);
            return (String) url.get(key);
        } catch (Exception e) {
            // Any failure counts as not loaded rather than as an error: no drawable, or a drawable
            // without such a key. A null or missing view ends up here too, so settle keeps polling
            // instead of the test failing.
            return null;
        }
    }

    private static void tap(Activity a, int id) {
        Device.tap(a.findViewById(id));
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** As Device.await, letting the looper's clock run too, as xUtils retries a locked image file 10 ms later. */
    private static boolean settle(BooleanSupplier condition) {
        // Up to 300 rounds. Each round gives Device.await a limit of 30 and then moves the looper
        // clock 10 ms, so at most 3 s of looper time pass (300 × 10 ms).
        for (int i = 0; i < 300; i++) {
            if (Device.await(condition, 30)) return true;
            Device.idleFor(Duration.ofMillis(10));
        }
        // The caller asserts on this, so a screen that never fills fails the test instead of
        // hanging it.
        return false;
    }

    /** The home screen once its answers and pictures have arrived. */
    private static Activity home() {
        // Device.start returns the launched activity before any answer has arrived.
        final Activity home = Device.start();
        final ViewGroup banner = home.findViewById(R.id.banner);
        // The banner check reads child 0, child 1 and the last child. With a single child,
        // getChildAt(1) is null, picture yields null, and the condition can never hold.
        assertTrue(settle(() -> picture((ImageView) home.findViewById(R.id.bidimage1)) != null
                && picture((ImageView) home.findViewById(R.id.bidimage2)) != null
                && picture((ImageView) home.findViewById(R.id.bidimage3)) != null
                && text(home, R.id.index_line3_item2_price).length() > 0 && text(home, R.id.news_time2).length() > 0
                && text(home, R.id.summury_value3).length() > 0 && banner.getChildCount() > 0
                && picture((ImageView) banner.getChildAt(0)) != null && picture((ImageView) banner.getChildAt(1)) != null
                && picture((ImageView) banner.getChildAt(banner.getChildCount() - 1)) != null));
        return home;
    }

    @Test
    public void homeTabShowsBannerFiguresSessionsProductsIndexesAndNews() throws Exception {
        Activity home = home();
        // banner: looping pager in its middle on the first picture, with the last one before it
        ViewPager banner = home.findViewById(R.id.banner);
        // At least two pictures are required; with one, the modulo check and the set comparison
        // below would prove nothing about looping.
        JSONArray pics = new JSONArray(ask("portal_getHomeUpOrdownImg"));
        assertTrue(pics.length() > 1);
        // The adapter reports 10000 pages however few pictures there are, so the pager can be
        // swiped far in either direction.
        assertEquals(10000, banner.getAdapter().getCount());
        // A zero remainder means the current page maps to the first picture. With 3 pictures, page
        // 5001 gives 5001 % 3 = 0.
        assertEquals(0, banner.getCurrentItem() % pics.length());
        Set<String> shown = new HashSet<>(), served = new HashSet<>();
        // Children are the laid-out pages, including neighbours, so the first picture and the last
        // one before it both appear. A set ignores order and any repeats.
        for (int i = 0; i < banner.getChildCount(); i++) shown.add(picture((ImageView) banner.getChildAt(i)));
        for (int i = 0; i < pics.length(); i++)
            served.add(Device.gateway().baseUrl() + "/ceg_pic/file/image/information/down/" + pics.getJSONObject(i).getString("picAddr"));
        // The sets must match exactly: every served picture is on screen and no other picture is.
        assertEquals(served, shown);

        JSONObject sign = new JSONObject(ask("portal_getSignNum"));
        // getInt makes the figure appear without decimals between the fixed prefix and unit; a
        // value of 120 must show as that integer inside the text.
        assertEquals("昨日应约" + sign.getInt("yesterDaySign") + "吨", text(home, R.id.summury_value1));
        assertEquals("今日应约" + sign.getInt("currentSign") + "吨", text(home, R.id.summury_value2));
        assertEquals("注册用户" + sign.getInt("menbersNum") + "人", text(home, R.id.summury_value3));

        JSONObject data = new JSONObject(ask("portal_getHomeData"));
        // Each row holds the image, title and time view ids for one session slot; bidList entries
        // 0 to 2 fill slots 1 to 3 in order.
        int[][] slots = {{R.id.bidimage1, R.id.bidtitle1, R.id.bidtime1}, {R.id.bidimage2, R.id.bidtitle2, R.id.bidtime2},
                {R.id.bidimage3, R.id.bidtitle3, R.id.bidtime3}};
        for (int i = 0; i < 3; i++) {
            JSONObject bid = data.getJSONArray("bidList").getJSONObject(i);
            assertEquals(bid.getString("picUrl"), picture((ImageView) home.findViewById(slots[i][0])));
            assertEquals(bid.getString("sessionDesc"), text(home, slots[i][1]));
            // sessionStartDate is epoch milliseconds, formatted as month, day, hour and minute in
            // the JVM's default zone.
            assertEquals(new SimpleDateFormat("MM月dd日 HH:mm").format(new Date(bid.getLong("sessionStartDate"))), text(home, slots[i][2]));
        }
        ListView list = home.findViewById(R.id.home_list);
        JSONArray products = data.getJSONArray("listShowInfo");
        assertEquals(products.length(), list.getAdapter().getCount());
        // A null convertView makes the adapter inflate a fresh row, so the first product's row is
        // checked without scrolling.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(products.getJSONObject(0).getString("varietyName"), ((TextView) row.findViewById(R.id.title)).getText().toString());
        // A MeasureSpec of 0 is UNSPECIFIED with size 0, so the row reports its natural height.
        row.measure(0, 0);
        // The list must be tall enough to show every row at once; 5 products with 100 px rows need
        // a height of at least 500.
        assertTrue(list.getLayoutParams().height >= products.length() * row.getMeasuredHeight());

        JSONObject kpic = new JSONObject(ask("portal_getKpicData"));
        // Entry 1 of the price chart is checked for the fixed text shown when a price is
        // unchanged, instead of a number.
        JSONObject flat = kpic.getJSONObject("priceLineChartBO").getJSONArray("priceInfoBOs").getJSONObject(1);
        assertEquals(flat.getString("priceCategory"), text(home, R.id.index_line1_item2_address));
        assertEquals(flat.getString("currentPrice"), text(home, R.id.index_line1_item2_price));
        assertEquals("持平", text(home, R.id.index_line1_item2_price_diff));
        JSONObject down = kpic.getJSONObject("logisticsLineChartBO").getJSONArray("priceInfoBOs").getJSONObject(0);
        // Entry 0 of the logistics chart is shown verbatim, sign included.
        assertEquals(down.getString("priceDiff"), text(home, R.id.index_line2_item1_price_diff));
        JSONObject up = kpic.getJSONObject("inventoryLineChartBO").getJSONArray("priceInfoBOs").getJSONObject(0);
        // Entry 0 of the inventory chart gets a "+" put in front of its priceDiff.
        assertEquals("+" + up.getString("priceDiff"), text(home, R.id.index_line3_item1_price_diff));

        JSONObject news = new JSONObject(ask("portal_getHomeIndustryData"));
        assertEquals(news.getJSONArray("bidData").getJSONObject(0).getString("title"), text(home, R.id.news_content));
        SimpleDateFormat md = new SimpleDateFormat("MM-dd");
        // Each pair is a news item's title view and its date view; industryData entries 0 and 1
        // fill them in order.
        int[][] items = {{R.id.home_news_item1, R.id.news_time1}, {R.id.home_news_item2, R.id.news_time2}};
        for (int i = 0; i < 2; i++) {
            JSONObject n = news.getJSONArray("industryData").getJSONObject(i);
            assertEquals(n.getString("title"), text(home, items[i][0]));
            assertEquals(md.format(new Date(n.getLong("regTime"))), text(home, items[i][1]));
        }
    }

    @Test
    public void newsItemOpensItsPageWhoseShareButtonOpensTheShareScreen() throws Exception {
        Activity home = home();
        // Entry 1 of industryData is the one shown in home_news_item2, which is tapped next.
        JSONObject n = new JSONObject(ask("portal_getHomeIndustryData")).getJSONArray("industryData").getJSONObject(1);
        tap(home, R.id.home_news_item2);
        // Device.open returns the activity just started from home.
        Activity page = Device.open(home);
        assertTrue(page instanceof InformationDetailsActivity);
        assertEquals(n.getString("title"), page.getIntent().getStringExtra("title"));
        // The web view must have been given the item's url, not a page built from its title.
        assertEquals(n.getString("url"), shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());

        tap(page, R.id.btn_share);
        Activity share = Device.open(page);
        assertTrue(share instanceof ShareInfoActivity);
        assertEquals(n.getString("title"), share.getIntent().getStringExtra("title"));
        assertEquals(n.getString("url"), share.getIntent().getStringExtra("url"));
        // WeChat is absent on this host, so its SDK declines each request; QQ's stand-in logs the page it got
        tap(share, R.id.btn_share_wx);
        tap(share, R.id.btn_share_wxpyq);
        tap(share, R.id.btn_share_qzone);
        // Exactly one sendReq log per WeChat button (friends and moments), so two in all. The
        // Qzone tap logs under its own tag.
        assertEquals(2, ShadowLog.getLogsForTag("MicroMsg.SDK.WXApiImplV10").stream().filter(l -> l.msg.startsWith("sendReq")).count());
        // The first Tencent log must end with the page url, showing the share carried the url
        // passed in the intent.
        assertTrue(ShadowLog.getLogsForTag("Tencent").get(0).msg.endsWith(": " + n.getString("url")));
        // Sharing leaves the screen open; only the cancel button finishes it.
        assertFalse(share.isFinishing());
        tap(share, R.id.btn_cancel);
        assertTrue(share.isFinishing());
    }

    @Test
    public void biddingDealEntryOpensTheBiddingDealList() throws Exception {
        // No wait for answers, since only the started intent is checked.
        Activity home = Device.start();
        tap(home, R.id.biddingDealEnter);
        // getNextStartedActivity removes the intent it returns from the queue.
        assertEquals(BiddingDealIndexActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void resourcesEntryAsksForLoginThenOpensTheStockAndBiddingFlows() throws Exception {
        Activity home = Device.start();
        // While logged out, the entry opens the login screen first.
        tap(home, R.id.citizenResourcesEnter);
        final Activity login = Device.open(home);
        assertTrue(login instanceof LoginActivity);
        ((EditText) login.findViewById(R.id.account)).setText("demo");
        ((EditText) login.findViewById(R.id.password)).setText("demo123");
        tap(login, R.id.login_btn);
        // The login screen finishes itself only once the login has succeeded.
        assertTrue(Device.await(login::isFinishing));

        // The same tap, now logged in, goes straight to the resources screen.
        tap(home, R.id.citizenResourcesEnter);
        Activity main = Device.open(home);
        assertTrue(main instanceof ResourcesMainActivity);
        tap(main, R.id.toStock);
        // Each getNextStartedActivity consumes its intent, so the next check sees only what
        // toBidding started.
        assertEquals(ResourcesStockIndexActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        tap(main, R.id.toBidding);
        assertEquals(ResourcesBiddingIndexActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tabBarSwitchesTabsAndEachKeepsItsState() {
        final Activity home = home();
        // Fragments in manager order; indices 0, 1 and 2 are checked against tab buttons 1, 2 and
        // 3.
        List<Fragment> tabs = ((FragmentActivity) home).getSupportFragmentManager().getFragments();
        ViewPager banner = home.findViewById(R.id.banner);
        // Moves the banner one page, so the return to this tab can show its position was kept.
        banner.setCurrentItem(banner.getCurrentItem() + 1);
        int page = banner.getCurrentItem();
        View homeView = tabs.get(0).getView();

        home.findViewById(R.id.tabbar_btn2).performClick();
        // Lets the fragment transaction commit before hidden states are read.
        Device.idle();
        assertTrue(tabs.get(0).isHidden() && !tabs.get(1).isHidden() && tabs.get(2).isHidden());
        final ListView shop = tabs.get(1).getView().findViewById(R.id.listview);
        // The shop list fills from the gateway after its tab is shown, so it is polled.
        assertTrue(Device.await(() -> shop.getAdapter() != null && shop.getAdapter().getCount() > 0));
        int rows = shop.getAdapter().getCount();

        home.findViewById(R.id.tabbar_btn3).performClick();
        Device.idle();
        assertTrue(tabs.get(0).isHidden() && tabs.get(1).isHidden() && !tabs.get(2).isHidden());

        home.findViewById(R.id.tabbar_btn1).performClick();
        Device.idle();
        assertTrue(!tabs.get(0).isHidden() && tabs.get(1).isHidden() && tabs.get(2).isHidden());
        // The same view object means the tab was hidden and shown again, not rebuilt.
        assertSame(homeView, tabs.get(0).getView());
        assertEquals(page, banner.getCurrentItem());
        assertTrue(banner.isShown());
        home.findViewById(R.id.tabbar_btn2).performClick();
        Device.idle();
        // The row count is unchanged, so returning to the shop tab did not reload or append.
        assertEquals(rows, shop.getAdapter().getCount());
        assertTrue(shop.isShown());
    }
}
