/*
 * Shared logic for the member-mapping import/export template, written as default methods over
 * abstract getters and setters. initConfig must run first: it stores the form view, integration
 * type and scheme, and the deserialized source and target settings, through the setters.
 * updateEntryConfig then reads those values through the getters. It titles the column group and
 * makes the state column mandatory. It removes the columns that do not apply to the direction,
 * scheme and source setting, and labels the source and target column groups.
 */
package kd.epm.eb.formplugin.dataintegration.plugin.syssetting.validate;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboItem;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.billimpexp.BillColGroup;
import kd.epm.eb.business.billimpexp.col.ComboCol;
import kd.epm.eb.business.billimpexp.col.ExcelCol;
import kd.epm.eb.business.dataintegration.entity.GlBizFieldType;
import kd.epm.eb.business.dataintegration.entity.syssetting.EasSysSetting;
import kd.epm.eb.business.dataintegration.entity.syssetting.GlSysSetting;
import kd.epm.eb.business.dataintegration.entity.syssetting.SysSettingInfo;
import kd.epm.eb.business.easupgrade.utils.EASDataIntegrationUtil;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.dataintegration.DataIntegrationType;
import kd.epm.eb.common.dataintegration.IntegrationSchemeType;
import kd.epm.eb.common.utils.StringUtils;

/**
 * 对应成员映射 导入导出 entryconfig 处理
 */
public interface MemberMapImpExpHandler {


    /**
     * A null colConfig leaves the template untouched.
     */
    default void updateEntryConfig(BillColGroup colConfig) {
        if (colConfig != null) {
            colConfig.setTitle(ResManager.loadKDString("维度成员映射", "MemberMapImpExpHandler_1", "epm-eb-formplugin"));
            Pair<String, Boolean> sourceGroupNameInfo;
            Pair<String, Boolean> targetGroupNameInfo;
            //导出
            if (this.getIntegrationType() == DataIntegrationType.OUTPUT) {
                sourceGroupNameInfo = EASDataIntegrationUtil.getFieldGroupInfoByScheme(IntegrationSchemeType.EB);
                targetGroupNameInfo = EASDataIntegrationUtil.getFieldGroupInfoByScheme(IntegrationSchemeType.CUSTOM);
            } else {//导入
                sourceGroupNameInfo = EASDataIntegrationUtil.getFieldGroupInfoByScheme(this.getSchemeType());
                targetGroupNameInfo = EASDataIntegrationUtil.getFieldGroupInfoByScheme(IntegrationSchemeType.EB);
            }

            SysSettingInfo sourceSysSetting = this.getSourceSysSetting();

            //状态列必填
            ExcelCol c = (ExcelCol) colConfig.getBaseCols().get("state");
            if (c != null) {
                c.setMustInput(true);
            }

            // With no source setting, the assist label is not set and the assist columns are not
            // removed.
            if (sourceSysSetting != null) {
                // If the reference field is used, the assist group is labelled with the source
                // group name. Otherwise the assist name and number columns are dropped.
                if (sourceSysSetting.isUseRefField()) {
                    colConfig.getColGroupInfo().put("assistgroupap",
                            ResManager.loadResFormat("辅助%1（源）", "MemberMapImpExpHandler_2", "epm-eb-formplugin",
                                    new Object[]{sourceGroupNameInfo.p1}));
                } else {
                    colConfig.getBaseCols().remove("assistname");
                    colConfig.getBaseCols().remove("assistnumber");
                }
            }

            //去掉范围列
            if (!EASDataIntegrationUtil.showRangeCol(this.getIntegrationType(), this.getSchemeType())) {
                colConfig.getBaseCols().remove("scope");
            }
            //去掉源成员id
            colConfig.getBaseCols().remove("sourceid");
            //去掉辅助成员id
            colConfig.getBaseCols().remove("assistid");

            //去掉业务字段列
            if (!EASDataIntegrationUtil.showBizFieldCol(sourceSysSetting)) {
                colConfig.getBaseCols().remove("bizfieldcol");
            } else if (sourceSysSetting instanceof EasSysSetting){
                ComboCol bizFieldCol = (ComboCol) colConfig.getBaseCols().get("bizfieldcol");
                if (bizFieldCol != null) {
                    DynamicObject newSourceObj = BusinessDataServiceHelper.loadSingle(((EasSysSetting)sourceSysSetting).getObj(), "isc_metadata_schema");
                    List<ComboItem> itemList = EASDataIntegrationUtil.buildCombListOfSourceObj(newSourceObj, null);
                    bizFieldCol.setComboItem(itemList);
                }
            }

            // Creating-organization columns stay only for a general-ledger source, and each main
            // or ref set only when that field is the account field. For example, a GL setting with
            // account as the main field and period as the ref field keeps acctorgname,
            // acctorgnumber and ignorecreteorg but drops the three ref columns.
            if (!(sourceSysSetting instanceof GlSysSetting)) {
                colConfig.getBaseCols().remove("acctorgname");
                colConfig.getBaseCols().remove("acctorgnumber");
                colConfig.getBaseCols().remove("ignorecreteorg");
                colConfig.getBaseCols().remove("refacctorgname");
                colConfig.getBaseCols().remove("refacctorgnumber");
                colConfig.getBaseCols().remove("refignorecreteorg");
            } else {
                if (!GlBizFieldType.ACCOUNT.getFieldKey().equals(((GlSysSetting)sourceSysSetting).getBizField())) {
                    colConfig.getBaseCols().remove("acctorgname");
                    colConfig.getBaseCols().remove("acctorgnumber");
                    colConfig.getBaseCols().remove("ignorecreteorg");
                }

                if (!GlBizFieldType.ACCOUNT.getFieldKey().equals(((GlSysSetting)sourceSysSetting).getRefBizField())) {
                    colConfig.getBaseCols().remove("refacctorgname");
                    colConfig.getBaseCols().remove("refacctorgnumber");
                    colConfig.getBaseCols().remove("refignorecreteorg");
                }
            }

            // These two group labels are set every time, even when their columns were removed
            // above.
            colConfig.getColGroupInfo().put("acctorggroupap",
                    ResManager.loadKDString("科目创建组织（源）", "MemberMapImpExpHandler_5", "epm-eb-formplugin"));
            colConfig.getColGroupInfo().put("refacctorggroupap",
                    ResManager.loadKDString("辅助科目创建组织（源）", "MemberMapImpExpHandler_6", "epm-eb-formplugin"));

            // p1 of each pair is the group name put into the label.
            colConfig.getColGroupInfo().put("sourcegroupap",
                    ResManager.loadResFormat("%1（源）", "MemberMapImpExpHandler_3", "epm-eb-formplugin",
                            new Object[]{sourceGroupNameInfo.p1}));
            colConfig.getColGroupInfo().put("targetgroupap",
                    ResManager.loadResFormat("%1（目标）", "MemberMapImpExpHandler_4", "epm-eb-formplugin",
                            new Object[]{targetGroupNameInfo.p1}));

        }
    }


