/*
 * Only the constant names are defined here; no keys are stored.
 */
package kd.epm.eb.business.dataintegration.entity;

/**
 * 成员映射分录的列组，名称小写即列标识前缀（source、assist、target）
 */
public enum EntryFieldType {
    SOURCE,
    ASSIST,
    TARGET
}
