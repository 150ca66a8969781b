package kd.epm.eb.common.utils.base;

/**
 * 常用取值转换
 */
public class KdUtils {

    private KdUtils() {
    }

    /**
     * "true"、"1" 为真，其余（含 null）为假。
     */
    public static Boolean getBoolean(String value) {
        return "true".equalsIgnoreCase(value) || "1".equals(value);
    }
}
