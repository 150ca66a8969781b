/*
 * Exports the templates (eb_templateentity) of one model as a workbook with one sheet. A header
 * row of field names is followed by one text row per template, ordered by number. getFileName uses
 * the model name plus "_templates", and bizParam can narrow the set through templateIds.
 */
package kd.epm.eb.business.transfer.template;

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

/**
 * 模板导出：体系下指定的模板（bizParam 的 templateIds，未指定时为全部），每个模板一行，含分类、数据集和模板结构
 */
public class TemplateExportHandler implements ExportHandler {

    /**
     * The dotted entries read the number of the referenced catalog and dataset. data carries the
     * template structure and, like every other field, is written as its text.
     */
    private static final String[] FIELDS = {"number", "name", "templatetype", "templatestatus",
            "templatecatalog.number", "dataset.number", "data"};

    @Override
    public String getFileName(Long modelId, Map<String, Object> bizParam) {
        return TemplateTransferHelper.getModelNameById(modelId) + "_templates";
    }

    @Override
    public Workbook export(Long modelId, Map<String, Object> bizParam) {
        QFilter filter = new QFilter("model", "=", modelId);
        // Only a Collection value narrows the export; null or any other type exports every
        // template of the model.
        Object templateIds = bizParam.get("templateIds");
        if (templateIds instanceof Collection) {
            filter.and(new QFilter("id", "in", templateIds));
        }
        Workbook workbook = new XSSFWorkbook();
        Sheet sheet = workbook.createSheet("eb_templateentity");
        Row head = sheet.createRow(0);
        for (int i = 0; i < FIELDS.length; i++) {
            head.createCell(i).setCellValue(FIELDS[i]);
        }
        // Row 0 is the header, so templates start at row 1.
        int rowIndex = 1;
        // Any id condition is already joined into filter with and, so a one-element array carries
        // the whole condition.
        for (DynamicObject template : QueryServiceHelper.query("eb_templateentity", String.join(",", FIELDS),
                new QFilter[]{filter}, "number")) {
            Row row = sheet.createRow(rowIndex++);
            for (int i = 0; i < FIELDS.length; i++) {
                Object value = template.get(FIELDS[i]);
                // Null fields become empty cells; every other value goes through String.valueOf.
                row.createCell(i).setCellValue(value == null ? "" : String.valueOf(value));
            }
        }
        return workbook;
    }
}
