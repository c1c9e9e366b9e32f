/*
 * Works like the array variant but gives subclasses the "responseInfo" object. Code 0 with a
 * result of "error", a non-zero code and a missing or non-object "responseInfo" each end in a long
 * Toast instead of doCallback.
 */
package com.evberix.liangdawang.util;

import android.widget.Toast;

import com.evberix.liangdawang.application.LdwApplication;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class HttpJSONObjectCallback implements HttpUtils.Callback {
    @Override
    public void callback(int code, String msg, JSONObject data) {
        if (code == 0) {

            try {
                // Success is assumed whenever the "result" flag is absent or holds anything other
                // than "error".
                if (data.has("result") && "error".equals(data.getString("result"))) {
                    Toast.makeText(LdwApplication.getInstance(), data.getString("message"), Toast.LENGTH_LONG).show();
                } else {
                    doCallback(data.getJSONObject("responseInfo"));
                }
            } catch (JSONException e) {
                // Covers a missing "message" on an error reply as well as a missing "responseInfo"
                // on success.
                e.printStackTrace();
                Toast.makeText(LdwApplication.getInstance(), "请求失败", Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(LdwApplication.getInstance(), msg, Toast.LENGTH_LONG).show();
        }
    }

    public abstract void doCallback(JSONObject obj);
}
