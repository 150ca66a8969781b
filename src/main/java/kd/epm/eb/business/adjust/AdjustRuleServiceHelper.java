/*
 * Rebuilds a settings entry so it lists the business model's custom dimensions, which are the ones
 * that can be hidden.
 */
package kd.epm.eb.business.adjust;

import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.utils.IDUtils;

/**
 * 调整规则的辅助：可隐藏的维度为业务模型的自定义维度
 */
public class AdjustRuleServiceHelper {

    private AdjustRuleServiceHelper() {
    }

    /**
     * 分录（entryentity）每行一个可隐藏的维度：dimkey 为调整单分录上的字段名，dimnumber、dimname 为维度编码与名称。
     * 体系与业务模型取自界面参数 modelId、bizModelId。
     */
    public static void fillEntryEntity(IDataModel model, IFormView view) {
        // Both ids come from the form's custom parameters, so the caller must pass modelId and
        // bizModelId when opening the form.
        Long modelId = IDUtils.toLong(view.getFormShowParameter().getCustomParam("modelId"));
        Long bizModelId = IDUtils.toLong(view.getFormShowParameter().getCustomParam("bizModelId"));
        // Old rows are cleared first, so refilling the entry never duplicates dimensions.
        model.deleteEntryData("entryentity");
        for (Map.Entry<String, Dimension> entry : AdjustHelper.getCustomDimsByBizModel(modelId, bizModelId).entrySet()) {
            // createNewEntryRow returns the new row's index, and the three setValue calls write to
            // that row.
            int row = model.createNewEntryRow("entryentity");
            model.setValue("dimkey", entry.getKey(), row);
            model.setValue("dimnumber", entry.getValue().getNumber(), row);
            model.setValue("dimname", entry.getValue().getName(), row);
        }
    }
}
