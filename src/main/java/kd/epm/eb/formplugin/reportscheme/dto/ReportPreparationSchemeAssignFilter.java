/*
 * Immutable carrier of one scheme assignment record's id with its scheme, year, data type and
 * version; any value may be null.
 */
package kd.epm.eb.formplugin.reportscheme.dto;

/**
 * 报表编制的方案分配过滤：分配记录及其方案、年度、数据类型、版本
 */
public class ReportPreparationSchemeAssignFilter {
    private final Long id;
    private final Long scheme;
    private final Long year;
    private final Long datatype;
    private final Long version;

    public ReportPreparationSchemeAssignFilter(Long id, Long scheme, Long year, Long datatype, Long version) {
        this.id = id;
        this.scheme = scheme;
        this.year = year;
        this.datatype = datatype;
        this.version = version;
    }

    public Long getId() {
        return id;
    }

    public Long getScheme() {
        return scheme;
    }

    public Long getYear() {
        return year;
    }

    public Long getDatatype() {
        return datatype;
    }

    public Long getVersion() {
        return version;
    }
}
