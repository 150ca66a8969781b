package kd.epm.eb.formplugin.report.query;

import kd.epm.eb.formplugin.AbstractFormPlugin;

/**
 * 报表问卷查询：报表行在报表控件 reportlistap 中，repid 为报表
 */
public class ReportQueryListPagePlugin extends AbstractFormPlugin {
}
