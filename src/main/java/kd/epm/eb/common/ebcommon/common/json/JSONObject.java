/*
 * Subclass of the fastjson JSONObject that adds only a serial version id.
 */
package kd.epm.eb.common.ebcommon.common.json;

/**
 * EB 的 JSON 对象：JSON 文本与对象、列表之间的转换沿用 fastjson
 */
public class JSONObject extends com.alibaba.fastjson.JSONObject {

    private static final long serialVersionUID = 1L;
}
