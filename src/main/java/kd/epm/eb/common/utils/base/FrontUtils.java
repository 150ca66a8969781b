/*
 * Names a class the way front-end data refers to it: the simple name with its first letter
 * lowercased.
 */
package kd.epm.eb.common.utils.base;

/**
 * 与前端约定的命名
 */
public class FrontUtils {

    private FrontUtils() {
    }

    /** 对象在前端数据中的名称：类名首字母小写，如 RelationGraphModelPojo → relationGraphModelPojo。 */
    public static String getNameString(Class<?> clazz) {
        String name = clazz.getSimpleName();
        // Only the first character changes, so URLData becomes uRLData.
        return Character.toLowerCase(name.charAt(0)) + name.substring(1);
    }
}
