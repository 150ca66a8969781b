/*
 * Clears old examine-check results from a report page and starts a new check, but only when the
 * operation key is in the trigger list held by ExamineCheckTriggerService. The asynchronous entry
 * dispatches on the plugin's type. List and background-task plugins clear the page cache through
 * removeExamineRemarkColCache and then start a job through ReportJobHelper. The workbench plugin
 * uses its own helper and a real-time progress job. The synchronous entry clears the same cache
 * and runs BgExamineCheckCommand in the caller's thread. In every path the old cache is cleared
 * before the new check begins. Failures are logged and swallowed, so the caller's operation
 * continues.
 */
package kd.epm.eb.formplugin.reportscheme.utils;

import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.examinev2.service.ExamineCheckTriggerService;
import kd.epm.eb.business.job.viewplugintask.ViewPluginTaskParam;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.asynctask.helper.ReportJobHelper;
import kd.epm.eb.formplugin.reportscheme.ReportPreparationListPlugin;
import kd.epm.eb.formplugin.task.command.BgExamineCheckCommand;
import kd.epm.eb.formplugin.task.command.IBgTaskExecutePlugin;
import kd.epm.eb.formplugin.workbench.WorkbenchReportPlugin;
import kd.epm.eb.formplugin.workbench.command.dto.CommandParam;
import kd.epm.eb.formplugin.workbench.helper.ReportCommandHelper;
import kd.epm.eb.formplugin.workbench.helper.WorkbenchReportProcessHelper;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.epbs.common.util.job.RealTimeJobBuilder;

/**
 * 勾稽检查扩展触发工具类
 * <p>
 * 统一处理勾稽检查的 operateKey 查询、缓存清除和任务启动。
 * </p>
 */
public final class ExamineCheckTriggerUtils {

    private static final Log log = LogFactory.getLog(ExamineCheckTriggerUtils.class);

    /**
     * Private constructor: the class holds only static methods.
     */
    private ExamineCheckTriggerUtils() {
    }

    /**
     * 尝试触发勾稽检查扩展点（异步版本）
     * <p>
     * 当操作 key 在勾稽检查触发列表中时，清除旧的勾稽缓存并启动新的勾稽检查任务。
     * </p>
     *
     * @param operateKey 操作标识
     * @param plugin     plugin 实例（ReportPreparationListPlugin、IBgTaskExecutePlugin 或 WorkbenchReportPlugin）
     */
    public static void tryTriggerExamineCheckExt(String operateKey, Object plugin) {
        // The catch covers the trigger-key lookup, the cache clearing and the job start alike, so
        // none of them can make the triggering operation fail.
        try {
            Set<String> triggerKeys = ExamineCheckTriggerService.getInstance().getTriggerOperateKeys();
            // When the key is not a trigger key, nothing happens: no cache is cleared and no job
            // starts.
            if (!triggerKeys.contains(operateKey)) {
                return;
            }

            // A plugin of any other type passes the key check and then does nothing.
            if (plugin instanceof ReportPreparationListPlugin) {
                ReportPreparationListPlugin rptPlugin = (ReportPreparationListPlugin) plugin;
                removeExamineRemarkColCache(
                        rptPlugin.getView(),
                        rptPlugin.getReportProcessPlugin(),
                        IDUtils.toLong(rptPlugin.getView().getPageCache().get("current_report_id"))
                );
                ReportJobHelper.startExamineCheckJob(rptPlugin.getView(), rptPlugin.getPluginName(), operateKey);
            } else if (plugin instanceof IBgTaskExecutePlugin) {
                IBgTaskExecutePlugin bgPlugin = (IBgTaskExecutePlugin) plugin;
                removeExamineRemarkColCache(
                        bgPlugin.getView(),
                        bgPlugin.getReportProcessPlugin(),
                        IDUtils.toLong(bgPlugin.getView().getPageCache().get("current_report_id"))
                );
                // Same flow as the list-plugin branch, with the background-task plugin's view and
                // name.
                ReportJobHelper.startExamineCheckJob(bgPlugin.getView(), bgPlugin.getPluginName(), operateKey);
            } else if (plugin instanceof WorkbenchReportPlugin) {
                WorkbenchReportPlugin wbPlugin = (WorkbenchReportPlugin) plugin;
                // The workbench plugin keeps its caches and its job setup separately, so it gets
                // its own handler.
                handleWorkbenchExamineCheck(wbPlugin, operateKey);
            }
        } catch (Exception e) {
            // 扩展点不影响主流程，仅记录日志
            log.error("examine check trigger ext error, operateKey={}", operateKey, e);
        }
    }

