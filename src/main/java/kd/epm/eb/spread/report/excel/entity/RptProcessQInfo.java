package kd.epm.eb.spread.report.excel.entity;

public class RptProcessQInfo {
}
