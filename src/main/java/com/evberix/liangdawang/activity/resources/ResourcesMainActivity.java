/*
 * Menu for the resources section: back closes it, and the two buttons open the bidding form and
 * the stock form through BaseActivity's gotoActivity, each new form starting with freshly created
 * step fragments and an empty save object.
 */
package com.evberix.liangdawang.activity.resources;

import android.os.Bundle;
import android.view.View;

import com.evberix.liangdawang.R;
import com.evberix.liangdawang.activity.base.BaseActivity;
import com.evberix.liangdawang.activity.resources.bidding.ResourcesBiddingIndexActivity;
import com.evberix.liangdawang.activity.resources.stock.ResourcesStockIndexActivity;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.x;

@ContentView(R.layout.activity_resources_main)
public class ResourcesMainActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Required for the @Event bindings; without it no button on this screen reacts.
        x.view().inject(this);
    }

    @Event(R.id.back)
    private void backAction(View view) {
        this.finish();
    }

    @Event(R.id.toBidding)
    private void toBiddingAction(View view) {
        this.gotoActivity(ResourcesBiddingIndexActivity.class);
    }

    @Event(R.id.toStock)
    private void toStockAction(View view) {
        this.gotoActivity(ResourcesStockIndexActivity.class);
    }

}
