/*
 * Edits one dimension-member mapping record: a grid of source-to-target member rows plus two
 * serialized system settings. The grid's columns are built in code on every bind and depend on the
 * record's integration type and scheme type. Two child setting forms are loaded into the source
 * and target panels. The plugin talks to them by sending events through callChildes and receiving
 * theirs in onCall, and it asks them for their current settings before it imports, exports or
 * saves. Saving checks the number, the rows and the business fields, writes the record and its
 * member quote records in one transaction, then logs the operation. Shared state lives in three
 * flags and in page-cache keys for the unsaved-change marker and the creation-organization caches.
 */
package kd.epm.eb.formplugin.dataintegration.plugin;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.ComboItem;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldGroupAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.billimpexp.BillImpExpUtils;
import kd.epm.eb.business.dataintegration.entity.BaseFormLockType;
import kd.epm.eb.business.dataintegration.entity.DataIntegrationDimMapBaseInfo;
import kd.epm.eb.business.dataintegration.entity.EntryFieldType;
import kd.epm.eb.business.dataintegration.entity.syssetting.EasSysSetting;
import kd.epm.eb.business.dataintegration.entity.syssetting.EbSysSetting;
import kd.epm.eb.business.dataintegration.entity.syssetting.SysSettingInfo;
import kd.epm.eb.business.dataintegration.service.DataIntegrationQueryService;
import kd.epm.eb.business.easupgrade.utils.EASDataIntegrationUtil;
import kd.epm.eb.common.DynamicCreate.CreateItemApHelper;
import kd.epm.eb.common.DynamicCreate.FieldItemType;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.dataintegration.DataIntegrationType;
import kd.epm.eb.common.dataintegration.IntegrationSchemeType;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.pojo.BasedataPojo;
import kd.epm.eb.common.pojo.MemberMapF7ValPojo;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionUtils;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.NumberCheckUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.formplugin.AbstractBasePlugin;
import kd.epm.eb.formplugin.PCPage.ParentPageHandler;
import kd.epm.eb.formplugin.PCPage.event.PCPageEvent;
import kd.epm.eb.formplugin.PCPage.event.dataintegration.CellClickEvent;
import kd.epm.eb.formplugin.PCPage.event.dataintegration.CheckRefBizFieldEvent;
import kd.epm.eb.formplugin.PCPage.event.dataintegration.DataChangeEvent;
import kd.epm.eb.formplugin.PCPage.event.dataintegration.EmptyRowEvent;
import kd.epm.eb.formplugin.PCPage.event.dataintegration.EntryNewRowEvent;
import kd.epm.eb.formplugin.PCPage.event.dataintegration.F7ClickCallBackEvent;
import kd.epm.eb.formplugin.PCPage.event.dataintegration.GetBizFieldKeysEvent;
import kd.epm.eb.formplugin.PCPage.event.dataintegration.MulBizFieldBoxChangeEvent;
import kd.epm.eb.formplugin.PCPage.event.dataintegration.RefBizFieldBoxChangeEvent;
import kd.epm.eb.formplugin.PCPage.event.dataintegration.SysSettingChangeEvent;
import kd.epm.eb.formplugin.PCPage.event.dataintegration.SysSettingSelEvent;
import kd.epm.eb.formplugin.PCPage.event.dataintegration.UpBizFieldListEvent;
import kd.epm.eb.formplugin.PCPage.event.dataintegration.UpBizFieldValEvent;
import kd.epm.eb.formplugin.PCPage.event.dataintegration.UpdateAcctOrgShowEvent;
import kd.epm.eb.formplugin.billimpexp.star.BillExportStart;
import kd.epm.eb.formplugin.billimpexp.util.BillImpExpStarFactory;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description EB与eas,eb与eb的维度成员映射界面
 */
public class DataIntegrationMapPlugin extends AbstractBasePlugin implements BeforeF7SelectListener, ParentPageHandler {
    /**
     * Toolbar whose item clicks are routed to itemClick, together with the row, import and export
     * buttons.
     */
    private static final String TOOLBARID = "toolbarap";
    /**
     * Key of the member mapping grid; every row read, write and count in this plugin goes through
     * it.
     */
    private static final String ENTRYENTITY = "entryentity";
    //维度成员系统设置界面关键字
    private static final String targetPanelKey = "targetsyspanel";
    /**
     * Container key of the source-side child form; most grid events are sent here, including those
     * for assist columns.
     */
    private static final String sourcePanelKey = "sourcesyspanel";
    //是否锁定同步系统信息的对接表单
    private boolean lockSysForm = false;
    //判断是否需要检查引用字段对应的业务字段是否选中
    private boolean needCheckRefField = true;
    //是否处理属性变化事件
    private boolean dealPropChange = true;


    @Override
    public void initialize() {
        super.initialize();
    }

