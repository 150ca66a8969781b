package kd.epm.eb.formplugin.template.dimpanel.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IPageCache;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.spread.template.headerarea.IHeaderInfo;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Cache and maintenance of unified dimension & property display order.
 *
 * <p>Dimensions and properties share a single order list per row/col area.
 *
 * <p>Cache structure (order lists, real dim num + prop num, no prefix):
 * <ul>
 *   <li>{@code row_dim_prop_order} → ["CategoryN401", "Metric", "Account", "InnerMaterial", ...]</li>
 *   <li>{@code col_dim_prop_order} → ["BudgetPeriod", "LRExtendfield026", ...]</li>
 * </ul>
 * Reuses the {@code CacheDimPropertySelected} cache for property metadata.
 *
 * <p>updateBothOrders is a private template method: traverses row/col, reads old order,
 * applies mutation function, writes back cache.
 */
public class DimPropOrderCache {

    private DimPropOrderCache() {
    }

    // ==================== Public API ====================

    /**
     * Save order list (after drag-and-drop sorting).
     */
    public static void saveOrder(IPageCache pageCache, boolean isRow, List<String> newOrder) {
        // Replaces the whole stored list with newOrder as given. Nothing is deduplicated or merged
        // with the previous order.
        String key = orderKey(isRow);
        pageCache.put(key, SerializationUtils.toJsonString(newOrder));
    }

    /**
     * Remove a dimension or property from order.
     *
     * <p>Traverses both row and col order lists, removes matching items from both.
     *
     * @param pageCache   cache
     * @param propNumber  dimension number or property number to remove
     */
    public static void removeProp(IPageCache pageCache, String propNumber) {
        // List.remove(Object) drops only the first occurrence in each list. An area with no stored
        // list is skipped, so no list is ever created here.
        updateBothOrders(pageCache, order -> order.remove(propNumber));
    }

    /**
     * Sync order list after tree-select property changes: add new properties after their corresponding dimensions, clean up removed ones.
     *
     * @param pageCache      cache
     * @param oldPropList    old property list (before tree change)
     * @param newPropList    new property list (after tree change)
     */
    public static void syncProps(IPageCache pageCache,
                                 List<Map<String, String>> oldPropList,
                                 List<Map<String, String>> newPropList) {
        // Compare old and new property lists
        Set<String> oldNums = propNumbers(oldPropList);
        // Old and new lists are compared by "number" only. A property already in oldNums is never
        // re-inserted, even if its "dimnum" changed.
        Set<String> newNums = propNumbers(newPropList);
        List<Map<String, String>> added = new ArrayList<>();
        for (Map<String, String> prop : newPropList) {
            if (!oldNums.contains(prop.get("number"))) {
                added.add(prop);
            }
        }
        Set<String> removed = new HashSet<>();
        for (String num : oldNums) {
            if (!newNums.contains(num)) {
                removed.add(num);
            }
        }

        // Traverse both row/col order lists
        for (boolean isRow : new boolean[]{true, false}) {
            String key = orderKey(isRow);
            List<String> order = readOrder(pageCache, key);
            if (order.isEmpty()) {
                continue;
            }
            boolean changed = false;

            // Clean up removed properties
            if (order.removeIf(removed::contains)) {
                changed = true;
            }

            // Add new properties after their corresponding dimensions
            for (Map<String, String> prop : added) {
                String dimNum = prop.get("dimnum");
                // A new property is placed only in the area whose list holds its dimension. The
                // append-at-end branch of insertPropAfterDim is therefore never reached from here.
                if (order.contains(dimNum)) {
                    insertPropAfterDim(order, prop.get("number"), dimNum);
                    changed = true;
                }
            }

            // The cache is written only when the list actually changed.
            if (changed) {
                pageCache.put(key, SerializationUtils.toJsonString(order));
            }
        }
    }

    /**
     * Remove dimension: remove dimension + its properties from the row or col order list.
     *
     * <p>Also removes related properties from {@code CacheDimPropertySelected}.
     *
     * @param pageCache cache
     * @param isRow     whether from row or col area
     * @param dimNum    dimension number
     */
    public static void removeDimAndItsProps(IPageCache pageCache, boolean isRow, String dimNum) {
        // 1. Clean up properties of this dimension from property cache
        String json = pageCache.get("CacheDimPropertySelected");
        // Stays empty when the property cache is absent. In that case only the dimension itself is
        // removed from the order below.
        Set<String> dimPropNums = new HashSet<>();
        if (StringUtils.isNotEmpty(json)) {
            @SuppressWarnings("unchecked")
            List<Map<String, String>> propList =
                    SerializationUtils.fromJsonString(json, List.class);
            // A stored JSON null ends the method here, before the order list is touched.
            if (propList == null) {
                return;
            }
            for (Map<String, String> prop : propList) {
                if (dimNum.equals(prop.get("dimnum"))) {
                    dimPropNums.add(prop.get("number"));
                }
            }
            if (!dimPropNums.isEmpty()) {
                propList.removeIf(prop -> dimPropNums.contains(prop.get("number")));
                // The key is removed instead of storing an empty list.
                if (propList.isEmpty()) {
                    pageCache.remove("CacheDimPropertySelected");
                } else {
                    pageCache.put("CacheDimPropertySelected",
                            SerializationUtils.toJsonString(propList));
                }
            }
        }

        // 2. Clean up related order from only the corresponding row/col order list
        String key = orderKey(isRow);
        // Only this area's list is changed. If the same property numbers sit in the other area's
        // list, they stay there.
        List<String> order = readOrder(pageCache, key);
        if (order.isEmpty()) {
            return;
        }
        // Removes the first occurrence of the dimension only.
        order.remove(dimNum);
        order.removeIf(dimPropNums::contains);
        pageCache.put(key, SerializationUtils.toJsonString(order));
    }

