/*
 * Opens the export preview eb_reportexportpreview with a list of export requests and checks the
 * tree it builds. With more than one file, the zip name is the root, files are "file_i" and sheets
 * are "sheet_i_j". With a single file, that file is the root and its sheets are "sheet_j".
 * Clicking export closes the preview and returns Boolean.TRUE.
 */
package kd.epm.eb.formplugin.report.batchexport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.TreeView;
import kd.bos.launcher.FormRuntime;
import kd.bos.mvc.form.FormView;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportDataRequest;

class BgmReportBatchExportPreviewPluginTest {

    @BeforeEach
    void setUp() {
        FormRuntime.reset();
    }

    private static ReportExportDataRequest request(String zip, String file, String sheet) {
        ReportExportDataRequest request = new ReportExportDataRequest();
        request.setZipName(zip);
        request.setFileName(file);
        request.setSheetName(sheet);
        return request;
    }

    private static IFormView open(ReportExportDataRequest... requests) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("eb_reportexportpreview");
        // The requests are passed as a base64-serialized ArrayList.
        parameter.setCustomParam("exportDataList", SerializationUtils.serializeToBase64(new ArrayList<>(List.of(requests))));
        return FormRuntime.open(parameter);
    }

    @Test
    void previewShowsTheZipWithItsFilesAndSheetsAndExportGoesBack() {
        // Requests that share the file "east" are grouped under file_0 in the order given, so T02
        // becomes sheet_0_1. "south" becomes file_1.
        IFormView view = open(request("budget", "east", "T01"), request("budget", "east", "T02"), request("budget", "south", "T01"));
        TreeView tree = view.getControl("treeviewap");
        assertEquals("budget", tree.findNode("root").getText());
        assertEquals("east", tree.findNode("file_0").getText());
        assertEquals("T02", tree.findNode("sheet_0_1").getText());
        assertEquals("south", tree.findNode("file_1").getText());

        FormRuntime.itemClick(view, "toolbarap", "btn_export");
        assertTrue(((FormView) view).isClosed());
        assertEquals(Boolean.TRUE, ((FormView) view).getReturnData());
    }

    @Test
    void aSingleFileIsTheRoot() {
        // With one request there is no zip node, and the sheet id has no file index.
        TreeView tree = open(request("budget", "east", "T01")).getControl("treeviewap");
        assertEquals("east", tree.findNode("root").getText());
        assertEquals("T01", tree.findNode("sheet_0").getText());
    }
}
