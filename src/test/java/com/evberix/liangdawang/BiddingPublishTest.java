/*
 * Drives the resource-bidding publish flow under Robolectric: from the home tab through login into
 * the four-step form, then checks that a published target raises its session's target count in the
 * bidding deal list. The static helpers are shared with other tests. openBidding navigates to the
 * form, and fillSteps1to3 fills the first three steps through enter, which taps a row, and answer,
 * which hands back the result an input screen would return. pickPhotos and answerPicker insert
 * media-store rows and return them as ClipData, recording each file's Uri in picked so mediaUri
 * can look it up later.
 */
package com.evberix.liangdawang;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.evberix.liangdawang.activity.resources.ResourcesSuccessSaveActivity;
import com.evberix.liangdawang.activity.resources.bidding.ResourcesBiddingIndexActivity;
import com.evberix.liangdawang.adapter.resources.PicsAdapter;
import com.evberix.liangdawang.adapter.resources.ResourcesListItemAdapter;
import com.evberix.liangdawang.dto.biddingdeal.BiddingDealListItemDto;
import com.evberix.liangdawang.dto.common.TreeItemDto;
import com.evberix.liangdawang.dto.resources.ListItemDto;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import host.Device;

import static host.Device.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the picture grid decodes the picked files
public class BiddingPublishTest {

    @Test
    public void publishedBidTargetCountsInItsSession() throws IOException {
        Activity home = Device.start();
        // The count is read before publishing so that the final assertion checks an increase of
        // one, not an absolute number the server may already differ on.
        int before = targetNum(home, "小麦竞价销售专场(第二期)");
        ResourcesBiddingIndexActivity a = openBidding(home);
        fillSteps1to3(a, "100");
        // Step 4 is fragment index 3; it becomes visible only after step 3's next completes, so
        // the test waits rather than asserting at once.
        assertTrue(Device.await(() -> !a.getFragment(3).isHidden()));
        assertTrue(a.getFragment(2).isHidden());
        View step4 = a.getFragment(3).getView();
        // With a quantity of 100 and wheat deposits of 20 and 5 per ton, the first two deposits
        // come to 2000.00 and 500.00.
        assertEquals("2000.00", text(step4, R.id.bzj1_value));
        assertEquals("500.00", text(step4, R.id.bzj2_value));
        assertEquals("470000.00", text(step4, R.id.bzj3_value));

        // Turning the samples switch on shows the three sample rows; each row tap starts an input
        // screen that answer completes with a single value.
        tap(step4.findViewById(R.id.switch_btn));
        tap(step4.findViewById(R.id.line2));
        answer(a, "2030-05-01");
        tap(step4.findViewById(R.id.line3));
        answer(a, "2030-05-20");
        tap(step4.findViewById(R.id.line4));
        answer(a, "郑州直属库");

        PicsAdapter pics = pickPhotos(a, png(a, "front.png"), png(a, "back.png"));
        // Two pictures plus the add tile, which always stays in the grid, make three items.
        assertEquals(3, pics.getCount());

        tap(step4.findViewById(R.id.publishbtn));
        // A successful publish finishes the form and starts the success screen, and the toast
        // carries the server's outcome.
        assertTrue(Device.await(a::isFinishing));
        assertTrue(Device.open(a) instanceof ResourcesSuccessSaveActivity);
        assertEquals("发布成功", ShadowToast.getTextOfLatestToast());
        // targetNum opens a new deal list, so this count is loaded from the server after the
        // publish.
        assertEquals(before + 1, targetNum(home, "小麦竞价销售专场(第二期)"));
    }

    /** The targetNum that the bidding deal list, opened from the home tab, shows for the session. */
    private static int targetNum(Activity home, String session) {
        // The deal list is opened from home each time, so its rows come from a fresh request.
        tap(home.findViewById(R.id.biddingDealEnter));
        Activity deals = Device.open(home);
        ListView lv = deals.findViewById(R.id.listview);
        // The adapter count includes the footer, so more than one item means at least one session
        // row has loaded.
        assertTrue(Device.await(() -> lv.getAdapter().getCount() > 1));
        // The loop stops one short of the count to skip the footer item at the end.
        for (int i = 0; i < lv.getAdapter().getCount() - 1; i++) {
            BiddingDealListItemDto item = (BiddingDealListItemDto) lv.getAdapter().getItem(i);
            if (session.equals(item.getTitle1())) {
                // The deal list is finished before returning so it does not stay stacked over home
                // when home is used again.
                deals.finish();
                return Integer.parseInt(item.getTitle4());
            }
        }
        // A session missing from the loaded page fails the test instead of returning a misleading
        // count.
        throw new AssertionError("no session " + session);
    }

