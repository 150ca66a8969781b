package kd.epm.eb.spread.template;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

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
}
