/*
 * Turns one batch export request into a list of per-sheet Excel export requests, plus a map from
 * error message to the affected templates, labelled "name【number】".
 * createReportExportDataRequestList runs in two passes. The first pass loads each template's page
 * dimension members, viewpoint members and dimension views. The second pass walks the report
 * instances queried and filtered for the selected entities. For each instance it expands the page
 * dimension combinations, builds names through getName and checks permissions through checkMember.
 * Sheet names are made unique per Excel file, oversized files are split at 255 sheets, and the
 * result is grouped by file name.
 */
package kd.epm.eb.formplugin.report.batchexport.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.templateperm.TemplatePermServiceHelper;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.dimension.dimensionrelation.DimensionRelationUtils;
import kd.epm.eb.common.ebcommon.common.enums.MemberDisplayTypeEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.permission.membPerm.DimMemberPermChecker;
import kd.epm.eb.common.permission.membPerm.MemberItem;
import kd.epm.eb.common.permission.pojo.PermDimGroup;
import kd.epm.eb.common.report.excel.exception.KDEpmExportFileNameTooLongException;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.reportprocess.entity.dto.ReportProcessQuote;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessQuoteService;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessServiceImpl;
import kd.epm.eb.common.templateperm.TemplateTypeEnum;
import kd.epm.eb.common.templateperm.TemplateUserQueryResult;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.report.batchexport.entity.PageDimAvailableMemberInfo;
import kd.epm.eb.formplugin.report.batchexport.entity.ReportBatchExportRequest;
import kd.epm.eb.formplugin.report.batchexport.helper.ReportBatchExportHelper;
import kd.epm.eb.formplugin.report.batchexport.validator.MemberValidator;
import kd.epm.eb.formplugin.report.batchexport.validator.NameFormatValidator;
import kd.epm.eb.formplugin.report.batchexport.validator.ReportBatchExportValidator;
import kd.epm.eb.formplugin.report.excel.BgmReportExportFileRulePlugin;
import kd.epm.eb.formplugin.reportscheme.helper.ReportPreparationListHelper;
import kd.epm.eb.spread.report.excel.constant.ReportExportTypeEnum;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportDataRequest;
import kd.epm.eb.spread.report.excel.util.FileUtil;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 批量导出服务类
 * 
 */
public class ReportBatchExportService {

    /**
     * Logs the exceptions caught per template and per sheet, and one info line for each report
     * instance that the scheme filter drops.
     */
    private static final Log logger = LogFactory.getLog(ReportBatchExportService.class);

    /**
     * Single shared instance handed out by getInstance. The class keeps no per-call fields, so all
     * state of one export lives in locals of createReportExportDataRequestList and the maps it
     * passes down.
     */
    private static final ReportBatchExportService exportService = new ReportBatchExportService();

    /**
     * Most requests that may share one file name in splitExcelFilesBySheetLimit. The bound on the
     * whole export is separate and comes from request.getMaxExportSheetSize().
     */
    private static final int MAX_SHEETS_PER_FILE = 255;

    public static ReportBatchExportService getInstance() {
        return exportService;
    }

    /**
     * 根据批量导出请求生成Excel导出请求列表
     * @param request 批量导出请求参数
     * @return Excel导出请求列表及错误信息
     */
    public Pair<List<ReportExportDataRequest>, Map<String,Set<String>>> createReportExportDataRequestList(ReportBatchExportRequest request) {

        // Keyed by the error message text, so several templates failing for the same reason
        // collect under one entry. Each set holds "name【number】" labels, and a HashSet keeps a
        // label from repeating once per sheet. Most problems land here and the method goes on; the
        // sheet limit and an overlong zip name are thrown instead.
        Map<String, Set<String>> errorInfoMap = new HashMap<>(16);
        // 从请求中提取必要参数
        Long modelId = request.getModelId();
        Long periodId = request.getPeriod();
        Long dataTypeId = request.getDataTypeId();
        Long versionId = request.getVersionId();
        Long entityViewId = request.getEntityViewId();
        ProcessTypeEnum processType = request.getProcessType();
        // A missing task process id becomes 0L. Later, when IDUtils.isEmptyLong treats it as
        // empty, the process type and id are looked up per report instance in the quote table
        // instead of using the request's values.
        Long taskProcessId = request.getTaskProcessId() != null ? request.getTaskProcessId() : 0L;

        List<ReportExportDataRequest> reportExportDataRequests = new ArrayList<>(16);

        // 1. 获取模型缓存
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);

        // 2. 获取用户在页面选择的页面维成员信息
        Map<String, Map<Long, Set<String>>> userSelectedPageDimMembers = request.getPageDimMemberInfo();
        if (userSelectedPageDimMembers == null) {
            userSelectedPageDimMembers = new HashMap<>();
        }

        // 3. 获取用户在页面选择的组织
        Set<Long> selectedEntityIds = request.getSelectedEntityIds();
        if (selectedEntityIds == null) {
            selectedEntityIds = new HashSet<>();
        }

        // 4. 获取模板id列表（来自参数）
        List<Long> templateIdList = request.getReportTemplateIds();
        // The LinkedHashSet drops duplicate template ids but keeps the request order. That order
        // drives both template loops and, through the final sort, the order of the output files.
        Set<Long> allTemplateIds = new LinkedHashSet<>(templateIdList != null ? templateIdList : Collections.emptyList());

        // 缓存各模板的页面维可用成员、维度视图和视点维成员，供后续生成导出请求使用
        Map<Long, PageDimAvailableMemberInfo<Member>> templatePageDimMembersMap = new HashMap<>(16);
        Map<Long, Map<String, Long>> templateDimensionViewsMap = new HashMap<>(16);
        Map<Long, Map<String, String>> templateViewMemberMap = new HashMap<>(16);

        // 获取模板id与名称、编码的映射关系（来自参数）
        Map<Long, String> templateNameMap = request.getTemplateIdNameMap() != null ? request.getTemplateIdNameMap() : new HashMap<>();
        Map<Long, String> templateNumberMap = request.getTemplateIdNumberMap() != null ? request.getTemplateIdNumberMap() : new HashMap<>();

        // First pass: fill the three per-template maps. The second pass skips any template that
        // has no entry in templateDimensionViewsMap.
        for (Long templateId : allTemplateIds) {
            // 获取模板的编码和名称
            String templateNumber = templateNumberMap.get(templateId);
            String templateName = templateNameMap.get(templateId);

            try {
                // The available members are stored before the template is known to exist, so a
                // missing template still has an entry here. It is kept out of the second pass only
                // because it never reaches templateDimensionViewsMap.
                PageDimAvailableMemberInfo<Member> templatePageDimMembers = ReportBatchExportHelper.getInstance().getPageDimAvailableMembers(modelId, entityViewId, Pair.of(processType, taskProcessId), templateId);
                templatePageDimMembersMap.put(templateId,templatePageDimMembers);

                ITemplateModel templateModel = ReportBatchExportHelper.getInstance().getTemplateModel(templateId);
                // A missing template is reported under one shared message. When the id has no name
                // or number in the request maps, the label prints "null".
                if (templateModel == null){
                    //该报表模板不存在
                    Set<String> strings = errorInfoMap.computeIfAbsent(ResManager.loadKDString("模板不存在","BgmReportBatchExportPlugin_1", "epm-eb-formplugin"), t -> new HashSet<>(16));
                    strings.add(templateName + "【"+ templateNumber + "】");
                    continue;
                }

                //获取模板维度视图和视点维度
                Map<String, String> viewMemberMap = new HashMap<>(10);
                templateViewMemberMap.put(templateId, viewMemberMap);

                List<IViewPointDimensionEntry> viewPoints = new ArrayList<>(10);
                if (templateModel.getViewpointmembentry() != null) {
                    viewPoints.addAll(templateModel.getViewpointmembentry());
                }
                if (templateModel.getHidedimentry() != null) {
                    viewPoints.addAll(templateModel.getHidedimentry());
                }
                for (IViewPointDimensionEntry viewPoint : viewPoints) {
                    viewMemberMap.put(viewPoint.getDimension().getNumber(), viewPoint.getMember().getNumber());
                }

                Map<String, Long> dimensionViews = templateModel.getDimensionView();
                // 实体维统一使用请求中的实体视图
                dimensionViews.put(SysDimensionEnum.Entity.getNumber(), entityViewId);
                templateDimensionViewsMap.put(templateId, dimensionViews);

                // 获取模板授权的组织范围
                Set<Long> allowedEntityIds = getTemplateAllowedEntityIds(templatePageDimMembers,entityViewId, modelCacheHelper);
                // 取交集
                Set<Long> intersectedEntityIds = new HashSet<>(allowedEntityIds);
                intersectedEntityIds.retainAll(selectedEntityIds);
            }
            //记录获取模板信息时的错误
            catch (KDBizException e) {
                logger.error(e);
                Set<String> strings = errorInfoMap.computeIfAbsent(e.getMessage(), t -> new HashSet<>(16));
                strings.add(templateName + "【"+ templateNumber + "】");
            }
        }

