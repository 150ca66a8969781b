/*
 * Locates a dimension and its attribute headers in a row or column header list, checks that chosen
 * attributes still exist in the model's property cache, and counts how many extra header slots
 * attribute display needs. Property headers are told apart from dimension headers by their type.
 * They are tied to their dimension by the header's dimension number, while a dimension header is
 * matched by its own number.
 */
package kd.epm.eb.spread.utils;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.spread.template.headerarea.IHeaderInfo;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;

/**
 * 行区或列区表头中维度及其属性的位置
 */
public class DimPropertyHelper {

    private DimPropertyHelper() {
    }

    /**
     * 是否为维度属性单元格：表头中写了属性编码（propertynumber）的单元格
     */
    public static boolean checkPropertyCell(ECell cell) {
        return cell != null && cell.getUserObject("propertynumber") != null;
    }

    /**
     * 维度 dimNumber 在表头中的位置（没有时为 -1）；其属性的位置（属性编码 → 位置）放入 propPos
     */
    public static int getDimAndPropPos(List<IHeaderInfo> headers, String dimNumber, Map<String, Integer> propPos) {
        // Scans every header without stopping early, so all properties of the dimension are
        // collected and, if the dimension appears twice, the last position wins. Example: headers
        // [Entity, Account, p1 of Account] for Account return 1 and put p1 → 2.
        int dimPos = -1;
        // A null header list returns -1 and leaves propPos untouched.
        if (headers == null) {
            return dimPos;
        }
        for (int i = 0; i < headers.size(); i++) {
            IHeaderInfo header = headers.get(i);
            if (IHeaderInfo.TYPE_PROPERTY.equals(header.getType())) {
                if (dimNumber.equals(header.getDimNumber())) {
                    propPos.put(header.getNumber(), i);
                }
            } else if (dimNumber.equals(header.getNumber())) {
                dimPos = i;
            }
        }
        return dimPos;
    }

    /**
     * 选中的属性（按 id）须仍存在
     */
    public static void checkPropertyIsExist(Long modelId, List<Map<String, String>> f7items) {
        MemberPropCache propCache = MemberPropCacheService.getOrCreate(modelId);
        for (Map<String, String> item : f7items) {
            // Stops at the first missing property, and the message shows that item's name.
            if (propCache.getProperty(IDUtils.toLong(item.get("id"))) == null) {
                throw new KDBizException(ResManager.loadResFormat("属性“%1”已不存在，请重新选择。", "DimPropertyHelper_0",
                        "epm-eb-formplugin", item.get("name")));
            }
        }
    }

    /**
     * 这些维度在表头上要多占的行（列）数：各维度要显示的属性个数之和
     */
    public static int getPropertyCount(Map<String, List<PropertyObj>> propertyMap, List<String> dimNumbers) {
        int count = 0;
        for (String dimNumber : dimNumbers) {
            // Dimensions without an entry add 0. For example, Entity with 2 properties and Account
            // with none give 2.
            List<PropertyObj> properties = propertyMap.get(dimNumber);
            count += properties == null ? 0 : properties.size();
        }
        return count;
    }
}
