/*
 * Minimal channel a handler uses to send a tip message back to the front end.
 */
package kd.epm.eb.common.framework.bizevt;

/**
 * 处理器回写前端的通道。
 */
public interface BizEvtClient {

    void tip(String message);
}
