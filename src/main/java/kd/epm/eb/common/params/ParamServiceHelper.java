/*
 * Reads a named string parameter through BgParamUtils and falls back to a default supplied by the
 * caller.
 */
package kd.epm.eb.common.params;

import kd.epm.eb.common.utils.param.BgParamUtils;

/**
 * 系统参数
 */
public class ParamServiceHelper {

    private ParamServiceHelper() {
    }

    /**
     * 参数值（运行设置中的同名参数），没有设置时取默认值
     */
    public static String queryParam(String key, String defaultValue) {
        String value = BgParamUtils.loadStringParam(key);
        // A value of only spaces also gives the default; otherwise the trimmed text is returned,
        // so " x " becomes "x".
        return value == null || value.trim().isEmpty() ? defaultValue : value.trim();
    }
}
