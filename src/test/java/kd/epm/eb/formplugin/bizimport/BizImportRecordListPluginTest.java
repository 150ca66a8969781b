/*
 * Tests the import record list. The seeded records are shown with their error text. The restore
 * button, visible only when system property BIZIMPORT_RESTORE_ENABLE is "1", writes backed-up
 * values back to the templates and reports failures by number. Each test that needs the property
 * sets it before opening, and it is cleared after every test so it cannot leak into the
 * hidden-button case.
 */
package kd.epm.eb.formplugin.bizimport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.launcher.FormRuntime;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.EntityStore;
import kd.bos.servicehelper.QueryServiceHelper;

class BizImportRecordListPluginTest {

    @BeforeEach
    void seed() {
        FormRuntime.reset();
        EntityStore.loadSeedResource("bizimport/records.json");
    }

    @AfterEach
    void restoreOff() {
        System.clearProperty("BIZIMPORT_RESTORE_ENABLE");
    }

    @Test
    void restoresBackedUpRecordsAndReportsTheOthers() {
        // Set before open, since visibility is checked as soon as the form has opened.
        System.setProperty("BIZIMPORT_RESTORE_ENABLE", "1");
        FormView view = (FormView) FormRuntime.open("eb_bizimport_record");
        assertTrue(view.isVisible("btn_restore"));
        BillList list = (BillList) view.getControl("billlistap");
        // Column 4 of row 2 holds the error text for the unknown catalog NOPE.
        assertEquals("templatecatalog不存在：NOPE。", list.getShownRows().get(2).get(4));

        FormRuntime.selectRows(view, "billlistap", 0, 1);
        // Restoring rows 0 and 1 puts the name Revenue back on template 51. TP3 fails, reported as
        // one success, one failure and the failing number.
        FormRuntime.itemClick(view, "btn_restore", "btn_restore");
        assertEquals("Revenue", QueryServiceHelper.queryOne("eb_templateentity", "name",
                new QFilter[]{new QFilter("id", "=", 51L)}).getString("name"));
        assertTrue(view.getNotifications().contains("error: 部分恢复失败，成功1条，失败1条。失败编码：TP3"),
                view.getNotifications().toString());
    }

    @Test
    void restoreIsHiddenUnlessSwitchedOn() {
        FormView view = (FormView) FormRuntime.open("eb_bizimport_record");
        assertFalse(view.isVisible("btn_restore"));
    }
}
