/*
 * Supplies LoopVPAdapter with one full-size, center-cropped ImageView per banner string, and each
 * string goes to the xUtils image loader, which fetches the image and binds it to that view.
 */
package com.evberix.liangdawang.adapter.home;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.List;

import org.xutils.x;

public class BannerAdapter extends LoopVPAdapter<String> {
    private ViewGroup.LayoutParams layoutParams;

    public BannerAdapter(Context context, List<String> data, ViewPager viewPager) {
        super(context, data, viewPager);
    }

    @Override
    protected View getItemView(String object) {
        // One LayoutParams object, made on first use, is shared by every page view.
        if (layoutParams == null) {
            layoutParams = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        ImageView view = new ImageView(mContext);
        view.setLayoutParams(layoutParams);
        view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        x.image().bind(view, object);
        return view;
    }
}
