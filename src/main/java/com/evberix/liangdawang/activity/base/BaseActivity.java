/*
 * Helpers for starting another screen; each forwards only the first bundle given as extras, and
 * any later bundles are ignored.
 */
package com.evberix.liangdawang.activity.base;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * 基础Activity
 */
public class BaseActivity extends FragmentActivity {

    /**
     * 页面跳转
     */
    protected void gotoActivity(Class clazz, Bundle ...bundles) {
        Intent i = new Intent(this, clazz);
        if (bundles.length>0) {
            i.putExtras(bundles[0]);
        }
        startActivity(i);
    }

    /**
     * 当前页销毁跳转
     */
    protected void replaceActivity(Class clazz, Bundle ...bundles) {
        Intent i = new Intent(this, clazz);
        if (bundles.length>0) {
            i.putExtras(bundles[0]);
        }
        startActivity(i);
        // Finishing after the start takes the current screen off the back stack, so Back from the
        // new screen skips it.
        finish();
    }
}
