package kd.epm.eb.formplugin.rulemanage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.bizrule.RptProcessPojoComparator;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.ViewMember;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.PeriodEnum;
import kd.epm.eb.common.pojo.MemberPojo;
import kd.epm.eb.common.pojo.ReportProcessPojo;
import kd.epm.eb.common.sdk.report.ReportSDKUtils;
import kd.epm.eb.common.template.TemplateMemberModel;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.base.OlapUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

public class RelationGraphService {

    private static final Log log = LogFactory.getLog(RelationGraphService.class);

    /**
     * 获取任务列表或方案优先级Map：key=任务列表或方案id，value=优先级(1:为当前任务列表或方案优先级,2:为非当前任务列表或方案)
     *
     * @param processTypeEnum
     * @param dataTracking
     * @param grpMatchedReportProcessPojoListMap
     */
    private static Map<String, Integer> getTaskListOrSchemePriority(ProcessTypeEnum processTypeEnum, ReportSDKUtils.DataTracking dataTracking, Map<String, List<ReportProcessPojo>> grpMatchedReportProcessPojoListMap) {
        // Keys are ids as strings. Priority 1 is the current task list or scheme, 2 any other
        // matched one. An empty or null input gives an empty map.
        Map<String, Integer> taskListOrSchemePriority = new HashMap<>(16);
        if (grpMatchedReportProcessPojoListMap == null || grpMatchedReportProcessPojoListMap.isEmpty()) {
            return taskListOrSchemePriority;
        }
        // Set first so the current id keeps priority 1; the loop below skips it instead of
        // overwriting it with 2.
        Long currTaskListOrSchemeId = getCurrTaskListOrSchemeId(processTypeEnum, dataTracking);
        // 当前任务列表或方案优先级为1
        if (IDUtils.isNotEmptyLong(currTaskListOrSchemeId)) {
            taskListOrSchemePriority.put(currTaskListOrSchemeId.toString(), 1);
        }
        // 非当前任务列表或方案优先级为2：所有命中的任务列表或方案去掉当前任务列表或方案
        for (Map.Entry<String, List<ReportProcessPojo>> entry : grpMatchedReportProcessPojoListMap.entrySet()) {
            String reportProcessType = entry.getKey();
            List<ReportProcessPojo> reportProcessPojos = entry.getValue();
            Set<Long> taskListOrSchemeIdSet = new HashSet<>(16);
            // For report-type processes the scheme id is read from getReportOrTaskIdLong, for
            // task-type processes from getTaskListIdLong. Other types add nothing.
            if (reportProcessType.equals(ProcessTypeEnum.REPORT.getNumber())) {
                taskListOrSchemeIdSet = reportProcessPojos.stream().map(ReportProcessPojo::getReportOrTaskIdLong).collect(Collectors.toSet());
            } else if (reportProcessType.equals(ProcessTypeEnum.TASK.getNumber())) {
                taskListOrSchemeIdSet = reportProcessPojos.stream().map(ReportProcessPojo::getTaskListIdLong).collect(Collectors.toSet());
            }
            if (CollectionUtils.isNotEmpty(taskListOrSchemeIdSet)) {
                for (Long taskListOrSchemeId : taskListOrSchemeIdSet) {
                    if (taskListOrSchemeId.equals(currTaskListOrSchemeId)) {
                        continue;
                    }
                    taskListOrSchemePriority.put(taskListOrSchemeId.toString(), 2);
                }
            }
        }
        return taskListOrSchemePriority;
    }

    /**
     * 获取当前任务列表或方案id
     *
     * @param processTypeEnum
     * @param dataTracking
     */
    private static Long getCurrTaskListOrSchemeId(ProcessTypeEnum processTypeEnum, ReportSDKUtils.DataTracking dataTracking) {
        Long taskListOrSchemeId = null;
        if (dataTracking == null) {
            return taskListOrSchemeId;
        }
        if (processTypeEnum == ProcessTypeEnum.REPORT) {
            taskListOrSchemeId = dataTracking.rptSchemaId;
        } else if (processTypeEnum == ProcessTypeEnum.TASK) {
            taskListOrSchemeId = dataTracking.taskListId;
        }
        return taskListOrSchemeId;
    }

