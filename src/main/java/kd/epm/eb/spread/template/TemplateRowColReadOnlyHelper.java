/*
 * Handles the read-only and hidden member settings of dynamic templates, stored per template in
 * eb_dyntempl_readonlymems and held as serialized setting lists in the page cache. When templates
 * are copied, addRelatedDynReadOnlySet collects cloned settings keyed by the copy's number.
 * saveRelatedReadOnlyConfig must run after the copies are saved, so each clone can be pointed at
 * its new template id. During editing, settings are checked against the members of their partition
 * and stripped when a partition is removed. They are then expanded into partition → dimension →
 * member-number maps through the model and property caches.
 */
package kd.epm.eb.spread.template;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.template.MemberSettingTypeEnum;
import kd.epm.eb.common.f7.MemberCondition;
import kd.epm.eb.common.template.pojo.TemplateRowColReadOnlySettingPojo;

/**
 * 动态模板行列只读、隐藏设置（eb_dyntempl_readonlymems：template）
 */
public class TemplateRowColReadOnlyHelper {

    private static final String ENTITY = "eb_dyntempl_readonlymems";

    /**
     * 复制模板时，按复制后的模板编码收集来源模板的设置副本
     */
    public static void addRelatedDynReadOnlySet(Map<String, List<DynamicObject>> toSaveMap, DynamicObject sourceTemplate,
                                                DynamicObject cloneTemplate) {
        // All fields are loaded so each clone carries every value of its source row.
        DynamicObject[] settings = BusinessDataServiceHelper.load(ENTITY, "*",
                new QFilter[]{new QFilter("template", "=", sourceTemplate.getLong("id"))});
        for (DynamicObject setting : settings) {
            // Keyed by the copy's number because its id is not known until it is saved;
            // saveRelatedReadOnlyConfig matches on that same number.
            toSaveMap.computeIfAbsent(cloneTemplate.getString("number"), k -> new ArrayList<>())
                    .add((DynamicObject) OrmUtils.clone(setting, true, true));
        }
    }

