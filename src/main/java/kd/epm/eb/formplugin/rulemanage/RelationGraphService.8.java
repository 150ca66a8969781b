package kd.epm.eb.formplugin.rulemanage;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import kd.epm.eb.business.bizrule.RptProcessPojoComparator;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.orm.EbTaskvariableset;
import kd.epm.eb.common.orm.EbTemplate;
import kd.epm.eb.common.pojo.DimensionPojo;
import kd.epm.eb.common.pojo.MemberPojo;
import kd.epm.eb.common.pojo.ReportProcessPojo;
import kd.epm.eb.common.pojo.TemplatePojo;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.reportprocess.entity.dto.ReportProcessQuote;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessQuoteService;
import kd.epm.eb.common.sdk.report.ReportSDKUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.base.EnumUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.OrmBuilder;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Static helpers that turn report processes and their references into pojos for the relation
 * graph, and pick the target chains that match an execution context.
 */
public class RelationGraphService {

    /**
     * 获取成员缓存
     * @param reportProcessList 报表流程列表
     * @param modelCacheHelper 模型缓存助手
     * @return 成员缓存
     */
    public static Map<String, MemberPojo> getMemberPojoKeyMap(List<ReportProcess> reportProcessList, IModelCacheHelper modelCacheHelper) {
        // 结果集合
        Map<String, MemberPojo> resultMemberPojoKeyMap = Maps.newHashMapWithExpectedSize(reportProcessList.size());

        // 遍历报表方案集合
        for (ReportProcess reportProcess : reportProcessList) {
            // 维度和成员的缓存
            Map<String, Long> dimensionNumberAndMemberIdLongMap = Maps.newHashMapWithExpectedSize(4);
            dimensionNumberAndMemberIdLongMap.put(SysDimensionEnum.Entity.getNumber(), reportProcess.getEntityId());
            dimensionNumberAndMemberIdLongMap.put(SysDimensionEnum.Version.getNumber(), reportProcess.getVersionId());
            dimensionNumberAndMemberIdLongMap.put(SysDimensionEnum.DataType.getNumber(), reportProcess.getDataTypeId());
            dimensionNumberAndMemberIdLongMap.put(SysDimensionEnum.BudgetPeriod.getNumber(), reportProcess.getPeriodId());

            // 遍历维度和成员的缓存
            dimensionNumberAndMemberIdLongMap.forEach((dimensionNumberString, memberIdLong) -> {
                // 获取维度
                Dimension dimension = modelCacheHelper.getDimension(dimensionNumberString);
                if (dimension == null) {
                    return;
                }

                // 成员id为空时跳过
                if (ObjUtils.nullOrZero(memberIdLong)) {
                    return;
                }
                // 实体维度按报表流程的实体视图获取成员
                Long viewId = null;
                // Only the entity dimension is read through the report process's entity view. The
                // other dimensions pass a null view.
                if(SysDimensionEnum.Entity.getNumber().equals(dimensionNumberString)){
                    viewId = reportProcess.getEntityViewId();
                }
                Member member = dimension.getMember(viewId,memberIdLong);
                if (member == null) {
                    return;
                }
                // 缓存中是否包含这个key
                String keyString = String.join("!", dimensionNumberString, ObjUtils.getString(member.getId()));
                // When several report processes share a member, the first one reached creates the
                // pojo and later ones reuse that entry.
                if (resultMemberPojoKeyMap.containsKey(keyString)) {
                    return;
                }

                // 生成维度和成员
                MemberPojo memberPojo = new MemberPojo();
                memberPojo.setMemberIdLong(member.getId());
                memberPojo.setMemberNumberString(member.getNumber());
                memberPojo.setMemberNameString(member.getName());
                DimensionPojo dimensionPojo = new DimensionPojo();
                memberPojo.setDimensionPojo(dimensionPojo);
                dimensionPojo.setDimensionIdLong(dimension.getId());
                dimensionPojo.setDimensionNumberString(dimension.getNumber());
                dimensionPojo.setDimensionNameString(dimension.getName());
                resultMemberPojoKeyMap.put(keyString,memberPojo);
            });
        }
        return resultMemberPojoKeyMap;
    }

