/*
 * Mutable bean with one field per column, plain get/set pairs and no other logic, so every field
 * stays null until set. One instance pairs a model with its business scope and a single dimension,
 * so a model with several dimensions needs one instance per dimension.
 */
package kd.epm.eb.formplugin.excel.excelEntity;

/**
 * Excel 插件取数：业务模型（数据集）及其维度
 */
public class ExcelBizModelEntity {

    private Long id;
    private String name;
    private String number;
    /**
     * The business scope is held as id, name and number side by side; nothing here checks that the
     * three agree.
     */
    private Long bizScopeId;
    private String bizScopeName;
    private String bizScopeNumber;
    private Long dimensionId;
    private String dimensionName;
    private String dimensionNumber;
    /**
     * The short number is kept beside dimensionNumber as a separate string; this class derives
     * neither from the other.
     */
    private String dimensionShortNumber;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public Long getBizScopeId() {
        return bizScopeId;
    }

    public void setBizScopeId(Long bizScopeId) {
        this.bizScopeId = bizScopeId;
    }

    public String getBizScopeName() {
        return bizScopeName;
    }

    public void setBizScopeName(String bizScopeName) {
        this.bizScopeName = bizScopeName;
    }

    public String getBizScopeNumber() {
        return bizScopeNumber;
    }

    public void setBizScopeNumber(String bizScopeNumber) {
        this.bizScopeNumber = bizScopeNumber;
    }

    public Long getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(Long dimensionId) {
        this.dimensionId = dimensionId;
    }

    public String getDimensionName() {
        return dimensionName;
    }

    public void setDimensionName(String dimensionName) {
        this.dimensionName = dimensionName;
    }

    public String getDimensionNumber() {
        return dimensionNumber;
    }

    public void setDimensionNumber(String dimensionNumber) {
        this.dimensionNumber = dimensionNumber;
    }

    public String getDimensionShortNumber() {
        return dimensionShortNumber;
    }

    public void setDimensionShortNumber(String dimensionShortNumber) {
        this.dimensionShortNumber = dimensionShortNumber;
    }
}
