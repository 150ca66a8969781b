// Stand-in for the host platform's open API result: status, message and data of one call.
package kd.bos.openapi.common.result;

import java.io.Serializable;

/**
 * success sets status true with data; fail leaves status false and sets only the message.
 */
public class CustomApiResult<T> implements Serializable {
    private static final long serialVersionUID = 1L;

    private boolean status;
    private String message;
    private T data;

    public static <T> CustomApiResult<T> success(T data) {
        CustomApiResult<T> result = new CustomApiResult<>();
        result.status = true;
        result.data = data;
        return result;
    }

    public static <T> CustomApiResult<T> fail(String message) {
        CustomApiResult<T> result = new CustomApiResult<>();
        result.message = message;
        return result;
    }

    public boolean isStatus() { return status; }

    public String getMessage() { return message; }

    public T getData() { return data; }
}
