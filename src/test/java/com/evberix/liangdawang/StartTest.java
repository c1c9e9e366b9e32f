/*
 * Checks start-up under Robolectric through the host Device helper. With permissions granted, the
 * splash finishes and opens the home screen, whose tab bar has three buttons with the first one
 * checked. A recreated home screen gets back its three fragments with only the first visible. With
 * permissions refused, the splash finishes, shows a toast and starts nothing.
 */
package com.evberix.liangdawang;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.widget.RadioGroup;

import com.evberix.liangdawang.activity.SplashActivity;
import com.evberix.liangdawang.activity.home.HomeActivity;
import com.evberix.liangdawang.fragment.home.FragmentHome;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.stream.Collectors;

import host.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void grantedPermissionsLeadFromSplashToHomeWithThreeTabs() {
        Activity splash = Device.launch(true);
        assertTrue(splash instanceof SplashActivity);
        assertTrue(splash.isFinishing());
        Activity home = Device.open(splash);
        assertTrue(home instanceof HomeActivity);
        // Checked after Device.open, so no further start may be left queued on the splash.
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertEquals(3, ((RadioGroup) home.findViewById(R.id.tabbar)).getChildCount());
        assertEquals(R.id.tabbar_btn1, ((RadioGroup) home.findViewById(R.id.tabbar)).getCheckedRadioButtonId());
    }

    @Test
    public void recreatedHomeTakesBackItsThreeTabsWithOnlyTheFirstShown() {
        Device.gateway();
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        Device.idle();
        // recreate() rebuilds the activity, so this list is what the new instance restores, not
        // the fragments the first instance added.
        List<Fragment> tabs = home.recreate().get().getSupportFragmentManager().getFragments();
        assertEquals(3, tabs.size());
        // Hidden flags in fragment-manager order: only the first tab is visible after recreation.
        assertEquals(List.of(false, true, true), tabs.stream().map(Fragment::isHidden).collect(Collectors.toList()));
        assertTrue(tabs.get(0) instanceof FragmentHome);
    }

    @Test
    public void refusedPermissionsCloseTheSplash() {
        Activity splash = Device.launch(false);
        assertTrue(splash.isFinishing());
        assertEquals("Permissions Denied!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }
}
