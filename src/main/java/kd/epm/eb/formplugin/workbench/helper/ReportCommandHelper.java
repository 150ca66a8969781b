/*
 * Prepares the command parameters used by workbench report actions and turns them into
 * approval-bill submit data. A CommandParam is built either from the main workbench page cache or,
 * on a report page, from the form's custom parameters plus the cached report list, which is
 * Base64-deserialized to find the current report. getApproveBillSubMitInfoList first groups the
 * command's report entries into template records by task package or scheme, then emits one submit
 * record per distinct source carrying the shared dimension ids. workbenchReportCommit serializes
 * the parameter and hands it to an asynchronous commit job.
 */
package kd.epm.eb.formplugin.workbench.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.business.job.viewplugintask.ViewPluginTaskParam;
import kd.epm.eb.business.workbench.dto.ReportEntryDto;
import kd.epm.eb.common.approveBill.ApproveBillCommon;
import kd.epm.eb.common.approveBill.Entity.ApproveBillRptTemp;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitDim;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitInfo;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.workbench.command.dto.CommandParam;
import kd.epm.epbs.common.util.job.RealTimeJobBuilder;

import org.apache.commons.lang3.StringUtils;

public class ReportCommandHelper {

    /**
     * 获取主界面命令对象
     * @param formView 参数
     * @return 命令对象
     */
    public static CommandParam buildCommandInMain(IFormView formView) {
        // Main workbench variant: every dimension id comes from the page cache, and this method
        // sets no report entries.
        CommandParam param = new CommandParam();
        param.setIsReportPage(false);
        param.setModelId(IDUtils.toLong(formView.getPageCache().get("model")));
        param.setBizModelId(IDUtils.toLong(formView.getPageCache().get("rangebizmodel")));
        param.setDatatypeId(IDUtils.toLong(formView.getPageCache().get("rangedatatype")));
        param.setVersionId(IDUtils.toLong(formView.getPageCache().get("rangeversion")));
        param.setPeriodId(IDUtils.toLong(formView.getPageCache().get("rangeperiod")));
        param.setOrgViewId(IDUtils.toLong(formView.getPageCache().get("rangeorgview")));
        // The organization is the currently selected tree node cached under currentNodeIdCache.
        param.setOrgId(IDUtils.toLong(formView.getPageCache().get("currentNodeIdCache")));
        return param;
    }

    /**
     * 获取报表命令对象
     * @param formView 参数
     * @return 命令对象
     */
    public static CommandParam buildCommandInReport(IFormView formView) {
        CommandParam param = new CommandParam();
        param.setIsReportPage(true);
        // On a report page the dimension ids come from the custom parameters the page was opened
        // with, while the organization and report id come from the page cache.
        param.setModelId(IDUtils.toLong(getCustomFormParam(formView,"model")));
        param.setBizModelId(IDUtils.toLong(getCustomFormParam(formView,"rangebizmodel")));
        param.setDatatypeId(IDUtils.toLong(getCustomFormParam(formView,"rangedatatype")));
        param.setVersionId(IDUtils.toLong(getCustomFormParam(formView,"rangeversion")));
        param.setPeriodId(IDUtils.toLong(getCustomFormParam(formView,"rangeperiod")));
        param.setOrgViewId(IDUtils.toLong(getCustomFormParam(formView,"rangeorgview")));
        param.setOrgId(IDUtils.toLong(formView.getPageCache().get("current_org")));
        Long reportProcessId = IDUtils.toLong(formView.getPageCache().get("current_report_id"));
        List<ReportEntryDto> reportProcessCache = getReportProcessCache(formView);
        // Picks the cached report entry whose process id equals the current report id;
        // Objects.equals keeps the comparison from throwing when either id is null.
        Optional<ReportEntryDto> optional = reportProcessCache.stream().filter(reportProcess-> {
            return Objects.equals(reportProcess.getReportProcessId(),reportProcessId);
        }).findFirst();
        // When nothing matches, or the cache is empty, the report entry list is left unset.
        if(optional.isPresent()){
            ReportEntryDto dto = optional.get();
            param.setRptEntryDtoList(Collections.singletonList(dto));
        }
        return param;
    }

    /**
     * 获取定制参数
     * @param formView
     * @param paramName
     * @param <T> 返回类型
     * @return
     */
    private static <T> T getCustomFormParam(IFormView formView, String paramName){
        // Unchecked cast to whatever type the call site infers; no type check happens here.
        return (T)formView.getFormShowParameter().getCustomParam(paramName);
    }

