/*
 * Answers report preparation questions from the template-to-organization assignments of a scheme.
 * It reads t_eb_templateorg to find which organizations a scheme assigns and over which ranges.
 * canAddReportProcess combines that range with the user's template permissions, expanding each
 * range through the model cache at most once per shared cache. getCurrentEntityAllReportProcess
 * then loads an organization's reports, limited to the scheme's templates unless the caller gives
 * its own.
 */
package kd.epm.eb.formplugin.reportscheme.helper;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessServiceImpl;
import kd.epm.eb.common.templateperm.TemplateUserQueryResult;

/**
 * 报表准备情况：报表方案分配给组织的模板（t_eb_templateorg：方案、模板、组织、范围）
 */
public class ReportPreparationListHelper {

    /**
     * A single instance per helper, exposed so callers can read the same range map this helper
     * uses.
     */
    private final TemplateEntityPermHelper templateEntityPermHelper = new TemplateEntityPermHelper();

    public TemplateEntityPermHelper getTemplateEntityPermHelper() {
        return templateEntityPermHelper;
    }

    /**
     * 方案中各模板分配的组织及其范围：模板 id → [{entity, range}]
     */
    public static class TemplateEntityPermHelper {
        public Map<Long, Set<Map<String, Object>>> getTemplateEntityRangeMap(Long schemeId) {
            Map<Long, Set<Map<String, Object>>> result = new HashMap<>(16);
            try (DataSet ds = DB.queryDataSet("getTemplateEntityRangeMap", DBRoute.of("epm"),
                    "select ftemplateid, forgid, frange from t_eb_templateorg where fschemeid = ?", new Object[]{schemeId})) {
                for (Row row : ds) {
                    Map<String, Object> range = new HashMap<>(4);
                    range.put("entity", row.getLong("forgid"));
                    range.put("range", row.getInteger("frange"));
                    result.computeIfAbsent(row.getLong("ftemplateid"), k -> new HashSet<>(16)).add(range);
                }
            }
            return result;
        }
    }

    /**
     * 报表的组织在模板分配的组织范围内，且当前用户有该模板在该组织的权限
     */
    public boolean canAddReportProcess(Map<Long, Set<Map<String, Object>>> templateEntityRangeMap, Long templateId, Long entityId,
                                       IModelCacheHelper modelCacheHelper, Long entityViewId, Map<String, Set<Long>> entityRangeCache,
                                       TemplateUserQueryResult userTemplatePermDetails) {
        // A template with no assignment in the scheme never qualifies.
        Set<Map<String, Object>> ranges = templateEntityRangeMap.get(templateId);
        if (ranges == null) {
            return false;
        }
        boolean inRange = false;
        for (Map<String, Object> range : ranges) {
            Long rangeEntityId = (Long) range.get("entity");
            Integer rangeType = (Integer) range.get("range");
            // The caller owns entityRangeCache and keys it "orgId_range", e.g. org 100 with range
            // 2 gives "100_2". Reusing the map across calls expands each range only once.
            Set<Long> ids = entityRangeCache.computeIfAbsent(rangeEntityId + "_" + rangeType,
                    k -> getRangeEntityIds(modelCacheHelper, entityViewId, rangeEntityId, rangeType));
            if (ids.contains(entityId)) {
                inRange = true;
                break;
            }
        }
        if (!inRange) {
            return false;
        }
        // Without permission details, or with full permission, being inside the range is enough.
        if (userTemplatePermDetails == null || userTemplatePermDetails.isHasAllPerm()) {
            return true;
        }
        Map<Long, Set<Long>> templateEntityMap = userTemplatePermDetails.getTemplateEntityMap();
        // Otherwise the user needs an explicit grant of this template for this exact organization.
        return templateEntityMap != null && templateEntityMap.get(templateId) != null
                && templateEntityMap.get(templateId).contains(entityId);
    }

    private static Set<Long> getRangeEntityIds(IModelCacheHelper modelCacheHelper, Long entityViewId, Long entityId, Integer range) {
        // Looks the organization up by id in the given view; if it is not there, the range is
        // empty and nothing matches.
        Member member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), entityViewId, entityId);
        if (member == null) {
            return Collections.emptySet();
        }
        Set<Long> ids = new HashSet<>(16);
        // A null range is treated as 0; the members the cache returns for that number and range
        // form the set of ids.
        for (Member m : modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), entityViewId, member.getNumber(), range == null ? 0 : range)) {
            ids.add(m.getId());
        }
        return ids;
    }

    /**
     * 方案分配的全部组织
     */
    public Set<Long> getEntityTreeIdSet(Long modelId, Long schemeId, Long dataSetId, Long entityViewId) {
        Set<Long> ids = new HashSet<>(16);
        try (DataSet ds = DB.queryDataSet("getEntityTreeIdSet", DBRoute.of("epm"),
                "select distinct forgid from t_eb_templateorg where fschemeid = ?", new Object[]{schemeId})) {
            for (Row row : ds) {
                ids.add(row.getLong("forgid"));
            }
        }
        return ids;
    }

    /**
     * 组织在方案内的全部报表，可限定模板
     */
    public List<ReportProcess> getCurrentEntityAllReportProcess(Long modelId, Long periodId, Long dataTypeId, Long versionId,
                                                                IModelCacheHelper modelCacheHelper, Long entityViewId, Long schemeId,
                                                                Long entityId, Set<Long> templateIds) {
        Set<Long> limitTemplateIds = templateIds;
        // A null template set means every template assigned in the scheme; a scheme without
        // assignments returns an empty list without querying reports. A non-null empty set is
        // passed on unchanged.
        if (limitTemplateIds == null) {
            limitTemplateIds = templateEntityPermHelper.getTemplateEntityRangeMap(schemeId).keySet();
            if (limitTemplateIds.isEmpty()) {
                return Collections.emptyList();
            }
        }
        return ReportProcessServiceImpl.getInstance().getReportProcessList(modelId, periodId, dataTypeId, versionId,
                Collections.singleton(entityId), limitTemplateIds);
    }
}
