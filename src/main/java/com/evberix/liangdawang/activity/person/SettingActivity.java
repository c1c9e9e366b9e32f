/*
 * Settings screen with three actions: back closes it, clear cache opens the confirmation screen,
 * and logout calls LocalStorage.clearUserinfo and then closes this screen without opening any
 * other.
 */
package com.evberix.liangdawang.activity.person;

import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.evberix.liangdawang.R;
import com.evberix.liangdawang.activity.base.BaseActivity;
import com.evberix.liangdawang.util.LocalStorage;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.x;

@ContentView(R.layout.activity_setting)
public class SettingActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Binds the three @Event handlers below; they stay inert without this call.
        x.view().inject(this);

        Log.d("========","onCreate: " );
    }

    @Event(R.id.back)
    private void backAction(View view) {
        this.finish();
    }

    @Event(R.id.clearCache)
    private void clearCacheAction(View view) {
        this.gotoActivity(ClearConfirmActivity.class);
    }

    @Event(R.id.logout)
    private void logoutAction(View view) {
        Log.d("========","logoutAction: " );
        // Runs before finish, so the stored user info is already cleared when this screen goes
        // away.
        LocalStorage.clearUserinfo();
        this.finish();
    }

}
