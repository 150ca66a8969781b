/*
 * Exports batch rule plans as a two-sheet workbook. The first query reads the plans (optionally
 * limited by batchIds) and sheetOf writes them. The plan ids gathered from those rows then drive a
 * second query for their rules, which addSheet appends. The rule sheet therefore always matches
 * exactly the plans on the first sheet.
 */
package kd.epm.eb.business.transfer.rulebatch;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Workbook;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.transfer.core.ExportHandler;
import kd.epm.eb.business.transfer.template.TemplateTransferHelper;

/**
 * 批量规则方案导出：体系下的批量规则方案（eb_rulebatch）；bizParam 的 batchIds 指定时只导出这些方案。每个方案一行，
 * 方案的规则（eb_bizruleset.rulebatch）在第二个工作表，每条规则一行并注明所属方案。
 */
public class RuleBatchExportHandler implements ExportHandler {

    private static final String[] FIELDS = {"number", "name", "description"};
    /**
     * The leading rulebatch.number column ties each rule on the second sheet to its plan's number
     * on the first. The remaining fields are those of RuleExportHandler.
     */
    private static final String[] RULE_FIELDS = {"rulebatch.number", "number", "name", "description", "status", "executerange", "formula", "usescope"};

    @Override
    public String getFileName(Long modelId, Map<String, Object> bizParam) {
        return TemplateTransferHelper.getModelNameById(modelId) + "_rulebatches";
    }

    @Override
    public Workbook export(Long modelId, Map<String, Object> bizParam) {
        QFilter filter = new QFilter("model", "=", modelId);
        Object batchIds = bizParam.get("batchIds");
        if (batchIds instanceof Collection) {
            filter.and(new QFilter("id", "in", batchIds));
        }
        // id is queried on top of FIELDS only to collect plan ids below; sheetOf receives FIELDS
        // without it.
        DynamicObjectCollection batches = QueryServiceHelper.query("eb_rulebatch", "id," + String.join(",", FIELDS), filter.toArray(), "number");
        Workbook workbook = ExportHandler.sheetOf("eb_rulebatch", FIELDS, batches);
        // Example: plans 101 and 102 give ids {101, 102}. The rule query then takes every
        // eb_bizruleset row whose rulebatch is either id, with no model or business model
        // condition.
        Set<Long> ids = batches.stream().map(batch -> batch.getLong("id")).collect(Collectors.toSet());
        // Sorting by plan number, then rule number, keeps the rules of one plan together.
        return ExportHandler.addSheet(workbook, "eb_bizruleset", RULE_FIELDS, QueryServiceHelper.query("eb_bizruleset", String.join(",", RULE_FIELDS),
                new QFilter("rulebatch", "in", ids).toArray(), "rulebatch.number,number"));
    }
}
