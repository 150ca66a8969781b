package kd.epm.eb.formplugin.rulemanage.reportshowbizrule;

/**
 * 业务规则展示的明细列表：动态分录页面按此类名认出列表来自业务规则展示，选中的行交回展示页面。
 */
public class ReportShowBizRuleDynamicInterfaceImpl {
}