    /**
     * 获取报表方案对象
     *
     * @param modelIdLong 模型id
     * @param memberPojoKeyMap 成员缓存
     * @param reportProcessMap  报表方案映射
     * @return 报表方案对象列表
     */
    public static List<ReportProcessPojo> getReportProcessPojoList(Long modelIdLong,  Map<String, MemberPojo> memberPojoKeyMap,
                                                                   Map<Long, ReportProcess> reportProcessMap) {

        // 获取报表方案的引用
        Map<ProcessTypeEnum, Set<ReportProcessQuote>> reportProcessQuoteMap = ReportProcessQuoteService.getInstance().getReportProcessQuote(reportProcessMap.keySet(),modelIdLong);
        // 对引用进行判空，是空集合
        if (MapUtils.isEmpty(reportProcessQuoteMap)) {
            // With no references, the result is an immutable empty list and memberPojoKeyMap is
            // not read.
            return Collections.emptyList();
        }

        // 结果集合
        List<ReportProcessPojo> resultReportProcessPojoList = new ArrayList<>(1);
        // 遍历引用
        Collection<Set<ReportProcessQuote>> reportProcessQuoteSetCollection = reportProcessQuoteMap.values();
        for (Set<ReportProcessQuote> reportProcessQuoteSet : reportProcessQuoteSetCollection) {

            // 集合为空
            if(CollectionUtils.isEmpty(reportProcessQuoteSet)){
                continue;
            }
            // 遍历引用的集合
            for (ReportProcessQuote reportProcessQuote : reportProcessQuoteSet) {

                // 设置报表方案对象
                ReportProcessPojo reportProcessPojo = new ReportProcessPojo();
                // The pojo is added first and filled afterwards. The list holds the same object,
                // so the later setters still apply.
                resultReportProcessPojoList.add(reportProcessPojo);
                reportProcessPojo.setReportProcessTypeString(reportProcessQuote.getProcessTypeEnum().name());
                reportProcessPojo.setReportOrTaskIdLong(reportProcessQuote.getReportOrTaskIdLong());
                reportProcessPojo.setTaskOrAssignId(reportProcessQuote.getSourceId2());
                reportProcessPojo.setReportProcessIdLong(reportProcessQuote.getReportProcessId());
                // Only task references carry a task list id, taken from the source id.
                if (ProcessTypeEnum.TASK == reportProcessQuote.getProcessTypeEnum()) {
                    reportProcessPojo.setTaskListIdLong(reportProcessQuote.getSourceId());
                }

                // 获取报表方案
                ReportProcess reportProcess = reportProcessMap.get(reportProcessPojo.getReportProcessIdLong());
                // 设置成员的缓存
                List<MemberPojo> memberPojoList = LambdaUtils.get(() -> {
                    List<MemberPojo> resultMemberPojoList = new ArrayList<>(4);
                    resultMemberPojoList.add(memberPojoKeyMap.get(String.join("!", SysDimensionEnum.Entity.getNumber(), ObjUtils.getString(reportProcess.getEntityId()))));
                    resultMemberPojoList.add(memberPojoKeyMap.get(String.join("!", SysDimensionEnum.Version.getNumber(), ObjUtils.getString(reportProcess.getVersionId()))));
                    resultMemberPojoList.add(memberPojoKeyMap.get(String.join("!", SysDimensionEnum.DataType.getNumber(), ObjUtils.getString(reportProcess.getDataTypeId()))));
                    resultMemberPojoList.add(memberPojoKeyMap.get(String.join("!", SysDimensionEnum.BudgetPeriod.getNumber(), ObjUtils.getString(reportProcess.getPeriodId()))));
                    // A dimension missing from the model, a null or zero id, or an unknown member
                    // leaves no entry. The list therefore holds zero to four members, in Entity,
                    // Version, DataType, BudgetPeriod order.
                    return resultMemberPojoList.stream().filter(Objects::nonNull).collect(Collectors.toList());
                });

                // 设置成员的缓存
                reportProcessPojo.setMemberPojoList(memberPojoList);
            }
        }
        return resultReportProcessPojoList;
    }

