/*
 * Serializable value object for a scheme's base info. It stores whatever the setters receive and
 * checks nothing, so any field may be null.
 */
package kd.epm.eb.business.dataintegration.entity;

import java.io.Serializable;

import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.epm.eb.common.dataintegration.DataIntegrationType;
import kd.epm.eb.common.dataintegration.IntegrationSchemeType;

/**
 * 数据集成方案的基本信息：集成类型、对接方案类型、编码、名称、状态
 */
public class IntegrationSchemeBaseInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private DataIntegrationType integrationType;
    private IntegrationSchemeType schemeType;
    private String number;
    /**
     * Held as an OrmLocaleValue rather than the plain String used for the mapping base info name.
     */
    private OrmLocaleValue name;
    /**
     * Boxed, so an unset status stays null and is distinct from false.
     */
    private Boolean status;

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

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public OrmLocaleValue getName() {
        return name;
    }

    public void setName(OrmLocaleValue name) {
        this.name = name;
    }

    public Boolean getStatus() {
        return status;
    }

    public void setStatus(Boolean status) {
        this.status = status;
    }
}
