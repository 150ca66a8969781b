/*
 * Mutable bean for one dimension member as the Excel plugin reads it, with plain get/set pairs and
 * no logic, so every field starts as null. Tree position is spread over parentId, level,
 * longNumber and dseq, and the owning context over dimensionId and schemeId.
 */
package kd.epm.eb.formplugin.excel.excelEntity;

import java.util.Date;

/**
 * Excel 插件取数：维度成员
 */
public class ExcelDimMemberEntity {

    private Long id;
    /**
     * Kept separate from id; this class neither fills nor compares the two, so callers decide
     * which one they match on.
     */
    private Long memberId;
    private String number;
    private String name;
    /**
     * A Boolean wrapper, so an unset value is null rather than false; the getter is getIsLeaf,
     * which JavaBeans introspection maps to a property named isLeaf.
     */
    private Boolean isLeaf;
    private Integer level;
    private Long parentId;
    /**
     * Both timestamps are mutable java.util.Date objects, and the setters store the reference they
     * are handed.
     */
    private Date createTime;
    private Date modifyTime;
    private String longNumber;
    /**
     * This dseq is a Long, while ExcelDimensionEntity keeps its dseq as an Integer, so values
     * copied between the two need a conversion.
     */
    private Long dseq;
    private Long dimensionId;
    /**
     * memberSource, showNumber and dataType are free strings; nothing in this class restricts
     * their values.
     */
    private String memberSource;
    private String showNumber;
    private Long schemeId;
    private String dataType;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getMemberId() {
        return memberId;
    }

    public void setMemberId(Long memberId) {
        this.memberId = memberId;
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

    public Boolean getIsLeaf() {
        return isLeaf;
    }

    public void setIsLeaf(Boolean isLeaf) {
        this.isLeaf = isLeaf;
    }

    public Integer getLevel() {
        return level;
    }

    public void setLevel(Integer level) {
        this.level = level;
    }

    public Long getParentId() {
        return parentId;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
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

    public Long getDseq() {
        return dseq;
    }

    public void setDseq(Long dseq) {
        this.dseq = dseq;
    }

    public Long getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(Long dimensionId) {
        this.dimensionId = dimensionId;
    }

    public String getMemberSource() {
        return memberSource;
    }

    public void setMemberSource(String memberSource) {
        this.memberSource = memberSource;
    }

    public String getShowNumber() {
        return showNumber;
    }

    public void setShowNumber(String showNumber) {
        this.showNumber = showNumber;
    }

    public Long getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(Long schemeId) {
        this.schemeId = schemeId;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }
}
