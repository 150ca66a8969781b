/*
 * Keeps the state that the member-mapping import and export handlers share: the current form view,
 * the source and target system settings, the integration type and the scheme type. init and
 * updateColConfig, from IBillImpExpHandler, pass straight to initConfig and updateEntryConfig of
 * MemberMapImpExpHandler. Those interface methods can reach this state only through the overridden
 * getters and setters here. Until the setters are called, whether through init or directly, every
 * getter returns null. MemberMapImportHandler extends this class and adds row validation on the
 * same state.
 */
package kd.epm.eb.formplugin.dataintegration.plugin.syssetting;

import java.util.Map;

import kd.bos.form.IFormView;
import kd.epm.eb.business.billimpexp.BillColGroup;
import kd.epm.eb.business.billimpexp.IBillImpExpHandler;
import kd.epm.eb.business.dataintegration.entity.syssetting.SysSettingInfo;
import kd.epm.eb.common.dataintegration.DataIntegrationType;
import kd.epm.eb.common.dataintegration.IntegrationSchemeType;
import kd.epm.eb.formplugin.dataintegration.plugin.syssetting.validate.MemberMapImpExpHandler;

/**
 * 维度成员映射的导出：按两侧系统设置调整列
 */
public class MemberMapExportHandler implements MemberMapImpExpHandler, IBillImpExpHandler {

    private IFormView currentFormView;
    private SysSettingInfo sourceSysSetting;
    private SysSettingInfo targetSysSetting;
    private DataIntegrationType integrationType;
    private IntegrationSchemeType schemeType;

    @Override
    public void init(IFormView formView, Map<String, Object> params) {
        initConfig(formView, params);
    }

    @Override
    public void updateColConfig(BillColGroup colConfig) {
        updateEntryConfig(colConfig);
    }

    @Override
    public IFormView getCurrentFormView() {
        return currentFormView;
    }

    @Override
    public SysSettingInfo getSourceSysSetting() {
        return sourceSysSetting;
    }

    @Override
    public SysSettingInfo getTargetSysSetting() {
        return targetSysSetting;
    }

    @Override
    public DataIntegrationType getIntegrationType() {
        return integrationType;
    }

    @Override
    public IntegrationSchemeType getSchemeType() {
        return schemeType;
    }

    @Override
    public void setCurrentFormView(IFormView currentFormView) {
        this.currentFormView = currentFormView;
    }

    @Override
    public void setSourceSysSetting(SysSettingInfo sourceSysSetting) {
        this.sourceSysSetting = sourceSysSetting;
    }

    @Override
    public void setTargetSysSetting(SysSettingInfo targetSysSetting) {
        this.targetSysSetting = targetSysSetting;
    }

    @Override
    public void setIntegrationType(DataIntegrationType integrationType) {
        this.integrationType = integrationType;
    }

    @Override
    public void setSchemeType(IntegrationSchemeType schemeType) {
        this.schemeType = schemeType;
    }
}
