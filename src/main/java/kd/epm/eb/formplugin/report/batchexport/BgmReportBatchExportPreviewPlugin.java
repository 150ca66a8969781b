/*
 * Shows a preview tree of the Excel files and sheets a batch export will produce, built from a
 * list of export requests passed in as a Base64-serialized form parameter. afterCreateNewData
 * first decodes that list into a field and then builds the tree from it, so the two calls must run
 * in that order. Files are grouped by file name, and the zip root appears only when more than one
 * file results. The export toolbar button does no exporting itself; it only returns TRUE to the
 * parent and closes the view.
 */
package kd.epm.eb.formplugin.report.batchexport;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportDataRequest;

/**
 * 模板批量导出-预览
 */
public class BgmReportBatchExportPreviewPlugin extends AbstractFormPlugin {

    private final static String ROOT_ID = "root";

    /**
     * Stays null when the exportDataList parameter is absent; the tree then shows only a
     * placeholder root.
     */
    private List<ReportExportDataRequest> exportDataList;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        loadExportDataList();
        loadExportFileTree();
    }

    private void loadExportDataList() {
        String exportDataListStr = (String) this.getFormCustomParam("exportDataList");
        if (exportDataListStr != null) {
            exportDataList = (List<ReportExportDataRequest>) SerializationUtils.deSerializeFromBase64(exportDataListStr);
        }
    }

    private void loadExportFileTree() {
        TreeView treeView = this.getControl("treeviewap");
        // Clearing first means a rebuild never leaves old nodes next to the new root.
        treeView.deleteAllNodes();
        treeView.addNode(getExportFileTree());
    }

    private TreeNode getExportFileTree() {
        // A null or empty list yields a single placeholder node that still carries ROOT_ID.
        if (exportDataList == null || exportDataList.isEmpty()) {
            return new TreeNode("", ROOT_ID, ResManager.loadKDString("模板批量导出", "BgmReportBatchExportPreviewPlugin_1", "epm-eb-formplugin", new Object[0]));
        }
        // LinkedHashMap keeps files in first-seen order, and each file's sheets stay in request
        // order; repeated sheet names under one file are kept, not merged.
        LinkedHashMap<String, List<String>> fileSheetMap = new LinkedHashMap<>();

        // Every request overwrites this, so the root shows the zip name of the last request.
        String zipName = "Empty";
        for (ReportExportDataRequest request : exportDataList) {
            zipName = request.getZipName();
            String fileName = request.getFileName();
            String sheetName = request.getSheetName();
            fileSheetMap.computeIfAbsent(fileName, k -> new ArrayList<>(16)).add(sheetName);
        }

        // Example: requests (A, s1), (B, s1), (A, s2) give {A: [s1, s2], B: [s1]}, size 2, so the
        // zip layout is used with A before B.
        boolean hasMultipleFiles = fileSheetMap.size() > 1;

        // 有多个Excel文件情况（按zip压缩）
        if (hasMultipleFiles) {
            // 创建ZIP根节点，标识为ROOT_ID
            TreeNode rootNode = new TreeNode("", ROOT_ID, zipName);
            rootNode.setIsOpened(true);

            // 文件节点
            int fileIndex = 0;
            for (Map.Entry<String, List<String>> fileEntry : fileSheetMap.entrySet()) {
                String fileName = fileEntry.getKey();
                List<String> sheetNames = fileEntry.getValue();

                // layer 文件节点
                TreeNode fileNode = new TreeNode("", "file_" + fileIndex, fileName);
                fileNode.setIsOpened(true);

                // layer SHEET节点
                int sheetIndex = 0;
                for (String sheetName : sheetNames) {
                    TreeNode sheetNode = new TreeNode("", "sheet_" + fileIndex + "_" + sheetIndex, sheetName);
                    fileNode.addChild(sheetNode);
                    sheetIndex++;
                }

                rootNode.addChild(fileNode);
                fileIndex++;
            }

            return rootNode;
        } else {
            // 单个Excel文件情况- 文件节点作为根节点
            Map.Entry<String, List<String>> firstEntry = fileSheetMap.entrySet().iterator().next();
            String fileName = firstEntry.getKey();
            List<String> sheetNames = firstEntry.getValue();

            // The single file takes ROOT_ID, so the root id is the same in both layouts, and sheet
            // ids carry only the sheet index, e.g. sheet_0, sheet_1.
            TreeNode fileNode = new TreeNode("", ROOT_ID, fileName);
            fileNode.setIsOpened(true);

            // 直接添加SHEET节点
            int sheetIndex = 0;
            for (String sheetName : sheetNames) {
                TreeNode sheetNode = new TreeNode("", "sheet_" + sheetIndex, sheetName);
                fileNode.addChild(sheetNode);
                sheetIndex++;
            }

            return fileNode;
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if ("btn_export".equals(itemKey)) {
            clickConfirm();
        }
    }

    private void clickConfirm() {
        this.getView().returnDataToParent(Boolean.TRUE);
        this.getView().close();
    }

}