        // 5. 按所选组织、模板查询报表实例
        List<ReportProcess> reportProcessList = ReportProcessServiceImpl.getInstance().
                getReportProcessList(modelId, periodId, dataTypeId, versionId, selectedEntityIds, allTemplateIds);
        // Instances are queried for every selected entity and every requested template id,
        // including templates that failed above. When none are found, the empty request list and
        // the errors gathered so far are returned.
        if (CollectionUtils.isEmpty(reportProcessList)) {
            return Pair.of(reportExportDataRequests, errorInfoMap);
        }

        // 6. 按编制方案过滤报表实例
        Long schemeId = request.getSchemeId();
        // The scheme filter runs only when a scheme id is given. The user's template permissions
        // are computed once for all templates and entities. entityRangeCache is shared by every
        // call of canAddReportProcess in the stream, so an entity range is resolved only once.
        if (IDUtils.isNotEmptyLong(schemeId)) {
            ReportPreparationListHelper reportPreparationListHelper = new ReportPreparationListHelper();
            Map<Long, Set<Map<String, Object>>> templateEntityRangeMap = reportPreparationListHelper.getTemplateEntityPermHelper().getTemplateEntityRangeMap(schemeId);
            // 提前计算一次当前用户的模板权限，避免循环内重复查询
            TemplateUserQueryResult userTemplatePermDetails = TemplatePermServiceHelper.getUserTemplatePermDetails(modelId, TemplateTypeEnum.BUDGET, allTemplateIds, selectedEntityIds,entityViewId);
            // 组织范围缓存
            Map<String, Set<Long>> entityRangeCache = new HashMap<>(16);
            // Keeps an instance only when canAddReportProcess allows it. If nothing survives, the
            // method returns early with the errors collected so far.
            reportProcessList = reportProcessList.stream().filter(reportProcess -> {
                boolean canAdd = reportPreparationListHelper.canAddReportProcess(templateEntityRangeMap, reportProcess.getTemplateId(), reportProcess.getEntityId(),
                        modelCacheHelper, entityViewId, entityRangeCache, userTemplatePermDetails);
                if (!canAdd) {
                    logger.info("过滤移除组织的报表实例: templateId={}, entityId={}", reportProcess.getTemplateId(), reportProcess.getEntityId());
                }
                return canAdd;
            }).collect(Collectors.toList());

            if (CollectionUtils.isEmpty(reportProcessList)) {
                return Pair.of(reportExportDataRequests, errorInfoMap);
            }
        }

        // 8. 预加载所有相关报表实例的引用信息
        // 使用Pair(ProcessTypeEnum, Long)来存储流程类型和任务ID
        Map<Long, Pair<ProcessTypeEnum, Long>> processInfoMap = new HashMap<>(16);
        // Quote info is needed only when the request names no task process. Otherwise every
        // request uses the request's process type and task process id.
        if (IDUtils.isEmptyLong(taskProcessId)) {
            // 批量查询所有报表实例的引用信息
            Set<Long> allReportProcessIds = reportProcessList.stream()
                    .map(ReportProcess::getId)
                    .collect(Collectors.toSet());

            Map<ProcessTypeEnum, Set<ReportProcessQuote>> quoteMap = ReportProcessQuoteService.getInstance()
                    .getReportProcessQuote(allReportProcessIds, modelId,false);
            // 构建报表实例ID到流程信息的映射（取最新的数据）
            if (quoteMap != null) {
                // 将所有流程类型的引用信息合并，按AssignTime降序排序，确保获取最新的数据
                List<ReportProcessQuote> allQuotes = new ArrayList<>();
                quoteMap.values().forEach(quotes -> {
                    if (quotes != null) {
                        allQuotes.addAll(quotes);
                    }
                });
                // 按AssignTime降序排序，确保获取最新的流程引用信息
                allQuotes.sort(Comparator.comparing(ReportProcessQuote::getAssignTime, 
                        Comparator.nullsLast(Comparator.reverseOrder())));
                // 取最新的流程信息（第一个）
                for (ReportProcessQuote quote : allQuotes) {
                    // Quotes missing a report process id or a source id are ignored. An instance
                    // with no usable quote keeps the request's process type and the 0L task id.
                    if (quote.getReportProcessId() != null && quote.getSourceId2() != null) {
                        // 如果还没有记录过流程信息，记录最新的（因为已按AssignTime降序排序）
                        processInfoMap.putIfAbsent(quote.getReportProcessId(),
                                Pair.of(quote.getProcessTypeEnum(), quote.getSourceId2()));
                    }
                }
            }
        }

        // 9. 按模板ID分组报表实例，便于批量处理
        Map<Long, List<ReportProcess>> reportProcessByTemplate = reportProcessList.stream()
                .collect(Collectors.groupingBy(ReportProcess::getTemplateId));

        // 10. 对于每个模板，生成导出请求
        // 10.0 sheet页数上限
        int maxSheetSize = request.getMaxExportSheetSize();
        // 当前计算出的sheet页数
        int currentSheetSize = 0;

        // 压缩包名称 -> excel名称 -> sheet名称 -> 导出请求
        Map<String, Map<String, Map<String, ReportExportDataRequest>>> requestNames = new HashMap<>(16);

        // 将Map<String, Map<Long, Set<String>>>转换为Map<String, Set<String>>，即合并相同key的value
        Map<String, Set<String>> selectMembers = new HashMap<>(16);
        // Flattens the per-view selections into one member set per dimension, because the zip name
        // does not depend on views. Example: Account {v1:{A1}, v2:{A1,A2}} becomes Account
        // {A1,A2}.
        if (userSelectedPageDimMembers != null) {
            userSelectedPageDimMembers.forEach((dimNumber, dimMemberMap) -> {
                dimMemberMap.forEach((viewId, memberSet) -> {
                    selectMembers.computeIfAbsent(dimNumber, k -> new HashSet<>(16)).addAll(memberSet);
                });
            });
        }

        // 10.1 生成zip的名称，多个报表的名称、编码以逗号拼接
        String fileName = this.getName(request, StringUtils.join(templateNameMap.values().toArray(), ","), StringUtils.join(templateNumberMap.values().toArray(), ","),
                (Set<Object>) (Set) selectMembers.get(SysDimensionEnum.Entity.getNumber()), selectMembers, new HashMap(1), "filename", errorInfoMap);

