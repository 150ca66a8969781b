/*
 * Runs in the background for a view plugin. It decodes the organization selection, passed as a
 * Base64 string, and hands it to the rule control list plugin for allotment.
 */
package kd.epm.eb.formplugin.control.action.asynctask;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.epm.eb.business.job.viewplugintask.AbstractViewPluginTask;
import kd.epm.eb.formplugin.control.RuleControlListPlugin;

/**
 * 控制方式分配组织的后台任务：把组织选择返回的组织（参数 returnData）交回控制方式列表插件分配。
 */
public class RuleControlOrgAllotTask extends AbstractViewPluginTask {

    @Override
    public void doExecute(RequestContext requestContext, Map<String, Object> params) {
        // The cast below requires that the task was started for a RuleControlListPlugin view.
        DynamicObjectCollection returnData = (DynamicObjectCollection) SerializationUtils.deSerializeFromBase64((String) params.get("returnData"));
        ((RuleControlListPlugin) getPlugin()).doOrgAllotForm(returnData);
    }
}
