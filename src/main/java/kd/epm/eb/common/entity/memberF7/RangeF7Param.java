/*
 * Carries everything a member range picker needs in one serializable object: model and dataset,
 * conditions already chosen, members and filters to exclude, permission and display switches, and
 * the close callback. Many flags are Boolean wrappers that stay null until set, so null has to be
 * read as not set; isShowExclude does that for showExclude. The form show parameter is transient
 * and is dropped when the object is serialized. Most later fields have only setters here and are
 * filled in before the picker opens.
 */
package kd.epm.eb.common.entity.memberF7;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.dao.formula.MemberCondition;

/**
 * 成员范围 F7 的参数：已选条件、可否排除成员与显示选项。
 */
public class RangeF7Param implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Conditions already chosen; null until set, and the list is stored without copying.
     */
    private List<MemberCondition> con_list;
    /**
     * Boolean wrappers like this one start null, which is neither true nor false; unboxing a null
     * into a boolean throws NullPointerException.
     */
    private Boolean singleSelect;
    private Long bizModelId;
    private Boolean enableView;
    private Boolean showNotEnable;
    private Boolean hideBudgetOccupation;
    private Boolean showExclude;
    /**
     * Ids of members to keep out of the choice, stored as given.
     */
    private Set<Long> excludeMemberIds;
    /**
     * Extra query filters for the member list, stored as given.
     */
    private List<QFilter> qFilters;
    private CloseCallBack closeCallBack;

    public List<MemberCondition> getCon_list() {
        return con_list;
    }

    public void setCon_list(List<MemberCondition> con_list) {
        this.con_list = con_list;
    }

    public Boolean getSingleSelect() {
        return singleSelect;
    }

    public void setSingleSelect(Boolean singleSelect) {
        this.singleSelect = singleSelect;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public void setBizModelId(Long bizModelId) {
        this.bizModelId = bizModelId;
    }

    public Boolean getEnableView() {
        return enableView;
    }

    public void setEnableView(Boolean enableView) {
        this.enableView = enableView;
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

    public Boolean getShowExclude() {
        return showExclude;
    }

    public void setShowExclude(Boolean showExclude) {
        this.showExclude = showExclude;
    }

    public Set<Long> getExcludeMemberIds() {
        return excludeMemberIds;
    }

    public void setExcludeMemberIds(Set<Long> excludeMemberIds) {
        this.excludeMemberIds = excludeMemberIds;
    }

    public List<QFilter> getqFilters() {
        return qFilters;
    }

    public void setqFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    /**
     * Dataset id and permission switch travel with the model id; both are null until set.
     */
    private Long datasetId;
    private Boolean needPermCheck;
    private Boolean openProperty;
    private Boolean switchViewBySelMem;

    public Long getDatasetId() {
        return datasetId;
    }

    public void setDatasetId(Long datasetId) {
        this.datasetId = datasetId;
    }

    public Boolean getNeedPermCheck() {
        return needPermCheck;
    }

    public void setNeedPermCheck(Boolean needPermCheck) {
        this.needPermCheck = needPermCheck;
    }

    /** 是否可按成员属性选择。 */
    public Boolean getOpenProperty() {
        return openProperty;
    }

    public void setOpenProperty(Boolean openProperty) {
        this.openProperty = openProperty;
    }

    public Boolean getSwitchViewBySelMem() {
        return switchViewBySelMem;
    }

    public void setSwitchViewBySelMem(Boolean switchViewBySelMem) {
        this.switchViewBySelMem = switchViewBySelMem;
    }

    /** 浮动设置等选择模式、变量参数、可选范围、是否可选浮动、已选成员（base64）、是否查分解、是否可选系统变量、排除项；实体维时选择界面的打开参数 */
    private F7PatternEnum pattern;
    /**
     * Text value, not a boolean, stored as given.
     */
    private String isNeedVar;
    private List<String> userRange;
    private boolean checkFloat;
    private String memberInfo;
    private boolean queryDecompose;
    private boolean needSysVar;
    private ExcludeParam excludeParam;
    /**
     * Transient, so it is not written during Java serialization and is null in a deserialized copy
     * until set again.
     */
    private transient FormShowParameter showParameter;

    public void setPattern(F7PatternEnum pattern) {
        this.pattern = pattern;
    }

    public F7PatternEnum getPattern() {
        return pattern;
    }

    public void setIsNeedVar(String isNeedVar) {
        this.isNeedVar = isNeedVar;
    }

    /** 变量页签可多选；可选预算期间的根节点 */
    private boolean multiVariable;
    /**
     * Defaults to true, unlike the other primitive flags, which start false;
     * setCanSelectBudgetPeriodRoot(false) turns it off.
     */
    private boolean canSelectBudgetPeriodRoot = true;

    public void setMultiVariable(boolean multiVariable) {
        this.multiVariable = multiVariable;
    }

    public void setCanSelectBudgetPeriodRoot(boolean canSelectBudgetPeriodRoot) {
        this.canSelectBudgetPeriodRoot = canSelectBudgetPeriodRoot;
    }

    public void setUserRange(List<String> userRange) {
        this.userRange = userRange;
    }

    public void setCheckFloat(boolean checkFloat) {
        this.checkFloat = checkFloat;
    }

    public void setMemberInfo(String memberInfo) {
        this.memberInfo = memberInfo;
    }

    public void setQueryDecompose(boolean queryDecompose) {
        this.queryDecompose = queryDecompose;
    }

    public void setNeedSysVar(boolean needSysVar) {
        this.needSysVar = needSysVar;
    }

    public void setExcludeParam(ExcludeParam excludeParam) {
        this.excludeParam = excludeParam;
    }

    public void setShowParameter(FormShowParameter showParameter) {
        this.showParameter = showParameter;
    }

    /** 维度在选择页面上的标识 */
    private String sign;

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    /**
     * One of ALL, MINI or CUSTOMIZE; null until set.
     */
    private kd.epm.eb.common.enums.F7RangeTypeEnum rangeType;
    /** 显示自定义属性的成员实体 */
    private final List<String> showCustomProperties = new java.util.ArrayList<>(4);
    /**
     * Primitive, so false unless set.
     */
    private boolean canSelectRootBoolean;
    private kd.epm.eb.common.member.f7.InContainerF7Param inContainerF7Param;
    /** 支持属性设置；已有的属性设置 */
    private boolean supportPropSetting;
    /**
     * Kept as plain text; nothing here parses it.
     */
    private String propSettingString;

    public void setRangeType(kd.epm.eb.common.enums.F7RangeTypeEnum rangeType) {
        this.rangeType = rangeType;
    }

    /**
     * Returns the live list, so additions through it change this object.
     */
    public List<String> getShowCustomProperties() {
        return showCustomProperties;
    }

    public void setCanSelectRootBoolean(boolean canSelectRootBoolean) {
        this.canSelectRootBoolean = canSelectRootBoolean;
    }

    public void setInContainerF7Param(kd.epm.eb.common.member.f7.InContainerF7Param inContainerF7Param) {
        this.inContainerF7Param = inContainerF7Param;
    }

    /**
     * Null-safe reading of showExclude: null and false both give false, while getShowExclude may
     * return null.
     */
    public boolean isShowExclude() {
        return Boolean.TRUE.equals(showExclude);
    }

    public void setSupportPropSetting(boolean supportPropSetting) {
        this.supportPropSetting = supportPropSetting;
    }

    public void setPropSettingString(String propSettingString) {
        this.propSettingString = propSettingString;
    }
}
