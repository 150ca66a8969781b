/*
 * Map of dimension number to name that keeps insertion order.
 */
package kd.epm.eb.common.model;

import java.util.LinkedHashMap;

/**
 * 一组维度信息：维度编码 → 名称，按维度顺序
 */
public class DynamicInfoCollection extends LinkedHashMap<String, String> {

    private static final long serialVersionUID = 1L;
}
