// Stand-in for the maker's planning base library: the outcome of a service call (success, message, data).
package kd.epm.epbs.common.util;

import java.io.Serializable;

public class EpbsOperationResult implements Serializable {
    private static final long serialVersionUID = 1L;

    private final boolean success;
    private final String msg;
    private final Object data;

    public EpbsOperationResult(boolean success, String msg, Object data) {
        this.success = success;
        this.msg = msg;
        this.data = data;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMsg() {
        return msg;
    }

    public Object getData() {
        return data;
    }
}
