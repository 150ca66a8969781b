/*
 * Shared helpers for model transfer, reached through a stateless singleton.
 */
package kd.epm.eb.formplugin.dataModelTrans.util;

import java.util.Set;

import com.alibaba.fastjson.JSONObject;

/**
 * 体系传输的公共方法
 */
public class DataModelCommon {

    private static final DataModelCommon INSTANCE = new DataModelCommon();

    public static DataModelCommon getInstance() {
        return INSTANCE;
    }

    /**
     * 行中某列的值：列名不分大小写，须是表的列；没有时为 null
     */
    public String getFieldValueFromJson(JSONObject row, String field, Set<String> columns) {
        // A field is read only if it names one of the table's columns. Both matches ignore case
        // and the first hit wins. For example, with columns {FNumber}, field fnumber and a row key
        // FNUMBER, the row's value comes back as a string. A field not in columns gives null even
        // when the row holds it.
        for (String column : columns) {
            if (column.equalsIgnoreCase(field)) {
                for (String key : row.keySet()) {
                    if (key.equalsIgnoreCase(column)) {
                        return row.getString(key);
                    }
                }
            }
        }
        return null;
    }
}
