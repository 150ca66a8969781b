/*
 * Answers a data-trace detail request for one cell, using the base info already stored in the
 * event scope under "datatrace.baseInfo". It resolves the cell's value type, and only for an input
 * value with a complete dimension combination does it pick an operation type and load source
 * documents. That operation type comes either from a fixed budget-control rule on the DataType,
 * Version and ChangeType members or from the newest OLAP operation log of the last three months.
 * Related reports are matched separately from the process info. buildResp then assembles dimension
 * names, operation, reports and visible tabs into the response.
 */
package kd.epm.eb.formplugin.datatrace.handler;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.elasticsearch.OlapDataAuditEventEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.framework.bizevt.AbstractBizEvtHandler;
import kd.epm.eb.common.framework.bizevt.BizEvtContext;
import kd.epm.eb.common.framework.bizevt.dto.BizEvtResp;
import kd.epm.eb.common.pojo.ReportOrTaskPojo;
import kd.epm.eb.common.pojo.ReportProcessPojo;
import kd.epm.eb.common.pojo.TemplatePojo;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.DateTimeUtils;
import kd.epm.eb.formplugin.datatrace.dto.request.GetDetailReq;
import kd.epm.eb.formplugin.datatrace.dto.response.GetDetailResp;
import kd.epm.eb.formplugin.datatrace.dto.shared.DimensionItem;
import kd.epm.eb.formplugin.datatrace.dto.shared.ReportItem;
import kd.epm.eb.formplugin.datatrace.dto.shared.SourceDocItem;
import kd.epm.eb.formplugin.datatrace.dto.shared.SourceReportItem;
import kd.epm.eb.formplugin.datatrace.enums.DataTraceValueType;
import kd.epm.eb.formplugin.datatrace.enums.DetailTabEnum;
import kd.epm.eb.formplugin.datatrace.handler.sourcedoc.ISourceDocHandler;
import kd.epm.eb.formplugin.datatrace.handler.sourcedoc.SourceDocHandlerRegistry;
import kd.epm.eb.formplugin.datatrace.helper.DataTraceErpHelper;
import kd.epm.eb.formplugin.datatrace.helper.DataTraceReqHelper;
import kd.epm.eb.formplugin.datatrace.helper.DataTraceValueTypeHelper;
import kd.epm.eb.formplugin.datatrace.scope.DataTraceBaseInfo;
import kd.epm.eb.formplugin.rulemanage.RelationGraphService2;
import kd.epm.eb.olap.service.AlgoCalcUtils;
import kd.epm.eb.olap.service.ShowBizRuleUtils;
import kd.epm.epbs.business.log.olap.OlapOpLogHelper;
import kd.epm.epbs.business.log.olap.OlapTraceResult;
import kd.epm.epbs.business.log.olap.TransactionTraceInfo;
import kd.epm.epbs.business.log.trace.TraceOpLogService;

/**
 * 功能描述：明细处理器
 */
public class GetDetailHandler extends AbstractBizEvtHandler<GetDetailReq, GetDetailResp> {

    private static final Log log = LogFactory.getLog(GetDetailHandler.class);

