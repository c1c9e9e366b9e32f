/*
 * Persists the logged-in user's JSON record as one string in a private SharedPreferences file
 * named after this class, and reads it back as a JSONObject. Saving, reading and clearing all use
 * the same file and key. A save replaces the whole record, and after a clear every read returns
 * null.
 */
package com.evberix.liangdawang.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.evberix.liangdawang.application.LdwApplication;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalStorage {

    private static final String USERINFO = "userinfo";

    public static JSONObject getUserinfo() {

        SharedPreferences sp = LdwApplication.getInstance().getSharedPreferences(LocalStorage.class.getSimpleName(), Context.MODE_PRIVATE);

        // A missing entry reads back as the default and makes the method return null.
        String str = sp.getString(USERINFO, "");

        if ("".equals(str)) {
            return null;
        } else {
            try {
                return new JSONObject(str);
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    public static void saveUserinfo(JSONObject userinfo) {

        SharedPreferences sp = LdwApplication.getInstance().getSharedPreferences(LocalStorage.class.getSimpleName(), Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sp.edit();

        // userinfo must not be null; the whole object is serialised and replaces the previous
        // record.
        editor.putString(USERINFO, userinfo.toString());

        // commit writes synchronously, so the record is stored before this returns.
        editor.commit();

    }

    public static void clearUserinfo() {

        SharedPreferences sp = LdwApplication.getInstance().getSharedPreferences(LocalStorage.class.getSimpleName(), Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sp.edit();

        editor.remove(USERINFO);

        editor.commit();

    }

}
