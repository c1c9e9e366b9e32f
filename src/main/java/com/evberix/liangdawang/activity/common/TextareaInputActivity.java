/*
 * Takes multi-line text and returns it to the caller under "inputvalue" and "inputtext", using the
 * int "id" from the extras as the result code. The back button closes the screen without setting a
 * result.
 */
package com.evberix.liangdawang.activity.common;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.evberix.liangdawang.R;
import com.evberix.liangdawang.activity.base.BaseActivity;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.activity_textarea_input)
public class TextareaInputActivity extends BaseActivity {

    @ViewInject(R.id.input_textarea_value)
    EditText inputvalue;

    private int id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        x.view().inject(this);

        // Extras must hold "id", because it becomes the result code in nextAction.
        id=this.getIntent().getExtras().getInt("id");

        Log.d("====----", "onCreate: "+id);
    }

    @Event(R.id.top_left_btn)
    private void backAction(View view) {
        finish();
    }

    @Event(R.id.top_right_btn)
    private void nextAction(View view) {
        Intent intent = new Intent();
        // The same text goes under both keys and may be empty; no check is made before returning.
        intent.putExtra("inputvalue",inputvalue.getText().toString());
        intent.putExtra("inputtext",inputvalue.getText().toString());
        TextareaInputActivity.this.setResult(id,intent);
        finish();
    }

}
