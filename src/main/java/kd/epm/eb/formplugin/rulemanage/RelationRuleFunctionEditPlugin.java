/*
 * Adapts the rule function editor for a function nested in a parent function's argument, using the
 * custom parameters parentFunItemKey, parentFunDim and parentFunAttribute. Before the superclass
 * builds the page, it forces the function type to String or Relation according to the parent
 * argument's key. The overridden initDimensionList2 and initAttribute then narrow the dimension
 * and attribute choices to what the parent selected.
 */
package kd.epm.eb.formplugin.rulemanage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionTypeEnum;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.rulemanage.functionEdit.RuleFunctionEditPlugin;

/**
 * 嵌套函数编辑：父函数的参数取自另一个函数时打开的规则函数编辑界面（eb_rulefunction，插件只有本插件）。
 * 成员、成员范围和关系函数参数可选关系函数，维度为父函数所选维度；字符串函数参数可选字符串函数；
 * 属性值参数的属性为父函数所选属性。编辑好的函数照常返回给父函数界面。
 */
public class RelationRuleFunctionEditPlugin extends RuleFunctionEditPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        String itemKey = showParameter.getCustomParam("parentFunItemKey");
        if (isStringItem(itemKey)) {
            // Written into the show parameter before super.afterCreateNewData runs, so any read of
            // functionType during that call sees the forced type. A key that passes neither test
            // leaves functionType as it was passed.
            showParameter.setCustomParam("functionType", RuleFunctionTypeEnum.String.getKey());
        } else if (isMemberItem(itemKey)) {
            showParameter.setCustomParam("functionType", RuleFunctionTypeEnum.Relation.getKey());
        }
        super.afterCreateNewData(e);
    }

    private static boolean isStringItem(String itemKey) {
        return FunctionItemEnum.STRINGFUN.getKey().equals(itemKey) || FunctionItemEnum.STRINGFUN2.getKey().equals(itemKey);
    }

    /** 成员范围、单个成员（eb_rulechoce、eb_rulechoce2、eb_rulechoce3）与关系函数参数 */
    private static boolean isMemberItem(String itemKey) {
        // Null-safe. Any key starting with eb_rulechoce counts, as does the relation function key.
        return itemKey != null && (itemKey.startsWith("eb_rulechoce") || FunctionItemEnum.RELATIONFUN.getKey().equals(itemKey));
    }

    /**
     * 成员参数的嵌套函数只取父函数维度的成员：维度列表只有该维度，并已选中。
     */
    @Override
    protected void initDimensionList2(String functionName) {
        super.initDimensionList2(functionName);
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        String parentDim = showParameter.getCustomParam("parentFunDim");
        // Without a parent dimension, or for a non-member argument, the superclass list stands as
        // built.
        if (StringUtils.isEmpty(parentDim) || !isMemberItem(showParameter.getCustomParam("parentFunItemKey"))) {
            return;
        }
        Dimension dimension = this.getIModelCacheHelper().getDimension(parentDim);
        String key = FunctionItemEnum.DIMENSIONLIST.getKey();
        ComboEdit dimList = this.getControl(key);
        // Replaces whatever the superclass filled in with one entry labelled by the dimension's
        // name.
        dimList.setComboItems(Collections.singletonList(new ComboItem(new LocaleString(dimension.getName()), parentDim)));
        // The value is written only when it differs, so an already matching selection is not set
        // again.
        if (!parentDim.equals(this.getModel().getValue(key))) {
            this.getModel().setValue(key, parentDim);
        }
    }

    /**
     * 属性值参数的嵌套函数：属性固定为父函数所选的属性。
     */
    @Override
    protected void initAttribute() {
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        String attribute = showParameter.getCustomParam("parentFunAttribute");
        // With no parent attribute this override returns without touching the list. The superclass
        // version is not called in either case.
        if (StringUtils.isEmpty(attribute)) {
            return;
        }
        Object name = CommonServiceHelper.getValueFromDB("eb_customproperty", "name", "model,dimension.number,number",
                new Object[]{this.getModelId(), showParameter.getCustomParam("parentFunDim"), attribute});
        List<ComboItem> items = new ArrayList<>(1);
        // The label is the property name found in eb_customproperty by model, dimension number and
        // property number. When no row is found, the raw attribute number is shown instead.
        items.add(new ComboItem(new LocaleString(name == null ? attribute : String.valueOf(name)), attribute));
        ComboEdit attributeList = this.getControl(FunctionItemEnum.ATTRIBUTE.getKey());
        attributeList.setComboItems(items);
        this.getModel().setValue(FunctionItemEnum.ATTRIBUTE.getKey(), attribute);
    }
}
