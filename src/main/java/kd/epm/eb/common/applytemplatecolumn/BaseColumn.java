/*
 * Holds a column's fixed identity (key, caption and field type) plus two settings that can change:
 * the linked entity and visibility. It is Serializable with a fixed serialVersionUID.
 */
package kd.epm.eb.common.applytemplatecolumn;

import java.io.Serializable;

/**
 * 动态表格的一列：标识、标题、字段类型，基础资料列的资料实体，以及是否显示
 */
public class BaseColumn implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String key;

    private final String name;

    private final FieldTypeEnum fieldType;

    /**
     * Stays null unless setBaseEntity is called, and nothing here ties it to the BaseDataField
     * type.
     */
    private String baseEntity;

    /**
     * Columns start visible, and only setVisible(false) hides them.
     */
    private boolean visible = true;

    public BaseColumn(String key, String name, FieldTypeEnum fieldType) {
        this.key = key;
        this.name = name;
        this.fieldType = fieldType;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public FieldTypeEnum getFieldType() {
        return fieldType;
    }

    public String getBaseEntity() {
        return baseEntity;
    }

    public void setBaseEntity(String baseEntity) {
        this.baseEntity = baseEntity;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
