// Stand-in for the maker's planning base library: runs the distribution of the given schemes as a job over the view.
package kd.epm.epbs.formplugin.erp;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.epm.epbs.business.erp.task.McSchemeExecuteTask;
import kd.epm.epbs.common.util.job.RealTimeJobBuilder;

public class ErpDisSchemeFormExecuteUtil {

    public static void execute(List<Long> schemeIds, IFormView view, CloseCallBack closeCallBack) {
        new RealTimeJobBuilder()
                .setShowClose(true)
                .setJobTitle(ResManager.loadKDString("执行分发", "ErpDisSchemeFormExecuteUtil_1", "epm-epbs-formplugin"))
                .setTaskClassName(McSchemeExecuteTask.class.getName())
                .addCustomParams("schemeList", schemeIds)
                .showForm(view, closeCallBack);
    }
}
