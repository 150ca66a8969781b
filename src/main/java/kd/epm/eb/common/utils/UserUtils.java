package kd.epm.eb.common.utils;

import kd.bos.context.RequestContext;

/**
 * 当前用户：取自请求上下文。
 */
public class UserUtils {

    private UserUtils() {
    }

    public static Long getUserId() {
        return RequestContext.get().getCurrUserId();
    }

    public static String getUserName() {
        return RequestContext.get().getUserName();
    }
}
