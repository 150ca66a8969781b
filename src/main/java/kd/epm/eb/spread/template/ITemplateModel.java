package kd.epm.eb.spread.template;

import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.annotation.JsonIgnore;

import kd.epm.eb.spread.template.arearangedim.IAreaRangeEntry;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;

/**
 * 预算模板：基本信息、页面维、视点维、隐藏维、数据区域及各维度使用的视图
 */
public interface ITemplateModel {

    BgTemplate getTemplateBaseInfo();

    void setTemplateBaseInfo(BgTemplate templateBaseInfo);

    Long getModelId();

    void setModelId(Long modelId);

    List<IPageDimensionEntry> getPagemembentry();

    List<IViewPointDimensionEntry> getViewpointmembentry();

    List<IViewPointDimensionEntry> getHidedimentry();

    IAreaRangeEntry getAreaRangeEntry();

    /** 维度编码 → 视图 id（可修改） */
    Map<String, Long> getDimensionView();

    /** 同 getDimensionView */
    Map<String, Long> getDimemsionViews();

    /** 模板 id，即基本信息的 id；没有基本信息时为 null */
    @JsonIgnore
    default Long getTemplateIdLong() {
        return getTemplateBaseInfo() == null ? null : getTemplateBaseInfo().getId();
    }
}