    /**
     * 获取当前实体成员
     *
     * @param dimensionAndMemberNumberMap 当前执行筛查的维度成员
     */
    private static Member getCurrentEntityMember(Map<String, String> dimensionAndMemberNumberMap, IModelCacheHelper modelCacheHelper) {
        Member accountMember = OlapUtils.getAccountMember(modelCacheHelper, dimensionAndMemberNumberMap);
        Long datasetId = accountMember != null ? accountMember.getDatasetId() : null;
        String currentEntityMemberNumberString = dimensionAndMemberNumberMap.get(SysDimensionEnum.Entity.getNumber());

        // Without a dataset id from the account member, the entity is resolved across the whole
        // model. Otherwise it is resolved within the business model of that dataset.
        if (IDUtils.isEmptyLong(datasetId)) {
            return modelCacheHelper.getMemberByAnyView(SysDimensionEnum.Entity.getNumber(), currentEntityMemberNumberString);
        }
        Long busModelByDataSet = modelCacheHelper.getBusModelByDataSet(datasetId);
        return modelCacheHelper.getMemberByAnyView(busModelByDataSet, SysDimensionEnum.Entity.getNumber(), currentEntityMemberNumberString);
    }

    /**
     * 获取当前维度对应的编码优先级
     *
     * @param modelCacheHelper            模型缓存对象
     * @param dimNum                      当前维度
     * @param dimensionAndMemberNumberMap 当前执行筛查的维度成员
     */
    private static Map<String, Integer> getDimPriority(IModelCacheHelper modelCacheHelper, String dimNum, Map<String, String> dimensionAndMemberNumberMap) {
        Map<String, Integer> priority = new HashMap<>(16);
        Dimension dimension = modelCacheHelper.getDimension(dimNum);
        String currMemNum = dimensionAndMemberNumberMap.get(dimNum);
        Set<String> allMemberNumberSet = new LinkedHashSet<>(16);
        allMemberNumberSet.add(currMemNum);
        if (dimNum.equals(SysDimensionEnum.Entity.getNumber())) {
            Member currentEntityMember = getCurrentEntityMember(dimensionAndMemberNumberMap, modelCacheHelper);
            if (currentEntityMember != null) {
                // A member that is not a ViewMember looks up its parents with view id 0.
                Long viewId = (Object) currentEntityMember instanceof ViewMember ? ((ViewMember) (Object) currentEntityMember).getViewId().longValue() : 0L;
                List<Member> parents = modelCacheHelper.getParents(viewId, currentEntityMember, false);
                allMemberNumberSet.addAll(parents.stream().map(BaseCache::getNumber).collect(Collectors.toList()));
            }
        } else if (dimNum.equals(SysDimensionEnum.BudgetPeriod.getNumber())) {
            addBpMemberParenChild(dimension, currMemNum, allMemberNumberSet, modelCacheHelper, dimNum);
            int offsetNum = CommonUtils.getDataTracePeriodNum();
            boolean startsWith = currMemNum.startsWith("FY");
            // Only numbers starting with "FY" get year offsets. Other budget periods keep just
            // their own parents and children.
            if (startsWith) {
                String defineYearPeriod = PeriodEnum.Y.getKey();
                boolean contains = currMemNum.contains(".");
                if (contains) {
                    // The text after the first '.' becomes the period granularity for offsets;
                    // "FYx.Q1" gives "Q1". Without a '.', the year period key is used.
                    defineYearPeriod = currMemNum.substring(currMemNum.indexOf('.') + 1);
                }
                // 正向偏移1到offsetNum
                for (int j = 1; j <= offsetNum; j++) {
                    addOffsetBpMember(modelCacheHelper, dimNum, currMemNum, j, defineYearPeriod, allMemberNumberSet, dimension);
                }
                // 反向偏移-1到-offsetNum
                int negOffsetNum = -offsetNum;
                int range = Math.abs(negOffsetNum);
                // Each j is below offsetNum, so j % range is j itself and val runs -1, -2, …
                // -offsetNum; with offsetNum 3 it yields -1, -2, -3. When offsetNum is 0 or less
                // the loop body never runs, so the modulo by a zero range is never reached.
                for (int j = 0; j < offsetNum; j++) {
                    int val = -(j % range + 1);
                    addOffsetBpMember(modelCacheHelper, dimNum, currMemNum, val, defineYearPeriod, allMemberNumberSet, dimension);
                }
            }
        } else if (dimNum.equals(SysDimensionEnum.DataType.getNumber()) || dimNum.equals(SysDimensionEnum.Version.getNumber())) {
            Member member = modelCacheHelper.getMember(dimNum, null, currMemNum);
            List<Member> brother = modelCacheHelper.getBrother(null, member, false);
            if (CollectionUtils.isNotEmpty(brother)) {
                allMemberNumberSet.addAll(brother.stream().map(BaseCache::getNumber).collect(Collectors.toList()));
            }
            // After the current member and its siblings, every member of the dimension is added in
            // sort order, so any member number gets a priority.
            List<Member> allMemberSort = dimension.getAllMemberSort();
            if (CollectionUtils.isNotEmpty(allMemberSort)) {
                allMemberNumberSet.addAll(allMemberSort.stream().map(BaseCache::getNumber).collect(Collectors.toList()));
            }
        }
        int i = 1;
        // LinkedHashSet keeps first-insertion order and ignores duplicates, so the current member
        // gets priority 1 and each later number keeps its earliest position. Lower numbers mean
        // closer to the current member.
        for (String memNum : allMemberNumberSet) {
            priority.put(memNum, i++);
        }
        return priority;
    }