    /**
     * The base info bean must already be in the scope. opTypeCode and opTypeName start from the
     * resolved value type and keep those values unless the input-and-complete branch below
     * replaces them.
     */
    @Override
    protected BizEvtResp<GetDetailResp> doHandle(BizEvtContext ctx, GetDetailReq req) {
        // 读取 baseInfo
        DataTraceBaseInfo baseInfo = ctx.scope().getBean(
                "datatrace.baseInfo", DataTraceBaseInfo.class);

        // memInfoMap：请求中的维度成员信息
        Map<String, String> memInfoMap = req.getMemInfo();
        Long modelId = baseInfo.getModelId();
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        // The dataset id comes from the request, not from baseInfo, and it drives every lookup
        // that follows.
        long effectiveDatasetId = DataTraceReqHelper.requireDatasetId(
                req.getDatasetId());
        // The Long form of the views is used for cache lookups; the request's original map is
        // echoed back unchanged at the end.
        Map<String, Long> viewMap = DataTraceReqHelper.viewMapToLong(req.getViewMap());

        DataTraceValueType valueType = DataTraceValueTypeHelper.resolveValueType(modelId, effectiveDatasetId, viewMap, memInfoMap, modelCache);
        String opTypeCode = valueType.getCode();
        String opTypeName = valueType.getName().loadKDString();
        // Stays null unless the branch below queries source documents, and that null is passed
        // into the response as is.
        List<SourceDocItem> sourceDocs = null;

        // 录入值且维度组合完整时，按场景设置 opTypeCode/opTypeName
        boolean completeDimCombination = isCompleteDimCombination(memInfoMap, modelCache, effectiveDatasetId, viewMap);
        log.info("getDetail modelId={}, valueType={}, completeDimCombination={}", modelId, valueType, completeDimCombination);

        // Both conditions must hold. For example, a non-input value type, or a combination missing
        // one dataset dimension, keeps the value-type code and queries no source documents.
        if (DataTraceValueType.INPUT == valueType && completeDimCombination) {
            // 预算控制分支：直接设置 BudgetControl，跳过 OLAP 日志查询
            if (isBudgetControlScene(memInfoMap)) {
                // The enum index is used as the code, so the same code selects the source-document
                // handler in querySourceBills.
                opTypeCode = OlapDataAuditEventEnum.BudgetControl.getIndex();
                opTypeName = OlapDataAuditEventEnum.BudgetControl.getName().loadKDString();
                sourceDocs = querySourceBills(baseInfo, effectiveDatasetId, memInfoMap, opTypeCode);
            } else {
                // If no log is found, the value-type code and name stay in place and no source
                // documents are queried.
                TransactionTraceInfo latestLog = queryLatestOlapLog(modelId, effectiveDatasetId, memInfoMap);
                if (latestLog != null && latestLog.getOpLog() != null) {
                    // 有OLAP日志记录，使用日志中的操作类型
                    opTypeCode = latestLog.getOpLog().getOptype();
                    // The name is the log's optarget text as stored, not a localized resource
                    // string.
                    opTypeName = latestLog.getOpLog().getOptarget();
                    // 查询源单据
                    sourceDocs = querySourceBills(baseInfo, effectiveDatasetId, memInfoMap, opTypeCode);
                }
            }
        }

        // 源报表暂为空
        List<SourceReportItem> sourceReports = Collections.emptyList();

        // 查询关联报表
        List<ReportItem> reports = queryReports(baseInfo, effectiveDatasetId, memInfoMap);

        // 构建响应
        GetDetailResp resp = buildResp(baseInfo, memInfoMap, modelId, effectiveDatasetId, viewMap, reports,
                sourceReports, sourceDocs, opTypeCode, opTypeName);
        // Sends back the request's string view map rather than the converted Long map.
        resp.setViewMap(req.getViewMap());
        return BizEvtResp.success(ctx.cmd(), resp);
    }

    /**
     * 判断是否为预算控制场景
     * 条件：dataType=Actual, version=ACTUAL, changeType=Occupation或Execute
     *
     * @param memInfoMap 维度成员信息
     * @return true-是预算控制场景
     */
    private boolean isBudgetControlScene(Map<String, String> memInfoMap) {
        // An empty member map can never be a budget-control scene.
        if (CollectionUtils.isEmpty(memInfoMap)) {
            return false;
        }
        String dataType = memInfoMap.get(SysDimensionEnum.DataType.getNumber());
        String version = memInfoMap.get(SysDimensionEnum.Version.getNumber());
        String changeType = memInfoMap.get(SysDimensionEnum.ChangeType.getNumber());

        // Comparisons are exact and case-sensitive, and calling equals on the literal tolerates
        // missing keys. For example, Actual/ACTUAL/Execute gives true, while a version of "Actual"
        // gives false.
        return "Actual".equals(dataType)
                && "ACTUAL".equals(version)
                && ("Occupation".equals(changeType) || "Execute".equals(changeType));
    }

