/*
 * Picks the language to use, falling back to the current one from Lang.get() when the caller
 * passes null.
 */
package kd.epm.eb.common.utils.base;

import kd.bos.lang.Lang;

/**
 * 多语言
 */
public class LanguageUtils {

    private LanguageUtils() {
    }

    /**
     * The language given, or the current one when none is.
     */
    public static Lang getLang(Lang lang) {
        return lang == null ? Lang.get() : lang;
    }
}
