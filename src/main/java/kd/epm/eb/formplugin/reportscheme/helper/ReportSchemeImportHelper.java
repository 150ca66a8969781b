/*
 * Opens the shared import dialog for allocation records and handles its close result.
 * openImportDialog checks the ids, then opens the epm_import form as a modal with a record-import
 * plugin and the caller's close callback. When that callback fires, the caller passes its event to
 * handleImportCallback, which reads the returned string to decide whether to refresh and which
 * notice to show.
 */
package kd.epm.eb.formplugin.reportscheme.helper;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.epm.eb.common.utils.IDUtils;

public class ReportSchemeImportHelper {

	/**
	 * Private constructor: the class only offers static methods.
	 */
	private ReportSchemeImportHelper() {}

	/**
	 * 处理通用导入窗口关闭回调结果
	 */
	public static void handleImportCallback(ClosedCallBackEvent closedCallBackEvent, IFormView view, Runnable refreshCallback) {
		// Null or any value other than success, partial or fail does nothing. refreshCallback runs
		// only for success and partial, and it runs before the notice is shown.
		Object returnData = closedCallBackEvent.getReturnData();
		if (returnData == null) {
			return;
		}
		String result = String.valueOf(returnData);
		if ("success".equals(result)) {
			refreshCallback.run();
			view.showSuccessNotification(ResManager.loadKDString("导入成功。",
					"ReportSchemeEditPlugin_68", "epm-eb-formplugin"));
		} else if ("partial".equals(result)) {
			refreshCallback.run();
			view.showTipNotification(ResManager.loadKDString("部分导入成功。",
					"ReportSchemeEditPlugin_66", "epm-eb-formplugin"));
		} else if ("fail".equals(result)) {
			view.showErrorNotification(ResManager.loadKDString("导入失败。",
					"ReportSchemeEditPlugin_67", "epm-eb-formplugin"));
		}
	}

	/**
	 * 打开通用导入窗口
	 *
	 * @param view          当前表单视图
	 * @param modelId       体系id
	 * @param bizRangeId    业务模型id
	 * @param orgViewId     组织视图id
	 * @param schemeId      方案id
	 * @param closeCallBack 导入窗口关闭回调
	 */
	public static void openImportDialog(IFormView view, Long modelId, Long bizRangeId,
	                                    Long orgViewId, Long schemeId, CloseCallBack closeCallBack) {
		// The bizRangeId, orgViewId and schemeId checks run in this order, and the first null one
		// shows its error and stops. modelId is not checked and is passed through as given.
		if (IDUtils.isNull(bizRangeId)) {
			view.showErrorNotification(ResManager.loadKDString("业务模型为空，无法导入。",
					"ReportSchemeEditPlugin_import_2", "epm-eb-formplugin"));
			return;
		}
		if (IDUtils.isNull(orgViewId)) {
			view.showErrorNotification(ResManager.loadKDString("组织视图为空，无法导入。",
					"ReportSchemeEditPlugin_import_3", "epm-eb-formplugin"));
			return;
		}
		if (IDUtils.isNull(schemeId)) {
			view.showErrorNotification(ResManager.loadKDString("请先保存方案后再导入。",
					"ReportSchemeEditPlugin_import_1", "epm-eb-formplugin"));
			return;
		}

		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("epm_import");
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setCaption(ResManager.loadKDString("分配记录导入",
				"ReportSchemeEditPlugin_import_4", "epm-eb-formplugin"));
		showParameter.setCustomParam("modelId", modelId);
		// bizRangeId is passed under the parameter name bizModelId.
		showParameter.setCustomParam("bizModelId", bizRangeId);
		showParameter.setCustomParam("orgViewId", orgViewId);
		showParameter.setCustomParam("schemeId", schemeId);
		showParameter.setCloseCallBack(closeCallBack);
		// The import plugin is attached by fully qualified class name, so renaming or moving that
		// class requires changing this string.
		showParameter.addCustPlugin("kd.epm.eb.formplugin.reportscheme.ReportSchemeRecordImportPlugin");
		view.showForm(showParameter);
	}
}
