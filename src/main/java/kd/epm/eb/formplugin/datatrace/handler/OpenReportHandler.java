/*
 * Opens a report process in the form view for the report id in the request. An empty or
 * non-numeric id is acknowledged without opening anything. Otherwise the process type comes from
 * baseInfo and defaults to REPORT. The open runs as a UI side effect only when the client is a
 * form view invoker, and the command is acknowledged in every case.
 */
package kd.epm.eb.formplugin.datatrace.handler;

import java.util.Map;

import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.framework.bizevt.AbstractBizEvtHandler;
import kd.epm.eb.common.framework.bizevt.BizEvtContext;
import kd.epm.eb.common.framework.bizevt.BizFormViewInvoker;
import kd.epm.eb.common.framework.bizevt.RequiresFormView;
import kd.epm.eb.common.framework.bizevt.dto.BizEvtResp;
import kd.epm.eb.common.pojo.ReportProcessPojo;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.datatrace.dto.request.OpenReportReq;
import kd.epm.eb.formplugin.datatrace.scope.DataTraceBaseInfo;
import kd.epm.eb.formplugin.utils.ReportOpenUtil;

/**
 * 获取报表Id 并「打开报表」
 */
@RequiresFormView
public class OpenReportHandler extends AbstractBizEvtHandler<OpenReportReq, Void> {

    @Override
    protected BizEvtResp<Void> doHandle(BizEvtContext ctx, OpenReportReq req) {
        String reportId = req.getReportId();
        if (reportId == null || reportId.isEmpty()) {
            return BizEvtResp.ack(ctx.cmd());
        }
        Long reportProcessIdLong = IDUtils.toLong(reportId);
        // The id must convert to a non-empty Long, or nothing is opened.
        if (IDUtils.isEmptyLong(reportProcessIdLong)) {
            return BizEvtResp.ack(ctx.cmd());
        }

        DataTraceBaseInfo baseInfo = ctx.scope().getBean("datatrace.baseInfo", DataTraceBaseInfo.class);
        ReportProcessPojo pojo = new ReportProcessPojo();
        pojo.setReportProcessIdLong(reportProcessIdLong);
        // baseInfo or its process type may be missing; either case falls back to the REPORT type
        // number.
        ProcessTypeEnum processType = baseInfo != null ? baseInfo.getProcessType() : null;
        pojo.setReportProcessTypeString(
                processType != null ? processType.getNumber() : ProcessTypeEnum.REPORT.getNumber());
        Map<String, String> memInfo = req.getMemInfo();
        if (ctx.client() instanceof BizFormViewInvoker) {
            BizFormViewInvoker invoker = (BizFormViewInvoker) ctx.client();
            // The open is deferred to the view side effect, and the request's member info is
            // passed through with the pojo.
            invoker.withUiSideEffect(view -> ReportOpenUtil.openReoprt(view, pojo, memInfo));
        }
        return BizEvtResp.ack(ctx.cmd());
    }
}
