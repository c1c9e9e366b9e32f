package com.evberix.liangdawang.activity.person;

import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.evberix.liangdawang.R;
import com.evberix.liangdawang.activity.base.BaseActivity;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.x;

/**
 * Confirmation screen; both buttons only close it and clear nothing themselves.
 */
@ContentView(R.layout.activity_clear_confirm)
public class ClearConfirmActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate so the layout from @ContentView is set and the @Event handlers
        // are bound to its views.
        x.view().inject(this);
    }

    @Event(R.id.clearOk)
    private void clearOkAction(View view) {
        Log.d("-=-=-=-=-=-=-=-=-=-=-", "clearOkAction: ");
        this.finish();
    }

    @Event(R.id.clearCancel)
    private void clearCancelAction(View view) {
        Log.d("====--==--", "clearCancelAction: ");
        this.finish();
    }

}
