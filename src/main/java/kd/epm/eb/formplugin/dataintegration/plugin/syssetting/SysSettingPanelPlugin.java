/*
 * Drives the settings panel for one side of a member-mapping page and talks to the parent page
 * only through PCPage events. The setting class for the scheme type is introspected for its bean
 * properties. Each property pairs with the panel field of the same name in lower case, and that
 * pairing loads stored settings into the fields, builds a SysSettingInfo back from them and locks
 * them. The parent asks for the setting, or reports a member cell click, through onCall. Field
 * edits and member choices go back through callParent, each followed by a DataChangeEvent.
 */
package kd.epm.eb.formplugin.dataintegration.plugin.syssetting;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.ShowFormHelper;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.dataintegration.entity.EntryFieldType;
import kd.epm.eb.business.dataintegration.entity.GlBizFieldType;
import kd.epm.eb.business.dataintegration.entity.syssetting.EasSysSetting;
import kd.epm.eb.business.dataintegration.entity.syssetting.EbSysSetting;
import kd.epm.eb.business.dataintegration.entity.syssetting.GlSysSetting;
import kd.epm.eb.business.dataintegration.entity.syssetting.SysSettingInfo;
import kd.epm.eb.business.easupgrade.utils.EASDataIntegrationUtil;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dataintegration.IntegrationSchemeType;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.pojo.BasedataPojo;
import kd.epm.eb.common.pojo.MemberMapF7ValPojo;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.PCPage.PCPageHandler;
import kd.epm.eb.formplugin.PCPage.ParentPageHandler;
import kd.epm.eb.formplugin.PCPage.event.PCPageEvent;
import kd.epm.eb.formplugin.PCPage.event.dataintegration.CellClickEvent;
import kd.epm.eb.formplugin.PCPage.event.dataintegration.DataChangeEvent;
import kd.epm.eb.formplugin.PCPage.event.dataintegration.F7ClickCallBackEvent;
import kd.epm.eb.formplugin.PCPage.event.dataintegration.MulBizFieldBoxChangeEvent;
import kd.epm.eb.formplugin.PCPage.event.dataintegration.RefBizFieldBoxChangeEvent;
import kd.epm.eb.formplugin.PCPage.event.dataintegration.SysSettingChangeEvent;
import kd.epm.eb.formplugin.PCPage.event.dataintegration.SysSettingSelEvent;
import kd.epm.eb.formplugin.PCPage.event.dataintegration.UpdateAcctOrgShowEvent;

/**
 * 成员映射界面中一侧系统的设置面板（参数 SystemSetting、SchemeType、ModelId、isSourceSystem、lockAll）：
 * 设置的每个属性是面板上同名（小写）的字段；映射界面取设置时给出填好的设置，改动设置时通知映射界面清空对应列；
 * 点击成员单元格时打开本系统的成员选择，选中的成员交回映射界面
 */
public class SysSettingPanelPlugin extends AbstractFormPlugin implements PCPageHandler {

