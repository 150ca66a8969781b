/*
 * Affect range of a dimension relation; only the template scope exists, and its integer index is
 * 1.
 */
package kd.epm.eb.common.enums.dimensionEnums;

/**
 * 维度关系的影响范围（epm_dimensionrelation.affectrange）
 */
public enum DimRelationScope {

    TEMPLATE(1);

    private final int index;

    DimRelationScope(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
