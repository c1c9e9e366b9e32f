/*
 * Builds the second page of the bidding form: session, starting price, price type and quantity
 * rows in a ResourcesListItemAdapter. Taps open input screens with the row id as the request code,
 * and onActivityResult writes the answers back. Back returns to tab 0. Next copies the four values
 * by position into the host activity's saveDto and switches to tab 2. The session list depends on
 * the variety chosen in step 1's adapter.
 */
package com.evberix.liangdawang.fragment.resources.bidding;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.evberix.liangdawang.R;
import com.evberix.liangdawang.activity.common.SelectInputActivity;
import com.evberix.liangdawang.activity.common.TextInputActivity;
import com.evberix.liangdawang.activity.common.TextareaInputActivity;
import com.evberix.liangdawang.activity.resources.bidding.ResourcesBiddingIndexActivity;
import com.evberix.liangdawang.adapter.resources.ResourcesListItemAdapter;
import com.evberix.liangdawang.consts.Consts;
import com.evberix.liangdawang.dto.resources.ListItemDto;
import com.evberix.liangdawang.fragment.BaseFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.fragment_bidding_step2)
public class BiddingStep2Fragment extends BaseFragment {
    @ViewInject(R.id.listview)
    ListView listview;
    ResourcesListItemAdapter rlia;
    @ViewInject(R.id.nextbtn)
    RelativeLayout nextbtn;

    @Event(R.id.backview)
    private void backAction(View v) {
        ((ResourcesBiddingIndexActivity) getActivity()).switchTab(0);
    }

    /**
     * Same routing as step 1: the row type picks the input screen and the row id is the request
     * code.
     */
    ResourcesListItemAdapter.ClickCallback callback = new ResourcesListItemAdapter.ClickCallback() {
        @Override
        public void doClick(ListItemDto dto) {
            Log.d("[==-=-=-=-=-=-", "doClick: ");
            if (dto.getType() == Consts.LIST_ITEM_TYPE_SELECT) {
                Bundle b = new Bundle();
                b.putInt("id", dto.getId());
                if (dto.getUrl() != null) {
                    b.putString("url", dto.getUrl());
                    // The session row 221 sends the variety from row 0 of step 1, so only sessions
                    // for that variety are offered.
                    if (dto.getId() == 221) {
                        // Assumes the host's fragment 0 is BiddingStep1Fragment and that its
                        // adapter has already been built.
                        BiddingStep1Fragment frag = (BiddingStep1Fragment) ((ResourcesBiddingIndexActivity) (getActivity())).getFragment(0);
                        HashMap<String, String> m = new HashMap<>();
                        m.put("varietyId", frag.rlia.getList().get(0).getValue());
                        b.putSerializable("param", m);
                    }
                }
                gotoActivityForResult(SelectInputActivity.class,
                        dto.getId(),
                        b);
            } else if (dto.getType() == Consts.LIST_ITEM_TYPE_INPUT) {
                Bundle b = new Bundle();
                b.putInt("id", dto.getId());
                gotoActivityForResult(TextInputActivity.class,
                        dto.getId(),
                        b);
            } else if (dto.getType() == Consts.LIST_ITEM_TYPE_TEXTAREA) {
                Bundle b = new Bundle();
                b.putInt("id", dto.getId());
                gotoActivityForResult(TextareaInputActivity.class,
                        dto.getId(),
                        b);
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Dims the next button until all four rows have input.
        if (rlia.allInput()) {
            nextbtn.setAlpha(1f);
        } else {
            nextbtn.setAlpha(0.12f);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        rlia = new ResourcesListItemAdapter(getActivity());
        rlia.setCallback(callback);
        listview.setAdapter(rlia);

        // Ids 221–224 are the request codes. Their order fixes the positions that nextbtnAction
        // reads.
        List<ListItemDto> l = new ArrayList<>();
        l.add(new ListItemDto(221, null, null, "竞价专场", 1, Consts.LIST_ITEM_TYPE_SELECT, "ebp_getBidTradeSession"));
        l.add(new ListItemDto(222, null, null, "起拍价", 1, Consts.LIST_ITEM_TYPE_INPUT));
        l.add(new ListItemDto(223, null, null, "价格类型", 1, Consts.LIST_ITEM_TYPE_SELECT, "ebp_getListPriceTypes"));
        l.add(new ListItemDto(224, null, null, "数量", 1, Consts.LIST_ITEM_TYPE_INPUT));

        rlia.addAll(l);
    }

    @Event(R.id.nextbtn)
    private void nextbtnAction(View v) {
        if (rlia.allInput()) {
            ResourcesBiddingIndexActivity activity = ((ResourcesBiddingIndexActivity) getActivity());
            // Positions 0–3 are session, starting price, price type and quantity, in the order
            // they were added.
            activity.saveDto.sessionId = rlia.getList().get(0).getValue();
            activity.saveDto.reservePrice = rlia.getList().get(1).getValue();
            activity.saveDto.priceType = rlia.getList().get(2).getValue();
            // For price type "99", the row's free text is saved as well.
            if ("99".equals(activity.saveDto.priceType)) {
                activity.saveDto.otherPricetypeDesc = rlia.getList().get(2).getText();
            }
            activity.saveDto.targetNum = rlia.getList().get(3).getValue();

            // Advances the host to the third step.
            activity.switchTab(2);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only positive result codes update a row. The alpha refresh below runs in every case.
        if (resultCode > 0) {
            Log.d("==-=-=-=-=-=", "onActivityResult: " + data);
            rlia.update(requestCode, data);
        }
        if (rlia.allInput()) {
            nextbtn.setAlpha(1f);
        } else {
            nextbtn.setAlpha(0.12f);
        }
    }
}
