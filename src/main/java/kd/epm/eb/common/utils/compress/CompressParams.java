/*
 * A serializable holder for where child nodes being moved are queried from: the source entity, the
 * fields to select and the target dimension number.
 */
package kd.epm.eb.common.utils.compress;

import java.io.Serializable;

/**
 * 移动下级节点时查询来源的参数：来源实体、查询字段、目标维度
 */
public class CompressParams implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String entityNumber;
    private final String selectFields;
    private final String dimNumber;

    public CompressParams(String entityNumber, String selectFields, String dimNumber) {
        this.entityNumber = entityNumber;
        this.selectFields = selectFields;
        this.dimNumber = dimNumber;
    }
}
