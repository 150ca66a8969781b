/*
 * Maps each import source index to the base data entity to read and, where present, its category
 * entity.
 */
package kd.epm.eb.common.enums;

/**
 * 同步基础资料到科目维度的来源：会计科目（按科目类型分类）、费用项目
 */
public enum AccountSystemInportTypeEnum {
    ACCOUNT_SUBJECTS("1", "bd_accountview", "bd_accounttype"),
    /**
     * No category entity, so getTypeBaseDataKey returns null for this source.
     */
    COST_ITEMS("2", "bd_expenseitem", null);

    private final String index;
    /** 来源基础资料 */
    private final String baseDataKey;
    /** 来源的分类基础资料，没有分类时为 null */
    private final String typeBaseDataKey;

    AccountSystemInportTypeEnum(String index, String baseDataKey, String typeBaseDataKey) {
        this.index = index;
        this.baseDataKey = baseDataKey;
        this.typeBaseDataKey = typeBaseDataKey;
    }

    public String getIndex() {
        return index;
    }

    public String getBaseDataKey() {
        return baseDataKey;
    }

    public String getTypeBaseDataKey() {
        return typeBaseDataKey;
    }

    /**
     * Exact, case-sensitive match; e.g. "1" gives ACCOUNT_SUBJECTS. Null or unknown text gives
     * null, since index.equals(null) is false.
     */
    public static AccountSystemInportTypeEnum getEnumByIndex(String index) {
        for (AccountSystemInportTypeEnum value : values()) {
            if (value.index.equals(index)) {
                return value;
            }
        }
        return null;
    }
}
