/*
 * Converts a member rule function between its editor token form and its stored RuleFunction value
 * map. The tokens are the function name, a dimension, an optional dataset and one member argument.
 * The member argument may be a nested function, fixed text or a dimension member, stored under the
 * same first-argument keys as the two-argument converter. convertToFormulaPojo writes the layout
 * that convertToFunction reads back by position. getReplaceValMap rewrites the dimension and
 * argument entries of a value map in place.
 */
package kd.epm.eb.formplugin.rulemanage.functionEdit.convert;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.epm.eb.business.erp.dto.ErpRuleReplacePojo;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.dao.formula.FormulaMemberPojo;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.MemberFunctionParamEnum;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionFactory;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.formplugin.rulemanage.RuleJsUtils;
import kd.epm.eb.formplugin.rulemanage.helper.RuleFunctionReplaceHelper;

public class MEMFunctionConvert implements IFunctionConvert {

	/**
	 * Takes the dimension number from the token at index 2, then finds the member position. A
	 * nested child function, when present, wins over whatever token sits at that position.
	 */
	@Override
	public IRuleFunction convertToFunction(IModelCacheHelper modelCacheHelper, FormulaPojo functionFormulaPojo) {

		RuleFunction ruleFunction = RuleFunctionFactory.getFunction(functionFormulaPojo.getToolEnumKeyString());
		ruleFunction.setFunctionKey(functionFormulaPojo.getKeyString());
		ruleFunction.setFunctionShowStr(functionFormulaPojo.getValueString());

		Map<String, Object> allValues = new HashMap<>();

		List<FormulaPojo> subFormulaPojoList = functionFormulaPojo.getSubFormulaPojoList();
		FormulaPojo dimensionFormulaPojo = subFormulaPojoList.get(2);
		String dimNumber = dimensionFormulaPojo.getNumberString();
		allValues.put(FunctionItemEnum.DIMENSIONLIST.getKey(), dimNumber);

		int memberIndex = 4; // 默认成员在索引4，有数据集时在索引6
		// The dataset is probed only for the Account dimension, and the size check makes sure
		// index 6 exists before the member moves there. For example, seven tokens whose index 4 is
		// indivisible with a number give a DATASET entry and a member at index 6. With exactly six
		// tokens, the member stays at index 4.
		if (SysDimensionEnum.Account.getNumber().equals(dimNumber) && subFormulaPojoList.size() > 6) {
			FormulaPojo possibleDataset = subFormulaPojoList.get(4);
			// Only an indivisible token with a number counts as a dataset. Anything else at index
			// 4 is read as the member itself.
			if ("indivisible".equals(possibleDataset.getTypeString()) 
					&& possibleDataset.getNumberString() != null) {
				allValues.put(FunctionItemEnum.DATASET.getKey(), possibleDataset.getNumberString());
				memberIndex = 6; // 跳过数据集和 ","，成员在索引6
			}
		}

		FormulaPojo memberFormulaPojo = subFormulaPojoList.get(memberIndex);
		
		if (functionFormulaPojo.getChildFormulaPojo() != null) {
			FormulaPojo childFormulaPojo = functionFormulaPojo.getChildFormulaPojo();
			IRuleFunction childFun = RuleJsUtils.functionFormulaPojoToRuleFunction(modelCacheHelper, childFormulaPojo);
			allValues.put("childIsFun", "true");
			allValues.put(FunctionItemEnum.STRINGFUN.getKey(), SerializationUtils.toJsonString(childFun));
		} else {
			// Text is stored verbatim as FIXSTRING. Other tokens are resolved against the rule's
			// main dimension and stored as JSON under DIMGROUP.
			if (memberFormulaPojo.getTypeString().equals("text")) {
				allValues.put(FunctionItemEnum.FIXSTRING.getKey(), memberFormulaPojo.getValueString());
			} else {
				FormulaMemberPojo accountMemberPojo = RuleJsUtils.toFormulaMemberPojoByMainDim(modelCacheHelper,
						memberFormulaPojo, functionFormulaPojo.getRuleId());
				allValues.put(FunctionItemEnum.DIMGROUP.getKey(),
						JsonUtils.getJsonString(accountMemberPojo));
			}
		}

		ruleFunction.setAllVals(allValues);
		return ruleFunction;
	}

