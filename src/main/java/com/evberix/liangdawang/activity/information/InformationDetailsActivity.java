/*
 * Shows the web page named by the "url" extra in a WebView with JavaScript on. The back button
 * closes the screen. The share button hands the same extras to ShareInfoActivity, which reads
 * "url" and "title" from them.
 */
package com.evberix.liangdawang.activity.information;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evberix.liangdawang.R;
import com.evberix.liangdawang.activity.base.BaseActivity;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.activity_information_details)
public class InformationDetailsActivity extends BaseActivity {

    @ViewInject(R.id.webview)
    WebView webview;

    @Event(R.id.camera_menu_btn_back)
    private void backAction(View view){
        finish();
    }

    @Event(R.id.btn_share)
    private void shareAction(View view){
        // Forwards this screen's extras unchanged, so the share screen gets the same "url" and
        // "title".
        gotoActivity(ShareInfoActivity.class,getIntent().getExtras());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        x.view().inject(this);

        //支持javascript
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // No chrome client opens new windows here, so links and scripts that open one load in
        // this view instead.
        webview.getSettings().setSupportMultipleWindows(false);
        // A plain WebViewClient keeps link navigation inside this WebView rather than passing it
        // to an outside browser.
        webview.setWebViewClient(new WebViewClient());
        // Requires launch extras holding "url"; getExtras() returns null when none were passed,
        // and this line then throws.
        webview.loadUrl(getIntent().getExtras().getString("url"));

    }
}
