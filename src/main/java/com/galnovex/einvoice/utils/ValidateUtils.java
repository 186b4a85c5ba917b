/*
 * Static checks for form input, each a precompiled regex or a length test. The is* methods return
 * true when the text fits. isInvalidChar and isInvalidAllChar instead return true when a forbidden
 * character appears anywhere.
 */
package com.galnovex.einvoice.utils;

import java.util.regex.Pattern;

/**
 * 输入校验工具类
 */

public class ValidateUtils {

    // 特殊字符 < > /
    private static final Pattern INVALID_CHAR = Pattern.compile("[<>/]");
    // 汉字、字母、数字、下划线以外的字符
    private static final Pattern INVALID_ALL_CHAR = Pattern.compile("[^\\u4e00-\\u9fa5a-zA-Z0-9_]");
    // 纳税人识别号:15位、18位或20位数字或大写字母
    private static final Pattern NSRSBH = Pattern.compile("^([0-9A-Z]{15}|[0-9A-Z]{18}|[0-9A-Z]{20})$");
    // 手机号:1开头的11位数字
    private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");
    // 固定电话:可带区号(0开头3-4位,可用-连接)和分机号
    private static final Pattern TELEPHONE = Pattern.compile("^(0\\d{2,3}-?)?\\d{7,8}(-\\d{1,6})?$");
    private static final Pattern NUMBER = Pattern.compile("^\\d+$");
    private static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");
    private static final Pattern URL = Pattern.compile("^(?i)https?://\\S+$");

    public static boolean isEmpty(String str) {
        // Null counts as empty; a string of spaces does not.
        return str == null || str.length() == 0;
    }

    public static boolean isInvalidChar(String str) {
        // Uses find() rather than matches(), so a single '<', '>' or '/' anywhere in the string is
        // enough.
        return INVALID_CHAR.matcher(str).find();
    }

    public static boolean isInvalidAllChar(String str) {
        return INVALID_ALL_CHAR.matcher(str).find();
    }

    // 长度不超过len
    public static boolean isLimitLen(String str, int len) {
        // Counts UTF-16 units, so each common Chinese character counts as one.
        return str.length() <= len;
    }

    public static boolean isNsrsbh(String str) {
        return NSRSBH.matcher(str).matches();
    }

    // 电话:固定电话或手机号
    public static boolean isPhoneNO(String str) {
        // The landline pattern is tried first: "010-62345678" matches as 0, 10, a hyphen, then 8
        // digits. "13800138000" fails that pattern and passes as a mobile number.
        return TELEPHONE.matcher(str).matches() || isMobileNO(str);
    }

    public static boolean isMobileNO(String str) {
        return MOBILE.matcher(str).matches();
    }

    public static boolean isNotMobileNO(String str) {
        return !isMobileNO(str);
    }

    public static boolean isNotNumber(String str) {
        return !NUMBER.matcher(str).matches();
    }

    public static boolean isEmail(String str) {
        return EMAIL.matcher(str).matches();
    }

    public static boolean isURL(String str) {
        return URL.matcher(str).matches();
    }
}
