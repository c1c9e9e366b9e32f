/*
 * Tests home-screen display rules by handing JSON straight to the answer callbacks that
 * FragmentHome registers, and tests two utilities directly. home waits until the gateway's own
 * answers are on screen so they cannot overwrite the injected ones. answer finds a callback by
 * reflection: it walks the fragment's numbered anonymous classes $1, $2 and onward, builds the
 * first one whose enclosing method has the given name, and calls it with the data. line and item
 * build the price JSON these answers parse.
 */
package com.evberix.liangdawang;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.evberix.liangdawang.dto.biddingdeal.BiddingDealListItemDto;
import com.evberix.liangdawang.util.BitmapUtils;
import com.evberix.liangdawang.util.HttpUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Constructor;
import java.util.Arrays;

import host.Device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class HomeRulesTest {

    /**
     * Rises are red, falls green and "持平" grey, as the price index tests assert.
     */
    private static final int RED = Color.rgb(0xFE, 0x27, 0x00), GREEN = Color.rgb(0x13, 0xAE, 0x67), GREY = Color.rgb(0x80, 0x80, 0x80);

    /** The home screen once the gateway's own answers are shown, so none can land after ours. */
    private static Activity home() {
        final Activity home = Device.start();
        // One field from each of the two home answers must be filled before the home screen is
        // treated as settled.
        assertTrue(Device.await(() -> text(home, R.id.index_line3_item2_price).length() > 0 && text(home, R.id.summury_value3).length() > 0));
        return home;
    }

    /** Hands data to the answer callback that FragmentHome's method registers, as HttpUtils would. */
    private static void answer(Activity home, String method, String data) throws Exception {
        answer(((FragmentActivity) home).getSupportFragmentManager().findFragmentByTag("FragmentHome"), method, data);
    }

    /** Hands data to the answer callback that the fragment's method registers, as HttpUtils would. */
    static void answer(Fragment fragment, String method, String data) throws Exception {
        // The loop has no bound; if no anonymous class matches the method, Class.forName
        // eventually throws ClassNotFoundException and the test fails.
        for (int i = 1; ; i++) {
            Class<?> c = Class.forName(fragment.getClass().getName() + "$" + i);
            if (c.getEnclosingMethod() != null && c.getEnclosingMethod().getName().equals(method)) {
                // An anonymous class declared in an instance method takes the enclosing instance
                // as its constructor argument, which is why it is built with the fragment.
                Constructor<?> k = c.getDeclaredConstructors()[0];
                k.setAccessible(true);
                ((HttpUtils.SepCallback) k.newInstance(fragment)).callback(data);
                return;
            }
        }
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static int color(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getCurrentTextColor();
    }

    private static String line(String... items) {
        // Called with no items, this yields an empty priceInfoBOs array, which leaves that line
        // without data.
        return "{\"priceInfoBOs\":[" + String.join(",", items) + "]}";
    }

    private static String item(String name, String price, String diff) {
        // Price and diff are sent as JSON strings, not numbers, so the screen's parsing of text is
        // what is tested.
        return "{\"priceCategory\":\"" + name + "\",\"currentPrice\":\"" + price + "\",\"priceDiff\":\"" + diff + "\"}";
    }

    @Test
    public void priceIndexColoursAndSignsAndANonNumericDiffBlanksEverySlot() throws Exception {
        Activity home = home();
        // The price line has a rise and a fall, the logistics line one padded "持平", and the
        // inventory line nothing.
        answer(home, "initPriceStock", "{\"priceLineChartBO\":" + line(item("A", "100", "12.5"), item("B", "200", "-3"))
                + ",\"logisticsLineChartBO\":" + line(item("C", "300", " 持平 ")) + ",\"inventoryLineChartBO\":" + line() + "}");
        // A positive diff gains a plus sign, while a negative one keeps its own minus.
        assertEquals("+12.5", text(home, R.id.index_line1_item1_price_diff));
        assertEquals(RED, color(home, R.id.index_line1_item1_price));
        assertEquals(RED, color(home, R.id.index_line1_item1_price_diff));
        assertEquals("-3", text(home, R.id.index_line1_item2_price_diff));
        assertEquals(GREEN, color(home, R.id.index_line1_item2_price));
        assertEquals(GREEN, color(home, R.id.index_line1_item2_price_diff));
        // The padding around "持平" is trimmed before display.
        assertEquals("持平", text(home, R.id.index_line2_item1_price_diff));
        assertEquals(GREY, color(home, R.id.index_line2_item1_price));
        assertEquals(GREY, color(home, R.id.index_line2_item1_price_diff));
        assertEquals("C", text(home, R.id.index_line2_item1_address));
        assertEquals("300", text(home, R.id.index_line2_item1_price));

        // a diff that is neither "持平" nor a number blanks the slots already filled by this answer too
        answer(home, "initPriceStock", "{\"priceLineChartBO\":" + line(item("A", "100", "12.5"), item("B", "200", "-3"))
                + ",\"logisticsLineChartBO\":" + line() + ",\"inventoryLineChartBO\":" + line(item("D", "400", "n/a")) + "}");
        // Every slot ends blank, including the price line filled earlier in this same answer,
        // because the inventory diff "n/a" is neither a number nor "持平".
        for (int id : new int[]{R.id.index_line1_item1_address, R.id.index_line1_item1_price, R.id.index_line1_item1_price_diff,
                R.id.index_line1_item2_price_diff, R.id.index_line2_item1_address, R.id.index_line2_item1_price_diff,
                R.id.index_line3_item1_address, R.id.index_line3_item1_price, R.id.index_line3_item2_price_diff}) {
            assertEquals("", text(home, id));
        }
    }

    @Test
    public void signFiguresStopAtAMissingKey() throws Exception {
        Activity home = home();
        // The second key is absent, so today's figure shows 0, and the member count shows 0 as
        // well even though menbersNum is 7.
        answer(home, "initSummury", "{\"yesterDaySign\":5,\"menbersNum\":7}");
        assertEquals("昨日应约5吨", text(home, R.id.summury_value1));
        assertEquals("今日应约0吨", text(home, R.id.summury_value2));
        assertEquals("注册用户0人", text(home, R.id.summury_value3));
    }

    @Test
    public void displayTitle3ShowsSecondsAsDaysHoursMinutesSeconds() {
        BiddingDealListItemDto dto = new BiddingDealListItemDto();
        // 3725 is 1×3600 + 2×60 + 5, and 90061 is 86400 + 3600 + 60 + 1, so the day part appears
        // only from one day up; empty or null shows "--" and a non-integer is shown unchanged.
        String[][] cases = {{"3725", "1时2分5秒"}, {"90061", "1天1时1分1秒"}, {"", "--"}, {null, "--"}, {"1.5", "1.5"}};
        for (String[] c : cases) {
            dto.setTitle3(c[0]);
            assertEquals(c[0], c[1], dto.getDisplayTitle3());
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void bitmapBecomesPngBytes() {
        Bitmap icon = BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(), R.mipmap.ic_launcher);
        int w = icon.getWidth(), h = icon.getHeight();
        byte[] png = BitmapUtils.bmpToByteArray(icon, true);
        // The first eight bytes must be the standard PNG signature.
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'}, Arrays.copyOf(png, 8));
        Bitmap back = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(w, back.getWidth());
        assertEquals(h, back.getHeight());
        // Decoding gives back the original size, and passing true recycles the source bitmap.
        assertTrue(icon.isRecycled());
    }
}
