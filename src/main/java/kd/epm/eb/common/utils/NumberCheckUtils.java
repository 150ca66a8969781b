package kd.epm.eb.common.utils;

import java.util.regex.Pattern;

/**
 * 编码规则：半角字母、数字、下划线、连字符与点
 */
public class NumberCheckUtils {

    private static final Pattern NUMBER = Pattern.compile("[A-Za-z0-9_.\\-]+");

    private NumberCheckUtils() {
    }

    /**
     * 编码只含允许的字符
     */
    public static boolean checkNumber(String number) {
        return number != null && NUMBER.matcher(number).matches();
    }
}
