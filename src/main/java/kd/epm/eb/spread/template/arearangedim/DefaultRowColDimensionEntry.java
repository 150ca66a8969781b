/*
 * One dimension on a data area's row or column axis, with its members and display options:
 * floating, quick add under a default parent, property settings, an extra property string, the
 * dimension view by id and number, and a cell style. Members are copied on set and can also be
 * appended one at a time. The style is written to JSON under the name style, matching its setter.
 */
package kd.epm.eb.spread.template.arearangedim;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;

/**
 * 数据区域行或列上的一个维度及其成员
 */
public class DefaultRowColDimensionEntry implements IRowColDimensionEntry, Serializable {
    private static final long serialVersionUID = 1L;

    private IDimension dimension;
    private List<IDimensionMember> members = new ArrayList<>();
    /**
     * With Jackson's is-getter rule, isFloat and setFloat map this field to the JSON property
     * float.
     */
    private boolean isFloat;
    private boolean quickAddNew;
    private String defaultParentNum;
    private String propSettingString;
    private String exProp;
    private Long viewId;
    private String viewNumber;

    @Override
    public IDimension getDimension() {
        return dimension;
    }

    @Override
    public void setDimension(IDimension dimension) {
        this.dimension = dimension;
    }

    @Override
    public List<IDimensionMember> getMembers() {
        return members;
    }

    @Override
    public void setMembers(List<IDimensionMember> members) {
        // Null becomes an empty list, otherwise a copy, so getMembers never returns null and
        // addOneMember always has a list to append to.
        this.members = members == null ? new ArrayList<>() : new ArrayList<>(members);
    }

    @Override
    public boolean isFloat() {
        return isFloat;
    }

    @Override
    public void setFloat(boolean isFloat) {
        this.isFloat = isFloat;
    }

    @Override
    public boolean isQuickAddNew() {
        return quickAddNew;
    }

    @Override
    public void setQuickAddNew(boolean quickAddNew) {
        this.quickAddNew = quickAddNew;
    }

    @Override
    public String getDefaultParentNum() {
        return defaultParentNum;
    }

    @Override
    public void setDefaultParentNum(String defaultParentNum) {
        this.defaultParentNum = defaultParentNum;
    }

    @Override
    public String getPropSettingString() {
        return propSettingString;
    }

    @Override
    public void setPropSettingString(String propSettingString) {
        this.propSettingString = propSettingString;
    }

    @Override
    public String getExProp() {
        return exProp;
    }

    public void setExProp(String exProp) {
        this.exProp = exProp;
    }

    public Long getViewId() {
        return viewId;
    }

    /**
     * The view id and view number are set independently; nothing here keeps them in step.
     */
    public void setViewId(Long viewId) {
        this.viewId = viewId;
    }

    public String getViewNumber() {
        return viewNumber;
    }

    public void setViewNumber(String viewNumber) {
        this.viewNumber = viewNumber;
    }

    public void addOneMember(IDimensionMember member) {
        members.add(member);
    }

    /** 单元格样式 */
    private Object style;

    @Override
    @com.fasterxml.jackson.annotation.JsonProperty("style")
    public Object getCellStyleInfo() {
        return style;
    }

    @Override
    public void setStyle(Object style) {
        this.style = style;
    }
}
