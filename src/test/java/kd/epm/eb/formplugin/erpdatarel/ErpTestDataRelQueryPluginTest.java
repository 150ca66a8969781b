/*
 * Drives the eb_erptestdatarelquery form on a freshly reset runtime that is loaded with an ERP
 * data-relation seed. It first fills in a tenant, an account, a target form, a Base64-serialized
 * parameter map and a show type, then clicks the show button and checks the form that was shown.
 * Next it picks a dataset and clicks the metric button. The erpsource measure must be missing from
 * cube M01_DS01 before that click and present after it.
 */
package kd.epm.eb.formplugin.erpdatarel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.launcher.FormRuntime;
import kd.bos.mvc.form.FormView;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.orm.store.EntityStore;

class ErpTestDataRelQueryPluginTest {

    @Test
    void showsTheFormInAnotherTenantAndCreatesTheErpSourceMetricOnce() {
        // Reset runs before the seed loads and the form opens, so the shown-form list read below
        // starts with this test's first show.
        FormRuntime.reset();
        EntityStore.loadSeedResource("dataintegration/erpdatarel.json");
        FormView view = (FormView) FormRuntime.open("eb_erptestdatarelquery");
        Map<String, Object> params = new HashMap<>();
        params.put("orgId", 7L);
        FormRuntime.setValue(view, "tenant", "other-tenant");
        FormRuntime.setValue(view, "account", "acct-2");
        FormRuntime.setValue(view, "form", "eb_test_form");
        // The map travels as a Base64 string, yet orgId is checked below as the Long 7 on the
        // shown form.
        FormRuntime.setValue(view, "params_tag", SerializationUtils.serializeToBase64(params));
        // Show type "1" is the value the Modal assertion below checks against.
        FormRuntime.setValue(view, "showtype", "1");
        FormRuntime.itemClick(view, "toolbarap", "btn_cstyform");

        FormShowParameter shown = view.getShownForms().get(0);
        assertEquals("eb_test_form", shown.getFormId());
        assertEquals("other-tenant", shown.getCustomParam("tenantCode"));
        assertEquals(7L, (Long) shown.getCustomParam("orgId"));
        assertEquals(ShowType.Modal, shown.getOpenStyle().getShowType());

        FormRuntime.setValue(view, "dataset", 30L);
        // The connection is opened in try-with-resources so it closes even when an assertion
        // fails. Checking the measure both before and after the click ties erpsource to
        // btn_createmetric alone.
        try (OlapConnection cube = new OlapConnection("M01_DS01")) {
            assertFalse(cube.getMeasureNames().contains("erpsource"));
            FormRuntime.itemClick(view, "toolbarap", "btn_createmetric");
            assertTrue(cube.getMeasureNames().contains("erpsource"));
        }
    }
}
