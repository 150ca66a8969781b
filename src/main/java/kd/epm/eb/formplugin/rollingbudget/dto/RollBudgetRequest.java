/*
 * Holds the parameters of one rolling-budget run as the scheduled task assembles them for the
 * rolling-budget service: model and business-model ids, scheme numbers, paired source and target
 * audit-trail member numbers, init type, an append flag, and the custom-dimension range in both
 * its raw condition form and its expanded member form. It is a plain serializable bean with no
 * checks of its own, so each getter returns exactly what was set and null means the task did not
 * supply that value.
 */
package kd.epm.eb.formplugin.rollingbudget.dto;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.versioncopy.VersionCopyConditionDto;

public class RollBudgetRequest implements Serializable {
    /**
     * Set only when the task parameters contain a transportLogId entry; otherwise stays null.
     */
    private Long transportLogId;
    private Long modelId;
    /**
     * When this is null or empty the task finishes at full progress and never builds the service,
     * so a request reaching the service has at least one scheme.
     */
    private List<String> schemeNumbers;
    // 源版本审计追踪维度成员编码
    private List<String> srcAuditTrailNumbers;
    // 目标版本审计追踪维度成员编码
    private List<String> tarAuditTrailNumbers;
    // 初始化类型，为空时按 1 处理
    private String initType;
    /**
     * Copied unchanged from the task's loginIp parameter, so it may be null.
     */
    private String loginIp;
    // 是否追加数据
    private Boolean hasData;
    /**
     * The task sets this only for a positive id; zero, negative or absent values leave it null.
     */
    private Long bizModelId;
    /** 自定义维度条件展开后的成员集合：维度number -> 成员number集合。 */
    private Map<String, Set<String>> customDimRange;
    /** 自定义维度组合条件原始结构。 */
    private List<VersionCopyConditionDto> customDimConditions;
    /** 人类可读范围描述。 */
    private String rangeDesc;
    /** 目标数据类型编码；为空时按滚动预算的规则取 Budget。 */
    private String tarDataTypeNumber;

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public List<String> getSchemeNumbers() {
        return schemeNumbers;
    }

    public void setSchemeNumbers(List<String> schemeNumbers) {
        this.schemeNumbers = schemeNumbers;
    }

    public Long getTransportLogId() {
        return transportLogId;
    }

    public List<String> getSrcAuditTrailNumbers() {
        return srcAuditTrailNumbers;
    }

    public void setSrcAuditTrailNumbers(List<String> srcAuditTrailNumbers) {
        this.srcAuditTrailNumbers = srcAuditTrailNumbers;
    }

    public List<String> getTarAuditTrailNumbers() {
        return tarAuditTrailNumbers;
    }

    public void setTarAuditTrailNumbers(List<String> tarAuditTrailNumbers) {
        this.tarAuditTrailNumbers = tarAuditTrailNumbers;
    }

    public String getInitType() {
        return initType;
    }

    public void setInitType(String initType) {
        this.initType = initType;
    }

    public void setTransportLogId(Long transportLogId) {
        this.transportLogId = transportLogId;
    }

    public String getLoginIp() {
        return loginIp;
    }

    public void setLoginIp(String loginIp) {
        this.loginIp = loginIp;
    }

    public Boolean getHasData() {
        return hasData;
    }

    public void setHasData(Boolean hasData) {
        this.hasData = hasData;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public void setBizModelId(Long bizModelId) {
        this.bizModelId = bizModelId;
    }

    public Map<String, Set<String>> getCustomDimRange() {
        return customDimRange;
    }

    public void setCustomDimRange(Map<String, Set<String>> customDimRange) {
        this.customDimRange = customDimRange;
    }

    public List<VersionCopyConditionDto> getCustomDimConditions() {
        return customDimConditions;
    }

    public void setCustomDimConditions(List<VersionCopyConditionDto> customDimConditions) {
        this.customDimConditions = customDimConditions;
    }

    public String getRangeDesc() {
        return rangeDesc;
    }

    public void setRangeDesc(String rangeDesc) {
        this.rangeDesc = rangeDesc;
    }

    public String getTarDataTypeNumber() {
        return tarDataTypeNumber;
    }

    public void setTarDataTypeNumber(String tarDataTypeNumber) {
        this.tarDataTypeNumber = tarDataTypeNumber;
    }
}