    /** Home tab → resources entry → login as demo → resources entry → bidding. */
    static ResourcesBiddingIndexActivity openBidding(Activity home) {
        // The same entry is tapped twice: first it leads to the login screen, and once logged in
        // it opens the resources main screen.
        View enter = home.findViewById(R.id.citizenResourcesEnter);
        tap(enter);
        Activity login = Device.open(home);
        ((EditText) login.findViewById(R.id.account)).setText("demo");
        ((EditText) login.findViewById(R.id.password)).setText("demo123");
        tap(login.findViewById(R.id.login_btn));
        // The login screen finishes itself only after the login is accepted, so waiting here keeps
        // the second tap from reaching login again.
        assertTrue(Device.await(login::isFinishing));
        tap(enter);
        Activity main = Device.open(home);
        tap(main.findViewById(R.id.toBidding));
        return (ResourcesBiddingIndexActivity) Device.open(main);
    }

    /** Fills steps 1-3 with white wheat, grade 2, for session BS004 and taps next on step 3. */
    static void fillSteps1to3(ResourcesBiddingIndexActivity a, String quantity) {
        // Each call names the row position, the value the form stores and the text it shows.
        enter(a, 0, 0, "0101", "白小麦");
        // Picking the variety reloads step 1's list; waiting for 13 rows with the standard in row
        // 1 keeps later positions from hitting the old list.
        assertTrue(Device.await(() -> rows(a, 0).size() == 13 && rows(a, 0).get(1).getLabel().contains("GB 1351-2008")));
        enter(a, 0, 2, "G0102", "二等");
        // The grade fills a quality figure into row 3, which confirms the reload for the grade has
        // landed before the next rows are entered.
        assertTrue(Device.await(() -> rows(a, 0).size() == 13 && "≥770".equals(rows(a, 0).get(3).getText())));
        enter(a, 0, 10, "41", "河南");
        enter(a, 0, 11, "2025", "2025年");
        enter(a, 0, 12, "02", "袋装");
        // Step 1 must be hidden after next, meaning its checks passed and step 2 is shown.
        next(a, 0);
        assertTrue(a.getFragment(0).isHidden());
        // Step 2 takes the session, price, price type and the caller's quantity; the quantity
        // feeds the deposit figures shown on step 4.
        enter(a, 1, 0, "BS004", "小麦竞价销售专场(第二期)");
        enter(a, 1, 1, "2380", "2380");
        enter(a, 1, 2, "01", "到库价");
        enter(a, 1, 3, quantity, quantity);
        next(a, 1);
        assertTrue(a.getFragment(1).isHidden());
        // The tree path is passed from the chosen node up to the root: the city row gets city then
        // province, and the depot row gets depot, city, province.
        TreeItemDto henan = new TreeItemDto(1, "41", "河南省", "41", 1, 0, false);
        TreeItemDto zhengzhou = new TreeItemDto(2, "4101", "郑州市", "4101", 2, 1, false);
        enter(a, 2, 0, "4101", "郑州市", zhengzhou, henan);
        enter(a, 2, 1, "W410101", "郑州直属库", new TreeItemDto(3, "W410101", "郑州直属库", "W410101", 3, 2, true), zhengzhou, henan);
        // The remaining step 3 rows take plain values, the last being the invoice type code with
        // its shown text.
        enter(a, 2, 2, "500", "500");
        enter(a, 2, 3, "50", "50");
        enter(a, 2, 4, "30", "30");
        enter(a, 2, 5, "1", "增值税专用发票");
        next(a, 2);
    }

    /**
     * Returns the adapter's backing list for the step's list; the fragment's view must already
     * exist, or this throws.
     */
    static List<ListItemDto> rows(ResourcesBiddingIndexActivity a, int step) {
        ListView lv = a.getFragment(step).getView().findViewById(R.id.listview);
        return ((ResourcesListItemAdapter) lv.getAdapter()).getList();
    }

    private static void next(ResourcesBiddingIndexActivity a, int step) {
        // Tapping is followed by Device.idle so that work the tap posts runs before the caller
        // asserts on the fragments.
        tap(a.getFragment(step).getView().findViewById(R.id.nextbtn));
        Device.idle();
    }

    /** Taps a row of the step's list and answers the input screen it opens. */
    private static void enter(ResourcesBiddingIndexActivity a, int step, int pos, String value, String text, TreeItemDto... path) {
        ListView lv = a.getFragment(step).getView().findViewById(R.id.listview);
        // The row view is built fresh through the adapter rather than looked up on screen, so the
        // position need not be laid out to be clicked.
        lv.getAdapter().getView(pos, null, lv).findViewById(R.id.line_click_item).performClick();
        answer(a, value, text, path);
    }

