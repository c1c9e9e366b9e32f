/*
 * Checks step 4 rules of the bidding form: deposit rounding, the samples switch holding back save
 * and publish, the order of picked pictures and how their upload paths form the attrUrl, and a
 * picked picture that has left the media store. Navigation, form filling and picking come from
 * BiddingPublishTest's helpers. step4 brings a freshly opened form to step 4 with a quantity of
 * 100, and each test then works on that form's fourth fragment.
 */
package com.evberix.liangdawang;

import android.view.View;
import android.widget.GridView;

import com.evberix.liangdawang.activity.resources.ResourcesSuccessSaveActivity;
import com.evberix.liangdawang.activity.resources.bidding.ResourcesBiddingIndexActivity;
import com.evberix.liangdawang.adapter.resources.PicsAdapter;
import com.evberix.liangdawang.consts.Consts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import host.Device;

import static com.evberix.liangdawang.BiddingPublishTest.answer;
import static com.evberix.liangdawang.BiddingPublishTest.answerPicker;
import static com.evberix.liangdawang.BiddingPublishTest.fillSteps1to3;
import static com.evberix.liangdawang.BiddingPublishTest.mediaUri;
import static com.evberix.liangdawang.BiddingPublishTest.openBidding;
import static com.evberix.liangdawang.BiddingPublishTest.pickPhotos;
import static com.evberix.liangdawang.BiddingPublishTest.png;
import static host.Device.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the picture grid decodes the picked files
public class BiddingRulesTest {

    @Test
    public void depositsNeedingMoreThanTwoDecimalsAreRoundedHalfUpOnStep4() {
        ResourcesBiddingIndexActivity a = openBidding(Device.start());
        // wheat's deposits are 20 and 5 per ton: 20 × 100.001 = 2000.02, 5 × 100.001 = 500.005
        fillSteps1to3(a, "100.001");
        assertTrue(Device.await(() -> !a.getFragment(3).isHidden()));
        assertTrue(a.getFragment(2).isHidden());
        View step4 = a.getFragment(3).getView();
        // 2000.02 needs no rounding, so it shows as computed.
        assertEquals("2000.02", BiddingPublishTest.text(step4, R.id.bzj1_value));
        // 500.005 has a third decimal of 5, which rounds half up to 500.01.
        assertEquals("500.01", BiddingPublishTest.text(step4, R.id.bzj2_value));
        // No toast means the three-decimal quantity passed the earlier steps without an error
        // message.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void samplesSwitchHoldsSaveAndPublishUntilTheSampleRowsAreFilled() {
        ResourcesBiddingIndexActivity a = step4();
        View step4 = a.getFragment(3).getView();
        View buttons = step4.findViewById(R.id.nextbtnarea);
        // With the switch off the sample rows are hidden and the buttons area is fully opaque,
        // meaning save and publish act normally.
        assertEquals(View.GONE, step4.findViewById(R.id.line2).getVisibility());
        assertEquals(1f, buttons.getAlpha(), 0f);

        tap(step4.findViewById(R.id.switch_btn));
        for (int id : new int[]{R.id.line2, R.id.line3, R.id.line4}) {
            assertEquals(View.VISIBLE, step4.findViewById(id).getVisibility());
        }
        // An alpha of 0.12 marks the buttons as held while any sample row is empty.
        assertEquals(0.12f, buttons.getAlpha(), 0f);
        tap(step4.findViewById(R.id.line2));
        answer(a, "2030-05-01");
        tap(step4.findViewById(R.id.line3));
        answer(a, "2030-05-20");
        assertEquals(0.12f, buttons.getAlpha(), 0f);
        tap(step4.findViewById(R.id.publishbtn));
        tap(step4.findViewById(R.id.savebtn));
        // With the third sample row still empty, neither publish nor save set isSubmit, which
        // stays an empty string; a real save sets it to "false".
        assertEquals("", a.saveDto.isSubmit);
        tap(step4.findViewById(R.id.line4));
        answer(a, "郑州直属库");
        // Filling the last sample row brings the buttons back to full opacity.
        assertEquals(1f, buttons.getAlpha(), 0f);

        tap(step4.findViewById(R.id.switch_btn));
        // Turning the switch off hides the rows again and releases the buttons.
        assertEquals(View.GONE, step4.findViewById(R.id.line2).getVisibility());
        assertEquals(1f, buttons.getAlpha(), 0f);
    }

