/*
 * Two read accessors: the coordinates keyed by dimension, and the value.
 */
package kd.epm.eb.olap.api.metadata;

import java.util.Map;

/**
 * 多维库的单元格：各维度的成员编码与值
 */
public interface IKDCell {

    Map<String, String> getMemberMap();

    Object getValue();
}
