/*
 * Loads the report chosen through the page cache into the spreadsheet. getTemplateModel compares
 * current_report_id with the report last loaded. When they differ, it sets the template, process
 * id, current organisation and default period, version and data type from the matching cached list
 * entry. afterCreateNewData fills the cache first when the page opens with a single serialized
 * report, so both ways of opening end in the same lookup.
 */
package kd.epm.eb.formplugin.workbench;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.epm.eb.business.workbench.WorkbenchCacheHelper;
import kd.epm.eb.business.workbench.dto.ReportEntryDto;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelHelper;

/**
 * 工作台报表页上的报表插件：报表为页面缓存中的当前报表（current_report_id），
 * 模板取自报表列表缓存中该报表的模板，组织为当前组织（current_org），切换报表后重新加载；
 * 规则执行记录关闭后刷新报表
 */
public class WorkbenchReportProcessPlugin extends AbstractReportPlugin {

    private static final String SPREAD_KEY = "spreadap";

    /**
     * Id of the report process whose template is set; null until the first load.
     */
    private Long loadedReportId;

    @Override
    public String getSpreadKey() {
        return SPREAD_KEY;
    }

    /**
     * 打开时已有当前报表才生成表格；作为来源报表打开时（表单参数 ReportEntryDto），当前报表与组织取自它
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        String source = getView().getFormShowParameter().getCustomParam("ReportEntryDto");
        // The form parameter is used only when the cache holds no current report, so values put
        // there by the main page take precedence.
        if (source != null && getPageCache().get("current_report_id") == null) {
            ReportEntryDto report = SerializationUtils.deSerializeFromBase64(source);
            // Cached as a one-element list, so getTemplateModel finds the report the same way as
            // in a list from the main page.
            getPageCache().put(WorkbenchCacheHelper.REPORT_LIST_CACHE, SerializationUtils.serializeToBase64(new ArrayList<>(Collections.singletonList(report))));
            getPageCache().put("current_report_id", String.valueOf(report.getReportProcessId()));
            getPageCache().put("current_org", String.valueOf(report.getEntityId()));
        }
        // getTemplateModel also performs the load. Without a matching report the base setup is
        // skipped and no spreadsheet is built.
        if (getTemplateModel() != null) {
            super.afterCreateNewData(e);
        }
    }

    @Override
    public ITemplateModel getTemplateModel() {
        Long reportProcessId = IDUtils.toLong(getPageCache().get("current_report_id"));
        // Reloads only when the current report has changed, so repeated calls reuse the loaded
        // template.
        if (!Objects.equals(reportProcessId, loadedReportId)) {
            for (ReportEntryDto report : WorkbenchCacheHelper.getReportListCache(getPageCache())) {
                if (Objects.equals(report.getReportProcessId(), reportProcessId)) {
                    ITemplateModel templateModel = TemplateModelHelper.getTemplateModel(String.valueOf(report.getTemplateId()), true).getLeft();
                    setTemplateModel(templateModel);
                    setProcessId(reportProcessId);
                    loadedReportId = reportProcessId;
                    // The organisation is looked up in the current entity view; if it is absent
                    // there, the entity number is set to null.
                    Member entity = ModelCacheContext.getOrCreate(templateModel.getModelId()).getMember(SysDimensionEnum.Entity.getNumber(),
                            IDUtils.toLong(getCurrentEntityViewId()), IDUtils.toLong(getPageCache().get("current_org")));
                    setCurrentEntityNumber(entity == null ? null : entity.getNumber());
                    // The report's own period, version and data type become the default members.
                    Map<String, Long> members = new HashMap<>(4);
                    members.put(SysDimensionEnum.BudgetPeriod.getNumber(), report.getPeriodId());
                    members.put(SysDimensionEnum.Version.getNumber(), report.getVersionId());
                    members.put(SysDimensionEnum.DataType.getNumber(), report.getDatatypeId());
                    setDefaultDimMember(members);
                    break;
                }
            }
        }
        // When no cached entry matches, nothing is changed and the template loaded before is
        // returned.
        return super.getTemplateModel();
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // getTemplateModel runs before the refresh, so a changed current report is loaded first;
        // without a template nothing is refreshed.
        if ("reportRuleExec".equals(e.getActionId()) && getTemplateModel() != null) {
            refreshSpread();
        }
    }
}
