/*
 * Response value built only through three factories, since it has no setters. success sets success
 * and data; ack sets success and ackOnly and leaves data null; bizFail leaves success false and
 * carries the message. The cmd echoes the command or key that was dispatched.
 */
package kd.epm.eb.common.framework.bizevt.dto;

import java.io.Serializable;

/**
 * 业务事件响应：成功并带数据、仅应答，或业务失败并带提示。
 */
public class BizEvtResp<T> implements Serializable {
    private static final long serialVersionUID = 1L;

    private String cmd;
    private boolean success;
    private boolean ackOnly;
    private String message;
    private T data;

    public static <T> BizEvtResp<T> success(String cmd, T data) {
        BizEvtResp<T> resp = new BizEvtResp<>();
        resp.cmd = cmd;
        resp.success = true;
        resp.data = data;
        return resp;
    }

    public static <T> BizEvtResp<T> ack(String cmd) {
        BizEvtResp<T> resp = new BizEvtResp<>();
        resp.cmd = cmd;
        resp.success = true;
        resp.ackOnly = true;
        return resp;
    }

    /**
     * The success flag keeps its default false, which is what marks this response as a failure.
     */
    public static <T> BizEvtResp<T> bizFail(String cmd, String message) {
        BizEvtResp<T> resp = new BizEvtResp<>();
        resp.cmd = cmd;
        resp.message = message;
        return resp;
    }

    public String getCmd() { return cmd; }

    public boolean isSuccess() { return success; }

    public boolean isAckOnly() { return ackOnly; }

    public String getMessage() { return message; }

    public T getData() { return data; }
}
