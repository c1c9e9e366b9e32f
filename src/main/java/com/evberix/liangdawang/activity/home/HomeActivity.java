/*
 * Runs a three-tab main screen. onCreate puts all three fragments into one container and keeps
 * them in `tabs`, in the order that the tab buttons index. Checking a radio button calls
 * switchTab, which shows one fragment and hides the others. The first onResume checks the first
 * button, and that check fires the same listener, so the home tab opens through the normal switch
 * path.
 */
package com.evberix.liangdawang.activity.home;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.evberix.liangdawang.R;
import com.evberix.liangdawang.activity.base.BaseActivity;
import com.evberix.liangdawang.fragment.home.FragmentHome;
import com.evberix.liangdawang.fragment.home.FragmentPerson;
import com.evberix.liangdawang.fragment.home.FragmentShop;

import java.util.ArrayList;
import java.util.List;

public class HomeActivity extends BaseActivity {


    /**
     * The tab bar; each of its three buttons maps to a fixed index into `tabs`.
     */
    RadioGroup rg;

    /**
     * Tab Fragment
     */
    List<Fragment> tabs = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_tab);

        // All three fragments are added up front into the same container. Switching tabs only
        // shows and hides them, so each one keeps its state. A recreated activity gets them back
        // from the fragment manager and adds none again.
        Fragment tab = getSupportFragmentManager().findFragmentByTag("FragmentHome");
        if (tab == null) {
            tab = new FragmentHome();
            getSupportFragmentManager().beginTransaction().add(R.id.main_page_content, tab, "FragmentHome").commit();
        }
        tabs.add(tab);

        tab = getSupportFragmentManager().findFragmentByTag("FragmentShop");
        if (tab == null) {
            tab = new FragmentShop();
            getSupportFragmentManager().beginTransaction().add(R.id.main_page_content, tab, "FragmentShop").commit();
        }
        tabs.add(tab);

        tab = getSupportFragmentManager().findFragmentByTag("FragmentPerson");
        if (tab == null) {
            tab = new FragmentPerson();
            getSupportFragmentManager().beginTransaction().add(R.id.main_page_content, tab, "FragmentPerson").commit();
        }
        tabs.add(tab);

        rg = (RadioGroup) findViewById(R.id.tabbar);
        // The listener is attached here, before onResume runs, so the button check made there
        // reaches switchTab.
        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {

                    case R.id.tabbar_btn1:
                        switchTab(0);
                        break;
                    case R.id.tabbar_btn2:
                        switchTab(1);
                        break;
                    case R.id.tabbar_btn3:
                        switchTab(2);
                        break;
                }
            }
        });


    }

    /**
     * Walks every tab and shows only the one at pos, all in one transaction that applies in a
     * single commit. For example, pos 1 hides home, shows shop and hides person. A pos outside 0
     * to 2 hides all three.
     */
    private void switchTab(int pos) {

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        for (int i =0 ;i< tabs.size(); i++) {
            Fragment content = tabs.get(i);
            if (i==pos){
                ft.show(content);
            }else {
                ft.hide(content);
            }
        }
        ft.commit();
    }

    /**
     * Guards the initial selection so that later resumes keep whichever tab the user picked.
     */
    boolean first = true;
    @Override
    protected void onResume() {
        super.onResume();
        if (first){
            RadioButton b = (RadioButton) findViewById(R.id.tabbar_btn1);
            // Checking the button fires onCheckedChanged, which calls switchTab(0).
            b.setChecked(true);
            first = false;
        }
    }
}
