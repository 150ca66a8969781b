/*
 * Edits a RecognitionSP rule function made of an account, a tax rate and return rows, each a
 * return cycle and a return scale. updateFunctionShow writes the preview into functionresult.
 * dealCheckData rejects duplicate cycles and a scale sum other than exactly one: a shortfall opens
 * a yes/no confirm handled by the form plugin, an excess shows an error.
 */
package kd.epm.eb.formplugin.rulemanage.functionEdit;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.field.TextEdit;
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;

public class RSPFunctionEdit extends AbstractFunctionEditPlugin {
    
    @Override
    public void updateFunctionShow(){
        TextEdit accountControl = (TextEdit) getFormView().getControl(FunctionItemEnum.ACCOUNT.getKey());
        Tips tips = new Tips();
        tips.setContent(new LocaleString(FunctionItemEnum.ACCOUNT.getExplain()));
        tips.setType("text");
        accountControl.addTips(tips);

        StringBuilder sb = new StringBuilder();
        sb.append(RuleFunctionEnum.RecognitionSP.getName());
        sb.append('(');
        IDataModel dataModel = getDataModel();
        String accountName = (String) dataModel.getValue(FunctionItemEnum.ACCOUNT.getKey());
        // The account is appended unchecked, so a missing value prints as null.
        sb.append(accountName);
        sb.append(',');

        BigDecimal taxrate = (BigDecimal) dataModel.getValue(FunctionItemEnum.TAXRATE.getKey());
        taxrate = taxrate.multiply(new BigDecimal(100));
        sb.append(taxrate.setScale(2, RoundingMode.HALF_UP));
        sb.append('%');
        sb.append(',');
        
        
        // Each row is written as cycle|percent plus a comma. Example: rows (1, 0.4) and (2, 0.6)
        // add 1|40.00%,2|60.00%. With no rows the text keeps the comma after the tax rate.
        DynamicObjectCollection entity = dataModel.getEntryEntity(FunctionItemEnum.RETURNENTITY.getKey());
        if (!entity.isEmpty()){
            for (DynamicObject row : entity) {
                sb.append(row.getInt("returncycle"));
                sb.append('|');
                taxrate = row.getBigDecimal("returnscale");
                taxrate = taxrate.multiply(new BigDecimal(100));
                sb.append(taxrate.setScale(2, RoundingMode.HALF_UP));
                sb.append('%');
                sb.append(',');
            }
            // Reached only with at least one row, so a trailing comma is always there to remove.
            sb.deleteCharAt(sb.length() - 1);
        }
        sb.append(')');
        dataModel.setValue("functionresult", sb.toString());
    }
    
    @Override
    boolean dealCheckData(){
        DynamicObjectCollection entitys = getDataModel().getEntryEntity(FunctionItemEnum.RETURNENTITY.getKey());
        BigDecimal scale = new BigDecimal(0);
        // Cycles seen so far; the first repeat stops the check with a notice.
        Set<Integer> periods = new HashSet<>(entitys.size());
        for (DynamicObject row : entitys){
            BigDecimal rowScale = row.getBigDecimal(FunctionItemEnum.RETURNSCALE.getKey());
            Integer period = row.getInt(FunctionItemEnum.RETURNCYCLE.getKey());
            if (periods.contains(period)){
                getFormView().showTipNotification(ResManager.loadKDString("存在重复的回款周期。",
                        "RSPFunctionEdit_0", "epm-eb-formplugin"));
                return false;
            } else {
                periods.add(period);
            }
            scale = scale.add(rowScale);
        }
        // Scales must total exactly one, that is 100%; compareTo ignores scale, so 1.00 equals 1.
        // Example: 0.5 + 0.4 gives the confirm dialog, 0.7 + 0.4 the error.
        int compare = scale.compareTo(BigDecimal.ONE);
        if (compare < 0){
            // The confirm's callback id is the return-entity key and its listener is the form
            // plugin; this check itself still returns false.
            getFormView().showConfirm(ResManager.loadKDString("所有确认回款数之和与待确认数不等，是否再次修改函数？",
                    "RSPFunctionEdit_1", "epm-eb-formplugin"),
                    MessageBoxOptions.YesNo,
                    new ConfirmCallBackListener(FunctionItemEnum.RETURNENTITY.getKey(), getFormPlugin()));
            return false;
        } else if (compare > 0){
            getFormView().showTipNotification(ResManager.loadKDString("总回款比率不允许大于100%。",
                    "RSPFunctionEdit_2", "epm-eb-formplugin"));
            return false;
        }
        return true;
    }
}
