/*
 * Serves the expand-all request by copying its member info, paging, reference-function member
 * scope, dataset id and view map into a filter request, then running the filter list handler on
 * it. Filters, column order and sort field stay unset, so the result is the unfiltered list in the
 * helper's default row order.
 */
package kd.epm.eb.formplugin.datatrace.handler;

import kd.epm.eb.common.framework.bizevt.AbstractBizEvtHandler;
import kd.epm.eb.common.framework.bizevt.BizEvtContext;
import kd.epm.eb.common.framework.bizevt.dto.BizEvtResp;
import kd.epm.eb.formplugin.datatrace.dto.request.ExpandAllReq;
import kd.epm.eb.formplugin.datatrace.dto.request.FilterListReq;
import kd.epm.eb.formplugin.datatrace.dto.response.ExpandAllResp;

/**
 * 展开列表请求处理器。
 * <p>根据请求参数展开数据列表，返回指定页的数据行及列定义信息。
 * 内部委托给{@link FilterListHandler}执行实际查询逻辑。</p>
 */
public class ExpandAllHandler extends AbstractBizEvtHandler<ExpandAllReq, ExpandAllResp> {

    private final FilterListHandler delegate = new FilterListHandler();

    /** 执行展开列表逻辑。 */
    @Override
    protected BizEvtResp<ExpandAllResp> doHandle(BizEvtContext ctx, ExpandAllReq req) {
        FilterListReq filterReq = new FilterListReq();
        filterReq.setMemInfo(req.getMemInfo());
        filterReq.setPageIndex(req.getPageIndex());
        filterReq.setPageSize(req.getPageSize());
        filterReq.setRefFuncMemberScope(req.getRefFuncMemberScope());
        filterReq.setDatasetId(req.getDatasetId());
        filterReq.setViewMap(req.getViewMap());
        return delegate.doHandle(ctx, filterReq);
    }
}
