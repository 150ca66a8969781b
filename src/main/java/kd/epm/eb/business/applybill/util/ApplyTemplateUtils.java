/*
 * Builds a dynamic grid from column definitions in three steps. First it adds display metadata
 * (addFieldAps), then it registers data properties on the entry type (registEntryDynamicProps),
 * and last it makes an editor when the form asks for a control (initControl). Every step is keyed
 * by BaseColumn.getKey(), so a column's key must be the same in all three, and its field type must
 * choose the same kind of field, property and editor each time. Any field type other than number
 * or base data is treated as text.
 */
package kd.epm.eb.business.applybill.util;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntryType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.metadata.entity.commonfield.BasedataField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.FieldTypeEnum;

/**
 * 动态表格：按列定义生成表格列的元数据、分录的动态属性和运行时控件
 */
public class ApplyTemplateUtils {

    private ApplyTemplateUtils() {
    }

    /**
     * Adds one column a definition to the grid, after those it has. The given styles (column key →
     * fore colour) colour their columns; a locked grid makes every column read only.
     */
    public static void addFieldAps(EntryAp entryAp, Map<Object, Object> styles, List<BaseColumn> columns, boolean lock,
                                   Map<String, String> fieldLocks) {
        // Columns are appended in list order after the items the entry already has.
        for (BaseColumn column : columns) {
            FieldAp fieldAp = new FieldAp();
            // Key and id both use the column key, which ties this display item to the property of
            // the same name.
            fieldAp.setKey(column.getKey());
            fieldAp.setId(column.getKey());
            fieldAp.setName(new LocaleString(column.getName()));
            fieldAp.setField(createField(column));
            fieldAp.setHidden(!column.isVisible());
            // A null styles map means no colouring; the colour value is used as its text.
            Object foreColor = styles == null ? null : styles.get(column.getKey());
            if (foreColor != null) {
                fieldAp.setForeColor(foreColor.toString());
            }
            String fieldLock = fieldLocks == null ? null : fieldLocks.get(column.getKey());
            // A per-column lock always wins; a locked grid without one gets "new,edit,view". For
            // example, lock false with fieldLocks {"amt": "edit"} locks only amt, for "edit".
            if (lock || fieldLock != null) {
                fieldAp.setLock(fieldLock == null ? "new,edit,view" : fieldLock);
            }
            entryAp.getItems().add(fieldAp);
        }
    }

    /**
     * Chooses the metadata field class from the column type, with text as the default.
     */
    private static Field createField(BaseColumn column) {
        Field field;
        if (FieldTypeEnum.NumberField == column.getFieldType()) {
            field = new DecimalField();
        } else if (FieldTypeEnum.BaseDataField == column.getFieldType()) {
            BasedataField basedataField = new BasedataField();
            // A base-data field must know which entity it refers to.
            basedataField.setBaseEntityId(column.getBaseEntity());
            field = basedataField;
        } else {
            field = new TextField();
        }
        field.setKey(column.getKey());
        field.setName(new LocaleString(column.getName()));
        return field;
    }

    /**
     * Registers a property a column on the entry, so its rows hold the column's values.
     */
    public static void registEntryDynamicProps(EntryType entryType, List<BaseColumn> columns) {
        for (BaseColumn column : columns) {
            // This branch uses the same type split as createField, so each display field has a
            // matching property.
            if (FieldTypeEnum.NumberField == column.getFieldType()) {
                DecimalProp prop = new DecimalProp();
                prop.setName(column.getKey());
                entryType.addProperty(prop);
            } else if (FieldTypeEnum.BaseDataField == column.getFieldType()) {
                BasedataProp prop = createBaseDataProp(column.getKey(), column.getBaseEntity());
                entryType.addProperty(prop);
                // The reference-id property is registered as well, so each row keeps the chosen
                // record's id next to the object.
                entryType.addProperty(prop.getRefIdProp());
            } else {
                entryType.addProperty(createTextProp(column.getKey(), column.getName()));
            }
        }
    }

    /**
     * A text property; the caption is the field's, not the property's.
     */
    public static TextProp createTextProp(String key, String name) {
        // Only the property name is set on the text property.
        TextProp prop = new TextProp();
        prop.setName(key);
        return prop;
    }

    /**
     * A base-data property referring to the entity, with its id property "<key>_id".
     */
    public static BasedataProp createBaseDataProp(String key, String baseEntityId) {
        // Name and referenced entity are set here; the id property comes from getRefIdProp.
        BasedataProp prop = new BasedataProp();
        prop.setName(key);
        prop.setBaseEntityId(baseEntityId);
        return prop;
    }

    /**
     * The run-time editor of an entry column, bound to the grid's view and model.
     */
    public static void initControl(OnGetControlArgs e, String controlKey, String entryKey, EntryGrid grid, FieldTypeEnum fieldType) {
        // The editor class follows the same type split as createField.
        FieldEdit edit;
        if (FieldTypeEnum.NumberField == fieldType) {
            edit = new DecimalEdit();
        } else if (FieldTypeEnum.BaseDataField == fieldType) {
            edit = new BasedataEdit();
        } else {
            edit = new TextEdit();
        }
        // Key and field key are both controlKey, so the editor binds to the property of that name.
        edit.setKey(controlKey);
        edit.setFieldKey(controlKey);
        edit.setView(grid.getView());
        edit.setModel(grid.getModel());
        // The editor is added to the grid's items and handed back through the event, so the form
        // uses it for this key.
        grid.getItems().add(edit);
        e.setControl(edit);
    }
}
