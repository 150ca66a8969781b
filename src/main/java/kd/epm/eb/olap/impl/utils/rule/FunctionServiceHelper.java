/*
 * Tells whether a formula item key is a function key by checking its prefix, and returns false for
 * null.
 */
package kd.epm.eb.olap.impl.utils.rule;

/**
 * 规则函数的辅助
 */
public class FunctionServiceHelper {

    private FunctionServiceHelper() {
    }

    /** 公式项的键是否为函数的键（函数的键以“function`”开头） */
    public static boolean isFunctionKey(String key) {
        return key != null && key.startsWith("function`");
    }
}
