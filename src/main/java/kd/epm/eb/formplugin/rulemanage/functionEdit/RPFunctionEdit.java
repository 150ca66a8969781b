/*
 * Writes a preview of a RecognitionP rule function into functionresult from the account, a numeric
 * return period, the confirmation period and the tax rate, after attaching the account field's
 * explanatory tip. initPage only calls the base class.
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
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;

public class RPFunctionEdit extends AbstractFunctionEditPlugin {
    
    @Override
    public void initPage(IRuleFunction ruleFunction){
        super.initPage(ruleFunction);
    }
    
    @Override
    public void updateFunctionShow(){
        TextEdit accountControl = (TextEdit) getFormView().getControl(FunctionItemEnum.ACCOUNT.getKey());
        Tips tips = new Tips();
        tips.setContent(new LocaleString(FunctionItemEnum.ACCOUNT.getExplain()));
        tips.setType("text");
        accountControl.addTips(tips);
        
        StringBuilder sb = new StringBuilder();
        sb.append(RuleFunctionEnum.RecognitionP.getName());
        sb.append('(');
        IDataModel dataModel = getDataModel();
        String accountName = (String)dataModel.getValue(FunctionItemEnum.ACCOUNT.getKey());
        if (accountName != null){
            sb.append(accountName);
        }
        sb.append(',');
        
        // Here the return period is an Integer read from RETURNPERIODNUM; a null leaves its slot
        // empty, while a null confirmation period prints as null.
        Integer returnPeriod = (Integer)dataModel.getValue(FunctionItemEnum.RETURNPERIODNUM.getKey());
        if (returnPeriod != null){
            sb.append(returnPeriod);
        }
        sb.append(',');
        
        Integer confirmperiod = (Integer)dataModel.getValue(FunctionItemEnum.CONFIRMPERIOD.getKey());
        sb.append(confirmperiod);
        sb.append(',');
        
        // The tax rate must be set; multiplied by 100 and rounded half up to two decimals, 0.06
        // shows as 6.00%. Example: account A, return period 3, confirmation period 2 give
        // name(A,3,2,6.00%).
        BigDecimal taxrate = (BigDecimal)dataModel.getValue(FunctionItemEnum.TAXRATE.getKey());
        taxrate = taxrate.multiply(new BigDecimal(100));
        sb.append(taxrate.setScale(2,RoundingMode.HALF_UP));
        sb.append('%');
        sb.append(')');
        dataModel.setValue("functionresult", sb.toString());
    }
}
