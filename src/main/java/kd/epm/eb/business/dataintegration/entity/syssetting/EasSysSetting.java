/*
 * Adds the integration object and the multi business field flag to the shared setting.
 * showBizFieldCol reads the flag only when the restored setting is of this class.
 */
package kd.epm.eb.business.dataintegration.entity.syssetting;

/**
 * 外部系统设置：集成对象（isc_metadata_schema）和是否启用多业务字段
 */
public class EasSysSetting extends SysSettingInfo {

    private static final long serialVersionUID = 1L;

    private Long obj;
    /**
     * When true, showBizFieldCol reports that the mapping entry shows a business field column.
     */
    private boolean useMulBizField;

    public Long getObj() {
        return obj;
    }

    public void setObj(Long obj) {
        this.obj = obj;
    }

    public boolean isUseMulBizField() {
        return useMulBizField;
    }

    public void setUseMulBizField(boolean useMulBizField) {
        this.useMulBizField = useMulBizField;
    }
}