    /**
     * 获取报表模板信息
     *
     * @param reportProcessList 报表方案列表
     * @param modelCacheHelper  模型缓存助手
     * @param reportProcessMap  报表方案映射
     * @param reportProcessPojoList 报表方案集合列表
     */
    public static void setTemplatePojoStatusAndEntityMemberPojo(List<ReportProcess> reportProcessList, IModelCacheHelper modelCacheHelper, Map<Long, ReportProcess> reportProcessMap, List<ReportProcessPojo> reportProcessPojoList) {
        // 获取模板id
        Set<Long> templateIdLongSet = reportProcessList.stream()
                .map(ReportProcess::getTemplateId)
                .collect(Collectors.toSet());
        // Template ids are collected as a set, so duplicates are queried once. The set is empty
        // only when reportProcessList is empty.
        if (CollectionUtils.isEmpty(templateIdLongSet)) {
            return;
        }

        // 查询模板
        Map<Long, EbTemplate> ebTemplateMap = OrmBuilder.clazz(EbTemplate.class)
                .field("fid", "fnumber", "fname", "fdatasetid")
                .whereIn("fid",templateIdLongSet)
                .toLongRowMap("fid");
        if (MapUtils.isEmpty(ebTemplateMap)) {
            return;
        }

        // 设置模板
        Map<Long, TemplatePojo> templatePojoMap = ebTemplateMap.entrySet().stream().collect(Collectors.toMap(item -> item.getValue().getIdLong(), item -> {
            TemplatePojo templatePojo1 = new TemplatePojo();
            EbTemplate ebTemplate = item.getValue();
            templatePojo1.setTemplateIdLong(ebTemplate.getIdLong());
            templatePojo1.setTemplateNumberString(ebTemplate.getNumberString());
            templatePojo1.setTemplateNameString(ebTemplate.getNameString());
            templatePojo1.setDatasetIdLong(ebTemplate.getDatasetidLong());
            return templatePojo1;
        }));

        // 设置模板、状态和实体
        for (ReportProcessPojo reportProcessPojo : reportProcessPojoList) {
            // 获取报表方案
            ReportProcess reportProcess = reportProcessMap.get(reportProcessPojo.getReportProcessIdLong());
            // 获取模板
            TemplatePojo templatePojo = templatePojoMap.get(reportProcess.getTemplateId());
            reportProcessPojo.setTemplatePojo(templatePojo);
            reportProcessPojo.setStatusString(reportProcess.getStatus());

            // 设置实体
            if (templatePojo != null) {
                // The entity fallback needs the template's dataset to find the business model.
                computeIfAbsentEntityMemberPojo(modelCacheHelper, reportProcessPojo, reportProcess, templatePojo.getDatasetIdLong());
            }
        }
    }

