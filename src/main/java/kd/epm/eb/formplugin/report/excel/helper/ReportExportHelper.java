/*
 * Works out, for a report export, one member number for each page dimension of a report template.
 * getDimMemberNumberMap loads the template model and gets each dimension's readable member range
 * from getDimSelectMembersMap. That method keeps member ids per template in the form's page cache.
 * For each page dimension it then starts from the caller's default member and checks it against
 * read permission, the template range and dimension relations (through mergeRelation), falling
 * back to other range members where allowed. Problems are gathered and either thrown or handed
 * back in the caller's error set. The two sort helpers put page dimensions, or their default
 * members, into the fixed order of pageDimList.
 */
package kd.epm.eb.formplugin.report.excel.helper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.threadlocal.EpmThreadLocalUtils;
import kd.epm.eb.common.dimension.dimensionrelation.DimensionRelationUtils;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.spread.report.excel.helper.TemplateHelper;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.utils.ReportHelper;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Holds no per-call state: besides the logger there is only the single INSTANCE, so getInstance
 * always returns the same object.
 */
public class ReportExportHelper {

    private static final Log log = LogFactory.getLog(ReportExportHelper.class);

    private ReportExportHelper() {
    }

    private static final ReportExportHelper INSTANCE = new ReportExportHelper();

    public static ReportExportHelper getInstance() {
        return INSTANCE;
    }

    /**
     * Fixed dimension order used by both sort methods; a dimension not named here is placed after
     * all of these.
     */
    public static String[] pageDimList = new String[]{SysDimensionEnum.Entity.getNumber(),
            SysDimensionEnum.Account.getNumber(), SysDimensionEnum.BudgetPeriod.getNumber(),
            SysDimensionEnum.ChangeType.getNumber(), SysDimensionEnum.InternalCompany.getNumber(),
            SysDimensionEnum.Currency.getNumber(), SysDimensionEnum.AuditTrail.getNumber(),
            SysDimensionEnum.Version.getNumber(), SysDimensionEnum.DataType.getNumber(),
            SysDimensionEnum.Metric.getNumber()};// 选择顺序

    /**
     * For each number in pageDimList, moves the first matching entry from the passed list into the
     * result, then appends the leftovers in their original order. The caller's list is emptied of
     * the matched entries. For example [Version, Entity, X] becomes [Entity, Version, X], and the
     * input keeps only [X]. An empty list, or one with a single entry, is returned as the same
     * object.
     */
    public List<IPageDimensionEntry> sortPageDimList(List<IPageDimensionEntry> pageDimensionEntryList) {
        if (CollectionUtils.isEmpty(pageDimensionEntryList)) {
            return pageDimensionEntryList;
        }
        if (pageDimensionEntryList.size() == 1) {
            return pageDimensionEntryList;
        }
        List<IPageDimensionEntry> result = new ArrayList<>(16);
        for (String s : pageDimList) {
            for (IPageDimensionEntry pageDimensionEntry : pageDimensionEntryList) {
                if (StringUtils.equals(s, pageDimensionEntry.getDimension().getNumber())) {
                    result.add(pageDimensionEntry);
                    // The break right after the removal ends this for-each at once, so iteration
                    // never goes on over the list it just changed.
                    pageDimensionEntryList.remove(pageDimensionEntry);
                    break;
                }
            }
        }
        if (CollectionUtils.isNotEmpty(pageDimensionEntryList)) {
            result.addAll(pageDimensionEntryList);
        }
        return result;
    }

