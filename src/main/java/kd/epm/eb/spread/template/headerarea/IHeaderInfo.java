/*
 * Read-only header contract for template row and column areas, with the type strings that getType
 * is compared against. Jackson reads it as HeaderInfo.
 */
package kd.epm.eb.spread.template.headerarea;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * 模板行区或列区的一个表头：维度（类型 Dimension）或维度属性（类型 Property，挂在其维度下）
 */
@JsonDeserialize(as = HeaderInfo.class)
public interface IHeaderInfo {

    String TYPE_DIMENSION = "Dimension";
    String TYPE_PROPERTY = "Property";

    Long getId();

    String getNumber();

    String getName();

    String getType();

    /** 属性所属维度的编码；维度表头为 null */
    String getDimNumber();
}
