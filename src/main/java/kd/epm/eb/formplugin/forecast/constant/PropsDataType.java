/*
 * String tags that a pushed PropsData carries in dataType, one for each kind of push.
 */
package kd.epm.eb.formplugin.forecast.constant;

/**
 * 推送给自定义控件的数据类型，前端据此决定如何处理 data。
 */
public interface PropsDataType {
    String DATA_INIT = "init";
    String DATA_UPDATE = "update";
    String DATA_REBUILD = "rebuild";
    String ERROR = "error";
    String DATA_ACK = "ack";
}
