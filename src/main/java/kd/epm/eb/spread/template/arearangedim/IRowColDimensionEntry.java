/*
 * Describes one dimension placed on a data area's rows or columns, together with its chosen
 * members and flags, as saved in the template. Jackson builds a DefaultRowColDimensionEntry
 * whenever this interface type is read from JSON.
 */
package kd.epm.eb.spread.template.arearangedim;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;

/**
 * 数据区域行或列上的一个维度及其成员；浮动维度的成员在报表上逐行展开，可快速新增成员（挂在默认上级下）
 */
@JsonDeserialize(as = DefaultRowColDimensionEntry.class)
public interface IRowColDimensionEntry {

    IDimension getDimension();

    void setDimension(IDimension dimension);

    List<IDimensionMember> getMembers();

    void setMembers(List<IDimensionMember> members);

    boolean isFloat();

    void setFloat(boolean isFloat);

    boolean isQuickAddNew();

    void setQuickAddNew(boolean quickAddNew);

    String getDefaultParentNum();

    void setDefaultParentNum(String defaultParentNum);

    String getPropSettingString();

    void setPropSettingString(String propSettingString);

    /** 扩展属性（原样随模板保存） */
    String getExProp();

    void setExProp(String exProp);

    /** 单元格样式（原样随模板保存） */
    Object getCellStyleInfo();

    void setStyle(Object style);

    /** 未被排除的成员 */
    default List<IDimensionMember> getNotExcludeMembers() {
        // Builds a fresh list on every call and keeps the members' order. A null member list gives
        // an empty list rather than null, so callers can iterate without checks.
        List<IDimensionMember> result = new ArrayList<>();
        if (getMembers() != null) {
            for (IDimensionMember member : getMembers()) {
                if (!member.getIsExclude()) {
                    result.add(member);
                }
            }
        }
        return result;
    }
}
