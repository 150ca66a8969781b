/*
 * Runs the dialog for choosing how the floating rows of one partition are sorted, with one grid
 * row per sort dimension. It is driven by show-parameter values: dimNumbers (the dimensions
 * offered), sortRules (the saved rules), partitionIndex and modelid. afterCreateNewData fills the
 * dimension dropdown and loads the saved rules. propertyChanged and afterDoOperation keep the
 * sort-direction cell disabled and empty while the order is member sequence. Confirm and cancel
 * both hand the parent a map with callbackKey "floatRowSort", the partition index and a rule list.
 * On confirm the list is built from the grid; on cancel it is the original saved rules.
 */
package kd.epm.eb.formplugin.template;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.reportprocess.entity.dto.FixReportSortDiminfoDto;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.utils.SortDirectionEnum;
import kd.epm.eb.formplugin.utils.SortOrderByEnum;

import org.apache.commons.collections4.CollectionUtils;

/**
 * description: 浮动行排序
 *
 */
public class BgFixTemplateFloatRowSetPlugin extends AbstractFormPlugin {
    /**
     * Keys of the grid and its three dropdown columns; handleConfirm reads the same columns
     * through literal strings, so renaming a key means changing both places.
     */
    private static final String ENTRYENTITY = "entryentity";
    private static final String DIM_COMBO = "dim_combo";
    private static final String ORDER_COMBO = "order_combo";
    private static final String SORT_COMBO = "sort_combo";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only btn_ok and btn_cancel have branches in click; a click on any other registered key
        // does nothing there.
        this.addClickListeners("btn_ok", "btn_cancel",
                "btn_add","btn_delete");
    }

    @Override
    public void afterCreateNewData(EventObject e) {

        // getSortDimNumber returns an empty list rather than null when the parameter is absent, so
        // the contains check below is always callable.
        List<String> sortDimNumber = this.getSortDimNumber();
        if(CollectionUtils.isNotEmpty(sortDimNumber)){
            this.setDimCombo(sortDimNumber);
        }
        List<FixReportSortDiminfoDto> sortInfo = this.getSortInfo();
        if(CollectionUtils.isNotEmpty(sortInfo)){
            // Keep only the saved rules whose dimension is still offered, in their saved order;
            // saved A, B, C with offered A, C yields two rows, A then C.
            List<FixReportSortDiminfoDto>temp=new ArrayList<>(16);
            for (int i = 0; i < sortInfo.size(); i++) {
                FixReportSortDiminfoDto dto=sortInfo.get(i);
                if(sortDimNumber.contains(dto.getDimnumber())){
                    temp.add(dto);
                }
            }
            // The rows are created in one batch first, so the row indexes 0..n-1 used by setValue
            // below already exist.
            this.getView().getModel().batchCreateNewEntryRow("entryentity",temp.size());
            // The fills are wrapped in beginInit/endInit as initialization rather than user edits,
            // and the loop after this block applies the disabled state itself instead of relying
            // on propertyChanged.
            getModel().beginInit();
            for (int i = 0; i < temp.size(); i++) {
                FixReportSortDiminfoDto dto=temp.get(i);
                getModel().setValue(DIM_COMBO,dto.getDimnumber(),i);
                getModel().setValue(ORDER_COMBO,dto.getOrderBy(),i);
                // A member-sequence row always loads with an empty sort direction, whatever
                // direction was saved with it.
                getModel().setValue(SORT_COMBO, SortOrderByEnum.MEMBER_SEQ.getValue().equals(dto.getOrderBy()) ? "":dto.getSortOrder(),i);
            }
            getModel().endInit();
        }

        // 当排序方式为成员顺序时排序方式置灰
        DynamicObjectCollection rows = getModel().getEntryEntity(ENTRYENTITY);
        // The row index i matches the grid row, so setEnable disables only that row's
        // sort-direction cell.
        for (int i = 0; i < rows.size(); i++) {
            if (SortOrderByEnum.MEMBER_SEQ.getValue().equals(((DynamicObject) rows.get(i)).getString(ORDER_COMBO))) {
                this.getView().setEnable( Boolean.FALSE, i, new String[]{SORT_COMBO});
            }
        }
    }

    /**
     * Builds the dimension dropdown from the model cache, labelling each item with the dimension
     * name and storing its number. Numbers the cache does not know are skipped. If there is no
     * cache the method returns before setting any items.
     */
    private void setDimCombo(List<String> sortDimNumber){
        ComboEdit control = (ComboEdit) this.getControl(DIM_COMBO);
        final List<ComboItem> items = new ArrayList<>();
        // getModelId falls back to 0L when no modelid parameter was passed.
        IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(this.getModelId());
        if(orCreate==null){
            return;
        }
        for (String dimNumber : sortDimNumber) {
            Dimension dimension = orCreate.getDimension(dimNumber);
            if(dimension!=null){
                items.add(new ComboItem(new LocaleString(dimension.getName()), dimension.getNumber()));
            }
        }
        control.setComboItems(items);
        control.setComboInputable(true);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        final String fieldKey = e.getProperty().getName();
        if (ORDER_COMBO.equals(fieldKey)) {
            // Only the first entry of the change set is used, so the row and new value come from a
            // single-cell change.
            final int rowIndex = e.getChangeSet()[0].getRowIndex();
            final String newValue = (String) e.getChangeSet()[0].getNewValue();

            // 当排序方式选择为成员顺序时，排序方式置灰并置空
            if (SortOrderByEnum.MEMBER_SEQ.getValue().equals(newValue) ) {
                this.getModel().setValue(SORT_COMBO, null,rowIndex);
                this.getView().setEnable(Boolean.FALSE,rowIndex, new String[]{SORT_COMBO});
            } else {
                this.getView().setEnable(Boolean.TRUE,rowIndex, new String[]{SORT_COMBO});
                String sortOrder=(String) this.getModel().getValue(SORT_COMBO,rowIndex);
                if(sortOrder==null||sortOrder.isEmpty()) {
                    this.getModel().setValue(SORT_COMBO, SortDirectionEnum.ASC.getValue(), rowIndex);
                }
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        final Control ctrl = (Control) evt.getSource();
        final String ctrlKey = ctrl.getKey();
        if ("btn_ok".equals(ctrlKey)) {
            this.handleConfirm();
        }else if ("btn_cancel".equals(ctrlKey)) {
            // Cancel returns the rules the dialog was opened with, in the same payload shape as
            // confirm, so the parent's callback sees no change.
            List<FixReportSortDiminfoDto> sortInfo = this.getSortInfo();
            Map<String, Object> callbackData = new HashMap<>(4);
            callbackData.put("callbackKey", "floatRowSort");
            callbackData.put("partitionIndex", this.getPartitionIndex());
            callbackData.put("sortRules", sortInfo);
            this.getView().returnDataToParent(callbackData);
            this.getView().close();
        }
    }

    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        if ("newentry".equals(e.getOperateKey())) {
            // 当排序方式选择为成员顺序时，排序方式置灰并置空
            final int newRowIndex = this.getModel().getEntryRowCount(ENTRYENTITY) - 1;
            if (newRowIndex >= 0) {
                final String orderBy = (String) this.getModel().getValue(ORDER_COMBO, newRowIndex);
                // If the new row's order already defaults to member sequence, its direction is
                // blanked and locked just as a user choice in propertyChanged would do.
                if (SortOrderByEnum.MEMBER_SEQ.getValue().equals(orderBy) ) {
                    this.getModel().setValue(SORT_COMBO, "", newRowIndex);
                    this.getView().setEnable(Boolean.FALSE,newRowIndex, new String[]{SORT_COMBO});
                }
            }
        }
    }
    /**
     * Validates and returns the grid as sort rules; an empty grid returns an empty rule list,
     * which the parent receives as a reset.
     */
    private void handleConfirm() {

        DynamicObjectCollection entryentity = getModel().getEntryEntity("entryentity");
        if(CollectionUtils.isNotEmpty(entryentity)){
            // The first row with no dimension stops the confirm with a tip, and the dialog stays
            // open.
            Optional<DynamicObject> dim_combo1 = entryentity.stream().filter(x -> x.getString("dim_combo") == null).findFirst();
            if(dim_combo1.isPresent()){
                this.getView().showTipNotification(ResManager.loadKDString("维度不能为空。", "FixReportProcessCustomSortPlugin_1",
                    "epm-eb-formplugin", new Object[0]));
                return;
            }
            // Duplicates are found by comparing the row count with the number of distinct
            // dimensions; rows A, B, A give a set of 2 against 3 rows and raise the error.
            Set<Object> dimSet = entryentity.stream().map(x -> x.get("dim_combo")).collect(Collectors.toSet());
            if(entryentity.size()>dimSet.size()){
                this.getView().showErrorNotification(ResManager.loadKDString("维度重复，请去除重复项，再重试。", "FixReportProcessCustomSortPlugin_0",
                    "epm-eb-formplugin", new Object[0]));
                return;
            }
            List<FixReportSortDiminfoDto> sortDiminfoDtos = new ArrayList<>(entryentity.size());
            for (int i = 0; i < entryentity.size(); i++) {
                DynamicObject dynamicObject = entryentity.get(i);
                // The sequence is i+1, so the grid order becomes a 1-based priority: the first row
                // is 1 and the second is 2.
                FixReportSortDiminfoDto temp=new FixReportSortDiminfoDto(dynamicObject.getString("sort_combo"),
                    dynamicObject.getString("order_combo"),i+1,dynamicObject.getString("dim_combo")
                    ,true);
                // The level setting is always ascending, since the grid has no column for it.
                temp.setLevelCombo(SortDirectionEnum.ASC.getValue());
                sortDiminfoDtos.add(temp);
            }
            Map<String, Object> callbackData = new HashMap<>(4);
            callbackData.put("callbackKey", "floatRowSort");
            callbackData.put("partitionIndex", this.getPartitionIndex());
            callbackData.put("sortRules", sortDiminfoDtos);
            this.getView().returnDataToParent(callbackData);
            this.getView().close();
        }else {
            Map<String, Object> callbackData = new HashMap<>(4);
            callbackData.put("callbackKey", "floatRowSort");
            callbackData.put("partitionIndex", this.getPartitionIndex());
            callbackData.put("sortRules", Collections.emptyList());// 重置时
            this.getView().returnDataToParent(callbackData);
            this.getView().close();
        }
    }

    /**
     * dimNumbers is expected as a JSON string and parsed into a list; when it is absent an empty
     * list is returned.
     */
    private List<String>getSortDimNumber(){
        Object dimNumbers = this.getView().getFormShowParameter().getCustomParam("dimNumbers");
        if(dimNumbers != null){
            return (List<String>) SerializationUtils.fromJsonString((String) dimNumbers, List.class);
        }
        return new ArrayList<>(16);
    }
    /**
     * sortRules is expected as a serialized string that ObjectSerialUtil turns back into DTOs;
     * when it is absent an empty list is returned.
     */
    private List<FixReportSortDiminfoDto>getSortInfo(){
        Object sortInfo = this.getView().getFormShowParameter().getCustomParam("sortRules");
        if(sortInfo != null){
            List<FixReportSortDiminfoDto> list = (List<FixReportSortDiminfoDto>) ObjectSerialUtil.deSerializedBytes((String) sortInfo);
            return list;
        }
        return new ArrayList<>(16);
    }

    /**
     * The index is parsed from its string form, so both a number and a numeric string work; -1 is
     * returned when it is absent, and a non-numeric value throws NumberFormatException.
     */
    private int getPartitionIndex() {
        Object partitionIndex = this.getView().getFormShowParameter().getCustomParam("partitionIndex");
        if (partitionIndex != null) {
            return Integer.parseInt(String.valueOf(partitionIndex));
        }
        return -1;
    }

    /**
     * Converts the passed modelid to a Long through IDUtils, or returns 0L when it is absent;
     * setDimCombo uses this to look up the model cache.
     */
    @Override
    public Long getModelId() {
        Object modelid = this.getView().getFormShowParameter().getCustomParam("modelid");
        if (modelid != null) {
            return IDUtils.toLong(modelid);
        }
        return 0L;
    }

}
