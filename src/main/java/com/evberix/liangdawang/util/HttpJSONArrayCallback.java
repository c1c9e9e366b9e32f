/*
 * Turns the result of HttpUtils.request into a call that receives only the "responseInfos" array.
 * Transport failures, server-reported errors and malformed replies show a long Toast instead.
 * Subclasses implement doCallback, which runs only on success.
 */
package com.evberix.liangdawang.util;

import android.widget.Toast;

import com.evberix.liangdawang.application.LdwApplication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class HttpJSONArrayCallback implements HttpUtils.Callback{
    @Override
    public void callback(int code, String msg, JSONObject data) {
        if (code == 0) {

            //区分错误跟成功


            try {
                // A reply flagged with result "error" shows its own "message" text; any reply
                // without that flag counts as success.
                if (data.has("result") && "error".equals(data.getString("result"))) {
                    Toast.makeText(LdwApplication.getInstance(), data.getString("message"), Toast.LENGTH_LONG).show();
                } else {
                    doCallback(data.getJSONArray("responseInfos"));
                }
            } catch (JSONException e) {
                // A missing "responseInfos" key or a value that is not an array ends up here, so
                // doCallback is skipped and the generic failure toast is shown.
                e.printStackTrace();
                Toast.makeText(LdwApplication.getInstance(), "请求失败", Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(LdwApplication.getInstance(), msg, Toast.LENGTH_LONG).show();
        }
    }

    public abstract void doCallback(JSONArray arr);
}
