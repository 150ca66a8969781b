// Stand-in for the host platform's radio field editor: the item chosen is the field's value.
package kd.bos.form.field;

public class RadioEdit extends FieldEdit {
    /** The key of the radio item chosen: the value of the field. */
    public String getItems() {
        Object value = model.getValue(key);
        return value == null ? null : String.valueOf(value);
    }
}
