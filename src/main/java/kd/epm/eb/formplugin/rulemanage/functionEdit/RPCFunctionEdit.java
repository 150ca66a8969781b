/*
 * Writes a preview of a RecognitionPC rule function into functionresult from the account, return
 * period, confirmation period and tax rate, first attaching the account field's explanatory tip.
 */
package kd.epm.eb.formplugin.rulemanage.functionEdit;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.field.TextEdit;
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;

public class RPCFunctionEdit extends AbstractFunctionEditPlugin {
   
    @Override
    public void updateFunctionShow(){
        TextEdit accountControl = (TextEdit) getFormView().getControl(FunctionItemEnum.ACCOUNT.getKey());
        Tips tips = new Tips();
        tips.setContent(new LocaleString(FunctionItemEnum.ACCOUNT.getExplain()));
        tips.setType("text");
        // Each call adds a tip to the account control.
        accountControl.addTips(tips);
        
        StringBuilder sb = new StringBuilder();
        sb.append(RuleFunctionEnum.RecognitionPC.getName());
        sb.append('(');
        IDataModel dataModel = getDataModel();
        String accountName = (String)dataModel.getValue(FunctionItemEnum.ACCOUNT.getKey());
        // A null account or return period leaves an empty slot between commas, but a null
        // confirmation period prints as null.
        if (accountName != null){
            sb.append(accountName);
        }
        sb.append(',');
        
        String returnPeriod = (String)dataModel.getValue(FunctionItemEnum.RETURNPERIOD.getKey());
        if (returnPeriod != null){
            sb.append(returnPeriod);
        }
        sb.append(',');
        
        Integer confirmperiod = (Integer)dataModel.getValue(FunctionItemEnum.CONFIRMPERIOD.getKey());
        sb.append(confirmperiod);
        sb.append(',');
        
        // The tax rate must be set; it is treated as a fraction and shown as a percentage rounded
        // half up to two decimals, so 0.13 shows as 13.00% and 0.12345 as 12.35%.
        BigDecimal taxrate = (BigDecimal)dataModel.getValue(FunctionItemEnum.TAXRATE.getKey());
        taxrate = taxrate.multiply(new BigDecimal(100));
        sb.append(taxrate.setScale(2,RoundingMode.HALF_UP));
        sb.append('%');
        sb.append(')');
        dataModel.setValue("functionresult", sb.toString());
    }

}
