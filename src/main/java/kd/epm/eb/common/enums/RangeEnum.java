/*
 * Defines fifteen member ranges, each with a stored integer, an English number and a Chinese
 * label, plus lookups from an integer or text. Values step by 10 from 10 to 150. The org range
 * enum takes the labels of values 10 to 70 through getRangeByVal, so changing those labels also
 * changes its names.
 */
package kd.epm.eb.common.enums;

import java.util.Arrays;

/**
 * 成员范围：以某成员为基点取成员的方式。值（index）存入方案、模板与条件中。
 * 层级范围（LEVEL、LEVEL_EXCLUDE）另需一个层级数。
 */
public enum RangeEnum {

    /** 仅自己 */
    ONLY(10, "Only", "成员"),
    /** 自己及直接下级 */
    DIRECTSUB(20, "DirectSub", "成员及直接下级"),
    /** 直接下级 */
    DIRECTSUB_EXCLUDE(30, "DirectSubExclude", "直接下级"),
    /** 所有下级 */
    ALL_EXCLUDE(40, "AllExclude", "所有下级"),
    /** 自己及所有下级 */
    ALL(50, "All", "成员及所有下级"),
    /** 自己及指定层级内的下级 */
    LEVEL(60, "Level", "成员及指定层级下级"),
    /** 指定层级内的下级 */
    LEVEL_EXCLUDE(70, "LevelExclude", "指定层级下级"),
    /** 所有明细下级 */
    ALL_DETAIL(80, "AllDetail", "所有明细下级"),
    /** 所有非明细下级 */
    ALL_NOTDETAIL(90, "AllNotDetail", "所有非明细下级"),
    /** 自己（明细时）及所有明细下级 */
    ALL_DETAIL_INCLUDE(100, "AllDetailInclude", "成员及所有明细下级"),
    /** 直接下级中的明细 */
    DIRECTSUB_DETAIL_EXCLUDE(110, "DirectSubDetailExclude", "直接明细下级"),
    /** 自己及直接下级中的非明细 */
    DIRECTSUB_NODETAIL(120, "DirectSubNoDetail", "成员及直接非明细下级"),
    /** 直接下级中的非明细 */
    DIRECTSUB_NODETAIL_EXCLUDE(130, "DirectSubNoDetailExclude", "直接非明细下级"),
    /** 自己及所有上级 */
    ANCESTOR(140, "Ancestor", "成员及所有上级"),
    /** 所有上级 */
    ANCESTOR_EXCLUDE(150, "AncestorExclude", "所有上级");

    private final int index;
    private final String number;
    private final String name;

    RangeEnum(int index, String number, String name) {
        this.index = index;
        this.number = number;
        this.name = name;
    }

    public int getIndex() {
        return index;
    }

    /** 范围值，即 index */
    public int getValue() {
        return index;
    }

    /**
     * Text form of the index, e.g. "50" for ALL.
     */
    public String getIndStr() {
        return String.valueOf(index);
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public static RangeEnum getRangeByVal(int val) {
        // Linear scan; a value between steps, e.g. 65, matches nothing and gives null.
        for (RangeEnum e : values()) {
            if (e.index == val) {
                return e;
            }
        }
        return null;
    }

    /** 文本值；空或非数字返回 null。 */
    public static RangeEnum getRangeByVal(String val) {
        // Blank input returns early, so parseInt never sees it.
        if (val == null || val.trim().isEmpty()) {
            return null;
        }
        try {
            // Surrounding spaces are trimmed, so " 60 " gives LEVEL; text like "6a" throws inside
            // and becomes null.
            return getRangeByVal(Integer.parseInt(val.trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** 除层级范围外的所有范围。 */
    public static RangeEnum[] valuesByNoLevel() {
        // Builds a new array of the other thirteen ranges in declaration order on each call, so
        // changing it does not affect values().
        return Arrays.stream(values()).filter(e -> e != LEVEL && e != LEVEL_EXCLUDE).toArray(RangeEnum[]::new);
    }
}
