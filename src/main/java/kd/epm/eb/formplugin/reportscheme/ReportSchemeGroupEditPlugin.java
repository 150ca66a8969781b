/*
 * Sets up a new report scheme group record from the form's custom parameters and, after a
 * successful save, passes true back to the opening page and closes the form.
 */
package kd.epm.eb.formplugin.reportscheme;

import java.util.EventObject;

import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;

/**
 * @Description : 报表方案分组管理编辑界面
 */
public class ReportSchemeGroupEditPlugin extends AbstractFormPlugin{

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The model and parent fields are filled only when the caller passed a non-null id. A form
        // opened without parentId therefore leaves parent unset.
        Long modelId = IDUtils.toLong(getFormCustomParam("modelId"));
        if(IDUtils.isNotNull(modelId)){
            getModel().setValue("model", modelId);
        }
        Long parentId = IDUtils.toLong(getFormCustomParam("parentId"));
        if(IDUtils.isNotNull(parentId)){
            getModel().setValue("parent", parentId);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // 保存成功后关闭界面
        if ("save".equals(e.getOperateKey()) && e.getOperationResult().isSuccess()) {
            // 返回结果到父页面，刷新树
            this.getView().returnDataToParent(true);
            this.getView().close();
        }
    }
}
