/*
 * Stateless singleton that answers which integration schemes reference given member mappings, and
 * which EB views those mappings use. Both scheme queries share loadSchemesUsing, which filters by
 * model and by mapping ids in the entry. A scheme matches when any one of its rows matches, so
 * each method re-checks every row's mapping id. The view lookup loads the mappings for each
 * dimension and reads the view from the EB side setting JSON.
 */
package kd.epm.eb.business.dataintegration.service;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.dataintegration.DataIntegrationType;
import kd.epm.eb.common.utils.IDUtils;

/**
 * 数据集成方案（eb_integration，分录 dimmappingentry：dimmapping 维度成员映射、sourcefield 业务字段）与
 * 维度成员映射（eb_integration_map）之间的查询
 */
public class DataIntegrationQueryService {

    private static final DataIntegrationQueryService INSTANCE = new DataIntegrationQueryService();

    private DataIntegrationQueryService() {
    }

    public static DataIntegrationQueryService getInstance() {
        return INSTANCE;
    }

    /**
     * Returns whole schemes with all of their entry rows, not only the rows that matched.
     */
    private DynamicObject[] loadSchemesUsing(Long modelId, Collection<Long> mappingIds) {
        return BusinessDataServiceHelper.load("eb_integration", "id,dimmappingentry.dimmapping,dimmappingentry.sourcefield",
                new QFilter[]{new QFilter("modelid", "=", modelId), new QFilter("dimmappingentry.dimmapping", "in", mappingIds)});
    }

    /**
     * 映射id到引用它的集成方案id
     */
    public Map<Long, Set<Long>> getDimMappingRelInterScheme(Long modelId, Collection<Long> mappingIds) {
        Map<Long, Set<Long>> result = new HashMap<>(16);
        for (DynamicObject scheme : loadSchemesUsing(modelId, mappingIds)) {
            for (DynamicObject row : scheme.getDynamicObjectCollection("dimmappingentry")) {
                // The entry value may come back as a loaded object or as a raw id, so both are
                // normalized to a Long before the comparison.
                Long mappingId = IDUtils.toLong(row.get("dimmapping") instanceof DynamicObject
                        ? ((DynamicObject) row.get("dimmapping")).getPkValue() : row.get("dimmapping"));
                // Needed because other rows of a matching scheme may point at mappings that were
                // not requested.
                if (mappingIds.contains(mappingId)) {
                    result.computeIfAbsent(mappingId, key -> new HashSet<>(4)).add(scheme.getLong("id"));
                }
            }
        }
        return result;
    }

    /**
     * 引用该映射的采集方案id到方案中配置的业务字段
     */
    public Map<Long, Set<String>> getCusDimMappingRelInterSchemeSourceField(Long modelId, Long mappingId) {
        Map<Long, Set<String>> result = new HashMap<>(16);
        for (DynamicObject scheme : loadSchemesUsing(modelId, java.util.Collections.singleton(mappingId))) {
            // Created before the row loop, so a matching scheme whose rows all lack a business
            // field still appears, with an empty set.
            Set<String> fields = result.computeIfAbsent(scheme.getLong("id"), key -> new HashSet<>(4));
            for (DynamicObject row : scheme.getDynamicObjectCollection("dimmappingentry")) {
                String field = row.getString("sourcefield");
                Long rowMappingId = IDUtils.toLong(row.get("dimmapping") instanceof DynamicObject
                        ? ((DynamicObject) row.get("dimmapping")).getPkValue() : row.get("dimmapping"));
                // Skips blank fields and rows that point at other mappings. equals is called on
                // the row id only after its null check.
                if (field != null && !field.isEmpty() && rowMappingId != null && rowMappingId.equals(mappingId)) {
                    fields.add(field);
                }
            }
        }
        return result;
    }

    /**
     * 维度编码到其映射所用的EB视图（映射EB一侧设置中的 view）
     */
    public Map<String, Set<Long>> getDimMappingView(Map<String, Set<Long>> dimToMappingIds, IModelCacheHelper cacheHelper) {
        Map<String, Set<Long>> result = new HashMap<>(16);
        dimToMappingIds.forEach((dimNumber, mappingIds) -> {
            Set<Long> views = new HashSet<>(4);
            // One load per dimension, so a mapping id listed under two dimensions is loaded twice.
            for (DynamicObject mapping : BusinessDataServiceHelper.load("eb_integration_map", "id,type,sourcesysinfo,targetsysinfo",
                    new QFilter[]{new QFilter("id", "in", mappingIds)})) {
                // For input mappings EB is the target side, otherwise it is the source side. So a
                // mapping whose type equals INPUT's value reads targetsysinfo, and every other
                // type reads sourcesysinfo.
                boolean isInput = DataIntegrationType.INPUT.getVal().equals(mapping.getString("type"));
                String ebSetting = mapping.getString(isInput ? "targetsysinfo" : "sourcesysinfo");
                // A missing setting or a missing view key is skipped, so a dimension may map to an
                // empty set.
                Long view = ebSetting == null ? null : JSONObject.parseObject(ebSetting).getLong("view");
                if (view != null) {
                    views.add(view);
                }
            }
            result.put(dimNumber, views);
        });
        return result;
    }
}
