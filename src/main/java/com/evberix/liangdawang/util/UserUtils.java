/*
 * Derives login state and account numbers from the user record kept by LocalStorage. Each method
 * falls back to true or an empty string when the record or a nested field is missing.
 */
package com.evberix.liangdawang.util;

import org.json.JSONObject;

public class UserUtils {

    public static boolean unlogin() {

        JSONObject o = LocalStorage.getUserinfo();

        if (o == null) return true;

        boolean b = true;

        try {

            // Counts as logged out unless loginResultBO.loginId exists and is non-empty; a missing
            // path throws, is ignored, and leaves b true.
            b = "".equals(o.getJSONObject("loginResultBO").getString("loginId"));

        } catch (Exception e) {

        }

        return b;

    }

    public static String staffNo() {

        try {
            // A missing record throws NullPointerException and a missing key throws JSONException;
            // both are caught and give "". custNo below behaves the same way.
            return LocalStorage.getUserinfo().getJSONObject("loginResultBO").getJSONObject("staff").getString("staffNo");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }

    }

    public static String custNo() {

        try {
            return LocalStorage.getUserinfo().getJSONObject("loginResultBO").getJSONObject("custInfo").getString("custNo");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }

    }

}
