/*
 * Tests of the shop filter panel's adapters and of the shop list's sort and paging rules. The
 * first two build ShopListConditionAdapter and ShopListCondtionGridAdapter directly. They feed
 * them TreeItemDto trees and condition items and click grid cells through getChildView, checking
 * that a checked item fills the next group with its children. The rest start the app, reach the
 * shop list through ShopTest's helpers and drive the sort columns and the paging footer against
 * the gateway. sort taps a column, waits for the reloaded first page and checks both icons, the
 * column's colour and the order of the rows.
 */
package com.evberix.liangdawang;

import android.app.Activity;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evberix.liangdawang.adapter.home.ShopListConditionAdapter;
import com.evberix.liangdawang.adapter.home.ShopListCondtionGridAdapter;
import com.evberix.liangdawang.dto.common.TreeItemDto;
import com.evberix.liangdawang.dto.home.ShopListCondtionItemDto;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.Device;

import static com.evberix.liangdawang.ShopTest.footer;
import static com.evberix.liangdawang.ShopTest.row;
import static com.evberix.liangdawang.ShopTest.scrollToFooter;
import static host.Device.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShopRulesTest {

    /**
     * The id ties a condition item to the TreeItemDto with the same id, which is how the cascade
     * below finds its children.
     */
    static ShopListCondtionItemDto item(int id, String text, String value, boolean checked) {
        ShopListCondtionItemDto d = new ShopListCondtionItemDto();
        d.setId(id);
        d.setText(text);
        d.setValue(value);
        d.setChekced(checked);
        return d;
    }

    static TreeItemDto node(int id, String value, int level, int pid) {
        // The text is "t" plus the value. The value is passed twice, with level, parent id and
        // true in the order TreeItemDto's constructor takes them.
        return new TreeItemDto(id, value, "t" + value, value, level, pid, true);
    }

    static void click(ShopListConditionAdapter a, int group, int position) {
        // A null convertView and parent give a fresh grid for the group's only child row, already
        // wired to the adapter's click handling.
        GridView grid = (GridView) a.getChildView(group, 0, true, null, null);
        // No item view is passed; the position also serves as the id.
        grid.performItemClick(null, position, position);
    }

    static List<String> values(ShopListConditionAdapter a, int group) {
        List<String> out = new ArrayList<>();
        // A trailing "*" marks a checked item, so one list records values and check state: "01*"
        // is 01 checked.
        for (ShopListCondtionItemDto d : a.getAdapterList().get(group).getList()) out.add(d.getValue() + (d.isChekced() ? "*" : ""));
        return out;
    }

    @Test
    public void filterCascadeFillsTheNextGroupWithTheChildrenOfTheCheckedItem() {
        ShopListConditionAdapter a = new ShopListConditionAdapter(RuntimeEnvironment.getApplication());
        // varieties 01 (id 1) and 02 (id 4) with their kinds
        a.setPzlist(Arrays.asList(node(1, "01", 1, 0), node(2, "0101", 2, 1), node(3, "0102", 2, 1), node(4, "02", 1, 0), node(5, "0201", 2, 4)));
        a.getAdapterList().get(0).setList(Arrays.asList(item(1, "v1", "01", false), item(4, "v2", "02", false)));
        // Checking 01 fills group 1 with the nodes whose parent id is 1.
        click(a, 0, 0);
        assertEquals(Arrays.asList("01*", "02"), values(a, 0));
        assertEquals(Arrays.asList("0101", "0102"), values(a, 1));
        // Checking 02 unchecks 01 and replaces group 1 with 0201 alone, so a group holds one
        // checked item.
        click(a, 0, 1);
        assertEquals(Arrays.asList("01", "02*"), values(a, 0));
        assertEquals(Arrays.asList("0201"), values(a, 1));

        // the wares tree a category click loads: province > warehouse > delivery place
        List<TreeItemDto> wares = ReflectionHelpers.getField(a, "jsklist");
        // 23 (id 1) has 2301 (id 2) and 99 (id 3); W1 and W2 hang under id 2, W9 under id 3; 41
        // (id 7) has 4101 (id 8), under which is W4.
        wares.addAll(Arrays.asList(node(1, "23", 1, 0), node(2, "2301", 2, 1), node(3, "99", 2, 1), node(4, "W1", 3, 2),
                node(5, "W2", 3, 2), node(6, "W9", 3, 3), node(7, "41", 1, 0), node(8, "4101", 2, 7), node(9, "W4", 3, 8)));
        a.getAdapterList().get(4).setList(Arrays.asList(item(1, "p1", "23", false), item(7, "p2", "41", false)));
        // Group 4 holds provinces; checking 23 fills group 5.
        click(a, 4, 0);
        assertEquals(Arrays.asList("2301"), values(a, 5)); // "99" left out
        click(a, 5, 0);
        // Only level-3 nodes under id 2 appear: W9 belongs to 99 and W4 to 4101.
        assertEquals(Arrays.asList("W1", "W2"), values(a, 6));
    }

    @Test
    public void gridGetCheckedGivesTheFirstCheckedValueOrEmpty() {
        ShopListCondtionGridAdapter g = new ShopListCondtionGridAdapter(RuntimeEnvironment.getApplication());
        // An adapter without a list gives "" rather than failing.
        assertEquals("", g.getChecked());
        g.setList(Arrays.asList(item(1, "a", "A", false), item(2, "b", "B", false)));
        assertEquals("", g.getChecked());
        g.setList(Arrays.asList(item(1, "a", "A", false), item(2, "b", "B", true), item(3, "c", "C", true)));
        // With B and C both checked, the first in list order wins.
        assertEquals("B", g.getChecked());
    }

    static int icon(Activity home, int id) {
        // The resource the drawable was inflated from, compared with mipmap ids.
        return shadowOf(((ImageView) home.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** Taps a sort column, waits for the reloaded page, checks both icons and the column's order (1 desc, -1 asc). */
    static void sort(Activity home, ListView list, int column, int priceIcon, int numIcon, int direction) {
        tap(home.findViewById(column));
        // 11 is ten rows plus the footer: a full first page after the reload.
        assertTrue(Device.await(() -> list.getAdapter().getCount() == 11));
        assertEquals(priceIcon, icon(home, R.id.sort_btn_price));
        assertEquals(numIcon, icon(home, R.id.sort_btn_num));
        // 0xFFFF8000 is opaque orange in ARGB; only the active column shows it.
        assertEquals(0xFFFF8000, ((TextView) home.findViewById(column)).getCurrentTextColor());
        // Direction 0 skips the order check. Rows 0 to 9 are compared pairwise. With 1, each value
        // must be at least the next; -1 flips the sign, so for 2400 then 2450 the check is -1 × -1
        // = 1 ≥ 0 (ascending).
        for (int i = 1; direction != 0 && i < 10; i++)
            assertTrue(direction * value(list, i - 1, column).compareTo(value(list, i, column)) >= 0);
    }

    static BigDecimal value(ListView list, int i, int column) {
        // BigDecimal compares numerically, so "900" ranks below "1000", which a string comparison
        // would not do.
        return new BigDecimal(column == R.id.sort_text_price ? row(list, i).getListPrice() : row(list, i).getSaleQuantity());
    }

    @Test
    public void sortColumnsToggleDescThenAscAndTheOtherColumnStartsOver() {
        Activity home = Device.start();
        ListView list = ShopTest.shop(home);
        String first = row(list, 0).getListNo();
        int desc = R.mipmap.icon_sort_desc, asc = R.mipmap.icon_sort_asc, none = R.mipmap.icon_sort_default;
        // The first price tap sorts descending and leaves the quantity icon at default.
        sort(home, list, R.id.sort_text_price, desc, none, 1);
        sort(home, list, R.id.sort_text_price, asc, none, -1);
        // Switching to quantity starts it at descending and resets the price icon.
        sort(home, list, R.id.sort_text_num, none, desc, 1);
        // Coming back to price starts at descending again, not where price was left.
        sort(home, list, R.id.sort_text_price, desc, none, 1);
        sort(home, list, R.id.sort_text_num, none, desc, 1);
        sort(home, list, R.id.sort_text_num, none, asc, -1);
        // The default column clears both icons and checks no order.
        sort(home, list, R.id.sort_text_default, none, none, 0);
        // The first row matches the start, so default order is restored.
        assertEquals(first, row(list, 0).getListNo());
    }

    @Test
    public void aSortWhileAPageIsLoadingShowsOnlyTheSortedFirstPage() {
        Activity home = Device.start();
        ListView list = ShopTest.shop(home);
        scrollToFooter(list); // page 2 is asked for; its answer is handled after the tap
        sort(home, list, R.id.sort_text_price, R.mipmap.icon_sort_desc, R.mipmap.icon_sort_default, 1);
        // A condition that is never true just lets up to 1000 of time pass for the late page-2
        // answer.
        Device.await(() -> false, 1000);
        // Still one page: the late answer was not appended to the sorted list.
        assertEquals(11, list.getAdapter().getCount());
    }

    @Test
    public void pagingStopsOnlyOnAnEmptyPageUntilTheListIsReloaded() {
        Activity home = Device.start();
        ListView list = ShopTest.shop(home);
        tap(home.findViewById(R.id.filter_btn));
        // Group 7 is filled from the gateway, so it is polled for the company first.
        assertTrue(Device.await(() -> ShopTest.texts(home, 7).contains("河南中原粮食储备有限公司")));
        ShopTest.pick(home, 7, "河南中原粮食储备有限公司");
        tap(home.findViewById(R.id.filter_cond_ok_btn));
        // Between 1 and 9 rows plus the footer: a short first page.
        assertTrue(Device.await(() -> list.getAdapter().getCount() > 1 && list.getAdapter().getCount() < 11));
        int rows = list.getAdapter().getCount();
        assertEquals("", footer(list)); // a short page does not end the list
        scrollToFooter(list);
        // Scrolling to the footer after a short page still asks for the next one.
        assertEquals("正在加载...", footer(list));
        // The end text appears only after an empty page.
        assertTrue(Device.await(() -> "没有更多商品了～".equals(footer(list))));
        assertEquals(rows, list.getAdapter().getCount());

        scrollToFooter(list); // nothing more is asked for
        assertEquals("没有更多商品了～", footer(list));
        // At the end, the progress view in the footer stays hidden.
        assertEquals(View.GONE, list.findViewById(R.id.progress).getVisibility());

        tap(home.findViewById(R.id.sort_text_default)); // a reload starts again from page 1
        // The same rows come back and the footer is cleared, so the end state was reset.
        assertTrue(Device.await(() -> list.getAdapter().getCount() == rows));
        assertEquals("", footer(list));
    }
}
