/*
 * Edits the parameters of a Member rule function: a dimension, a dataset that is shown and
 * required only for the Account dimension, and one member value picked through the
 * singleselectmemfun option (dimension group, string function or fixed string). initPage fills the
 * form and restores or defaults the dataset, dealPropertyChange clears dependent values when the
 * dimension or dataset changes, dealCheckData validates, dealPageData collects what is saved, and
 * updateFunctionShow writes a readable preview into functionresult. Dimension-group and
 * string-function values are saved from the page cache, so that cache must stay in step with the
 * form fields.
 */
package kd.epm.eb.formplugin.rulemanage.functionEdit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.MemberFunctionParamEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.StringUtils;

public class MEMFunctionEdit extends AbstractFunctionEditPlugin {
    
    @Override
    public boolean dealPropertyChange(PropertyChangedArgs e){
        // Returns at once if the base class handled the change; otherwise the change is always
        // reported as handled, even for fields not acted on here.
        boolean dealed = super.dealPropertyChange(e);
        if (dealed){
            return dealed;
        }
        String key = e.getProperty().getName();
        // A new dimension invalidates the dimension group, string function, fixed string and their
        // cached state, since they were chosen for the old dimension.
        if (key.equals(FunctionItemEnum.DIMENSIONLIST.getKey())){
            
            getDataModel().setValue(FunctionItemEnum.DIMGROUP.getKey(), null);
            
            getDataModel().setValue(FunctionItemEnum.STRINGFUN.getKey(), null);
            getDataModel().setValue(FunctionItemEnum.FIXSTRING.getKey(), null);
            getPageCache().remove(FunctionItemEnum.STRINGFUN.getKey());
            
            getPageCache().remove("childIsFun");
            getPageCache().remove("allvals_view_number");
            // The new dimension is read from the first change-set entry; switching to a
            // non-Account dimension also hides and clears the dataset.
            String newDimNumber = (String) e.getChangeSet()[0].getNewValue();
            updateDatasetFieldVisibility(newDimNumber);
        } else if (key.equals(FunctionItemEnum.DATASET.getKey())){
            // A different dataset invalidates only the chosen dimension group and its cached copy;
            // the other member values stay.
            getDataModel().setValue(FunctionItemEnum.DIMGROUP.getKey(), null);
            getPageCache().remove(FunctionItemEnum.DIMGROUP.getKey());
        }
        return true;
    }
    
