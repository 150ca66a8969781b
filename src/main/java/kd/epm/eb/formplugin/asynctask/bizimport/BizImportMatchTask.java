/*
 * Runs the matching step of a business import as a background task. It reads a url, a model id, a
 * business type and a Base64-serialized parameter map from the task data, then calls
 * executeMatchLogic on the BizImportPagePlugin from getPlugin.
 */
package kd.epm.eb.formplugin.asynctask.bizimport;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;
import kd.epm.eb.business.job.viewplugintask.AbstractViewPluginTask;
import kd.epm.eb.formplugin.bizimport.BizImportPagePlugin;

public class BizImportMatchTask extends AbstractViewPluginTask {


	@Override
	public void doExecute(RequestContext requestContext, Map<String, Object> data) throws KDException {
		String url = (String) data.get("url");
		Long modelId = Long.parseLong((String) data.get("modelId"));
		String bizType =  (String) data.get("bizType");
		// The bizParam value must have been written with the SerializationUtils Base64 serializer;
		// the cast to a map is unchecked.
		Map<String,Object> bizParam = (Map<String, Object>) SerializationUtils.deSerializeFromBase64((String) data.get("bizParam"));
		//回调业务页面插件执行匹配
		BizImportPagePlugin plugin = (BizImportPagePlugin)this.getPlugin();
		plugin.executeMatchLogic(url,modelId,bizType,bizParam);
	}

	public String getLogKey() {
		return "BizImportMatchTask";
	}

}
