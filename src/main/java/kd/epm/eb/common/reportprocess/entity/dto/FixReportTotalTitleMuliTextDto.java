/*
 * Immutable serializable value for one translated prefix or suffix text of a total-row title. It
 * is keyed by area range, dimension, locale and a row and column offset. All seven fields take
 * part in equals and hashCode, so the type can serve as a set element or map key when duplicate
 * texts are dropped.
 */
package kd.epm.eb.common.reportprocess.entity.dto;

import java.io.Serializable;
import java.util.Objects;

/**
 * 固定报表汇总行标题前后缀的多语言文本：一个区域、一个维度、一种语言的前缀或后缀
 */
public class FixReportTotalTitleMuliTextDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private String areaRange;
    private String type;
    private String name;
    private String localeid;
    private String dimnumber;
    /**
     * The offsets are primitive ints and compare by value in equals; the string fields compare
     * null-safely through Objects.equals.
     */
    private int rowOffset;
    private int colOffset;

    public FixReportTotalTitleMuliTextDto(String areaRange, String type, String name, String localeid,
                                          String dimnumber, int rowOffset, int colOffset) {
        this.areaRange = areaRange;
        this.type = type;
        this.name = name;
        this.localeid = localeid;
        this.dimnumber = dimnumber;
        this.rowOffset = rowOffset;
        this.colOffset = colOffset;
    }

    public String getAreaRange() {
        return areaRange;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getLocaleid() {
        return localeid;
    }

    public String getDimnumber() {
        return dimnumber;
    }

    public int getRowOffset() {
        return rowOffset;
    }

    public int getColOffset() {
        return colOffset;
    }

    /**
     * Two texts that differ only in localeid or name are distinct, so one area and dimension can
     * hold one text per language.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof FixReportTotalTitleMuliTextDto)) {
            return false;
        }
        FixReportTotalTitleMuliTextDto that = (FixReportTotalTitleMuliTextDto) o;
        return rowOffset == that.rowOffset && colOffset == that.colOffset && Objects.equals(areaRange, that.areaRange)
                && Objects.equals(type, that.type) && Objects.equals(name, that.name)
                && Objects.equals(localeid, that.localeid) && Objects.equals(dimnumber, that.dimnumber);
    }

    /**
     * Built from the same seven fields as equals, so equal objects always land in the same hash
     * bucket.
     */
    @Override
    public int hashCode() {
        return Objects.hash(areaRange, type, name, localeid, dimnumber, rowOffset, colOffset);
    }
}