    /**
     * Runs for a new record: the base info is written first, because loadSysSettingForm reads
     * "type" and "schemetype" from the model to choose which setting forms to load.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        setBaseInfo();
        loadSysSettingForm();
    }

    @Override
    public void beforeBindData(EventObject e) {
        // A failure while filling member names is only logged, so the page still binds and shows
        // its rows with their stored names.
        super.beforeBindData(e);
        try {
            fillRealDimName();
        } catch (Exception ex) {
            log.error("fillmember-error", ex);
        }

    }

    @Override
    public void afterLoadData(EventObject e) {
        // checkQuoteAndLockPanel must run before loadSysSettingForm, because the lockSysForm flag
        // it sets is passed to the child forms as the "lockAll" parameter.
        super.afterLoadData(e);
        //判断是否在引用方案，决定同步系统信息是否可以编辑
        checkQuoteAndLockPanel();
        loadSysSettingForm();
    }

    private void checkQuoteAndLockPanel() {
        // Asks the query service which integration schemes use this mapping id; any non-empty
        // answer locks the setting forms, and nothing here sets the flag back to false.
        Long id = (Long) this.getValue("id", null);
        Map<Long, Set<Long>> dimMappingRelInterScheme = DataIntegrationQueryService.getInstance().getDimMappingRelInterScheme(getmodelId(), Collections.singletonList(id));
        if (notEmpty(dimMappingRelInterScheme)) {
            this.lockSysForm = true;
        }
    }

    private void updateItemStatus() {
        // Rebuilds the grid columns first, then adjusts their visibility, so the visibility calls
        // apply to the columns just sent to the client.
        updateEntryShow();
        IntegrationSchemeType schemeType = getSchemeType();
        DataIntegrationType type = getType();
        //根据方案类型控制范围列的可见性，科目创建组织列默认隐藏
        this.getView().setVisible((EASDataIntegrationUtil.showRangeCol(type, schemeType)), "scope");
        // The creation-organization columns start hidden; only an UpdateAcctOrgShowEvent from a
        // child form shows them again, through updateAcctOrgShow.
        this.getView().setVisible(false, "acctorgname", "acctorgnumber", "acctorggroupap");
        this.getView().setVisible(false, "refacctorgname", "refacctorgnumber", "refacctorggroupap");
    }

    /**
     * 更新维度成员体录的展示形态
     */
    private void updateEntryShow() {
        // The whole grid layout is described here as an EntryAp, and the order of adds is the
        // column order on screen. With OUTPUT and CUSTOM the source group uses the EB layout and
        // the target group the CUSTOM layout; in every other case the source follows the scheme
        // type and the target uses EB.
        IntegrationSchemeType schemeType = getSchemeType();
        DataIntegrationType type = getType();
        //1、源业务字段和校验信息，下发到自定义系统时按EB处理，其余按方案类型处理
        Pair<String, Boolean> fieldGroupInfo;
        if (type == DataIntegrationType.OUTPUT && schemeType == IntegrationSchemeType.CUSTOM) {
            fieldGroupInfo = getFieldGroupInfoByScheme(IntegrationSchemeType.EB);
        } else {
            fieldGroupInfo = getFieldGroupInfoByScheme(schemeType);
        }
        EntryAp entryAp = CreateItemApHelper.createEntryAp(ENTRYENTITY);

        // The business field combo starts with no items; updateBizFieldList fills them and
        // dealOpenMultBizField shows or hides the column.
        FieldAp bizFieldCol = CreateItemApHelper.getFieldAp("bizfieldcol", ResManager.loadKDString("业务字段（源）", "DataIntegrationMapPlugin_36", "epm-eb-formplugin", new Object[0]), true, FieldItemType.COMBO);
        entryAp.getItems().add(bizFieldCol);
        // Builds the sourcegroupap group with sourcename and sourcenumber; the pair's second value
        // decides whether the name uses edit style 1 and the number is locked.
        entryAp.getItems().add(buildItemGroup(fieldGroupInfo, true));
        // The scope column is mandatory and offers three range choices; updateItemStatus hides it
        // when showRangeCol is false for this type and scheme.
        FieldAp rangeAp = CreateItemApHelper.getFieldAp("scope", ResManager.loadKDString("范围", "DataIntegrationMapPlugin_23", "epm-eb-formplugin", new Object[0]), true, FieldItemType.COMBO);
        rangeAp.getField().setMustInput(true);
        ((ComboField) rangeAp.getField()).setItems(getRangeList());
        entryAp.getItems().add(rangeAp);

        //2、源成员id，这里设置为隐藏
        FieldAp idAp = CreateItemApHelper.getFieldAp("sourceid", "idcol", true, FieldItemType.NUMBER);
        // The hidden sourceid holds the id of the picked member; dealF7ClickCallBack fills it,
        // delMemberNameDel clears it and updateCreateOrg reads it as a cache key and account id.
        idAp.setHidden(true);
        entryAp.getItems().add(idAp);
        //3、源科目组织和辅助信息校验信息，对接EAS时，需要展示这些内容
        EntryFieldGroupAp orgGroupAp = buildItemGroup("acctorggroupap", "acctorgname", "acctorgnumber", "ignorecreteorg",
                ResManager.loadKDString("科目创建组织（源）", "MemberMapImpExpHandler_5", "epm-eb-formplugin", new Object[0]), false);
        // Every item in the group except the ignore checkbox is locked for new, edit and view, so
        // the organization name and number are filled only by code, from the F7 callback or
        // updateCreateOrg.
        orgGroupAp.getItems().forEach(item -> {
            if (!"ignorecreteorg".equals(item.getKey())) {
                item.setLock("new,edit,view");
            }
        });
        entryAp.getItems().add(orgGroupAp);
        // The assist group title is built from the scheme's field name; its number column is the
        // only member number column not marked mandatory in buildItemGroup.
        EntryFieldGroupAp assistGroupAp = buildItemGroup("assistgroupap", "assistname", "assistnumber",
                ResManager.loadResFormat("辅助%1（源）", "DataIntegrationMapPlugin_24", "epm-eb-formplugin", new Object[]{fieldGroupInfo.p1}), fieldGroupInfo.p2);
        entryAp.getItems().add(assistGroupAp);
        //4、辅助成员id，这里设置为隐藏
        FieldAp refIdAp = CreateItemApHelper.getFieldAp("assistid", "refidcol", true, FieldItemType.NUMBER);
        // The hidden assistid plays the same role for the assist member that sourceid plays for
        // the source member.
        refIdAp.setHidden(true);
        entryAp.getItems().add(refIdAp);
        //5、辅助科目组织和辅助信息校验信息，对接EAS时，需要展示这些内容
        EntryFieldGroupAp refOrgGroupAp = buildItemGroup("refacctorggroupap", "refacctorgname", "refacctorgnumber", "refignorecreteorg",
                ResManager.loadKDString("辅助科目创建组织（源）", "MemberMapImpExpHandler_6", "epm-eb-formplugin", new Object[0]), false);
        // As for the source organization group, only refignorecreteorg stays editable here.
        refOrgGroupAp.getItems().forEach(item -> {
            if (!"refignorecreteorg".equals(item.getKey())) {
                item.setLock("new,edit,view");
            }
        });
        entryAp.getItems().add(refOrgGroupAp);

        //6、目标业务字段展示，下发到自定义系统时按自定义方案展示，其余按EB展示
        Pair<String, Boolean> targetFieldGroupInfo;
        if (type == DataIntegrationType.OUTPUT && schemeType == IntegrationSchemeType.CUSTOM) {
            targetFieldGroupInfo = getFieldGroupInfoByScheme(IntegrationSchemeType.CUSTOM);
        } else {
            targetFieldGroupInfo = getFieldGroupInfoByScheme(IntegrationSchemeType.EB);
        }

        // The target group builds targetname and targetnumber with no hidden id column; getIdKey
        // returns null for target columns.
        entryAp.getItems().add(buildItemGroup(targetFieldGroupInfo, false));
        //7、状态
        entryAp.getItems().add(CreateItemApHelper.getFieldAp("state", ResManager.loadKDString("状态", "DataIntegrationMapPlugin_25", "epm-eb-formplugin", new Object[0]), true, FieldItemType.CHECKBO));
        // Shows a row sequence column, which is the 1-based row number used in the validation
        // messages.
        entryAp.setShowSeq(true);

        // The built column description is sent to the client through createGridColumns, which
        // replaces the grid's columns; afterBindData repeats this on every bind.
        IClientViewProxy clientViewProxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
        Map<String, Object> control = entryAp.createControl();
        clientViewProxy.preInvokeControlMethod(entryAp.getKey(), "createGridColumns", new Object[]{control});

    }


    private List<ComboItem> getRangeList() {
        // Item values are the RangeEnum indexes as strings, in the order ONLY, ALL, ALL_EXCLUDE
        // with sequence 0 to 2; dealF7ClickCallBack writes these same indexes into "scope".
        List<ComboItem> rangeList = new ArrayList<>(3);
        rangeList.add(new ComboItem(0, new LocaleString(RangeEnum.ONLY.getName()), String.valueOf(RangeEnum.ONLY.getIndex())));
        rangeList.add(new ComboItem(1, new LocaleString(RangeEnum.ALL.getName()), String.valueOf(RangeEnum.ALL.getIndex())));
        rangeList.add(new ComboItem(2, new LocaleString(RangeEnum.ALL_EXCLUDE.getName()), String.valueOf(RangeEnum.ALL_EXCLUDE.getIndex())));
        return rangeList;
    }


    //根据方案类型决定的字段信息（引用字段名称，名称字段是否允许编辑编码栏）
    private Pair<String, Boolean> getFieldGroupInfoByScheme(IntegrationSchemeType schemeType) {
        return EASDataIntegrationUtil.getFieldGroupInfoByScheme(schemeType);
    }

    @Override
    public void registerListener(EventObject e) {
        // The three member name columns are registered for click, so a click on them reaches
        // click() and then dealCellClick instead of opening an editor.
        super.registerListener(e);
        this.addItemClickListeners(TOOLBARID, "advcontoolbarap");
        this.addClickListeners("sourcename", "assistname", "targetname");
        this.addItemClickListeners("btn_addrow", "btn_delrow", "btn_import", "btn_export");
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent arg0) {

    }

    public void setBaseInfo() {
        // The first argument is false, which is passed on to getOrSelMapInfo along with the view.
        DataIntegrationDimMapBaseInfo mapInfo = EASDataIntegrationUtil.getOrSelMapInfo(false, this.getView());
        setBaseInfo(mapInfo);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // "dimenMap" returns the base info as a serialized string; "importExcel" runs its
        // follow-up whether or not data came back.
        String actionId = e.getActionId();
        Object returnData = e.getReturnData();
        if ("dimenMap".equals(actionId) && returnData != null) {
            // The return data must be the string produced by ObjectSerialUtil, or this cast fails.
            DataIntegrationDimMapBaseInfo mapBaseInfo = (DataIntegrationDimMapBaseInfo) ObjectSerialUtil.deSerializedBytes((String) returnData);
            setBaseInfo(mapBaseInfo);
        }
        // 导入回调
        else if ("importExcel".equals(actionId)) {
            afterImportData();
        }

    }

    private void afterImportData() {
        // After an import, only custom collection schemes need their reference business fields
        // re-checked against every business field value now in the grid.
        IntegrationSchemeType schemeType = getSchemeType();
        DataIntegrationType type = getType();
        //对接系统方案时，需要处理引用业务字段上的内容
        if (schemeType == IntegrationSchemeType.CUSTOM && type == DataIntegrationType.INPUT) {
            Set<String> allBizField = selAllBizField();
            CheckRefBizFieldEvent event = new CheckRefBizFieldEvent();
            event.setBizFieldsVal(allBizField);
            // Unlike checkRefBizField, this ignores needCheckRefField and sets no target container
            // key on the event.
            callChildes(event);
        }
    }

