/*
 * Loads a model's custom properties and their values once, keyed by id, and answers lookups by id,
 * by dimension or by value number. Each cached value links to its property, and the property
 * carries its dimension id. Dimension filters therefore compare against the Dimension that
 * ModelCacheContext returns for the same model. Some lookups skip the maps and query the database
 * directly, and member lookups resolve member ids through the model cache within a view.
 */
package kd.epm.eb.common.cache.propertycache.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.entity.property.CustomProperty;
import kd.epm.eb.common.entity.property.CustomPropertyValue;

/**
 * 一个体系的成员自定义属性缓存
 */
public class MemberPropCache {

    private final Long modelId;

    /**
     * Custom properties of the model, keyed by property id; only the constructor fills this map.
     */
    private final Map<Long, CustomProperty> properties = new HashMap<>(16);

    /**
     * Values of the loaded properties, keyed by value id. Each value is linked to its
     * CustomProperty.
     */
    private final Map<Long, CustomPropertyValue> propertyValues = new HashMap<>(16);

    /**
     * Loads the custom properties of the model from eb_customproperty.
     */
    public MemberPropCache(Long modelId) {
        this.modelId = modelId;
        // The two queries must run in this order, because the property ids loaded first form the
        // IN filter of the value query. A repeated id overwrites the earlier entry.
        for (DynamicObject prop : QueryServiceHelper.query("eb_customproperty", "id,number,name,dimension",
                new QFilter("model", "=", modelId).toArray())) {
            CustomProperty property = new CustomProperty(prop.getLong("id"), prop.getString("number"), prop.getString("name"));
            property.setDimId(prop.getLong("dimension"));
            properties.put(prop.getLong("id"), property);
        }
        for (DynamicObject value : QueryServiceHelper.query("eb_custompropertyvalue", "id,number,name,property",
                new QFilter("property", "in", properties.keySet()).toArray())) {
            CustomPropertyValue propertyValue = new CustomPropertyValue(value.getLong("id"), value.getString("number"), value.getString("name"));
            propertyValue.setProp(properties.get(value.getLong("property")));
            propertyValues.put(value.getLong("id"), propertyValue);
        }
    }

    /**
     * Null when the model has no property with the id.
     */
    public CustomProperty getProperty(Long propId) {
        return properties.get(propId);
    }

    /**
     * Null when no property of the model has a value with the id.
     */
    public CustomPropertyValue getPropertyValue(Long propValueId) {
        return propertyValues.get(propValueId);
    }

    /**
     * The value with the id, when it belongs to a custom property of the dimension; null otherwise.
     */
    public CustomPropertyValue getPropertyValue(String dimNumber, Long propValueId) {
        CustomPropertyValue value = propertyValues.get(propValueId);
        Dimension dimension = ModelCacheContext.getOrCreate(modelId).getDimension(dimNumber);
        // Returns null when the value is not cached, when the model does not know the dimension
        // number, or when the value has no property.
        if (value == null || dimension == null || value.getProp() == null) {
            return null;
        }
        // The property-to-dimension link is checked in the database rather than against the cached
        // dimId, so every call that gets this far runs one exists query.
        return QueryServiceHelper.exists("eb_customproperty", new QFilter[]{new QFilter("id", "=", value.getProp().getId()),
                new QFilter("dimension", "=", dimension.getId())}) ? value : null;
    }

    /**
     * The cached value with the number among the properties of the dimension; null when there is none.
     */
    public static CustomPropertyValue getCustomPropertyValue(MemberPropCache cache, String dimNumber, String valueNumber) {
        Dimension dimension = ModelCacheContext.getOrCreate(cache.modelId).getDimension(dimNumber);
        // Scans all cached values one by one, and a null dimension never matches. If several
        // values of the dimension share the number, the first one in HashMap iteration order is
        // returned, so which one wins is not defined.
        for (CustomPropertyValue value : cache.propertyValues.values()) {
            if (dimension != null && value.getProp() != null && dimension.getId().equals(value.getProp().getDimId())
                    && value.getNumber().equals(valueNumber)) {
                return value;
            }
        }
        return null;
    }

    /**
     * The members that hold the cached property value, as the view shows them; none for a null value.
     */
    public static List<Member> getMembersByPropValues(IModelCacheHelper modelCache, MemberPropCache cache, Long viewId, CustomPropertyValue value) {
        // Returns a new empty list when there is no value, or when the value has no property to
        // give a dimension id.
        if (value == null || value.getProp() == null) {
            return new ArrayList<>(0);
        }
        // Delegates with the dimension id taken from the value's property.
        return cache.getMembersByPropValues(value.getProp().getDimId(), viewId, value.getId());
    }

    /**
     * The members of the dimension that hold the property value (eb_memberpropertyvalue: member,
     * propertyvalue), as the view shows them.
     */
    public List<Member> getMembersByPropValues(Long dimensionId, Long viewId, Long propValueId) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Dimension dimension = modelCache.getDimension(dimensionId);
        List<Member> members = new ArrayList<>(16);
        // For a dimension id the model does not know, the empty list is returned without any
        // query.
        if (dimension == null) {
            return members;
        }
        for (DynamicObject row : QueryServiceHelper.query("eb_memberpropertyvalue", "member",
                new QFilter("propertyvalue", "=", propValueId).toArray())) {
            // Each member id is resolved under the given view. Ids for which getMember returns
            // null are skipped, so the list can be shorter than the rows the query returns.
            Member member = modelCache.getMember(dimension.getNumber(), viewId, row.getLong("member"));
            if (member != null) {
                members.add(member);
            }
        }
        return members;
    }

    /**
     * The value with the number of a custom property of the dimension; null when there is none.
     */
    public CustomPropertyValue getPropertyValue(String dimNumber, String valueNumber) {
        Dimension dimension = ModelCacheContext.getOrCreate(modelId).getDimension(dimNumber);
        if (dimension == null) {
            return null;
        }
        // Reads from the database instead of the cache. The returned value has no property set,
        // unlike the cached values.
        DynamicObject value = QueryServiceHelper.queryOne("eb_custompropertyvalue", "id,number,name", new QFilter[]{
                new QFilter("number", "=", valueNumber), new QFilter("property.dimension", "=", dimension.getId())});
        return value == null ? null : new CustomPropertyValue(value.getLong("id"), value.getString("number"), value.getString("name"));
    }

    /**
     * The values with these ids that belong to a property of the model.
     */
    public List<CustomPropertyValue> getPropertyValue(Set<Long> propValueIds) {
        // Keeps the iteration order of the given set and drops ids that are not cached. A null set
        // throws NullPointerException at size().
        List<CustomPropertyValue> values = new ArrayList<>(propValueIds.size());
        for (Long id : propValueIds) {
            if (propertyValues.containsKey(id)) {
                values.add(propertyValues.get(id));
            }
        }
        return values;
    }

    /**
     * The values of the custom properties of the dimension, by value id.
     */
    public Map<Long, CustomPropertyValue> getPropertyValues(String dimNumber) {
        Map<Long, CustomPropertyValue> values = new HashMap<>(16);
        Dimension dimension = ModelCacheContext.getOrCreate(modelId).getDimension(dimNumber);
        if (dimension == null) {
            return values;
        }
        // Keeps only values whose property belongs to the dimension. The result is a new map, so a
        // caller can change it without touching the cache.
        propertyValues.forEach((id, value) -> {
            if (value.getProp() != null && dimension.getId().equals(value.getProp().getDimId())) {
                values.put(id, value);
            }
        });
        return values;
    }
}
