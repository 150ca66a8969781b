/*
 * Builds a ReportSDKUtils.DataTracking from a report-or-task request and a map of dimension
 * numbers to member numbers, then asks ReportSDKUtils which related report processes match it. The
 * two older entry points share initDataTracking, load the matching process records through
 * ReportProcessServiceImpl, and pass them to RelationGraphService to be converted and filtered.
 * The examine variant also sets a template id and the EXAMINE source type on the tracking object.
 * The newer entry point fills its own tracking object and returns whatever
 * ReportSDKUtils.getReportProcessIdsNew returns for a list of report templates. Nothing is kept
 * between calls except the static logger.
 */
package kd.epm.eb.formplugin.rulemanage;

import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.pojo.ReportOrTaskPojo;
import kd.epm.eb.common.pojo.ReportProcessPojo;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessServiceImpl;
import kd.epm.eb.common.sdk.report.ReportSDKUtils;
import kd.epm.eb.common.utils.base.EnumUtils;
import kd.epm.eb.common.utils.base.JsonUtils;

public class RelationGraphService2 {

    private static final Log log = LogFactory.getLog(RelationGraphService2.class);
    /**
     * 获取核对和取数工具栏的几个功能使用的关联任务
     * @param reportOrTaskPojo 入参
     * @param dimensionAndMemberNumberMap map key=维度number，value=成员number
     * @return 关联任务流程列表
     */
    public static List<ReportProcessPojo> getMatchedReportProcessPojoList(ReportOrTaskPojo reportOrTaskPojo, Map<String, String> dimensionAndMemberNumberMap){
        // The process type is resolved once and used twice: to pick the id lookup and to filter
        // the final list. The tracking object built in step one is passed on to that filter as
        // well, so the same request data shapes both the id lookup and the filtering.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(reportOrTaskPojo.getModelIdLong());
        ProcessTypeEnum processTypeEnum = EnumUtils.getEnum(ProcessTypeEnum.class, reportOrTaskPojo.getTypeString());
        //第一步：先初始化需要用到的数据
        ReportSDKUtils.DataTracking dataTracking = initDataTracking(reportOrTaskPojo, dimensionAndMemberNumberMap);
        //第二步，根据追踪数据获取关联任务流程id集合
        List<Long> reportProcessIds = ReportSDKUtils.get().getReportProcessIds(dataTracking, modelCacheHelper, processTypeEnum);
        //第三步：根据任务流程id查询任务流程列表
        return RelationGraphService.getTargetReportProcessPojoList(RelationGraphService.getReportProcessPojoList(ReportProcessServiceImpl.getInstance().getReportProcessList(reportProcessIds)), processTypeEnum, reportOrTaskPojo.getModelIdLong(), dimensionAndMemberNumberMap,  dataTracking);
    }

    /**
     * Only a TASK type sets the task list id, and only a REPORT type sets the schema, period,
     * version and data type ids. Any other type, or a type string that resolves to no enum value,
     * leaves all of these unset. The member map is stored by reference, not copied, so the
     * caller's later changes to it show up in the tracking object.
     */
    private static ReportSDKUtils.DataTracking initDataTracking(ReportOrTaskPojo reportOrTaskPojo, Map<String, String> dimensionAndMemberNumberMap){
        ReportSDKUtils.DataTracking dataTracking = new ReportSDKUtils.DataTracking();
        dataTracking.modelId = reportOrTaskPojo.getModelIdLong();//目标ID
        dataTracking.busModelId = reportOrTaskPojo.getBusinessModelIdLong();//业务模型ID
        ProcessTypeEnum processTypeEnum = EnumUtils.getEnum(ProcessTypeEnum.class, reportOrTaskPojo.getTypeString());
        if (ProcessTypeEnum.TASK == processTypeEnum){
            dataTracking.taskListId = reportOrTaskPojo.getTaskListIdLong();//任务List ID
        }else if(ProcessTypeEnum.REPORT == processTypeEnum){
            dataTracking.rptSchemaId = reportOrTaskPojo.getRptSchemaIdLong();//报表模板ID
            dataTracking.budgetPeriodId = reportOrTaskPojo.getBudgetPeriodIdLong();//预算期间ID
            dataTracking.versionId = reportOrTaskPojo.getVersionIdLong();//版本ID
            dataTracking.dataTypeId = reportOrTaskPojo.getDataTypeIdLong();//数据类型ID
        }
        dataTracking.member = dimensionAndMemberNumberMap;
        // This is the one field the newer entry point never sets on its own tracking object.
        dataTracking.reportProcessId = reportOrTaskPojo.getReportProcessIdLong();
        return dataTracking;
    }