    IFormView getCurrentFormView();

    SysSettingInfo getSourceSysSetting();

    SysSettingInfo getTargetSysSetting();

    DataIntegrationType getIntegrationType();

    IntegrationSchemeType getSchemeType();

    void setCurrentFormView(IFormView currentFormView);

    void setSourceSysSetting(SysSettingInfo sourceSysSetting);

    void setTargetSysSetting(SysSettingInfo targetSysSetting);

    void setIntegrationType(DataIntegrationType integrationType);

    void setSchemeType(IntegrationSchemeType schemeType);

    /**
     * 数据初始化
     */
    default void initConfig(IFormView formView, Map<String, Object> params) {

        // Type and scheme are stored before the settings are parsed, because the scheme used for
        // each setting depends on the type.
        this.setCurrentFormView(formView);
        String sourceStr = (String) params.get("sourceSysSetting");
        String targetStr = (String) params.get("targetSysSetting");
        DataIntegrationType type = DataIntegrationType.getTypeByVal((String) params.get("type"));
        this.setIntegrationType(type);
        IntegrationSchemeType scheme = IntegrationSchemeType.getTypeByVal((String) params.get("scheme"));
        this.setSchemeType(scheme);

        if (StringUtils.isNotEmpty(sourceStr)) {
            // On import the source is parsed with the configured scheme, otherwise with EB. The
            // target is parsed as EB on import and as CUSTOM otherwise, so a null type falls to
            // the non-import branch. An empty string leaves that setting unset.
            this.setSourceSysSetting(EASDataIntegrationUtil.desSysSetting(sourceStr, (type == DataIntegrationType.INPUT ? scheme : IntegrationSchemeType.EB)));
        }
        if (StringUtils.isNotEmpty(targetStr)) {
            this.setTargetSysSetting(EASDataIntegrationUtil.desSysSetting(targetStr, (type == DataIntegrationType.INPUT ? IntegrationSchemeType.EB : IntegrationSchemeType.CUSTOM)));
        }

    }

}
