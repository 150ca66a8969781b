/*
 * Mutable bean for one custom property of a dimension, with plain get/set pairs and no logic.
 * Properties form a tree of their own, and parentId, level, longNumber and dseq place each one in
 * that tree.
 */
package kd.epm.eb.formplugin.excel.excelEntity;

/**
 * Excel 插件取数：维度的自定义属性
 */
public class ExcelDimPropertyEntity {

    private Long id;
    private String number;
    private String name;
    /**
     * References are plain ids and numbers, not nested objects, so the reader of these beans has
     * to link parents and children itself.
     */
    private Long parentId;
    private Integer level;
    private String longNumber;
    private Long dseq;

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

    public Integer getLevel() {
        return level;
    }

    public void setLevel(Integer level) {
        this.level = level;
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
}
