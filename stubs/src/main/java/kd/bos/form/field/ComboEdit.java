// Stand-in for the host platform's combo field editor: the items it offers.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

public class ComboEdit extends FieldEdit {
    private final List<ComboItem> comboItems = new ArrayList<>();
    private boolean comboInputable;

    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ComboItem> items) {
        comboItems.clear();
        if (items != null) {
            comboItems.addAll(items);
        }
    }

    public boolean isComboInputable() {
        return comboInputable;
    }

    public void setComboInputable(boolean comboInputable) {
        this.comboInputable = comboInputable;
    }
}