    /**
     * 尝试触发勾稽检查扩展点（同步版本）
     * <p>
     * 当操作 key 在勾稽检查触发列表中时，清除旧的勾稽缓存并同步执行勾稽检查逻辑。
     * </p>
     *
     * @param operateKey 操作标识
     * @param plugin     IBgTaskExecutePlugin 实例
     */
    public static void tryTriggerExamineCheckExtSync(String operateKey, IBgTaskExecutePlugin plugin) {
        try {
            Set<String> triggerKeys = ExamineCheckTriggerService.getInstance().getTriggerOperateKeys();
            if (!triggerKeys.contains(operateKey)) {
                return;
            }
            removeExamineRemarkColCache(
                    plugin.getView(),
                    plugin.getReportProcessPlugin(),
                    IDUtils.toLong(plugin.getView().getPageCache().get("current_report_id"))
            );
            // Runs the check right away in the current thread, and the call returns only after the
            // command finishes.
            new BgExamineCheckCommand(operateKey).execute(plugin);
        } catch (Exception e) {
            log.error("examine check trigger ext sync error, operateKey={}", operateKey, e);
        }
    }

    /**
     * 清除勾稽检查相关的缓存数据
     */
    private static void removeExamineRemarkColCache(IFormView view, AbstractReportPlugin reportProcessPlugin, Long processId) {
        // 清除勾稽检查结果的注释列
        if (reportProcessPlugin != null) {
            reportProcessPlugin.removeRemarkCol("remarkColpr", true);
        }

        // 清除勾稽检查的缓存数据
        view.getPageCache().remove("examineCheckResult" + processId);
        view.getPageCache().remove("examineSignColor" + processId);
        view.getPageCache().remove("RUNEXAMINEWHENOPEN_SIGN" + processId);
    }

    /**
     * 处理 WorkbenchReportPlugin 的勾稽检查触发
     * <p>
     * Workbench 使用不同的勾稽检查任务类：WorkbenchExamineCheckTask，
     * 需要通过 RealTimeJobBuilder 构造后台进度面板任务。
     * </p>
     */
    private static void handleWorkbenchExamineCheck(WorkbenchReportPlugin wbPlugin, String operateKey) {
        IFormView formView = wbPlugin.getView();

        // 清除旧的勾稽缓存
        WorkbenchReportProcessHelper reportProcessHelper =
                new WorkbenchReportProcessHelper(wbPlugin);
        // Old workbench results are cleared before the new job is built, so the progress form
        // starts from an empty state.
        reportProcessHelper.removeExamineRemarkColCache();

        // 启动后台执行进度面板任务
        CommandParam param = ReportCommandHelper.buildCommandInReport(formView);
        ViewPluginTaskParam taskParam = new ViewPluginTaskParam(
                formView.getPageId(), wbPlugin.getPluginName(), true);
        RealTimeJobBuilder realTimeJobBuilder = new RealTimeJobBuilder();
        // The job can neither be stopped nor sent to the background, but it shows a close button.
        // On close, the callback is routed to the plugin's name with the action id
        // "ExamineCheckTaskCallBack".
        realTimeJobBuilder.setCanStop(false).setCanBackground(false).setShowClose(true)
                .setJobTitle(ResManager.loadKDString("勾稽检查", "WorkbenchReportPlugin_3",
                        "epm-eb-formplugin", new Object[0]))
                .setTaskClassName("kd.epm.eb.formplugin.asynctask.workbench.WorkbenchExamineCheckTask")
                .addCustomParams("viewPluginTaskParam", SerializationUtils.serializeToBase64(taskParam))
                .addCustomParams("cmd", operateKey)
                .addCustomParams("param", SerializationUtils.serializeToBase64(param))
                .showForm(formView, new CloseCallBack(wbPlugin.getPluginName(), "ExamineCheckTaskCallBack"));
    }
}
