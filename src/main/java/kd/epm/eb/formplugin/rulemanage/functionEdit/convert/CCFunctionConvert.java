/*
 * Converts a two-argument rule function between two forms: the editor's token form, which is a
 * FormulaPojo whose sub list holds the tokens, and the stored RuleFunction, whose value map keeps
 * each argument under its own keys. convertToFunction reads the first argument at sub index 2 and
 * the second at the saved dimension2Index. convertToFormulaPojo rebuilds the token list and
 * records that index, so the two methods must agree on the token layout. Each argument is a nested
 * function, a fixed text or a dimension member. getReplaceValMap rewrites the nested-function and
 * member entries of that same map in place.
 */
package kd.epm.eb.formplugin.rulemanage.functionEdit.convert;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.epm.eb.business.erp.dto.ErpRuleReplacePojo;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.dao.formula.FormulaMemberPojo;
import kd.epm.eb.common.enums.ruleFunctionEnums.DimGroup2ParamEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.MemberFunctionParamEnum;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionFactory;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.formplugin.rulemanage.RuleJsUtils;
import kd.epm.eb.formplugin.rulemanage.helper.RuleFunctionReplaceHelper;

public class CCFunctionConvert implements IFunctionConvert {

	/**
	 * Builds the RuleFunction from the node's tool key, key and display text, then fills a fresh
	 * value map with one entry group per argument. For each argument a child function takes
	 * precedence over the token at its position.
	 */
	@Override
	public IRuleFunction convertToFunction(IModelCacheHelper modelCacheHelper, FormulaPojo functionFormulaPojo) {

		RuleFunction ruleFunction = RuleFunctionFactory.getFunction(functionFormulaPojo.getToolEnumKeyString());
		ruleFunction.setFunctionKey(functionFormulaPojo.getKeyString());
		ruleFunction.setFunctionShowStr(functionFormulaPojo.getValueString());

		Map<String, Object> allValues = new HashMap<>();

		List<FormulaPojo> subFormulaPojoList = functionFormulaPojo.getSubFormulaPojoList();
		// The first argument starts at index 2, after the leading function-name token and the
		// opening bracket tokens that convertToFormulaPojo writes.
		FormulaPojo memberFormulaPojo = subFormulaPojoList.get(2);
		// A nested first function is converted recursively from the node kept by
		// getChildFormulaPojo and stored as JSON under STRINGFUN. The childIsFun flag is what
		// getReplaceValMap later tests.
		if (functionFormulaPojo.getChildFormulaPojo() != null) {
			FormulaPojo childFormulaPojo = functionFormulaPojo.getChildFormulaPojo();
			IRuleFunction childFun = RuleJsUtils.functionFormulaPojoToRuleFunction(modelCacheHelper, childFormulaPojo);
			allValues.put("childIsFun", "true");
			allValues.put(FunctionItemEnum.STRINGFUN.getKey(), SerializationUtils.toJsonString(childFun));
		} else {
			// A token typed text is stored verbatim as FIXSTRING. Any other token is resolved as a
			// member of the rule's main dimension and stored as JSON under DIMGROUP.
			if (memberFormulaPojo.getTypeString().equals("text")) {
				allValues.put(FunctionItemEnum.FIXSTRING.getKey(), memberFormulaPojo.getValueString());
			} else {
				FormulaMemberPojo accountMemberPojo = RuleJsUtils.toFormulaMemberPojoByMainDim(modelCacheHelper,
						memberFormulaPojo, functionFormulaPojo.getRuleId());
				allValues.put(FunctionItemEnum.DIMGROUP.getKey(),
						JsonUtils.getJsonString(accountMemberPojo));
			}
		}
		
		// The second argument's position is not fixed, because a nested first function inlines its
		// own tokens, so it is read at the index convertToFormulaPojo saved. For example, if the
		// bracket, the comma and the first argument are one token each, the list begins @fn, (,
		// arg, , and the saved index is 4.
		FormulaPojo memberFormulaPojo2 = subFormulaPojoList.get(functionFormulaPojo.getDimension2Index());
		// Same three-way choice as the first argument, written under the keys childIsFun2,
		// STRINGFUN2, FIXSTRING2 and DIMGROUP2 so both arguments share one map.
		if (functionFormulaPojo.getChildFormulaPojo2() != null) {
			FormulaPojo childFormulaPojo = functionFormulaPojo.getChildFormulaPojo2();
			IRuleFunction childFun = RuleJsUtils.functionFormulaPojoToRuleFunction(modelCacheHelper, childFormulaPojo);
			allValues.put("childIsFun2", "true");
			allValues.put(FunctionItemEnum.STRINGFUN2.getKey(), SerializationUtils.toJsonString(childFun));
		} else {
			if (memberFormulaPojo2.getTypeString().equals("text")) {
				allValues.put(FunctionItemEnum.FIXSTRING2.getKey(), memberFormulaPojo2.getValueString());
			} else {
				FormulaMemberPojo accountMemberPojo = RuleJsUtils.toFormulaMemberPojoByMainDim(modelCacheHelper,
						memberFormulaPojo2, functionFormulaPojo.getRuleId());
				allValues.put(FunctionItemEnum.DIMGROUP2.getKey(),
						JsonUtils.getJsonString(accountMemberPojo));
			}
		}

		ruleFunction.setAllVals(allValues);
		return ruleFunction;
	}

