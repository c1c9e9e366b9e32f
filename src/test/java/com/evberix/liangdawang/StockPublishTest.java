/*
 * Drives the stock-publishing flow end to end through the UI. fillForm starts the app, logs in,
 * opens the stock form and fills its three steps. The tests then publish or save, and check the
 * shop tab and the details screen. The helpers enter, type, pick and date all follow one pattern:
 * tap a row, build the activity it asked for with a result, fill it, confirm it, and feed its
 * result back to the form. The home field is set only by fillForm and read by shopList and
 * reloadShop, so those two work only after fillForm in the same test.
 */
package com.evberix.liangdawang;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.ListView;

import com.evberix.liangdawang.activity.common.TextareaInputActivity;
import com.evberix.liangdawang.activity.resources.ResourcesSuccessPublishActivity;
import com.evberix.liangdawang.activity.resources.ResourcesSuccessSaveActivity;
import com.evberix.liangdawang.activity.resources.bidding.ResourcesBiddingIndexActivity;
import com.evberix.liangdawang.activity.resources.stock.ResourcesStockIndexActivity;
import com.evberix.liangdawang.adapter.common.TreeAdapter;
import com.evberix.liangdawang.adapter.resources.ResourcesListItemAdapter;
import com.evberix.liangdawang.dto.home.ShopListItemDto;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import host.Device;