    /**
     * Lazily initialize order list from template headers.
     *
     * <p>Only initializes when the corresponding list does not exist in cache.
     *
     * @param pageCache    cache
     * @param isRow        whether row area initialization
     * @param headers      all dimension headers in row or col area of template
     */
    public static void initFromHeaders(IPageCache pageCache, boolean isRow,
                                       List<IHeaderInfo> headers) {
        // Lazy initialisation: an order that already exists is never overwritten by the template
        // headers.
        if (CollectionUtils.isEmpty(headers)) {
            return;
        }
        // Only initialize when the corresponding list does not exist
        List<String> existing = getOrder(pageCache, isRow);
        if (!existing.isEmpty()) {
            return;
        }
        List<String> order = new ArrayList<>(headers.size());
        for (IHeaderInfo header : headers) {
            // Headers without a number are skipped. If every header is skipped, nothing is saved
            // and a later call will try again.
            if (header.getNumber() != null) {
                order.add(header.getNumber());
            }
        }
        if (!order.isEmpty()) {
            saveOrder(pageCache, isRow, order);
        }
    }

    /**
     * Read row/col order list.
     */
    @SuppressWarnings("unchecked")
    public static List<String> getOrder(IPageCache pageCache, boolean isRow) {
        String val = pageCache.get(orderKey(isRow));
        if (StringUtils.isEmpty(val)) {
            return new ArrayList<>();
        }
        // Unlike readOrder, this result is not wrapped in a new ArrayList and a stored JSON null
        // is not replaced.
        return (List<String>) SerializationUtils.fromJsonString(val, List.class);
    }

    // ==================== Internal helpers ====================

    private static String orderKey(boolean isRow) {
        return isRow ? "row_dim_prop_order" : "col_dim_prop_order";
    }

    @SuppressWarnings("unchecked")
    private static List<String> readOrder(IPageCache pageCache, String key) {
        String val = pageCache.get(key);
        if (StringUtils.isEmpty(val)) {
            return new ArrayList<>();
        }
        List<String> list = (List<String>) SerializationUtils.fromJsonString(val, List.class);
        // Always returns a new mutable list and never null, so callers can safely use removeIf,
        // add and remove on it.
        return list != null ? new ArrayList<>(list) : new ArrayList<>();
    }

    /**
     * Operate on both row/col order lists: read old order -> apply mutation function -> write back cache.
     *
     * <p>If a single list does not exist (still empty after reading), skip that area.
     */
    private static void updateBothOrders(IPageCache pageCache, Consumer<List<String>> updater) {
        for (boolean isRow : new boolean[]{true, false}) {
            String key = orderKey(isRow);
            List<String> order = readOrder(pageCache, key);
            // An absent or empty list is not passed to the updater and not written back.
            if (!order.isEmpty()) {
                updater.accept(order);
                pageCache.put(key, SerializationUtils.toJsonString(order));
            }
        }
    }

    /**
     * Insert property after dimension.
     * If property already exists in order list, skip.
     * If dimension not found, append to end.
     */
    private static void insertPropAfterDim(List<String> order, String propNum, String dimNum) {
        // An existing entry is left where it is, so repeated syncs do not add duplicates.
        if (order.contains(propNum)) {
            return;
        }
        int insertPos = -1;
        // The loop keeps the last match, so with a duplicated dimension the property goes after
        // its final occurrence. The new property always lands right after the dimension, ahead of
        // earlier ones. For example, ["Account","P1","Metric"] plus P2 for Account gives
        // ["Account","P2","P1","Metric"].
        for (int i = 0; i < order.size(); i++) {
            String num = order.get(i);
            if (num.equals(dimNum)) {
                insertPos = i;
            }
        }
        if (insertPos >= 0) {
            order.add(insertPos + 1, propNum);
        } else {
            order.add(propNum);
        }
    }

    /** Extract set of property numbers from property list */
    private static Set<String> propNumbers(List<Map<String, String>> propList) {
        Set<String> nums = new HashSet<>();
        if (propList != null) {
            for (Map<String, String> prop : propList) {
                // Entries with no "number" are ignored.
                String num = prop.get("number");
                if (num != null) {
                    nums.add(num);
                }
            }
        }
        return nums;
    }
}