    @Override
    public void initPage(IRuleFunction ruleFunction) {
        super.initPage(ruleFunction);
        
        // Visibility is set before the dataset is restored, because hiding the field clears its
        // value.
        String dimNumber = (String) getDataModel().getValue(FunctionItemEnum.DIMENSIONLIST.getKey());
        updateDatasetFieldVisibility(dimNumber);
        
        Map<String, Object> allVals = ruleFunction.getAllVals();
        String datasetVal = (String) allVals.get(FunctionItemEnum.DATASET.getKey());
        // With no saved dataset on an Account function, the dataset defaults from the form
        // plugin's dataset id when it is positive, mapped to its number through the model cache.
        // Example: empty saved value, Account dimension, id 5 gives the number of dataset 5.
        if (StringUtils.isEmpty(datasetVal) && SysDimensionEnum.Account.getNumber().equals(dimNumber)){
            long leftDatasetId = getFormPlugin().getDatasetId();
            if (leftDatasetId > 0L){
                IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getModelId());
                datasetVal = modelCache.getDataSetNumberByDataSet(leftDatasetId);
            }
        }
        if (StringUtils.isNotEmpty(datasetVal)){
            getDataModel().setValue(FunctionItemEnum.DATASET.getKey(), datasetVal);
        }
    }

    @Override
    boolean dealCheckData(){
        String dimNumber = (String)getDataModel().getValue(FunctionItemEnum.DIMENSIONLIST.getKey());
        // The dataset is mandatory only for the Account dimension; after that check,
        // checkDimGroupSingleButton decides the result.
        if (SysDimensionEnum.Account.getNumber().equals(dimNumber)){
            String datasetVal = (String) getDataModel().getValue(FunctionItemEnum.DATASET.getKey());
            if (StringUtils.isEmpty(datasetVal)){
                getFormView().showTipNotification(ResManager.loadKDString("请选择数据集。",
                        "MEMFunctionEdit_0", "epm-eb-formplugin"));
                return false;
            }
        }
        return checkDimGroupSingleButton();
    }
    
    @Override
    public Map<String, Object> dealPageData(){
        Map<String, Object> allVal = new HashMap<>(16);
        String dimensionListKey = FunctionItemEnum.DIMENSIONLIST.getKey();
		// The dimension entry is always put in, even without a value, while the dataset is added
		// only when non-empty.
		allVal.put(dimensionListKey, this.getValFromDataModel(dimensionListKey, null));

        String datasetKey = FunctionItemEnum.DATASET.getKey();
        String datasetVal = (String) getDataModel().getValue(datasetKey);
        if (StringUtils.isNotEmpty(datasetVal)){
            allVal.put(datasetKey, datasetVal);
        }
        
        // Only the selected option's value is saved: dimension group and string function from the
        // page cache, fixed string from the data model. getEnumByKey must return a constant here,
        // since a switch on null throws.
        String singleSelectMemFun = (String)getDataModel().getValue("singleselectmemfun");
        MemberFunctionParamEnum memberFunctionParamEnum = MemberFunctionParamEnum.getEnumByKey(singleSelectMemFun);
        switch (memberFunctionParamEnum) {
            case BTN_DIMGROUP:
                String memberKey = MemberFunctionParamEnum.BTN_DIMGROUP.getMemberKey();
                allVal.put(memberKey, getPageCache().get(memberKey));
                break;
            case BTN_STRINGFUN:
                memberKey = MemberFunctionParamEnum.BTN_STRINGFUN.getMemberKey();
                allVal.put(memberKey, getPageCache().get(memberKey));
                break;
            case BTN_FIXSTRING:
                memberKey = MemberFunctionParamEnum.BTN_FIXSTRING.getMemberKey();
				allVal.put(memberKey, this.getValFromDataModel(memberKey, null));
                break;
            default:
                break;
        }
        return allVal;
    }
    
    @Override
    public void updateFunctionShow(){
        IDataModel dataModel = getDataModel();
        StringBuilder sb = new StringBuilder();
        sb.append(RuleFunctionEnum.Member.getName());
        sb.append('(');
        // The preview is the function name and, in parentheses, the dimension name, a comma, the
        // dataset name plus a comma when a dataset is set, then the member value. Example:
        // dimension D, dataset S, value V give name(D,S,V); without a dataset, name(D,V).
        String dimNumber = (String)dataModel.getValue(FunctionItemEnum.DIMENSIONLIST.getKey());
        if (StringUtils.isNotEmpty(dimNumber)){
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getModelId());
            Dimension dimension = modelCache.getDimension(dimNumber);
            sb.append(dimension.getName());
        }
        sb.append(',');
        
        String datasetVal = (String) dataModel.getValue(FunctionItemEnum.DATASET.getKey());
        if (StringUtils.isNotEmpty(datasetVal)) {
			// Falls back to showing the dataset number when no dataset of the business control
			// range has that number.
			String dsName = datasetVal;
            long bizCtrlRangeId = getFormPlugin().getBizCtrlRangeId();
            // Searches the same datasets of the business control range as the combo, stopping at
            // the first number match.
            List<Long> dsIds = DatasetServiceHelper.getInstance().getDataSetIdByBizModelId(bizCtrlRangeId);
			IModelCacheHelper mc = ModelCacheContext.getOrCreate(getModelId());
            for (Long dsId : dsIds) {
				Dataset ds = mc.getDataSet(dsId);
                if (ds != null && datasetVal.equals(ds.getNumber())) {
					dsName = ds.getName();
                    break;
                }
            }
            sb.append(dsName);
            sb.append(',');
        }
        
        String singleSelectMemFun = (String)dataModel.getValue("singleselectmemfun");
        // Unlike dealPageData, every option's value is read from the data model here.
        Object value = dataModel.getValue(MemberFunctionParamEnum.getEnumByKey(singleSelectMemFun).getMemberKey());
        if (value != null){
            sb.append(value);
        }
        sb.append(')');
        dataModel.setValue("functionresult", sb.toString());
    }

    /**
     * The Account dimension shows and refills the dataset combo; any other dimension, or none,
     * hides it and clears its value.
     */
    private void updateDatasetFieldVisibility(String dimNumber) {
        String datasetKey = FunctionItemEnum.DATASET.getKey();
        if (SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
            getFormView().setVisible(true, new String[]{datasetKey});
            loadDatasetComboItems();
        } else {
        	getFormView().setVisible(false, new String[]{datasetKey});
            getDataModel().setValue(datasetKey, null);
        }
    }

    /**
     * Offers the datasets of the business control range. A main dimension other than Account, when
     * set and found, narrows them to datasets that also hold it. Example: range 1,2,3 and
     * dimension datasets 2,3,4 leave 2 and 3.
     */
    private void loadDatasetComboItems() {
        String datasetKey = FunctionItemEnum.DATASET.getKey();
        ComboEdit datasetCombo = (ComboEdit) getFormView().getControl(datasetKey);
        if (datasetCombo == null) {
            return;
        }
        long bizCtrlRangeId = getFormPlugin().getBizCtrlRangeId();
        List<Long> dataSetIds = DatasetServiceHelper.getInstance().getDataSetIdByBizModelId(bizCtrlRangeId);
        String mainDimNumber = getFormPlugin().getMainDimNumber();
        if (StringUtils.isNotEmpty(mainDimNumber) && !SysDimensionEnum.Account.getNumber().equals(mainDimNumber)) {
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getModelId());
            Dimension mainDim = modelCache.getDimension(mainDimNumber);
            if (mainDim != null) {
                Set<Long> dimDataSetIds = DatasetServiceHelper.getInstance().queryDataSetsByDimId(mainDim.getId());
                // retainAll narrows the list returned by the service helper in place.
                dataSetIds.retainAll(dimDataSetIds);
            }
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getModelId());
        List<ComboItem> itemList = new ArrayList<ComboItem>(dataSetIds.size());
        // Ids absent from the model cache are skipped; each item shows the name and stores the
        // number, the value saved and validated.
        for (Long dataSetId : dataSetIds) {
            Dataset dataset = modelCache.getDataSet(dataSetId);
            if (dataset != null) {
                itemList.add(new ComboItem(new LocaleString(dataset.getName()), dataset.getNumber()));
            }
        }
        datasetCombo.setComboItems(itemList);
    }
}
