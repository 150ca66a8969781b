/*
 * Holds a dimension view as a tree node that also carries its dimension id, view group id and
 * source. It publishes the fixed, unmodifiable set of system dimension numbers that have no view,
 * so trying to add to that set throws UnsupportedOperationException.
 */
package kd.epm.eb.common.cache.impl;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * 维度视图（eb_dimensionview）：维度成员的另一种组织方式，成员存于 eb_viewmember。
 */
public class View extends AbstractTree {

    private static final long serialVersionUID = 1L;

    /** 没有视图的维度：只按成员树取成员。 */
    public static final Set<String> NoViewDimNums = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            SysDimensionEnum.Account.getNumber(), SysDimensionEnum.BudgetPeriod.getNumber(),
            SysDimensionEnum.Year.getNumber(), SysDimensionEnum.Period.getNumber(),
            SysDimensionEnum.Currency.getNumber(), SysDimensionEnum.Version.getNumber(),
            SysDimensionEnum.DataType.getNumber(), SysDimensionEnum.ChangeType.getNumber(),
            SysDimensionEnum.AuditTrail.getNumber(), SysDimensionEnum.Metric.getNumber(),
            SysDimensionEnum.InternalCompany.getNumber())));

    /**
     * Id of the dimension this view belongs to. It stays null until the setter runs, because
     * neither constructor fills it.
     */
    private Long dimensionId;
    private Long viewGroupId;
    private String source;

    public View() {
    }

    /**
     * Only id, number and name are passed to AbstractTree; the dimension, the group and the source
     * are left null.
     */
    public View(Long id, String number, String name) {
        super(id, number, name);
    }

    public Long getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(Long dimensionId) {
        this.dimensionId = dimensionId;
    }

    public Long getViewGroupId() {
        return viewGroupId;
    }

    public void setViewGroupId(Long viewGroupId) {
        this.viewGroupId = viewGroupId;
    }

    /** 来源：1 为系统预置。 */
    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }
}
