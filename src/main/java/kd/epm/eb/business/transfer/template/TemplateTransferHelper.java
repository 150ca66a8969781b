/*
 * Looks up a model's name by id; the export handlers use it as the prefix of their file names.
 */
package kd.epm.eb.business.transfer.template;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 模板导出、导入的公共方法
 */
public class TemplateTransferHelper {

    public static String getModelNameById(Long modelId) {
        DynamicObject model = QueryServiceHelper.queryOne("epm_model", "name", new QFilter[]{new QFilter("id", "=", modelId)});
        // An unknown id gives an empty name, so the file name is just the handler's suffix, such
        // as "_templates".
        return model == null ? "" : model.getString("name");
    }
}
