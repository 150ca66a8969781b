/*
 * Options for one load of grid rows: the queried data, the members along the expanded row with the
 * index of the dimension being expanded, and Boolean switches for the clearing, expanding,
 * same-dimension and load-more modes. Clearing defaults to on and the other switches to off.
 */
package kd.epm.eb.common.execanalyse;

import java.util.List;
import java.util.Map;

/**
 * 一次加载表格行的参数：已查出的数据、展开行上各维度的成员和展开的维度序号，以及加载方式
 */
public class LoadRowParameter {

    private Map<String, Object[]> analyseDataMap;

    private List<String> memberList;

    private int dimIndex;

    private Boolean clearAll = Boolean.TRUE;

    private Boolean expand = Boolean.FALSE;

    private Boolean sameDim = Boolean.FALSE;

    private Boolean loadMore = Boolean.FALSE;

    private String expandKey;

    /**
     * Leaves the data, member list and index unset: null, null and 0.
     */
    public LoadRowParameter() {
    }

    /**
     * Stores the map and list as given; the switches keep their defaults.
     */
    public LoadRowParameter(Map<String, Object[]> analyseDataMap, List<String> memberList, int dimIndex) {
        this.analyseDataMap = analyseDataMap;
        this.memberList = memberList;
        this.dimIndex = dimIndex;
    }

    /**
     * The grid is emptied only for a fresh load, not when rows are added under an expanded row.
     */
    public boolean canClearAll() {
        // Auto-unboxes both flags, so setting either to null makes this throw
        // NullPointerException; with the defaults (true, false) it returns true.
        return clearAll && !sameDim;
    }

    public Map<String, Object[]> getAnalyseDataMap() {
        return analyseDataMap;
    }

    public List<String> getMemberList() {
        return memberList;
    }

    public int getDimIndex() {
        return dimIndex;
    }

    public Boolean getClearAll() {
        return clearAll;
    }

    public void setClearAll(Boolean clearAll) {
        this.clearAll = clearAll;
    }

    public Boolean getExpand() {
        return expand;
    }

    public void setExpand(Boolean expand) {
        this.expand = expand;
    }

    public Boolean getSameDim() {
        return sameDim;
    }

    public void setSameDim(Boolean sameDim) {
        this.sameDim = sameDim;
    }

    public Boolean getLoadMore() {
        return loadMore;
    }

    public void setLoadMore(Boolean loadMore) {
        this.loadMore = loadMore;
    }

    public String getExpandKey() {
        return expandKey;
    }

    public void setExpandKey(String expandKey) {
        this.expandKey = expandKey;
    }
}
