/*
 * A template column that carries a list of combo items. The list starts empty rather than null,
 * and setComboItem stores the given list object itself.
 */
package kd.epm.eb.business.billimpexp.col;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.ComboItem;

/**
 * 下拉列：模板里写名称，导入时换回值
 */
public class ComboCol extends ExcelCol {

    private static final long serialVersionUID = 1L;

    private List<ComboItem> comboItem = new ArrayList<>();

    public ComboCol(String key, String name) {
        super(key, name);
    }

    public List<ComboItem> getComboItem() {
        return comboItem;
    }

    public void setComboItem(List<ComboItem> comboItem) {
        this.comboItem = comboItem;
    }
}
