package kd.epm.eb.spread.template;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.f7.MemberCondition;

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
        DynamicObject[] settings = BusinessDataServiceHelper.load(ENTITY, "*",
                new QFilter[]{new QFilter("template", "=", sourceTemplate.getLong("id"))});
        for (DynamicObject setting : settings) {
            toSaveMap.computeIfAbsent(cloneTemplate.getString("number"), k -> new ArrayList<>())
                    .add((DynamicObject) OrmUtils.clone(setting, true, true));
        }
    }

    /**
     * 设置副本挂到按编码对应的已保存模板下并保存
     */
    public static void saveRelatedReadOnlyConfig(Object[] savedTemplates, Map<String, List<DynamicObject>> toSaveMap) {
        if (savedTemplates == null || toSaveMap.isEmpty()) {
            return;
        }
        List<DynamicObject> toSave = new ArrayList<>(16);
        for (Object saved : savedTemplates) {
            DynamicObject template = (DynamicObject) saved;
            List<DynamicObject> settings = toSaveMap.get(template.getString("number"));
            if (settings != null) {
                settings.forEach(setting -> setting.set("template", template.getLong("id")));
                toSave.addAll(settings);
            }
        }
        if (!toSave.isEmpty()) {
            SaveServiceHelper.save(toSave.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 成员条件所含成员的编码：成员按其范围展开，属性值条件取具有该属性值的成员
     */
    public static List<String> getMemberNumberByScopeAndProp(Long modelId, String dimNumber, List<MemberCondition> conditions) {
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        Set<String> numbers = new LinkedHashSet<>(16);
        for (MemberCondition condition : conditions) {
            if (condition.isProp()) {
                CustomPropertyValue value = MemberPropCacheService.getOrCreate(modelId).getPropertyValue(dimNumber,
                        condition.getNumber());
                if (value != null) {
                    MemberPropCacheService.getOrCreate(modelId).getMembersByPropValues(
                            modelCacheHelper.getDimension(dimNumber).getId(), condition.getViewIdLong(), value.getId())
                            .forEach(member -> numbers.add(member.getNumber()));
                }
            } else if (condition.getScope() == null) {
                numbers.add(condition.getNumber());
            } else {
                modelCacheHelper.getMember(dimNumber, condition.getViewIdLong(), condition.getNumber(),
                        RangeEnum.getRangeByVal(condition.getScope()).getIndex())
                        .forEach(member -> numbers.add(member.getNumber()));
            }
        }
        return new ArrayList<>(numbers);
    }
}
