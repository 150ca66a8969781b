/*
 * Opens the eb_reportattachment cell note form the way a report opens it, with the report process,
 * model, template, cell range, members key and type as custom parameters. It then checks what a
 * save or a close leaves behind. A saved note closes the form and hands its fields back as a
 * Base64-serialized map, and stored checks whether any note row exists for a report process.
 */
package kd.epm.eb.formplugin.report.reportview;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.launcher.FormRuntime;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.EntityStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

class ReportAttachmentPluginTest {

    @BeforeEach
    void setUp() {
        FormRuntime.reset();
        EntityStore.loadSeedResource("report/attachment.json");
    }

    /**
     * Opened as ADDNEW, so each call starts a new note for cell B3 of template 20.
     */
    private static IFormView open(long reportProcess) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("eb_reportattachment");
        parameter.setStatus(OperationStatus.ADDNEW);
        parameter.setCustomParam("reportprocess", reportProcess);
        parameter.setCustomParam("modelId", 10L);
        parameter.setCustomParam("templateId", 20L);
        parameter.setCustomParam("arearange", "B3");
        parameter.setCustomParam("memberskey", "Account:A01");
        parameter.setCustomParam("type", "1");
        return FormRuntime.open(parameter);
    }

    /**
     * Matches on report process only, not on the cell, so any stored note of that process counts.
     */
    private static boolean stored(long reportProcess) {
        return QueryServiceHelper.exists("eb_reportattachment", new QFilter[]{new QFilter("reportprocess", "=", reportProcess)});
    }

    @Test
    @SuppressWarnings("unchecked")
    void savedCellNoteGoesBackToTheReport() {
        IFormView view = open(1001L);
        // The note number is built from the report process and the cell range: 1001 and B3 give
        // "1001_B3".
        assertEquals("1001_B3", view.getModel().getValue("number"));
        FormRuntime.setValue(view, "remark", "needs review");

        FormRuntime.invokeOperation(view, "save");

        FormView form = (FormView) view;
        assertTrue(form.isClosed());
        // The return data is a Base64 string that must be deserialized before its keys can be
        // read.
        Map<String, Object> back = (Map<String, Object>) SerializationUtils.deSerializeFromBase64((String) form.getReturnData());
        assertEquals("needs review", back.get("remark"));
        assertEquals("B3", back.get("arearange"));
        assertEquals("1", back.get("type"));
        assertTrue(stored(1001L));
    }

    @Test
    void emptyNoteIsRemovedWhenItClosesAfterItsSaveAndANoteOfASubmittedReportIsReadOnly() {
        IFormView view = open(1001L);
        // Saving with an empty remark still closes the form, but it sets no return data and leaves
        // no stored row.
        FormRuntime.invokeOperation(view, "save");
        assertTrue(((FormView) view).isClosed());
        assertFalse(((FormView) view).isReturnDataSet());
        assertFalse(stored(1001L));

        IFormView submitted = open(1002L);
        // Report process 1002 opens with its content panel disabled; "conentpanel" is the name as
        // the view describes it.
        assertTrue(FormRuntime.describe(submitted).contains("disabled conentpanel"));
    }

    @Test
    void aChangedAttachmentCountIsKeptWhenTheNoteCloses() {
        // The note seed adds note 3001 on report 1001, which is then opened by primary key in EDIT
        // status.
        EntityStore.loadSeedResource("report/note.json");
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("eb_reportattachment");
        parameter.setPkId(3001L);
        parameter.setStatus(OperationStatus.EDIT);
        parameter.setCustomParam("reportprocess", 1001L);
        IFormView view = FormRuntime.open(parameter);
        // The attachment count is changed and the form is closed without a save, yet the stored
        // note ends with 2.
        FormRuntime.setValue(view, "attachmentcount", 2);
        FormRuntime.close(view);
        assertEquals(2, BusinessDataServiceHelper.loadSingle(3001L, "eb_reportattachment").getInt("attachmentcount"));
    }
}
