package kd.epm.eb.formplugin.rulemanage;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;
import kd.epm.eb.common.rule.edit.FormulaMembPojo;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.edit.ModelPojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.formplugin.rulemanage.utils.RuleUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Editing-time validation for rule rows. Each check throws KDBizException on the first violation
 * and fills in missing row numbers as a side effect.
 */
public class RuleJsUtils {
	private static final Log log=LogFactory.getLog(RuleJsUtils.class);

	/**
	 * Throws for the first editable row where a CurrMBR function tied to a right-hand member from
	 * another dataset uses a dimension the left account's dataset lacks. Null and read-only rows
	 * are skipped.
	 */
	public static void checkCrossDatasetCurrMBRDim(ModelPojo modelPojo, IModelCacheHelper modelCache) {
		List<RuleManageRowPojo> ruleManageRowPojoList = modelPojo.getRuleManageRowPojoList();
		List<Dataset> allDatasets = DatasetServiceHelper.getAllDatasets(modelCache.getModelobj().getId());
		// 校验：左式科目与右式科目不在同一数据集时，CurrMBR 函数不允许使用右式数据集比左式多出的维度
		for (int i = 0; i < ruleManageRowPojoList.size(); i++) {
			RuleManageRowPojo ruleManageRowPojo = ruleManageRowPojoList.get(i);
			if (ruleManageRowPojo == null || Boolean.TRUE.equals(ruleManageRowPojo.getReadOnlyBoolean())) {
				continue;
			}
			// 未设置行号时按行序补齐
			if (ruleManageRowPojo.getOrderNumberInteger() == null || ruleManageRowPojo.getOrderNumberInteger() <= 0) {
				// The error message reports this number, so the third row (i = 2) with no order
				// number is shown as row 3.
				ruleManageRowPojo.setOrderNumberInteger(i + 1);
			}
			List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
			// Only items from index 2 onward are scanned, so rows with two or fewer items have
			// nothing to check.
			if (CollectionUtils.isEmpty(formulaPojoList) || formulaPojoList.size() <= 2) {
				continue;
			}
			String leftAccountNumberString = RuleUtils.getLeftAccountNumberString(ruleManageRowPojo);
			Member mainAccountMember = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null,
					leftAccountNumberString);
			// 左式科目所在数据集的维度
			Set<String> leftDimSet = modelCache.getDimensionMap(mainAccountMember.getDatasetId()).keySet();

			for (int j = 2; j < formulaPojoList.size(); j++) {
				FormulaPojo formulaPojo = formulaPojoList.get(j);
				if (!"member".equals(formulaPojo.getTypeString())) {
					continue;
				}
				// 获取右式成员的科目编码
				String rightAccountMemberNumberString;
				// On an Account-dimension row the member itself is the account; otherwise the
				// account comes from the member's non-main members, and may be absent.
				if (SysDimensionEnum.Account.getNumber().equals(ruleManageRowPojo.getDimensionNumberString())) {
					rightAccountMemberNumberString = formulaPojo.getNumberString();
				} else {
					FormulaMembPojo accountPojo = LambdaUtils.getTarget(formulaPojo.getNotMainMemberList(),
							item -> item != null && SysDimensionEnum.Account.getNumber()
									.equals(item.getDimNumber()));
					rightAccountMemberNumberString = accountPojo != null ? accountPojo.getNumberString() : null;
				}

				// With no account on the right, the dataset comes from the related function
				// instead, and this member never reaches the account-based check below.
				if (StringUtils.isBlank(rightAccountMemberNumberString)) {
					// 右式成员未指定科目时，按关联函数的数据集校验
					// 校验：CurrMBR 使用的维度不能超出左式数据集的维度
					String relationDatasetNumber = findRelationFunctionDatasetNumber(modelCache, formulaPojo, formulaPojoList, j);
					if (StringUtils.isNotBlank(relationDatasetNumber)) {
						Long relationDatasetId = resolveDatasetIdByNumber(allDatasets, relationDatasetNumber);
						if (IDUtils.isNotEmptyLong(relationDatasetId) && !mainAccountMember.getDatasetId().equals(relationDatasetId)) {
							Set<String> rightDimSet2 = modelCache.getDimensionMap(relationDatasetId).keySet();
							Collection<String> extraDimSet2 = CollectionUtils.subtract(rightDimSet2, leftDimSet);
							if (CollectionUtils.isNotEmpty(extraDimSet2)) {
								Set<String> currMBRDimSet2 = new HashSet<>(4);
								// A function counts as this member's argument only when it comes
								// right after a "," text item, as in member , function.
								int commaIndex2 = j + 1;
								int functionIndex2 = j + 2;
								if (commaIndex2 < formulaPojoList.size() && functionIndex2 < formulaPojoList.size()) {
									FormulaPojo commaPojo2 = formulaPojoList.get(commaIndex2);
									FormulaPojo functionPojo2 = formulaPojoList.get(functionIndex2);
									if (commaPojo2 != null && "text".equals(commaPojo2.getTypeString())
											&& ",".equals(commaPojo2.getValueString())
											&& functionPojo2 != null && "function".equals(functionPojo2.getTypeString())) {
										collectCurrMBRDimsRecursive(modelCache, functionPojo2, currMBRDimSet2);
									}
								}
								collectCurrMBRDimsRecursive(modelCache, formulaPojo.getChildFormulaPojo(), currMBRDimSet2);
								collectCurrMBRDimsRecursive(modelCache, formulaPojo.getChildFormulaPojo2(), currMBRDimSet2);
								collectCurrMBRDimsRecursive(modelCache, formulaPojo.getChildFormulaPojoByAttributeVal(), currMBRDimSet2);
								// Unlike the account branch, this rejects any CurrMBR dimension
								// missing from the left dataset, not only those the relation
								// dataset adds.
								Collection<String> invalidDims2 = CollectionUtils.subtract(currMBRDimSet2, leftDimSet);
								if (CollectionUtils.isNotEmpty(invalidDims2)) {
									String dimNames2 = invalidDims2.stream()
											.map(dimNumber -> {
												Dimension dimension = modelCache.getDimension(dimNumber);
												return dimension != null ? dimension.getName() + "(" + dimNumber + ")" : dimNumber;
											})
											.sorted()
											.collect(Collectors.joining(","));
									throw new KDBizException(ResManager.loadResFormat("第%1行规则跨数据集CurrMBR函数不允许选择右式数据集比左式多出的维度%2，请检查。",
											"RuleErrorInfo_95", "epm-eb-formplugin",
											new Object[]{ruleManageRowPojo.getOrderNumberInteger(), dimNames2}));
								}
							}
						}
					}
					// The relation-function branch is final for this member, even when no dataset
					// was found.
					continue;
				}

				Member rightAccountMember = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null,
						rightAccountMemberNumberString);
				// An unknown right account, or one in the left account's dataset, places no limit
				// on CurrMBR.
				if (rightAccountMember == null || mainAccountMember.getDatasetId().equals(rightAccountMember.getDatasetId())) {
					continue;
				}

				// 获取右式数据集比左式多出的维度
				Set<String> rightDimSet = modelCache.getDimensionMap(rightAccountMember.getDatasetId()).keySet();
				Collection<String> extraDimSet = CollectionUtils.subtract(rightDimSet, leftDimSet);
				if (CollectionUtils.isEmpty(extraDimSet)) {
					continue;
				}
				// 获取公式中配置的CurrMBR函数中实际使用的维度
				Set<String> currMBRDimSet = new HashSet<>(4);
				int commaIndex = j + 1;
				int functionIndex = j + 2;
				if (commaIndex < formulaPojoList.size() && functionIndex < formulaPojoList.size()) {
					FormulaPojo commaPojo = formulaPojoList.get(commaIndex);
					FormulaPojo functionPojo = formulaPojoList.get(functionIndex);
					if (commaPojo != null && "text".equals(commaPojo.getTypeString())
							&& ",".equals(commaPojo.getValueString())
							&& functionPojo != null && "function".equals(functionPojo.getTypeString())) {
						collectCurrMBRDimsRecursive(modelCache, functionPojo, currMBRDimSet);
					}
				}
				// 同时收集成员子公式中的 CurrMBR 维度
				collectCurrMBRDimsRecursive(modelCache, formulaPojo.getChildFormulaPojo(), currMBRDimSet);
				collectCurrMBRDimsRecursive(modelCache, formulaPojo.getChildFormulaPojo2(), currMBRDimSet);
				collectCurrMBRDimsRecursive(modelCache, formulaPojo.getChildFormulaPojoByAttributeVal(), currMBRDimSet);
				// 使用到的维度与多出的维度存在交集时报错
				Collection<String> invalidDims = CollectionUtils.intersection(currMBRDimSet, extraDimSet);
				if (CollectionUtils.isNotEmpty(invalidDims)) {
					// Sorted so the message lists dimensions in a stable order. An unknown
					// dimension is shown by its number alone.
					String dimNames = invalidDims.stream()
							.map(dimNumber -> {
								Dimension dimension = modelCache.getDimension(dimNumber);
								return dimension != null ? dimension.getName() + "(" + dimNumber + ")" : dimNumber;
							})
							.sorted()
							.collect(Collectors.joining(","));
					throw new KDBizException(ResManager.loadResFormat("第%1行规则跨数据集CurrMBR函数不允许选择右式数据集比左式多出的维度%2，请检查。",
							"RuleErrorInfo_95", "epm-eb-formplugin",
							new Object[]{ruleManageRowPojo.getOrderNumberInteger(), dimNames}));
				}
			}
		}
	}

	/**
	 * Adds the DIMENSIONLIST value of each CurrMBR found under this node, searching the three
	 * child slots depth-first. Non-function or null nodes add nothing.
	 */
	private static void collectCurrMBRDimsRecursive(IModelCacheHelper modelCache, FormulaPojo childFormulaPojo, Set<String> currMBRDimSet) {
		if (childFormulaPojo == null || !"function".equals(childFormulaPojo.getTypeString())) {
			return;
		}
		try {
			IRuleFunction fun = functionFormulaPojoToRuleFunction(modelCache, childFormulaPojo);
			if (RuleFunctionEnum.CurrMBR.getName().equals(fun.getFunctionName())) {
				// A non-String value fails the cast and is only logged by the catch below.
				String dimNumber = (String) fun.getAllVals().get(FunctionItemEnum.DIMENSIONLIST.getKey());
				if (StringUtils.isNotBlank(dimNumber)) {
					currMBRDimSet.add(dimNumber);
				}
				// CurrMBR 的子节点不再递归
				return;
			}
			collectCurrMBRDimsRecursive(modelCache, childFormulaPojo.getChildFormulaPojo(), currMBRDimSet);
			collectCurrMBRDimsRecursive(modelCache, childFormulaPojo.getChildFormulaPojo2(), currMBRDimSet);
			collectCurrMBRDimsRecursive(modelCache, childFormulaPojo.getChildFormulaPojoByAttributeVal(), currMBRDimSet);
		} catch (Exception ex) {
			log.error("collectCurrMBRDimsRecursiveError:", ex);
		}
	}

	/**
	 * Checks dimension groups for relation functions, and for functions with no tool key, in each
	 * editable row. Row numbers are filled the same way as in the CurrMBR check.
	 */
	public static void checkDimGroupDataset(ModelPojo modelPojo, IModelCacheHelper modelCache) {
		List<RuleManageRowPojo> ruleManageRowPojoList = modelPojo.getRuleManageRowPojoList();
		List<Dataset> allDatasets = DatasetServiceHelper.getAllDatasets(modelCache.getModelobj().getId());
		for (int i = 0; i < ruleManageRowPojoList.size(); i++) {
			RuleManageRowPojo ruleManageRowPojo = ruleManageRowPojoList.get(i);
			if (ruleManageRowPojo == null || Boolean.TRUE.equals(ruleManageRowPojo.getReadOnlyBoolean())) {
				continue;
			}
			// 未设置行号时按行序补齐
			if (ruleManageRowPojo.getOrderNumberInteger() == null || ruleManageRowPojo.getOrderNumberInteger() <= 0) {
				ruleManageRowPojo.setOrderNumberInteger(i + 1);
			}
			List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
			if (CollectionUtils.isEmpty(formulaPojoList) || formulaPojoList.size() <= 2) {
				continue;
			}

			String leftAccountNumberString = RuleUtils.getLeftAccountNumberString(ruleManageRowPojo);
			Member mainAccountMember = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null,
					leftAccountNumberString);
			Long leftDatasetId = mainAccountMember.getDatasetId();

			for (int j = 2; j < formulaPojoList.size(); j++) {
				FormulaPojo formulaPojo = formulaPojoList.get(j);
				if (!"function".equals(formulaPojo.getTypeString())) {
					continue;
				}
				// 只校验关联函数或未指定工具键的函数
				String toolEnumKey = formulaPojo.getToolEnumKeyString();
				if (StringUtils.isNotBlank(toolEnumKey)
						&& !RuleFunctionEnum.isRelationFunction(toolEnumKey)) {
					continue;
				}
				try {
					Long rangeDatasetId = RuleUtils.getRangeDatasetId(formulaPojo.getUuidString(), ruleManageRowPojo);
					// An empty range dataset id is passed on as null rather than as the empty
					// value.
					Long targetDatasetId = IDUtils.isNotEmptyLong(rangeDatasetId) ? rangeDatasetId : null;
					checkDimGroupDatasetRecursive(modelCache, ruleManageRowPojo, formulaPojo, targetDatasetId, leftDatasetId, allDatasets);
				} catch (KDBizException ex) {
					// 校验异常直接抛出
					throw ex;
				} catch (Exception ex) {
					log.error("checkDimGroupDatasetError:", ex);
				}

			}
		}
	}

}