    /**
     * 判断维度组合是否完整：数据集的全量维度都必须存在且能匹配到成员，且不含虚拟成员。
     *
     * <p>维度成员有效性使用模型级缓存（{@link IModelCacheHelper#getMember}）判定。</p>
     *
     * @param memInfoMap 维度成员信息
     * @param modelCache 模型缓存
     * @param datasetId  数据集编号
     * @param viewMap    维度视图ID（dimNumber → viewId）
     * @return 全量维度都能与维度成员匹配返回true，否则返回false
     */
    private boolean isCompleteDimCombination(Map<String, String> memInfoMap, IModelCacheHelper modelCache, Long datasetId, Map<String, Long> viewMap) {
        if (CollectionUtils.isEmpty(memInfoMap)) {
            log.error("isCompleteDimCombination failed: memInfoMap is empty, datasetId={}", datasetId);
            return false;
        }
        List<Dimension> dimensionList = modelCache.getDimensionList(datasetId);
        // The size check rejects extra keys even when every dataset dimension is present. For
        // example, 8 dataset dimensions against 9 map entries returns false. Together with the
        // per-dimension loop, this requires the map's keys to match the dimension numbers one to
        // one.
        if (dimensionList == null || dimensionList.size() != memInfoMap.size()) {
            log.error("isCompleteDimCombination failed: dimension size mismatch, datasetId={}, expected={}, actual={}",
                    datasetId,
                    dimensionList == null ? 0 : dimensionList.size(),
                    memInfoMap.size());
            return false;
        }
        for (Dimension dim : dimensionList) {
            String dimNumber = dim.getNumber();
            String memNum = memInfoMap.get(dimNumber);
            if (memNum == null) {
                log.error("isCompleteDimCombination failed: missing member for dimension={}, datasetId={}", dimNumber, datasetId);
                return false;
            }
            // 按维度对应的视图 ID 从模型级缓存解析成员
            Member member = modelCache.getMember(dimNumber, viewMap != null ? viewMap.get(dimNumber) : null, memNum);
            if (member == null) {
                log.error("isCompleteDimCombination failed: member not found, dimension={}, memberNum={}, datasetId={}",
                        dimNumber, memNum, datasetId);
                return false;
            }
        }
        // 存在虚拟成员直接排除
        if (ShowBizRuleUtils.containVirtualMemberBoolean(memInfoMap, modelCache)) {
            log.error("isCompleteDimCombination failed: contains virtual member, datasetId={}, memInfoMap={}", datasetId, memInfoMap);
            return false;
        }
        return true;
    }

    /**
     * 查询近三个月内最近一条 OLAP 操作日志
     *
     * @param modelId    模型编号
     * @param datasetId  数据集编号
     * @param memInfoMap 维度成员信息
     * @return TraceInfo
     */
    private TransactionTraceInfo queryLatestOlapLog(Long modelId, Long datasetId, Map<String, String> memInfoMap) {
        // 按当前数据集的 cube 过滤日志
        String cubeNumber = AlgoCalcUtils.getCubeNumber(datasetId);
        // The cutoff is three calendar months before now. Calendar clamps the day, so May 31
        // becomes the last day of February.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MONTH, -3);
        String deadlineTime = DateTimeUtils.format(DateTimeUtils.parse(calendar.getTime()), DateTimeUtils.DEFAULT_FORMAT);
        // Log entries are filtered by this dataset's cube, the exact member map and the formatted
        // cutoff time.
        OlapTraceResult olapTraceResult = OlapOpLogHelper.queryTransactionTraceInfo(modelId, cubeNumber,
                memInfoMap, deadlineTime, 1, "");
        List<TransactionTraceInfo> traceInfoList = olapTraceResult.getInfoList();
        // No entries gives null, which the caller treats as "no log": the default operation type
        // is kept.
        if (CollectionUtils.isEmpty(traceInfoList)) {
            log.error("queryLatestOlapLog modelId={}, traceInfoList is empty", modelId);
            return null;
        }
        List<Long> userIds = new ArrayList<>(1);
        TraceOpLogService traceOpLogService = TraceOpLogService.getInstance();
        // The list passes through fillTracemsg before the first entry is returned. Which entry
        // counts as latest depends on the order the query returns.
        traceOpLogService.fillTracemsg(traceInfoList, userIds, null);
        return traceInfoList.get(0);
    }

    /**
     * 构建响应
     */
    private GetDetailResp buildResp(DataTraceBaseInfo baseInfo, Map<String, String> memInfoMap, Long modelId, long effectiveDatasetId, Map<String, Long> viewMap,
                                    List<ReportItem> reports, List<SourceReportItem> sourceReports, List<SourceDocItem> sourceDocs,
                                    String opTypeCode, String opTypeName) {
        GetDetailResp resp = new GetDetailResp();
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);

