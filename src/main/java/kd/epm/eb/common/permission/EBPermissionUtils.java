/*
 * Loads every eb_permitem row into a nested map keyed first by source form and then by operation,
 * and wraps it in PermItem. One shared instance is exposed, but each getPermItem call queries
 * again and builds a new map.
 */
package kd.epm.eb.common.permission;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 表单操作对应的功能权限项（eb_permitem：source 表单、operation 操作、permitem 为 “实体@应用@权限项”）
 */
public class EBPermissionUtils {

    private static final EBPermissionUtils INSTANCE = new EBPermissionUtils();

    public static EBPermissionUtils getInstance() {
        return INSTANCE;
    }

    public PermItem getPermItem() {
        Map<String, Map<String, String>> items = new HashMap<>(16);
        // No filter is given, so every row is read; a later row with the same source and operation
        // replaces the earlier permitem.
        for (DynamicObject row : QueryServiceHelper.query("eb_permitem", "source,operation,permitem", null)) {
            items.computeIfAbsent(row.getString("source"), k -> new HashMap<>(8)).put(row.getString("operation"), row.getString("permitem"));
        }
        return new PermItem(items);
    }

    /** 表单 → 操作 → 权限项 */
    public static class PermItem {

        /**
         * The map is stored and returned without copying, so every holder shares it and can change
         * it.
         */
        private final Map<String, Map<String, String>> permItemsMap;

        PermItem(Map<String, Map<String, String>> permItemsMap) {
            this.permItemsMap = permItemsMap;
        }

        public Map<String, Map<String, String>> getPermItemsMap() {
            return permItemsMap;
        }
    }
}
