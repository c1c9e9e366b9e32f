/*
 * Shows a PDF given by a URL in the "path" extra and keeps a copy in a liangdawang folder on
 * external storage. The cached file is named after the last part of the URL. If it already exists
 * it is shown at once. Otherwise the folder is created and xUtils downloads the file there, with a
 * progress dialog. On success the downloaded file is renamed to the cached name and shown. The
 * download handle is kept so onDestroy can cancel it.
 */
package com.evberix.liangdawang.activity.common;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Toast;

import com.github.barteksc.pdfviewer.PDFView;
import com.evberix.liangdawang.R;
import com.evberix.liangdawang.activity.base.BaseActivity;

import java.io.File;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.activity_pdf_view)
public class PdfViewActivity extends BaseActivity {

    @ViewInject(R.id.pdfview)
    PDFView pdfview;

    /**
     * The running download, cancelled in onDestroy so that it does not load into a closed screen.
     */
    Callback.Cancelable download;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf_view);
        x.view().inject(this);

        final String path = this.getIntent().getExtras().getString("path");
        // The part after the last '/' becomes the cache name, so "…/docs/a.pdf" gives "a.pdf". A
        // path with no '/' gives lastIndexOf -1, and the whole path is used.
        final String filename = path.substring(path.lastIndexOf("/")+1);
        final File filenameFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+File.separator+"liangdawang"+File.separator+filename);

        System.out.println("============================");
        System.out.println(filenameFile);
        System.out.println("============================");
        System.out.println("============================");
        // A file already cached under the same name is reused without checking that it matches the
        // URL.
        if(filenameFile.exists()) {
            System.out.println("============================filenameFile.exists()");
            pdfview.fromFile(filenameFile).load();
        } else {
            System.out.println("===========================!!!!=filenameFile.exists()");
            final File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+File.separator+"liangdawang"+File.separator);
            // The folder must exist before xUtils saves into it.
            if(!dir.exists()) {
                dir.mkdirs();
            }
            final ProgressDialog pd = new ProgressDialog(this);
            RequestParams requestParams = new RequestParams(path);
            // The save path is the folder, ending in a separator. The file xUtils writes there is
            // passed to onSuccess and then renamed.
            requestParams.setSaveFilePath(dir.getAbsolutePath()+File.separator);
            download = x.http().get(requestParams, new Callback.ProgressCallback<File>() {
                @Override
                public void onWaiting() {

                }

                @Override
                public void onStarted() {

                }

                // Called many times during a download. The dialog is set up and shown on each
                // call, and max and progress are set to the byte counts.
                @Override
                public void onLoading(long total, long current, boolean isDownloading) {
                    pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    pd.setMessage("正在下载中......");
                    pd.show();
                    pd.setMax((int) total);
                    pd.setProgress((int) current);
                }

                @Override
                public void onSuccess(File result) {
                    // Moves the download to the cache name, so later visits take the exists()
                    // branch.
                    result.renameTo(filenameFile);
                    System.out.println("============================");
                    System.out.println("============================");
                    System.out.println(result);
                    System.out.println("============================");
                    System.out.println("============================");
                    System.out.println(filenameFile);
                    System.out.println("============================");
                    System.out.println("============================");
                    pd.dismiss();
                    pdfview.fromFile(filenameFile).load();
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    // On error or cancel the dialog closes and the viewer stays empty; an error
                    // is also told to the user.
                    pd.dismiss();
                    Toast.makeText(PdfViewActivity.this, "文件下载失败", Toast.LENGTH_LONG).show();
                }

                @Override
                public void onCancelled(Callback.CancelledException cex) {
                    pd.dismiss();
                }

                // Runs after success, error or cancel, so the dialog is dismissed in every case.
                @Override
                public void onFinished() {
                    pd.dismiss();
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null when the file was already cached and no download was started.
        if (download != null) {
            download.cancel();
        }
    }

    @Event(R.id.top_left_btn)
    private void backAction(View view) {
        finish();
    }
}
