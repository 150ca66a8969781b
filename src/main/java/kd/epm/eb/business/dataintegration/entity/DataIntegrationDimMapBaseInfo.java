/*
 * Serializable holder of a member mapping's base info. openMemberMapBaseForm hands it to the base
 * info form as serialized bytes. getOrSelMapInfo reads it back from those bytes, or builds a fresh
 * one from the form's current field values.
 */
package kd.epm.eb.business.dataintegration.entity;

import java.io.Serializable;

import kd.epm.eb.common.dataintegration.DataIntegrationType;
import kd.epm.eb.common.dataintegration.IntegrationSchemeType;

/**
 * 维度成员映射的基本信息：编码、名称、集成类型、对接方案类型、模型和映射分类
 */
public class DataIntegrationDimMapBaseInfo implements Serializable {

    /**
     * Kept fixed so the bytes stored when the form opens still deserialize when the form reads
     * them back.
     */
    private static final long serialVersionUID = 1L;

    private String number;
    private String name;
    private DataIntegrationType integrationType;
    private IntegrationSchemeType schemeType;
    /**
     * Filled from the form's modelid value, either from a loaded object's id or by converting the
     * raw value.
     */
    private Long modelId;
    /**
     * Null when the form's mapcat value is not a loaded object.
     */
    private Long mapCatId;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public DataIntegrationType getIntegrationType() {
        return integrationType;
    }

    public void setIntegrationType(DataIntegrationType integrationType) {
        this.integrationType = integrationType;
    }

    public IntegrationSchemeType getSchemeType() {
        return schemeType;
    }

    public void setSchemeType(IntegrationSchemeType schemeType) {
        this.schemeType = schemeType;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getMapCatId() {
        return mapCatId;
    }

    public void setMapCatId(Long mapCatId) {
        this.mapCatId = mapCatId;
    }
}
