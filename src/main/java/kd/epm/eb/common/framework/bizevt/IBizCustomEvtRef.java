/*
 * Its two values must equal a custom event's key and name exactly. The first registered ref also
 * supplies the default control key for clicks and callbacks.
 */
package kd.epm.eb.common.framework.bizevt;

/**
 * 自定义控件 key 与其自定义事件名。
 */
public interface IBizCustomEvtRef {

    String controlKey();

    String customEvtName();
}
