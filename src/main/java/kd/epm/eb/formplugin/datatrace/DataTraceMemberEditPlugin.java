/*
 * Lets the user pick one member per dimension of a data trace point and returns the choice to the
 * opener. On bind, rows come from the dimension-to-member JSON parameter, with names taken from
 * the system dimension enum or the model cache and members found in each dimension's view. The
 * member field opens a single-select F7 whose callback writes id and number into the current row,
 * and edits to the member keep the number in step. OK refuses to close while any row lacks a
 * member number, else returns a dimension-to-number map.
 */
package kd.epm.eb.formplugin.datatrace;

import java.util.Collections;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;

/**
 * 数据追踪-成员范围选择弹窗
 */
public class DataTraceMemberEditPlugin extends AbstractFormPlugin {
    private static final String ENTRY_ENTITY = "entryentity";

    private static final String FIELD_DIM_TYPE = "dimtype";
    private static final String FIELD_MEMBER = "member";
    private static final String FIELD_DIM_NAME = "dimname";
    private static final String FIELD_MEMBER_NUM = "membernum";
    private static final String FIELD_DIM_NUMBER = "dimnumber";

    private static final String BTN_OK = "btnok";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        this.addClickListeners(BTN_OK);

        BasedataEdit memberEdit = (BasedataEdit) getControl(FIELD_MEMBER);
        if (memberEdit != null) {
            memberEdit.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        initEntryData();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (BTN_OK.equals(key)) { // 完成
            confirmAndClose();
        }
    }

    /**
     * Replaces the default basedata lookup with the model's member F7, scoped to the clicked row's
     * dimension, that dimension's view if viewMap has one, the opener's dataset and permission
     * checks; a row that cannot be read opens nothing.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        super.beforeF7Select(evt);
        int row = evt.getRow();
        DynamicObject rowObj = getModel().getEntryRowEntity(ENTRY_ENTITY, row);
        if (rowObj == null) {
            return;
        }
        String dimNumber = rowObj.getString(FIELD_DIM_NUMBER);
        MemberF7Parameter f7Param = NewF7Utils.singleF7(getModelId(), dimNumber);
        f7Param.setReturnClassName(DynamicObjectCollection.class.getName());
        Map<String, Long> viewMap = getViewMap();
        Long viewId = CollectionUtils.isNotEmpty(viewMap) ? viewMap.get(dimNumber) : null;
        f7Param.setViewId(viewId);
        f7Param.setSwitchViewBySelMem(false);
        f7Param.setVerifyPermission(true);
        f7Param.setDatasetIds(Collections.singletonList(getDatasetId()));
        // The action id FIELD_MEMBER is what closedCallBack matches to recognise this F7's result.
        NewF7Utils.openF7(evt, f7Param, new CloseCallBack(this, FIELD_MEMBER));
    }

    /**
     * A null or empty result leaves the row unchanged; otherwise only the first selected row is
     * used, and it is written into whichever entry row is current.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        if (FIELD_MEMBER.equals(e.getActionId())) {
            Object returnData = e.getReturnData();
            if (returnData == null) {
                return;
            }
            DynamicObjectCollection selectedRows = (DynamicObjectCollection) returnData;
            if (CollectionUtils.isNotEmpty(selectedRows)) {
                DynamicObject selectedRow = selectedRows.get(0);
                int rowIndex = getModel().getEntryCurrentRowIndex(ENTRY_ENTITY);
                getModel().setValue(FIELD_MEMBER, selectedRow.getLong("id"), rowIndex);
                getModel().setValue(FIELD_MEMBER_NUM, selectedRow.getString("number"), rowIndex);
                getView().updateView(ENTRY_ENTITY);
            }
        }
    }

    /**
     * Keeps membernum in step with the member field on any change, including clears, which blank
     * the number so confirmAndClose will reject the row.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if (FIELD_MEMBER.equals(e.getProperty().getName())) {
            // Only the first change is read, so a change touching several rows updates just one
            // row's number.
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            DynamicObject rowObj = getModel().getEntryRowEntity(ENTRY_ENTITY, rowIndex);
            if (rowObj == null) {
                return;
            }
            DynamicObject memberObj = (DynamicObject) rowObj.get(FIELD_MEMBER);
            if (memberObj != null) {
                getModel().setValue(FIELD_MEMBER_NUM, memberObj.getString("number"), rowIndex);
            } else {
                getModel().setValue(FIELD_MEMBER_NUM, null, rowIndex);
            }
            getView().updateView(ENTRY_ENTITY);
        }
    }

    /**
     * One row is built per map entry, and the map's iteration order sets the row order and so the
     * order of the returned map.
     */
    private void initEntryData() {

        Map<String, String> memInfoMap = getMemInfoMap();
        if (CollectionUtils.isEmpty(memInfoMap)) {
            return;
        }

        Map<String, Long> viewMap = getViewMap();
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
        // Rows are created up front in one batch, then filled by position, so index must advance
        // once per entry even when the member is not found.
        getModel().batchCreateNewEntryRow(ENTRY_ENTITY, memInfoMap.size());
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(ENTRY_ENTITY);
        int index = 0;
        for (Map.Entry<String, String> dimEntry : memInfoMap.entrySet()) {
            String dimNumber = dimEntry.getKey();
            String memberNumber = dimEntry.getValue();
            DynamicObject row = entryEntity.get(index);
            SysDimensionEnum dimEnum = SysDimensionEnum.getEnumByNumber(dimNumber);
            if (dimEnum != null) {
                row.set(FIELD_DIM_TYPE, dimEnum.getMemberTreemodel());
                row.set(FIELD_DIM_NAME, dimEnum.getChineseName());
            } else {
                // Non-system dimensions share the user-defined member tree; their name is left
                // empty if the model cache has no such dimension.
                row.set(FIELD_DIM_TYPE, DataTraceConstants.USER_DEFINED_MEMBER_TREE);
                Dimension dimension = modelCacheHelper.getDimension(dimNumber);
                if (dimension != null) {
                    row.set(FIELD_DIM_NAME, dimension.getName());
                }
            }
            row.set(FIELD_DIM_NUMBER, dimNumber);
            Long viewId = CollectionUtils.isNotEmpty(viewMap) ? viewMap.get(dimNumber) : null;
            // The viewId is null when the dimension has no view entry; a member not found leaves
            // both member fields empty, so OK will block until one is picked.
            Member member = modelCacheHelper.getMember(dimNumber, viewId, memberNumber);
            if (member != null) {
                // The basedata field is set through the model by id, while the plain text fields
                // are written to the row object directly.
                getModel().setValue(FIELD_MEMBER, member.getId(), index);
                row.set(FIELD_MEMBER_NUM, member.getNumber());
            }
            index++;
        }
        getView().updateView(ENTRY_ENTITY);
    }

