/*
 * Lets the user pick dimensions in a dialog and hands them back to the calling form. After data
 * binding, AdjustRuleServiceHelper fills the entry rows from the model and view. When btnok is
 * clicked, the dimkey and dimnumber of each selected grid row are collected into a map. That map
 * is returned to the parent, and then the dialog closes.
 */
package kd.epm.eb.formplugin.bgadjust;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.epm.eb.business.adjust.AdjustRuleServiceHelper;
import kd.epm.eb.formplugin.AbstractFormPlugin;

public class AdjustRuleHideDimSettingPlugin extends AbstractFormPlugin {

    private static final String ENTRY_ENTITY = "entryentity";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration, btnok clicks never reach click() and the dialog cannot return
        // anything.
        this.addClickListeners("btnok");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        AdjustRuleServiceHelper.fillEntryEntity(this.getModel(),this.getView());
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);

        String key = ((Control)evt.getSource()).getKey();
        if ("btnok".equals(key)) {
            EntryGrid entryGrid = this.getControl(ENTRY_ENTITY);
            int[] selectRows = entryGrid.getSelectRows();
            Map<String, String> hideDimNumMap = new HashMap<>(16);
            // With no selection, an empty map is still returned, so the parent always receives a
            // map.
            if (selectRows != null) {
                for (int selectRow : selectRows) {
                    DynamicObject rowData = this.getModel().getEntryRowEntity(ENTRY_ENTITY, selectRow);
                    // Rows are keyed by dimkey, so two selected rows with the same dimkey keep
                    // only the later row's dimnumber.
                    hideDimNumMap.put(rowData.getString("dimkey"),rowData.getString("dimnumber"));
                }
            }
            // The map is set before close(), so it is already in place when the view closes.
            this.getView().returnDataToParent(hideDimNumMap);
            this.getView().close();
        }

    }

}
