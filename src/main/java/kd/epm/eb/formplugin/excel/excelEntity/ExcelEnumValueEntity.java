/*
 * Mutable bean for one enumeration value: its id, the owning dimension's id, a display name and
 * the stored value string, with plain get/set pairs and no logic.
 */
package kd.epm.eb.formplugin.excel.excelEntity;

/**
 * Excel 插件取数：枚举值
 */
public class ExcelEnumValueEntity {

    private Long id;
    private Long dimensionId;
    private String name;
    /**
     * The value is kept as a String, whatever kind of data the enumeration holds.
     */
    private String value;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(Long dimensionId) {
        this.dimensionId = dimensionId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
