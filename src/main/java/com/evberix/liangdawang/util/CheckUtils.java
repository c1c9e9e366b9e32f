/*
 * Static input checks for phone number format and for non-empty strings; both return false for
 * null.
 */
package com.evberix.liangdawang.util;

import java.util.regex.Pattern;

/**
 * 输入校验
 */
public class CheckUtils {

    /**
     * 大陆手机号：1开头的11位数字，第二位3-9
     */
    public static boolean isChinaPhoneLegal(String str) {
        // The whole string must match, so a leading space or a +86 prefix fails.
        return str != null && Pattern.matches("^1[3-9]\\d{9}$", str);
    }

    public static boolean isNotEmpty(String str) {
        return str != null && !"".equals(str);
    }
}
