/*
 * Background task that reassigns the selected scheme assignment records through the assignment
 * service. It then sends a success marker back to the list page as custom data.
 */
package kd.epm.eb.formplugin.reportscheme.task;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;
import kd.epm.eb.business.job.viewplugintask.AbstractViewPluginTask;
import kd.epm.eb.business.reportscheme.service.ReportSchemeAssignService;

/**
 * 报表方案列表的重新下达：参数 schemeAssignIdSet 中的下达记录按方案当前的分配重新下达，结果 reAssignResult 回到列表
 */
public class ReportSchemeReAssignTask extends AbstractViewPluginTask {

    @Override
    public void doExecute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        Set<Long> schemeAssignIdSet = SerializationUtils.deSerializeFromBase64((String) params.get("schemeAssignIdSet"));
        ReportSchemeAssignService.getInstance().reAssign((Long) params.get("modelId"), schemeAssignIdSet);
        // Sent only after reAssign returns; if it throws, no result is reported.
        feedbackCustomdata(Collections.singletonMap("reAssignResult", "success"));
    }
}