    /**
     * Builds an ordered copy in three passes: dimensions in pageDimList order, then those in the
     * template's page entry order, then whatever is left in the map's own iteration order. Each
     * moved key is removed from the caller's map. A blank value is skipped in the first two passes
     * but stays in the map, so the final putAll puts it at the end. A null or empty map gives a
     * new empty map; a single-entry map is returned as is.
     */
    public Map<String, String> sortPageDimMap(Map<String, String> defaultPageDimMemberMap, List<IPageDimensionEntry> pagemembentry) {
        LinkedHashMap<String, String> result = new LinkedHashMap<>(16);
        if (defaultPageDimMemberMap == null || defaultPageDimMemberMap.size() == 0) {
            return result;
        }
        if (defaultPageDimMemberMap.size() == 1) {
            return defaultPageDimMemberMap;
        }
        for (String dimNum : pageDimList) {
            String s = defaultPageDimMemberMap.get(dimNum);
            if (StringUtils.isBlank(s)) {
                continue;
            }
            result.put(dimNum, s);
            defaultPageDimMemberMap.remove(dimNum);
        }
        for (IPageDimensionEntry pageDimensionEntry : pagemembentry) {
            String dimNum = pageDimensionEntry.getDimension().getNumber();
            String s = defaultPageDimMemberMap.get(dimNum);
            if (StringUtils.isBlank(s)) {
                continue;
            }
            result.put(dimNum, s);
            defaultPageDimMemberMap.remove(dimNum);
        }
        if (defaultPageDimMemberMap.size() > 0) {
            result.putAll(defaultPageDimMemberMap);
        }
        return result;
    }

    /**
     * Turns dimension number to member number into dimension number to member id. Each member is
     * looked up in the view that dimemsionViews gives for its dimension. Entries whose member is
     * not found are left out, and a null input gives an empty map.
     */
    public Map<String, Long> getDefaultDimMemberIdMap(Map<String, String> defaultDimMemberMap, IModelCacheHelper modelCacheHelper, Map<String, Long> dimemsionViews) {
        Map<String, Long> defaultDimMember = new HashMap<>(16);
        if (defaultDimMemberMap == null) {
            return defaultDimMember;
        }
        for (Map.Entry<String, String> entry : defaultDimMemberMap.entrySet()) {
            Long dimViewId = dimemsionViews.get(entry.getKey());
            Member member = modelCacheHelper.getMember(entry.getKey(), dimViewId, entry.getValue());
            if (member == null) {
                continue;
            }
            defaultDimMember.put(entry.getKey(), member.getId());
        }
        return defaultDimMember;
    }


