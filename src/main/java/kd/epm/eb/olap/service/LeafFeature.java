/*
 * Scope of rows a rule runs on, looked up by exact name.
 */
package kd.epm.eb.olap.service;

/**
 * 规则的执行范围：全部成员、仅明细成员、仅非明细成员。
 */
public enum LeafFeature {
    ALL,
    LEAF,
    NOTLEAF;

    /**
     * 按名称取执行范围，名称为空或不认识时为全部。
     */
    public static LeafFeature of(String name) {
        // Matching is case-sensitive, and a null name never equals a constant name, so null and
        // "leaf" both give ALL.
        for (LeafFeature leafFeature : values()) {
            if (leafFeature.name().equals(name)) {
                return leafFeature;
            }
        }
        return ALL;
    }
}
