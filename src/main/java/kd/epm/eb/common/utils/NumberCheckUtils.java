/*
 * Validates codes against a whitelist of characters and turns failures into localized prompts.
 */
package kd.epm.eb.common.utils;

import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;

/**
 * 编码规则：半角字母、数字、下划线、连字符与点
 */
public class NumberCheckUtils {

    /**
     * The whole string must match and hold at least one character, so "" and "a b" fail while
     * "A_1.x-2" passes.
     */
    private static final Pattern NUMBER = Pattern.compile("[A-Za-z0-9_.\\-]+");

    private NumberCheckUtils() {
    }

    /**
     * 编码只含允许的字符
     */
    public static boolean checkNumber(String number) {
        return number != null && NUMBER.matcher(number).matches();
    }

    /**
     * 编码不合规则时给出提示，合规时为空
     */
    public static String checkNumberRule(String number) {
        // Blank input gets the "enter a code" prompt rather than the character-rule prompt; a null
        // return means the code is valid.
        if (number == null || number.trim().isEmpty()) {
            return ResManager.loadKDString("请输入编码。", "NumberCheckUtils_0", "epm-eb-common");
        }
        if (!checkNumber(number)) {
            return ResManager.loadKDString("编码只能由字母、数字、下划线、连字符和点组成。", "NumberCheckUtils_1", "epm-eb-common");
        }
        return null;
    }
}
