/*
 * Stand-in for the QQ open SDK (com.tencent.tauth), which no registry here serves. It stands in
 * for the QQ client, which is absent on this host: a share is not delivered anywhere and the
 * listener hears the error that QQ is not installed.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class Tencent {

    private final String appId;

    private Tencent(String appId) {
        this.appId = appId;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        Log.d("Tencent", "shareToQQ " + appId + ": " + params.getString("targetUrl"));
        listener.onError(new UiError(-1, "QQ is not installed", null));
    }
}
