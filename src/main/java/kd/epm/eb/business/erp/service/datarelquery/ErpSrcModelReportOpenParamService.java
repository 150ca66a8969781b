package kd.epm.eb.business.erp.service.datarelquery;

/**
 * ERP 来源体系一侧的开放服务：按 {@code ErpDataRelQueryReportParam} 找出来源报表并给出打开它的表单参数。
 * 它在来源租户中运行，由跨租户开放接口按类名调用，本工程只以类名引用它。
 */
public class ErpSrcModelReportOpenParamService {
}
