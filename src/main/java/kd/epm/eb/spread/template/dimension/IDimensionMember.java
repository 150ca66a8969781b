/*
 * Template member contract shared by row, column, page and metric members. Jackson reads any value
 * of this type as a DefaultDimMember, and exclusion can only be read through this interface.
 */
package kd.epm.eb.spread.template.dimension;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * 模板中的维度成员：编码（可为变量）、取数范围（RangeEnum 的值，如 10 为本身）与类型（RangeF7PropertyCataEnum：成员、属性、变量）
 */
@JsonDeserialize(as = DefaultDimMember.class)
public interface IDimensionMember {

    Long getId();

    void setId(Long id);

    String getNumber();

    void setNumber(String number);

    String getName();

    void setName(String name);

    int getScope();

    void setScope(int scope);

    /** 属性值的长编码“属性编码!属性值编码” */
    String getLongNumber();

    void setLongNumber(String longNumber);

    String getType();

    void setType(String type);

    boolean getIsExclude();
}
