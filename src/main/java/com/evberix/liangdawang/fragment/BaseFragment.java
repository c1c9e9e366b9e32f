/*
 * Builds the fragment's view through xUtils injection and offers helpers that start another
 * Activity with optional extras, either closing the host Activity or waiting for a result.
 */
package com.evberix.liangdawang.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.xutils.x;

/**
 * 基础Fragment
 *
 */
public class BaseFragment extends Fragment {

    /**
     * Stays false when a subclass overrides onCreateView without calling super, so onViewCreated
     * injects into the existing view instead.
     */
    private boolean injected = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        injected = true;
        return x.view().inject(this, inflater, container);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (!injected) {
            x.view().inject(this, this.getView());
        }
    }

    /**
     * 页面跳转
     */
    protected void gotoActivity(Class clazz, Bundle ...bundles) {
        Intent i = new Intent(getActivity(), clazz);
        // Only the first Bundle is used, and any further ones are ignored.
        if (bundles.length>0) {
            i.putExtras(bundles[0]);
        }
        startActivity(i);
    }

    /**
     * 当前页销毁跳转
     */
    protected void replaceActivity(Class clazz,Bundle ...bundles) {
        Intent i = new Intent(getActivity(), clazz);
        if (bundles.length>0) {
            i.putExtras(bundles[0]);
        }
        startActivity(i);
        // Finishing after startActivity closes the host Activity once the new one has been
        // launched.
        getActivity().finish();
    }


    /**
     * 跳到某个Activity并定义回调函数
     * @param requestCode 请求码
     */
    protected void gotoActivityForResult(Class clazz,int requestCode,Bundle ...bundles) {
        Intent i = new Intent(getActivity(), clazz);
        if (bundles.length>0) {
            i.putExtras(bundles[0]);
        }
        // Starting from the fragment sends the result back to this fragment's onActivityResult
        // with requestCode.
        this.startActivityForResult(i,requestCode);
    }
}