    /**
     * Returns null when the parameter is absent, which makes initEntryData build no rows; the JSON
     * is read as a raw Map, so values are not type-checked.
     */
    private Map<String, String> getMemInfoMap() {
        String json = (String) getFormCustomParam(DataTraceConstants.PARAM_DIM_MEM_MAP);
        if (StringUtils.isEmpty(json)) {
            return null;
        }
        return SerializationUtils.fromJsonString(json, Map.class);
    }

    private Map<String, Long> getViewMap() {
        String json = (String) getFormCustomParam(DataTraceConstants.PARAM_VIEW_MAP);
        if (StringUtils.isEmpty(json)) {
            return Collections.emptyMap();
        }
        return SerializationUtils.fromJsonString(json, Map.class);
    }

    /**
     * Every row is checked before anything is built: the first row without a member number shows a
     * tip naming its dimension and nothing is returned, e.g. rows Entity=E01 and Account blank
     * give a tip for Account and the popup stays open.
     */
    private void confirmAndClose() {
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(ENTRY_ENTITY);
        for (DynamicObject row : entryEntity) {
            String memberNumber = row.getString(FIELD_MEMBER_NUM);
            if (StringUtils.isEmpty(memberNumber)) {
                String dimName = row.getString(FIELD_DIM_NAME);
                getView().showTipNotification(ResManager.loadResFormat("请选择维度[%1]的成员。",
                        "DataTraceMemberEditPlugin_1", "epm-eb-formplugin", dimName));
                return;
            }
        }
        LinkedHashMap<String, String> resultMap = new LinkedHashMap<>(entryEntity.size());
        for (DynamicObject row : entryEntity) {
            String dimNumber = row.getString(FIELD_DIM_NUMBER);
            String memberNumber = row.getString(FIELD_MEMBER_NUM);
            resultMap.put(dimNumber, memberNumber);
        }
        // Return data is set before close so it reaches the opener's closed callback.
        getView().returnDataToParent(resultMap);
        getView().close();
    }

    @Override
    public Long getModelId() {
        return IDUtils.toLong(getFormCustomParam(DataTraceConstants.PARAM_MODEL_ID));
    }

    private Long getDatasetId() {
        return IDUtils.toLong(getFormCustomParam(DataTraceConstants.PARAM_DATASET_ID));
    }
}
