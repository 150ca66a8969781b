/*
 * Exports report sections synchronously into in-memory POI workbooks. It builds an export task
 * with a 1800 timeout under the RPTSECTION caller and registers that timeout against the export
 * log id. It then runs the command on the current thread and returns the workbooks it produced.
 */
package kd.epm.eb.formplugin.report.excel.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.enums.POIExportCallerEnum;
import kd.epm.eb.common.report.excel.ExportExceptionHelper;
import kd.epm.eb.formplugin.report.excel.command.POIExportCommand;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportDataRequest;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportTaskRequest;

import org.apache.poi.ss.usermodel.Workbook;

public class RptExportMService {

    public List<Workbook> exportRpt(List<ReportExportDataRequest> request, boolean needFlush) {
        List<Workbook> result = new ArrayList<>(16);
        ReportExportTaskRequest reportExportTaskRequest = ExportLogService.getInstance().createReportExportTaskRequest(request,1800L, POIExportCallerEnum.RPTSECTION);
        // When no task request is created, an empty list is returned instead of null.
        if(reportExportTaskRequest!=null){
            ExportExceptionHelper.getInstance().setTimeout(String.valueOf(reportExportTaskRequest.getExportLogId()),1800);
            POIExportCommand exportCmd = new POIExportCommand(reportExportTaskRequest);
            exportCmd.setNeedFlush(needFlush);
            Map<String,Workbook> workbooks=exportCmd.writeToWorkbookV1(POIExportCallerEnum.RPTSECTION);

            // Only the map's values are kept, so the keys that writeToWorkbookV1 returns are
            // dropped.
            if (workbooks != null && !workbooks.isEmpty()) {
                result.addAll(workbooks.values());
            }
        }
        return result;
    }
}
