/*
 * Page dimension contract made of one dimension plus its members; Jackson reads it as
 * DefaultPageDimensionEntry.
 */
package kd.epm.eb.spread.template.pagedim;

import java.util.List;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;

/**
 * 模板的页面维：维度与可选成员
 */
@JsonDeserialize(as = DefaultPageDimensionEntry.class)
public interface IPageDimensionEntry {

    IDimension getDimension();

    void setDimension(IDimension dimension);

    /**
     * EbSpreadManager reads this list directly and skips any entry whose list is empty.
     */
    List<IDimensionMember> getMembers();

    void setMembers(List<IDimensionMember> members);
}
