/*
 * Maps the period classification index stored on a control method to a constant and gives its
 * localized name. Indexes "1" to "4" run from the shortest span, month, to the longest, year.
 */
package kd.epm.eb.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 控制方式的期间分类：按哪一段期间累计预算与执行来控制；index 存于控制方式的 periodclassify。
 */
public enum RulePeriodClassifyEnum {

    /** 按月 */
    MONTH("1", "月", "RulePeriodClassifyEnum_0"),
    /** 按季 */
    QUARTER("2", "季", "RulePeriodClassifyEnum_1"),
    /** 按半年 */
    HALFYEAR("3", "半年", "RulePeriodClassifyEnum_2"),
    /** 按年 */
    YEAR("4", "年", "RulePeriodClassifyEnum_3");

    private final String index;
    private final String name;
    private final String resKey;

    RulePeriodClassifyEnum(String index, String name, String resKey) {
        this.index = index;
        this.name = name;
        this.resKey = resKey;
    }

    public String getName() {
        return ResManager.loadKDString(name, resKey, "epm-eb-common");
    }

    /**
     * This is an exact, case-sensitive scan. For example "2" gives QUARTER, while "5" or null
     * gives null, so the caller has to handle a missing classification.
     */
    public static RulePeriodClassifyEnum valueOfIndex(String index) {
        for (RulePeriodClassifyEnum e : values()) {
            if (e.index.equals(index)) {
                return e;
            }
        }
        return null;
    }
}
