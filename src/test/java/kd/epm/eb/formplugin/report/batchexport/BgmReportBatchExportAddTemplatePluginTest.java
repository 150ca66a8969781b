/*
 * Opens the template picker eb_addexporttemplate for model 10 with template ids 60 and 63, passed
 * as a base64-serialized set. Only template 60 (T01) is listed. Confirming with nothing selected
 * keeps the form open and shows a prompt to choose a report template. After row 0 is selected,
 * confirming returns a list holding 60.
 */
package kd.epm.eb.formplugin.report.batchexport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.launcher.FormRuntime;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.store.EntityStore;

class BgmReportBatchExportAddTemplatePluginTest {

    @BeforeEach
    void setUp() {
        FormRuntime.reset();
        EntityStore.loadSeedResource("report/templates.json");
    }

    @Test
    void onlyOfferedTemplatesOfTheModelAreListedAndTheChosenOnesGoBack() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("eb_addexporttemplate");
        parameter.setCustomParam("model", 10L);
        parameter.setCustomParam("templateIds", SerializationUtils.serializeToBase64(new HashSet<>(Set.of(60L, 63L))));
        IFormView view = FormRuntime.open(parameter);
        BillList list = view.getControl("billlistap");
        // Two ids are passed but only one row is listed, so id 63 is left out.
        assertEquals(1, list.getCurrentListAllRowCollection().size());
        assertEquals(List.of("T01", "收入表"), list.getShownRows().get(0));

        // This first confirm runs with no row selected.
        FormRuntime.click(view, "btn_ok");
        assertFalse(((FormView) view).isClosed());
        assertTrue(FormRuntime.describe(view).contains("请选择要添加的报表模板"));

        FormRuntime.selectRows(view, "billlistap", 0);
        FormRuntime.click(view, "btn_ok");
        assertEquals(List.of(60L), ((FormView) view).getReturnData());
    }
}
