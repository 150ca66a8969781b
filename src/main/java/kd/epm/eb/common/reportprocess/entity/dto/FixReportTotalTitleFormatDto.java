/*
 * Immutable serializable holder for one dimension's total-row title format, prefix and suffix, all
 * set once in the constructor. It defines no equals or hashCode, so two instances with the same
 * values still count as different in sets and maps.
 */
package kd.epm.eb.common.reportprocess.entity.dto;

import java.io.Serializable;

/**
 * 固定报表汇总行标题格式：维度、标题格式、前缀、后缀
 */
public class FixReportTotalTitleFormatDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private String dimNumber;
    private String format;
    private String prefix;
    private String suffix;

    public FixReportTotalTitleFormatDto(String dimNumber, String format, String prefix, String suffix) {
        this.dimNumber = dimNumber;
        this.format = format;
        this.prefix = prefix;
        this.suffix = suffix;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public String getFormat() {
        return format;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getSuffix() {
        return suffix;
    }
}
