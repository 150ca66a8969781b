/*
 * Parses a rule's scope name into one of three values, matching case-insensitively and falling
 * back to LEAF.
 */
package kd.epm.eb.algo.olap;

/**
 * 规则的执行范围：只算明细（本节点）、只算非明细，或全部。
 */
public enum LeafFeature {
    LEAF,
    NOTLEAF,
    ALL;

    /**
     * 按名称取值，空或未知时为 LEAF。
     */
    public static LeafFeature of(String name) {
        for (LeafFeature feature : values()) {
            // equalsIgnoreCase(null) is false, so a null name also reaches the LEAF fallback,
            // while "all" matches ALL.
            if (feature.name().equalsIgnoreCase(name)) {
                return feature;
            }
        }
        return LEAF;
    }
}
