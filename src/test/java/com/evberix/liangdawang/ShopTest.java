/*
 * Robolectric tests of the shop tab, item details, the bargain form and the contract viewer, run
 * against the gateway that Device serves. Static helpers are shared with ShopRulesTest. shop opens
 * the tab and returns the list that footer, row and scrollToFooter read; panel, pick and texts
 * work the filter panel's groups. The tests page the list to an empty page, cascade and send
 * filters, and follow items before and after login. They also open the bargain form and find the
 * sent bargain in the gateway's own list. Finally they check that a contract is downloaded once
 * and that closing the viewer mid-download cancels it.
 */
package com.evberix.liangdawang;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.evberix.liangdawang.activity.common.PdfViewActivity;
import com.evberix.liangdawang.activity.login.LoginActivity;
import com.evberix.liangdawang.activity.spotshop.SpotShopBuyActivity;
import com.evberix.liangdawang.activity.spotshop.SpotShopDetailsActivity;
import com.evberix.liangdawang.adapter.home.ShopListConditionAdapter;
import com.evberix.liangdawang.dto.home.ShopListCondtionItemDto;
import com.evberix.liangdawang.dto.home.ShopListItemDto;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import host.Device;

import static host.Device.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShopTest {

    /** Starts the app, opens the shop tab and waits for its first page. */
    static ListView shop(Activity home) {
        // Idling lets the tab's fragment commit before it is looked up by its tag.
        home.findViewById(R.id.tabbar_btn2).performClick();
        Device.idle();
        ListView list = (ListView) ((FragmentActivity) home).getSupportFragmentManager().findFragmentByTag("FragmentShop").getView().findViewById(R.id.listview);
        // More than 1 because the footer alone already counts as one item.
        assertTrue(Device.await(() -> list.getAdapter().getCount() > 1));
        return list;
    }

    /** Scrolls the footer into view and lets the list come to rest, as a finger does. */
    static void scrollToFooter(ListView list) {
        // The last adapter position is the load-more footer.
        list.setSelection(list.getAdapter().getCount() - 1);
        Device.idle();
        // setSelection reports no scroll state, so the app's listener is called by hand with
        // SCROLL_STATE_IDLE, as when a finger lifts.
        shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    static String footer(ListView list) {
        // Looked up inside the list, so it finds the footer's text view.
        return ((TextView) list.findViewById(R.id.tv)).getText().toString();
    }

    static ShopListItemDto row(ListView list, int i) {
        // Only row positions hold ShopListItemDto items.
        return (ShopListItemDto) list.getAdapter().getItem(i);
    }

    static ShopListConditionAdapter panel(Activity home) {
        return (ShopListConditionAdapter) ((ExpandableListView) home.findViewById(R.id.condition_list)).getExpandableListAdapter();
    }

    /** Taps the condition with this text in the filter panel's group, through the group's grid. */
    static void pick(Activity home, int group, String text) {
        // A fresh grid for the group, wired to the adapter's click handling.
        GridView grid = (GridView) panel(home).getChildView(group, 0, true, null, null);
        // indexOf gives -1 when the text is absent, so callers first wait for it to appear, as the
        // tests do with Device.await.
        int i = texts(home, group).indexOf(text);
        grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
        // Idling lets the cascade's loads run before the next group is read.
        Device.idle();
    }

    static List<String> texts(Activity home, int group) {
        List<String> out = new java.util.ArrayList<>();
        for (ShopListCondtionItemDto d : panel(home).getAdapterList().get(group).getList()) out.add(d.getText());
        return out;
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static Activity details(String listNo) {
        // The details screen is built directly with the item's listNo as its "id" extra, with no
        // list tap.
        return Device.build(new Intent(RuntimeEnvironment.getApplication(), SpotShopDetailsActivity.class).putExtra("id", listNo));
    }

    static void login(Activity login) {
        ((TextView) login.findViewById(R.id.account)).setText("demo");
        ((TextView) login.findViewById(R.id.password)).setText("demo123");
        tap(login.findViewById(R.id.login_btn));
        // The login screen finishes only after a successful login, so the session is set once this
        // returns.
        assertTrue(Device.await(login::isFinishing));
    }

    @Test
    public void shopTabPagesUntilAnEmptyPageAndGoesBackToTop() {
        Activity home = Device.start();
        ListView list = shop(home);
        assertEquals(10 + 1, list.getAdapter().getCount()); // ten rows and the load-more footer
        scrollToFooter(list);
        assertEquals("正在加载...", footer(list));
        // A count above 11 means page 2 was appended.
        assertTrue(Device.await(() -> list.getAdapter().getCount() > 11));
        // Row 10 is page 2's first row and differs from row 0, so page 2 is not page 1 again.
        assertFalse(row(list, 0).getListNo().equals(row(list, 10).getListNo()));
        int rows = 0;
        // Starts at 2 and stops before 6, so at most four more pages are asked for and a list that
        // never ends fails the assertion below instead of looping.
        for (int pages = 2; pages < 6 && !"没有更多商品了～".equals(footer(list)); pages++) {
            // Recorded before each request, so after the empty page this holds the count that page
            // left untouched.
            rows = list.getAdapter().getCount();
            scrollToFooter(list);
            assertTrue(Device.await(() -> !"正在加载...".equals(footer(list))));
        }
        assertEquals("没有更多商品了～", footer(list));
        assertEquals(rows, list.getAdapter().getCount()); // the empty page added nothing
        // The list has scrolled away from the top, so the jump back can be seen.
        assertTrue(list.getFirstVisiblePosition() > 0);
        tap(home.findViewById(R.id.top_arrow));
        // Two seconds let the smooth scroll reach the top.
        Device.idleFor(Duration.ofSeconds(2));
        assertEquals(0, list.getFirstVisiblePosition());
    }

    /** Taps the footer as a finger does: down and up on it, then the press's time passes. */
    static void tapFooter(ListView list) {
        // The footer must be the last visible item, or the touch below would land on a row.
        assertEquals(list.getAdapter().getCount() - 1, list.getLastVisiblePosition());
        View footer = list.getChildAt(list.getChildCount() - 1);
        // Centre of the footer in list coordinates.
        float x = footer.getLeft() + footer.getWidth() / 2f, y = footer.getTop() + footer.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Same point, 50 ms apart: a tap, not a drag.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Time for the pending press and click to run.
        Device.idleFor(Duration.ofMillis(500));
    }

    @Test
    public void aTapOnTheFooterAtTheEndLeavesTheListAsItWas() {
        Activity home = Device.start();
        ListView list = shop(home);
        // Pages until the end text shows; each pass waits for its load to finish.
        do {
            scrollToFooter(list);
            assertTrue(Device.await(() -> !"正在加载...".equals(footer(list))));
        } while (!"没有更多商品了～".equals(footer(list)));
        int rows = list.getAdapter().getCount();
        tapFooter(list);
        assertEquals(rows, list.getAdapter().getCount());
        // The footer opens no details screen.
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void filterPanelCascadesSendsTheCheckedValuesAndResets() {
        Activity home = Device.start();
        ListView list = shop(home);
        // The condition list's parent is the panel that the filter button shows and hides.
        View panel = ((View) home.findViewById(R.id.condition_list).getParent());
        assertEquals(View.GONE, panel.getVisibility());
        tap(home.findViewById(R.id.filter_btn));
        assertEquals(View.VISIBLE, panel.getVisibility());
        // Eight groups, indices 0 to 7: variety, kind, grade, province of origin, delivery
        // province, city, warehouse, company, as the picks below use them.
        assertEquals(8, panel(home).getGroupCount());
        // Groups 0, 3 and 7 fill from the gateway, so they are polled.
        assertTrue(Device.await(() -> texts(home, 0).contains("小麦") && texts(home, 3).contains("黑龙江") && texts(home, 7).contains("黑龙江北粮贸易有限公司")));

        pick(home, 0, "小麦");
        // Checking the variety fills group 1 with its kinds at once.
        assertEquals(List.of("白小麦", "红小麦", "混合小麦"), texts(home, 1));
        pick(home, 1, "白小麦");
        // Group 2 and group 4 load from the gateway after the kind is checked.
        assertTrue(Device.await(() -> texts(home, 2).contains("二等") && texts(home, 4).contains("黑龙江省")));
        assertFalse(texts(home, 4).contains("吉林省")); // no warehouse there takes wheat
        pick(home, 4, "黑龙江省");
        assertEquals(List.of("哈尔滨市"), texts(home, 5));
        pick(home, 5, "哈尔滨市");
        assertTrue(texts(home, 6).contains("哈尔滨直属库"));
        pick(home, 6, "哈尔滨直属库");

        tap(home.findViewById(R.id.filter_cond_ok_btn));
        // Confirming hides the panel and reloads the list with the checked values.
        assertEquals(View.GONE, panel.getVisibility());
        assertTrue(Device.await(() -> list.getAdapter().getCount() > 1));
        assertTrue(list.getAdapter().getCount() < 11);
        // Stops before the footer; every row matches both the kind and the warehouse.
        for (int i = 0; i < list.getAdapter().getCount() - 1; i++) {
            assertEquals("白小麦", row(list, i).getVarietyName());
            assertEquals("哈尔滨直属库", row(list, i).getDeliverWare());
        }

        tap(home.findViewById(R.id.filter_btn));
        tap(home.findViewById(R.id.filter_cond_reset_btn));
        assertEquals(View.GONE, panel.getVisibility());
        // Reset hides the panel and reloads an unfiltered full first page.
        assertTrue(Device.await(() -> list.getAdapter().getCount() == 11));
    }

    @Test
    public void rowOpensItsDetailsAndFollowFlipsOnlyOnTheServersSuccess() {
        Activity home = Device.start();
        ListView list = shop(home);
        int at = 0;
        while (!"L0001".equals(row(list, at).getListNo())) at++;
        // The position and id select the row; the view passed is just child 0.
        list.performItemClick(list.getChildAt(0), at, at);
        Activity details = Device.open(home);
        assertTrue(details instanceof SpotShopDetailsActivity);
        assertEquals("L0001", details.getIntent().getStringExtra("id"));
        assertTrue(Device.await(() -> text(details, R.id.varietyId).length() > 0));
        assertEquals("白小麦", text(details, R.id.varietyId));
        assertEquals("二等", text(details, R.id.interName));
        assertEquals("¥2450", text(details, R.id.listPrice));
        assertEquals("800吨", text(details, R.id.noSaleQuantity));
        assertEquals("黑龙江省哈尔滨直属库", text(details, R.id.deliverProvinceDeliverWare));
        assertEquals("现售", text(details, R.id.saleStyle));
        // The sale-style label's background is checked by the resource it was made from.
        assertEquals(R.drawable.home_list_item_text_background1, shadowOf(details.findViewById(R.id.saleStyle).getBackground()).getCreatedFromResId());
        android.view.ViewGroup attrs = (android.view.ViewGroup) details.findViewById(R.id.moreinfo);
        // Four child views in the more-info container.
        assertEquals(4, attrs.getChildCount());
        List<String> shown = Device.visibleTexts(details);
        // Each attribute's value is the visible text right after its label.
        assertEquals("≥770", shown.get(shown.indexOf("容重(g/L)") + 1));
        assertEquals("未关注", text(details, R.id.fav_btn_text));

        tap(details.findViewById(R.id.fav)); // logged out: the server refuses
        assertTrue(Device.await(() -> "关注失败".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals("未关注", text(details, R.id.fav_btn_text));

        // Logged out, the buy button opens the login screen.
        tap(details.findViewById(R.id.btnLeft));
        Activity login = Device.open(details);
        assertTrue(login instanceof LoginActivity);
        login(login);
        tap(details.findViewById(R.id.fav));
        // After login the same tap succeeds and flips the label.
        assertTrue(Device.await(() -> "已关注".equals(text(details, R.id.fav_btn_text))));

        // A new details screen reads the follow state from the server, so the follow was stored
        // there.
        Activity again = details("L0001");
        assertTrue(Device.await(() -> "已关注".equals(text(again, R.id.fav_btn_text))));
        tap(again.findViewById(R.id.fav));
        assertTrue(Device.await(() -> "未关注".equals(text(again, R.id.fav_btn_text))));
    }

    @Test
    public void buyOpensTheBargainFormWhenTradeIsAllowedAndIsRefusedOtherwise() {
        Device.start();
        // Logs in through a directly built login screen, so the session is set before the details
        // load.
        login(Device.build(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)));
        Activity soldOut = details("L0011");
        assertTrue(Device.await(() -> text(soldOut, R.id.varietyId).length() > 0));
        while (shadowOf(soldOut).getNextStartedActivity() != null) ;
        tap(soldOut.findViewById(R.id.btnLeft));
        assertEquals("不允许购买", ShadowToast.getTextOfLatestToast());
        // The refusal starts no screen.
        assertNull(shadowOf(soldOut).getNextStartedActivity());

        Activity details = details("L0001");
        assertTrue(Device.await(() -> text(details, R.id.varietyId).length() > 0));
        tap(details.findViewById(R.id.btnLeft));
        Activity buy = Device.open(details);
        assertTrue(buy instanceof SpotShopBuyActivity);
        // The form gets the item as its "listNo" extra.
        assertEquals("L0001", buy.getIntent().getStringExtra("listNo"));
    }

    @Test
    public void bargainSendsQuantityPriceAndRemarkAndShowsTheServersMessage() throws Exception {
        Device.start();
        login(Device.build(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)));
        Activity details = details("L0001");
        assertTrue(Device.await(() -> text(details, R.id.varietyId).length() > 0));
        tap(details.findViewById(R.id.btnLeft));
        Activity buy = Device.open(details);
        assertEquals("白小麦", text(buy, R.id.varietyId));
        assertEquals("¥2450", text(buy, R.id.listPrice));
        // taps count once the contacts have come; an empty quantity or price is refused and nothing is sent
        ((TextView) buy.findViewById(R.id.price)).setText("2400");
        // Taps again on each poll, since taps before the contacts arrive do nothing; the first
        // refusal toast ends the wait.
        assertTrue(Device.await(() -> {
            tap(buy.findViewById(R.id.buyBtn));
            return "请填写应单量和期望价格".equals(ShadowToast.getTextOfLatestToast());
        }));
        ((TextView) buy.findViewById(R.id.num)).setText("60");
        ((TextView) buy.findViewById(R.id.price)).setText("");
        // Clears the last toast, so the check below sees only this tap's toast.
        ShadowToast.reset();
        tap(buy.findViewById(R.id.buyBtn));
        assertEquals("请填写应单量和期望价格", ShadowToast.getTextOfLatestToast());
        // A never-true condition lets up to 500 of time pass to show the form does not close.
        Device.await(() -> false, 500);
        assertFalse(buy.isFinishing());

        ((TextView) buy.findViewById(R.id.price)).setText("2400");
        ((TextView) buy.findViewById(R.id.remark)).setText("shop-test remark");
        tap(buy.findViewById(R.id.buyBtn));
        assertTrue(Device.await(buy::isFinishing));
        assertEquals("议价单已提交，请等待卖方回复", ShadowToast.getTextOfLatestToast());
        // The gateway's own list of received bargains, read by reflection; the last entry is this
        // request.
        List<JSONObject> bargains = ReflectionHelpers.getField(Device.gateway(), "bargains");
        JSONObject sent = bargains.get(bargains.size() - 1);
        // Four fields joined in one string, so a single assertion covers them.
        assertEquals("L0001 60 2400 shop-test remark", sent.getString("listNo") + " " + sent.getString("volume") + " "
                + sent.getString("univalent") + " " + sent.getString("remark"));
    }

    @Test
    public void contractIsDownloadedIntoItsFolderOnceAndThenOpenedFromThere() throws Exception {
        Device.start();
        Activity details = details("L0001");
        assertTrue(Device.await(() -> text(details, R.id.varietyId).length() > 0));
        tap(details.findViewById(R.id.viewMore));
        // Peek leaves the intent queued for Device.open and keeps a copy to start the viewer
        // again.
        Intent viewer = shadowOf(details).peekNextStartedActivity();
        assertTrue(Device.open(details) instanceof PdfViewActivity);
        File file = new File(Environment.getExternalStorageDirectory(), "liangdawang/HT-WHEAT-01.pdf");
        // The file exists and PDFView opened it once.
        assertTrue(Device.await(() -> file.exists() && pdfHandedOver() == 1));
        // ISO-8859-1 maps each byte to one char, so the binary header can be read as text.
        assertTrue(new String(Files.readAllBytes(file.toPath()), "ISO-8859-1").startsWith("%PDF"));
        // A progress dialog was shown during the download and is dismissed by now.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // A known modification time shows whether the file is written again.
        assertTrue(file.setLastModified(1000000L));
        ShadowDialog.reset();
        // Starts the viewer a second time with the same intent.
        Device.build(viewer);
        assertTrue(Device.await(() -> pdfHandedOver() == 2));
        assertEquals(1000000L, file.lastModified()); // not fetched again
        // No progress dialog at all on the second open.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void leavingTheViewerDuringTheDownloadCancelsIt() {
        Device.start();
        Activity details = details("L0001");
        assertTrue(Device.await(() -> text(details, R.id.varietyId).length() > 0));
        tap(details.findViewById(R.id.viewMore));
        Intent viewer = shadowOf(details).getNextStartedActivity();
        synchronized (Device.gateway()) { // holds the download until the viewer is gone
            // setup takes the viewer through create, start and resume while the lock holds the
            // download back.
            ActivityController<PdfViewActivity> c = Robolectric.buildActivity(PdfViewActivity.class, viewer).setup();
            tap(c.get().findViewById(R.id.top_left_btn));
            assertTrue(c.get().isFinishing());
            // Drives the viewer to destroyed before the lock is released.
            c.pause().stop().destroy();
        }
        // Lets up to 1500 of time pass for the released download to finish or be dropped.
        Device.await(() -> false, 1500);
        // PDFView never opened the file.
        assertEquals(0, pdfHandedOver());
        assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
        // No toast either, so the cancelled download reported nothing.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    /** How often PDFView opened a file: its native renderer, absent here, fails right after that and logs it. */
    static int pdfHandedOver() {
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PDFView"))
            if (item.throwable instanceof UnsatisfiedLinkError) n++;
        return n;
    }
}
