/*
 * Checks the received scheme form for batch 96. The entity range appears as text on the field, and
 * clicking the field opens an alert that holds the same full text with a read-more operation.
 */
package kd.epm.eb.formplugin.erp.datareport;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.launcher.FormRuntime;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.store.EntityStore;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.pojo.DynamicAlertPojo;

class ErpRecSchemeFormPluginTest {

    @Test
    void showsTheReceivedRangeByTheGroupModelsNamesAndTheFullTextOnClick() {
        FormRuntime.reset();
        EntityStore.loadSeedResource("erp/datareport.json");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("eb_erprecscheme");
        parameter.setCustomParam("batchId", 96L);
        FormView view = (FormView) FormRuntime.open(parameter);

        // The text lists each part separated by a semicolon: first "Group sales", then E02
        // followed by the name of its ALL range in parentheses.
        String expected = "Group sales;E02(" + RangeEnum.ALL.getName() + ")";
        assertEquals(expected, view.getModel().getValue("entity"));
        FormRuntime.click(view, "entity");
        DynamicAlertPojo alert = view.getShownForms().get(0).getCustomParam("alert");
        assertEquals(expected, alert.getMessageString());
        assertEquals("read_more", alert.getOperationTypeString());
    }
}