    static void answer(Activity a, String value) {
        // For simple inputs the stored value and the shown text are the same string.
        answer(a, value, value);
    }

    /** Answers the input screen started last as it does: result code = its "id" extra. */
    private static void answer(Activity a, String value, String text, TreeItemDto... path) {
        // An input screen must have been started for result before this call, or started is null
        // and the next line fails.
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        Intent data = new Intent().putExtra("inputvalue", value).putExtra("inputtext", text);
        if (path.length > 0) {
            // The tree path goes in only when one is given, as an ArrayList so the extra is
            // serializable.
            data.putExtra("treeitem", new ArrayList<>(Arrays.asList(path)));
        }
        // The result code is copied from the started intent's "id" extra, defaulting to 0, just as
        // the input screen itself answers.
        shadowOf(a).receiveResult(started.intent, started.intent.getIntExtra("id", 0), data);
        Device.idle();
    }

    /** Taps the add tile and answers the media-store picker with the files' images; waits for their upload. */
    static PicsAdapter pickPhotos(ResourcesBiddingIndexActivity a, File... files) throws IOException {
        // The count taken here already includes the add tile.
        PicsAdapter pics = (PicsAdapter) ((GridView) a.getFragment(3).getView().findViewById(R.id.gridview)).getAdapter();
        int before = pics.getCount();
        answerPicker(a, files);
        // The grid grows only after each picture's upload finishes, so waiting for one extra item
        // per file waits out all the uploads.
        assertTrue(Device.await(() -> pics.getCount() == before + files.length));
        return pics;
    }

    /** Taps the add tile and answers the media-store picker with the files' images (null: one since removed from the media store). */
    static void answerPicker(ResourcesBiddingIndexActivity a, File... files) throws IOException {
        GridView grid = a.getFragment(3).getView().findViewById(R.id.gridview);
        PicsAdapter pics = (PicsAdapter) grid.getAdapter();
        // The last grid item is the add tile; clicking its image starts the picker.
        pics.getView(pics.getCount() - 1, null, grid).findViewById(R.id.imageview).performClick();
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        // The picker must be an ACTION_PICK on the external images Uri, which is what the answer
        // below is shaped for.
        assertEquals(Intent.ACTION_PICK, started.intent.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, started.intent.getData());
        ClipData clip = null;
        for (File f : files) {
            // the image as the phone's gallery holds it: a media-store row whose file has f's bytes
            ContentValues row = new ContentValues();
            // A null file still gets a row, named gone.png, which is deleted at once so its Uri
            // names an image that no longer exists.
            row.put(MediaStore.Images.Media.DISPLAY_NAME, f == null ? "gone.png" : f.getName());
            row.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
            Uri uri = a.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
            if (f == null) {
                a.getContentResolver().delete(uri, null, null);
            } else {
                // The copy gives the media-store row the file's exact bytes, which the upload
                // tests later compare against.
                try (OutputStream out = a.getContentResolver().openOutputStream(uri)) {
                    Files.copy(f.toPath(), out);
                }
                // Only files that were actually stored are recorded, so mediaUri returns null for
                // a deleted row.
                picked.put(f, uri);
            }
            // The first Uri creates the ClipData and each later one is appended, so clip items
            // follow the order of files.
            if (clip == null) {
                clip = ClipData.newRawUri(null, uri);
            } else {
                clip.addItem(new ClipData.Item(uri));
            }
        }
        Intent data = new Intent();
        data.setClipData(clip);
        // RESULT_OK with the ClipData is how the form receives a multi-image pick.
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, data);
    }

    /**
     * Static, so entries persist across tests in the same run; File equality is by path, so a
     * later png with the same name replaces the earlier entry.
     */
    private static final Map<File, Uri> picked = new HashMap<>();

    /** The media-store Uri under which pickPhotos picked the file's image. */
    static Uri mediaUri(File f) {
        return picked.get(f);
    }

    static File png(Activity a, String name) throws IOException {
        File f = new File(a.getCacheDir(), name);
        // An 8×8 bitmap keeps files small; its red channel is the name length times 20, so
        // front.png with 9 characters gets 180.
        Bitmap b = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        // back.png and side.png both have 8 characters and so get the same colour and identical
        // bytes.
        b.eraseColor(Color.rgb(name.length() * 20, 120, 40));
        try (FileOutputStream out = new FileOutputStream(f)) {
            // PNG is lossless, so the quality argument of 100 is ignored.
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    static String text(View root, int id) {
        // The id must name a TextView under root, otherwise the cast or the null view makes this
        // throw.
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