    /**
     * 调整数获取关联报表
     * @param reportOrTaskPojo 入参
     * @param dimensionAndMemberNumberMap map key=维度number，value=成员number
     * @param templateId 模板ID
     * @return 关联任务流程列表
     */
    public static List<ReportProcessPojo> getExamineLinkReportProcessPojoList(ReportOrTaskPojo reportOrTaskPojo, Map<String, String> dimensionAndMemberNumberMap, Long templateId){
        // This follows the same three steps as getMatchedReportProcessPojoList. The difference is
        // that templateId and the EXAMINE source type are written onto the tracking object after
        // initDataTracking returns, so they override nothing that initDataTracking set. The
        // process type used for lookup and filtering still comes from the request's own type
        // string.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(reportOrTaskPojo.getModelIdLong());
        ProcessTypeEnum processTypeEnum = EnumUtils.getEnum(ProcessTypeEnum.class, reportOrTaskPojo.getTypeString());
        //第一步：先初始化需要用到的数据
        ReportSDKUtils.DataTracking dataTracking = initDataTracking(reportOrTaskPojo, dimensionAndMemberNumberMap);
        dataTracking.templateId = templateId;
        dataTracking.sourceType = ProcessTypeEnum.EXAMINE;
        log.info("getExamineLinkReportProcessPojoList:>>>" + JsonUtils.getJsonString(dimensionAndMemberNumberMap));
        //第二步，根据追踪数据获取关联任务流程id集合
        List<Long> reportProcessIds = ReportSDKUtils.get().getReportProcessIds(dataTracking, modelCacheHelper, processTypeEnum);
        //第三步：根据任务流程id查询任务流程列表
        return RelationGraphService.getTargetReportProcessPojoList(RelationGraphService.getReportProcessPojoList(ReportProcessServiceImpl.getInstance().getReportProcessList(reportProcessIds)), processTypeEnum, reportOrTaskPojo.getModelIdLong(), dimensionAndMemberNumberMap,  dataTracking);
    }


    /**
     * 新核对取数
     * @param reportOrTaskPojo 入参
     * @param dimensionAndMemberNumberMap map key=维度number，value=成员number
     * @param reportTemplates 报表模板ID列表
     * @return 关联任务流程列表
     */
    public static List<ReportProcessPojo> getMatchedReportProcessPojoListNew(ReportOrTaskPojo reportOrTaskPojo, Map<String, String> dimensionAndMemberNumberMap, List<Long> reportTemplates){
        // This fills the tracking fields inline instead of calling initDataTracking, and it leaves
        // reportProcessId unset. Its result comes straight from ReportSDKUtils, with no loading
        // through ReportProcessServiceImpl and no filtering through RelationGraphService.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(reportOrTaskPojo.getModelIdLong());
        //第一步：先初始化需要用到的数据
        ReportSDKUtils.DataTracking dataTracking = new ReportSDKUtils.DataTracking();
        dataTracking.modelId = reportOrTaskPojo.getModelIdLong();//目标ID
        dataTracking.busModelId = reportOrTaskPojo.getBusinessModelIdLong();//业务模型ID
        ProcessTypeEnum processTypeEnum = EnumUtils.getEnum(ProcessTypeEnum.class, reportOrTaskPojo.getTypeString());
        if (ProcessTypeEnum.TASK == processTypeEnum){
            dataTracking.taskListId = reportOrTaskPojo.getTaskListIdLong();//任务List ID
        }else if(ProcessTypeEnum.REPORT == processTypeEnum){
            dataTracking.rptSchemaId = reportOrTaskPojo.getRptSchemaIdLong();//报表模板ID
            dataTracking.budgetPeriodId = reportOrTaskPojo.getBudgetPeriodIdLong();//预算期间ID
            dataTracking.versionId = reportOrTaskPojo.getVersionIdLong();//版本ID
            dataTracking.dataTypeId = reportOrTaskPojo.getDataTypeIdLong();//数据类型ID
        }
        dataTracking.member = dimensionAndMemberNumberMap;
        //第二步，根据追踪数据获取关联任务流程列表
        return ReportSDKUtils.get().getReportProcessIdsNew(dataTracking, modelCacheHelper, processTypeEnum,reportTemplates);
    }

}
