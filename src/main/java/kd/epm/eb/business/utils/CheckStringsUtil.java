/*
 * Validates code strings against two whole-string patterns; null fails both checks.
 */
package kd.epm.eb.business.utils;

import java.util.regex.Pattern;

/**
 * 编码的字符校验
 */
public class CheckStringsUtil {

    /**
     * 仅半角数字、半角字母
     */
    private static final Pattern NUMBER = Pattern.compile("[A-Za-z0-9]+");

    /**
     * 以半角数字或字母开头，其后还可有下划线、连字符、点
     */
    private static final Pattern CUSTOM_PROPERTY_NUMBER = Pattern.compile("[A-Za-z0-9][A-Za-z0-9_.\\-]*");

    private CheckStringsUtil() {
    }

    public static boolean checkAllowNumStart(String number) {
        // matches needs the whole string to fit, so "ab1" passes while "ab-1" fails.
        return number != null && NUMBER.matcher(number).matches();
    }

    public static boolean checkAllowNumStartForCustonProperty(String number) {
        // Example: "a1_b.c-2" passes, while "_a" fails because the first character must be a
        // letter or digit.
        return number != null && CUSTOM_PROPERTY_NUMBER.matcher(number).matches();
    }
}