    private static void addOffsetBpMember(IModelCacheHelper modelCacheHelper, String dimNum, String currMemNum, int j, String defineYearPeriod, Set<String> allMemberNumberSet, Dimension dimension) {
        // Members with no offset counterpart are skipped without adding anything.
        Member memberOffset = modelCacheHelper.getMemberOffsetByYearOffset(dimNum, null, currMemNum, j, defineYearPeriod);
        if (memberOffset != null) {
            String offsetNumber = memberOffset.getNumber();
            allMemberNumberSet.add(offsetNumber);
            addBpMemberParenChild(dimension, offsetNumber, allMemberNumberSet, modelCacheHelper, dimNum);
        }
    }

    private static void addBpMemberParenChild(Dimension dimension, String currMemNum, Set<String> allMemberNumberSet, IModelCacheHelper modelCacheHelper, String dimNum) {
        // Adds the member's parents and then everything from getAllMembers on its cache entry to
        // the priority set.
        List<Member> parents = dimension.getParents(currMemNum);
        allMemberNumberSet.addAll(parents.stream().map(BaseCache::getNumber).collect(Collectors.toList()));
        Member currBpMem = modelCacheHelper.getMember(dimNum, null, currMemNum);
        List<Member> allMembers = currBpMem.getAllMembers();
        allMemberNumberSet.addAll(allMembers.stream().map(BaseCache::getNumber).collect(Collectors.toList()));
    }