    /**
     * 获取报表缓存
     * @param formView
     * @return
     */
    private static List<ReportEntryDto> getReportProcessCache(IFormView formView){
        // The report list is kept in the page cache as a Base64-serialized list; a missing or
        // empty string and an empty list both yield an empty list, so callers can stream the
        // result without null checks.
        String customFormParam = formView.getPageCache().get("reportListCache");
        if(StringUtils.isEmpty(customFormParam)){
            return Collections.emptyList();
        }
        List<ReportEntryDto> reportProcessList = (List<ReportEntryDto>)SerializationUtils.deSerializeFromBase64(customFormParam);
        if(CollectionUtils.isEmpty(reportProcessList)){
            return Collections.emptyList();
        }
        return reportProcessList;
    }

    /**
     * Builds one submit record per distinct source, where the source is the task package for
     * task-type reports and the scheme otherwise. For example, two task reports in package 5 and
     * one report-type entry in scheme 9 give two records, and the package 5 record carries both
     * templates.
     */
    public static List<ApproveBillSubMitInfo> getApproveBillSubMitInfoList(CommandParam commandParam, String btnKey, boolean isCommitOrg) {
        List<ReportEntryDto> reportList = commandParam.getRptEntryDtoList();
        if (CollectionUtils.isEmpty(reportList)) {
            return Collections.emptyList();
        }
        // Template records are built once for all entries and grouped by the same source key used
        // below.
        Map<Long, List< ApproveBillRptTemp>>  approveBillRptTempMap = getApproveBillRptTempMap(commandParam, isCommitOrg);
        List<ApproveBillSubMitInfo> approveBillSubMitInfoList = new ArrayList<>(16);
        Set<Long> sourceIds = new HashSet<>(16);
        for(ReportEntryDto reportEntryDto : reportList) {
            ProcessTypeEnum processTypeEnum = reportEntryDto.getProcessType();
            if (processTypeEnum == null) {
                continue;
            }
            Long schemeId = reportEntryDto.getSchemeId();
            Long taskPkgId = reportEntryDto.getTaskPkgId();
            Long sourceId = ProcessTypeEnum.TASK == processTypeEnum ? taskPkgId : schemeId;
            // Set.add returns false for a source already handled, so later entries of the same
            // package or scheme add nothing; their templates are already in the grouped list.
            if (!sourceIds.add(sourceId)) {
                continue;
            }
            List<ApproveBillRptTemp> rptTemps = approveBillRptTempMap.get(sourceId);
            // A source with no template records, for instance when every entry of it was filtered
            // out as underway or completed during an organization commit, produces no submit
            // record.
            if (CollectionUtils.isEmpty(rptTemps)) {
                continue;
            }
            ApproveBillSubMitInfo approveBillSubMitInfo = new ApproveBillSubMitInfo();
            approveBillSubMitInfo.setBtnKey(btnKey);
            approveBillSubMitInfo.setRptProcessType(processTypeEnum.getIndex());
            approveBillSubMitInfo.setRptTemps(rptTemps);
            ApproveBillSubMitDim submitDims = new ApproveBillSubMitDim();
            // Dimension ids come from the command parameter, so all records share one model,
            // organization, period and version; the number fields are left as empty strings.
            submitDims.setTempIds(ApproveBillCommon.getTempIds(rptTemps));
            submitDims.setModelId(commandParam.getModelId());
            submitDims.setBizModelId(commandParam.getBizModelId());
            submitDims.setOrgId(commandParam.getOrgId());
            submitDims.setViewId(commandParam.getOrgViewId());
            submitDims.setDataTypeId(commandParam.getDatatypeId());
            submitDims.setDataTypeNumber("");
            submitDims.setVersionId(commandParam.getVersionId());
            submitDims.setVersionNumber("");
            submitDims.setYearPeriodId(commandParam.getPeriodId());
            submitDims.setYearPeriodNumber("");
            // Commit type "2" marks an organization-level commit and "1" any other commit.
            if (isCommitOrg) {
                submitDims.setCommitType("2");
            } else {
                submitDims.setCommitType("1");
            }
            approveBillSubMitInfo.setSubmitDims(submitDims);
            approveBillSubMitInfoList.add(approveBillSubMitInfo);
        }
        return approveBillSubMitInfoList;
    }

