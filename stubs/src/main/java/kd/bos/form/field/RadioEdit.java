// Stand-in for the host platform's radio field editor: the item a radio button stands for is its entry under
// "items" in the form's metadata; without one, the item chosen is the field's value.
package kd.bos.form.field;

import java.util.List;

import kd.bos.launcher.FormMetadata;

public class RadioEdit extends FieldEdit {
    /** The radio item of this editor: its item in the form's metadata, else the field's value. */
    public String getItems() {
        FormMetadata metadata = getView() == null ? null : FormMetadata.find(getView().getFormId());
        List<String> items = metadata == null ? null : metadata.getItems().get(key);
        if (items != null && !items.isEmpty()) {
            return items.get(0);
        }
        Object value = model.getValue(key);
        return value == null ? null : String.valueOf(value);
    }
}
