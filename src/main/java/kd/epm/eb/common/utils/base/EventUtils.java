/*
 * Builds the script text attached to front-end element events. The event's script lines are
 * joined, Base64-encoded and wrapped in a call to a page method.
 */
package kd.epm.eb.common.utils.base;

import kd.epm.eb.common.pojo.EventPojo;

/**
 * 前端元素上的事件脚本
 */
public class EventUtils {

    private EventUtils() {
    }

    /** 事件要执行的脚本，多句以换行连接。 */
    public static String getEventEvalString(EventPojo eventPojo) {
        // A missing eval pojo or script list gives an empty script rather than null.
        return eventPojo.getEvalPojo() == null || eventPojo.getEvalPojo().getEvalStringList() == null
                ? "" : String.join("\n", eventPojo.getEvalPojo().getEvalStringList());
    }

    /**
     * 写在元素事件属性上的脚本：调用页面的前端方法，带上页面id和 Base64 编码的脚本；需要时阻止默认行为。
     */
    public static String getEventFunctionString(EventPojo eventPojo) {
        // Example: method m and page id p1 give window.m('p1', '<base64>');. Base64 keeps quotes
        // and newlines in the script from breaking the single-quoted argument.
        String call = StrUtils.format("window.{}('{}', '{}');", eventPojo.getMethodNameString(), eventPojo.getPageIdString(),
                StrUtils.getBase64EncodeString(getEventEvalString(eventPojo)));
        // Only an explicit TRUE adds the preventDefault call; null counts as false.
        return Boolean.TRUE.equals(eventPojo.getPreventDefaultBoolean()) ? "event.preventDefault();" + call : call;
    }
}
