package kd.epm.eb.business.transfer.rulebatch;

import java.util.Collection;
import java.util.Map;

import org.apache.poi.ss.usermodel.Workbook;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.transfer.core.ExportHandler;
import kd.epm.eb.business.transfer.template.TemplateTransferHelper;

/**
 * 批量规则方案导出：体系下的批量规则方案（eb_rulebatch）；bizParam 的 batchIds 指定时只导出这些方案。每个方案一行
 */
public class RuleBatchExportHandler implements ExportHandler {

    private static final String[] FIELDS = {"number", "name", "description"};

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
        return ExportHandler.sheetOf("eb_rulebatch", FIELDS, QueryServiceHelper.query("eb_rulebatch", String.join(",", FIELDS), filter.toArray(), "number"));
    }
}
