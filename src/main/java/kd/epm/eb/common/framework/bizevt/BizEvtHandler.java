/*
 * Single-method contract the dispatch support calls once on a new instance for each event.
 */
package kd.epm.eb.common.framework.bizevt;

import kd.epm.eb.common.framework.bizevt.dto.BizEvtResp;

/**
 * 业务事件处理器：一个命令、一次回调或一次按钮点击由一个处理器实例处理。
 *
 * @param <Req>  请求类型，Void 表示没有请求体
 * @param <Resp> 响应数据类型
 */
public interface BizEvtHandler<Req, Resp> {

    BizEvtResp<Resp> handle(BizEvtContext ctx);
}
