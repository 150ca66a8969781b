/*
 * Describes one front-end event: its name, the method name and page id it targets, a
 * preventDefault flag and optional scripts. Setters return this for chaining and store values by
 * reference.
 */
package kd.epm.eb.common.pojo;

import java.io.Serializable;

/**
 * 前端事件：触发后调用的后端方法。
 */
public class EventPojo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String eventNameString;
    private String methodNameString;
    private String pageIdString;
    /**
     * Boxed Boolean, so null is possible besides true and false; unboxing a null throws
     * NullPointerException.
     */
    private Boolean preventDefaultBoolean;

    /**
     * Optional scripts attached to the event; null until setEvalPojo is called.
     */
    private EvalPojo evalPojo;
    public String getEventNameString() {
        return eventNameString;
    }

    public EventPojo setEventNameString(String eventNameString) {
        this.eventNameString = eventNameString;
        return this;
    }

    public String getMethodNameString() {
        return methodNameString;
    }

    public EventPojo setMethodNameString(String methodNameString) {
        this.methodNameString = methodNameString;
        return this;
    }

    public String getPageIdString() {
        return pageIdString;
    }

    public EventPojo setPageIdString(String pageIdString) {
        this.pageIdString = pageIdString;
        return this;
    }

    public Boolean getPreventDefaultBoolean() {
        return preventDefaultBoolean;
    }

    public EventPojo setPreventDefaultBoolean(Boolean preventDefaultBoolean) {
        this.preventDefaultBoolean = preventDefaultBoolean;
        return this;
    }

    public EvalPojo getEvalPojo() {
        return evalPojo;
    }

    public EventPojo setEvalPojo(EvalPojo evalPojo) {
        this.evalPojo = evalPojo;
        return this;
    }
}
