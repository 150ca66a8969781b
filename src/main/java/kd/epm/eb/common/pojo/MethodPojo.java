/*
 * Serializable carrier of three strings for a method listened on a front-end element: the listen
 * method name, the method name and the event name. Setters return this for chaining, and every
 * field starts null.
 */
package kd.epm.eb.common.pojo;

import java.io.Serializable;

/**
 * 前端元素上监听的方法
 */
public class MethodPojo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Set independently of methodNameString; nothing here ties the two together.
     */
    private String listenMethodNameString;
    private String methodNameString;

    private String eventNameString;
    public String getListenMethodNameString() {
        return listenMethodNameString;
    }

    public MethodPojo setListenMethodNameString(String listenMethodNameString) {
        this.listenMethodNameString = listenMethodNameString;
        return this;
    }

    public String getMethodNameString() {
        return methodNameString;
    }

    public MethodPojo setMethodNameString(String methodNameString) {
        this.methodNameString = methodNameString;
        return this;
    }

    public String getEventNameString() {
        return eventNameString;
    }

    public MethodPojo setEventNameString(String eventNameString) {
        this.eventNameString = eventNameString;
        return this;
    }
}
