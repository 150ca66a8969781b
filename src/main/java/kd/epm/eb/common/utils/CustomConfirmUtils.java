/*
 * Turns an OperationResult into the parameters of a modal multi-result dialog and opens it from
 * the given view. The dialog gets the operation name as its caption, a total/success/failure
 * summary and the list of error messages, and the caller's close callback is attached.
 */
package kd.epm.eb.common.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;

/**
 * 操作结果的确认框：列出成功、失败的数目与失败原因，用户确认后以 "ok" 关闭，回调 closeCallBack
 */
public class CustomConfirmUtils {

    /** 多条结果的确认框 */
    public static final String FORM_OPERATION_RESULT_MULTI = "eb_operationresultmulti";

    private CustomConfirmUtils() {
    }

    /**
     * operateName 为确认框标题，title 为列表前的说明。
     */
    public static void showOperationResultMulti(IPageCache pageCache, IFormView view, CloseCallBack closeCallBack,
                                                OperationResult operationResult, String operateName, String title) {
        // Error messages keep the order in which the result reports its errors; each error
        // contributes one line.
        List<String> errors = new ArrayList<>(operationResult.getAllErrorInfo().size());
        for (OperateErrorInfo errorInfo : operationResult.getAllErrorInfo()) {
            errors.add(errorInfo.getMessage());
        }
        // The failure count is derived, not read: bill count minus successful primary keys.
        // Example: 5 bills with 3 successes give "共5条，成功3条，失败2条。".
        int successCount = operationResult.getSuccessPkIds().size();
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(FORM_OPERATION_RESULT_MULTI);
        showParameter.setCaption(operateName);
        // Modal display makes the callback run only after the user closes this dialog.
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("title", title);
        showParameter.setCustomParam("summary", ResManager.loadResFormat("共%1条，成功%2条，失败%3条。", "CustomConfirmUtils_0",
                "epm-eb-formplugin", operationResult.getBillCount(), successCount, operationResult.getBillCount() - successCount));
        showParameter.setCustomParam("errors", errors);
        showParameter.setCloseCallBack(closeCallBack);
        view.showForm(showParameter);
    }
}
