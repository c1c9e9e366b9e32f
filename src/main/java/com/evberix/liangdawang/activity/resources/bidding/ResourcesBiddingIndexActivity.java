/*
 * Hosts a four-step bidding form in one activity: onCreate attaches the step fragments to a shared
 * container, tabs records them in step order, and switchTab makes exactly one of them visible.
 * Code holding this activity can use the public saveDto to build up the form across steps, and
 * switchTab or getFragment to move between steps or reach another one. Index i in tabs is always
 * step i+1, which both public methods rely on.
 */
package com.evberix.liangdawang.activity.resources.bidding;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.evberix.liangdawang.R;
import com.evberix.liangdawang.activity.base.BaseActivity;
import com.evberix.liangdawang.dto.resources.bidding.BiddingSaveDto;
import com.evberix.liangdawang.fragment.resources.bidding.BiddingStep1Fragment;
import com.evberix.liangdawang.fragment.resources.bidding.BiddingStep2Fragment;
import com.evberix.liangdawang.fragment.resources.bidding.BiddingStep3Fragment;
import com.evberix.liangdawang.fragment.resources.bidding.BiddingStep4Fragment;

import java.util.ArrayList;
import java.util.List;

import org.xutils.view.annotation.ContentView;
import org.xutils.x;

@ContentView(R.layout.activity_resources_bidding_index)
public class ResourcesBiddingIndexActivity extends BaseActivity {

    /**
     * Filled only in onCreate, with four entries in a fixed order; do not reorder them, because
     * each index is the step number minus one.
     */
    List<Fragment> tabs = new ArrayList<>();

    /**
     * Set by a field initializer, so a recreated activity starts with an empty dto even though its
     * fragments are restored.
     */
    public BiddingSaveDto saveDto = new BiddingSaveDto();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        x.view().inject(this);

        // A recreated activity gets its steps back from the fragment manager and adds none again.
        // All steps go into the same container, so every step except the current one must be
        // hidden.
        BiddingStep1Fragment step1 = (BiddingStep1Fragment) getSupportFragmentManager().findFragmentByTag("BiddingStep1Fragment");
        if (step1 == null) {
            step1 = new BiddingStep1Fragment();
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.main_page_content, step1, "BiddingStep1Fragment")
                    .commit();
        }
        // Appended whether the fragment was found or newly created, so tabs always holds every
        // step.
        this.tabs.add(step1);

        BiddingStep2Fragment step2 = (BiddingStep2Fragment) getSupportFragmentManager().findFragmentByTag("BiddingStep2Fragment");
        if (step2 == null) {
            step2 = new BiddingStep2Fragment();
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.main_page_content, step2, "BiddingStep2Fragment")
                    .commit();
        }
        this.tabs.add(step2);

        BiddingStep3Fragment step3 = (BiddingStep3Fragment) getSupportFragmentManager().findFragmentByTag("BiddingStep3Fragment");
        if (step3 == null) {
            step3 = new BiddingStep3Fragment();
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.main_page_content, step3, "BiddingStep3Fragment")
                    .commit();
        }
        this.tabs.add(step3);

        BiddingStep4Fragment step4 = (BiddingStep4Fragment) getSupportFragmentManager().findFragmentByTag("BiddingStep4Fragment");
        if (step4 == null) {
            step4 = new BiddingStep4Fragment();
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.main_page_content, step4, "BiddingStep4Fragment")
                    .commit();
        }
        this.tabs.add(step4);

        // Also runs after recreation, so the form reopens at step 1 with the other steps hidden.
        this.switchTab(0);
    }

    public Fragment getFragment(int idx) {
        // No bounds check: an idx outside 0 to 3 throws IndexOutOfBoundsException.
        return this.tabs.get(idx);
    }

    public void switchTab(int idx) {
        // One transaction for all steps, so hiding the old step and showing the new one take
        // effect together.
        FragmentTransaction fts = getSupportFragmentManager().beginTransaction();
        for (int i = 0; i < this.tabs.size(); i++) {
            Fragment f = this.tabs.get(i);
            if (i == idx) {
                // Example: switchTab(2) shows BiddingStep3Fragment and hides steps 1, 2 and 4.
                fts.show(f);
            } else {
                fts.hide(f);
            }
        }
        // Queued after the add transactions from onCreate, and the manager runs transactions in
        // commit order, so the fragments are already added when they are hidden or shown.
        fts.commit();
    }

}