    @Test
    public void picturesGoBeforeTheAddTileAndTheirPathsMakeTheAttrUrl() throws IOException {
        ResourcesBiddingIndexActivity a = step4();
        File front = png(a, "front.png"), back = png(a, "back.png"), side = png(a, "side.png");
        PicsAdapter pics = pickPhotos(a, front, back);
        // each picture goes in at the head, so the add tile stays last
        assertEquals(mediaUri(back), pics.getList().get(0).getUri());
        assertEquals(mediaUri(front), pics.getList().get(1).getUri());
        assertEquals(Consts.LIST_ITEM_PIC_TYPE_ADD_BTN, pics.getList().get(2).getType());
        // The paths are read now, while front and back sit at known positions before more pictures
        // push them down.
        String frontPath = pics.getList().get(1).getPath(), backPath = pics.getList().get(0).getPath();
        // each keeps the path its own file was uploaded to
        assertArrayEquals(Files.readAllBytes(front.toPath()), fetch(frontPath));
        assertArrayEquals(Files.readAllBytes(back.toPath()), fetch(backPath));

        pickPhotos(a, side);
        // After side is picked the grid holds side, back, front and the add tile, in that order.
        assertEquals(mediaUri(side), pics.getList().get(0).getUri());
        assertEquals(4, pics.getCount());
        GridView grid = a.getFragment(3).getView().findViewById(R.id.gridview);
        // Deleting position 1 removes back, leaving side, front and the add tile.
        pics.getView(1, null, grid).findViewById(R.id.delete_btn).performClick();
        assertEquals(3, pics.getCount());
        String sidePath = pics.getList().get(0).getPath();

        tap(a.getFragment(3).getView().findViewById(R.id.savebtn));
        // Saving, not publishing, sets isSubmit to "false".
        assertEquals("false", a.saveDto.isSubmit);
        // attrUrl is the Base64 of the upload paths in grid order, joined by commas, with the add
        // tile left out: side first, then front.
        assertEquals(sidePath + "," + frontPath, new String(Base64.getDecoder().decode(a.saveDto.attrUrl), StandardCharsets.UTF_8));
        assertTrue(Device.await(a::isFinishing));
        assertTrue(Device.open(a) instanceof ResourcesSuccessSaveActivity);
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPictureGoneFromTheMediaStoreIsLeftOutAndTheOtherKeepsItsOwnUpload() throws IOException {
        ResourcesBiddingIndexActivity a = step4();
        File front = png(a, "front.png");
        PicsAdapter pics = (PicsAdapter) ((GridView) a.getFragment(3).getView().findViewById(R.id.gridview)).getAdapter();
        // The picker answers with a deleted media-store row first and front second.
        answerPicker(a, null, front);
        // Two items are front plus the add tile, so the missing picture added nothing.
        assertTrue(Device.await(() -> pics.getCount() == 2));
        // No toast means the missing picture was skipped without an error shown.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(mediaUri(front), pics.getList().get(0).getUri());
        // front still maps to its own upload, not one shifted by the skipped entry.
        assertArrayEquals(Files.readAllBytes(front.toPath()), fetch(pics.getList().get(0).getPath()));
    }

    private static byte[] fetch(String url) throws IOException {
        // The stored path must be a full URL, since it is opened directly to read back the
        // uploaded bytes.
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    private static ResourcesBiddingIndexActivity step4() {
        // Each test gets a new home and form, so pictures from one test never appear in another's
        // grid.
        ResourcesBiddingIndexActivity a = openBidding(Device.start());
        fillSteps1to3(a, "100");
        assertTrue(Device.await(() -> !a.getFragment(3).isHidden()));
        return a;
    }
}
