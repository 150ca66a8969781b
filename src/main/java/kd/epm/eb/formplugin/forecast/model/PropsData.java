/*
 * Serializable holder with plain accessors. data is an untyped Object, so a receiver can only tell
 * its shape from dataType, and nothing here restricts dataType to the PropsDataType tags.
 */
package kd.epm.eb.formplugin.forecast.model;

import java.io.Serializable;
import java.util.Map;

/**
 * 推送给自定义控件的数据：类型、数据和（仅初始化时的）多语言文本。
 */
public class PropsData implements Serializable {
    private static final long serialVersionUID = 1L;

    private String dataType;
    private Object data;
    private Map<String, String> i18n;

    public String getDataType() { return dataType; }
    public void setDataType(String dataType) { this.dataType = dataType; }

    public Object getData() { return data; }
    public void setData(Object data) { this.data = data; }

    public Map<String, String> getI18n() { return i18n; }
    public void setI18n(Map<String, String> i18n) { this.i18n = i18n; }
}
