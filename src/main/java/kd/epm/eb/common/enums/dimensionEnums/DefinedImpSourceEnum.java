/*
 * Describes where custom dimension members can be imported from. Each source carries an index, the
 * entity for its list, an optional group entity for the left tree, and whether the list is
 * filtered by organization. Sources are looked up by index, falling back to country, or by entity
 * number to read the filter flag.
 */
package kd.epm.eb.common.enums.dimensionEnums;

/**
 * 自定义维度成员导入的来源基础资料：实体、分组实体（左树）、是否按组织过滤
 */
public enum DefinedImpSourceEnum {
    /**
     * Country has no group entity, so getGroupEntityNum returns null for it and no organization
     * filter applies.
     */
    country("1", "bd_country", null, false),
    assistant("2", "bos_assistantdata_detail", "bos_assistantdatagroup", true);

    private final String index;
    private final String entityNum;
    private final String groupEntityNum;
    private final boolean orgFilter;

    DefinedImpSourceEnum(String index, String entityNum, String groupEntityNum, boolean orgFilter) {
        this.index = index;
        this.entityNum = entityNum;
        this.groupEntityNum = groupEntityNum;
        this.orgFilter = orgFilter;
    }

    public String getEntityNum() {
        return entityNum;
    }

    /** 列表绑定的实体 */
    public String getEntitytNum() {
        return entityNum;
    }

    public String getGroupEntityNum() {
        return groupEntityNum;
    }

    /**
     * The match is on entity number, not on index. An entity that is not listed, or null, gives
     * false.
     */
    public static boolean isOrgFilter(String entityNum) {
        for (DefinedImpSourceEnum value : values()) {
            if (value.entityNum.equals(entityNum)) {
                return value.orgFilter;
            }
        }
        return false;
    }

    /**
     * This never returns null. An unknown index such as "3", or a null index, falls back to
     * country.
     */
    public static DefinedImpSourceEnum getDefinedSourceEnum(String index) {
        for (DefinedImpSourceEnum value : values()) {
            if (value.index.equals(index)) {
                return value;
            }
        }
        return country;
    }
}
