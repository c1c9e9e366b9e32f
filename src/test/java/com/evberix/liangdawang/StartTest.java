package com.evberix.liangdawang;

import android.app.Activity;
import android.widget.RadioGroup;

import com.evberix.liangdawang.activity.SplashActivity;
import com.evberix.liangdawang.activity.home.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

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
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertEquals(3, ((RadioGroup) home.findViewById(R.id.tabbar)).getChildCount());
        assertEquals(R.id.tabbar_btn1, ((RadioGroup) home.findViewById(R.id.tabbar)).getCheckedRadioButtonId());
    }

    @Test
    public void refusedPermissionsCloseTheSplash() {
        Activity splash = Device.launch(false);
        assertTrue(splash.isFinishing());
        assertEquals("Permissions Denied!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }
}