    /**
     * 找到最匹配的报表流程集合
     *
     * @param modelIdLong
     * @param dimensionAndMemberNumberMap
     * @param matchedReportProcessPojoList
     * @param memberPropCache
     * @param findTemplateSet
     * @param comparator
     */
    private static List<ReportProcessPojo> findReportProcessPojos(Long modelIdLong, Map<String, String> dimensionAndMemberNumberMap, List<ReportProcessPojo> matchedReportProcessPojoList, MemberPropCache memberPropCache, Set<Long> findTemplateSet, RptProcessPojoComparator comparator) {
        if (CollectionUtils.isEmpty(matchedReportProcessPojoList)) {
            return Collections.emptyList();
        }
        // Sorts the caller's list in place. The order decides which process claims each template,
        // because a template is taken at most once.
        matchedReportProcessPojoList.sort(comparator);
        List<ReportProcessPojo> findMatchedReportProcessPojoList = new ArrayList<>(16);
        Map<Long, ReportProcessPojo> firstMatchedTaskPojoByTemplate = new LinkedHashMap<>(16);
        // Task ids are collected before the loop so executors and supervisors are fetched in one
        // query rather than once per process.
        Set<Long> taskIdSet = matchedReportProcessPojoList.stream()
                .filter(e -> ProcessTypeEnum.TASK.getNumber().equals(e.getReportProcessTypeString()))
                .map(ReportProcessPojo::getReportOrTaskIdLong)
                .collect(Collectors.toSet());
        Map<String, Set<Long>> executorOrSupervisorMap = batchQueryExecutorOrSupervisor(taskIdSet);
        Long userId = UserUtils.getUserId();
        for (ReportProcessPojo reportProcessPojo : matchedReportProcessPojoList) {
            Long templateIdLong = reportProcessPojo.getTemplatePojo().getTemplateIdLong();
            // findTemplateSet is shared with the caller. Templates claimed by an earlier call or
            // an earlier process in this loop are skipped, and new claims are added to it.
            if (findTemplateSet.contains(templateIdLong)) {
                continue;
            }
            TemplateMemberModel templateMemberModel = getTemplateMemberModel(modelIdLong, memberPropCache, reportProcessPojo, templateIdLong);
            if (templateMemberModel == null || CollectionUtils.isEmpty(templateMemberModel.getAreaMemberRelList())) {
                continue;
            }
            Map<String, Set<String>> baseTemplateMemberMap = buildBaseTemplateMemberMap(dimensionAndMemberNumberMap, templateMemberModel);
            Set<String> pageExactDims = getPageExactMatchDims(templateMemberModel.getPageMember());
            boolean hasJoin = false;
            List<TemplateMemberModel.AreaMemberRel> areaMemberRelList = templateMemberModel.getAreaMemberRelList();
            for (TemplateMemberModel.AreaMemberRel areaMemberRel : areaMemberRelList) {
                // 1、合并基础模板成员与区域行列成员
                Map<String, Set<String>> rowColMember = areaMemberRel.getRowColMember();
                Map<String, Set<String>> templateMember = mergeRowColMember(baseTemplateMemberMap, rowColMember);
                // -删除区域的系统维度
                Set<String> sysDimSet = areaMemberRel.getSysDimSet();
                if (CollectionUtils.isNotEmpty(sysDimSet)) {
                    for (String sysDim : sysDimSet) {
                        templateMember.remove(sysDim);
                    }
                }
                // 页面精确匹配维度需与报表流程一致
                if (!pageExactDimsMatch(pageExactDims, dimensionAndMemberNumberMap, reportProcessPojo, modelIdLong)) {
                    continue;
                }
                // Page dimensions already compared exactly are dropped so the range check below
                // does not judge them again.
                pageExactDims.forEach(templateMember::remove);
                // 2、比较当前维度成员是否包含在模板成员范围内
                boolean include = kd.epm.eb.common.utils.CollectionUtils.include(templateMember, dimensionAndMemberNumberMap);
                if (include) {
                    hasJoin = true;
                    break;
                }
                // Logging of a non-matching area happens only for the current report process, to
                // keep log volume down.
                if (null != reportProcessPojo.getReportProcessIdLong() && null != comparator.getCurrRptProcess() &&
                        reportProcessPojo.getReportProcessIdLong().equals(comparator.getCurrRptProcess())) {
                    if (log.isInfoEnabled()) {
                        log.info("findReportProcessPojos-no-include:templateIdLong_{}_reportProcessIdLong_{}", templateIdLong, reportProcessPojo.getReportProcessIdLong());
                    }
                    if (log.isDebugEnabled()) {
                        log.debug("findReportProcessPojos-areaMemberRelMap:{}", templateMember);
                    }
                }
            }
            if (hasJoin) {
                if (ProcessTypeEnum.TASK.getNumber().equals(reportProcessPojo.getReportProcessTypeString())) {
                    Long entityId = getEntityIdFromPojo(reportProcessPojo);
                    if (entityId != null && isUserExecutorOrSupervisor(reportProcessPojo, entityId, executorOrSupervisorMap, userId)) {
                        findTemplateSet.add(templateIdLong);
                        findMatchedReportProcessPojoList.add(reportProcessPojo);
                    } else {
                        // A task match where the user is neither executor nor supervisor for its
                        // entity is held back. putIfAbsent keeps the first such process per
                        // template in sorted order.
                        firstMatchedTaskPojoByTemplate.putIfAbsent(templateIdLong, reportProcessPojo);
                    }
                } else {
                    findTemplateSet.add(templateIdLong);
                    findMatchedReportProcessPojoList.add(reportProcessPojo);
                }
            }
        }
        // Held-back task matches are appended only for templates no other process claimed, so they
        // always follow the direct matches in the result.
        for (Map.Entry<Long, ReportProcessPojo> entry : firstMatchedTaskPojoByTemplate.entrySet()) {
            if (!findTemplateSet.contains(entry.getKey())) {
                findTemplateSet.add(entry.getKey());
                findMatchedReportProcessPojoList.add(entry.getValue());
            }
        }
        return findMatchedReportProcessPojoList;
    }

