/*
 * Builds an in-memory XLSX workbook from the eb_examine rows of one model for the transfer export.
 * getFileName takes the model name and adds "_examines". export builds a filter, writes a header
 * row of field names, then adds one text row per queried record, ordered by number.
 */
package kd.epm.eb.business.transfer.examine;

import java.util.Collection;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.transfer.core.ExportHandler;
import kd.epm.eb.business.transfer.template.TemplateTransferHelper;

/**
 * 勾稽关系导出：体系下的勾稽关系（eb_examine）；bizParam 的 examineIds 指定时只导出这些勾稽关系。每条一行
 */
public class ExamineExportHandler implements ExportHandler {

    /**
     * Serves as both the query's column list and the header labels, so column i of every row holds
     * FIELDS[i].
     */
    private static final String[] FIELDS = {"number", "name", "status"};

    @Override
    public String getFileName(Long modelId, Map<String, Object> bizParam) {
        return TemplateTransferHelper.getModelNameById(modelId) + "_examines";
    }

    @Override
    public Workbook export(Long modelId, Map<String, Object> bizParam) {
        QFilter filter = new QFilter("model", "=", modelId);
        Object examineIds = bizParam.get("examineIds");
        // Only a Collection narrows the export. A missing key gives null, which fails instanceof,
        // so every record of the model is exported.
        if (examineIds instanceof Collection) {
            filter.and(new QFilter("id", "in", examineIds));
        }
        Workbook workbook = new XSSFWorkbook();
        Sheet sheet = workbook.createSheet("eb_examine");
        Row head = sheet.createRow(0);
        for (int i = 0; i < FIELDS.length; i++) {
            head.createCell(i).setCellValue(FIELDS[i]);
        }
        // Data rows start at 1 because row 0 is the header.
        int rowIndex = 1;
        for (DynamicObject examine : QueryServiceHelper.query("eb_examine", String.join(",", FIELDS), filter.toArray(), "number")) {
            Row row = sheet.createRow(rowIndex++);
            for (int i = 0; i < FIELDS.length; i++) {
                Object value = examine.get(FIELDS[i]);
                // A null field becomes an empty cell. Every other value is written as its
                // String.valueOf text, so numbers and statuses land as text cells, not numeric
                // ones.
                row.createCell(i).setCellValue(value == null ? "" : String.valueOf(value));
            }
        }
        return workbook;
    }
}
