/*
 * Static helpers used by the mapping and scheme forms. Settings travel as JSON text: serSysSetting
 * writes whatever subclass it receives, and desSysSetting needs the scheme type to choose that
 * subclass again, so both sides must agree on the type. Base info travels between forms as
 * serialized bytes: openMemberMapBaseForm stores them under baseInfo, and getOrSelMapInfo reads
 * them back or rebuilds the info from the form fields.
 */
package kd.epm.eb.business.easupgrade.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.business.dataintegration.entity.BaseFormLockType;
import kd.epm.eb.business.dataintegration.entity.DataIntegrationDimMapBaseInfo;
import kd.epm.eb.business.dataintegration.entity.syssetting.EasSysSetting;
import kd.epm.eb.business.dataintegration.entity.syssetting.EbSysSetting;
import kd.epm.eb.business.dataintegration.entity.syssetting.GlSysSetting;
import kd.epm.eb.business.dataintegration.entity.syssetting.SysSettingInfo;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.dataintegration.DataIntegrationType;
import kd.epm.eb.common.dataintegration.IntegrationSchemeType;
import kd.epm.eb.common.entity.memberF7.RangeF7Param;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;

/**
 * 数据集成的公共处理：系统设置的序列化、成员映射列的展示规则、基本信息界面
 */
public class EASDataIntegrationUtil {

    private EASDataIntegrationUtil() {
    }

    /**
     * 成员列组的名称，以及名称列是否经F7选择（此时编码列锁定，只由选择回填）；自定义系统的成员手工填写
     */
    public static Pair<String, Boolean> getFieldGroupInfoByScheme(IntegrationSchemeType schemeType) {
        // Only the custom type returns false. Any other type, EB or null included, falls to the
        // generic dimension member label with true.
        if (schemeType == IntegrationSchemeType.CUSTOM) {
            return Pair.of(ResManager.loadKDString("自定义成员", "EASDataIntegrationUtil_1", "epm-eb-formplugin"), false);
        } else if (schemeType == IntegrationSchemeType.GL) {
            return Pair.of(ResManager.loadKDString("账务成员", "EASDataIntegrationUtil_2", "epm-eb-formplugin"), true);
        } else if (schemeType == IntegrationSchemeType.EAS) {
            return Pair.of(ResManager.loadKDString("集成对象成员", "EASDataIntegrationUtil_3", "epm-eb-formplugin"), true);
        }
        return Pair.of(ResManager.loadKDString("维度成员", "EASDataIntegrationUtil_4", "epm-eb-formplugin"), true);
    }

    /**
     * 源成员是EB维度成员（下发，或EB对EB采集）时才有范围列
     */
    public static boolean showRangeCol(DataIntegrationType type, IntegrationSchemeType schemeType) {
        // For example, an input scheme of GL type gives false, while any output scheme gives true
        // whatever its scheme type.
        return type == DataIntegrationType.OUTPUT || schemeType == IntegrationSchemeType.EB;
    }

    /**
     * 启用多业务字段的集成对象才有业务字段列
     */
    public static boolean showBizFieldCol(SysSettingInfo sysSettingInfo) {
        // Also false for a null setting, because instanceof fails on null.
        return sysSettingInfo instanceof EasSysSetting && ((EasSysSetting) sysSettingInfo).isUseMulBizField();
    }

    /**
     * 集成对象的字段（分录 entryentity 的 number、name）作为下拉项，给出 fieldKeys 时只取其中的字段
     */
    public static List<ComboItem> buildCombListOfSourceObj(DynamicObject sourceObj, Set<String> fieldKeys) {
        List<ComboItem> items = new ArrayList<>(16);
        if (sourceObj == null) {
            return items;
        }
        // Counts only the rows that are added, so filtered-out fields leave no gaps in the
        // sequence.
        int seq = 0;
        for (DynamicObject field : sourceObj.getDynamicObjectCollection("entryentity")) {
            String number = field.getString("number");
            // A null fieldKeys keeps every field, while an empty set keeps none.
            if (fieldKeys == null || fieldKeys.contains(number)) {
                items.add(new ComboItem(seq++, new LocaleString(field.getString("name")), number));
            }
        }
        return items;
    }

