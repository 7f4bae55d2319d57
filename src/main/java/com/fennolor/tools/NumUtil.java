/*
 * Checks digit-only strings and turns numeric strings into short text for reading aloud.
 */
package com.fennolor.tools;

/**
 * 数字工具类
 */
public class NumUtil {

    /** 是否全为数字 */
    public static boolean isNumber(String str) {
        // Null, empty, a sign or a dot give false.
        return str != null && str.matches("[0-9]+");
    }

    /** 数值转为播报文字：整数去掉小数部分，其余保留一位小数 */
    public static String analyzeFloat(String str) {
        try {
            float value = Float.parseFloat(str);
            // Example: "5.0" gives "5", "7.86" gives "7.9", and "abc" is returned as is.
            if (value == (int) value) {
                return String.valueOf((int) value);
            }
            return String.format(java.util.Locale.US, "%.1f", value);
        } catch (NumberFormatException e) {
            return str;
        }
    }
}
