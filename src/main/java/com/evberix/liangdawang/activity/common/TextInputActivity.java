/*
 * Takes a single line of text and returns it to the caller with the int "id" from the extras as
 * the result code. The next button puts the text under both "inputvalue" and "inputtext" and
 * closes the screen; the back button closes it without setting a result.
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

@ContentView(R.layout.activity_text_input)
public class TextInputActivity extends BaseActivity {

    @ViewInject(R.id.input_text_value)
    EditText inputTextValue;

    private int id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        x.view().inject(this);

        // Extras must hold "id"; it is used as the result code so the caller can tell which field
        // answered.
        id=this.getIntent().getExtras().getInt("id");

        Log.d("====----", "onCreate: "+id);
    }

    @Event(R.id.top_left_btn)
    private void backAction(View view) {
        finish();
    }

    @Event(R.id.top_right_btn)
    private void nextAction(View view) {
        Log.d("====----", "nextAction: ");
        Log.d("====----", "nextAction: ");
        Log.d("====----", "nextAction: ");
        Log.d("====----", "nextAction: ");
        Log.d("====----", "nextAction: ");
        Intent intent = new Intent();
        intent.putExtra("inputvalue",inputTextValue.getText().toString());
        // The same text goes under both keys, so callers reading either get the entered string,
        // even if it is empty.
        intent.putExtra("inputtext",inputTextValue.getText().toString());
        TextInputActivity.this.setResult(id,intent);
        finish();
    }


}