    /**
     * Returns the page member numbers for one report process, keyed by dimension number. Results
     * are reused from allPageDimMemberMap but never stored back there. The values in
     * defaultDimensionNumberIdMap are member ids and serve as the preferred choices. Dimensions
     * are resolved in page entry order, and dimMemberNumberMap is filled as it goes. So the
     * relation check for a later dimension sees the members already picked for earlier ones.
     */
    public Map<String, String> getDimMemberNumberMap(IFormView formView,
                                                     Map<Long, Map<String, String>> allPageDimMemberMap,
                                                     Map<String, Long> defaultDimensionNumberIdMap,
                                                     Long modelId,
                                                     Long periodId,
                                                     ProcessTypeEnum processTypeEnum,
                                                     Long processId,
                                                     Long reportProcessId,
                                                     Long templateId,
                                                     Long orgId,
                                                     String orgNumber,
                                                     Long entityViewId,
                                                     Set<String> errorInfos) {
        // Written before the cached-result return, so the period id is stored even on a cache hit;
        // a null period is stored as the text "null".
        formView.getPageCache().put("CURRENT_PERIOD", periodId + "");
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        Map<String, String> dimMemberNumberMap = allPageDimMemberMap.get(reportProcessId);
        if (dimMemberNumberMap != null) {
            return dimMemberNumberMap;
        }
        dimMemberNumberMap = new HashMap<>(16);
        ITemplateModel templateModel = getTemplateModel(templateId);
        // With no template or no page dimensions, the result is empty and no error is reported.
        if (templateModel == null || CollectionUtils.isEmpty(templateModel.getPagemembentry())) {
            return dimMemberNumberMap;
        }
        Map<String, Long> dimemsionViews = templateModel.getDimensionView();
        // Replaces the Entity view with the caller's entity view, on the map the template model
        // returned, so the caller's view is used for Entity in the lookups below.
        dimemsionViews.put(SysDimensionEnum.Entity.getNumber(), entityViewId);
        Long datasetID = templateModel.getTemplateBaseInfo().getDatasetID();
        Long bizModelId = modelCacheHelper.getBusModelByDataSet(datasetID);
        List<IPageDimensionEntry> pagemembentry = templateModel.getPagemembentry();
        // 获取模板上已选维度成员
        Map<String, List<Member>> getDimSelectMembersMap = getDimSelectMembersMap(formView, modelId, processTypeEnum, processId, modelCacheHelper, templateModel, IDUtils.toLong(templateId), dimemsionViews.get(SysDimensionEnum.Entity.getNumber()));
        // The template id goes into the page cache before the relation lookups, which get only the
        // form view and report process id.
        formView.getPageCache().put("templateId", String.valueOf(templateId));
        Map<String, Set<String>> dimRelationMap = ReportHelper.getDimRelationMap(formView, reportProcessId);
        List<Long> dimRelationList = ReportHelper.getDimRelation(formView, reportProcessId);
        Set<String> notInTemplateScopeAssignDimNum = new HashSet<>(16);
        Set<String> notPermAssignDimNum = new HashSet<>(16);
        Set<String> notInRelationAssignDimNum = new HashSet<>(16);
        // True only when the relation map is non-empty and names at least one page dimension; when
        // it stays false, every dimension skips relation merging.
        boolean pagedimInRelation = false;
        if (!dimRelationMap.isEmpty()) {
            for (IPageDimensionEntry dimensionEntry : pagemembentry) {
                IDimension dimension = dimensionEntry.getDimension();
                String number = dimension.getNumber();
                if (!dimRelationMap.containsKey(number)) {
                    continue;
                }
                pagedimInRelation = true;
                break;
            }
        }
        Map<String, Dimension> dimensionMap = modelCacheHelper.getDimensionMap(datasetID);
        for (IPageDimensionEntry dimensionEntry : pagemembentry) {
            IDimension dimension = dimensionEntry.getDimension();
            String dimNum = dimension.getNumber();
            // The dataset dimension is used only for its display name in error messages; the
            // dimension number stands in when it is not found.
            Dimension dimension1 = dimensionMap.get(dimNum);
            Long viewId = dimemsionViews.get(dimNum);
            String dimName = dimension1 == null ? dimNum : dimension1.getName();
            //根据维度获取模板维度成员
            List<Member> dimSelectMembers = getDimSelectMembersMap.get(dimNum);
            // 公司维度直接判断权限即可，不需要判断其他的
            if (SysDimensionEnum.Entity.getNumber().equals(dimNum)) {
                // Entity takes the caller's org number directly, without checking the template
                // range; only read permission is checked. A null permission set counts as
                // unrestricted.
                Set<Long> permMemIds = DimMembPermHelper.getPermMembIds(dimNum, modelId, bizModelId, viewId, DimMembPermType.READ, true);
                if (permMemIds != null && !permMemIds.contains(orgId)) {
                    notPermAssignDimNum.add(dimName);
                } else {
                    dimMemberNumberMap.put(dimNum, orgNumber);
                }
                continue;
            }
            // 其他维度获取默认选择的成员
            if (CollectionUtils.isEmpty(dimSelectMembers)) {
                notInTemplateScopeAssignDimNum.add(dimName);
                continue;
            }
            // May be null when the caller supplied no default for this dimension; later steps then
            // fall back to range members.
            Long finalMemberId = defaultDimensionNumberIdMap.get(dimNum);
            // 场景维度与版本维度，需要检查权限与模板成员范围
            if (SysDimensionEnum.Version.getNumber().equals(dimNum) ||
                    SysDimensionEnum.DataType.getNumber().equals(dimNum)) {
                // Version and DataType are strict: the default must be readable and inside the
                // template range. If not, the dimension is reported as an error instead of falling
                // back.
                Set<Long> permMemIds = DimMembPermHelper.getPermMembIds(dimNum, modelId, bizModelId, viewId, DimMembPermType.READ, true);
                if (permMemIds != null && !permMemIds.contains(finalMemberId)) {
                    notPermAssignDimNum.add(dimName);
                    continue;
                }
                if (dimSelectMembers.stream().noneMatch(t -> IDUtils.equals(t.getId(), finalMemberId))) {
                    notInTemplateScopeAssignDimNum.add(dimName);
                    continue;
                }
            }
            //获取指定成员对象 finalMember
            Member finalMember = null;
            // For BudgetPeriod the default is used only if it lies in the template range;
            // otherwise finalMember stays null and a fallback below picks a member. Other
            // dimensions take the default even when it is outside the range.
            if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNum)) {
                boolean match = dimSelectMembers.stream().anyMatch(member -> member.getId().equals(finalMemberId));
                if (match) {
                    finalMember = modelCacheHelper.getMember(dimNum, viewId, finalMemberId);
                }
            } else {
                finalMember = modelCacheHelper.getMember(dimNum, viewId, finalMemberId);
            }
            //初始化最终成员编码
            String finalMemNum = finalMember == null ? null : finalMember.getNumber();
            log.info("initPageDims fromDefault dim:{} mem:{}", dimNum, finalMemNum);
            //检查维度关系
            if (!pagedimInRelation || !dimRelationMap.containsKey(dimNum)) {
                if (finalMemNum == null) {
                    Member member1 = dimSelectMembers.get(0);
                    finalMemNum = member1 != null ? member1.getNumber() : null;
                    log.info("initPageDims getPageRange first dim:{} mem:{}", dimNum, finalMemNum);
                }
                dimMemberNumberMap.put(dimNum, finalMemNum);
                continue;
            }
            // Relation path: narrow the range by the members already chosen for related
            // dimensions.
            Set<Member> members = new HashSet<>(dimSelectMembers);
            //获取合并后的维度成员（根据维度关系进行合并）
            Set<Member> mergeMembers = mergeRelation(modelCacheHelper, bizModelId, dimNum, periodId, members,
                    dimMemberNumberMap, dimRelationMap, dimRelationList);
            //获取合并后的维度成员ID列表
            List<Long> mergeRelationMemberIds = mergeMembers.stream().map(Member::getId).collect(Collectors.toList());
            //判断默认成员是否在合并后的维度成员中
            if (!mergeRelationMemberIds.contains(finalMemberId)) {
                //指定报告场景维度与版本维度怎么排冲突成员
                if (SysDimensionEnum.Version.getNumber().equals(dimNum) || SysDimensionEnum.DataType.getNumber().equals(dimNum)) {
                    notInRelationAssignDimNum.add(dimName);
                    continue;
                }
                List<Member> members1 = mergeMembers
                        .stream()
                        .sorted(Comparator
                                .comparing(Member::disableToInt)
                                .thenComparing(Member::getSeq))
                        .collect(Collectors.toList());
                if (!members1.isEmpty()) {
                    finalMemNum = members1.get(0).getNumber();
                }
                log.info("initPageDims fromDimRel dim:{} mem:{}", dimNum, finalMemNum);
            }
            // Still nothing chosen: take the first non-leaf member of the full template range,
            // using the same ordering.
            if (finalMemNum == null) {
                List<Member> members1 = members
                        .stream().filter(e -> !e.isLeaf())
                        .sorted(Comparator
                                .comparing(Member::disableToInt)
                                .thenComparing(Member::getSeq))
                        .collect(Collectors.toList());
                if (!members1.isEmpty()) {
                    finalMemNum = members1.get(0).getNumber();
                }
                log.info("initPageDims finalMember null fromPageRange dim:{} mem:{}", dimNum, finalMemNum);
            }
            // Last resort: the first template range member. The range is known to be non-empty
            // here because of the earlier empty check.
            if (finalMemNum == null) {
                Member member1 = dimSelectMembers.get(0);
                finalMemNum = member1 != null ? member1.getNumber() : null;
                log.info("initPageDims getPageRange first dim:{} mem:{}", dimNum, finalMemNum);
            }
            dimMemberNumberMap.put(dimNum, finalMemNum);
        }
        // Only one message is kept, because each later check overwrites the one before it: a
        // relation conflict wins over a scope problem, and a scope problem wins over a permission
        // problem. If permission and scope both fail, only the scope message is reported.
        String errorInfo = null;
        if (kd.epm.eb.common.utils.CollectionUtils.isNotEmpty(notPermAssignDimNum)) {
            errorInfo = ResManager.loadResFormat("当前用户无“%1”的权限，无法导出。", "ReportExportHelper_01", "epm-eb-formplugin", String.join("、", notPermAssignDimNum));
        }
        if (kd.epm.eb.common.utils.CollectionUtils.isNotEmpty(notInTemplateScopeAssignDimNum)) {
            errorInfo = ResManager.loadResFormat("下达的“%1”在模板中不存在，无法导出。", "ReportExportHelper_02", "epm-eb-formplugin", String.join("、", notInTemplateScopeAssignDimNum));
        }
        if (kd.epm.eb.common.utils.CollectionUtils.isNotEmpty(notInRelationAssignDimNum)) {
            errorInfo = ResManager.loadResFormat("下达的“%1”存在维度成员关系冲突，无法导出。", "ReportExportHelper_03", "epm-eb-formplugin", String.join("、", notInRelationAssignDimNum));
        }
        // With no error set, the first problem is thrown as KDBizException. Otherwise the message
        // is added, and the partial map is still returned; failed dimensions are missing from it.
        if (errorInfos == null) {
            if (errorInfo != null) {
                throw new KDBizException(errorInfo);
            }
        } else {
            if (errorInfo != null) {
                errorInfos.add(errorInfo);
            }
        }
        return dimMemberNumberMap;
    }

    /**
     * 获取模板上维度成员范围
     */
    @SuppressWarnings("unchecked")
    public Map<String, List<Member>> getDimSelectMembersMap(IFormView formView, Long modelId, ProcessTypeEnum processTypeEnum, Long processId, IModelCacheHelper modelCacheHelper, ITemplateModel templateModel, Long templateId, Long entityViewId) {
        if (templateModel == null || CollectionUtils.isEmpty(templateModel.getPagemembentry())) {
            //模板不存在或没有页面维度
            return new HashMap<>(0);
        }
        // Uses getDimemsionViews rather than the getDimensionView read by the caller, and again
        // forces the Entity view to the one passed in.
        Map<String, Long> dimemsionViews = templateModel.getDimemsionViews();
        dimemsionViews.put(SysDimensionEnum.Entity.getNumber(), entityViewId);

        Map<Long, Map<String, List<Long>>> allDimSelectMemberIds = new HashMap<>(16);
        // The cache holds a serialized map of template id to dimension number to member ids. On a
        // hit, members are rebuilt from ids without checking permissions or resolving variables
        // again.
        String dimSelectMemberIdsCache = formView.getPageCache().get("allDimSelectMemberIds");
        if (dimSelectMemberIdsCache != null) {
            allDimSelectMemberIds = (Map<Long, Map<String, List<Long>>>) SerializationUtils.deSerializeFromBase64(dimSelectMemberIdsCache);
            Map<String, List<Long>> dimSelectMembers = allDimSelectMemberIds.get(templateId);
            if (dimSelectMembers != null) {
                return switchMemberMap(modelCacheHelper, dimSelectMembers, dimemsionViews);
            }
        }

        Map<String, List<Long>> dimSelectMembers = new HashMap<>(16);
        Long datasetID = templateModel.getTemplateBaseInfo().getDatasetID();
        Long bizModel = modelCacheHelper.getBusModelByDataSet(datasetID);
        List<IPageDimensionEntry> pageDimensionEntryList = templateModel.getPagemembentry();

        // Variable values are fetched once for the template's variable base. Each variable member
        // below then has its number replaced in place with the resolved member number.
        Map<String, Map<String, String>> varValus = ReportVarUtil.getVarValues(processTypeEnum.getNumber(), templateModel.getModelId(), processId, templateModel.getTemplateBaseInfo().getVarBase());
        for (IPageDimensionEntry pageDimensionEntry : pageDimensionEntryList) {
            IDimension dimension = pageDimensionEntry.getDimension();
            List<IDimensionMember> members = pageDimensionEntry.getMembers();
            String dimNumber = dimension.getNumber();
            // 根据维度 number 查询成员权限信息
            Long viewId = dimemsionViews.get(dimNumber);
            // A null permission set means no restriction, and every member of the scope is kept.
            Set<Long> permMemIds = DimMembPermHelper
                    .getReadPermMembIds(dimNumber, modelId, bizModel, viewId, true);
            List<Long> allSelectMembers = new ArrayList<>(16);

            for (IDimensionMember dimensionMember : members) {
                if (TemplateVarUtil.checkIsVar(dimensionMember, dimNumber)) {
                    dimensionMember.setNumber(ReportVarUtil.getRealDimByVar(modelId, dimensionMember.getNumber(), dimNumber, varValus));
                }
                // Expands the member by its scope into a list. Members without read permission are
                // dropped, and ids repeated across entries are not removed.
                List<Member> singleScopeMembers = modelCacheHelper.getMember(dimNumber, viewId, dimensionMember.getNumber(), dimensionMember.getScope());
                if (singleScopeMembers != null && singleScopeMembers.size() > 0) {
                    for (Member singleScopeMember : singleScopeMembers) {
                        if (permMemIds != null && !permMemIds.contains(singleScopeMember.getId())) {
                            continue;
                        }
                        allSelectMembers.add(singleScopeMember.getId());
                    }
                }
            }
            dimSelectMembers.put(dimNumber, allSelectMembers);
        }
        // Adds this template's ids to whatever was already cached and writes the whole map back,
        // so other templates' entries are kept.
        allDimSelectMemberIds.put(templateId, dimSelectMembers);
        formView.getPageCache().put("allDimSelectMemberIds", SerializationUtils.serializeToBase64(allDimSelectMemberIds));
        return switchMemberMap(modelCacheHelper, dimSelectMembers, dimemsionViews);
    }

    /**
     * Turns cached ids back into members in each dimension's view. A dimension that is unknown or
     * has no ids is left out, which the caller then treats as not in the template scope.
     */
    private Map<String, List<Member>> switchMemberMap(IModelCacheHelper modelCacheHelper, Map<String, List<Long>> dimSelectMemberIds, Map<String, Long> dimemsionViews) {
        Map<String, List<Member>> getDimSelectMembersMap = new HashMap<>(16);
        for (Map.Entry<String, List<Long>> entry : dimSelectMemberIds.entrySet()) {
            Dimension dimension = modelCacheHelper.getDimension(entry.getKey());
            Long viewId = dimemsionViews.get(entry.getKey());
            List<Long> memberIds = entry.getValue();
            if (dimension != null && CollectionUtils.isNotEmpty(memberIds)) {
                List<Member> members = dimension.getMembers(memberIds, viewId);
                getDimSelectMembersMap.put(entry.getKey(), members);
            }
        }
        return getDimSelectMembersMap;
    }

    /**
     * 获取模板对象
     */
    public ITemplateModel getTemplateModel(Long templateId) {
        // The template object is cached per thread under its id; the supplier loads it as an
        // eb_templateentity object only when nothing is cached.
        DynamicObject templateDynamicObject = EpmThreadLocalUtils.getTemplateDynamicCache(templateId, () ->
                BusinessDataServiceHelper.loadSingle(
                        templateId,
                        BusinessDataServiceHelper.newDynamicObject("eb_templateentity").getDynamicObjectType()));
        return getTemplateModel(templateDynamicObject);
    }

    /**
     * 获取模板数据模型
     */
    private ITemplateModel getTemplateModel(DynamicObject templateDynamicObject) {
        return TemplateHelper.parseTemplateModel(templateDynamicObject);
    }

    /**
     * Returns the members unchanged when the dimension has no relation. Otherwise it keeps those
     * whose number is among the related member numbers derived from the members already chosen. If
     * that related set is empty, it keeps only the non-leaf members. For example, members {A, B,
     * C} with related numbers {B} give {B}.
     */
    private Set<Member> mergeRelation(IModelCacheHelper modelCache, Long bizModelId, String dimNumber, Long periodId, Set<Member> members, Map<String, String> dimMemberNumberMap, Map<String, Set<String>> dimRelationMap, List<Long> dimRelationList) {
        if (dimRelationMap.isEmpty() || !dimRelationMap.containsKey(dimNumber)) {
            return members;
        }
        //依据当前维度成员编码获取关联维度成员编码
        Set<String> dimRelMemSet = DimensionRelationUtils
                .getRelationMemNum(modelCache, bizModelId, dimNumber, periodId, dimMemberNumberMap, dimRelationMap, dimRelationList);
        if (CollectionUtils.isNotEmpty(dimRelMemSet)) {
            return members
                    .stream()
                    .filter(e -> dimRelMemSet.contains(e.getNumber()))
                    .collect(Collectors.toSet());
        }
        return members
                .stream()
                .filter(e -> !e.isLeaf())
                .collect(Collectors.toSet());
    }
}
