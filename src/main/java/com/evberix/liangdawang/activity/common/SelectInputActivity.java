/*
 * Shows a tree of choices loaded from a server and returns the checked item, with its chain of
 * parents, to the caller. The extras give an int "id", used as the result code, a "url" and a
 * serializable "param" map. SelectDataPrepareService loads TreeItemDto items into a TreeAdapter.
 * If url is null, the list stays empty. The next button checks that an item with a non-empty value
 * and text is checked. It then returns that item's value and text, plus a list holding the item
 * followed by its parents.
 */
package com.evberix.liangdawang.activity.common;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.evberix.liangdawang.R;
import com.evberix.liangdawang.activity.base.BaseActivity;
import com.evberix.liangdawang.adapter.common.TreeAdapter;
import com.evberix.liangdawang.dto.common.TreeItemDto;
import com.evberix.liangdawang.service.common.SelectDataPrepareService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.activity_select_input)
public class SelectInputActivity extends BaseActivity {

    @ViewInject(R.id.listview)
    ListView listview;

    TreeAdapter ta;

    private int id;

    SelectDataPrepareService sdps = new SelectDataPrepareService();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        x.view().inject(this);

        id=this.getIntent().getExtras().getInt("id");

        Log.d("====----", "onCreate: "+id);

        final String url = this.getIntent().getExtras().getString("url");

        ta = new TreeAdapter(this);

        // Without a url nothing is loaded, and the list shows an empty adapter.
        if(url != null) {
            HashMap param = (HashMap) this.getIntent().getExtras().getSerializable("param");
            sdps.doService(url, param, new SelectDataPrepareService.SelectDataPrepareCallback() {
                @Override
                public void callback(List<TreeItemDto> items) {
                    // Items arrive through the service's callback and are added, then the list is
                    // redrawn.
                    ta.addAll(items);
                    ta.notifyDataSetChanged();
                }
            });
        }

        listview.setAdapter(ta);

    }


    @Event(R.id.top_left_btn)
    private void backAction(View view) {
        finish();
    }

    @Event(R.id.top_right_btn)
    private void nextAction(View view) {
        TreeItemDto treeItemDto = ta.getCheckItem();
        // Nothing is returned unless a checked item has both a non-empty value and a non-empty
        // text; otherwise the user is asked to choose.
        if(treeItemDto == null
                || treeItemDto.getItemValue() == null || "".equals(treeItemDto.getItemValue())
                || treeItemDto.getItemText() == null || "".equals(treeItemDto.getItemText())
                ) {
            Toast.makeText(SelectInputActivity.this, "请选择", Toast.LENGTH_LONG).show();
        } else {
            Intent intent = new Intent();
            intent.putExtra("inputvalue", treeItemDto.getItemValue());
            intent.putExtra("inputtext", treeItemDto.getItemText());
            ArrayList<TreeItemDto> treeItemDtos = new ArrayList<>();
            treeItemDtos.add(treeItemDto);
            // Walks parent ids up to pid 0, the root. Selecting id 7 with pid 3, where item 3 has
            // pid 0, gives [7, 3]. A pid that matches no item in the adapter ends the walk there.
            int pid = treeItemDto.getPid();
            while (pid != 0) {
                int before = pid;
                for(int i =0;i<ta.getCount();i++) {
                    if(ta.getItem(i).getId() == pid) {
                        treeItemDtos.add(ta.getItem(i));
                        pid = ta.getItem(i).getPid();
                        break;
                    }
                }
                // If no item matched, pid did not change; without this check the while loop would
                // never end.
                if (pid == before) {
                    break;
                }
            }
            // The list runs from the chosen item up toward the root, in the order found.
            intent.putExtra("treeitem",treeItemDtos);
            SelectInputActivity.this.setResult(id,intent);
            finish();
        }

    }


}