    /**
     * 设置副本挂到按编码对应的已保存模板下并保存
     */
    public static void saveRelatedReadOnlyConfig(Object[] savedTemplates, Map<String, List<DynamicObject>> toSaveMap) {
        // A null save result or an empty map means there is nothing to write.
        if (savedTemplates == null || toSaveMap.isEmpty()) {
            return;
        }
        List<DynamicObject> toSave = new ArrayList<>(16);
        for (Object saved : savedTemplates) {
            DynamicObject template = (DynamicObject) saved;
            List<DynamicObject> settings = toSaveMap.get(template.getString("number"));
            if (settings != null) {
                // Rebinds each clone to the saved template's id. A saved template whose number has
                // no entry in the map is skipped.
                settings.forEach(setting -> setting.set("template", template.getLong("id")));
                toSave.addAll(settings);
            }
        }
        if (!toSave.isEmpty()) {
            // All matched settings are saved in one call; none are saved when no template matched.
            SaveServiceHelper.save(toSave.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 成员条件所含成员的编码：成员按其范围展开，属性值条件取具有该属性值的成员
     */
    public static List<String> getMemberNumberByScopeAndProp(Long modelId, String dimNumber, List<MemberCondition> conditions) {
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        // The LinkedHashSet drops members reached by several conditions and keeps the order in
        // which they were first met.
        Set<String> numbers = new LinkedHashSet<>(16);
        for (MemberCondition condition : conditions) {
            // A property condition names a property value. The members holding that value in the
            // condition's view are added, and a value not found in the cache adds nothing.
            if (condition.isProp()) {
                CustomPropertyValue value = MemberPropCacheService.getOrCreate(modelId).getPropertyValue(dimNumber,
                        condition.getNumber());
                if (value != null) {
                    MemberPropCacheService.getOrCreate(modelId).getMembersByPropValues(
                            modelCacheHelper.getDimension(dimNumber).getId(), condition.getViewIdLong(), value.getId())
                            .forEach(member -> numbers.add(member.getNumber()));
                }
            } else if (condition.getScope() == null) {
                // Without a scope only the member itself is included.
                numbers.add(condition.getNumber());
            } else {
                // The scope is mapped through RangeEnum to a range index, and every member the
                // cache returns for that range is added.
                modelCacheHelper.getMember(dimNumber, condition.getViewIdLong(), condition.getNumber(),
                        RangeEnum.getRangeByVal(condition.getScope()).getIndex())
                        .forEach(member -> numbers.add(member.getNumber()));
            }
        }
        return new ArrayList<>(numbers);
    }

    /**
     * 没有设置，或每条设置都不含成员
     */
    public static boolean checkIsEmpty(List<TemplateRowColReadOnlySettingPojo> pojos) {
        if (pojos == null) {
            return true;
        }
        for (TemplateRowColReadOnlySettingPojo pojo : pojos) {
            // A setting counts as non-empty when any of its dimensions lists at least one member.
            // For example, a setting with {Account: []} plus another with {Entity: [E1]} gives
            // false.
            if (pojo.getReadOnlyInfoMap() != null && pojo.getReadOnlyInfoMap().values().stream().anyMatch(list -> list != null && !list.isEmpty())) {
                return false;
            }
        }
        return true;
    }

    /**
     * 删除分区时，从页面缓存的设置中去掉该分区的设置
     */
    public static void clearPartReadOnlyCache(IPageCache pageCache, String partKey) {
        // Entries for the partition may sit in either cached map, so both are filtered in turn; a
        // key absent from the cache is skipped.
        for (String key : new String[]{"readonly_member_map", "member_setting_map"}) {
            String cached = pageCache.get(key);
            if (cached == null) {
                continue;
            }
            List<TemplateRowColReadOnlySettingPojo> pojos = SerializationUtils.deSerializeFromBase64(cached);
            // The cache is written back only when something was actually removed.
            if (pojos != null && pojos.removeIf(pojo -> partKey.equals(pojo.getPartNumber()))) {
                pageCache.put(key, SerializationUtils.serializeToBase64(pojos));
            }
        }
    }

    /**
     * 设置所引用的成员须仍在模板对应分区的该维成员中
     */
    public static void checkReadOnlyMemberQuote(List<TemplateRowColReadOnlySettingPojo> pojos,
                                                Map<String, Map<String, List<MemberCondition>>> partDimMemMap) {
        if (pojos == null) {
            return;
        }
        for (TemplateRowColReadOnlySettingPojo pojo : pojos) {
            if (pojo.getReadOnlyInfoMap() == null) {
                continue;
            }
            // A partition or dimension missing from the map counts as having no members, so any
            // member a setting references there fails the check.
            Map<String, List<MemberCondition>> partDims = partDimMemMap.getOrDefault(pojo.getPartNumber(), new HashMap<>());
            for (Map.Entry<String, List<MemberCondition>> entry : pojo.getReadOnlyInfoMap().entrySet()) {
                Set<String> quoted = new HashSet<>(16);
                partDims.getOrDefault(entry.getKey(), new ArrayList<>()).forEach(condition -> quoted.add(condition.getNumber()));
                for (MemberCondition condition : entry.getValue()) {
                    // Members are compared by number only, and the first one not found stops the
                    // save. For example, a setting with Entity [E1, E2] against partition members
                    // [E1] throws for E2.
                    if (!quoted.contains(condition.getNumber())) {
                        throw new KDBizException(ResManager.loadResFormat("成员设置中的成员“%1”不在模板范围内，请修改后保存。",
                                "TemplateRowColReadOnlyHelper_0", "epm-eb-formplugin", condition.getNumber()));
                    }
                }
            }
        }
    }

    /**
     * 分区 → 各条设置（维度 → 展开后的成员编码）
     */
    public static Map<String, List<Map<String, Set<String>>>> getRowColReadOnlySettingMap(IModelCacheHelper modelCacheHelper,
            List<TemplateRowColReadOnlySettingPojo> pojos, MemberSettingTypeEnum settingType) {
        Map<String, List<Map<String, Set<String>>>> result = new LinkedHashMap<>(16);
        for (TemplateRowColReadOnlySettingPojo pojo : pojos) {
            // A setting without a type is treated as read-only.
            MemberSettingTypeEnum type = pojo.getSettingType() == null ? MemberSettingTypeEnum.READONLY : pojo.getSettingType();
            if (type != settingType || pojo.getReadOnlyInfoMap() == null) {
                continue;
            }
            Map<String, Set<String>> dimMembers = new LinkedHashMap<>(8);
            // Each dimension's conditions are expanded with the setting's own model id.
            pojo.getReadOnlyInfoMap().forEach((dimNumber, conditions) -> dimMembers.put(dimNumber,
                    new LinkedHashSet<>(getMemberNumberByScopeAndProp(pojo.getModelId(), dimNumber, conditions))));
            // Several settings for one partition stay as separate maps, in input order.
            result.computeIfAbsent(pojo.getPartNumber(), k -> new ArrayList<>()).add(dimMembers);
        }
        return result;
    }

    public static Map<String, List<Map<String, Set<String>>>> getRowColHiddenSettingMap(IModelCacheHelper modelCacheHelper,
            List<TemplateRowColReadOnlySettingPojo> pojos) {
        // Runs the same expansion, keeping only hidden settings.
        return getRowColReadOnlySettingMap(modelCacheHelper, pojos, MemberSettingTypeEnum.HIDDEN);
    }
}
