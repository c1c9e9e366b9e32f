/*
 * Checks the stock form's rules below the full UI flow. It covers the select tree's expand,
 * collapse and check, and what it returns. It also covers the trees SelectDataPrepareService
 * builds, the list adapter's completeness check and updates, and how step-3 rows follow trade type
 * and feed the saved DTO. Screens are built directly with Device.build after Device.gateway. touch
 * and shown tap and read tree rows; load and rows flatten service output into comparable strings;
 * input and path make the result intents that input screens return.
 */
package com.evberix.liangdawang;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.ListView;

import com.evberix.liangdawang.activity.common.SelectInputActivity;
import com.evberix.liangdawang.activity.login.LoginActivity;
import com.evberix.liangdawang.activity.resources.stock.ResourcesStockIndexActivity;
import com.evberix.liangdawang.adapter.common.TreeAdapter;
import com.evberix.liangdawang.adapter.resources.ResourcesListItemAdapter;
import com.evberix.liangdawang.dto.common.TreeItemDto;
import com.evberix.liangdawang.dto.resources.ListItemDto;
import com.evberix.liangdawang.dto.resources.stock.StockSaveDto;
import com.evberix.liangdawang.service.common.SelectDataPrepareService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import host.Device;

import static host.Device.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StockRulesTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void selectTreeExpandsCollapsesChecksOneLeafAndReturnsItWithItsAncestors() {
        Device.gateway();
        HashMap<String, String> param = new HashMap<>();
        // 0101 is the value of 白小麦 in the variety tree checked below.
        param.put("varietyId", "0101");
        // The id extra comes back as the result code (136), url names the service that fills the
        // tree, and param is passed to it.
        Activity sel = Device.build(new Intent(app, SelectInputActivity.class).putExtra("id", 136)
                .putExtra("url", "ebp_getAllWares").putExtra("param", param));
        TreeAdapter ta = (TreeAdapter) ((ListView) sel.findViewById(R.id.listview)).getAdapter();
        assertTrue(Device.await(() -> ta.getCount() > 0));
        // The collapsed first level, kept to prove that collapsing later restores exactly this
        // list.
        List<String> roots = shown(ta);

        touch(sel, "黑龙江省");
        // Touching a collapsed parent inserts its children directly after it.
        assertEquals("哈尔滨市", shown(ta).get(roots.indexOf("黑龙江省") + 1));
        touch(sel, "哈尔滨市");
        // "" is the text of the free-input row while it is still empty.
        assertTrue(shown(ta).containsAll(Arrays.asList("哈尔滨直属库", "")));
        touch(sel, "哈尔滨直属库");
        assertEquals("哈尔滨直属库", ta.getCheckItem().getItemText());
        touch(sel, "");
        // Cancelling the free-input dialog still leaves that row checked, with value "99".
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals("99", ta.getCheckItem().getItemValue());
        touch(sel, "黑龙江省");
        // Touching the root again collapses its whole subtree and clears the check.
        assertEquals(roots, shown(ta));
        assertNull(ta.getCheckItem());
        tap(sel.findViewById(R.id.top_right_btn));
        // Confirming with nothing checked gives a toast, and the screen stays open.
        assertEquals("请选择", ShadowToast.getTextOfLatestToast());
        assertFalse(sel.isFinishing());

        touch(sel, "黑龙江省");
        // Re-expanding shows only the next level; the ware stays hidden until its city is touched
        // again.
        assertFalse(shown(ta).contains("哈尔滨直属库"));
        touch(sel, "哈尔滨市");
        assertTrue(shown(ta).contains("哈尔滨直属库"));
        touch(sel, "");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(d).getView()).setText("自有库");
        // A confirmed dialog text becomes the free-input row's text and the returned inputtext.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.idle();
        tap(sel.findViewById(R.id.top_right_btn));
        assertTrue(sel.isFinishing());
        assertEquals(136, shadowOf(sel).getResultCode());
        Intent result = shadowOf(sel).getResultIntent();
        assertEquals("99", result.getStringExtra("inputvalue"));
        assertEquals("自有库", result.getStringExtra("inputtext"));
        List<String> path = new ArrayList<>();
        for (Object o : (List<?>) result.getSerializableExtra("treeitem")) path.add(((TreeItemDto) o).getItemText());
        // treeitem is the checked item first, then its ancestors out to the root.
        assertEquals(Arrays.asList("自有库", "哈尔滨市", "黑龙江省"), path);
    }

    @Test
    public void prepareServiceBuildsTreesWithIdsParentsAndTrailingOtherRows() {
        Device.gateway();
        // id/pid/level/value/text/clickable, "+other" for a free-input row
        assertEquals(Arrays.asList("1/0/1/01/小麦/false", "2/1/2/0101/白小麦/true", "3/1/2/0102/红小麦/true",
                "4/1/2/0103/混合小麦/true", "5/0/1/02/玉米/false"), rows(load("ebp_getAllVarietysAndLbs", null), 5));
        // The quality-check tree has only four rows, so the max of 9 keeps all four. The
        // free-input row hangs under 其他 with value 99 and empty text.
        assertEquals(Arrays.asList("1/0/1/01/以交收库检验结果为准/true", "2/0/1/02/以第三方质检机构检验结果为准/true",
                "3/0/1/99/其他/false", "4/3/2/99//true+other"), rows(load("ebp_getListQualityChecks", null), 9));
        // Rows 3 and 4 of the packing tree; here 其他 is clickable, unlike in the quality-check
        // tree.
        assertEquals(Arrays.asList("4/0/1/99/其他/true", "5/4/2/99//true+other"), rows(load("ebp_getListPackingTypes", null), 9).subList(3, 5));
        Map<String, String> variety = new HashMap<>();
        variety.put("varietyId", "0101");
        // Wares are three levels deep, with the free-input row placed after the ware under its
        // city.
        assertEquals(Arrays.asList("1/0/1/23/黑龙江省/false", "2/1/2/2301/哈尔滨市/false", "3/2/3/W230101/哈尔滨直属库/true",
                "4/2/3/99//true+other", "5/0/1/41/河南省/false"), rows(load("ebp_getAllWares", variety), 5));
        // The trade-type values 1 and 2 are the ones step 3 receives below.
        assertEquals(Arrays.asList("1/0/1/1/现货/true", "2/0/1/2/预售/true"), rows(load("local_deal_type", null), 9));
        variety.put("custNo", "C0001");
        // Contracts also take custNo; this contract's value names the PDF opened in the publish
        // test.
        assertTrue(rows(load("ebp_getListContracts", variety), 9).contains("3/0/1/HT-C0001-01/华北示例粮油年度框架合同/true"));
    }

    @Test
    public void listAdapterNeedsEveryInputRowAndUpdatesByIdKeepingAttributeIds() {
        ResourcesListItemAdapter ad = new ResourcesListItemAdapter(app);
        // Constructor arguments as the later output shows them: id, text, value, label, and so on;
        // update finds rows by the first argument.
        ad.addAll(Arrays.asList(new ListItemDto(1, null, null, "品种", 1, 1, "ebp_getAllVarietysAndLbs"),
                new ListItemDto(2, "≥790", "A0101", "容重(g/L)", 1, 2), new ListItemDto(3, null, null, "单价", 1, 2),
                new ListItemDto(4, null, null, null, 1, 3), new ListItemDto(5, null, null, "", 1, 4),
                new ListItemDto(6, null, null, "note", 1, 5), new ListItemDto(7, null, null, "label", 1, 6),
                new ListItemDto(8, "", "", "日期", 1, 7)));
        // Rows 1, 3 and 8 lack input. Rows 4 to 7 never get any, yet allInput turns true later, so
        // they are not counted.
        assertFalse(ad.allInput());
        ad.update(1, input("0101", "白小麦"));
        ad.update(3, input("2460", "2460"));
        // Row 8 still blocks: its empty text and value count as missing.
        assertFalse(ad.allInput());
        ad.update(8, input("2027-01-01", "2027-01-01"));
        assertTrue(ad.allInput());
        // This replaces row 2's text but keeps its value A0101, as the string below shows.
        ad.update(2, input("≥795", "≥795"));
        ad.update(3, input("2470", "2470"));
        // No row has id 9, and the list stays unchanged.
        ad.update(9, input("x", "x"));
        StringBuilder b = new StringBuilder();
        for (ListItemDto r : ad.getList().subList(0, 3)) b.append(r.getText()).append('/').append(r.getValue()).append(' ');
        assertEquals("白小麦/0101 ≥795/A0101 2470/2470 ", b.toString());
        // An intent without extras clears row 1's value, so allInput turns false again.
        ad.update(1, new Intent());
        assertNull(ad.getList().get(0).getValue());
        assertFalse(ad.allInput());
    }

    @Test
    public void stepThreeDateRowsFollowTradeTypeAndSaveReadsTheirIndexes() {
        Device.gateway();
        // Logging in first is what puts S0001 into the saved DTO's staffNo.
        Activity login = Device.build(new Intent(app, LoginActivity.class));
        ((EditText) login.findViewById(R.id.account)).setText("demo");
        ((EditText) login.findViewById(R.id.password)).setText("demo123");
        tap(login.findViewById(R.id.login_btn));
        assertTrue(Device.await(login::isFinishing));
        FragmentActivity stock = (FragmentActivity) Device.build(new Intent(app, ResourcesStockIndexActivity.class));
        // Step 3 is found by tag even while hidden. Results go to it directly, with the row id as
        // both request and result code.
        Fragment step3 = stock.getSupportFragmentManager().findFragmentByTag("StockStep3Fragment");
        ResourcesListItemAdapter rows = (ResourcesListItemAdapter) ((ListView) step3.getView().findViewById(R.id.listview)).getAdapter();
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
        String today = f.format(Calendar.getInstance().getTime());
        Calendar next = Calendar.getInstance();
        next.add(Calendar.MONTH, 1);

        // Presale (2) gives two date rows, 1311 and 1312, before 133.
        step3.onActivityResult(131, 131, input("2", "预售"));
        assertEquals("[131, 1311, 1312, 133]", ids(rows).subList(0, 4).toString());
        step3.onActivityResult(131, 131, input("1", "现货"));
        // Spot (1) drops 1312 and leaves the rest in order.
        assertEquals("[131, 1311, 133, 134, 135, 136, 137, 138, 139]", ids(rows).toString());
        step3.onActivityResult(133, 133, input("99", "双方共检"));
        step3.onActivityResult(134, 134, input("01", "以交收库过磅为准"));
        // treeitem is innermost first; the DTO takes 41 and 4101 from it.
        step3.onActivityResult(135, 135, input("4101", "郑州市").putExtra("treeitem", path("4101", "郑州市", "41", "河南省")));
        step3.onActivityResult(136, 136, input("99", "自有库").putExtra("treeitem", path("99", "自有库", "2301", "哈尔滨市", "23", "黑龙江省")));
        step3.onActivityResult(137, 137, input("99", "收据"));

        // Saving sets isRelease to 0. With spot trade, both delivery dates and the validate date
        // default to today.
        tap(stock.findViewById(R.id.savebtn));
        StockSaveDto dto = ((ResourcesStockIndexActivity) stock).saveDto;
        assertEquals("S0001 0 1 " + today + " " + today + " 99 双方共检 01 41 4101 23 99 自有库 99 收据 " + today,
                String.join(" ", dto.staffNo, dto.isRelease, dto.saleStyle, dto.deliverStartDate, dto.deliverEndDate, dto.qualityCheck,
                        dto.otherQualityCheck, dto.numCheck, dto.inventoryProvince, dto.inventoryCity, dto.deliverProvince,
                        dto.deliverWare, dto.otherWareDesc, dto.receiptType, dto.receiptTypeCn, dto.validate));
        // The toast after the save request shows this save is not accepted here.
        assertTrue(Device.await(() -> "保存失败".equals(ShadowToast.getTextOfLatestToast())));

        // dto still points to the object read after saving, so publishing must refill that same
        // saveDto for these checks to hold.
        step3.onActivityResult(131, 131, input("2", "预售"));
        step3.onActivityResult(134, 134, input("02", "以第三方检斤结果为准"));
        tap(stock.findViewById(R.id.publishbtn));
        // Presale with no dates entered gives today to one month later; publishing sets isRelease
        // to 1.
        assertEquals("1 2 " + today + " " + f.format(next.getTime()) + " 99 02", String.join(" ", dto.isRelease, dto.saleStyle,
                dto.deliverStartDate, dto.deliverEndDate, dto.qualityCheck, dto.numCheck));
        assertTrue(Device.await(() -> "发布失败".equals(ShadowToast.getTextOfLatestToast())));

        tap(step3.getView().findViewById(R.id.backbtnarea));
        Device.idle();
        assertFalse(stock.getSupportFragmentManager().findFragmentByTag("StockStep2Fragment").isHidden());
        // After stepping back from 3 to 2, Step 1's back button is the one that finishes the
        // screen.
        tap(stock.getSupportFragmentManager().findFragmentByTag("StockStep1Fragment").getView().findViewById(R.id.backbtn));
        assertTrue(stock.isFinishing());
    }

    /** Taps the shown tree row with this text ("" for a free-input row still empty). */
    private static void touch(Activity sel, String text) {
        ListView lv = sel.findViewById(R.id.listview);
        TreeAdapter ta = (TreeAdapter) lv.getAdapter();
        // indexOf gives -1 for missing text, and "" matches the first empty free-input row.
        int i = shown(ta).indexOf(text);
        ta.getView(i, null, lv).findViewById(R.id.line_click_item).performClick();
    }

    private static List<String> shown(TreeAdapter ta) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < ta.getCount(); i++) texts.add(ta.getItem(i).getItemText());
        return texts;
    }

    private static List<TreeItemDto> load(String service, Map<String, String> param) {
        List<List<TreeItemDto>> got = new ArrayList<>();
        new SelectDataPrepareService().doService(service, param, got::add);
        // The service delivers through a callback, so load waits for the first list to arrive.
        assertTrue(Device.await(() -> !got.isEmpty()));
        return got.get(0);
    }

    private static List<String> rows(List<TreeItemDto> items, int max) {
        List<String> out = new ArrayList<>();
        // Caps the output at max rows; the quality-check tree gives 4 rows even with max 9.
        for (TreeItemDto t : items.subList(0, Math.min(max, items.size()))) {
            out.add(t.getId() + "/" + t.getPid() + "/" + t.getLevel() + "/" + t.getItemValue() + "/" + t.getItemText() + "/"
                    + t.isClickable() + (t.isInputOther() ? "+other" : ""));
        }
        return out;
    }

    private static List<Integer> ids(ResourcesListItemAdapter rows) {
        List<Integer> ids = new ArrayList<>();
        for (ListItemDto r : rows.getList()) ids.add(r.getId());
        return ids;
    }

    private static Intent input(String value, String text) {
        return new Intent().putExtra("inputvalue", value).putExtra("inputtext", text);
    }

    /** A returned tree path, innermost first, from value/text pairs. */
    private static ArrayList<TreeItemDto> path(String... valueText) {
        ArrayList<TreeItemDto> path = new ArrayList<>();
        // Consumes the strings two at a time as value and text; an odd count throws on the last
        // pair.
        for (int i = 0; i < valueText.length; i += 2) path.add(new TreeItemDto(0, valueText[i], valueText[i + 1], valueText[i], 1, 0, true));
        return path;
    }
}
