/*
 * Opens the ERP source report by passing the whole context and request to DataTraceErpHelper, then
 * always acknowledges the command whatever the helper does.
 */
package kd.epm.eb.formplugin.datatrace.handler;

import kd.epm.eb.common.framework.bizevt.AbstractBizEvtHandler;
import kd.epm.eb.common.framework.bizevt.BizEvtContext;
import kd.epm.eb.common.framework.bizevt.dto.BizEvtResp;
import kd.epm.eb.formplugin.datatrace.dto.request.OpenSourceReportReq;
import kd.epm.eb.formplugin.datatrace.helper.DataTraceErpHelper;

/**
 * 查看源报表：打开 ERP 报表。
 */
public class OpenSourceReportHandler extends AbstractBizEvtHandler<OpenSourceReportReq, Void> {

    @Override
    protected BizEvtResp<Void> doHandle(BizEvtContext ctx, OpenSourceReportReq req) {
        DataTraceErpHelper.openErpReport(ctx, req);
        return BizEvtResp.ack(ctx.cmd());
    }
}
