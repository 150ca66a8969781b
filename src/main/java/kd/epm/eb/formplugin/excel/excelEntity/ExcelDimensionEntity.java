/*
 * Mutable bean for one dimension as the Excel plugin reads it: id, number, name, short number,
 * order and modify time, with plain get/set pairs and no logic.
 */
package kd.epm.eb.formplugin.excel.excelEntity;

import java.util.Date;

/**
 * Excel 插件取数：维度
 */
public class ExcelDimensionEntity {

    private Long id;
    private String number;
    private String name;
    private String shortNumber;
    /**
     * This dseq is an Integer, while the member and property beans use Long for theirs; an unset
     * value stays null.
     */
    private Integer dseq;
    /**
     * A mutable Date that the setter stores by reference.
     */
    private Date modifyTime;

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

    public String getShortNumber() {
        return shortNumber;
    }

    public void setShortNumber(String shortNumber) {
        this.shortNumber = shortNumber;
    }

    public Integer getDseq() {
        return dseq;
    }

    public void setDseq(Integer dseq) {
        this.dseq = dseq;
    }

    public Date getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }
}
