/*
 * Parameters for opening a batch rule scheme: model, scheme id and a type string. The setters
 * return this so they can be chained, and RuleBatchUtils.open passes the object as JSON.
 */
package kd.epm.eb.formplugin.rulebatch;

import java.io.Serializable;

/**
 * 打开批量规则方案的参数：体系、方案与打开方式（{@link OpenRuleBatchPojoTypeEnum}）
 */
public class OpenRuleBatchPojo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long modelIdLong;
    private Long ruleBatchIdLong;
    private String typeString;

    public Long getModelIdLong() {
        return modelIdLong;
    }

    /**
     * Fluent setter; the object is only read after all fields are set, since it is serialized when
     * the form opens.
     */
    public OpenRuleBatchPojo setModelIdLong(Long modelIdLong) {
        this.modelIdLong = modelIdLong;
        return this;
    }

    public Long getRuleBatchIdLong() {
        return ruleBatchIdLong;
    }

    public OpenRuleBatchPojo setRuleBatchIdLong(Long ruleBatchIdLong) {
        this.ruleBatchIdLong = ruleBatchIdLong;
        return this;
    }

    public String getTypeString() {
        return typeString;
    }

    public OpenRuleBatchPojo setTypeString(String typeString) {
        this.typeString = typeString;
        return this;
    }
}
