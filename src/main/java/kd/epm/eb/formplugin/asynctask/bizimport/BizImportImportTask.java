/*
 * Runs the import step of a business import as a background task. It unpacks the string values in
 * the task data map into a Long id, a List of Long parsed from a JSON array, a business type and a
 * boolean backup flag. It then passes them to the BizImportPagePlugin from getPlugin, whose
 * executeImportLogic does the import.
 */
package kd.epm.eb.formplugin.asynctask.bizimport;

import com.alibaba.fastjson.JSON;

import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.epm.eb.business.job.viewplugintask.AbstractViewPluginTask;
import kd.epm.eb.formplugin.bizimport.BizImportPagePlugin;

public class BizImportImportTask extends AbstractViewPluginTask {

	@Override
	public void doExecute(RequestContext requestContext, Map<String, Object> data) throws KDException {
		
		Long bizImportId = Long.parseLong((String) data.get("bizImportId"));
		String selectedIdsJson = (String) data.get("selectedIds");
		List<Long> selectedIds = JSON.parseArray(selectedIdsJson, Long.class);
		String bizType =  (String) data.get("bizType");
		// Boolean.parseBoolean gives false for a missing value or anything other than "true", so
		// backup is off unless it is set explicitly.
		boolean backup = Boolean.parseBoolean((String) data.get("backup"));
		//回调业务页面插件执行导入
		BizImportPagePlugin plugin = (BizImportPagePlugin)this.getPlugin();
		plugin.executeImportLogic(bizImportId,selectedIds,bizType,backup);
	}

	public String getLogKey() {
		return "BizImportImportTask";
	}

}
