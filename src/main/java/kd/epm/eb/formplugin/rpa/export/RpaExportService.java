/*
 * Exports one workbook per scheme entry. For each entry that has an organization and a template,
 * getExportUrl finds the report process in the scheme's model and period and builds a data export
 * request. export writes that workbook through POIExportCommand and uploads it as a temporary
 * file. The resulting URLs are returned with entity, template and file name, in entry order. The
 * class keeps no per-call state, so one shared instance serves every caller.
 */
package kd.epm.eb.formplugin.rpa.export;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.poi.ss.usermodel.Workbook;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.POIExportCallerEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.report.excel.ExportExceptionHelper;
import kd.epm.eb.formplugin.regularreport.helper.dto.JqDownloadParam;
import kd.epm.eb.formplugin.report.excel.command.POIExportCommand;
import kd.epm.eb.formplugin.report.excel.service.ExportLogService;
import kd.epm.eb.spread.report.excel.constant.ReportExportTypeEnum;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportDataRequest;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportTaskRequest;

/**
 * 报送方案导出：方案的每个报表分录（组织、模板）在方案期间的报表（eb_reportprocess）连同数据导出一份工作簿，给出其下载地址；
 * 没有报表的分录不导出
 */
public class RpaExportService {
    private static final RpaExportService INSTANCE = new RpaExportService();
    /**
     * The same value is passed as the export task's timeout and, cast to int, as the timeout
     * registered under the export log id.
     */
    private static final long TIMEOUT = 1800L;

    public static RpaExportService getInstance() {
        return INSTANCE;
    }

    /**
     * Returns an empty list when the scheme has no entries, no period, or no entry with a matching
     * report process, because skipped entries add nothing.
     */
    public List<JqDownloadParam> getExportUrl(DynamicObject rpaScheme) {
        DynamicObject period = rpaScheme.getDynamicObject("period");
        long modelId = rpaScheme.getLong("model.id");
        List<JqDownloadParam> params = new ArrayList<>(16);
        for (DynamicObject report : rpaScheme.getDynamicObjectCollection("entryentity")) {
            DynamicObject entity = report.getDynamicObject("entity");
            DynamicObject template = report.getDynamicObject("template");
            // The period check sits inside the loop, so a scheme without a period skips every
            // entry.
            if (entity == null || template == null || period == null) {
                continue;
            }
            // Sorted by id and limited to one row, so when several processes match, only the
            // lowest id is exported.
            DynamicObjectCollection processes = QueryServiceHelper.query("eb_reportprocess", "id,entityview",
                    new QFilter("model", "=", modelId).and("template", "=", template.getLong("id"))
                            .and("entity", "=", entity.getLong("id")).and("period", "=", period.getLong("id")).toArray(), "id", 1);
            if (processes.isEmpty()) {
                continue;
            }
            // For template Sales, entity HQ and period P1 this gives Sales_HQ_P1. The same string
            // later picks the workbook out of the map in export.
            String fileName = name(template) + "_" + name(entity) + "_" + name(period);
            // Only the first process row supplies the entity view and the process id for the
            // request.
            ReportExportDataRequest request = new ReportExportDataRequest(template.getLong("id"), entity.getLong("id"),
                    processes.get(0).getLong("entityview"), processes.get(0).getLong("id"), 0L, ProcessTypeEnum.REPORT, modelId,
                    false, true, null, fileName, name(template), ReportExportTypeEnum.EXPORT_DATA, true);
            JqDownloadParam param = new JqDownloadParam();
            param.setEntityId(entity.getLong("id"));
            param.setTemplateId(template.getLong("id"));
            param.setFileName(fileName + ".xlsx");
            // Each workbook is built and uploaded before the next entry is queried, so the call
            // takes as long as all exports together.
            param.setUrl(export(request));
            params.add(param);
        }
        return params;
    }

    /** 一张报表按报送导出（POIExportCommand，调用方 RPA）写成工作簿，上传为临时文件 */
    private static String export(ReportExportDataRequest request) {
        ReportExportTaskRequest taskRequest = ExportLogService.getInstance()
                .createReportExportTaskRequest(Collections.singletonList(request), TIMEOUT, POIExportCallerEnum.RPA);
        ExportExceptionHelper.getInstance().setTimeout(String.valueOf(taskRequest.getExportLogId()), (int) TIMEOUT);
        POIExportCommand command = new POIExportCommand(taskRequest);
        // The workbooks come back keyed by file name, so the lookup uses the name the request was
        // built with.
        Workbook workbook = command.writeToWorkbookV1(POIExportCallerEnum.RPA).get(request.getFileName());
        return command.uploadTempFileCache(workbook, request.getFileName() + ".xlsx");
    }

    private static String name(DynamicObject object) {
        return object.getString("name");
    }
}
