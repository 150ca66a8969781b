/*
 * Looks up an enum constant by its exact name without throwing.
 */
package kd.epm.eb.common.utils.base;

/**
 * 枚举工具
 */
public class EnumUtils {

    private EnumUtils() {
    }

    /** 按名称取枚举值，名称为空或不认识时返回 null。 */
    public static <E extends Enum<E>> E getEnum(Class<E> enumClass, String name) {
        if (name == null) {
            return null;
        }
        // Unlike Enum.valueOf, an unknown name returns null instead of throwing. Matching is
        // case-sensitive.
        for (E value : enumClass.getEnumConstants()) {
            if (value.name().equals(name)) {
                return value;
            }
        }
        return null;
    }
}