    /**
     * 当实体为空时，设置上下文实体
     *
     *
     * @param modelCacheHelper 模型缓存
     * @param reportProcessPojo 报表方案对象
     * @param reportProcess    报表方案对象
     * @param datasetIdLong    数据集id
     */
    private static void computeIfAbsentEntityMemberPojo(IModelCacheHelper modelCacheHelper, ReportProcessPojo reportProcessPojo,
                                                        ReportProcess reportProcess, Long datasetIdLong) {

        // 查找已有的实体成员
        MemberPojo entityMemberPojo = LambdaUtils.getTarget(reportProcessPojo.getMemberPojoList(),
                item -> item.getDimensionPojo() != null && SysDimensionEnum.Entity.getNumber().equals(item.getDimensionPojo().getDimensionNumberString()));
        // An entity already resolved from the report process view takes precedence. The fallback
        // below only fills a missing entity.
        if (entityMemberPojo != null) {
            return;
        }
        // A template without a dataset cannot supply a business model, so no fallback is
        // attempted.
        if (ObjUtils.nullOrZero(datasetIdLong)) {
            return;
        }
        Dataset dataSet = modelCacheHelper.getDataSet(datasetIdLong);
        if (dataSet == null) {
            return;
        }
        Long entityIdLong = reportProcess.getEntityId();
        if (ObjUtils.nullOrZero(entityIdLong)) {
            return;
        }
        // 生成维度和成员
        Dimension dimension = modelCacheHelper.getDimension(SysDimensionEnum.Entity.getNumber());
        // The lookup searches any view of the dataset's business model. getMemberPojoKeyMap
        // instead uses the report process's entity view, which is why an entity can be missing
        // there yet found here.
        Member member = modelCacheHelper.getMemberByAnyView(Long.valueOf(dataSet.getBusModelId()), SysDimensionEnum.Entity.getNumber(), entityIdLong);
        if (dimension == null || member == null) {
            return;
        }
        MemberPojo memberPojo = new MemberPojo();
        memberPojo.setMemberIdLong(member.getId());
        memberPojo.setMemberNumberString(member.getNumber());
        memberPojo.setMemberNameString(member.getName());
        DimensionPojo dimensionPojo = new DimensionPojo();
        memberPojo.setDimensionPojo(dimensionPojo);
        dimensionPojo.setDimensionIdLong(dimension.getId());
        dimensionPojo.setDimensionNumberString(dimension.getNumber());
        dimensionPojo.setDimensionNameString(dimension.getName());
        List<MemberPojo> memberPojoList = reportProcessPojo.getMemberPojoList();
        // The list may be null when no member was resolved earlier, so it is created before
        // adding.
        if (memberPojoList == null) {
            reportProcessPojo.setMemberPojoList(new ArrayList<>(1));
        }
        reportProcessPojo.getMemberPojoList().add(memberPojo);
    }

    /**
     * 获取变量的缓存
     *
     * @param ebTaskvariablesetList ebTaskvariablesetList 变量集合
     * @param modelIdLong   模型id
     * @return 变量的缓存
     */
    public static Map<String, Map<String, Set<String>>> getVariableIdAndDimNumberMemberNumberSetMap(List<EbTaskvariableset> ebTaskvariablesetList, Long modelIdLong) {
        // An empty or null list gives null rather than an empty map, so callers must check for
        // null.
        if (CollectionUtils.isEmpty(ebTaskvariablesetList)) {
            return null;
        }

        // 获取模型缓存
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);

        // 生成缓存
        Map<String, Map<String, Set<String>>> variableIdAndDimNumberMemberNumberSetMap = new LinkedHashMap<>(16);

        // 遍历变量，并设置缓存
        ebTaskvariablesetList.forEach(item -> {
            // The entry is created before any check, so every variable id appears as a key even
            // when it yields no member. Such ids map to an empty inner map.
            Map<String, Set<String>> dimNumberAndMemberNumberSetMap = variableIdAndDimNumberMemberNumberSetMap.computeIfAbsent(ObjUtils.getString(item.getIdLong()), v -> new LinkedHashMap<>(16));

            // 获取维度
            Dimension dimension = modelCacheHelper.getDimension(item.getDimensionLong());
            if (dimension == null) {
                return;
            }

            // 获取变量
            String variablejsontextString = item.getVariablejsontextString();
            if (StringUtils.isBlank(variablejsontextString)) {
                return;
            }

            // 获取成员
            JsonNode jsonNode = JsonUtils.readTree(variablejsontextString);
            // Only the "number" field of the variable JSON is read. A missing field or a blank
            // value skips the variable.
            JsonNode memberNumberJsonNode = jsonNode.get("number");
            if (memberNumberJsonNode == null) {
                return;
            }
            String memberNumberString = memberNumberJsonNode.asText();
            if (StringUtils.isBlank(memberNumberString)) {
                return;
            }
            Member member = modelCacheHelper.getMemberByAnyView(dimension.getNumber(), memberNumberString);
            if (member == null) {
                return;
            }

            // 添加到当前集合
            Set<String> memberNumberStringSet = dimNumberAndMemberNumberSetMap.computeIfAbsent(dimension.getNumber(), v -> new LinkedHashSet<>());
            // The number comes from the cached member, not from the raw JSON text. The set drops
            // repeated members.
            memberNumberStringSet.add(member.getNumber());
        });

