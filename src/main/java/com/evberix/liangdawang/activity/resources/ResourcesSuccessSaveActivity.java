/*
 * Layout-only screen with one wired action: the back button finishes it.
 */
package com.evberix.liangdawang.activity.resources;

import android.os.Bundle;
import android.view.View;

import com.evberix.liangdawang.R;
import com.evberix.liangdawang.activity.base.BaseActivity;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.x;

@ContentView(R.layout.activity_resources_success_save)
public class ResourcesSuccessSaveActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applies the @ContentView layout and attaches backAction to the back button.
        x.view().inject(this);
    }

    @Event(R.id.back)
    private void backAction(View view) {
        this.finish();
    }

}
