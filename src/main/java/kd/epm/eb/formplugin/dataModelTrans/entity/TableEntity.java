/*
 * Describes one table read from the transfer file. Columns sit in a LinkedHashSet, so they keep
 * the order first added and duplicates collapse; setColumns replaces the set with whatever is
 * passed, null included.
 */
package kd.epm.eb.formplugin.dataModelTrans.entity;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * 传输文件中的一张表：表名与列名
 */
public class TableEntity {

    private String tableName;
    private Set<String> columns = new LinkedHashSet<>();

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public Set<String> getColumns() {
        return columns;
    }

    public void setColumns(Set<String> columns) {
        this.columns = columns;
    }
}
