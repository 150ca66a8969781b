/*
 * Mutable bean for one member that the Excel plugin lists, with plain get/set pairs and no logic.
 * The dynamic flag tells dynamic entries from static ones, and memberScope carries an Integer
 * scope code that this class does not interpret.
 */
package kd.epm.eb.formplugin.excel.excelEntity;

/**
 * Excel 插件取数：动态或静态成员
 */
public class ExcelDynamicMemberEntity {

    private Long id;
    private String name;
    private String number;
    private Integer memberScope;
    private Boolean dynamic;
    /**
     * The dimension is referenced by number here, not by id as in most of the sibling beans.
     */
    private String dimensionNumber;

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

    public Integer getMemberScope() {
        return memberScope;
    }

    public void setMemberScope(Integer memberScope) {
        this.memberScope = memberScope;
    }

    public Boolean getDynamic() {
        return dynamic;
    }

    public void setDynamic(Boolean dynamic) {
        this.dynamic = dynamic;
    }

    public String getDimensionNumber() {
        return dimensionNumber;
    }

    public void setDimensionNumber(String dimensionNumber) {
        this.dimensionNumber = dimensionNumber;
    }
}
