/*
 * Reads custom properties of dimension members through the model cache and the member property
 * cache. For members, it queries the stored property value rows one member at a time and resolves
 * each value through the property cache. For dimensions, it takes all property values the cache
 * holds for that dimension. Both methods group values under their property in first-met order and
 * drop keys that end up with no property.
 */
package kd.epm.eb.business.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.dimension.property.PropertyMemObj;
import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.common.entity.property.CustomPropertyValue;

/**
 * 维度成员的自定义属性（成员取值：eb_memberpropertyvalue）
 */
public class DimensionPropertyServiceHelper {

    private static final DimensionPropertyServiceHelper INSTANCE = new DimensionPropertyServiceHelper();

    public static DimensionPropertyServiceHelper getInstance() {
        return INSTANCE;
    }

    /**
     * Private constructor; getInstance gives the only instance.
     */
    private DimensionPropertyServiceHelper() {
    }

    /**
     * 维度 dimNum 下各成员（按编码）取值的自定义属性：成员编码 → 属性（带其取到的属性值）；没有属性值的成员不在结果中
     */
    public Map<String, List<PropertyObj>> queryMembersCustomProperties(List<String> memNums, Long modelId, String dimNum) {
        // A HashMap, so the result keeps no order between member numbers.
        Map<String, List<PropertyObj>> result = new HashMap<>(memNums.size());
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        MemberPropCache propCache = MemberPropCacheService.getOrCreate(modelId);
        for (String memNum : memNums) {
            Member member = modelCache.getMember(dimNum, memNum);
            // Member numbers unknown to the model cache for this dimension are skipped without
            // error.
            if (member == null) {
                continue;
            }
            Map<Long, PropertyObj> props = new LinkedHashMap<>(4);
            // One query runs per member, so the cost grows with the number of member numbers
            // passed in.
            for (DynamicObject row : QueryServiceHelper.query("eb_memberpropertyvalue", "propertyvalue",
                    new QFilter("member", "=", member.getId()).toArray())) {
                CustomPropertyValue value = propCache.getPropertyValue(row.getLong("propertyvalue"));
                // Value ids the property cache cannot resolve, or whose property is missing, are
                // skipped.
                if (value == null || value.getProp() == null) {
                    continue;
                }
                // Values of the same property share one PropertyObj; values v1 and v2 of property
                // P and v3 of property Q give the member [P(v1, v2), Q(v3)].
                PropertyObj prop = props.computeIfAbsent(value.getProp().getId(),
                        id -> new PropertyObj(id, value.getProp().getNumber(), value.getProp().getName()));
                prop.getPropertyValueEntries().add(new PropertyMemObj(value.getId(), value.getNumber(), value.getName()));
            }
            if (!props.isEmpty()) {
                result.put(memNum, new ArrayList<>(props.values()));
            }
        }
        return result;
    }

    /**
     * 各维度（按编码）的自定义属性，带其属性值；没有属性的维度不在结果中
     */
    public Map<String, List<PropertyObj>> queryDimensionPropertysByNum(Long modelId, List<String> dimNums) {
        // A LinkedHashMap, so dimensions come out in the order of dimNums.
        Map<String, List<PropertyObj>> result = new LinkedHashMap<>(dimNums.size());
        MemberPropCache propCache = MemberPropCacheService.getOrCreate(modelId);
        for (String dimNum : dimNums) {
            Map<Long, PropertyObj> props = new LinkedHashMap<>(4);
            for (CustomPropertyValue value : propCache.getPropertyValues(dimNum).values()) {
                PropertyObj prop = props.computeIfAbsent(value.getProp().getId(),
                        id -> new PropertyObj(id, value.getProp().getNumber(), value.getProp().getName()));
                prop.getPropertyValueEntries().add(new PropertyMemObj(value.getId(), value.getNumber(), value.getName()));
            }
            if (!props.isEmpty()) {
                result.put(dimNum, new ArrayList<>(props.values()));
            }
        }
        return result;
    }
}
