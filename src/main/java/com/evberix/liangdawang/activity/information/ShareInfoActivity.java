/*
 * Shares the page from the launch extras to QQ, a WeChat chat or WeChat Moments. onCreate builds
 * and registers one client for WeChat and one for QQ. Each share button builds its message from
 * the "url" extra as link and the "title" extra as summary or description, with a fixed site
 * title.
 */
package com.evberix.liangdawang.activity.information;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;

import com.evberix.liangdawang.R;
import com.evberix.liangdawang.activity.base.BaseActivity;
import com.evberix.liangdawang.util.BitmapUtils;
import com.tencent.mm.opensdk.modelmsg.GetMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.x;

@ContentView(R.layout.activity_share_info)
public class ShareInfoActivity extends BaseActivity {

    /**
     * Used both to create the WeChat API object and to register the app with it.
     */
    private static final String APP_ID = "YOUR_WECHAT_APP_ID";
    private static final String TENCENT_APP_ID = "YOUR_QQ_APP_ID";

    /**
     * Set in onCreate; both WeChat share handlers send through it.
     */
    private IWXAPI api;
    private Tencent mTencent;

    @Event(R.id.btn_cancel)
    private void cancelAction(View view){
        finish();
    }

    @Event(R.id.btn_share_qzone)
    private void shareToQQ(View view){
        Bundle params = new Bundle();
        // The link the share opens, taken from the page this screen was started for.
        params.putString("targetUrl", getIntent().getExtras().getString("url"));
        params.putString("title", "示例网");
        params.putString("imageUrl", "http://www.shop.example/image/main/a4-logo.png");
        // The page title goes into the summary, and the fixed site name goes into title.
        params.putString("summary", getIntent().getExtras().getString("title"));
        params.putString("appName", "");
        // The "site" field carries the QQ app id.
        params.putString("site",TENCENT_APP_ID);
        // Every listener callback is empty, so this screen stays open whatever the outcome of the
        // share.
        mTencent.shareToQQ(this, params, new IUiListener() {
            @Override
            public void onComplete(Object o) {

            }

            @Override
            public void onError(UiError uiError) {

            }

            @Override
            public void onCancel() {

            }
        });
    }

    @Event(R.id.btn_share_wx)
    private void shareToWechat(View view){
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = getIntent().getExtras().getString("url");
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = "示例网";
        msg.description = getIntent().getExtras().getString("title");
        // The thumbnail is the app's launcher icon, turned into bytes for the message.
        Bitmap thumb = BitmapFactory.decodeResource(getResources(),R.mipmap.ic_launcher);
        msg.thumbData = BitmapUtils.bmpToByteArray(thumb, true);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = new GetMessageFromWX.Req(new Bundle()).transaction;
        req.message = msg;
        // WXSceneSession sends to a single chat. shareToMoments is the same apart from this scene
        // value.
        req.scene = SendMessageToWX.Req.WXSceneSession;

        api.sendReq(req);
    }


    @Event(R.id.btn_share_wxpyq)
    private void shareToMoments(View view){
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = getIntent().getExtras().getString("url");
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = "示例网";
        msg.description = getIntent().getExtras().getString("title");
        Bitmap thumb = BitmapFactory.decodeResource(getResources(),R.mipmap.ic_launcher);
        msg.thumbData = BitmapUtils.bmpToByteArray(thumb, true);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = new GetMessageFromWX.Req(new Bundle()).transaction;
        req.message = msg;
        // WXSceneTimeline posts to Moments instead of a chat.
        req.scene = SendMessageToWX.Req.WXSceneTimeline;

        api.sendReq(req);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        x.view().inject(this);

        api = WXAPIFactory.createWXAPI(this,APP_ID,true);
        // Registration runs once here, before any sendReq from the share buttons.
        api.registerApp(APP_ID);

        mTencent = Tencent.createInstance(TENCENT_APP_ID, this.getApplicationContext());


    }
}