    public void setBaseInfo(DataIntegrationDimMapBaseInfo mapInfo) {
        // A null info is ignored. modelid and mapcat are written only when present, so existing
        // values are kept otherwise; each setValue goes through propertyChanged and marks the page
        // as changed.
        if (mapInfo != null) {
            IDataModel dataModel = this.getModel();
            dataModel.setValue("number", mapInfo.getNumber());
            dataModel.setValue("name", mapInfo.getName());
            dataModel.setValue("type", mapInfo.getIntegrationType().getVal());
            dataModel.setValue("schemetype", mapInfo.getSchemeType().getVal());
            if (notEmpty(mapInfo.getModelId())) {
                dataModel.setValue("modelid", mapInfo.getModelId());
            }
            if (notEmpty(mapInfo.getMapCatId())) {
                dataModel.setValue("mapcat", mapInfo.getMapCatId());
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        // The flag is cleared before close so that beforeClosed, which runs again on this close,
        // does not ask a second time.
        if ("closeConfirm".equals(callBackId) && evt.getResult() == MessageBoxResult.Yes) {
            markValChanged(false);
            this.getView().close();
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Column layout depends on type and scheme type, so it is rebuilt after each bind.
        updateItemStatus();
        //重置表格数据是否改变的标识
        markValChanged(false);

    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // The model's own dirty flag is cleared so the platform's standard close prompt stays off;
        // the page-cache flag kept by markValChanged decides instead.
        getModel().setDataChanged(false);
        //判断页面数据是否被修改
        if (hasValChanged()) {
            this.getView().showConfirm(ResManager.loadKDString("检测到有数据变动，请确认是否直接退出？", "DataIntegrationMapPlugin_37", "epm-eb-formplugin", new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener("closeConfirm", this));
            // Cancelling keeps the page open until the user answers; a Yes arrives in
            // confirmCallBack with the id "closeConfirm".
            e.setCancel(true);
        }
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // While batUpEntryColVal runs, the whole handler is skipped, including the dirty mark, so
        // bulk clears do not cascade into the per-field rules below.
        if (!dealPropChange) return;
        String propName = e.getProperty().getName();
        // Only the first entry of the change set is read, so the value and row come from that
        // entry.
        Object newVal = e.getChangeSet()[0].getNewValue();
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        if ("bizfieldcol".equals(propName)) {
            // A business field change sends just that one value to the child form for checking, or
            // an empty set when it was cleared.
            delBizFieldColChange((String) newVal);
        } else if ("ignorecreteorg".equals(propName) || "refignorecreteorg".equals(propName)) {
            updateCreateOrg(rowIndex, propName, (Boolean) newVal);
        } else if (propName.endsWith("name") && isEmpty(newVal)) {
            delMemberNameDel(propName, rowIndex);
        }
        //表格数据被修改修改标识
        markValChanged(true);
    }

    private void delMemberNameDel(String fieldKey, int rowIndex) {
        DataIntegrationType type = getType();
        IntegrationSchemeType schemeType = getSchemeType();
        //成员名称被清空时，同步清除成员编码等信息，自定义系统一侧的列除外
        if ((schemeType == IntegrationSchemeType.CUSTOM &&
                ((type == DataIntegrationType.INPUT && ("sourcename".equals(fieldKey) || "assistname".equals(fieldKey))) ||
                        (type == DataIntegrationType.OUTPUT && "targetname".equals(fieldKey)))))
            return;
        // getMemberColKey replaces every "name" in the key, so "assistname" becomes
        // "assistnumber".
        String numberKey = getMemberColKey(fieldKey, true);
        this.getModel().setValue(numberKey, null, rowIndex);
        // The source and assist columns also carry a hidden member id and an organization name,
        // which are cleared with the member; target columns have neither.
        if (isSourceCol(fieldKey)) {
            this.getModel().setValue("sourceid", null, rowIndex);
            this.getModel().setValue("acctorgname", null, rowIndex);
        } else if ("assistname".equals(fieldKey)) {
            this.getModel().setValue("assistid", null, rowIndex);
            this.getModel().setValue("refacctorgname", null, rowIndex);
        }
    }

    private boolean isSourceCol(String colKey) {
        // Decided by the key prefix alone, so "sourcename" and "sourcenumber" both count as source
        // columns.
        return notEmpty(colKey) && colKey.startsWith("source");
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        String name = e.getEntryProp().getName();
        // Only rows of the mapping grid are reported; the child form in the source panel gets the
        // new row's index so it can set up that row.
        if (ENTRYENTITY.equals(name)) {
            int insertRow = e.getInsertRow();
            EntryNewRowEvent newRowEvent = new EntryNewRowEvent(insertRow);
            newRowEvent.setTargetContainerKey(sourcePanelKey);
            this.callChildes(newRowEvent);
        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        String name = e.getEntryProp().getName();
        if (ENTRYENTITY.equals(name)) {
            int entryRowCount = this.getModel().getEntryRowCount(ENTRYENTITY);
            // The child form is told only when the last row is gone, not on each deletion.
            if (entryRowCount == 0) {
                EmptyRowEvent event = new EmptyRowEvent();
                event.setTargetContainerKey(sourcePanelKey);
                this.callChildes(event);
            }
        }
    }

    private void delBizFieldColChange(String newValue) {
        // A null or empty value becomes an empty set, so the child form sees that no field is
        // chosen.
        checkRefBizField(isEmpty(newValue) ? Collections.emptySet() : Sets.newHashSet(newValue));
    }

    private void checkRefBizField(Set<String> bizFieldsVal) {
        // needCheckRefField is false while updateBizFiledColVal writes values that came from the
        // child form, so those values are not sent back to it.
        if (needCheckRefField) {
            CheckRefBizFieldEvent fieldEvent = new CheckRefBizFieldEvent();
            fieldEvent.setBizFieldsVal(bizFieldsVal);
            fieldEvent.setTargetContainerKey(sourcePanelKey);
            this.callChildes(fieldEvent);
        }
    }

    private void dealOpenMultBizField(MulBizFieldBoxChangeEvent event) {
        boolean open = event.isOpen();
        // Hiding the column on a later change also clears it in every row; on the first load only
        // the visibility is set and saved values stay.
        this.getView().setVisible(open, "bizfieldcol");
        //关闭的时候，如果不是初始化，需要清除字段数据
        if (!open && !event.isInit()) {
            // The clear goes through batUpEntryColVal, so propertyChanged is skipped and no
            // per-row check event is sent.
            clearColsVal("bizfieldcol");
        }
    }

    private void dealOpenAssistBizField(RefBizFieldBoxChangeEvent event) {
        boolean open = event.isOpen();
        // Only assistnumber and assistname are cleared on close; the hidden assistid in each row
        // is left as it was.
        this.getView().setVisible(open, "assistnumber", "assistname", "assistgroupap");
        if (!open && !event.isInit()) {
            clearColsVal("assistnumber", "assistname");
        }

    }


    private void loadSysSettingForm() {
        DataIntegrationType type = getType();
        IntegrationSchemeType schemeType = getSchemeType();
        //采集时，源系统加载对接方案的设置界面，目标系统加载EB的设置界面
        //下发时，源系统加载EB的设置界面，目标系统面板隐藏
        if (DataIntegrationType.INPUT == type) {
            // For INPUT the source panel gets the form of the record's scheme type and the target
            // panel the EB form; for any other type only the source panel is loaded, with the EB
            // form.
            loadSystemForm(schemeType, true);
            loadSystemForm(IntegrationSchemeType.EB, false);
            this.getView().setVisible(true, targetPanelKey);
        } else {
            loadSystemForm(IntegrationSchemeType.EB, true);
            this.getView().setVisible(false, targetPanelKey);
        }
    }

    private void loadSystemForm(IntegrationSchemeType schemeType, boolean isSourceSystem) {
        // The stored setting string is the one fillBackInfoB4Save wrote at the last save; for a
        // new record it is whatever the model holds, which the child form receives as is.
        String settingInfo;
        if (isSourceSystem) {
            settingInfo = (String) this.getValue("sourcesysinfo", null);
        } else {
            settingInfo = (String) this.getValue("targetsysinfo", null);
        }
        // Compares the raw "type" value with the INPUT value's string, so a missing type counts as
        // not input.
        boolean isInputScheme = DataIntegrationType.INPUT.getVal().equals(this.getValue("type", null));
        // The child form key comes from the scheme type, and the panel from the side; every
        // parameter is passed as a string, including the model id and the lock flag.
        loadChildForm(schemeType.getSysFormKey(),
                isSourceSystem ? sourcePanelKey : targetPanelKey,
                form -> {
                    form.setCustomParam("isSourceSystem", String.valueOf(isSourceSystem));
                    form.setCustomParam("isInputScheme", String.valueOf(isInputScheme));
                    form.setCustomParam("SystemSetting", settingInfo);
                    form.setCustomParam("SchemeType", schemeType.getVal());
                    form.setCustomParam("ModelId", String.valueOf(getModelId()));
                    form.setCustomParam("lockAll", String.valueOf(lockSysForm));

                });
    }

    private void clearColsVal(String... cols) {
        // Passing null values makes batUpEntryColVal set each listed column to null in every row.
        if (notEmpty(cols)) {
            batUpEntryColVal(false, cols, null);
        }
    }

    private EntryFieldGroupAp buildItemGroup(Pair<String, Boolean> fieldGroupInfo, boolean isSource) {
        String groupKey, nameKey, numberKey;
        // The pair gives the group title and whether the number cell is locked; the title is
        // wrapped as source or target, and then the five-argument builder does the rest.
        String groupName = fieldGroupInfo.p1;
        boolean setNumberEditBox = fieldGroupInfo.p2;
        // Source groups use the source keys and target groups the target keys; these keys are what
        // delMemberNameDel, getMemberColKey and getIdKey rely on.
        if (isSource) {
            groupKey = "sourcegroupap";
            nameKey = "sourcename";
            numberKey = "sourcenumber";
            groupName = ResManager.loadResFormat("%1（源）", "DataIntegrationMapPlugin_26", "epm-eb-formplugin", new Object[]{groupName});
        } else {
            groupKey = "targetgroupap";
            nameKey = "targetname";
            numberKey = "targetnumber";
            groupName = ResManager.loadResFormat("%1（目标）", "DataIntegrationMapPlugin_27", "epm-eb-formplugin", new Object[]{groupName});
        }
        return buildItemGroup(groupKey, nameKey, numberKey, groupName, setNumberEditBox);
    }

    private EntryFieldGroupAp buildItemGroup(String groupKey, String nameKey, String numberKey, String ignoreCreateOrg, String groupName, boolean setNumberEditBox) {
        // Same as the five-argument builder but adds an ignore-organization checkbox as the
        // group's third column; only the organization groups use it.
        EntryFieldGroupAp groupAp = new EntryFieldGroupAp();
        groupAp.setKey(groupKey);
        groupAp.setId(groupKey);
        groupAp.setName(new LocaleString(groupName));
        FieldAp nameAp = CreateItemApHelper.getFieldAp(nameKey, ResManager.loadKDString("名称", "DataIntegrationMapPlugin_28", "epm-eb-formplugin", new Object[0]), true, FieldItemType.TEXT);
        FieldAp numberAp = CreateItemApHelper.getFieldAp(numberKey, ResManager.loadKDString("编码", "DataIntegrationMapPlugin_29", "epm-eb-formplugin", new Object[0]), true, FieldItemType.TEXT);
        FieldAp ignoreCreateOrgAp = CreateItemApHelper.getFieldAp(ignoreCreateOrg, ResManager.loadKDString("忽略创建组织", "DataIntegrationMapPlugin_38", "epm-eb-formplugin", new Object[0]), true, FieldItemType.CHECKBO);
        // Every number column except assistnumber is marked mandatory, so the organization number
        // is mandatory too.
        numberAp.getField().setMustInput(!"assistnumber".equals(numberKey));
        // When the pair's flag is true, the name uses edit style 1 and the number is locked, so
        // the number is filled only by code, through the F7 callback; otherwise the name uses edit
        // style 0 and the number stays open.
        if (setNumberEditBox) {
            ((TextField) nameAp.getField()).setEditStyle(1);
            numberAp.setLock("new,edit,view");
        } else {
            ((TextField) nameAp.getField()).setEditStyle(0);
        }
        ((TextField) nameAp.getField()).setMaxLength(200);
        ((TextField) numberAp.getField()).setMaxLength(100);
        groupAp.getItems().add(nameAp);
        groupAp.getItems().add(numberAp);
        groupAp.getItems().add(ignoreCreateOrgAp);
        return groupAp;
    }

    private EntryFieldGroupAp buildItemGroup(String groupKey, String nameKey, String numberKey, String groupName, boolean setNumberEditBox) {
        // Builds a name and number pair under one group header, with group key and id set to the
        // same value.
        EntryFieldGroupAp groupAp = new EntryFieldGroupAp();
        groupAp.setKey(groupKey);
        groupAp.setId(groupKey);
        groupAp.setName(new LocaleString(groupName));
        FieldAp nameAp = CreateItemApHelper.getFieldAp(nameKey, ResManager.loadKDString("名称", "DataIntegrationMapPlugin_28", "epm-eb-formplugin", new Object[0]), true, FieldItemType.TEXT);
        FieldAp numberAp = CreateItemApHelper.getFieldAp(numberKey, ResManager.loadKDString("编码", "DataIntegrationMapPlugin_29", "epm-eb-formplugin", new Object[0]), true, FieldItemType.TEXT);
        numberAp.getField().setMustInput(!"assistnumber".equals(numberKey));
        if (setNumberEditBox) {
            ((TextField) nameAp.getField()).setEditStyle(1);
            numberAp.setLock("new,edit,view");
        } else {
            ((TextField) nameAp.getField()).setEditStyle(0);
        }
        ((TextField) nameAp.getField()).setMaxLength(200);
        ((TextField) numberAp.getField()).setMaxLength(100);
        groupAp.getItems().add(nameAp);
        groupAp.getItems().add(numberAp);
        return groupAp;
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // Adding a row fires afterAddRow and deleting fires afterDeleteRow, which pass the change
        // on to the source child form.
        switch (key) {
            case "btn_save":
                saveDimMemberMap();
                break;
            case "btn_addrow":
                this.getModel().createNewEntryRow(ENTRYENTITY);
                break;
            case "btn_delrow":
                EntryGrid entryGrid = (EntryGrid) this.getControl(ENTRYENTITY);
                int[] selectRows = entryGrid.getSelectRows();
                // Deletion needs at least one selected row; otherwise a tip is shown and nothing
                // changes.
                if (selectRows == null || selectRows.length == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选中一行再进行操作。", "DataIntegrationMapPlugin_6", "epm-eb-formplugin", new Object[0]));
                    return;
                }
                this.getModel().deleteEntryRows(ENTRYENTITY, selectRows);
                break;
            case "btn_import":
                importExcel();
                break;
            case "btn_export":
                exportExcel();
                break;
            case "btn_baseinfo":
                Long id = (Long) this.getValue("id", null);
                // A record with no id yet locks only the type on the base info form; a saved
                // record locks both type and name.
                BaseFormLockType lockType = isEmpty(id) ? BaseFormLockType.TYPE : BaseFormLockType.TYPEANDNAME;
                EASDataIntegrationUtil.openMemberMapBaseForm(this.getView(), this, EASDataIntegrationUtil.getOrSelMapInfo(true, this.getView()),
                        null, getModelId(), lockType);

            default:
                break;
        }

    }

    private void importExcel() {
        SysSettingInfo sourceSysSetting, targetSysSetting;
        try {
            // Both settings come from the child forms; a KDBizException from either one aborts the
            // import with its message as a tip.
            sourceSysSetting = getSystemSetting(true);
            targetSysSetting = getSystemSetting(false);
        } catch (KDBizException e) {
            this.getView().showTipNotification(e.getMessage());
            return;
        }

        // The import page gets type, scheme, model, the serialized settings when present, and the
        // handler class; closing it calls closedCallBack with "importExcel".
        Map<String, Object> param = new HashMap<>(16);
        param.put("type", getType().getVal());
        param.put("scheme", getSchemeType().getVal());
        param.put("model", getModelId());
        if (sourceSysSetting != null) {
            param.put("sourceSysSetting", EASDataIntegrationUtil.serSysSetting(sourceSysSetting));
        }
        if (targetSysSetting != null) {
            param.put("targetSysSetting", EASDataIntegrationUtil.serSysSetting(targetSysSetting));
        }
        param.put("importCategory", "EntryEntity");
        param.put("IMPORTHANDLERCLASSNAME", "kd.epm.eb.formplugin.dataintegration.plugin.syssetting.MemberMapImportHandler");
        CloseCallBack closeCallBack = new CloseCallBack(this, "importExcel");

        BillImpExpUtils.openImportPage(this.getView(), "entryentity",
                ResManager.loadKDString("数据集成成员映射", "DataIntegrationMapPlugin_30", "epm-eb-formplugin", new Object[0]),
                param,
                closeCallBack);
    }

    private void exportExcel() {
        SysSettingInfo sourceSysSetting, targetSysSetting;
        try {
            // Settings are gathered exactly as for import, and a failure stops the export with a
            // tip.
            sourceSysSetting = getSystemSetting(true);
            targetSysSetting = getSystemSetting(false);
        } catch (KDBizException e) {
            this.getView().showTipNotification(e.getMessage());
            return;
        }

        // Unlike import, no model id is passed; the handler class goes under the same
        // "IMPORTHANDLERCLASSNAME" key.
        Map<String, Object> param = new HashMap<>(16);
        param.put("type", getType().getVal());
        param.put("scheme", getSchemeType().getVal());
        if (sourceSysSetting != null) {
            param.put("sourceSysSetting", EASDataIntegrationUtil.serSysSetting(sourceSysSetting));
        }
        if (targetSysSetting != null) {
            param.put("targetSysSetting", EASDataIntegrationUtil.serSysSetting(targetSysSetting));
        }
        param.put("exportCategory", "EntryEntity");
        param.put("IMPORTHANDLERCLASSNAME", "kd.epm.eb.formplugin.dataintegration.plugin.syssetting.MemberMapExportHandler");
        BillExportStart exportStart = BillImpExpStarFactory.getExportStart("entryentity", param);
        exportStart.exportData(this.getView(), param);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        // Only the registered name columns (sourcename, assistname, targetname) match this suffix
        // check.
        if (notEmpty(key) && key.endsWith("name")) {
            dealCellClick(key);
        }
    }


    private void dealCellClick(String colKey) {
        // Works on the grid's current row, which is the row the user clicked.
        int currentRowIndex = this.getModel().getEntryCurrentRowIndex(ENTRYENTITY);
        DynamicObject rowInfo = this.getModel().getEntryRowEntity(ENTRYENTITY, currentRowIndex);
        // For example "assistname" gives isRef true, carries that row's assistnumber and is sent
        // to the source panel; only "targetname" goes to the target panel.
        boolean isRef = colKey.startsWith("assist");
        CellClickEvent event = new CellClickEvent(currentRowIndex, colKey, isRef);
        if (colKey.endsWith("name")) {
            //带上当前行的成员编码
            String numberVal = rowInfo.getString(getMemberColKey(colKey, true));
            event.setCurrentNumbVal(numberVal);
        }
        event.setTargetContainerKey(colKey.startsWith("target") ? targetPanelKey : sourcePanelKey);
        this.callChildes(event);
    }

    private String getMemberColKey(String sourceKey, boolean toNumber) {
        // Uses String.replace, which swaps every occurrence: "targetname" becomes "targetnumber",
        // and "sourcenumber" becomes "sourcename".
        return toNumber ? sourceKey.replace("name", "number") :
                sourceKey.replace("number", "name");
    }

    @Override
    public Long getModelId() {
        return getmodelId();
    }

    private Long getmodelId() {
        // Prefers the model's modelid reference; without one it falls back to the "modelid" custom
        // parameter of the show parameter, which may itself be null.
        Object modelObj = this.getModel().getValue("modelid");
        if (modelObj != null) {
            return ((DynamicObject) modelObj).getLong("id");
        } else {
            return (Long) this.getView().getFormShowParameter().getCustomParam("modelid");
        }
    }

    /**
     * 保存（方案信息，方案映射信息，引用关系等等）
     */
    private void saveDimMemberMap() {
        // All checks run first with no database writes; any KDBizException from them becomes a tip
        // and nothing is saved. The dirty flag is cleared at the end of that phase, before the
        // database write.
        SysSettingInfo sourceSysSetting, targetSysSetting;
        List<MemberQuoteDao> memberQuoteDaoList;
        try {
            //先校验编码
            checkNumber((String) this.getValue("number", null));
            //再获取设置的系统信息
            sourceSysSetting = getSystemSetting(true);
            // With type OUTPUT the target panel is hidden, yet its setting is still requested here
            // and passed on to the checks.
            targetSysSetting = getSystemSetting(false);
            //检查表体信息
            memberQuoteDaoList = checkMapEntryAndSelQ(sourceSysSetting, targetSysSetting);
            // Writes tdim and the two serialized settings into the model so they are saved with
            // the record and read back by loadSystemForm and fillRealDimName.
            fillBackInfoB4Save(sourceSysSetting, targetSysSetting);
            markValChanged(false);
        } catch (KDBizException e) {
            this.getView().showTipNotification(e.getMessage());
            return;
        }
        // The record and its member quotes are written in one transaction; any error marks it for
        // rollback, is logged, and is rethrown as a generic save failure that this method does not
        // catch.
        try (TXHandle requiresNew = TX.required("DataIntegrationMap")) {
            try {
                DynamicObject obj = this.getModel().getDataEntity(true);
                SaveServiceHelper.save(new DynamicObject[]{obj});
                // Quote records are built before the save without an owner; each gets the id read
                // from the data entity after the save.
                if (notEmpty(memberQuoteDaoList)) {
                    Long sourceId = obj.getLong("id");
                    memberQuoteDaoList.forEach(q -> q.setResourceId(sourceId));
                    DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService", "save", new Object[]{memberQuoteDaoList});
                }
            } catch (Exception e) {
                requiresNew.markRollback();
                log.error(e);
                throw new KDBizException(ResManager.loadKDString("保存失败", "DataIntegrationMapPlugin_31", "epm-eb-formplugin", new Object[0]));
            }
        }
        // Logging and the success tip come only after the transaction block ends without an
        // exception.
        MultiLangEnumBridge opName = new MultiLangEnumBridge("保存", "ExecuteAnalyze_16", "epm-eb-formplugin");
        MultiLangEnumBridge opDesc = new MultiLangEnumBridge("数据集成成员映射保存成功。", "AbstractMultiReportPlugin_143", "epm-eb-budget");
        writeLog(null, "save", opName, opDesc, null);
        this.getView().showSuccessNotification(ResManager.loadKDString("保存成功", "DataIntegrationMapPlugin_32", "epm-eb-formplugin", new Object[0]));

    }

    private void fillBackInfoB4Save(SysSettingInfo sourceSettingInfo, SysSettingInfo targetSettingInfo) {
        IDataModel dataModel = this.getModel();
        Long dimId = null;
        // tdim is the dimension on the EB side: the source setting for OUTPUT, the target setting
        // otherwise. For example INPUT with a target EbSysSetting whose dim is 10 stores 10; a
        // side that is not EbSysSetting leaves tdim null.
        if (getType() == DataIntegrationType.OUTPUT) {
            if (sourceSettingInfo instanceof EbSysSetting) {
                dimId = ((EbSysSetting) sourceSettingInfo).getDim();
            }
        } else {
            if (targetSettingInfo instanceof EbSysSetting) {
                dimId = ((EbSysSetting) targetSettingInfo).getDim();
            }
        }

        String sourceInfoStr = null, targetInfoStr = null;
        // A missing setting is stored as null, not as an empty string.
        if (sourceSettingInfo != null) {
            sourceInfoStr = EASDataIntegrationUtil.serSysSetting(sourceSettingInfo);
        }
        if (targetSettingInfo != null) {
            targetInfoStr = EASDataIntegrationUtil.serSysSetting(targetSettingInfo);
        }
        dataModel.setValue("tdim", dimId);
        dataModel.setValue("sourcesysinfo", sourceInfoStr);
        dataModel.setValue("targetsysinfo", targetInfoStr);
    }

    //获取对接的系统信息
    private SysSettingInfo getSystemSetting(boolean isSource) {
        // Works as a question to the child form: during callChildes the form in the given panel
        // puts its setting on the event, or throws a KDBizException that the callers turn into a
        // tip.
        SysSettingSelEvent event = new SysSettingSelEvent();
        event.setTargetContainerKey(isSource ? sourcePanelKey : targetPanelKey);
        this.callChildes(event);
        return event.getResult();
    }

    private void checkNumber(String schemeName) {
        // First checks the number format of the model's "number"; the message it returns becomes
        // the error.
        String errorInfo = NumberCheckUtils.checkNumberRule((String) getModel().getValue("number"));
        if (notEmpty(errorInfo)) {
            throw new KDBizException(errorInfo);
        }
        // Then the number must be unique among mappings of the same model, leaving out this
        // record's own id, so re-saving an unchanged number passes.
        QFilter ctIdQf = new QFilter("modelid", "=", getmodelId());
        ctIdQf.and(new QFilter("number", "=", schemeName));
        ctIdQf.and(new QFilter("id", "!=", this.getValue("id", null)));
        if (QueryServiceHelper.exists("eb_integration_map", new QFilter[]{ctIdQf})) {
            throw new KDBizException(ResManager.loadKDString("保存失败，方案编码已存在。", "DataIntegrationMapPlugin_16", "epm-eb-formplugin", new Object[0]));
        }
    }

    private List<MemberQuoteDao> checkMapEntryAndSelQ(SysSettingInfo sourceSysSetting, SysSettingInfo targetSysSetting) {
        // Returns the member quote records to save; with no source setting every row check is
        // skipped and the list stays empty.
        List<MemberQuoteDao> memberQuoteDaoList = new ArrayList<>(16);
        //未获取到设置信息不会校验
        if (sourceSysSetting == null) {
            return memberQuoteDaoList;
        }
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(ENTRYENTITY);
        if (entryEntity.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("维度成员映射不能为空。", "DataIntegrationMapPlugin_20", "epm-eb-formplugin", new Object[0]));
        }
        // Maps each row key to its 1-based row number so a duplicate can name both rows.
        Map<String, Integer> existSourceInfo = new HashMap<>(entryEntity.size());
        int rowIndex = 1;
        // The business field is required per row only when the source setting is an EasSysSetting
        // with multiple business fields switched on.
        boolean checkBizField = (sourceSysSetting instanceof EasSysSetting) && ((EasSysSetting) sourceSysSetting).isUseMulBizField();
        boolean checkRef = sourceSysSetting.isUseRefField();
        // True for OUTPUT or for an EB scheme. For INPUT with a CUSTOM scheme it is false, so
        // target numbers are the ones quoted.
        boolean ebOnSource = getType() == DataIntegrationType.OUTPUT || getSchemeType() == IntegrationSchemeType.EB;
        List<String> dimMembers = new LinkedList<>();
        List<String> refDimMembers = new LinkedList<>();
        Set<String> bizFieldKeys = new HashSet<>(16);
        // When the range column is hidden its value is left out of the key, so rows differing only
        // in scope conflict.
        boolean showRange = EASDataIntegrationUtil.showRangeCol(getType(), getSchemeType());
        for (DynamicObject row : entryEntity) {
            String sourceNumber = row.getString("sourcenumber");
            String targetNumber = row.getString("targetnumber");
            String acctOrgNumber = row.getString("acctorgnumber");
            String bizFieldKey = row.getString("bizfieldcol");
            String rangeStr = showRange? row.getString("scope"): null;
            // Null values become empty strings so that a null and an empty cell give the same key
            // and "null" never appears in it.
            if (bizFieldKey == null) bizFieldKey = "";
            if (rangeStr == null) rangeStr = "";
            if (acctOrgNumber == null) acctOrgNumber = "";
            // isAnyBlank treats null, empty and whitespace-only numbers as missing.
            boolean anyBlank1 = StringUtils.isAnyBlank(sourceNumber, targetNumber);

            //启用多业务字段时，该行数据需要填写业务字段
            boolean anyBlank2 = checkBizField && isEmpty(bizFieldKey);
            // Added even when empty; checkBizFieldContains drops null and empty keys before
            // comparing.
            bizFieldKeys.add(bizFieldKey);
            //格式：范围+业务字段+源编码+创建组织+辅助字段
            String rowStr = rangeStr + '!' + bizFieldKey + '!' + sourceNumber + '!' + acctOrgNumber ;
            // Reference use is read from the source setting, so the assist number joins the key
            // only when it is switched on there.
            if (checkRef) {
                String refNumber = row.getString("assistnumber");
                rowStr = rowStr + '!' + refNumber;
                if (ebOnSource) {
                    // Assist numbers are quoted only when reference fields are on and EB is on
                    // the source side.
                    refDimMembers.add(refNumber);
                }
            }
            // The first incomplete row stops the whole check, with its 1-based number in the
            // message.
            if (anyBlank1 || anyBlank2) {
                throw new KDBizException(ResManager.loadResFormat("第%1行有数据未填写完整。", "DataIntegrationMapPlugin_33", "epm-eb-formplugin", new Object[]{rowIndex}));
            } else {
                // put returns the earlier row number for the same key, so rows 2 and 5 with equal
                // keys report a conflict between row 2 and row 5.
                Integer existRowIndex = existSourceInfo.put(rowStr, rowIndex);
                if (existRowIndex != null) {
                    throw new KDBizException(ResManager.loadResFormat("第%1行与第%2行的源编码配置冲突。", "DataIntegrationMapPlugin_34", "epm-eb-formplugin",
                            new Object[]{existRowIndex, rowIndex}));
                }
                //如果eb在源，则源成员需要校验，如果eb在目标，则目标成员需要校验
                dimMembers.add(ebOnSource ? sourceNumber : targetNumber);
            }
            // Counted for every row, so message numbers match the grid's sequence column.
            rowIndex++;
        }

        // The collected keys include every row's value, and empty ones are removed inside the
        // check.
        checkBizFieldContains(bizFieldKeys);
        //根据引用的维度成员生成成员引用信息
        IModelCacheHelper modelCacheHelper = getIModelCacheHelper();

        // Main members are quoted against the EB-side setting: the source setting when EB is the
        // source, otherwise the target setting.
        if (dimMembers.size() > 0) {
            MemberQuoteDao memberQuoteDao = toQuoteInfo(modelCacheHelper, dimMembers, ebOnSource ? sourceSysSetting : targetSysSetting, false);
            if (memberQuoteDao != null) {
                memberQuoteDaoList.add(memberQuoteDao);
            }
        }

        if (refDimMembers.size() > 0) {
            // Assist numbers are quoted against the source setting's reference dimension and
            // dataset, with isRef true.
            MemberQuoteDao memberQuoteDao = toQuoteInfo(modelCacheHelper, refDimMembers, sourceSysSetting, true);
            if (memberQuoteDao != null) {
                memberQuoteDaoList.add(memberQuoteDao);
            }

        }
        return memberQuoteDaoList;
    }

    private void checkBizFieldContains(Set<String> bizFieldKeys) {
        // Empty business fields say nothing about which fields are used, so they are removed
        // before the check.
        bizFieldKeys.remove(null);
        bizFieldKeys.remove("");
        //未填写业务字段时不校验
        if (bizFieldKeys.isEmpty()) return;
        IntegrationSchemeType schemeType = getSchemeType();
        DataIntegrationType type = getType();
        //采集时，自定义对接的方案，引用当前映射的采集方案中的业务字段需要与映射中的业务字段存在交集才能保存
        if (schemeType == IntegrationSchemeType.CUSTOM && type == DataIntegrationType.INPUT) {
            //获取采用当前映射方案的采集方案
            Map<Long, Set<String>> refSchemeInfo = DataIntegrationQueryService.getInstance().getCusDimMappingRelInterSchemeSourceField
                    (getmodelId(), (Long) this.getValue("id", null));
            if (notEmpty(refSchemeInfo)) {
                for (Map.Entry<Long, Set<String>> entry : refSchemeInfo.entrySet()) {
                    if (Collections.disjoint(bizFieldKeys, entry.getValue())) {
                        // Only the first scheme without a shared field is reported; the loop ends
                        // with the exception.
                        String schemeName = (String) CommonServiceHelper.getValueFromDB("eb_integration", "name", "id", new Object[]{entry.getKey()});
                        throw new KDBizException(ResManager.loadResFormat("采集方案“%1”中配置的业务字段与当前映射中的业务字段不存在交集，不可保存。", "DataIntegrationMapPlugin_35", "epm-eb-formplugin", new Object[]{schemeName}));
                    }

                }
            }
        }
    }

    private MemberQuoteDao toQuoteInfo(IModelCacheHelper modelCacheHelper, List<String> memberNums, SysSettingInfo setting, boolean isRef) {
        MemberQuoteDao quoteDao = null;
        // Only an EbSysSetting leads to a quote record; any other setting returns null and the
        // caller adds nothing.
        if (setting instanceof EbSysSetting) {
            EbSysSetting ebSysSetting = (EbSysSetting) setting;
            Long viewId = ebSysSetting.getView();
            // isRef chooses the reference dimension instead of the main one; an unknown dimension
            // also yields null.
            Dimension dimension = modelCacheHelper.getDimension(isRef ? ebSysSetting.getRefDim() : ebSysSetting.getDim());
            if (dimension != null) {
                // The numbers are resolved to member ids within the setting's view; if none
                // resolve, no quote record is made.
                List<Long> memberIds = dimension.getMemberByNumbers(viewId, memberNums).stream().map(BaseCache::getId).collect(Collectors.toList());
                if (memberIds.size() > 0) {
                    Long datasetId = isRef ? ebSysSetting.getRefDataset() : ebSysSetting.getDataset();
                    // A setting with no dataset is recorded as dataset 0.
                    if (datasetId == null) {
                        datasetId = 0L;
                    }
                    quoteDao = new MemberQuoteDao(modelCacheHelper.getModelobj().getId(), datasetId, dimension.getId(), memberIds, MemberQuoteResourceEnum.Integration_Mapping, 0L);
                    // Each quoted member is also registered with its view and this quote record
                    // through RuleFunctionUtils.
                    for (Long memberId : memberIds) {
                        RuleFunctionUtils.putMemberQuoteViewMap(memberId, viewId, quoteDao);
                    }
                }
            }
        }
        return quoteDao;
    }


    private DataIntegrationType getType() {
        // The stored string is turned into the enum by getTypeByVal; getSchemeType does the same
        // for "schemetype".
        String typeVal = (String) this.getValue("type", null);
        return DataIntegrationType.getTypeByVal(typeVal);
    }

    private IntegrationSchemeType getSchemeType() {
        String typeVal = (String) this.getValue("schemetype", null);
        return IntegrationSchemeType.getTypeByVal(typeVal);
    }

    @Override
    public void onCall(PCPageEvent event) {
        // Entry point for events from the child forms. Most change columns or grid values;
        // GetBizFieldKeysEvent is answered at once by filling the event, and DataChangeEvent only
        // marks the page as changed.
        if (event instanceof RefBizFieldBoxChangeEvent) {
            dealOpenAssistBizField((RefBizFieldBoxChangeEvent) event);
        } else if (event instanceof MulBizFieldBoxChangeEvent) {
            dealOpenMultBizField((MulBizFieldBoxChangeEvent) event);
        } else if (event instanceof UpBizFieldListEvent) {
            updateBizFieldList((UpBizFieldListEvent) event);
        } else if (event instanceof F7ClickCallBackEvent) {
            dealF7ClickCallBack((F7ClickCallBackEvent) event);
        } else if (event instanceof SysSettingChangeEvent) {
            dealSysSettingChange((SysSettingChangeEvent) event);
        } else if (event instanceof UpBizFieldValEvent) {
            updateBizFiledColVal((UpBizFieldValEvent) event);
        } else if (event instanceof GetBizFieldKeysEvent) {
            GetBizFieldKeysEvent keysEvent = (GetBizFieldKeysEvent) event;
            Set<String> allBizField = selAllBizField();
            keysEvent.setBizFieldKeys(allBizField);
        } else if (event instanceof DataChangeEvent) {
            markValChanged(true);
        } else if (event instanceof UpdateAcctOrgShowEvent) {
            updateAcctOrgShow((UpdateAcctOrgShowEvent) event);
        }
    }

    private void updateAcctOrgShow(UpdateAcctOrgShowEvent event) {
        // isRef picks the assist organization columns; otherwise the source organization columns
        // are shown or hidden, each with its group and ignore checkbox.
        boolean showCol = event.isShowCol();
        if (event.isRef()) {
            this.getView().setVisible(showCol, "refacctorgnumber", "refacctorgname", "refignorecreteorg", "refacctorggroupap");
        } else {
            this.getView().setVisible(showCol, "acctorgnumber", "acctorgname", "ignorecreteorg", "acctorggroupap");
        }
        // On a later hide the organization name and number are cleared in every row; the ignore
        // checkboxes keep their values.
        if (!showCol && !event.isInit()) {
            if (event.isRef()) {
                clearColsVal("refacctorgnumber", "refacctorgname");
            } else {
                clearColsVal("acctorgnumber", "acctorgname");
            }
        }

    }

    private void markValChanged(boolean changed) {
        // The marker is the presence of "hasValChanged" in the page cache, so it lasts across
        // requests of the same page until it is removed.
        if (changed) {
            if (!hasValChanged()) {
                this.getPageCache().put("hasValChanged", "true");
            }
        } else {
            this.getPageCache().remove("hasValChanged");
        }
    }

    private boolean hasValChanged() {
        String result = this.getPageCache().get("hasValChanged");
        return notEmpty(result);
    }

    /**
     * 获取表体上填写的业务字段编码
     */
    private Set<String> selAllBizField() {
        // Returns the distinct non-empty business field values in the grid; duplicates across rows
        // collapse into one entry.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY);
        Set<String> allKeys = new HashSet<>(entryEntity.size());
        for (DynamicObject row : entryEntity) {
            String val = row.getString("bizfieldcol");
            if (notEmpty(val)) {
                allKeys.add(val);
            }
        }
        return allKeys;
    }

    private void dealSysSettingChange(SysSettingChangeEvent event) {
        //根据类型批量清空对应列
        EntryFieldType fieldType = event.getFieldType();
        // Column keys come from the enum name in lower case, for example SOURCE gives "sourcename"
        // and "sourcenumber", ASSIST gives "assistname" and "assistnumber".
        String preKey = fieldType.name().toLowerCase();
        String nameKey = preKey + "name";
        String numberKey = preKey + "number";
        //源和辅助列还需要连带清空成员id
        if (fieldType == EntryFieldType.SOURCE) {
            batUpEntryColVal(true, new String[]{nameKey, numberKey, "sourceid"}, null);
        } else if (fieldType == EntryFieldType.ASSIST) {
            batUpEntryColVal(true, new String[]{nameKey, numberKey, "assistid"}, null);
        } else {
            batUpEntryColVal(true, new String[]{nameKey, numberKey}, null);
        }

    }

    private void dealF7ClickCallBack(F7ClickCallBackEvent event) {
        String nameKey = event.getColKey();
        if (!isEmpty(nameKey) && nameKey.endsWith("name")) {
            // Values go to the grid's current row, not to a row index carried by the event.
            int rowIndex = this.getModel().getEntryCurrentRowIndex(ENTRYENTITY);
            MemberMapF7ValPojo f7Val = event.getF7Val();
            String numberKey = getMemberColKey(nameKey, true);

            String idKey = getIdKey(nameKey);
            if (f7Val != null) {
                // These writes pass through propertyChanged; the name is not empty so nothing is
                // cleared, and the page is marked as changed.
                this.getModel().setValue(nameKey, f7Val.getName(), rowIndex);
                this.getModel().setValue(numberKey, f7Val.getNumber(), rowIndex);
                // Target columns have no id column, so getIdKey returns null and no id is written.
                if (idKey != null) {
                    this.getModel().setValue(idKey, f7Val.getId(), rowIndex);
                }

                //源成员按是否叶子节点设置范围
                if (nameKey.startsWith("source") && EASDataIntegrationUtil.showRangeCol(getType(), getSchemeType())) {
                    this.getModel().setValue("scope", f7Val.isLeaf() ? RangeEnum.ONLY.getIndex() : RangeEnum.ALL.getIndex(), rowIndex);
                }
                //源成员是科目时，需要处理创建组织
                BasedataPojo refObj = f7Val.getRefObj();
                // A member with a reference object brings its creation organization; it is cached
                // by member id even when the ignore box is ticked, so unticking later can restore
                // it.
                if (refObj != null) {
                    boolean isRef = nameKey.startsWith("assist");
                    setCreateOrgCache(f7Val, isRef);
                    Boolean ignorecreteorg = (Boolean) this.getModel().getValue(isRef ? "refignorecreteorg" : "ignorecreteorg", rowIndex);
                    // With the ignore box ticked the organization columns are left untouched.
                    if (!ignorecreteorg) {
                        this.getModel().setValue(isRef ? "refacctorgname" : "acctorgname", refObj.getName(), rowIndex);
                        this.getModel().setValue(isRef ? "refacctorgnumber" : "acctorgnumber", refObj.getNumber(), rowIndex);

                    }
                }
            }
        }
    }

    private void updateCreateOrg(int rowIndex, String propName, Boolean ignorecreteorg) {
        // "refignorecreteorg" starts with "ref", so it drives the assist organization columns;
        // "ignorecreteorg" drives the source ones.
        boolean isRef = propName.startsWith("ref");
        //忽略创建组织时，需要清空创建组织信息
        if (ignorecreteorg) {
            this.getModel().setValue(isRef ? "refacctorgname" : "acctorgname", null, rowIndex);
            this.getModel().setValue(isRef ? "refacctorgnumber" : "acctorgnumber", null, rowIndex);
        } else {
            //取消忽略创建组织时，需要从缓存中尝试获取创建组织
            String createOrgCache = getPageCache().get(isRef ? "refCreateOrgCache" : "createOrgCache");
            Map<Long, BasedataPojo> createOrgCacheMap;
            if (createOrgCache == null) {
                createOrgCacheMap = new HashMap<>();
            } else {
                // The cache holds a Base64-serialized map from member id to organization, as
                // written by setCreateOrgCache.
                createOrgCacheMap = (Map<Long, BasedataPojo>) SerializationUtils.deSerializeFromBase64(createOrgCache);
            }

            Long pkId = (Long) this.getModel().getValue(isRef ? "assistid" : "sourceid", rowIndex);
            if (createOrgCacheMap == null) {
                createOrgCacheMap = new HashMap<>();
            }
            // A cached organization for this row's member id is restored without a query.
            if (createOrgCacheMap.containsKey(pkId)) {
                BasedataPojo basedataPojo = createOrgCacheMap.get(pkId);
                this.getModel().setValue(isRef ? "refacctorgname" : "acctorgname", basedataPojo.getName(), rowIndex);
                this.getModel().setValue(isRef ? "refacctorgnumber" : "acctorgnumber", basedataPojo.getNumber(), rowIndex);
            } else {
                //如果有选择科目，则基于科目去查询科目的创建组织
                Long bizId = (Long) getEntryValue(ENTRYENTITY, isRef ? "assistid" : "sourceid", null, rowIndex);

                // Without a cached entry, the member id is looked up in bd_accountview to read its
                // creation organization number and name.
                QFBuilder qfBuilder = QFBuilder.newQFilter().add("id", "=", bizId);
                DynamicObject accountObj = QueryServiceHelper.queryOne("bd_accountview",
                        "id,createorg.number,createorg.name", qfBuilder.toArray());

                // No matching account leaves the organization columns as they are.
                if (accountObj != null) {
                    MemberMapF7ValPojo memberMapF7ValPojo = new MemberMapF7ValPojo();
                    memberMapF7ValPojo.setId(bizId);
                    // The organization is stored with id 0, since only its name and number are
                    // used.
                    BasedataPojo basedataPojo = new BasedataPojo(0L,
                            accountObj.getString("createorg.name"), accountObj.getString("createorg.number"));
                    memberMapF7ValPojo.setRefObj(basedataPojo);
                    this.getModel().setValue(isRef ? "refacctorgname" : "acctorgname", basedataPojo.getName(), rowIndex);
                    this.getModel().setValue(isRef ? "refacctorgnumber" : "acctorgnumber", basedataPojo.getNumber(), rowIndex);
                    // The result is cached under the member id so a later untick for the same
                    // member needs no query.
                    setCreateOrgCache(memberMapF7ValPojo, isRef);

                }
            }
        }
    }

    private void setCreateOrgCache(MemberMapF7ValPojo f7Val, boolean isRef) {
        // Source and assist organizations use separate cache keys. The map is read, updated and
        // written back whole, and a later pick of the same member id replaces the earlier entry.
        String key = isRef ? "refCreateOrgCache" : "createOrgCache";
        String createOrgCache = getPageCache().get(key);
        Map<Long, BasedataPojo> createOrgCacheMap;
        if (createOrgCache == null) {
            createOrgCacheMap = new HashMap<>();
        } else {
            createOrgCacheMap = (Map<Long, BasedataPojo>) SerializationUtils.deSerializeFromBase64(createOrgCache);
        }
        createOrgCacheMap.put(f7Val.getId(), f7Val.getRefObj());
        getPageCache().put(key, SerializationUtils.serializeToBase64(createOrgCacheMap));
    }

    private String getIdKey(String nameKey) {
        // Only source and assist columns have a hidden id: "sourcename" maps to "sourceid",
        // "assistname" to "assistid".
        if (isEmpty(nameKey) || nameKey.startsWith("target")) {
            return null;
        }
        return nameKey.replace("name", "id");
    }


    /**
     * 更新业务字段选择列表
     */
    private void updateBizFieldList(UpBizFieldListEvent event) {
        // On a change after the first load every row's business field is cleared, so no value
        // outside the new item list is left; on the first load saved values stay.
        if (!event.isInit()) {
            batUpEntryColVal(true, new String[]{"bizfieldcol"}, new Object[]{null});
        }
        ComboEdit comboEdit = (ComboEdit) getControl("bizfieldcol");
        // The new items replace the combo's item list on the client.
        comboEdit.setComboItems(event.getFieldList());
    }

    /**
     * 更新业务字段取值
     */
    private void updateBizFiledColVal(UpBizFieldValEvent event) {
        // Suppresses the echo check for the duration of the write. A single-row write still passes
        // through propertyChanged and marks the page as changed.
        needCheckRefField = false;
        // A row index of -1 means the value is written to every row.
        if (event.getRowIndex() != -1) {
            this.getModel().setValue("bizfieldcol", event.getFieldVal(), event.getRowIndex());
        } else {
            batUpEntryColVal(true, new String[]{"bizfieldcol"}, new Object[]{event.getFieldVal()});
        }
        needCheckRefField = true;
    }

    private void batUpEntryColVal(boolean updateCache, String[] cols, Object[] values) {
        // With no rows nothing is written and the propertyChanged flag is not touched.
        int entryRowCount = getModel().getEntryRowCount(ENTRYENTITY);
        if (entryRowCount > 0) {
            // propertyChanged is switched off during the loop so bulk writes do not trigger
            // per-row rules or the dirty mark, then switched back on.
            dealPropChange = false;
            for (int rowIndex = 0; rowIndex < entryRowCount; rowIndex++) {
                for (int i = 0; i < cols.length; i++) {
                    // A null values array clears each listed column; otherwise values[i] goes to
                    // cols[i], so values must have at least as many entries as cols.
                    getModel().setValue(cols[i], values == null ? null : values[i], rowIndex);
                }
            }
            dealPropChange = true;

        }


    }

    /**
     * 根据EB维度成员编码回填成员名称
     */
    private void fillRealDimName() {
        // The EB-side setting is the target for INPUT and the source otherwise, matching the side
        // fillBackInfoB4Save takes tdim from.
        DataIntegrationType type = getType();
        Boolean isInput = type == DataIntegrationType.INPUT;
        String settingInfo = isInput ? (String) this.getValue("targetsysinfo", null) : (String) this.getValue("sourcesysinfo", null);
        JSONObject jsonObject = JSONObject.parseObject(settingInfo);
        // "dim" is read from the stored JSON; "view" is optional and stays null when the key is
        // missing.
        Long dimId = IDUtils.toLong(jsonObject.getString("dim"));
        Long viewId = jsonObject.containsKey("view") ? IDUtils.toLong(jsonObject.getString("view")) : null;
        IModelCacheHelper modelCache = getIModelCacheHelper();
        Dimension dimension = modelCache.getDimension(dimId);
        DynamicObjectCollection entities = this.getModel().getEntryEntity(ENTRYENTITY);
        List<Integer> notExistsNumber = new ArrayList<>();

        for (int i = 0; i < entities.size(); i++) {
            DynamicObject rowEntity = (DynamicObject) entities.get(i);
            // Only the EB-side column gets its name refreshed from the model cache; the other side
            // keeps its stored name.
            String numberkey = isInput ? "targetnumber" : "sourcenumber";
            String nameKey = isInput ? "targetname" : "sourcename";

            String number = (String) getEntryValue(ENTRYENTITY, numberkey, null, i);
            // Each row's stored number is looked up in the dimension under the chosen view.
            Member member = modelCache.getMember(dimension.getNumber(), viewId, number);
            if (member != null) {
                // Writing to the row entity directly fires no property change, so the page is not
                // marked as changed.
                rowEntity.set(nameKey, member.getName());
            } else {
                // Stored as 1-based numbers for the message; for example missing members in rows 0
                // and 2 are listed as "1、3".
                notExistsNumber.add(i + 1);
            }
        }

        if (!notExistsNumber.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadResFormat("第%1$s行数据的维度成员不存在，请到维度管理中检查维度成员。", "DimMemberMappingPlugin_82", "epm-eb-formplugin", new Object[]{kd.epm.eb.common.utils.StringUtils.join(notExistsNumber, "、")}));
        }
        // The model's own dirty flag is reset so the refreshed names do not count as edits.
        getModel().setDataChanged(false);
    }

}
