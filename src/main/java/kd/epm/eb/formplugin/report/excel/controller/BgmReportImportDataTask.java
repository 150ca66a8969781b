package kd.epm.eb.formplugin.report.excel.controller;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;

/**
 * 报表数据导入的后台任务：由导入管理器回报进度
 */
public class BgmReportImportDataTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
    }

    /**
     * 回报导入进度（0-100）
     */
    public void feedback(int progress, String desc) {
        feedbackProgress(progress, desc, null);
    }
}
