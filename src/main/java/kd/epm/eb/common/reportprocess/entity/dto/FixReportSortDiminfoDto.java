/*
 * Mutable serializable bean describing one sort rule for a fixed report's floating rows, with
 * index giving its position among several rules. It offers both a no-argument constructor with
 * setters and a five-argument constructor.
 */
package kd.epm.eb.common.reportprocess.entity.dto;

import java.io.Serializable;

/**
 * 固定报表浮动行排序规则：维度、排序依据、排序方向、层级方向和顺序号
 */
public class FixReportSortDiminfoDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private String sortOrder;
    private String orderBy;
    /**
     * Primitive int, so an instance built by the no-argument constructor starts at 0 rather than
     * null.
     */
    private int index;
    private String dimnumber;
    /**
     * Primitive boolean, false until set.
     */
    private boolean custom;
    private String levelCombo;

    public FixReportSortDiminfoDto() {
    }

    /**
     * levelCombo is not among the arguments; it stays null until setLevelCombo is called.
     */
    public FixReportSortDiminfoDto(String sortOrder, String orderBy, int index, String dimnumber, boolean custom) {
        this.sortOrder = sortOrder;
        this.orderBy = orderBy;
        this.index = index;
        this.dimnumber = dimnumber;
        this.custom = custom;
    }

    public String getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(String sortOrder) {
        this.sortOrder = sortOrder;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getDimnumber() {
        return dimnumber;
    }

    public void setDimnumber(String dimnumber) {
        this.dimnumber = dimnumber;
    }

    public boolean isCustom() {
        return custom;
    }

    public void setCustom(boolean custom) {
        this.custom = custom;
    }

    public String getLevelCombo() {
        return levelCombo;
    }

    public void setLevelCombo(String levelCombo) {
        this.levelCombo = levelCombo;
    }
}
