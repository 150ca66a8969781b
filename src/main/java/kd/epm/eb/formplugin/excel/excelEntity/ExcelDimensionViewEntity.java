/*
 * Mutable bean for one dimension view node as the Excel plugin reads it, with plain get/set pairs
 * and no logic, so all fields start as null. Views form a tree through parentId, level, leaf and
 * longNumber, and they point at their dimension and base view by id only.
 */
package kd.epm.eb.formplugin.excel.excelEntity;

import java.util.Date;

/**
 * Excel 插件取数：维度视图
 */
public class ExcelDimensionViewEntity {

    private Long id;
    private String number;
    private String name;
    private Long parentId;
    /**
     * This field is named leaf, unlike isLeaf in ExcelDimMemberEntity, so its JavaBeans property
     * is leaf; code that maps both beans must use the two different names.
     */
    private Boolean leaf;
    private Integer level;
    private Date modifyTime;
    private String longNumber;
    /**
     * effectiveStatus, legalOrgView and enable are Boolean wrappers. A null value means not set,
     * which is distinct from false, and unboxing a null one without a check throws.
     */
    private Boolean effectiveStatus;
    private Boolean legalOrgView;
    private Boolean enable;
    /**
     * nodeType, usage and source are Integer codes whose values this class neither defines nor
     * checks.
     */
    private Integer nodeType;
    private Integer usage;
    /**
     * baseview and dimension hold plain ids despite their names; their getters return a Long, not
     * a loaded object.
     */
    private Long baseview;
    private Long dimension;
    private Integer source;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getParentId() {
        return parentId;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    public Boolean getLeaf() {
        return leaf;
    }

    public void setLeaf(Boolean leaf) {
        this.leaf = leaf;
    }

    public Integer getLevel() {
        return level;
    }

    public void setLevel(Integer level) {
        this.level = level;
    }

    public Date getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }

    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    public Boolean getEffectiveStatus() {
        return effectiveStatus;
    }

    public void setEffectiveStatus(Boolean effectiveStatus) {
        this.effectiveStatus = effectiveStatus;
    }

    public Boolean getLegalOrgView() {
        return legalOrgView;
    }

    public void setLegalOrgView(Boolean legalOrgView) {
        this.legalOrgView = legalOrgView;
    }

    public Boolean getEnable() {
        return enable;
    }

    public void setEnable(Boolean enable) {
        this.enable = enable;
    }

    public Integer getNodeType() {
        return nodeType;
    }

    public void setNodeType(Integer nodeType) {
        this.nodeType = nodeType;
    }

    public Integer getUsage() {
        return usage;
    }

    public void setUsage(Integer usage) {
        this.usage = usage;
    }

    public Long getBaseview() {
        return baseview;
    }

    public void setBaseview(Long baseview) {
        this.baseview = baseview;
    }

    public Long getDimension() {
        return dimension;
    }

    public void setDimension(Long dimension) {
        this.dimension = dimension;
    }

    public Integer getSource() {
        return source;
    }

    public void setSource(Integer source) {
        this.source = source;
    }
}
