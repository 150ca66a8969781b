package kd.epm.eb.common.cache.propertycache.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.entity.property.CustomProperty;

/**
 * 一个体系的成员自定义属性缓存
 */
public class MemberPropCache {

    private final Map<Long, CustomProperty> properties = new HashMap<>(16);

    /**
     * Loads the custom properties of the model from eb_customproperty.
     */
    public MemberPropCache(Long modelId) {
        for (DynamicObject prop : QueryServiceHelper.query("eb_customproperty", "id,number,name",
                new QFilter("model", "=", modelId).toArray())) {
            properties.put(prop.getLong("id"), new CustomProperty(prop.getLong("id"), prop.getString("number"), prop.getString("name")));
        }
    }

    /**
     * Null when the model has no property with the id.
     */
    public CustomProperty getProperty(Long propId) {
        return properties.get(propId);
    }
}
