package kd.epm.eb.formplugin.workbench;

import java.util.EventObject;
import java.util.Objects;

import kd.epm.eb.business.workbench.WorkbenchCacheHelper;
import kd.epm.eb.business.workbench.dto.ReportEntryDto;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelHelper;

/**
 * 工作台报表页上的报表插件：报表为页面缓存中的当前报表（current_report_id），
 * 模板取自报表列表缓存中该报表的模板，切换报表后重新加载
 */
public class WorkbenchReportProcessPlugin extends AbstractReportPlugin {

    private Long loadedReportId;

    /**
     * 打开时已有当前报表才生成表格
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        if (getTemplateModel() != null) {
            super.afterCreateNewData(e);
        }
    }

    @Override
    public ITemplateModel getTemplateModel() {
        Long reportProcessId = IDUtils.toLong(getPageCache().get("current_report_id"));
        if (!Objects.equals(reportProcessId, loadedReportId)) {
            for (ReportEntryDto report : WorkbenchCacheHelper.getReportListCache(getPageCache())) {
                if (Objects.equals(report.getReportProcessId(), reportProcessId)) {
                    setTemplateModel(TemplateModelHelper.getTemplateModel(String.valueOf(report.getTemplateId()), true).getLeft());
                    setProcessId(reportProcessId);
                    loadedReportId = reportProcessId;
                    break;
                }
            }
        }
        return super.getTemplateModel();
    }
}
