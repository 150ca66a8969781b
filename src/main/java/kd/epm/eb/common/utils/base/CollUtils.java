package kd.epm.eb.common.utils.base;

/**
 * 集合工具
 */
public class CollUtils {

    private CollUtils() {
    }

    @SafeVarargs
    public static <T> T[] getArray(T... items) {
        return items;
    }
}
