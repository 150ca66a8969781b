// Stand-in for the host platform's radio field editor: the radio buttons of one field.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

public class RadioEdit extends FieldEdit {
    private final List<Control> items = new ArrayList<>();

    public List<Control> getItems() {
        return items;
    }
}
