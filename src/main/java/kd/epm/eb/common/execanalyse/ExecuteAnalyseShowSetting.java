/*
 * Serializable display options for the analysis grid with defaults ready on construction: member
 * names shown, amounts in yuan with two decimals, and empty rows and sequence numbers hidden.
 */
package kd.epm.eb.common.execanalyse;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.epm.eb.common.analysereport.constants.UnitEnum;
import kd.epm.eb.common.applybill.MemberShowType;

/**
 * 执行分析的显示设置：成员显示方式、单位、小数位、是否显示空行和序号、隐藏的维度及其成员
 */
public class ExecuteAnalyseShowSetting implements Serializable {

    private static final long serialVersionUID = 1L;

    private MemberShowType memberShowType = MemberShowType.NAME;

    private UnitEnum unit = UnitEnum.YUAN;

    /**
     * Decimal places for amounts; no range is checked on set, so a negative value is stored as
     * given.
     */
    private int metricScale = 2;

    private boolean showEmptyRow;

    private boolean showSqe;

    /**
     * Hidden dimension number to member number; there is no setter, so callers fill the returned
     * map in place.
     */
    private Map<String, String> hideDimToMemNumMap = new HashMap<>(16);

    public MemberShowType getMemberShowType() {
        return memberShowType;
    }

    public void setMemberShowType(MemberShowType memberShowType) {
        this.memberShowType = memberShowType;
    }

    public UnitEnum getUnit() {
        return unit;
    }

    public void setUnit(UnitEnum unit) {
        this.unit = unit;
    }

    public int getMetricScale() {
        return metricScale;
    }

    public void setMetricScale(int metricScale) {
        this.metricScale = metricScale;
    }

    public boolean isShowEmptyRow() {
        return showEmptyRow;
    }

    public void setShowEmptyRow(boolean showEmptyRow) {
        this.showEmptyRow = showEmptyRow;
    }

    public boolean isShowSqe() {
        return showSqe;
    }

    public void setShowSqe(boolean showSqe) {
        this.showSqe = showSqe;
    }

    public Map<String, String> getHideDimToMemNumMap() {
        return hideDimToMemNumMap;
    }
}
