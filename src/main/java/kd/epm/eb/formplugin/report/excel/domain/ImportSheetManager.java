package kd.epm.eb.formplugin.report.excel.domain;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.formplugin.report.excel.controller.BgmReportImportDataTask;

/**
 * 一个 sheet 的导入：检查读出的表格，并回报导入进度
 */
public class ImportSheetManager {

    private final String sheetName;
    private final List<List<String>> tableData;
    private final ImportBaseManager importBaseManager;
    private String fileName;

    public ImportSheetManager(String sheetName, List<List<String>> tableData, ImportBaseManager importBaseManager) {
        this.sheetName = sheetName;
        this.tableData = tableData;
        this.importBaseManager = importBaseManager;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void execute() {
        boolean empty = tableData == null || tableData.stream().allMatch(row -> row.stream().allMatch(c -> c == null || c.isEmpty()));
        if (empty) {
            importBaseManager.getImportErrorManager().addSheetError(importBaseManager.getCurrentWorkBookIndex(),
                    ResManager.loadKDString("页签中没有数据。", "ImportSheetManager_001", "epm-eb-formplugin"), sheetName);
        }
        BgmReportImportDataTask task = importBaseManager.getBgmReportImportDataTask();
        int total = importBaseManager.getTotalSheetCount();
        if (task != null && total > 0) {
            task.feedback((importBaseManager.getGlobalSheetIndex() + 1) * 100 / total, fileName + ":" + sheetName);
        }
    }
}
