/*
 * Checks account rules under Robolectric. It covers the phone format CheckUtils accepts, and how
 * UserUtils reads user JSON stored through LocalStorage, with missing or unparseable data read as
 * logged out with empty numbers. It also checks that both JSON callbacks toast each failure and
 * pass only the answer part to doCallback.
 */
package com.evberix.liangdawang;

import android.content.Context;

import com.evberix.liangdawang.application.LdwApplication;
import com.evberix.liangdawang.util.CheckUtils;
import com.evberix.liangdawang.util.HttpJSONArrayCallback;
import com.evberix.liangdawang.util.HttpJSONObjectCallback;
import com.evberix.liangdawang.util.HttpUtils;
import com.evberix.liangdawang.util.LocalStorage;
import com.evberix.liangdawang.util.UserUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AccountRulesTest {

    @Test
    public void phoneRuleTakesElevenDigitsFromOneThenThreeToNine() {
        // Valid samples use second digits 3, 5 and 9, the two bounds and a middle value of the
        // allowed range.
        for (String ok : new String[]{"13800138000", "15912345678", "19900000000"}) {
            assertTrue(ok, CheckUtils.isChinaPhoneLegal(ok));
        }
        // The rejected samples are null, an empty string, a second digit of 2 or 0, a leading 2,
        // ten and twelve digits, a letter, a leading space and a country prefix.
        for (String bad : new String[]{null, "", "12800138000", "10800138000", "23800138000", "1380013800",
                "138001380001", "1380013800a", " 13800138000", "+8613800138000"}) {
            assertFalse(bad, CheckUtils.isChinaPhoneLegal(bad));
        }
    }

    @Test
    public void userUtilsTreatMissingFieldsAsLoggedOutAndEmpty() throws Exception {
        assertTrue(UserUtils.unlogin());
        assertEquals("", UserUtils.staffNo());
        assertEquals("", UserUtils.custNo());

        // A missing loginResultBO means logged out.
        LocalStorage.saveUserinfo(new JSONObject("{\"roleName\":\"x\"}"));
        assertTrue(UserUtils.unlogin());
        // An empty loginId still reads as logged out, but staffNo is read from the nested staff
        // object whatever the login state.
        LocalStorage.saveUserinfo(new JSONObject("{\"loginResultBO\":{\"loginId\":\"\",\"staff\":{\"staffNo\":\"S1\"}}}"));
        assertTrue(UserUtils.unlogin());
        assertEquals("S1", UserUtils.staffNo());

        // A non-empty loginId means logged in; a staff object without staffNo and an absent
        // custInfo both read as empty strings.
        LocalStorage.saveUserinfo(new JSONObject("{\"loginResultBO\":{\"loginId\":\"u\",\"staff\":{}}}"));
        assertFalse(UserUtils.unlogin());
        assertEquals("", UserUtils.staffNo());
        assertEquals("", UserUtils.custNo());
        LocalStorage.saveUserinfo(new JSONObject("{\"loginResultBO\":{\"loginId\":\"u\",\"custInfo\":{\"custNo\":\"C9\"}}}"));
        assertEquals("C9", UserUtils.custNo());

        LocalStorage.clearUserinfo();
        assertNull(LocalStorage.getUserinfo());
    }

    @Test
    public void unparseableStoredUserReadsAsNoUser() {
        // Writes truncated JSON straight into the preferences, skipping saveUserinfo, to show that
        // an unparseable entry reads as no user.
        LdwApplication.getInstance().getSharedPreferences("LocalStorage", Context.MODE_PRIVATE)
                .edit().putString("userinfo", "{\"loginResultBO\":").commit();
        assertNull(LocalStorage.getUserinfo());
        assertTrue(UserUtils.unlogin());
        assertEquals("", UserUtils.staffNo());
    }

    @Test
    public void jsonCallbacksToastEveryFailureAndPassOnlyTheAnswer() throws Exception {
        final List<Object> got = new ArrayList<>();
        HttpJSONObjectCallback object = new HttpJSONObjectCallback() {
            @Override
            public void doCallback(JSONObject obj) {
                got.add(obj);
            }
        };
        HttpJSONArrayCallback array = new HttpJSONArrayCallback() {
            @Override
            public void doCallback(JSONArray arr) {
                got.add(arr);
            }
        };
        // Each callback gets the same three failures, and each one toasts: a transport error shows
        // its message, a result of error shows the server's message, and a success with no payload
        // shows the generic 请求失败.
        for (HttpUtils.Callback c : new HttpUtils.Callback[]{object, array}) {
            c.callback(-1, "请求失败了", null);
            assertEquals("请求失败了", ShadowToast.getTextOfLatestToast());
            c.callback(0, "", new JSONObject("{\"result\":\"error\",\"message\":\"验证码不正确\",\"responseInfo\":{},\"responseInfos\":[]}"));
            assertEquals("验证码不正确", ShadowToast.getTextOfLatestToast());
            c.callback(0, "", new JSONObject("{\"result\":\"success\"}"));
            assertEquals("请求失败", ShadowToast.getTextOfLatestToast());
            assertTrue(got.isEmpty());
        }
        // Reset so the null check below proves the successful calls show no toast.
        ShadowToast.reset();
        object.callback(0, "", new JSONObject("{\"result\":\"success\",\"responseInfo\":{\"a\":1}}"));
        // The array callback accepts a body with responseInfos even when it has no result field.
        array.callback(0, "", new JSONObject("{\"responseInfos\":[1,2]}"));
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(1, ((JSONObject) got.get(0)).getInt("a"));
        assertEquals(2, ((JSONArray) got.get(1)).length());
    }
}