        // Second pass. The zip name just computed is shared by every request. It is built from the
        // entity member numbers the user selected, and because an empty view map is passed, those
        // numbers resolve through getMemberByAnyView. Building it may throw the file-name-too-long
        // exception before any sheet is made.
        for (Long templateId : allTemplateIds) {
            List<ReportProcess> processes = reportProcessByTemplate.get(templateId);
            // A template that has no surviving report instance is skipped without an error entry.
            if (CollectionUtils.isEmpty(processes)) {
                continue;
            }

            PageDimAvailableMemberInfo<Member> templatePageDimMembers = templatePageDimMembersMap.get(templateId);
            // Templates that failed in the first pass, or were missing, contribute no sheets here;
            // their error was already recorded.
            if (templatePageDimMembers == null || !templateDimensionViewsMap.containsKey(templateId)) {
                continue;
            }

            Set<String> pageDims = new HashSet<>(16);
            for (String pageDim : templatePageDimMembers.keySet()) {
                // Available-member keys may be a bare dimension number or a dimension number
                // followed by "_" and a view id. Splitting on "_" gives the dimension number, so
                // "Account_123" becomes "Account". The resulting set decides which entries stay in
                // each sheet's member map.
                pageDims.add(pageDim.split("_")[0]);
            }

            Map<String, Long> dimensionViews = templateDimensionViewsMap.get(templateId);

            // 按组织序号排序，使sheet有序
            Long _entityViewId = dimensionViews.get(SysDimensionEnum.Entity.getNumber());
            // Orders the instances by the entity member's seq in the entity view, so sheets follow
            // the entity order. An entity not found in the cache counts as seq 0 and sorts first.
            // The grouped list is sorted in place.
            processes.sort((p1, p2) -> {
                Member m1 = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), _entityViewId, p1.getEntityId());
                Member m2 = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), _entityViewId, p2.getEntityId());
                int seq1 = m1 != null ? m1.getSeq() : 0;
                int seq2 = m2 != null ? m2.getSeq() : 0;
                return Integer.compare(seq1, seq2);
            });

            Map<String, String> viewMemberMap = templateViewMemberMap.get(templateId);

            for (ReportProcess reportProcess : processes) {
                Long entityId = reportProcess.getEntityId();

                Long resolvedTaskProcessId = taskProcessId;
                ProcessTypeEnum resolvedProcessType = processType;

                // 如果taskProcessId为空，使用从引用表查询到的流程类型和流程ID
                if (IDUtils.isEmptyLong(resolvedTaskProcessId)) {
                    Pair<ProcessTypeEnum, Long> processInfo = processInfoMap.get(reportProcess.getId());
                    if (processInfo != null) {
                        resolvedProcessType = processInfo.getLeft();
                        resolvedTaskProcessId = processInfo.getRight();
                    }
                }

                //获取报表中的所有页面维度成员
                List<Map<String, String>> pageDimMemberCombinations = calculatePageDimMemberIntersection(
                        request, templatePageDimMembers, userSelectedPageDimMembers, dimensionViews, entityId,
                        modelCacheHelper );

                // 若当前所选维度成员在模板中都不存在（任一必选维度无数据），则整个报表不导出，并计入错误信息
                if (pageDimMemberCombinations.isEmpty()) {
                    // No combination means a page dimension the user chose has no matching member
                    // in this template. The instance is skipped with an error and adds nothing to
                    // the sheet count.
                    Set<String> strings = errorInfoMap.computeIfAbsent(
                            ResManager.loadKDString("所选页面维成员在模板中不存在，无法导出。","BgmReportBatchExportPlugin_NoPageDimMember", "epm-eb-formplugin"),
                            t -> new HashSet<>(16));
                    strings.add(templateNameMap.get(templateId) + "【"+ templateNumberMap.get(templateId) + "】");
                    continue;
                }

                // 预计算当前页数,大于上限,跳过下面进行sheet页数及数据权限的验证并生成导出请求
                currentSheetSize += pageDimMemberCombinations.size();
                if (currentSheetSize > maxSheetSize) {
                    continue;
                }

                for (Map<String, String> pageDimMemberMap : pageDimMemberCombinations) {
                    //获取名称,错误信息会存储在errorinfomap中
                    String sheetName = getName(request, templateNameMap.get(templateId), templateNumberMap.get(templateId), reportProcess.getEntityId(), pageDimMemberMap, dimensionViews, "sheetname", errorInfoMap);
                    String excelName = getName(request, templateNameMap.get(templateId), templateNumberMap.get(templateId), reportProcess.getEntityId(), pageDimMemberMap, dimensionViews, "excelname", errorInfoMap);

                    if (org.apache.commons.lang3.StringUtils.isEmpty(sheetName) || org.apache.commons.lang3.StringUtils.isEmpty(excelName)) {
                        continue;
                    }

                    //剔除pagemap中不属于页面维的成员
                    Iterator<Map.Entry<String, String>> iterator = pageDimMemberMap.entrySet().iterator();
                    while (iterator.hasNext()) {
                        Map.Entry<String, String> entry = iterator.next();
                        if (!pageDims.contains(entry.getKey())) {
                            iterator.remove();
                        }
                    }

                    //权限校验
                    try {
                        // Any failure skips only this sheet: its message and the template label go
                        // into errorInfoMap, and the remaining combinations still run. checkMember
                        // gets null for its error map and reports only by throwing.
                        this.checkMember(pageDimMemberMap, viewMemberMap, templatePageDimMembers,
                                dimensionViews, templateId, modelId, reportProcess.getPeriodId(), modelCacheHelper, null);
                    } catch (Exception e) {
                        logger.error(e);
                        Set<String> strings = errorInfoMap.computeIfAbsent(e.getMessage(), t -> new HashSet<>(16));
                        strings.add(templateNameMap.get(templateId) + "【" + templateNumberMap.get(templateId) + "】");
                        continue;
                    }

                    // Sheet name uniqueness is scoped to one Excel name inside the single zip. The
                    // map must hold every accepted sheet before processSheetName runs for the next
                    // one, or two sheets in one file could get the same name.
                    Map<String, ReportExportDataRequest> sheetNames = requestNames.computeIfAbsent(fileName, k -> new HashMap<>(16)).computeIfAbsent(excelName, k -> new HashMap<>(16));
                    // 处理重名和超长问题
                    sheetName = processSheetName(sheetNames, sheetName);


                    //创建请求,如果权限没问题,再给到请求
                    ReportExportDataRequest reportExportDataRequest =
                            new ReportExportDataRequest(
                                    templateId,
                                    entityId,
                                    entityViewId,
                                    reportProcess.getId(),
                                    resolvedTaskProcessId,
                                    resolvedProcessType,
                                    modelId,
                                    request.isDivideCell(),
                                    request.isIncludePageDim(),
                                    pageDimMemberMap,
                                    excelName,
                                    sheetName,
                                    request.getExportType(),
                                    false);
                    // Every request carries the same zip name computed before the loop.
                    reportExportDataRequest.setZipName(fileName);
                    //如果是导出模板或模板数据，那么重新调整相关属性值
                    if (ReportExportTypeEnum.EXPORT_TEMPLATE == request.getExportType() || ReportExportTypeEnum.EXPORT_TEMPLATE_DATA == request.getExportType()) {
                        //导出模板数据的话，需要查询数据，否则不需要
                        reportExportDataRequest.setExportData(ReportExportTypeEnum.EXPORT_TEMPLATE_DATA == request.getExportType());
                        // For both template export types, data is fetched only for
                        // EXPORT_TEMPLATE_DATA. The type is then folded into EXPORT_TEMPLATE, so
                        // later stages see a single template type with the data flag carrying the
                        // difference, and cells are not split and page dimensions are not
                        // exported.
                        reportExportDataRequest.setDivideCell(false);
                        reportExportDataRequest.setIncludePageDim(false);
                        reportExportDataRequest.setShowDimName(true);
                        reportExportDataRequest.setExportTypeEnum(ReportExportTypeEnum.EXPORT_TEMPLATE);
                    }

                    // 记录已使用的sheet名称
                    sheetNames.put(sheetName, reportExportDataRequest);
                    // The sheet name was registered just above, so a later duplicate in the same
                    // Excel file gets a numeric suffix.
                    reportExportDataRequest.setFormId(request.getBizEntityNumber());
                    // The member display mode applies only to plain data exports; template exports
                    // keep the name display set above.
                    if(request.getExportType() == ReportExportTypeEnum.EXPORT_DATA) {
                        setMemberShowType(reportExportDataRequest, request.getMemberDisplayTypeEnum());
                    }
                    reportExportDataRequest.setUserId(request.getUserId());
                    // The filter text is deserialized again for each request, so each request gets
                    // its own list.
                    reportExportDataRequest.setFilterMemberList(getFilter(request));
                    reportExportDataRequest.setSysCurVarMember(getSysCurVarMember(request));
                    reportExportDataRequests.add(reportExportDataRequest);
                }


            }

        }
        //sheet页总数超过上限时报错，并携带计算出的sheet页数
        if (currentSheetSize > maxSheetSize) {
            // Thrown only after both loops, so the message carries the full computed sheet count.
            // The requests and error map built so far are not returned.
            throw new KDBizException(ResManager.loadResFormat("本次导出包含sheet页总共%1个，超过单次批量导出上限%2，请适当减少导出报表、编制组织或者其它页面维的数量。",
                    "BgmReportBatchExportPlugin_ExportLimit", "epm-eb-formplugin", String.valueOf(currentSheetSize),String.valueOf(maxSheetSize)));
        }


        // 处理excel文件拆分问题：单个excel文件的sheet页数量不超过255个
        reportExportDataRequests = splitExcelFilesBySheetLimit(reportExportDataRequests);

        // 对reportExportDataRequests按fileName首次出现顺序排序，相同fileName的在一起
        Map<String, Integer> fileNameOrderMap = new LinkedHashMap<>();
        // Gives each file name its first-appearance index. String.valueOf turns a null file name
        // into "null", so null names group together instead of failing.
        int fileNameOrder = 0;
        for (ReportExportDataRequest req : reportExportDataRequests) {
            String fn = String.valueOf(req.getFileName());
            if (!fileNameOrderMap.containsKey(fn)) {
                fileNameOrderMap.put(fn, fileNameOrder++);
            }
        }
        // List.sort is stable, so requests with the same file name keep their relative sheet
        // order. Example: files A, B, A become A, A, B.
        reportExportDataRequests.sort((a, b) -> {
            int orderA = fileNameOrderMap.getOrDefault(String.valueOf(a.getFileName()), Integer.MAX_VALUE);
            int orderB = fileNameOrderMap.getOrDefault(String.valueOf(b.getFileName()), Integer.MAX_VALUE);
            return Integer.compare(orderA, orderB);
        });

        return Pair.of(reportExportDataRequests, errorInfoMap);
    }

    /**
     *
     * @param pageDimMemberMap pagedim对应的成员
     * @param viewMemberMap 视点维对应的成员
     * @param templatePageDimMembers 模板view维度对应的可用成员
     * @param dimensionViews
     * @param templateId
     * @param modelId
     * @param currPeriodId
     * @param modelCacheHelper
     * @param errorInfoMap
     */
    private void checkMember(Map<String, String> pageDimMemberMap, Map<String, String> viewMemberMap,
                                       PageDimAvailableMemberInfo<Member> templatePageDimMembers,
                                       Map<String, Long> dimensionViews,
                                       Long templateId, Long modelId, Long currPeriodId, IModelCacheHelper modelCacheHelper,
                                       Map<String, Set<String>> errorInfoMap) {
        // An empty member map skips every check, including viewpoint members and
        // dimension-combination permission.
        if (pageDimMemberMap == null || pageDimMemberMap.isEmpty()) {
            return;
        }

        // The template is loaded again by id; if it is not found the check passes silently.
        ITemplateModel templateModel = ReportBatchExportHelper.getInstance().getTemplateModel(templateId);
        if (templateModel == null) {
            return;
        }
        // Works on a copy, because the caller's map becomes the request's page member map and must
        // not gain viewpoint members.
        pageDimMemberMap = new HashMap<>(pageDimMemberMap);
        if(viewMemberMap!=null) {
            pageDimMemberMap.putAll(viewMemberMap);
        }

        Long datasetID = templateModel.getTemplateBaseInfo().getDatasetID();
        Long bizModelId =  modelCacheHelper.getBusModelByDataSet(datasetID);
        List<Long> dimRelationList = templateModel.getTemplateBaseInfo().getDimRelations();
        // With no relations on the template, the map is empty, pagedimInRelation stays false, and
        // the relation check is skipped.
        Map<String, Set<String>> dimRelationMap = kd.epm.eb.common.utils.CollectionUtils.isEmpty(dimRelationList) ? new HashMap<>(16):DimensionRelationUtils.getRelationMap(modelId,bizModelId,dimRelationList);

        boolean pagedimInRelation = false;
        if (!dimRelationMap.isEmpty() && pageDimMemberMap.keySet().stream().anyMatch(dimRelationMap::containsKey)) {
            pagedimInRelation = true;
        }

        Set<String> notInTemplateScopeAssignDimNum = new HashSet<>(16);
        Set<String> notPermAssignDimNum = new HashSet<>(16);
        Set<String> notInRelationAssignDimNum = new HashSet<>(16);
        // Each dimension is checked in order: template scope, then read permission, then member
        // relation. A dimension that fails one check is not tested further. Blank member numbers
        // are not checked.
        for (Map.Entry<String, String> entry : pageDimMemberMap.entrySet()) {
            String dimNum = entry.getKey();
            String memberNumber = entry.getValue();

            // 成员为空时不校验
            if (org.apache.commons.lang3.StringUtils.isBlank(memberNumber)) {
                continue;
            }

            // 维度名称，维度不存在时使用维度编码
            Dimension dimension = modelCacheHelper.getDimension(dimNum);
            String dimName = (dimension == null) ? dimNum : dimension.getName();

            // 维度对应的视图
            Long viewId = dimensionViews.get(dimNum);

            // 成员需在模板可用成员范围内（视点维不校验）
            Set<Member> availableMembers = templatePageDimMembers.getAvailableMembers(dimNum, viewId);
            // Scope is checked only when the template limits the members of this dimension and the
            // dimension is not a viewpoint. Example: template allows {A2,A3} for Account; member
            // A4 records the Account dimension name as out of scope.
            if (CollectionUtils.isNotEmpty(availableMembers) && (viewMemberMap == null || !viewMemberMap.containsKey(dimNum))) {
                boolean inTemplateScope = availableMembers.stream().anyMatch(m -> memberNumber.equals(m.getNumber()));
                if (!inTemplateScope) {
                    notInTemplateScopeAssignDimNum.add(dimName);
                    continue;
                }
            }

            // 读权限校验，未返回有权限的成员集合时不校验
            Set<Long> permMemIds = DimMembPermHelper.getPermMembIds(dimNum, modelId, bizModelId, viewId,
                    DimMembPermType.READ, true);
            // A null permission set means no member restriction applies. A member number not found
            // in the cache also passes.
            if (permMemIds != null) {
                Member member = modelCacheHelper.getMember(dimNum, viewId, memberNumber);
                if (member != null && !permMemIds.contains(member.getId())) {
                    notPermAssignDimNum.add(dimName);
                    continue;
                }
            }

            // 维度成员关系校验：成员需在关系允许的成员范围内
            if (pagedimInRelation && dimRelationMap.containsKey(dimNum)) {
                // The allowed members come from the full merged map, including viewpoint members,
                // for the instance's period. The member passes only if it is in that non-empty
                // set.
                Set<String> dimRelMemSet = DimensionRelationUtils.getRelationMemNum(modelCacheHelper, bizModelId,dimNum,currPeriodId, pageDimMemberMap, dimRelationMap, dimRelationList);
                if (!CollectionUtils.isEmpty(dimRelMemSet) && dimRelMemSet.contains(memberNumber)) {
                    continue;
                }
                notInRelationAssignDimNum.add(dimName);
            }
        }

        // 维度组合权限校验
        List<PermDimGroup> permDimGroups = DimMembPermHelper.getPermDimGroupWithData(modelId,datasetID);
        // Dimension-combination permission is checked only when permission groups exist for the
        // dataset and the user lacks full permission. It is checked on all resolvable members
        // together, viewpoints included, and it throws at once, before the per-dimension errors
        // below.
        if (CollectionUtils.isNotEmpty(permDimGroups)) {
            DimMemberPermChecker readPermChecker =  DimMembPermHelper.getReadPermChecker(modelId,datasetID);
            // 判断是否有全部维度组合权限
            if(!readPermChecker.hasAllPerm()){
                // Members that cannot be resolved in their view are left out of the group. If none
                // resolve, the combination check is skipped.
                Map<String, MemberItem> memberGroup = new HashMap<>(16);
                for (Map.Entry<String, String> dimEntry : pageDimMemberMap.entrySet()) {
                    String dimNum = dimEntry.getKey();
                    String memberNumber = dimEntry.getValue();

                    if (org.apache.commons.lang3.StringUtils.isBlank(memberNumber)) {
                        continue;
                    }
                    // 维度对应的视图
                    Long viewId = dimensionViews.get(dimNum);
                    Member member = modelCacheHelper.getMember(dimNum, viewId, memberNumber);
                    if(member!=null){
                        memberGroup.put(dimNum, new MemberItem(member));
                    }
                }
                // 权限校验
                if(!memberGroup.isEmpty() && !readPermChecker.check(memberGroup)){
                    throw new KDBizException(ResManager.loadKDString("当前用户没有部分维度组合的成员权限，无法导出。","BgmReportBatchExportPlugin_DimCombPerm", "epm-eb-formplugin"));
                }
            }
        }

        // Only the first non-empty category is thrown, in this order: read permission, then
        // template scope, then relation conflict. Dimension names are joined with "、" into one
        // message.
        if (kd.epm.eb.common.utils.CollectionUtils.isNotEmpty(notPermAssignDimNum)) {
            String errorInfo = ResManager.loadResFormat("当前用户无“%1”的权限，无法导出。", "ReportExportHelper_01",
                    "epm-eb-formplugin", String.join("、", notPermAssignDimNum));
            throw new KDBizException(errorInfo);
        }

        if (kd.epm.eb.common.utils.CollectionUtils.isNotEmpty(notInTemplateScopeAssignDimNum)) {
            String errorInfo = ResManager.loadResFormat("下达的“%1”在模板中不存在，无法导出。", "ReportExportHelper_02",
                    "epm-eb-formplugin", String.join("、", notInTemplateScopeAssignDimNum));
            throw new KDBizException(errorInfo);
        }

        if (kd.epm.eb.common.utils.CollectionUtils.isNotEmpty(notInRelationAssignDimNum)) {
            String errorInfo = ResManager.loadResFormat("下达的“%1”存在维度成员关系冲突，无法导出。", "ReportExportHelper_03",
                    "epm-eb-formplugin", String.join("、", notInRelationAssignDimNum));
            throw new KDBizException(errorInfo);
        }
    }

    /**
     * 获取模板允许的组织范围
     * @param templatePageDimMembers 模板页面维度成员
     * @param entityViewId 实体视图id
     * @param modelCacheHelper 模型缓存助手
     * @return 允许的组织id集合
     */
    private Set<Long> getTemplateAllowedEntityIds(
            PageDimAvailableMemberInfo<Member> templatePageDimMembers, Long entityViewId, IModelCacheHelper modelCacheHelper) {

        // Entities the template permits. When the template does not limit the entity dimension,
        // every entity member in the given view is returned.
        Set<Long> allowedEntityIds = new HashSet<>();

        // 1. 获取模板实体维允许的成员
        String entityDimNumber = SysDimensionEnum.Entity.getNumber();
        Set<Member> allowedMembers = templatePageDimMembers.getAvailableMembers(entityDimNumber, entityViewId);
        // Example: a template with no entity member limit and a view holding E1, E2 and E3 returns
        // the ids of all three.
        if (allowedMembers == null || allowedMembers.isEmpty()) {
            // 模板未限定实体成员，获取全部实体成员
            List<Member> allEntityMembers = modelCacheHelper.getMembers(entityViewId,entityDimNumber);
            if (allEntityMembers != null) {
                for (Member member : allEntityMembers) {
                    allowedEntityIds.add(member.getId());
                }
            }
        } else {
            for (Member member : allowedMembers) {
                allowedEntityIds.add(member.getId());
            }
        }

        return allowedEntityIds;
    }

    /**
     * 计算页面维度成员的交集
     * @param request 导出请求
     * @param templatePageDimMembers 模板页面维度成员
     * @param userSelectedMembers 用户选择的页面维度成员
     * @param entityId 当前实体ID
     * @param modelCacheHelper 模型缓存助手
     * @return 维度成员Map列表
     */
    private List<Map<String, String>> calculatePageDimMemberIntersection(
            ReportBatchExportRequest request,
            PageDimAvailableMemberInfo<Member> templatePageDimMembers,
            Map<String, Map<Long, Set<String>>> userSelectedMembers,
            Map<String, Long> dimensionViews ,Long entityId,
            IModelCacheHelper modelCacheHelper) {

        // 每个维度可能有多个选中的成员，先收集每个维度的成员集合
        Map<String, Set<String>> dimMemberOptions = new LinkedHashMap<>();

        // 获取实体维度视图
        Long entityViewId = request.getEntityViewId();

        // 0. 用户未在 pageDimMemberInfo 中选择期间时，使用请求中的期间
        if (request.getPeriod() != null
                && !userSelectedMembers.containsKey(SysDimensionEnum.BudgetPeriod.getNumber())) {
            // 转换期间ID为number
            String memberNumber = getMemberNumber(modelCacheHelper, SysDimensionEnum.BudgetPeriod.getNumber(), request.getPeriod());
            // A period id that does not resolve to a member adds no period option, so combinations
            // then carry no period entry. A period the user chose in the page info is taken by the
            // loop below instead.
            if (memberNumber != null) {
                dimMemberOptions.put(SysDimensionEnum.BudgetPeriod.getNumber(), Collections.singleton(memberNumber));
            }
        }

        // Data type and version always come from the request as single options. The loop below
        // skips these dimensions even when the user selected members for them.
        if (request.getDataTypeId() != null) {
            // 转换数据类型ID为number
            String memberNumber = getMemberNumber(modelCacheHelper, SysDimensionEnum.DataType.getNumber(), request.getDataTypeId());
            if (memberNumber != null) {
                dimMemberOptions.put(SysDimensionEnum.DataType.getNumber(), Collections.singleton(memberNumber));
            }
        }

        if (request.getVersionId() != null) {
            // 转换版本ID为number
            String memberNumber = getMemberNumber(modelCacheHelper, SysDimensionEnum.Version.getNumber(), request.getVersionId());
            if (memberNumber != null) {
                dimMemberOptions.put(SysDimensionEnum.Version.getNumber(), Collections.singleton(memberNumber));
            }
        }

        // 1. 对于页面维维度（userSelectedMembers 中包含的维度），收集其成员
        for (Map.Entry<String, Map<Long, Set<String>>> entry : userSelectedMembers.entrySet()) {
            String dimNumber = entry.getKey();
            Long viewId = IDUtils.toLong(dimensionViews.get(dimNumber));

            Set<String> userMembers = entry.getValue().get(viewId);

            // 特殊处理实体维度，直接使用参数 entityId，参与迭代
            if (SysDimensionEnum.Entity.getNumber().equals(dimNumber)) {
                // 转换当前实体ID为number
                Member entityMember = modelCacheHelper.getMember(dimNumber, entityViewId, entityId);
                // The entity is pinned to the current report instance, not the user's whole
                // selection, so each instance yields only its own entity's sheets. If the entity
                // cannot be resolved, the dimension is simply left out.
                if (entityMember != null) {
                    dimMemberOptions.put(dimNumber, Collections.singleton(entityMember.getNumber()));
                }
                continue;
            }

            // 版本/数据类型使用请求参数，不按用户选择的成员迭代
            if (SysDimensionEnum.DataType.getNumber().equals(dimNumber)
                    || SysDimensionEnum.Version.getNumber().equals(dimNumber)) {
                continue;
            }

            // 只处理用户选择了成员的维度
            if (userMembers == null || userMembers.isEmpty()) {
                // Dimensions the user did not select do not split the export.
                continue;
            }

            // 检查模板是否有该维度（按 dimNumber 或 dimNumber_viewId 匹配）
            boolean templateHasDim = templatePageDimMembers.containsKey(dimNumber)
                    || templatePageDimMembers.containsKey(dimNumber + "_" + viewId);
            // 模板允许的成员（按维度+视图）
            Set<Member> templateMembers = templatePageDimMembers.getAvailableMembers(dimNumber, viewId);

            // 根据模板是否有该维度决定处理方式
            if (!templateHasDim) {
                // 模板没有该维度：跳过（该维度不参与导出拆分）
                continue;
            }

            // Any empty result aborts all combinations for this instance, and the caller records
            // the "not in template" error. A dimension the template lacks is ignored, not treated
            // as a failure.
            if (templateMembers == null || templateMembers.isEmpty()) {
                // 模板有该维度，但模板中该维度没有任何可用成员：直接过滤掉
                return Collections.emptyList();
            }

            // 模板有该维度，将成员集合和用户选择的成员取交集
            Set<String> templateMemberNumbers = templateMembers.stream()
                    .map(BaseCache::getNumber)
                    .collect(Collectors.toSet());

            // Keeps the user's order among the template's members. Example: user {A1,A2,A3},
            // template {A2,A3,A4} gives {A2,A3}.
            Set<String> intersection = new LinkedHashSet<>(userMembers);
            intersection.retainAll(templateMemberNumbers);

            if (intersection.isEmpty()) {
                // 交集为空，直接过滤掉
                return Collections.emptyList();
            }

            dimMemberOptions.put(dimNumber, intersection);
        }

        // 2. 计算各维度成员的全部组合
        return computeCartesianProduct(dimMemberOptions);
    }

    /**
     * 计算多个维度成员集合的笛卡尔积
     * @param dimMemberOptions 各维度的成员选项
     * @return 所有可能组合的维度成员Map列表
     */
    private List<Map<String, String>> computeCartesianProduct(Map<String, Set<String>> dimMemberOptions) {
        List<Map<String, String>> result = new ArrayList<>();

        if (dimMemberOptions.isEmpty()) {
            return result;
        }

        // 将维度列表转换为有序列表
        List<Map.Entry<String, Set<String>>> dimList = new ArrayList<>(dimMemberOptions.entrySet());

        // 初始化结果：一个空组合
        result.add(new HashMap<>());

        // Each dimension multiplies the combinations by its member count. Example:
        // {BudgetPeriod:[P1], Account:[A2,A3], Entity:[E1]} gives two maps, {P1,A2,E1} and
        // {P1,A3,E1}. No options at all gives an empty list, not one empty map, which the caller
        // treats as "no members".
        for (Map.Entry<String, Set<String>> dimEntry : dimList) {
            String dimNumber = dimEntry.getKey();
            Set<String> members = dimEntry.getValue();

            // A dimension with no members is skipped, so it neither empties the result nor adds a
            // key.
            if (members == null || members.isEmpty()) {
                continue;
            }

            List<Map<String, String>> newResult = new ArrayList<>();

            for (Map<String, String> existingCombination : result) {
                for (String member : members) {
                    Map<String, String> newCombination = new HashMap<>(existingCombination);
                    newCombination.put(dimNumber, member);
                    newResult.add(newCombination);
                }
            }

            result = newResult;
        }

        return result;
    }

    /**
     * 将维度成员ID转换为维度成员编码
     */
    private String getMemberNumber(IModelCacheHelper modelCacheHelper, String dimNumber, Long memberId) {
        // Looked up by id without a view; null if the cache has no such member.
        Member member = modelCacheHelper.getMember(dimNumber, memberId);
        return (member != null) ? member.getNumber() : null;
    }

    /**
     * 设置成员显示类型
     * @param request 导出数据请求
     * @param memberDisplayTypeEnum 成员显示类型
     */
    private void setMemberShowType(ReportExportDataRequest request, MemberDisplayTypeEnum memberDisplayTypeEnum) {
        // Sets exactly one display flag. A null or unlisted display type falls back to showing
        // names.
        if (memberDisplayTypeEnum == null) {
            request.setShowDimName(true);
            return;
        }
        switch (memberDisplayTypeEnum) {
            case NAME:
                request.setShowDimName(true);
                break;
            case NUMBER:
                request.setShowDimNumber(true);
                break;
            case NAMEANDNUMBER:
                request.setShowDimNameNumber(true);
                break;
            case SIMNAMENUMBER:
                request.setShowDimSimNameNumber(true);
                break;
            case SIMPLENAME:
                request.setShowSimName(true);
                break;
            case LONGNUMBER:
                request.setShowDimLongNumber(true);
                break;
            case LONGNAME:
                request.setShowDimLongName(true);
                break;
            case LONGNAMENUMBER:
                request.setShowDimLongNameNumber(true);
                break;
            case NUMBERANDNAME:
                request.setShowDimNumberName(true);
                break;
            case NUMBERSIMNAME:
                request.setShowDimNumberSimName(true);
                break;
            case LONGNUMBERNAME:
                request.setShowDimLongNumberName(true);
                break;
            default:
                request.setShowDimName(true);
                break;
        }
    }

    /**
     * 获取过滤条件信息
     * @param request 导出请求参数
     * @return 过滤条件信息列表
     */
    private List<Map<String, List<MemberCondition>>> getFilter(ReportBatchExportRequest request) {
        String filterInfo = request.getFilterInfo();
        if (StringUtils.isNotEmpty(filterInfo)) {
            // The filter travels as a serialized string and is rebuilt into the member-condition
            // list; empty text gives null.
            return (List<Map<String, List<MemberCondition>>>) ObjectSerialUtil.deSerializedBytes(filterInfo);
        }
        return null;
    }

    /**
     * 获取系统当前变量成员，构造为系统当前变量条件实体
     * @param request 导出请求参数
     * @return 系统当前变量条件实体映射
     */
    private Map<String, List<MemberCondition>> getSysCurVarMember(ReportBatchExportRequest request) {
        Object sysCurVarMemberMap = request.getSysCurVarMemberMap();
        // No variable map gives an empty map, so downstream code always gets a non-null value.
        if (sysCurVarMemberMap == null) {
            return new HashMap<>(16);
        }

        Map<String, List<MemberCondition>> result = new HashMap<>(16);
        JSONObject jsonObject = JSON.parseObject(sysCurVarMemberMap.toString());
        
        for (Map.Entry<String, Object> entry : jsonObject.entrySet()) {
            // Only array-valued entries are kept. Each element must be a JSON object or the cast
            // fails; it is converted into a MemberCondition.
            if (entry.getValue() instanceof JSONArray) {
                JSONArray jsonArray = (JSONArray) entry.getValue();
                List<MemberCondition> memberConditions = new ArrayList<>(jsonArray.size());
                
                for (Object obj : jsonArray) {
                    memberConditions.add(((JSONObject) obj).toJavaObject(MemberCondition.class));
                }
                
                result.put(entry.getKey(), memberConditions);
            }
        }
        
        return result;
    }

    /**
     * 获取名称
     * @param request 导出请求参数
     * @param templateName 模板名称
     * @param templateNumber 模板编码
     * @param entityId 实体ID
     * @param pageDimMemberMap 页面维度成员映射
     * @param dimViews 维度视图映射
     * @param nameSource 名称源类型
     * @param errorInfoMap 错误信息映射
     * @return 生成的名称
     */
    private String getName(ReportBatchExportRequest request, String templateName, String templateNumber, Long entityId,
                           Map<String, String> pageDimMemberMap, Map<String, Long> dimViews, String nameSource, Map<String, Set<String>> errorInfoMap) {
        // Wraps each member number in its own set and the single entity id in a set, so the
        // set-based overload builds both per-sheet and zip names.
        Map<String, Set<String>> _pageDimMemberMap = new HashMap<>(16);
        if (pageDimMemberMap != null) {
            pageDimMemberMap.entrySet().forEach(entry ->
                    _pageDimMemberMap.put(entry.getKey(), Sets.newHashSet(entry.getValue())));
        }
        return getName(request, templateName, templateNumber, Sets.<Object>newHashSet(entityId), _pageDimMemberMap, dimViews, nameSource, errorInfoMap);
    }

    /**
     * 获取名称
     * @param request 导出请求参数
     * @param templateName 模板名称
     * @param templateNumber 模板编码
     * @param entitys 实体ID集合
     * @param pageDimMemberMap 页面维度成员映射
     * @param dimViews 维度视图映射
     * @param nameSource 名称源类型
     * @param errorInfoMap 错误信息映射
     * @return 生成的名称
     */
    private String getName(ReportBatchExportRequest request, String templateName, String templateNumber, Set<Object> entitys,
                           Map<String, Set<String>> pageDimMemberMap, Map<String, Long> dimViews, String nameSource, Map<String, Set<String>> errorInfoMap) {
        // The format map holds the selected fields, a joiner index and a fixed text. An unknown or
        // missing format gives an empty map and no fields, which leads to the fallback or error
        // below.
        Map<String, Object> nameFormat = getNameFormat(request, nameSource);
        List<BgmReportExportFileRulePlugin.FiledMember> selectedFiled = (List<BgmReportExportFileRulePlugin.FiledMember>) nameFormat.get("selectedFiled");
        if (selectedFiled == null) {
            selectedFiled = new ArrayList<>();
        }
        String joiner = (String) nameFormat.get("joiner");
        String fixValue = (String) nameFormat.get("fixvalue");
        
        Map<String, Set<Object>> _pageDimMemberMap = new HashMap<>(16);
        if (pageDimMemberMap != null) {
            pageDimMemberMap.entrySet().forEach(entry ->
                    _pageDimMemberMap.put(entry.getKey(), Sets.newHashSet(entry.getValue())));
        }
        // The request period fills the name only when the member map has no period. Data type and
        // version always come from the request, and the entity entry is always replaced by the
        // given entities.
        if (request.getPeriod() != null && !_pageDimMemberMap.containsKey(SysDimensionEnum.BudgetPeriod.getNumber())) {
            _pageDimMemberMap.put(SysDimensionEnum.BudgetPeriod.getNumber(), Sets.<Object>newHashSet(request.getPeriod()));
        }
        if (request.getDataTypeId() != null) {
            _pageDimMemberMap.put(SysDimensionEnum.DataType.getNumber(), Sets.<Object>newHashSet(request.getDataTypeId()));
        }
        if (request.getVersionId() != null) {
            _pageDimMemberMap.put(SysDimensionEnum.Version.getNumber(), Sets.<Object>newHashSet(request.getVersionId()));
        }
        _pageDimMemberMap.put(SysDimensionEnum.Entity.getNumber(), entitys);
        
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(request.getModelId());
        Map<String, String> nameParamMap = new HashMap<>(16);
        nameParamMap.put("fixvalue", fixValue);
        nameParamMap.put("report" + ".number", templateNumber);
        nameParamMap.put("report" + ".name", templateName);
        
        List<String> membernames = new ArrayList<>(16);
        List<String> numbers = new ArrayList<>(16);
        
        for (Map.Entry<String, Set<Object>> entry : _pageDimMemberMap.entrySet()) {
            membernames.clear();
            numbers.clear();
            
            if (entry.getValue() == null) {
                continue;
            }
            
            // A missing view becomes 0L. With 0L, dimensions not in View.NoViewDimNums resolve in
            // any view, by id for Long values and by number for strings.
            Long viewId = dimViews.get(entry.getKey()) != null ? dimViews.get(entry.getKey()) : 0L;

            for (Object obj : entry.getValue()) {
                Member member = null;
                if (obj instanceof Long) {
                    if (viewId == 0L && !View.NoViewDimNums.contains(entry.getKey())) {
                        member = modelCacheHelper.getMemberByAnyView(entry.getKey(), (Long)obj);
                    } else {
                        member = modelCacheHelper.getMember(entry.getKey(), viewId, (Long)obj);
                    }
                } else {
                    if (viewId == 0L && !View.NoViewDimNums.contains(entry.getKey())) {
                        member = modelCacheHelper.getMemberByAnyView(entry.getKey(), (String)obj);
                    } else {
                        member = modelCacheHelper.getMember(entry.getKey(), viewId, (String)obj);
                    }
                }
                
                if (member != null) {
                    // Uses the show number when it is set, otherwise the plain number. Members
                    // that cannot be resolved add nothing to either list.
                    numbers.add(org.apache.commons.lang3.StringUtils.isEmpty(member.getShowNumber()) ? member.getNumber() : member.getShowNumber());
                    membernames.add(member.getName());
                }
            }
            
            // Keys are the lower-cased dimension number plus ".number" or ".name". Several members
            // are joined with ",", as in the zip name built from many entities. A null entity set
            // was skipped above and has no key.
            nameParamMap.put(entry.getKey().toLowerCase() + ".number", org.apache.commons.lang3.StringUtils.join(numbers.toArray(), ","));
            nameParamMap.put(entry.getKey().toLowerCase() + ".name", org.apache.commons.lang3.StringUtils.join(membernames.toArray(), ","));
        }
        
        List<String> names = new ArrayList<>(10);
        // Fields whose value is missing or empty are dropped, so the name may have fewer parts
        // than configured.
        for (BgmReportExportFileRulePlugin.FiledMember filedMember : selectedFiled) {
            String filedNumber = filedMember.getFiledNumber();
            String filedName = nameParamMap.get(filedNumber);
            if (org.apache.commons.lang3.StringUtils.isNotEmpty(filedName)) {
                names.add(filedName);
            }
        }
        
        if (names.isEmpty()) {
            // A zip name never fails: with no parts it falls back to the template-export or
            // report-export label.
            if ("filename".equals(nameSource)) {
                ReportExportTypeEnum exportTypeEnum = request.getExportType();
                if (exportTypeEnum == ReportExportTypeEnum.EXPORT_TEMPLATE || exportTypeEnum == ReportExportTypeEnum.EXPORT_TEMPLATE_DATA) {
                    return ResManager.loadKDString("模板导出","BgmReportExportDataPlugin_3", "epm-eb-formplugin");
                } else {
                    return ResManager.loadKDString("报表导出","BgmReportExportDataPlugin_11", "epm-eb-formplugin");
                }
            } else {
                StringBuilder dimNames = new StringBuilder();
                Map<String, String> dimNameMap = new HashMap<>(16);
                modelCacheHelper.getDimensionList().forEach(dim -> dimNameMap.put(dim.getNumber().toLowerCase(), dim.getName()));
                
                for (BgmReportExportFileRulePlugin.FiledMember filedMember : selectedFiled) {
                    // Collects the dimension names of the configured fields that are not report
                    // fields, so the error can list the page dimensions the report lacks.
                    String[] fields = filedMember.getFiledNumber().split("\\.");
                    if (fields != null && fields.length == 2 && !"report".equals(fields[0])) {
                        if (dimNames.length() > 0) {
                            dimNames.append(",");
                        }
                        String dimName = dimNameMap.get(fields[0]);
                        if (dimName != null) {
                            dimNames.append(dimName.toLowerCase());
                        }
                    }
                }
                
                String errorMsg = null;
                if ("excelname".equals(nameSource)) {
                    errorMsg = ResManager.loadResFormat("报表不包含页面维“%1”，excel文件名配置有误，请调整。",
                            "BgmReportBatchExportPlugin_Error_excelname", "epm-eb-formplugin",
                            dimNames.toString());
                } else {
                    errorMsg = ResManager.loadResFormat("报表不包含页面维“%1”，sheet页名配置有误，请调整。",
                            "BgmReportBatchExportPlugin_Error_sheetname", "epm-eb-formplugin",
                            dimNames.toString());
                }

                // The error is recorded here and null is returned; the caller skips that sheet.
                errorInfoMap.computeIfAbsent(errorMsg, f -> Sets.newHashSet())
                        .add(templateName + "【"+ templateNumber + "】");
                
                return null;
            }
        }
        
        // Example: fields report.name and entity.name with joiner "1" give "Budget_Org1"; with
        // joiner "0" the parts touch.
        String name = org.apache.commons.lang3.StringUtils.join(names.toArray(), getJoinerSign(joiner));
        if ("sheetname".equals(nameSource)) {
            name = FileUtil.filterSpecialCharacter(name, "-");
            // Special characters are replaced with "-" and the name is cut to 31 characters, the
            // longest name an Excel sheet may have.
            if (name.length() > 31) {
                name = name.substring(0, 31);
            }
        }
        
        if ("filename".equals(nameSource) || "excelname".equals(nameSource)) {
            name = FileUtil.filterFileName(name);
        }
        
        if ("filename".equals(nameSource)) {
            // Only the zip name is bounded here; over 150 characters after filtering aborts the
            // whole export.
            if (name.length() > 150) {
                throw new KDEpmExportFileNameTooLongException(ResManager.loadKDString("文件名过长要求重新配置。",
                        "BgmReportBatchExportPlugin_Error_filename", "epm-eb-formplugin"));
            }
        }
        
        return name;
    }

    /**
     * 获取名称格式配置
     * @param request 导出请求参数
     * @param nameSource 名称源类型
     * @return 名称格式配置
     */
    private Map<String, Object> getNameFormat(ReportBatchExportRequest request, String nameSource) {
        // Each kind of name has its own format on the request. A missing one becomes an empty map,
        // not null.
        switch (nameSource) {
            case "filename":
                return request.getFileNameFormat() != null ? request.getFileNameFormat() : new HashMap<>();
            case "excelname":
                return request.getExcelNameFormat() != null ? request.getExcelNameFormat() : new HashMap<>();
            case "sheetname":
                return request.getSheetNameFormat() != null ? request.getSheetNameFormat() : new HashMap<>();
            default:
                return new HashMap<>();
        }
    }

    /**
     * 获取连接符号
     * @param joiner 连接符索引
     * @return 连接符字符串
     */
    private String getJoinerSign(String joiner) {
        if (joiner == null) {
            return "";
        }
        try {
            // Index 1 gives "_", 2 gives "-", 3 gives "."; null, 0, other numbers and non-numeric
            // text give no joiner.
            int index = Integer.parseInt(joiner);
            switch (index) {
                case 0:
                    return "";
                case 1:
                    return "_";
                case 2:
                    return "-";
                case 3:
                    return ".";
                default:
                    return "";
            }
        } catch (NumberFormatException e) {
            return "";
        }
    }

    /**
     * 处理sheet名称的重名和超长问题
     * @param sheetNames 已存在的sheet名称映射
     * @param sheetName 当前sheet名称
     * @return 处理后的sheet名称
     */
    private String processSheetName(Map<String, ReportExportDataRequest> sheetNames, String sheetName) {
        // An empty name is returned unchanged.
        if (org.apache.commons.lang3.StringUtils.isEmpty(sheetName)) {
            return sheetName;
        }

        // 处理sheet名称超过31个字符的情况
        if (sheetName.length() > 31) {
            // 截取前27个字符，留4个字符给后缀
            String baseName = sheetName.substring(0, 27);
            // Long names are cut to 27 characters so the "_NNN" suffix fits in 31. A truncated
            // name always gets a suffix, even if it is unique.
            sheetName = this.generateUniqueSheetName(sheetNames, baseName, true);
        } else if (sheetNames.containsKey(sheetName)) {
            // 重名情况，添加后缀
            sheetName = this.generateUniqueSheetName(sheetNames, sheetName, false);
        }

        return sheetName;
    }

    /**
     * 生成唯一的sheet名称
     * @param sheetNames 已存在的sheet名称映射
     * @param baseName 基础名称
     * @param isTruncated 是否已经被截断
     * @return 唯一的sheet名称
     */
    private String generateUniqueSheetName(Map<String, ReportExportDataRequest> sheetNames, 
                                          String baseName, boolean isTruncated) {
        // Tries suffixes 001, 002 and so on until the name is not in the map. Example: with
        // "Sales" and "Sales_001" taken, "Sales_002" is returned.
        int suffix = 1;
        String newName;
        
        do {
            // 生成新名称：baseName_数字（3位，补零）
            newName = baseName + "_" + String.format("%03d", suffix);
            
            // 如果名称超过31个字符，进一步截取
            if (newName.length() > 31) {
                // 计算需要截取的位数，为后缀留出空间
                int maxBaseLen = 27; // 为"_XXX"留4个字符
                // Example: a 30-character base gives a 34-character candidate, so the base is cut
                // to 27 and the candidate becomes 31 characters.
                String truncatedBase = baseName.substring(0, maxBaseLen);
                newName = truncatedBase + "_" + String.format("%03d", suffix);
            }
            
            suffix++;
        } while (sheetNames.containsKey(newName) && suffix < 1000); // 防止无限循环
        
        // After suffix 999 the loop stops and returns the last candidate as it stands.
        return newName;
    }

    /**
     * 验证请求参数
     * @param request 导出请求参数
     * @return 验证结果
     */
    private Map<String, Object> verify(ReportBatchExportRequest request) {
        // Validators run in order; the first result containing "errorInfo" is returned, and if
        // none contains it an empty map means the request passed.
        List<ReportBatchExportValidator> validators = getValidators();
        for (ReportBatchExportValidator validator : validators) {
            Map<String, Object> verify = validator.verify(request);
            if (verify.containsKey("errorInfo")) {
                return verify;
            }
        }
        return new HashMap<>();
    }

    /**
     * 获取验证器列表
     * @return 验证器列表
     */
    private List<ReportBatchExportValidator> getValidators() {
        // Member validation runs before name format validation; a new list is built on each call.
        return Arrays.asList(
            new MemberValidator(), // 维度成员验证
            new NameFormatValidator() //名称格式验证
        );
    }

    /**
     * 对导出请求进行分组和分批处理，确保每个excel文件的sheet页数量不超过255个
     * @param reportExportDataRequests 原始导出请求列表
     * @return 分组后的导出请求列表
     */
    private List<ReportExportDataRequest> splitExcelFilesBySheetLimit(List<ReportExportDataRequest> reportExportDataRequests) {
        // An empty or null list is returned as is.
        if (CollectionUtils.isEmpty(reportExportDataRequests)) {
            return reportExportDataRequests;
        }

        // 1. 按真实文件名称分组
        LinkedHashMap<String, List<ReportExportDataRequest>> requestsByFileName = new LinkedHashMap<>();
        // The LinkedHashMap keeps file names in first-appearance order.
        for (ReportExportDataRequest request : reportExportDataRequests) {
            requestsByFileName.computeIfAbsent(request.getFileName(), k -> new ArrayList<>()).add(request);
        }

        // 2. 判断是否需要拆分文件
        boolean needSplit = false;
        for (List<ReportExportDataRequest> requests : requestsByFileName.values()) {
            if (requests.size() > MAX_SHEETS_PER_FILE) {
                needSplit = true;
                break;
            }
        }

        // 3. 如果不需要拆分，直接返回原始列表
        if (!needSplit) {
            // When no file exceeds the limit, the original list and its order are returned
            // unchanged.
            return reportExportDataRequests;
        }

        // 4. 处理拆分逻辑
        List<ReportExportDataRequest> result = new ArrayList<>(reportExportDataRequests.size());
        
        for (Map.Entry<String, List<ReportExportDataRequest>> entry : requestsByFileName.entrySet()) {
            String originalFileName = entry.getKey();
            List<ReportExportDataRequest> requests = entry.getValue();

            // 如果当前文件的sheet数量不超过限制，直接添加
            if (requests.size() <= MAX_SHEETS_PER_FILE) {
                result.addAll(requests);
                continue;
            }

            // 需要拆分：按255个一组分批
            int fileIndex = 0;
            // Example: 600 requests named "A" become "A_00" (255), "A_01" (255) and "A_02" (90).
            // Sheet names were made unique within "A", so they stay unique in each part.
            for (int startIndex = 0; startIndex < requests.size(); startIndex += MAX_SHEETS_PER_FILE) {
                int endIndex = Math.min(startIndex + MAX_SHEETS_PER_FILE, requests.size());
                List<ReportExportDataRequest> subList = requests.subList(startIndex, endIndex);
                
                // 为每个拆分后的文件名添加序号
                String splitFileName = originalFileName + "_" + String.format("%02d", fileIndex);
                // The file name is changed on the request objects themselves, so the final sort
                // groups the parts by their new names.
                for (ReportExportDataRequest request : subList) {
                    request.setFileName(splitFileName);
                }
                
                result.addAll(subList);
                fileIndex++;
            }
        }

        return result;
    }
}