	/**
	 * Rebuilds the tokens from the value map in this order: function name, opening bracket,
	 * dimension, an optional comma and dataset, comma, member argument, closing bracket. This
	 * order matches the indices 2, 4 and 6 that convertToFunction reads when each separator is one
	 * token.
	 */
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

		FormulaPojo indivisibleFormulaPojo = new FormulaPojo();
		indivisibleFormulaPojo.setTypeString("indivisible");
		indivisibleFormulaPojo.setCallbackMethodNameString("showFunctionEditPage");
		indivisibleFormulaPojo.setValueString("@" + functionName);
		subFormulaPojoList.add(indivisibleFormulaPojo);

		subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList("("));

		Map<String, Object> allValues = ruleFunction.getAllVals();

		String dimNumber = (String) allValues.get(FunctionItemEnum.DIMENSIONLIST.getKey());
		// The dimension is looked up in the model cache. The token shows its name and keeps its
		// id, number and shown number.
		Dimension dimension = modelCacheHelper.getDimension(dimNumber);
		FormulaPojo dimensionFormulaPojo = new FormulaPojo();
		dimensionFormulaPojo.setTypeString("indivisible");
		dimensionFormulaPojo.setValueString(dimension.getName());
		dimensionFormulaPojo.setIdString(dimension.getId().toString());
		dimensionFormulaPojo.setNumberString(dimension.getNumber());
		dimensionFormulaPojo.setShowNumberString(dimension.getNumber());
		subFormulaPojoList.add(dimensionFormulaPojo);
		
		// 如果有数据集参数（科目维度时可能有），以不可分元素添加
		String datasetVal = (String) allValues.get(FunctionItemEnum.DATASET.getKey());
		// A null or empty DATASET writes no dataset tokens, giving the layout in which the member
		// is read back at index 4.
		if (datasetVal != null && !datasetVal.isEmpty()) {
			subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList(","));
			FormulaPojo datasetFormulaPojo = new FormulaPojo();
			datasetFormulaPojo.setTypeString("indivisible");
			// 通过number查找名称用于显示
			String dsName = datasetVal;
			Long modelId = modelCacheHelper.getModelobj().getId();
			List<Dataset> datasets = DatasetServiceHelper.getAllDatasets(modelId);
			for (Dataset ds : datasets) {
				if (datasetVal.equals(ds.getNumber())) {
					Dataset fullDs = modelCacheHelper.getDataSet(ds.getId());
					if (fullDs != null) {
						dsName = fullDs.getName();
					}
					break;
				}
			}
			datasetFormulaPojo.setValueString(dsName);
			datasetFormulaPojo.setNumberString(datasetVal);
			subFormulaPojoList.add(datasetFormulaPojo);
		}

		subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList(","));
		// Only the first constant whose member key has a value is written, because every branch
		// reaches the break. With no such value, no member token comes before the closing bracket.
		MemberFunctionParamEnum[] mfpes = MemberFunctionParamEnum.values();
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
				// The child node is stored on the parent, where convertToFunction reads it, and
				// its tokens are also inlined into this list.
				FormulaPojo childFormulaPojo = RuleJsUtils.ruleFunctionToFunctionFormulaPojo(modelCacheHelper, childFun);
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

		subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList(")"));
		return functionFormulaPojo;
	}

	/**
	 * Replaces the dimension entry first, then the argument, and returns the same map. A nested
	 * function is handled when childIsFunBoolean holds; otherwise a member is handled only if
	 * DIMGROUP exists. The DATASET and FIXSTRING entries are not touched here.
	 */
	@Override
	public Map<String, Object> getReplaceValMap(ErpRuleReplacePojo erpRuleReplacePojo, Map<String, Object> allValues) {
		RuleFunctionReplaceHelper.replaceDimensionlist(erpRuleReplacePojo, allValues);
		if(RuleFunctionReplaceHelper.childIsFunBoolean(allValues)){
			RuleFunctionReplaceHelper.replaceFunction(erpRuleReplacePojo, allValues,FunctionItemEnum.STRINGFUN.getKey());
		}else {
			if(allValues.containsKey(FunctionItemEnum.DIMGROUP.getKey())) {
				RuleFunctionReplaceHelper.replaceDimGroup(erpRuleReplacePojo, allValues);
			}
		}
		return allValues;
	}

}
