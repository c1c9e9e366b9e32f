/*
 * Lets the user pick a date and sends it back to the caller as text of the form year-MM-dd. The
 * caller puts an int "id" in the extras, and that id becomes the result code. Tapping the date
 * field opens a DatePickerDialog, and its callback writes the padded date into inputvalue. The
 * next button returns that text under both "inputvalue" and "inputtext".
 */
package com.evberix.liangdawang.activity.common;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import com.evberix.liangdawang.R;
import com.evberix.liangdawang.activity.base.BaseActivity;

import java.util.Calendar;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.activity_date_input)
public class DateInputActivity extends BaseActivity {

    @ViewInject(R.id.inputvalue)
    TextView inputvalue;

    /**
     * Used as the result code in setResult, so the caller can tell which field this answer is for.
     */
    private int id;

    Calendar calendar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        x.view().inject(this);

        id=this.getIntent().getExtras().getInt("id");

        Log.d("====----", "onCreate: "+id);
        // Read once, so the picker always opens on the date this screen was created, not the last
        // date chosen.
        calendar = Calendar.getInstance();

    }


    @Event(R.id.dateinput)
    private void changeDate(View view) {

        // The dialog starts at calendar's year, month and day; Calendar.MONTH is zero-based, as
        // the picker expects.
        new DatePickerDialog(DateInputActivity.this,
                // 绑定监听器
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        Log.d("==-=-=-=", "onDateSet: "+view);
                        Log.d("==-=-=-=", "onDateSet: "+view);
                        Log.d("==-=-=-=", "onDateSet: "+view);
                        Log.d("==-=-=-=", "onDateSet: "+view);
                        final StringBuilder sb = new StringBuilder();
                        sb.append(year);
                        sb.append("-");
                        // The month comes in zero-based, so 1 is added. Values under 10 get a
                        // leading zero: monthOfYear 2 is written 03.
                        if((monthOfYear+1)<10){
                            sb.append("0"+(monthOfYear+1));
                        }else {
                            sb.append((monthOfYear+1));
                        }
                        sb.append("-");
                        // Day 5 is written 05, so every date has two-digit month and day parts.
                        if(dayOfMonth<10){
                            sb.append("0"+dayOfMonth);
                        }else {
                            sb.append(dayOfMonth);
                        }
                        Log.d("==-=-=-=", "sb: "+sb);
                        inputvalue.setText(sb);

                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar
                .get(Calendar.DAY_OF_MONTH)).show();

    }

    @Event(R.id.top_left_btn)
    private void backAction(View view) {
        finish();
    }

    @Event(R.id.top_right_btn)
    private void nextAction(View view) {
        // Text and value are the same string; before any pick, this is whatever the layout put in
        // the field.
        Intent intent = new Intent();
        intent.putExtra("inputvalue",inputvalue.getText().toString());
        intent.putExtra("inputtext",inputvalue.getText().toString());
        DateInputActivity.this.setResult(id,intent);
        finish();
    }

}