    /**
     * Prefix of the close-callback action id. The clicked column key is appended so closedCallBack
     * knows which column the chosen member belongs to.
     */
    private static final String MEMBER_CALLBACK = "memberF7_";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String setting = (String) this.getView().getFormShowParameter().getCustomParam("SystemSetting");
        JSONObject values = StringUtils.isEmpty(setting) ? new JSONObject() : JSONObject.parseObject(setting);
        // Values are written inside beginInit/endInit, so loading them counts as initialisation
        // rather than as edits that would make propertyChanged clear the parent's columns.
        this.getModel().beginInit();
        for (String property : getProperties()) {
            // Properties with no stored value are skipped and their fields keep their defaults.
            if (values.get(property) != null) {
                this.getModel().setValue(property.toLowerCase(), values.get(property));
            }
        }
        this.getModel().endInit();
        // 已被集成方案引用的映射，设置不能再改
        if (Boolean.parseBoolean((String) this.getView().getFormShowParameter().getCustomParam("lockAll"))) {
            getProperties().forEach(property -> this.getView().setEnable(false, property.toLowerCase()));
        }
    }

    /**
     * 源系统面板打开后（映射界面的打开事件之后），按已有设置告知映射界面显示或隐藏辅助、多业务字段和科目创建组织列
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Only the source panel reports column visibility here. The trailing true marks each event
        // as sent while binding, where propertyChanged passes false.
        if (!isSourceSystem()) {
            return;
        }
        List<String> properties = getProperties();
        callParent(new RefBizFieldBoxChangeEvent(Boolean.TRUE.equals(this.getModel().getValue("usereffield")), true));
        if (properties.contains("useMulBizField")) {
            callParent(new MulBizFieldBoxChangeEvent(Boolean.TRUE.equals(this.getModel().getValue("usemulbizfield")), true));
        }
        if (properties.contains("bizField")) {
            String account = GlBizFieldType.ACCOUNT.getFieldKey();
            // Each event tells whether the field holds the account key, whether it is the
            // reference side, and that it comes from binding. For example, bizfield set to the
            // account key asks to show the main-side account creation org column.
            callParent(new UpdateAcctOrgShowEvent(account.equals(this.getModel().getValue("bizfield")), false, true));
            callParent(new UpdateAcctOrgShowEvent(account.equals(this.getModel().getValue("refbizfield")), true, true));
        }
    }

    private IntegrationSchemeType getSchemeType() {
        return IntegrationSchemeType.getTypeByVal((String) this.getView().getFormShowParameter().getCustomParam("SchemeType"));
    }

    private boolean isSourceSystem() {
        return Boolean.parseBoolean((String) this.getView().getFormShowParameter().getCustomParam("isSourceSystem"));
    }

    private Long getModelId() {
        return IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("ModelId"));
    }

    /**
     * 本方案类型的系统设置的属性名
     */
    private List<String> getProperties() {
        List<String> properties = new ArrayList<>(8);
        try {
            // An empty setting of the scheme type is deserialised only to learn its class.
            // Stopping the introspection at Object.class keeps the class property out of the list.
            // The list is rebuilt on every call, and an introspection failure becomes a
            // KDBizException.
            for (PropertyDescriptor descriptor : Introspector.getBeanInfo(
                    EASDataIntegrationUtil.desSysSetting("{}", getSchemeType()).getClass(), Object.class).getPropertyDescriptors()) {
                properties.add(descriptor.getName());
            }
        } catch (IntrospectionException e) {
            throw new KDBizException(e.getMessage());
        }
        return properties;
    }

    /**
     * 面板上填好的设置；必填项未填时提示
     */
    private SysSettingInfo getSetting() {
        JSONObject values = new JSONObject();
        for (String property : getProperties()) {
            Object value = this.getModel().getValue(property.toLowerCase());
            // Base-data fields hold DynamicObjects, so only their primary keys go into the JSON,
            // and the setting then carries ids.
            values.put(property, value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
        }
        SysSettingInfo setting = EASDataIntegrationUtil.desSysSetting(values.toJSONString(), getSchemeType());
        // Only one required field is checked, chosen by the setting class. The thrown
        // KDBizException also stops onCall and the picker open and close paths, which all call
        // this method.
        String missing = null;
        if (setting instanceof EbSysSetting && ((EbSysSetting) setting).getDim() == null) {
            missing = ResManager.loadKDString("请选择维度。", "SysSettingPanelPlugin_0", "epm-eb-formplugin");
        } else if (setting instanceof GlSysSetting && StringUtils.isEmpty(((GlSysSetting) setting).getBizField())) {
            missing = ResManager.loadKDString("请选择业务字段。", "SysSettingPanelPlugin_1", "epm-eb-formplugin");
        } else if (setting instanceof EasSysSetting && ((EasSysSetting) setting).getObj() == null) {
            missing = ResManager.loadKDString("请选择集成对象。", "SysSettingPanelPlugin_2", "epm-eb-formplugin");
        }
        if (missing != null) {
            throw new KDBizException(missing);
        }
        return setting;
    }

    @Override
    public void onCall(PCPageEvent event) {
        if (event instanceof SysSettingSelEvent) {
            ((SysSettingSelEvent) event).setResult(getSetting());
        } else if (event instanceof CellClickEvent) {
            openMemberF7((CellClickEvent) event);
        }
    }

    /**
     * 设置改动后，映射界面清空这一侧（或辅助）的成员列，并显示或隐藏相应的列
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // The key is the panel field name in lower case. Only the first entry of the change set is
        // read, and open is true only for Boolean.TRUE, so null counts as off.
        String key = e.getProperty().getName();
        Object newValue = e.getChangeSet()[0].getNewValue();
        boolean open = Boolean.TRUE.equals(newValue);
        // The two toggles only show or hide columns. Any other key starting with ref clears the
        // assist column, and every remaining key clears this side's source or target column. For
        // example, changing refbizfield to the account key sends SysSettingChangeEvent(ASSIST),
        // then UpdateAcctOrgShowEvent(true, true, false), then DataChangeEvent.
        if ("usereffield".equals(key)) {
            callParent(new RefBizFieldBoxChangeEvent(open, false));
        } else if ("usemulbizfield".equals(key)) {
            callParent(new MulBizFieldBoxChangeEvent(open, false));
        } else if (key.startsWith("ref")) {
            callParent(new SysSettingChangeEvent(EntryFieldType.ASSIST));
        } else {
            callParent(new SysSettingChangeEvent(isSourceSystem() ? EntryFieldType.SOURCE : EntryFieldType.TARGET));
        }
        if ("bizfield".equals(key) || "refbizfield".equals(key)) {
            callParent(new UpdateAcctOrgShowEvent(GlBizFieldType.ACCOUNT.getFieldKey().equals(newValue), key.startsWith("ref"), false));
        }
        callParent(new DataChangeEvent());
    }

    private void callParent(PCPageEvent event) {
        ParentPageHandler.callParent(this.getView(), event);
    }

    /**
     * EB为维度（视图）成员选择，账务为业务字段的基础资料列表；自定义系统的成员手工填写
     */
    private void openMemberF7(CellClickEvent event) {
        // getSetting runs first, so a missing required field stops with a message before anything
        // opens.
        SysSettingInfo setting = getSetting();
        CloseCallBack callBack = new CloseCallBack(this, MEMBER_CALLBACK + event.getColKey());
        if (setting instanceof EbSysSetting) {
            EbSysSetting ebSetting = (EbSysSetting) setting;
            // A reference click uses the reference dimension. A dimension missing from the model
            // cache opens nothing and shows no message.
            Dimension dimension = ModelCacheContext.getOrCreate(getModelId()).getDimension(event.isRef() ? ebSetting.getRefDim() : ebSetting.getDim());
            if (dimension == null) {
                return;
            }
            MemberF7Parameter param = NewF7Utils.singleF7(getModelId(), dimension, DynamicObjectCollection.class.getName());
            param.setViewId(ebSetting.getView());
            NewF7Utils.openF7(this.getView(), param, callBack);
        } else if (setting instanceof GlSysSetting) {
            GlSysSetting glSetting = (GlSysSetting) setting;
            // A field key that matches no type, or a type with no list form, opens nothing.
            GlBizFieldType fieldType = GlBizFieldType.getTypeByFieldKey(event.isRef() ? glSetting.getRefBizField() : glSetting.getBizField());
            if (fieldType == null || fieldType.getFieldFormKey() == null) {
                return;
            }
            Long glObj = event.isRef() ? glSetting.getRefGlObj() : glSetting.getGlObj();
            ListShowParameter parameter = ShowFormHelper.createShowListForm(fieldType.getFieldFormKey(), false);
            // Organisations are filtered by the side's cost view, while accounts (accounttable)
            // and periods (periodtype) are filtered by the side's ledger object. Other types open
            // unfiltered.
            if (fieldType == GlBizFieldType.ORG) {
                parameter.getListFilterParameter().setFilter(new QFilter("view", "=", event.isRef() ? glSetting.getRefCostView() : glSetting.getCostView()));
            } else if (fieldType == GlBizFieldType.ACCOUNT || fieldType == GlBizFieldType.PERIOD) {
                parameter.getListFilterParameter().setFilter(new QFilter(fieldType == GlBizFieldType.ACCOUNT ? "accounttable" : "periodtype", "=", glObj));
            }
            parameter.setCustomParam("bizField", fieldType.getFieldKey());
            parameter.setCloseCallBack(callBack);
            this.getView().showForm(parameter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        // The first selected id is read before the action check. Other actions, an empty or
        // cancelled selection, or an unreadable row all return without effect.
        Long id = firstId(e.getReturnData());
        if (actionId == null || !actionId.startsWith(MEMBER_CALLBACK) || id == null) {
            return;
        }
        String colKey = actionId.substring(MEMBER_CALLBACK.length());
        // The reference side is decided by the column key prefix assist rather than by the click
        // event, so assist column keys must start with assist.
        boolean isRef = colKey.startsWith("assist");
        SysSettingInfo setting = getSetting();
        MemberMapF7ValPojo f7Val = new MemberMapF7ValPojo();
        // Leaf defaults to true and only EB members overwrite it, so ledger values are always sent
        // as leaves.
        f7Val.setLeaf(true);
        if (setting instanceof EbSysSetting) {
            EbSysSetting ebSetting = (EbSysSetting) setting;
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getModelId());
            Dimension dimension = modelCache.getDimension(isRef ? ebSetting.getRefDim() : ebSetting.getDim());
            // The member is looked up by dimension number, the setting's view and the picked id.
            // If it is not found, nothing is sent back.
            Member member = dimension == null ? null : modelCache.getMember(dimension.getNumber(), ebSetting.getView(), id);
            if (member == null) {
                return;
            }
            f7Val.setId(member.getId());
            f7Val.setNumber(member.getNumber());
            f7Val.setName(member.getName());
            f7Val.setLeaf(member.isLeaf());
        } else if (setting instanceof GlSysSetting) {
            GlSysSetting glSetting = (GlSysSetting) setting;
            GlBizFieldType fieldType = GlBizFieldType.getTypeByFieldKey(isRef ? glSetting.getRefBizField() : glSetting.getBizField());
            // 组织取组织结构中的组织
            String prefix = fieldType == GlBizFieldType.ORG ? "org." : "";
            String fields = prefix + "id as id," + prefix + "number as number," + prefix + "name as name"
                    + (fieldType == GlBizFieldType.ACCOUNT ? ",createorg.number,createorg.name" : "");
            DynamicObject row = QueryServiceHelper.queryOne(fieldType.getFieldFormKey(), fields, new QFilter[]{new QFilter("id", "=", id)});
            if (row == null) {
                return;
            }
            f7Val.setId(row.getLong("id"));
            f7Val.setNumber(row.getString("number"));
            f7Val.setName(row.getString("name"));
            // 科目带上创建组织
            if (fieldType == GlBizFieldType.ACCOUNT) {
                // The creation org is carried with id 0 plus its name and number.
                f7Val.setRefObj(new BasedataPojo(0L, row.getString("createorg.name"), row.getString("createorg.number")));
            }
        }
        // The member goes to the parent first and the change notice after it.
        callParent(new F7ClickCallBackEvent(colKey, f7Val));
        callParent(new DataChangeEvent());
    }

    /**
     * 选择界面交回的第一行的id：列表行、成员或数据行
     */
    private static Long firstId(Object returnData) {
        // Only the first element of a non-empty collection is read. List rows give their primary
        // key, data rows their id field and model members their id; any other element yields null.
        Object first = returnData instanceof Collection && !((Collection<?>) returnData).isEmpty()
                ? ((Collection<?>) returnData).iterator().next() : null;
        if (first instanceof ListSelectedRow) {
            return IDUtils.toLong(((ListSelectedRow) first).getPrimaryKeyValue());
        } else if (first instanceof DynamicObject) {
            return ((DynamicObject) first).getLong("id");
        } else if (first instanceof kd.epm.eb.common.model.Member) {
            return ((kd.epm.eb.common.model.Member) first).getId();
        }
        return null;
    }
}
