/*
 * Implements ITemplateModel as the serializable object stored as JSON in a template's data field.
 * Most collections start as empty instances, so callers can add to them directly. Depending on the
 * field, a setter either copies the incoming collection, replaces null with an empty one, or
 * stores the argument as given. Base info, partition setting, style info and the system-variable
 * dimension list start as null. getModelId falls back to the base info's model id, which ties
 * those two fields together.
 */
package kd.epm.eb.spread.template;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.annotation.JsonIgnore;

import kd.epm.eb.spread.template.arearangedim.AreaRangeEntry;
import kd.epm.eb.spread.template.arearangedim.IAreaRangeEntry;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.partition.IPartitionSetting;
import kd.epm.eb.spread.template.spread.style.MetricCellStyleInfo;
import kd.epm.eb.spread.template.spread.style.StyleInfo;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;

/**
 * 预算模板，以 JSON 存于模板（eb_templateentity）的 data 字段
 */
public class TemplateModel implements ITemplateModel, Serializable {
    private static final long serialVersionUID = 1L;

    private BgTemplate templateBaseInfo;
    private Long modelId;
    /**
     * The page, viewpoint and hidden entry lists start empty, and their getters return these lists
     * themselves; ITemplateModel's add methods rely on that.
     */
    private List<IPageDimensionEntry> pagemembentry = new ArrayList<>();
    private List<IViewPointDimensionEntry> viewpointmembentry = new ArrayList<>();
    private List<IViewPointDimensionEntry> hidedimentry = new ArrayList<>();
    /**
     * Starts as an empty area entry, so getAreaRangeEntry returns non-null unless it is set to
     * null.
     */
    private AreaRangeEntry areaRangeEntry = new AreaRangeEntry();
    private Map<String, Long> dimensionView = new HashMap<>();
    /**
     * Null until a layout is set, as on a new template.
     */
    private IPartitionSetting partitionSetting;
    private List<String> filterDims = new ArrayList<>();
    private List<String> hideDimStringList = new ArrayList<>();
    /**
     * Unlike the other lists, this one has no default and stays null until set.
     */
    private List<String> sysCurVarDims;
    private Map<String, Map<String, String>> formulaMap = new HashMap<>();
    private StyleInfo styleInfo;
    private List<MetricCellStyleInfo> metricCellStyleInfo = new ArrayList<>();

    @Override
    public BgTemplate getTemplateBaseInfo() {
        return templateBaseInfo;
    }

    @Override
    public void setTemplateBaseInfo(BgTemplate templateBaseInfo) {
        this.templateBaseInfo = templateBaseInfo;
    }

    @Override
    public Long getModelId() {
        // A new template's model is known only from its base info until the model is first set.
        return modelId != null || templateBaseInfo == null ? modelId : templateBaseInfo.getModelID();
    }

    @Override
    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    @Override
    public List<IPageDimensionEntry> getPagemembentry() {
        return pagemembentry;
    }

    public void setPagemembentry(List<IPageDimensionEntry> pagemembentry) {
        // Copied into a new list, so later changes to the caller's list do not reach the model. A
        // null argument throws NullPointerException.
        this.pagemembentry = new ArrayList<>(pagemembentry);
    }

    @Override
    public List<IViewPointDimensionEntry> getViewpointmembentry() {
        return viewpointmembentry;
    }

    public void setViewpointmembentry(List<IViewPointDimensionEntry> viewpointmembentry) {
        // Follows the same copy rule as setPagemembentry.
        this.viewpointmembentry = new ArrayList<>(viewpointmembentry);
    }

    @Override
    public List<IViewPointDimensionEntry> getHidedimentry() {
        return hidedimentry;
    }

    public void setHidedimentry(List<IViewPointDimensionEntry> hidedimentry) {
        // Follows the same copy rule as setPagemembentry.
        this.hidedimentry = new ArrayList<>(hidedimentry);
    }

    @Override
    public IAreaRangeEntry getAreaRangeEntry() {
        return areaRangeEntry;
    }

    public void setAreaRangeEntry(AreaRangeEntry areaRangeEntry) {
        this.areaRangeEntry = areaRangeEntry;
    }

    @Override
    public Map<String, Long> getDimensionView() {
        return dimensionView;
    }

    public void setDimensionView(Map<String, Long> dimensionView) {
        // Null becomes an empty map and anything else is copied, so the getter always returns a
        // map owned by this model.
        this.dimensionView = dimensionView == null ? new HashMap<>() : new HashMap<>(dimensionView);
    }

    @JsonIgnore
    @Override
    public Map<String, Long> getDimemsionViews() {
        // Returns the same map as getDimensionView. @JsonIgnore keeps this second name out of
        // Jackson's property handling, so the map is handled only once.
        return dimensionView;
    }

    @Override
    public IPartitionSetting getPartitionSetting() {
        return partitionSetting;
    }

    @Override
    public void setPartitionSetting(IPartitionSetting partitionSetting) {
        this.partitionSetting = partitionSetting;
    }

    @Override
    public List<String> getFilterDims() {
        return filterDims;
    }

    @Override
    public void setFilterDims(List<String> filterDims) {
        // Null becomes an empty list; otherwise the caller's list is stored without copying,
        // unlike the entry lists.
        this.filterDims = filterDims == null ? new ArrayList<>() : filterDims;
    }

    @Override
    public List<String> getHideDimStringList() {
        return hideDimStringList;
    }

    @Override
    public void setHideDimStringList(List<String> hideDimStringList) {
        // Follows the same null rule as setFilterDims.
        this.hideDimStringList = hideDimStringList == null ? new ArrayList<>() : hideDimStringList;
    }

    @Override
    public List<String> getSysCurVarDims() {
        return sysCurVarDims;
    }

    @Override
    public void setSysCurVarDims(List<String> sysCurVarDims) {
        // Stored as given, including null.
        this.sysCurVarDims = sysCurVarDims;
    }

    @Override
    public Map<String, Map<String, String>> getFormulaMap() {
        return formulaMap;
    }

    public void setFormulaMap(Map<String, Map<String, String>> formulaMap) {
        // Null becomes an empty map; otherwise the caller's map is stored without copying.
        this.formulaMap = formulaMap == null ? new HashMap<>() : formulaMap;
    }

    @Override
    public StyleInfo getStyleInfo() {
        return styleInfo;
    }

    @Override
    public void setStyleInfo(StyleInfo styleInfo) {
        this.styleInfo = styleInfo;
    }

    @Override
    public List<MetricCellStyleInfo> getMetricCellStyleInfo() {
        return metricCellStyleInfo;
    }

    @Override
    public void setMetricCellStyleInfo(List<MetricCellStyleInfo> metricCellStyleInfo) {
        // Follows the same null rule as setFilterDims.
        this.metricCellStyleInfo = metricCellStyleInfo == null ? new ArrayList<>() : metricCellStyleInfo;
    }
}
