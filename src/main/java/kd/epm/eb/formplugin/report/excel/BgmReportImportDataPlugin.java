/*
 * Work starts only on the btnok click, which checks the attachment panel and then launches a
 * real-time job that runs BgmReportImportDataTask with the file list and this form's own custom
 * parameters. The job form's close callback, tagged importDataTask, is the second half: it parses
 * the returned task info, starts the error-file downloads and hands a message back to the parent
 * before closing.
 */
package kd.epm.eb.formplugin.report.excel;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.schedule.api.TaskInfo;
import kd.epm.eb.common.utils.excelImport.POIUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.report.excel.controller.BgmReportImportDataTask;
import kd.epm.epbs.common.util.job.RealTimeJobBuilder;

/**
 * 导入数据（bgm_importdata）：上传的工作簿（xlsx 或其压缩包）由导入任务写入报表，
 * 任务结束后下载各文件的错误清单，把结果交回打开本页面的页面（importData）并关闭
 */
public class BgmReportImportDataPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // One map per uploaded file; the whole list is serialized to JSON unchanged as the files
        // parameter.
        List<Map<String, Object>> files = ((AttachmentPanel) getControl("attachmentpanelap")).getAttachmentData();
        if (files.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("请先上传文件。", "BgmReportImportDataPlugin_01", "epm-eb-formplugin"));
            return;
        }
        RealTimeJobBuilder jobBuilder = new RealTimeJobBuilder();
        // The job can be neither stopped nor sent to the background, so the user waits on it, with
        // only a close button available.
        jobBuilder.setCanStop(false).setCanBackground(false).setShowClose(true)
                .setJobTitle(ResManager.loadKDString("导入数据", "ReportPreparationListPlugin_excel_03", "epm-eb-formplugin"))
                .setTaskClassName(BgmReportImportDataTask.class.getName())
                .addCustomParams("files", SerializationUtils.toJsonString(files));
        // Every custom parameter this form was opened with is passed on to the job, so the task
        // receives the caller's context alongside files.
        getView().getFormShowParameter().getCustomParams().forEach(jobBuilder::addCustomParams);
        jobBuilder.showForm(getView(), new CloseCallBack(this, "importDataTask"));
    }

    /**
     * 导入任务结束：结果为任务的自定义数据 message，失败时为任务的说明；errorFiles 为各文件错误清单的下载地址
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // Any other action id, or return data that is not a map, leaves this form open and sends
        // nothing to the parent.
        if (!"importDataTask".equals(e.getActionId()) || !(e.getReturnData() instanceof Map)) {
            return;
        }
        TaskInfo taskInfo = SerializationUtils.fromJsonString((String) ((Map<?, ?>) e.getReturnData()).get("taskinfo"), TaskInfo.class);
        // Fallback result: when the task stored no data, its description is what the parent
        // receives.
        String message = taskInfo.getDesc();
        if (taskInfo.getData() != null) {
            Map<?, ?> data = SerializationUtils.fromJsonString(taskInfo.getData(), Map.class);
            // When data is present, message replaces the description, and the data must also carry
            // an errorFiles list; each entry is turned into a string and downloaded in order.
            message = (String) data.get("message");
            for (Object url : (List<?>) data.get("errorFiles")) {
                POIUtils.downloadFile(getView(), String.valueOf(url));
            }
        }
        getView().returnDataToParent(message);
        getView().close();
    }
}
