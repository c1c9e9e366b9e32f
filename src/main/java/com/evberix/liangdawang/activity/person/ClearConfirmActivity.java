/*
 * Opened from the settings screen's clear-cache button; injection in onCreate binds the two
 * handlers, and the OK handler calls finish only after both image-cache calls and the file
 * deletions have been made.
 */
package com.evberix.liangdawang.activity.person;

import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;

import com.evberix.liangdawang.R;
import com.evberix.liangdawang.activity.base.BaseActivity;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.x;

import java.io.File;

/**
 * Confirmation screen: OK clears xUtils' image cache and the contract PDFs that PdfViewActivity
 * keeps in its liangdawang folder, then closes; cancel only closes.
 */
@ContentView(R.layout.activity_clear_confirm)
public class ClearConfirmActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets the layout from @ContentView and binds the @Event handlers; without it neither
        // button responds.
        x.view().inject(this);
    }

    @Event(R.id.clearOk)
    private void clearOkAction(View view) {
        Log.d("-=-=-=-=-=-=-=-=-=-=-", "clearOkAction: ");
        x.image().clearMemCache();
        x.image().clearCacheFiles();
        // listFiles gives null when the folder is absent, is not a directory or cannot be read,
        // and the check below turns that into a no-op.
        File[] pdfs = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+File.separator+"liangdawang").listFiles();
        if (pdfs != null) {
            for (File f : pdfs) {
                // Only direct entries are removed and the result of delete is not checked; the
                // folder itself stays.
                f.delete();
            }
        }
        this.finish();
    }

    @Event(R.id.clearCancel)
    private void clearCancelAction(View view) {
        Log.d("====--==--", "clearCancelAction: ");
        this.finish();
    }

}
