/*
 * Queries eb_bizruleset for one model and the business model named in bizParam, and hands the rows
 * to ExportHandler.sheetOf as a single sheet ordered by number. The file name is the model name
 * plus "_rules".
 */
package kd.epm.eb.business.transfer.rule;

import java.util.Collection;
import java.util.Map;

import org.apache.poi.ss.usermodel.Workbook;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.transfer.core.ExportHandler;
import kd.epm.eb.business.transfer.template.TemplateTransferHelper;

/**
 * 业务规则导出：体系与业务模型（bizParam 的 bizModelId）下不属于批量规则方案的规则；bizParam 的 ruleIds 指定时只导出这些规则。每条规则一行
 */
public class RuleExportHandler implements ExportHandler {

    /**
     * Used both as the selected columns and as the field list given to sheetOf, so the query and
     * the sheet columns stay in step.
     */
    private static final String[] FIELDS = {"number", "name", "description", "status", "executerange", "formula", "usescope"};

    @Override
    public String getFileName(Long modelId, Map<String, Object> bizParam) {
        return TemplateTransferHelper.getModelNameById(modelId) + "_rules";
    }

    @Override
    public Workbook export(Long modelId, Map<String, Object> bizParam) {
        // All three conditions must hold. bizModelId comes from bizParam unchecked, and rulebatch
        // below 1 keeps only rules not attached to a batch plan; rules in a plan are exported by
        // RuleBatchExportHandler.
        QFilter filter = new QFilter("model", "=", modelId).and("bizctrlrange", "=", bizParam.get("bizModelId"))
                .and("rulebatch", "<", 1L);
        Object ruleIds = bizParam.get("ruleIds");
        if (ruleIds instanceof Collection) {
            filter.and(new QFilter("id", "in", ruleIds));
        }
        return ExportHandler.sheetOf("eb_bizruleset", FIELDS, QueryServiceHelper.query("eb_bizruleset", String.join(",", FIELDS), filter.toArray(), "number"));
    }
}