    /**
     * Returns the member id of the first Entity member on the process, or null when there is none.
     * Processes without one are never treated as directly assigned to the user.
     */
    private static Long getEntityIdFromPojo(ReportProcessPojo reportProcessPojo) {
        if (reportProcessPojo.getMemberPojoList() == null) {
            return null;
        }
        for (MemberPojo memberPojo : reportProcessPojo.getMemberPojoList()) {
            if (memberPojo != null && memberPojo.getDimensionPojo() != null
                    && SysDimensionEnum.Entity.getNumber().equals(memberPojo.getDimensionPojo().getDimensionNumberString())) {
                return memberPojo.getMemberIdLong();
            }
        }
        return null;
    }

    private static boolean isUserExecutorOrSupervisor(ReportProcessPojo reportProcessPojo, Long entityId,
            Map<String, Set<Long>> executorOrSupervisorMap, Long userId) {
        if (reportProcessPojo == null || reportProcessPojo.getTemplatePojo() == null || entityId == null) {
            return false;
        }
        Long templateIdLong = reportProcessPojo.getTemplatePojo().getTemplateIdLong();
        Long taskId = reportProcessPojo.getReportOrTaskIdLong();
        // The key must be built exactly as in batchQueryExecutorOrSupervisor:
        // taskId_templateId_entityId.
        Set<Long> userIdSet = executorOrSupervisorMap.get(taskId + "_" + templateIdLong + "_" + entityId);
        if (CollectionUtils.isEmpty(userIdSet)) {
            return false;
        }
        return userIdSet.contains(userId);
    }