	/**
	 * Rebuilds the tokens from the value map in this order: function name, opening bracket, first
	 * argument, comma, second argument, closing bracket. The node gets a new UUID and is marked as
	 * a new function.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public FormulaPojo convertToFormulaPojo(IModelCacheHelper modelCacheHelper, IRuleFunction ruleFunction) {
		String functionName = ruleFunction.getFunctionName();
		String functionKey = ruleFunction.getFunctionKey();

		FormulaPojo functionFormulaPojo = new FormulaPojo();
		functionFormulaPojo.setUuidString(StrUtils.getUuidIdWithDataString());
		functionFormulaPojo.setTypeString("function");
		functionFormulaPojo.setNewFun(true);
		functionFormulaPojo.setToolEnumKeyString(functionName);
		functionFormulaPojo.setKeyString(functionKey);
		functionFormulaPojo.setValueString(ruleFunction.getFunctionShowStr());

		List<FormulaPojo> subFormulaPojoList = new ArrayList<FormulaPojo>();
		functionFormulaPojo.setSubFormulaPojoList(subFormulaPojoList);

		// Only this leading token carries the showFunctionEditPage callback. Argument tokens added
		// below have none.
		FormulaPojo indivisibleFormulaPojo = new FormulaPojo();
		indivisibleFormulaPojo.setTypeString("indivisible");
		indivisibleFormulaPojo.setCallbackMethodNameString("showFunctionEditPage");
		indivisibleFormulaPojo.setValueString("@" + functionName);
		subFormulaPojoList.add(indivisibleFormulaPojo);
		subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList("("));

		Map<String, Object> allValues = ruleFunction.getAllVals();
		MemberFunctionParamEnum[] mfpes = MemberFunctionParamEnum.values();
		// Only the first enum constant whose member key has a non-null value is used, since every
		// branch reaches the break. If no constant has a value, no first-argument token is
		// written.
		for (MemberFunctionParamEnum memberFunctionParamEnum : mfpes) {
			Object obj = allValues.get(memberFunctionParamEnum.getMemberKey());
			if (obj == null) {
				continue;
			}
			if (memberFunctionParamEnum.getKey().equals(MemberFunctionParamEnum.BTN_DIMGROUP.getKey())) {
				String account = (String) allValues.get(FunctionItemEnum.DIMGROUP.getKey());
				FormulaMemberPojo accountMemberPojo = (FormulaMemberPojo) JsonUtils.readValue(account,
						FormulaMemberPojo.class);
				FormulaPojo accountFormulaPojo = RuleJsUtils.toFormulaPojoByMainDim(modelCacheHelper,
						accountMemberPojo);
				accountFormulaPojo.setCallbackMethodNameString(null);
				subFormulaPojoList.add(accountFormulaPojo);
			} else if (MemberFunctionParamEnum.BTN_STRINGFUN.getKey().equals(memberFunctionParamEnum.getKey())) {
				String funStr = (String) allValues.get(FunctionItemEnum.STRINGFUN.getKey());
				RuleFunction childFun = RuleFunctionFactory.fromJsonString(funStr);
				FormulaPojo childFormulaPojo = RuleJsUtils.ruleFunctionToFunctionFormulaPojo(modelCacheHelper, childFun);
				// The child node is kept on the parent, where convertToFunction reads it. Its
				// tokens are also copied inline, which moves every later index.
				functionFormulaPojo.setChildFormulaPojo(childFormulaPojo);
				subFormulaPojoList.addAll(childFormulaPojo.getSubFormulaPojoList());
			} else {
				FormulaPojo taxrateFormulaPojo = new FormulaPojo();
				taxrateFormulaPojo.setTypeString("text");
				Object fixString = allValues.get(FunctionItemEnum.FIXSTRING.getKey());
				taxrateFormulaPojo.setValueString(fixString.toString());
				subFormulaPojoList.add(taxrateFormulaPojo);
			}
			break;
		}
		subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList(","));
		// The index is set after the comma tokens, so it equals the position where the second
		// argument's first token lands.
		functionFormulaPojo.setDimension2Index(subFormulaPojoList.size());
		DimGroup2ParamEnum[] dgpes = DimGroup2ParamEnum.values();
		for (DimGroup2ParamEnum dimGroup2ParamEnum : dgpes) {
			Object obj = allValues.get(dimGroup2ParamEnum.getMemberKey());
			if (obj == null) {
				continue;
			}
			if (dimGroup2ParamEnum.getKey().equals(DimGroup2ParamEnum.BTN_DIMGROUP2.getKey())) {
				String account = (String) allValues.get(FunctionItemEnum.DIMGROUP2.getKey());
				FormulaMemberPojo accountMemberPojo = (FormulaMemberPojo) JsonUtils.readValue(account,
						FormulaMemberPojo.class);
				FormulaPojo accountFormulaPojo = RuleJsUtils.toFormulaPojoByMainDim(modelCacheHelper,
						accountMemberPojo);
				accountFormulaPojo.setCallbackMethodNameString(null);
				subFormulaPojoList.add(accountFormulaPojo);
			} else if (DimGroup2ParamEnum.BTN_STRINGFUN2.getKey().equals(dimGroup2ParamEnum.getKey())) {
				String funStr = (String) allValues.get(FunctionItemEnum.STRINGFUN2.getKey());
				RuleFunction childFun = RuleFunctionFactory.fromJsonString(funStr);
				FormulaPojo childFormulaPojo = RuleJsUtils.ruleFunctionToFunctionFormulaPojo(modelCacheHelper, childFun);
				functionFormulaPojo.setChildFormulaPojo2(childFormulaPojo);
				subFormulaPojoList.addAll(childFormulaPojo.getSubFormulaPojoList());
			} else {
				FormulaPojo taxrateFormulaPojo = new FormulaPojo();
				taxrateFormulaPojo.setTypeString("text");
				Object fixString = allValues.get(FunctionItemEnum.FIXSTRING2.getKey());
				taxrateFormulaPojo.setValueString(fixString.toString());
				subFormulaPojoList.add(taxrateFormulaPojo);
			}
			break;
		}
		
		subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList(")"));
		return functionFormulaPojo;
	}

	/**
	 * Rewrites the given map in place and returns that same map. Each argument is handled as a
	 * nested function when its flag holds; otherwise it is handled as a member only if a member
	 * entry exists. FIXSTRING entries are left as they are.
	 */
	@Override
	public Map<String, Object> getReplaceValMap(ErpRuleReplacePojo erpRuleReplacePojo, Map<String, Object> allValues) {
		if(RuleFunctionReplaceHelper.childIsFunBoolean(allValues)){
			RuleFunctionReplaceHelper.replaceFunction(erpRuleReplacePojo, allValues,FunctionItemEnum.STRINGFUN.getKey());
		}else {
			if(allValues.containsKey(FunctionItemEnum.DIMGROUP.getKey())) {
				RuleFunctionReplaceHelper.replaceDimGroup(erpRuleReplacePojo, allValues);
			}
		}
		if(RuleFunctionReplaceHelper.childIsFun2Boolean(allValues)){
			RuleFunctionReplaceHelper.replaceFunction(erpRuleReplacePojo, allValues,FunctionItemEnum.STRINGFUN2.getKey());
		}else {
			if(allValues.containsKey(FunctionItemEnum.DIMGROUP2.getKey())) {
				// The second member goes through replaceFormulaMemberPojo with the DIMGROUP2 key,
				// while the first member uses replaceDimGroup.
				RuleFunctionReplaceHelper.replaceFormulaMemberPojo(erpRuleReplacePojo, allValues,FunctionItemEnum.DIMGROUP2.getKey());
			}
		}
		return allValues;
	}

}
