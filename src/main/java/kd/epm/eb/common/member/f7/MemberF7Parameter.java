/*
 * Holds every option for one member F7 opening and answers a few derived questions from the model
 * cache. Most fields are nullable wrappers: the isX accessors read null as false, while the getX
 * accessors return the raw value, null included. Selected ids are stored as a Set<Long> but
 * exposed as strings, and selectIdRanges is a separate map set through a setSelectIds overload.
 * Derived values are looked up through modelId on every call, so modelId must be set first, and
 * dimensionNumber as well for the dimension lookups.
 */
package kd.epm.eb.common.member.f7;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

/**
 * 成员 F7 的参数：体系、维度、视图、可选范围与显示选项。
 */
public class MemberF7Parameter implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The key for the ModelCacheContext and MemberPropCacheService lookups. getDimensionName,
     * entityNumber, canShowCustomProperty and isEb all depend on it.
     */
    private Long modelId;
    private Long dimensionId;
    private String dimensionNumber;
    /**
     * Stays null until set, so getMultiSelect can return null; callers must handle that case
     * separately from false.
     */
    private Boolean multiSelect;
    private Long busModelId;
    private Long viewId;
    private Boolean enableView;
    private Long datasetId;
    private List<Long> datasetIds;
    /**
     * Keeps first-seen order when filled from strings through setSelectIds(List).
     */
    private Set<Long> selectIds;
    private Boolean showNotEnable;
    private Boolean hideBudgetOccupation;
    private Boolean showVariable;
    private Integer variableType;
    private Boolean canSelectBudgetPeriodRoot;

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(Long dimensionId) {
        this.dimensionId = dimensionId;
    }

    public String getDimensionNumber() {
        return dimensionNumber;
    }

    public void setDimensionNumber(String dimensionNumber) {
        this.dimensionNumber = dimensionNumber;
    }

    public Boolean getMultiSelect() {
        return multiSelect;
    }

    public void setMultiSelect(Boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public Long getBusModelId() {
        return busModelId;
    }

    public void setBusModelId(Long busModelId) {
        this.busModelId = busModelId;
    }

    public Long getViewId() {
        return viewId;
    }

    public void setViewId(Long viewId) {
        this.viewId = viewId;
    }

    public Boolean getEnableView() {
        return enableView;
    }

    public void setEnableView(Boolean enableView) {
        this.enableView = enableView;
    }

    public Long getDatasetId() {
        return datasetId;
    }

    public void setDatasetId(Long datasetId) {
        this.datasetId = datasetId;
    }

    public List<Long> getDatasetIds() {
        return datasetIds;
    }

    public void setDatasetIds(List<Long> datasetIds) {
        this.datasetIds = datasetIds;
    }

    /** 已选成员的 id（文本） */
    public List<String> getSelectIds() {
        // Builds a new list on every call, so editing the result leaves the stored ids unchanged.
        // Returns null when nothing was set.
        return selectIds == null ? null : selectIds.stream().map(String::valueOf).collect(java.util.stream.Collectors.toList());
    }

    public void setSelectIds(List<String> selectIds) {
        // Each string is parsed with Long.valueOf, so a non-numeric id throws
        // NumberFormatException. Duplicates collapse and the first-seen order is kept; for
        // example, "3", "1", "3" becomes {3, 1}.
        this.selectIds = selectIds == null ? null
                : selectIds.stream().map(Long::valueOf).collect(java.util.stream.Collectors.toCollection(java.util.LinkedHashSet::new));
    }

    public void setSelectIds(Set<Long> selectIds) {
        // Stores the caller's set itself, so later changes to it show through here.
        this.selectIds = selectIds;
    }

    public Boolean getShowNotEnable() {
        return showNotEnable;
    }

    public void setShowNotEnable(Boolean showNotEnable) {
        this.showNotEnable = showNotEnable;
    }

    public Boolean getHideBudgetOccupation() {
        return hideBudgetOccupation;
    }

    public void setHideBudgetOccupation(Boolean hideBudgetOccupation) {
        this.hideBudgetOccupation = hideBudgetOccupation;
    }

    public Boolean getShowVariable() {
        return showVariable;
    }

    public void setShowVariable(Boolean showVariable) {
        this.showVariable = showVariable;
    }

    public Integer getVariableType() {
        return variableType;
    }

    public void setVariableType(Integer variableType) {
        this.variableType = variableType;
    }

    public Boolean getCanSelectBudgetPeriodRoot() {
        return canSelectBudgetPeriodRoot;
    }

    public void setCanSelectBudgetPeriodRoot(Boolean canSelectBudgetPeriodRoot) {
        this.canSelectBudgetPeriodRoot = canSelectBudgetPeriodRoot;
    }

    /** 返回数据的类型（类名）；为空时返回成员列表 */
    private String returnDataType;
    /** 附加的成员过滤 */
    private final List<kd.bos.orm.query.QFilter> customFilters = new java.util.ArrayList<>();

    public String getReturnDataType() {
        return returnDataType;
    }

    public void setReturnDataType(String returnDataType) {
        this.returnDataType = returnDataType;
    }

    /** 同 setReturnDataType：返回数据的类名。 */
    public void setReturnClassName(String returnClassName) {
        this.returnDataType = returnClassName;
    }

    /** 选中成员时是否按其视图切换视图 */
    private Boolean switchViewBySelMem;
    /** 是否只列出有权限的成员 */
    private Boolean verifyPermission;

    public Boolean getSwitchViewBySelMem() {
        return switchViewBySelMem;
    }

    public void setSwitchViewBySelMem(Boolean switchViewBySelMem) {
        this.switchViewBySelMem = switchViewBySelMem;
    }

    public Boolean getVerifyPermission() {
        return verifyPermission;
    }

    public void setVerifyPermission(Boolean verifyPermission) {
        this.verifyPermission = verifyPermission;
    }

    /** 与其他维度已选成员组合后的权限限制：维度 → 视图 → 成员 id */
    private java.util.Map<String, java.util.Map<Long, Set<Long>>> combPermMap;
    /** 只列出这些属性值 */
    private Set<Long> propValIdFilter;

    /** F7 的功能：0 为选成员 */
    private int functionType;

    /**
     * An int, so it reads 0 until assigned.
     */
    public int getFunctionType() {
        return functionType;
    }

    /** 维度名称：取自体系缓存 */
    public String getDimensionName() {
        // Queries the model cache on each call. Returns null when the model has no such dimension.
        kd.epm.eb.common.cache.impl.Dimension dimension = kd.epm.eb.common.cache.ModelCacheContext.getOrCreate(modelId).getDimension(dimensionNumber);
        return dimension == null ? null : dimension.getName();
    }

    /** 维度成员所在的实体：设置的，否则为维度的成员实体 */
    public String entityNumber() {
        // An explicitly set entityNumber wins. Otherwise this returns the dimension's member
        // model, or null when the dimension is unknown.
        if (entityNumber != null) {
            return entityNumber;
        }
        kd.epm.eb.common.cache.impl.Dimension dimension = kd.epm.eb.common.cache.ModelCacheContext.getOrCreate(modelId).getDimension(dimensionNumber);
        return dimension == null ? null : dimension.getMemberModel();
    }

    /** 显示层级列；各成员的层级 */
    private Boolean showLevel;
    private java.util.Map<Long, Integer> rangeLevel;
    /** 显示排除列；排除的成员 */
    private Boolean showExclude;
    private Set<Long> excludeMemberIds;
    /** 显示自定义属性；显示系统变量 */
    private Boolean showCustomProperty;
    private Boolean showSysVar;
    /** 嵌在容器中打开时的参数 */
    private InContainerF7Param inContainerF7Param;

    public boolean isLockRangeSelect() {
        // Only an explicit true locks the range; null counts as false.
        return Boolean.TRUE.equals(lockRangeSelect);
    }

    public List<String> getCusRange() {
        // Returns the stored list as given, null included.
        return cusRange;
    }

    public boolean isShowLevel() {
        return Boolean.TRUE.equals(showLevel);
    }

    public java.util.Map<Long, Integer> getRangeLevel() {
        return rangeLevel;
    }

    public boolean isShowExclude() {
        return Boolean.TRUE.equals(showExclude);
    }

    public Set<Long> getExcludeMemberIds() {
        return excludeMemberIds;
    }

    public boolean isShowCustomProperty() {
        return Boolean.TRUE.equals(showCustomProperty);
    }

    /** 维度有自定义属性值时才能显示自定义属性 */
    public boolean canShowCustomProperty() {
        // True only when the property cache holds at least one value for dimensionNumber.
        return !getPropCache().getPropertyValues(dimensionNumber).isEmpty();
    }

    public boolean isShowVariable() {
        return Boolean.TRUE.equals(showVariable);
    }

    public boolean isShowSysVar() {
        return Boolean.TRUE.equals(showSysVar);
    }

    public InContainerF7Param getInContainerF7Param() {
        return inContainerF7Param;
    }

    public void setInContainerF7Param(InContainerF7Param inContainerF7Param) {
        this.inContainerF7Param = inContainerF7Param;
    }

    public kd.epm.eb.common.cache.IModelCacheHelper getModelCacheHelper() {
        return kd.epm.eb.common.cache.ModelCacheContext.getOrCreate(modelId);
    }

    public kd.epm.eb.common.cache.propertycache.entity.MemberPropCache getPropCache() {
        return kd.epm.eb.common.cache.propertycache.MemberPropCacheService.getOrCreate(modelId);
    }

    /** 体系是预算（EB）体系：已选成员显示编码，否则显示显示编码 */
    public boolean isEb() {
        // Reads the model object from the cache on every call.
        return getModelCacheHelper().getModelobj().isModelByEB();
    }

    public void setCombPermMap(java.util.Map<String, java.util.Map<Long, Set<Long>>> combPermMap) {
        this.combPermMap = combPermMap;
    }

    public void setPropValIdFilter(Set<Long> propValIdFilter) {
        this.propValIdFilter = propValIdFilter;
    }

    public void addCustomFilter(kd.bos.orm.query.QFilter filter) {
        // Appends to the same list that addCustomCommFilter uses.
        customFilters.add(filter);
    }

    /**
     * Returns the live list, so a caller's additions change the filters of this parameter.
     */
    public List<kd.bos.orm.query.QFilter> getCustomFilters() {
        return customFilters;
    }

    /** 是否可选根成员 */
    private Boolean canSelectRoot;
    /** 是否隐藏分解成员 */
    private Boolean hideDecompose;

    public Boolean getCanSelectRoot() {
        return canSelectRoot;
    }

    public void setCanSelectRoot(Boolean canSelectRoot) {
        this.canSelectRoot = canSelectRoot;
    }

    public Boolean getHideDecompose() {
        return hideDecompose;
    }

    public void setHideDecompose(Boolean hideDecompose) {
        this.hideDecompose = hideDecompose;
    }

    /** 同 addCustomFilter：附加的成员过滤。 */
    public void addCustomCommFilter(kd.bos.orm.query.QFilter filter) {
        customFilters.add(filter);
    }

    public void addCustomCommFilter(List<kd.bos.orm.query.QFilter> filters) {
        // Appends every filter in order. A null list throws from addAll.
        customFilters.addAll(filters);
    }

    /** 已选成员 id 及各自的范围（RangeEnum 的 index） */
    private java.util.Map<Long, Integer> selectIdRanges;
    private Boolean returnAllData;
    private Boolean mustSelected;
    private Boolean lockRangeSelect;
    private String entityNumber;
    private kd.epm.eb.common.enums.RangeEnum defRangeValue;
    private List<String> cusRange;
    private kd.epm.eb.common.enums.F7RangeTypeEnum rangeType;

    /**
     * Fills selectIdRanges and leaves selectIds untouched. Which overload runs depends on the
     * argument's static type.
     */
    public void setSelectIds(java.util.Map<Long, Integer> selectIdRanges) {
        this.selectIdRanges = selectIdRanges;
    }

    public void setReturnAllData(boolean returnAllData) {
        // The primitive argument is boxed, so this setter cannot store null.
        this.returnAllData = returnAllData;
    }

    public void setMustSelected(boolean mustSelected) {
        this.mustSelected = mustSelected;
    }

    public void setLockRangeSelect(boolean lockRangeSelect) {
        // isLockRangeSelect reads this; while it is unset, the lock is off.
        this.lockRangeSelect = lockRangeSelect;
    }

    public void setEntityNumber(String entityNumber) {
        // Overrides the member model that entityNumber() would otherwise take from the dimension.
        this.entityNumber = entityNumber;
    }

    public void setDefRangeValue(kd.epm.eb.common.enums.RangeEnum defRangeValue) {
        this.defRangeValue = defRangeValue;
    }

    public void setCusRange(List<String> cusRange) {
        this.cusRange = cusRange;
    }

    public void setRangeType(kd.epm.eb.common.enums.F7RangeTypeEnum rangeType) {
        this.rangeType = rangeType;
    }

    /** 可切换的视图 */
    private List<Long> viewIds;
    /** 不可选的成员编码 */
    private Set<String> disableNumbers;
    /** 只能选明细成员 */
    private Boolean onlySelLeaf;

    public List<Long> getViewIds() {
        return viewIds;
    }

    public void setViewIds(List<Long> viewIds) {
        // Stored as given; each getter returns the same reference.
        this.viewIds = viewIds;
    }

    public Set<String> getDisableNumbers() {
        return disableNumbers;
    }

    public void setDisableNumbers(Set<String> disableNumbers) {
        this.disableNumbers = disableNumbers;
    }

    public Boolean getOnlySelLeaf() {
        return onlySelLeaf;
    }

    public void setOnlySelLeaf(Boolean onlySelLeaf) {
        // Null means unset, which callers see as null rather than false.
        this.onlySelLeaf = onlySelLeaf;
    }

    /** 按权限裁剪成员树 */
    private Boolean cutTree;
    /** 列出明细成员 */
    private Boolean showLeaf;

    public Boolean getCutTree() {
        return cutTree;
    }

    public void setCutTree(Boolean cutTree) {
        this.cutTree = cutTree;
    }

    public Boolean getShowLeaf() {
        return showLeaf;
    }

    public void setShowLeaf(Boolean showLeaf) {
        // The wrapper keeps null distinct from an explicit false for getShowLeaf callers.
        this.showLeaf = showLeaf;
    }
}
