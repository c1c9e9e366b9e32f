/*
 * Three-step counterpart of the bidding host: the step fragments share R.id.main_page_content,
 * tabs keeps them as steps 1 to 3 at indexes 0 to 2, and switchTab shows one while hiding the
 * rest. The public saveDto is the single object kept for the whole flow and can be reached by any
 * code holding this activity.
 */
package com.evberix.liangdawang.activity.resources.stock;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.evberix.liangdawang.R;
import com.evberix.liangdawang.activity.base.BaseActivity;
import com.evberix.liangdawang.dto.resources.stock.StockSaveDto;
import com.evberix.liangdawang.fragment.resources.stock.StockStep1Fragment;
import com.evberix.liangdawang.fragment.resources.stock.StockStep2Fragment;
import com.evberix.liangdawang.fragment.resources.stock.StockStep3Fragment;

import java.util.ArrayList;
import java.util.List;

import org.xutils.view.annotation.ContentView;
import org.xutils.x;

@ContentView(R.layout.activity_resources_stock_index)
public class ResourcesStockIndexActivity extends BaseActivity {

    /**
     * Only onCreate adds to it, always three items in step order.
     */
    List<Fragment> tabs = new ArrayList<>();

    /**
     * A new empty dto is made each time the activity instance is created, recreation included.
     */
    public StockSaveDto saveDto = new StockSaveDto();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        x.view().inject(this);

        // A recreated activity gets its steps back from the fragment manager and adds none again.
        StockStep1Fragment step1 = (StockStep1Fragment) getSupportFragmentManager().findFragmentByTag("StockStep1Fragment");
        // Null unless the fragment manager restored a fragment under this tag.
        if (step1 == null) {
            step1 = new StockStep1Fragment();
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.main_page_content, step1, "StockStep1Fragment")
                    .commit();
        }
        this.tabs.add(step1);

        StockStep2Fragment step2 = (StockStep2Fragment) getSupportFragmentManager().findFragmentByTag("StockStep2Fragment");
        if (step2 == null) {
            step2 = new StockStep2Fragment();
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.main_page_content, step2, "StockStep2Fragment")
                    .commit();
        }
        this.tabs.add(step2);

        StockStep3Fragment step3 = (StockStep3Fragment) getSupportFragmentManager().findFragmentByTag("StockStep3Fragment");
        if (step3 == null) {
            step3 = new StockStep3Fragment();
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.main_page_content, step3, "StockStep3Fragment")
                    .commit();
        }
        this.tabs.add(step3);

        // Shows step 1 on every creation; after recreation the step shown before is not brought
        // back by this code.
        this.switchTab(0);
    }

    public Fragment getFragment(int idx) {
        // idx must be 0, 1 or 2; any other value throws IndexOutOfBoundsException.
        return this.tabs.get(idx);
    }

    public void switchTab(int idx) {
        FragmentTransaction fts = getSupportFragmentManager().beginTransaction();
        for (int i = 0; i < this.tabs.size(); i++) {
            Fragment f = this.tabs.get(i);
            if (i == idx) {
                // Example: switchTab(1) shows StockStep2Fragment and hides StockStep1Fragment and
                // StockStep3Fragment in one commit.
                fts.show(f);
            } else {
                fts.hide(f);
            }
        }
        // The commit is queued, so the visibility change is applied after the add transactions
        // from onCreate.
        fts.commit();
    }

}
