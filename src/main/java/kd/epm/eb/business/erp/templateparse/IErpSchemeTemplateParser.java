/*
 * Callback contract for walking a template during scheme distribution. The template model comes in
 * through the setter, then single members, whole member lists per area and dimension, and the view
 * each dimension uses arrive one call at a time. The boolean form lets the parser stop the walk.
 */
package kd.epm.eb.business.erp.templateparse;

import java.util.List;

import kd.epm.eb.common.enums.dimensionEnums.RangeF7PropertyCataEnum;
import kd.epm.eb.common.enums.template.TemplateAreaEnum;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.dimension.IDimensionMember;

/**
 * 分发方案解析模板时，逐个接收模板中各区域的维度成员和维度视图
 */
public interface IErpSchemeTemplateParser {

    void setTemplateModel(ITemplateModel templateModel);

    /**
     * 一个成员（或属性、变量）；返回是否继续
     */
    boolean parse(RangeF7PropertyCataEnum rangeF7PropertyCataEnum, TemplateAreaEnum area, String areaIndex, String dimNumber,
                  IDimensionMember member, int index, String type);

    /**
     * 一个区域中某维度的成员
     */
    void parse(TemplateAreaEnum templateAreaEnum, String areaIndex, String dimNumber, List<? extends IDimensionMember> members,
               int index, String type);

    /**
     * 模板中某维度所用的视图
     */
    void parse(String dimKey, String dimNumber, Long viewId);
}