    /**
     * 一次性批量查询任务下 任务流程的supervisor和executor
     * 返回 taskId_templateId_entityId -> 执行者userId / 监督者userId
     */
    private static Map<String, Set<Long>> batchQueryExecutorOrSupervisor(Set<Long> taskIds) {
        Map<String, Set<Long>> resultMap = new HashMap<>(16);
        // No task ids means no query and an empty map.
        if (CollectionUtils.isEmpty(taskIds)) {
            return resultMap;
        }
        String sql = "select tp.ftaskid, tp.forgid, tp.ftemplateid, ts.fsupervisorid, te.fbasedataid"
                + " from t_eb_taskprocess tp"
                + " left join t_eb_taskprosupervisor ts on ts.fid = tp.fid"
                + " left join t_eb_taskproces_executors te on tp.fid = te.fid"
                + " where ";
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append(sql);
        sqlBuilder.appendIn("tp.ftaskid", taskIds.toArray());
        try (DataSet ds = DB.queryDataSet("batchQueryExecutorOrSupervisor", DBRoute.of("epm"), sqlBuilder)) {
            if (ds != null) {
                // The two left joins give one row per supervisor and executor pair. The set
                // removes repeats, and both ids of each row go into the same key.
                for (Row row : ds) {
                    Long taskId = row.getLong("ftaskid");
                    Long entityId = row.getLong("forgid");
                    Long templateId = row.getLong("ftemplateid");
                    // forgid is the entity part of the key, matching the entity member id taken
                    // from the process.
                    Set<Long> userIdSet = resultMap.computeIfAbsent(
                            taskId + "_" + templateId + "_" + entityId, k -> new HashSet<>(8));
                    userIdSet.add(row.getLong("fsupervisorid"));
                    userIdSet.add(row.getLong("fbasedataid"));
                }
            }
        }
        return resultMap;
    }

    private static Set<String> getPageExactMatchDims(Map<String, Set<String>> pageMember) {
        if (MapUtils.isEmpty(pageMember)) {
            return Collections.emptySet();
        }
        Set<String> exactDims = new HashSet<>(4);
        // Only Entity, Version and DataType on the page are matched exactly. Other page dimensions
        // stay in the range check.
        String[] candidateDims = {SysDimensionEnum.Entity.getNumber(), SysDimensionEnum.Version.getNumber(),
                SysDimensionEnum.DataType.getNumber()};
        for (String dim : candidateDims) {
            if (pageMember.containsKey(dim)) {
                exactDims.add(dim);
            }
        }
        return exactDims;
    }

    private static boolean pageExactDimsMatch(Set<String> pageExactDims, Map<String, String> cellDimMemberMap,
                                              ReportProcessPojo reportProcessPojo, Long modelIdLong) {
        // No exact page dimensions means nothing to compare, so the process passes.
        if (CollectionUtils.isEmpty(pageExactDims)) {
            return true;
        }
        Map<String, String> reportProcessDimMemberMap = reportProcessPojo.getDimAndMemNumMap();
        String entityDimNum = SysDimensionEnum.Entity.getNumber();
        for (String dim : pageExactDims) {
            String cellMember = cellDimMemberMap == null ? null : cellDimMemberMap.get(dim);
            String reportMember = reportProcessDimMemberMap == null ? null : reportProcessDimMemberMap.get(dim);
            // Entity passes when the cell entity is the report entity or one of its children.
            // Version and DataType need equal numbers, and a dimension missing on both sides
            // counts as equal.
            if (entityDimNum.equals(dim)) {
                if (!isEntityMemberInReportScope(modelIdLong, reportProcessPojo.getEntityView(), reportMember, cellMember)) {
                    return false;
                }
            } else if (!StringUtils.equals(cellMember, reportMember)) {
                return false;
            }
        }
        return true;
    }

    private static boolean isEntityMemberInReportScope(Long modelIdLong, Long entityViewId, String reportEntityMember, String cellEntityMember) {
        // A missing report entity or cell entity never matches.
        if (reportEntityMember == null || StringUtils.isEmpty(reportEntityMember) || StringUtils.isEmpty(cellEntityMember)) {
            return false;
        }
        if (reportEntityMember.equals(cellEntityMember)) {
            return true;
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelIdLong);
        // The report entity is looked up in the process's entity view so its children come from
        // that view.
        Member reportMember = modelCache.getMember(SysDimensionEnum.Entity.getNumber(), entityViewId, reportEntityMember);
        if (reportMember == null) {
            return false;
        }
        List<Member> allChildren = modelCache.getAllChildrenSort(reportMember, true);
        if (allChildren == null || allChildren.isEmpty()) {
            return false;
        }
        for (Member child : allChildren) {
            if (cellEntityMember.equals(child.getNumber())) {
                return true;
            }
        }
        return false;
    }

}