import static host.Device.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StockPublishTest {

    /**
     * Set by fillForm; read by shopList and reloadShop.
     */
    Activity home;

    @Test
    public void publishedStockShowsInTheShopWithTheEnteredValues() {
        FragmentActivity stock = fillForm("2460");
        tap(stock.findViewById(R.id.publishbtn));
        // The form is not finished at the moment of the tap, so the test waits on Device.await
        // before checking the toast and the next screen.
        assertTrue(Device.await(stock::isFinishing));
        assertEquals("发布成功", ShadowToast.getTextOfLatestToast());
        assertTrue(Device.open(stock) instanceof ResourcesSuccessPublishActivity);

        // reloadShop returns the first row in default order, so the stock just published should be
        // that row.
        ShopListItemDto row = reloadShop();
        // Joined into one string so a failure shows all three fields; the year and variety come
        // from step 1, and the price is the one passed to fillForm.
        assertEquals("白小麦 2025年 2460", row.getVarietyName() + " " + row.getYear() + " " + row.getListPrice());

        ((ListView) shopList()).performItemClick(null, 0, 0);
        Activity details = Device.open(home);
        // Details arrive after the screen opens, so the test waits for the price text before
        // reading the other texts.
        assertTrue(Device.await(() -> Device.visibleTexts(details).contains("¥2460")));
        // The expected delivery range runs from today to today plus 20 days, formatted yyyy/MM/dd
        // and joined with "-". This matches date(20) entered for 起止结束日 in step 3.
        SimpleDateFormat f = new SimpleDateFormat("yyyy/MM/dd");
        Calendar end = Calendar.getInstance();
        end.add(Calendar.DAY_OF_MONTH, 20);
        List<String> texts = Device.visibleTexts(details);
        // Each value entered in fillForm must show on the details screen; 黑龙江省哈尔滨直属库 is the
        // province and ware picked for 交收地, shown without the city.
        for (String s : new String[]{"白小麦", "二等", "2025年", "编织袋", "黑龙江", "容重(g/L)", "≥795", "不完善粒(%)", "≤6.0",
                "麦粒饱满", "HB-T-001", "预售", "以第三方质检机构检验结果为准", "双方共同过磅",
                "增值税普通发票", "黑龙江省哈尔滨直属库", f.format(Calendar.getInstance().getTime()) + "-" + f.format(end.getTime())}) {
            // The message lists every visible text, so a mismatch can be read straight from the
            // failure.
            assertTrue(s + " in " + texts, texts.contains(s));
        }
        tap(details.findViewById(R.id.viewMore));
        // viewMore asks for a document path ending in the picked contract's value,
        // HT-C0001-01.pdf.
        assertTrue(shadowOf(details).getNextStartedActivity().getStringExtra("path").endsWith("/HT-C0001-01.pdf"));
    }

    @Test
    public void recreatedPublishScreensTakeBackTheirStepsWithOnlyTheFirstShown() {
        Device.start();
        for (Class<? extends FragmentActivity> screen : List.of(ResourcesStockIndexActivity.class, ResourcesBiddingIndexActivity.class)) {
            ActivityController<? extends FragmentActivity> c = Robolectric.buildActivity(screen).setup();
            Device.idle();
            List<Fragment> steps = c.recreate().get().getSupportFragmentManager().getFragments();
            // The stock screen has three steps and the bidding screen has four.
            int count = screen == ResourcesStockIndexActivity.class ? 3 : 4;
            assertEquals(count, steps.size());
            // Exactly one step is visible, and the next line requires it to be the first one.
            assertEquals(1, steps.stream().filter(f -> !f.isHidden()).count());
            assertTrue(steps.get(0).getClass().getSimpleName().endsWith("Step1Fragment") && !steps.get(0).isHidden());
        }
    }

    @Test
    public void savedDraftOpensTheSaveScreenAndStaysOutOfTheShop() {
        // A different price from the published test, so the draft can be told apart in the shop.
        FragmentActivity stock = fillForm("2777");
        tap(stock.findViewById(R.id.savebtn));
        assertTrue(Device.await(stock::isFinishing));
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        assertTrue(Device.open(stock) instanceof ResourcesSuccessSaveActivity);
        // Only the first shop row is checked: a saved draft must not appear at the top of the
        // default order.
        assertNotEquals("2777", reloadShop().getListPrice());
    }

    /** From the start through login to the stock form, then steps 1 to 3 filled as a user does. */
    private FragmentActivity fillForm(String price) {
        home = Device.start();
        // The first tap on citizenResourcesEnter leads to login; after login finishes, the same
        // tap opens the resources screen.
        tap(home.findViewById(R.id.citizenResourcesEnter));
        Activity login = Device.open(home);
        ((EditText) login.findViewById(R.id.account)).setText("demo");
        ((EditText) login.findViewById(R.id.password)).setText("demo123");
        tap(login.findViewById(R.id.login_btn));
        // The second tap must come only after login has finished.
        assertTrue(Device.await(login::isFinishing));
        tap(home.findViewById(R.id.citizenResourcesEnter));
        Activity main = Device.open(home);
        tap(main.findViewById(R.id.toStock));
        FragmentActivity stock = (FragmentActivity) Device.open(main);

        ResourcesListItemAdapter step1 = rows(stock, 1);
        // The next button sits at alpha 0.12 while step-1 rows are incomplete, and at 1 once every
        // row is filled (see the check after the last step-1 entry).
        assertEquals(0.12f, stock.findViewById(R.id.nextbtn).getAlpha(), 0.001);
        enter(stock, 1, "品种", pick("小麦", "白小麦"));
        // Picking a variety reloads step 1. The test waits for 13 rows, a label naming the
        // standard on row 1, and the default ≥790 on row 3.
        assertTrue(Device.await(() -> step1.getList().size() == 13 && step1.getList().get(1).getLabel().contains("GB 1351-2008")
                && "≥790".equals(step1.getList().get(3).getText())));
        // The grade choice changes row 3's default to ≥770; the next entry then overwrites it with
        // a typed ≥795.
        enter(stock, 1, "请选择国标等级", pick("二等"));
        assertTrue(Device.await(() -> "≥770".equals(step1.getList().get(3).getText())));
        enter(stock, 1, "容重(g/L)", type("≥795"));
        // A null label works because enter compares labels with Objects.equals.
        enter(stock, 1, null, type("麦粒饱满"));
        enter(stock, 1, "产地", pick("黑龙江"));
        enter(stock, 1, "年份", pick("2025年"));
        // The "=" prefix makes pick type 编织袋 into the free-input dialog under 其他.
        enter(stock, 1, "包装类型", pick("其他", "=编织袋"));
        assertEquals(1f, stock.findViewById(R.id.nextbtn).getAlpha(), 0.001);
        tap(stock.findViewById(R.id.nextbtn));
        // Idle lets step 2 show before its rows are read.
        Device.idle();

        enter(stock, 2, "单价", type(price));
        enter(stock, 2, "价格类型", pick("到库价"));
        enter(stock, 2, "挂单总量", type("500"));
        enter(stock, 2, "最小成交量", type("50"));
        enter(stock, 2, "短溢装", type("5"));
        enter(stock, 2, "交易合同", pick("华北示例粮油年度框架合同"));
        enter(stock, 2, "企业内部合同号", type("HB-T-001"));
        // Scoped to the step-2 fragment's view, so the tap reaches that step's nextbtn.
        tap(fragmentView(stock, 2).findViewById(R.id.nextbtn));
        Device.idle();

        enter(stock, 3, "交易类型", pick("预售"));
        enter(stock, 3, "起止结束日", date(20));
        enter(stock, 3, "质量验收方式", pick("以第三方质检机构检验结果为准"));
        enter(stock, 3, "数量验收方式", pick("其他", "=双方共同过磅"));
        enter(stock, 3, "库存地", pick("河南省", "郑州市"));
        enter(stock, 3, "交收地", pick("黑龙江省", "哈尔滨市", "哈尔滨直属库"));
        enter(stock, 3, "增值税发票类型", pick("增值税普通发票"));
        enter(stock, 3, "挂单信息失效日期", date(30));
        // Step 3 reports completeness through nextbtnarea; at alpha 1 the form is ready for
        // publish or save.
        assertEquals(1f, stock.findViewById(R.id.nextbtnarea).getAlpha(), 0.001);
        return stock;
    }


    private static android.view.View fragmentView(FragmentActivity a, int step) {
        // Tags follow "StockStep" + step + "Fragment"; an unknown step returns no fragment, and
        // getView then throws.
        return a.getSupportFragmentManager().findFragmentByTag("StockStep" + step + "Fragment").getView();
    }

    private static ResourcesListItemAdapter rows(FragmentActivity a, int step) {
        return (ResourcesListItemAdapter) ((ListView) fragmentView(a, step).findViewById(R.id.listview)).getAdapter();
    }

    /** Taps the row with this label, fills the input screen it opens, confirms, and hands the result back. */
    private static void enter(FragmentActivity a, int step, String label, Consumer<Activity> fill) {
        ResourcesListItemAdapter ad = rows(a, step);
        int i = 0;
        while (!Objects.equals(label, ad.getList().get(i).getLabel())) i++;
        // The row view is built fresh through the adapter and its click item is tapped; that
        // starts the input screen for a result.
        ad.getView(i, null, (ListView) fragmentView(a, step).findViewById(R.id.listview)).findViewById(R.id.line_click_item).performClick();
        ShadowActivity.IntentForResult req = shadowOf(a).getNextStartedActivityForResult();
        // The input screen is built from the exact intent the form started, so it sees the same
        // extras.
        Activity in = Device.build(req.intent);
        fill.accept(in);
        // top_right_btn confirms the input; the screen must finish, or no result exists to hand
        // back.
        tap(in.findViewById(R.id.top_right_btn));
        assertTrue(in.isFinishing());
        // Delivers the input screen's result code and data to the form, as the system would on
        // return.
        shadowOf(a).receiveResult(req.intent, shadowOf(in).getResultCode(), shadowOf(in).getResultIntent());
        Device.idle();
    }

    private static Consumer<Activity> type(String text) {
        // Textarea inputs use input_textarea_value; every other input screen uses
        // input_text_value.
        return in -> ((EditText) in.findViewById(in instanceof TextareaInputActivity ? R.id.input_textarea_value : R.id.input_text_value)).setText(text);
    }

    /** Taps the tree rows by text; "=text" taps the free-input row and types text in its dialog. */
    static Consumer<Activity> pick(String... path) {
        return in -> {
            ListView lv = in.findViewById(R.id.listview);
            TreeAdapter ta = (TreeAdapter) lv.getAdapter();
            // The tree fills in after the screen opens, so the test waits for at least one item.
            assertTrue(Device.await(() -> ta.getCount() > 0));
            for (String p : path) {
                int i = 0;
                while (p.startsWith("=") ? !ta.getItem(i).isInputOther() : !p.equals(ta.getItem(i).getItemText())) i++;
                ta.getView(i, null, lv).findViewById(R.id.line_click_item).performClick();
                if (p.startsWith("=")) {
                    AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
                    ((EditText) shadowOf(d).getView()).setText(p.substring(1));
                    d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                    Device.idle();
                }
            }
        };
    }

    /** Picks today plus days in the date dialog. */
    private static Consumer<Activity> date(int days) {
        return in -> {
            tap(in.findViewById(R.id.dateinput));
            Calendar c = Calendar.getInstance();
            c.add(Calendar.DAY_OF_MONTH, days);
            DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
            // Calendar.MONTH is zero-based, as is updateDate's month argument, so the value passes
            // through unchanged.
            d.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
            d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Device.idle();
        };
    }

    private ListView shopList() {
        // The shop list lives in the FragmentShop fragment inside home.
        return (ListView) ((FragmentActivity) home).getSupportFragmentManager().findFragmentByTag("FragmentShop").getView().findViewById(R.id.listview);
    }

    /** The shop tab, reloaded in its default order (newest first); returns its first row. */
    private ShopListItemDto reloadShop() {
        // Switches to the shop tab; tapping sort_text_default then reloads the list in default
        // order.
        home.findViewById(R.id.tabbar_btn2).performClick();
        tap(home.findViewById(R.id.sort_text_default));
        ListView lv = shopList();
        // The wait needs more than one row, so a shop holding only the new entry would time out
        // here.
        assertTrue(Device.await(() -> lv.getAdapter().getCount() > 1));
        return (ShopListItemDto) lv.getAdapter().getItem(0);
    }
}