    /**
     * Groups template records by source id: the task package for TASK entries and the scheme for
     * REPORT entries; entries of any other process type are dropped.
     */
    private static Map<Long, List< ApproveBillRptTemp>>  getApproveBillRptTempMap(CommandParam commandParam, boolean isCommitOrg) {
        List<ReportEntryDto> reportList = commandParam.getRptEntryDtoList();
        if (CollectionUtils.isEmpty(reportList)) {
            return Collections.emptyMap();
        }
        Map<Long, List< ApproveBillRptTemp>>  approveBillRptTempMap = new HashMap<>(16);
        for(ReportEntryDto reportEntryDto : reportList) {
            String reportStatus = reportEntryDto.getStatus();
            // For an organization commit, reports whose status is underway or completed are left
            // out of the grouping.
            if (isCommitOrg && (
                    BgTaskStateEnum.UNDERWAY.getNumber().equals(reportStatus)
                    || BgTaskStateEnum.COMPLETED.getNumber().equals(reportStatus))) {
                continue;
            }
            ApproveBillRptTemp approveBillRptTemp = new ApproveBillRptTemp();
            approveBillRptTemp.setRptId(reportEntryDto.getReportProcessId());
            approveBillRptTemp.setTempId(reportEntryDto.getTemplateId());
            approveBillRptTemp.setTempName(reportEntryDto.getTemplateName());
            approveBillRptTemp.setRptType(reportEntryDto.getTemplateType());
            ProcessTypeEnum processTypeEnum = reportEntryDto.getProcessType();
            Long sourceId;
            if (ProcessTypeEnum.TASK == processTypeEnum) {
                sourceId = reportEntryDto.getTaskPkgId();
                approveBillRptTemp.setTaskListId(sourceId);
                // Task entries also record the sub-task id, while report entries set only the
                // scheme as the task list id.
                approveBillRptTemp.setSubTaskId(reportEntryDto.getTaskId());
            }else if (ProcessTypeEnum.REPORT == processTypeEnum) {
                sourceId = reportEntryDto.getSchemeId();
                approveBillRptTemp.setTaskListId(sourceId);
            } else {
                continue;
            }
            approveBillRptTemp.setOrgId(reportEntryDto.getEntityId());
            approveBillRptTemp.setStatus(reportEntryDto.getStatus());
            approveBillRptTemp.setApproveBillId(reportEntryDto.getApproveBillId());
            approveBillRptTemp.setApproveDesc(reportEntryDto.getApproveDesc());
            // computeIfAbsent creates the list for the first entry of a source and appends later
            // ones to it, keeping input order.
            List<ApproveBillRptTemp> approveBillRptTempList = approveBillRptTempMap.computeIfAbsent(sourceId, v-> new ArrayList<>(16));
            approveBillRptTempList.add(approveBillRptTemp);
        }
        return approveBillRptTempMap;
    }

    /**
     * Starts the commit as a real-time job run by the named task class; the view and plugin
     * identity, the command text, the commit flag and the Base64-serialized command parameter
     * travel as custom parameters.
     */
    public static void workbenchReportCommit(IFormView formView, IFormPlugin formPlugin, CommandParam param, String cmd, boolean isCommitOrg) {
        // The page id and plugin name identify this view and plugin to the job.
        ViewPluginTaskParam taskParam = new ViewPluginTaskParam(formView.getPageId(),
                formPlugin.getPluginName(), true);
        RealTimeJobBuilder realTimeJobBuilder = new RealTimeJobBuilder();
        // The job cannot be stopped or sent to the background, but its dialog can be closed; on
        // close the plugin receives the ReportCommitTaskCallBack action.
        realTimeJobBuilder.setCanStop(false)
                .setCanBackground(false)
                .setShowClose(true)
                .setJobTitle(ResManager.loadKDString("报表提交", "BgDimRangeSelect_4", "epm-eb-budget"))
                .setTaskClassName("kd.epm.eb.formplugin.asynctask.workbench.WorkbenchReportCommitTask")
                .addCustomParams("viewPluginTaskParam", SerializationUtils.serializeToBase64(taskParam))
                .addCustomParams("cmd", cmd)
                .addCustomParams("isCommitOrg", isCommitOrg)
                .addCustomParams("param", SerializationUtils.serializeToBase64(param))
                .showForm(formView, new CloseCallBack(formPlugin.getPluginName(), "ReportCommitTaskCallBack"));
    }
}
