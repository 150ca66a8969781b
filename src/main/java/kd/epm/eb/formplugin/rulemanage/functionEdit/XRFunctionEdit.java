/*
 * Edits an XRange rule function made of two dimension and member pairs. When a pair's dimension
 * changes, dealPropertyChange clears that pair's member and cached state and has the form plugin
 * refresh the dimension lists, passing true for the second pair. updateFunctionShow writes the
 * preview into functionresult.
 */
package kd.epm.eb.formplugin.rulemanage.functionEdit;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;
import kd.epm.eb.common.utils.StringUtils;

public class XRFunctionEdit extends AbstractFunctionEditPlugin {

    @Override
    public boolean dealPropertyChange(PropertyChangedArgs e) {
        // Defers to the base class first; any change it leaves is reported as handled.
        boolean dealed = super.dealPropertyChange(e);
        if (dealed) {
            return dealed;
        }
        String key = e.getProperty().getName();
        if (key.equals(FunctionItemEnum.DIMENSIONLIST.getKey())) {
            // 维度改变时，将相关数据全部清除
            getDataModel().setValue(FunctionItemEnum.DIMEMBER.getKey(), null);
            getPageCache().remove(FunctionItemEnum.DIMEMBER.getKey());

            // The first pair uses these cache keys and the second pair their 2 and _2 forms, so
            // changing one dimension keeps the other pair's state.
            getPageCache().remove("childIsFun");
            getPageCache().remove("allvals_view_number");
            getFormPlugin().refreshXRangeDimensionListOnDimChange(false);
        } else if (key.equals(FunctionItemEnum.DIMENSIONLIST2.getKey())) {
            // 维度改变时，将相关数据全部清除
            getDataModel().setValue(FunctionItemEnum.DIMEMBER2.getKey(), null);
            getPageCache().remove(FunctionItemEnum.DIMEMBER2.getKey());

            getPageCache().remove("childIsFun2");
            getPageCache().remove("allvals_view_number_2");
            getFormPlugin().refreshXRangeDimensionListOnDimChange(true);
        }
        return true;
    }

    @Override
    public void updateFunctionShow() {
        IDataModel dataModel = getDataModel();

        StringBuilder sb = new StringBuilder();
        sb.append(RuleFunctionEnum.XRange.getName());
        sb.append('(');

        // Layout is name(dim1,member1,dim2,member2); an empty dimension leaves a blank slot, but a
        // null member prints as null. Example: dimensions A and B with members m1 and m2 give
        // name(A,m1,B,m2).
        String dimNumber = (String) dataModel.getValue(FunctionItemEnum.DIMENSIONLIST.getKey());
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getModelId());
        if (StringUtils.isNotEmpty(dimNumber)) {
            // getDimension must return a dimension for any number the field holds.
            Dimension dimension = modelCache.getDimension(dimNumber);
            sb.append(dimension.getName());
        }
        sb.append(',');

        sb.append((String) dataModel.getValue(FunctionItemEnum.DIMEMBER.getKey()));
        sb.append(',');

        String dimNumber2 = (String) dataModel.getValue(FunctionItemEnum.DIMENSIONLIST2.getKey());
        if (StringUtils.isNotEmpty(dimNumber2)) {
            Dimension dimension = modelCache.getDimension(dimNumber2);
            sb.append(dimension.getName());
        }
        sb.append(',');

        sb.append((String) dataModel.getValue(FunctionItemEnum.DIMEMBER2.getKey()));
        sb.append(')');

        dataModel.setValue("functionresult", sb.toString());
    }
}
