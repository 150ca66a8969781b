/*
 * Opens the eb_batchmodify form as a modal dialog. The pojo goes in as a JSON string under the
 * custom parameter batchModifyPojo, and the caller's CloseCallBack gets what the dialog returns
 * when it closes.
 */
package kd.epm.eb.formplugin.batchmodify;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.epm.eb.common.pojo.BatchModifyPojo;
import kd.epm.eb.common.utils.base.JsonUtils;

/**
 * 打开批量修改界面，要修改的数据以 JSON 传入；界面关闭时回传 BatchModifyPojo 的 JSON
 */
public class BatchModifyUtils {

    public static void openDynamicEntryEntity(IFormView view, BatchModifyPojo batchModifyPojo, CloseCallBack closeCallBack) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("eb_batchmodify");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The pojo is passed as a JSON string, not as an object, so only what survives JSON
        // serialization reaches the dialog.
        showParameter.setCustomParam("batchModifyPojo", JsonUtils.getJsonString(batchModifyPojo));
        showParameter.setCloseCallBack(closeCallBack);
        view.showForm(showParameter);
    }
}