        // 全量维度成员
        List<DimensionItem> dimensionCombo = buildFullDimensionCombo(memInfoMap, modelCache, viewMap);
        resp.setDimensionCombo(dimensionCombo);

        resp.setOperationCode(opTypeCode);
        resp.setOperationType(opTypeName);
        resp.setReports(reports);
        // Only the presence of source documents decides the tabs; a null or empty list yields no
        // tabs.
        resp.setVisibleTabs(resolveVisibleTabs(sourceReports, sourceDocs));
        resp.setSourceReports(sourceReports);
        resp.setSourceDocs(sourceDocs);
        return resp;
    }

    /**
     * 构建全量维度成员列表
     */
    private List<DimensionItem> buildFullDimensionCombo(Map<String, String> memInfoMap, IModelCacheHelper modelCache, Map<String, Long> viewMap) {
        // An empty map yields an empty list rather than null.
        if (CollectionUtils.isEmpty(memInfoMap)) {
            return new ArrayList<>(0);
        }
        List<DimensionItem> result = new ArrayList<>(memInfoMap.size());
        for (Map.Entry<String, String> entry : memInfoMap.entrySet()) {
            String dimNum = entry.getKey();
            String memNum = entry.getValue();

            Dimension dim = modelCache.getDimension(dimNum);
            // Keys that the model cache does not know as dimensions are dropped from the result.
            if (dim == null) {
                continue;
            }
            Long viewId = viewMap != null ? viewMap.get(dimNum) : null;
            Member member = modelCache.getMember(dimNum, viewId, memNum);

            DimensionItem item = new DimensionItem();
            item.setDimNum(dimNum);
            item.setDimName(dim.getName());
            item.setMemNum(memNum);
            // When the member is not found, the name falls back to the member number and the item
            // is marked as a leaf. For example, Entity=E01 unresolved gives memName "E01" and leaf
            // true.
            item.setMemName(member != null ? member.getName() : memNum);
            item.setLeaf(member == null || member.isLeaf());
            result.add(item);
        }
        return result;
    }

    /**
     * 可见标签页：仅在有源单据时显示源单据页。
     */
    private List<String> resolveVisibleTabs(List<SourceReportItem> sourceReports, List<SourceDocItem> sourceDocs) {
        List<String> visibleTabs = new ArrayList<>(2);
        if (CollectionUtils.isNotEmpty(sourceDocs)) {
            visibleTabs.add(DetailTabEnum.SOURCE_DOCS.getCode());
        }
        return visibleTabs;
    }

    /**
     * 查询报表列表
     * 根据流程和任务匹配报表信息
     */
    private List<ReportItem> queryReports(DataTraceBaseInfo baseInfo, long datasetId, Map<String, String> memInfoMap) {
        // 如果没有流程信息，返回空列表
        if (baseInfo.getProcessType() == null || baseInfo.getProcessId() == null) {
            return new ArrayList<>(0);
        }

        // 获取业务模型ID
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(baseInfo.getModelId());
        // The business model is resolved from the dataset, not from the process.
        Long busModelId = modelCache.getBusModelByDataSet(datasetId);

        // 构建查询参数
        ReportOrTaskPojo reportOrTaskPojo = new ReportOrTaskPojo();
        reportOrTaskPojo.setModelIdLong(baseInfo.getModelId());
        reportOrTaskPojo.setBusinessModelIdLong(busModelId);
        reportOrTaskPojo.setReportProcessIdLong(baseInfo.getProcessId());
        reportOrTaskPojo.setTypeString(baseInfo.getProcessType().name());
        reportOrTaskPojo.setEnableMatchReportBoolean(true);

        // 如果是任务类型，需要设置任务流程ID
        if (ProcessTypeEnum.TASK == baseInfo.getProcessType()) {
            reportOrTaskPojo.setTaskListIdLong(baseInfo.getTaskProcessId());
        }

        // 调用RelationGraphService2获取匹配的报表列表
        List<ReportProcessPojo> matchedList;
        // Any exception from report matching is logged and turned into an empty list, so the
        // detail response is still built.
        try {
            matchedList = RelationGraphService2.getMatchedReportProcessPojoList(reportOrTaskPojo, memInfoMap);
        } catch (Exception e) {
            log.error("queryReports error", e);
            return new ArrayList<>(0);
        }

        if (CollectionUtils.isEmpty(matchedList)) {
            return new ArrayList<>(0);
        }

        // 转换为ReportItem列表
        List<ReportItem> reports = new ArrayList<>(matchedList.size());
        for (ReportProcessPojo pojo : matchedList) {
            ReportItem item = new ReportItem();
            // A missing process id becomes an empty string rather than "null".
            item.setId(pojo.getReportProcessIdLong() != null ? pojo.getReportProcessIdLong().toString() : "");

            TemplatePojo templatePojo = pojo.getTemplatePojo();
            if (templatePojo != null) {
                item.setName(templatePojo.getTemplateNameString());
                item.setTemplateNum(templatePojo.getTemplateNumberString());
            }

            // 设置机构信息
            String entityMemNum = pojo.getDimAndMemNumMap() != null
                    ? pojo.getDimAndMemNumMap().get(SysDimensionEnum.Entity.getNumber()) : null;
            if (entityMemNum != null) {
                Member entityMember = modelCache.getMember(SysDimensionEnum.Entity.getNumber(),
                        pojo.getEntityView(), entityMemNum);
                item.setOrgName(entityMember != null ? entityMember.getName() : entityMemNum);
            }

            // 设置报表状态
            item.setStatusCode(pojo.getStatusString() != null ? pojo.getStatusString() : "");
            item.setStatusName(resolveStatusName(pojo.getStatusString()));

            reports.add(item);
        }
        return reports;
    }

    /**
     * 根据状态编码解析状态名称
     */
    private String resolveStatusName(String statusCode) {
        if (statusCode == null) {
            return "";
        }
        // Known codes map to localized labels; any other code is returned unchanged. For example,
        // "3" gives the submitted label, while "4" is returned as "4".
        switch (statusCode) {
            case "0":
                return ResManager.loadKDString("未编制", "GetDetailHandler_0", "epm-eb-formplugin", new Object[0]);
            case "7":
                return ResManager.loadKDString("编制中", "GetDetailHandler_1", "epm-eb-formplugin", new Object[0]);
            case "3":
                return ResManager.loadKDString("已提交", "GetDetailHandler_2", "epm-eb-formplugin", new Object[0]);
            case "5":
                return ResManager.loadKDString("已审核", "GetDetailHandler_3", "epm-eb-formplugin", new Object[0]);
            case "11":
                return ResManager.loadKDString("审核未通过", "GetDetailHandler_4", "epm-eb-formplugin", new Object[0]);
            case "6":
                return ResManager.loadKDString("已逾期", "GetDetailHandler_5", "epm-eb-formplugin", new Object[0]);
            case "9":
                return ResManager.loadKDString("分析表", "GetDetailHandler_6", "epm-eb-formplugin", new Object[0]);
            default:
                return statusCode;
        }
    }

    /**
     * 查询源报表列表，委托 {@link DataTraceErpHelper#queryErpReport}。
     */
    private List<SourceReportItem> querySourceReports(DataTraceBaseInfo baseInfo, long datasetId,
                                                      Map<String, String> memInfoMap) {
        // Passes the arguments straight through and returns whatever the helper returns.
        return DataTraceErpHelper.queryErpReport(baseInfo, datasetId, memInfoMap);
    }

    /**
     * 查询源单据列表
     *
     * @param baseInfo  基础信息
     * @param datasetId 数据集编号
     * @param memInfoMap 维度成员map
     * @param opType    操作类型
     * @return 源单据列表
     */
    private List<SourceDocItem> querySourceBills(DataTraceBaseInfo baseInfo, long datasetId,
                                                 Map<String, String> memInfoMap, String opType) {
        log.info("querySourceBills opType: {}", opType);
        // The handler is chosen by operation code. When no handler is registered, an empty list is
        // returned instead of null, so no source-documents tab is shown.
        ISourceDocHandler handler = SourceDocHandlerRegistry.getHandler(opType);
        if (handler == null) {
            return new ArrayList<>(0);
        }
        return handler.querySourceDocs(baseInfo, datasetId, memInfoMap);
    }

}
