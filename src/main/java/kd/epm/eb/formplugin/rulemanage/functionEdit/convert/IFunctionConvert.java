/*
 * Contract that each function converter implements: editor item to function, function back to
 * editor item, and the replace pass over a function's values. Implementations need a reachable
 * no-argument constructor, because RuleFunctionReplaceHelper creates them by reflection.
 */
package kd.epm.eb.formplugin.rulemanage.functionEdit.convert;

import java.util.Map;

import kd.epm.eb.business.erp.dto.ErpRuleReplacePojo;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;

/**
 * Conversion of one rule function between the formula editor's items and RuleFunction. The
 * implementation is found by name: "&lt;short name&gt;FunctionConvert" in this package.
 */
public interface IFunctionConvert {

    IRuleFunction convertToFunction(IModelCacheHelper modelCacheHelper, FormulaPojo functionFormulaPojo);

    FormulaPojo convertToFormulaPojo(IModelCacheHelper modelCacheHelper, IRuleFunction ruleFunction);

    Map<String, Object> getReplaceValMap(ErpRuleReplacePojo erpRuleReplacePojo, Map<String, Object> allValues);
}
