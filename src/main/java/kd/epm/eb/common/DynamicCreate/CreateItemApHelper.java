/*
 * Builds entry and entry-column metadata objects in code. createEntryAp gives an entry whose key
 * and id are both the given key, and getFieldAp pairs a typed field with its column.
 */
package kd.epm.eb.common.DynamicCreate;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.entity.commonfield.CheckBoxField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.FieldAp;

/**
 * 动态创建分录和分录列的元数据
 */
public class CreateItemApHelper {

    private CreateItemApHelper() {
    }

    public static EntryAp createEntryAp(String key) {
        EntryAp entryAp = new EntryAp();
        entryAp.setKey(key);
        entryAp.setId(key);
        return entryAp;
    }

    /**
     * 一列：标识、标题和字段类型；visible 为假时列隐藏
     */
    public static FieldAp getFieldAp(String key, String name, boolean visible, FieldItemType type) {
        Field field;
        // Picks the field class from the item type; any type without its own case gets a plain
        // Field.
        switch (type) {
            case COMBO:
                field = new ComboField();
                break;
            case NUMBER:
                field = new DecimalField();
                break;
            case TEXT:
                field = new TextField();
                break;
            case CHECKBO:
                field = new CheckBoxField();
                break;
            default:
                field = new Field();
                break;
        }
        field.setKey(key);
        field.setName(new LocaleString(name));
        FieldAp fieldAp = new FieldAp();
        // One string serves as field key, column key and column id, so it names the column in both
        // data and layout.
        fieldAp.setKey(key);
        fieldAp.setId(key);
        fieldAp.setName(new LocaleString(name));
        fieldAp.setField(field);
        // Hidden is the inverse of visible: passing false keeps the column in the metadata but not
        // shown.
        fieldAp.setHidden(!visible);
        return fieldAp;
    }
}