        return variableIdAndDimNumberMemberNumberSetMap;
    }

    /**
     * 链路缓存未启用，始终返回空集合
     * @param modeIdLong 模型id
     * @return 空集合
     */
    public static List<ReportProcessPojo> getReportProcessPojoListFromCache(Long modeIdLong) {
        // Always returns an empty list, whatever the model id.
        return Collections.emptyList();
    }


    /**
     * 链路缓存未启用，不做任何处理
     * @param modelIdLong 模型id
     */
    public static void clearReportProcessPojoListFromCache(Long modelIdLong) {
    }

    /**
     * 获取目标链路对象
     * @param matchedReportProcessPojoList 匹配到的报表方案列表
     * @param modelIdLong 执行上下文中的模型id
     * @param dimensionAndMemberNumberMap 执行流程上线文的execContext
     * @return 目标链路对象列表
     */
    public static List<ReportProcessPojo> getTargetReportProcessPojoList(List<ReportProcessPojo> matchedReportProcessPojoList, Long modelIdLong, Map<String, String> dimensionAndMemberNumberMap) {
        if (CollectionUtils.isEmpty(matchedReportProcessPojoList)) {
            return Collections.emptyList();
        }
        // The current type is taken from the first pojo's type string. The other overload then
        // searches that type before the others.
        ProcessTypeEnum processTypeEnum = EnumUtils.getEnum(ProcessTypeEnum.class, matchedReportProcessPojoList.get(0).getReportProcessTypeString());
        return getTargetReportProcessPojoList(matchedReportProcessPojoList, processTypeEnum, modelIdLong, dimensionAndMemberNumberMap, null);
    }

    /**
     * 获取目标链路对象
     * @param matchedReportProcessPojoList 匹配到的报表方案列表
     * @param processTypeEnum 当前流程类型
     * @param modelIdLong 执行上下文中的模型id
     * @param dimensionAndMemberNumberMap 执行流程上线文的execContext
     * @param dataTracking 数据追踪参数
     * @return 目标链路对象列表
     */
    public static List<ReportProcessPojo> getTargetReportProcessPojoList(List<ReportProcessPojo> matchedReportProcessPojoList,
                                                                         ProcessTypeEnum processTypeEnum,
                                                                         Long modelIdLong,
                                                                         Map<String, String> dimensionAndMemberNumberMap,
                                                                         ReportSDKUtils.DataTracking dataTracking) {
        // No null check is done here, so a null list throws NullPointerException.
        if (matchedReportProcessPojoList.isEmpty()) {
            return Collections.emptyList();
        }

        // 获取当前模型的成员属性缓存
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelIdLong);

        // 寻找满足条件的模板id集合
        Set<Long> findTemplateSet = new HashSet<>(16);

        // 模型的缓存
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);

        // 缓存分组后的 匹配到的报表方案list
        Map<String, List<ReportProcessPojo>> grpMatchedReportProcessPojoListMap = matchedReportProcessPojoList.stream()
                .collect(Collectors.groupingBy(ReportProcessPojo::getReportProcessTypeString));

        RptProcessPojoComparator comparator = getRptProcessComparator(matchedReportProcessPojoList, processTypeEnum, dimensionAndMemberNumberMap, dataTracking, modelCacheHelper, grpMatchedReportProcessPojoListMap);

        // 结果集合（匹配到的链路集合）
        List<ReportProcessPojo> resultMatchedReportProcessPojoList = new ArrayList<>(16);

        // 当前类型的报表方案，优先查找
        List<ReportProcessPojo> currTypeProcessPojos = grpMatchedReportProcessPojoListMap.get(processTypeEnum.getNumber());

        Map<String, String> datasetDimensionAndMemberNumberMap = getDatasetDimensionAndMemberNumberMap(dimensionAndMemberNumberMap, modelCacheHelper);

        // The current process type is searched first. The same findTemplateSet and comparator are
        // then passed to every later group, so state gathered here carries over.
        resultMatchedReportProcessPojoList.addAll(findReportProcessPojos(modelIdLong, datasetDimensionAndMemberNumberMap,
                currTypeProcessPojos, memberPropCache, findTemplateSet, comparator));
        // 遍历按类型分组
        for (Map.Entry<String,List<ReportProcessPojo>> entry : grpMatchedReportProcessPojoListMap.entrySet()){
            // The current type was already searched above. groupingBy builds a HashMap, so the
            // remaining groups come in no fixed order.
            if(entry.getKey().equals(processTypeEnum.getNumber())){
                continue;
            }
            resultMatchedReportProcessPojoList.addAll(findReportProcessPojos(modelIdLong, datasetDimensionAndMemberNumberMap,
                    entry.getValue(), memberPropCache, findTemplateSet, comparator));
        }
        return resultMatchedReportProcessPojoList;
    }

    /**
     * 按科目成员所属数据集的维度筛选上下文成员；无法确定数据集时返回原上下文
     */
    private static Map<String, String> getDatasetDimensionAndMemberNumberMap(Map<String, String> dimensionAndMemberNumberMap, IModelCacheHelper modelCacheHelper) {
        Map<String, String> datasetDimensionAndMemberNumberMap = new HashMap<>(16);

        String accMemNum = dimensionAndMemberNumberMap.get(SysDimensionEnum.Account.getNumber());
        if (StringUtils.isEmpty(accMemNum)) {
            // Without an account member the caller's own map is returned, not a copy.
            return dimensionAndMemberNumberMap;
        }
        // The account member is resolved by number with no view.
        Member accMem = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null, accMemNum);
        if(accMem==null){
            return dimensionAndMemberNumberMap;
        }
        Long datasetId = accMem.getDatasetId();
        // If the account member has no dataset, there are no dataset dimensions to filter by, so
        // the full context is kept.
        if (IDUtils.isEmptyLong(datasetId)) {
            return dimensionAndMemberNumberMap;
        }
        List<String> dimNumList = modelCacheHelper.getDimensionList(datasetId).stream().map(BaseCache::getNumber).collect(Collectors.toList());
        for (String dimNum : dimNumList) {
            // The result keeps only the dataset's dimensions, and a dimension absent from the
            // context maps to null. For example, context {Account: A1, Entity: E1, X: x1} with
            // dataset dimensions Account, Entity, Period gives {Account: A1, Entity: E1, Period:
            // null}.
            datasetDimensionAndMemberNumberMap.put(dimNum, dimensionAndMemberNumberMap.get(dimNum));
        }
        return datasetDimensionAndMemberNumberMap;
    }

    /**
     * 按任务列表/方案及实体、期间、数据类型、版本的优先级生成报表方案比较器
     */
    private static RptProcessPojoComparator getRptProcessComparator(List<ReportProcessPojo> matchedReportProcessPojoList, ProcessTypeEnum processTypeEnum, Map<String, String> dimensionAndMemberNumberMap, ReportSDKUtils.DataTracking dataTracking, IModelCacheHelper modelCacheHelper, Map<String, List<ReportProcessPojo>> grpMatchedReportProcessPojoListMap) {
        // Task list and scheme priority comes first. Entity, budget period, data type and version
        // priorities are built from the context members.
        Map<String, Integer> taskListOrSchemePriority =
                getTaskListOrSchemePriority(processTypeEnum, dataTracking, grpMatchedReportProcessPojoListMap);

        Map<String, Integer> entPriority = getDimPriority(modelCacheHelper, SysDimensionEnum.Entity.getNumber(), dimensionAndMemberNumberMap);
        Map<String, Integer> bpPriority = getDimPriority(modelCacheHelper, SysDimensionEnum.BudgetPeriod.getNumber(), dimensionAndMemberNumberMap);
        Map<String, Integer> dtPriority = getDimPriority(modelCacheHelper, SysDimensionEnum.DataType.getNumber(), dimensionAndMemberNumberMap);
        Map<String, Integer> verPriority = getDimPriority(modelCacheHelper, SysDimensionEnum.Version.getNumber(), dimensionAndMemberNumberMap);
        // When data tracking is present, its report process id is also passed to the comparator.
        return new RptProcessPojoComparator(taskListOrSchemePriority, entPriority, bpPriority, dtPriority, verPriority,
                dataTracking != null ? dataTracking.reportProcessId : null);
    }

}