    public static String serSysSetting(SysSettingInfo sysSettingInfo) {
        return JSON.toJSONString(sysSettingInfo);
    }

    /**
     * 按对接方案类型还原系统设置
     */
    public static SysSettingInfo desSysSetting(String settingStr, IntegrationSchemeType schemeType) {
        // The custom type and any unmatched or null type fall through to the base class.
        Class<? extends SysSettingInfo> clazz = SysSettingInfo.class;
        if (schemeType == IntegrationSchemeType.EB) {
            clazz = EbSysSetting.class;
        } else if (schemeType == IntegrationSchemeType.GL) {
            clazz = GlSysSetting.class;
        } else if (schemeType == IntegrationSchemeType.EAS) {
            clazz = EasSysSetting.class;
        }
        return JSON.parseObject(settingStr, clazz);
    }

    /**
     * fromPage 为真时取界面上当前的基本信息，否则取打开界面时传入的基本信息（参数 baseInfo）
     */
    public static DataIntegrationDimMapBaseInfo getOrSelMapInfo(boolean fromPage, IFormView view) {
        if (!fromPage) {
            // Expects the form to have been opened through openMemberMapBaseForm, which stores the
            // bytes under this key.
            return (DataIntegrationDimMapBaseInfo) ObjectSerialUtil.deSerializedBytes(view.getFormShowParameter().getCustomParam("baseInfo"));
        }
        DataIntegrationDimMapBaseInfo info = new DataIntegrationDimMapBaseInfo();
        info.setNumber((String) view.getModel().getValue("number"));
        Object name = view.getModel().getValue("name");
        info.setName(name == null ? null : name.toString());
        info.setIntegrationType(DataIntegrationType.getTypeByVal((String) view.getModel().getValue("type")));
        info.setSchemeType(IntegrationSchemeType.getTypeByVal((String) view.getModel().getValue("schemetype")));
        Object model = view.getModel().getValue("modelid");
        // The model value may be a loaded object or a raw id; either way it becomes a Long.
        info.setModelId(model instanceof DynamicObject ? ((DynamicObject) model).getLong("id") : IDUtils.toLong(model));
        Object mapCat = view.getModel().getValue("mapcat");
        // Any mapcat value that is not a loaded object, a raw id included, gives null.
        info.setMapCatId(mapCat instanceof DynamicObject ? ((DynamicObject) mapCat).getLong("id") : null);
        return info;
    }

    /**
     * 打开成员映射基本信息界面，关闭时以 dimenMap（或给定的回调）把基本信息带回
     */
    public static void openMemberMapBaseForm(IFormView view, IFormPlugin plugin, DataIntegrationDimMapBaseInfo baseInfo,
                                             CloseCallBack closeCallBack, Long modelId, BaseFormLockType lockType) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("eb_integration_mapbase");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        // Stored as bytes, so DataIntegrationDimMapBaseInfo must stay serializable for
        // getOrSelMapInfo to read it back.
        fsp.setCustomParam("baseInfo", ObjectSerialUtil.toByteSerialized(baseInfo));
        fsp.setCustomParam("modelId", modelId);
        // Passed by enum name, so lockType must not be null or name() throws.
        fsp.setCustomParam("lockType", lockType.name());
        // Without a callback, the close event returns to the given plugin under the action id
        // dimenMap, so that plugin must handle it.
        fsp.setCloseCallBack(closeCallBack == null ? new CloseCallBack(plugin, "dimenMap") : closeCallBack);
        view.showForm(fsp);
    }

    /**
     * 集成范围成员选择的权限：采集写入EB要检查成员权限
     */
    public static void setF7PermParam(RangeF7Param param, Long modelId, boolean isInput) {
        // Only isInput decides the check; output ranges skip it.
        param.setNeedPermCheck(isInput);
    }
}
