/*
 * Serialized by serSysSetting and restored by desSysSetting when the scheme type is GL, so these
 * property names are the keys in the stored text. Each main field has a ref counterpart used for
 * the auxiliary field group.
 */
package kd.epm.eb.business.dataintegration.entity.syssetting;

/**
 * 账务系统设置：业务字段、账务对象（科目表、期间类型或核算项目类型）、组织视图，主字段和辅助字段各一组
 */
public class GlSysSetting extends SysSettingInfo {

    private static final long serialVersionUID = 1L;

    private String bizField;
    private Long glObj;
    /**
     * Boxed ids stay null in the restored object when their key is missing from the stored JSON.
     */
    private Long costView;
    private String refBizField;
    private Long refGlObj;
    private Long refCostView;

    public String getBizField() {
        return bizField;
    }

    public void setBizField(String bizField) {
        this.bizField = bizField;
    }

    public Long getGlObj() {
        return glObj;
    }

    public void setGlObj(Long glObj) {
        this.glObj = glObj;
    }

    public Long getCostView() {
        return costView;
    }

    public void setCostView(Long costView) {
        this.costView = costView;
    }

    public String getRefBizField() {
        return refBizField;
    }

    public void setRefBizField(String refBizField) {
        this.refBizField = refBizField;
    }

    public Long getRefGlObj() {
        return refGlObj;
    }

    public void setRefGlObj(Long refGlObj) {
        this.refGlObj = refGlObj;
    }

    public Long getRefCostView() {
        return refCostView;
    }

    public void setRefCostView(Long refCostView) {
        this.refCostView = refCostView;
    }
}
