package kd.epm.eb.formplugin.rulemanage;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;
import kd.epm.eb.common.pojo.MethodPojo;
import kd.epm.eb.common.pojo.StylePojo;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.relation.graph.RelationGraphNodePojo;
import kd.epm.eb.common.rule.relation.graph.data.RelationGraphNodeDataAreaPojo;
import kd.epm.eb.common.rule.relation.graph.data.RelationGraphNodeDataCellPojo;
import kd.epm.eb.common.rule.relation.graph.data.RelationGraphNodeDataPojo;
import kd.epm.eb.common.rule.relation.graph.data.RelationGraphNodeDataRowPojo;
import kd.epm.eb.common.rule.relation.pojo.RelationGraphDataTrackingItemPojo;
import kd.epm.eb.common.rule.relation.pojo.RelationGraphDataTrackingTypeEnum;
import kd.epm.eb.common.rule.relation.pojo.RelationGraphInteractionTypeEnum;
import kd.epm.eb.common.rule.relation.pojo.RelationGraphTypeEnum;
import kd.epm.eb.common.rule.showbizrule.ReportShowBizRuleBo;
import kd.epm.eb.common.rule.showbizrule.ReportShowBizRuleMemberBo;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.StrUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Builds relation graph nodes for a report show business rule, including its rows, cells and tracking items.
 */
public class RelationGraphService {
	/**
	 * Names of functions whose direct sub-formulas are resolved one by one as page members.
	 * Matched against the formula's tool enum key, not its display value.
	 */
	public static final Set<String> NEED_HANDLE_MEMBER_FUNC_SET = Sets.newHashSet(RuleFunctionEnum.YearValue.getName(),
			RuleFunctionEnum.RecognitionP.getName(),
			RuleFunctionEnum.RecognitionSP.getName(),
			RuleFunctionEnum.RecognitionPC.getName());

	/**
	 * 获取关系图谱节点的POJO
	 *
	 * @param reportShowBizRuleBo 报表展示规则
	 * @param relationGraphDataTrackingItemPojoList 关系图谱数据追踪项POJO集合(入参)
	 * @param modelIdLong 模型id
	 * @return 关系图谱节点POJO
	 */
	public static RelationGraphNodePojo getRelationGraphNodePojo(ReportShowBizRuleBo reportShowBizRuleBo,
																 List<RelationGraphDataTrackingItemPojo> relationGraphDataTrackingItemPojoList,
																 Long modelIdLong) {
		// The model cache is passed down to member cell handling.
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
		List<FormulaPojo> formulaPojoList = RuleManageQueryOp.getFormulaPojoList(reportShowBizRuleBo.getId());
		Map<String, ReportShowBizRuleMemberBo> reportShowBizRuleMemberBoMap = getReportShowBizRuleMemberBoMap(reportShowBizRuleBo);
		// Requires the rule to have a left member; its key is passed to every member cell.
		String leftMemberKeyString = reportShowBizRuleBo.getLeftMember().getMemberKey();
		RelationGraphNodePojo relationGraphNodePojo = new RelationGraphNodePojo();
		// Adds a NODE tracking item to the caller's list, pointing at this node's new id. The
		// caller's list is modified in place, and the id must be set before it is read here.
		LambdaUtils.run(() -> {
			// 保存节点为当前节点的ID
			relationGraphNodePojo.setIdString(StrUtils.getUuidIdWithDataString());
			RelationGraphDataTrackingItemPojo relationGraphDataTrackingItemPojo =
					new RelationGraphDataTrackingItemPojo();
			relationGraphDataTrackingItemPojoList.add(relationGraphDataTrackingItemPojo);
			relationGraphDataTrackingItemPojo.setTypeString(RelationGraphDataTrackingTypeEnum.NODE.name());
			relationGraphDataTrackingItemPojo.setCurrentNodeIdString(relationGraphNodePojo.getIdString());
		});

		RelationGraphNodeDataPojo relationGraphNodeDataPojo = new RelationGraphNodeDataPojo();
		relationGraphNodePojo.setRelationGraphNodeDataPojo(relationGraphNodeDataPojo);

		RelationGraphNodeDataAreaPojo relationGraphNodeDataAreaPojo = new RelationGraphNodeDataAreaPojo();
		relationGraphNodeDataPojo.setRelationGraphNodeDataAreaPojo(relationGraphNodeDataAreaPojo);

		// Three rows in fixed order: formula cells, then rule number, then rule name.
		List<RelationGraphNodeDataRowPojo> relationGraphNodeDataRowPojoList = new ArrayList<>(3);
		relationGraphNodeDataAreaPojo.setRelationGraphNodeDataRowPojoList(relationGraphNodeDataRowPojoList);
		LambdaUtils.run(() -> {
			RelationGraphNodeDataRowPojo relationGraphNodeDataRowPojo = new RelationGraphNodeDataRowPojo();
			relationGraphNodeDataRowPojo.setStylePojo(new StylePojo().setBorderBottomString("#b2b2b2 dashed " +
					"1px").setPaddingString("5px"));
			relationGraphNodeDataRowPojoList.add(relationGraphNodeDataRowPojo);

			List<RelationGraphNodeDataCellPojo> relationGraphNodeDataCellPojoList =
					new ArrayList<>(formulaPojoList.size());
			relationGraphNodeDataRowPojo.setRelationGraphNodeDataCellPojoList(relationGraphNodeDataCellPojoList);
			// 初始化已经出现过的页面取值方案
			Map<String, Integer> showInPageFuncCountMap = new HashMap<>(16);
			// A single formula item can produce zero, one or several cells, because member
			// handling and nested sub-formulas add their own cells.
			for (FormulaPojo formulaPojo : formulaPojoList) {
				ReportShowBizRuleMemberBo reportShowBizRuleMemberBo =
						reportShowBizRuleMemberBoMap.get(formulaPojo.getKeyString());
				// A null lookup means this formula item is not a page member, so it is classified
				// by type and function instead.
				if (reportShowBizRuleMemberBo == null) {
					// 不是页面的成员，先判断是否需要处理
					// 该方法关联类型是成员
					boolean needHandleMember =
							"function".equals(formulaPojo.getTypeString()) &&
									NEED_HANDLE_MEMBER_FUNC_SET.contains(formulaPojo.getToolEnumKeyString());
					// 判断是否是维度组成员函数
					boolean hasDimGroupFunction =
							"function".equals(formulaPojo.getTypeString()) && (
							formulaPojo.getValueString().contains(RuleFunctionEnum.Member.getName()) ||
									formulaPojo.getValueString().contains(RuleFunctionEnum.Left.getName()) ||
									formulaPojo.getValueString().contains(RuleFunctionEnum.Right.getName()) ||
									formulaPojo.getValueString().contains(RuleFunctionEnum.Concat.getName()));
					// The dimension-group test is a substring match on the display value, so any
					// function whose text contains one of these names qualifies.
					if (needHandleMember || hasDimGroupFunction) {
						// When a function matches both tests, the dimension-group branch is taken.
						// It recurses through every nesting level, while the member-function
						// branch below looks only one level down.
						if (hasDimGroupFunction) {
							// 维度组成员函数嵌套框取得数据
							for (FormulaPojo subFormulaPojo : formulaPojo.getSubFormulaPojoList()) {
								handleSubFormulaPojo(relationGraphDataTrackingItemPojoList, modelCacheHelper,
										reportShowBizRuleMemberBoMap, leftMemberKeyString, relationGraphNodePojo
										, relationGraphNodeDataCellPojoList, subFormulaPojo);
							}
						} else {
							// 需要处理的成员函数
							for (FormulaPojo subFormulaPojo : formulaPojo.getSubFormulaPojoList()) {
								ReportShowBizRuleMemberBo funcReportShowBizRuleMemberBo =
										reportShowBizRuleMemberBoMap.get(subFormulaPojo.getKeyString());
								if (funcReportShowBizRuleMemberBo != null) {
									handleReportShowMemberNode
											(relationGraphDataTrackingItemPojoList, modelCacheHelper,
													leftMemberKeyString
											, relationGraphNodePojo, relationGraphNodeDataCellPojoList,
													subFormulaPojo, funcReportShowBizRuleMemberBo);
									// A sub-formula that is a page member gets its own member
									// cell, and the plain name cell below is skipped.
									continue;
								}
								RelationGraphNodeDataCellPojo relationGraphNodeDataCellPojo = new RelationGraphNodeDataCellPojo();
								relationGraphNodeDataCellPojoList.add(relationGraphNodeDataCellPojo);
								relationGraphNodeDataCellPojo.setStylePojo(new StylePojo().setColorString("black"));
								// Non-member sub-formulas show their value on both lines, like
								// other plain items.
								relationGraphNodeDataCellPojo.setValueString(subFormulaPojo.getValueString() + "</br>" + subFormulaPojo.getValueString());
							}
						}
					} else {
						// The function-value map is keyed by the formula key, while the
						// show-in-page map is keyed by the formula's display value. Swapping the
						// key used would miss every entry.
						if ("function".equals(formulaPojo.getTypeString()) && reportShowBizRuleBo.getFuncValueMap().containsKey(formulaPojo.getKeyString())) {
							// 不需要处理的函数,需要显示取值规则
							RelationGraphNodeDataCellPojo relationGraphNodeDataCellPojo =
									new RelationGraphNodeDataCellPojo();
							relationGraphNodeDataCellPojoList.add(relationGraphNodeDataCellPojo);

							relationGraphNodeDataCellPojo.setStylePojo(new StylePojo().setColorString("black"));
							// 显示函数以及对应规则公式
							relationGraphNodeDataCellPojo.setValueString(formulaPojo.getValueString() + "</br>" +
									reportShowBizRuleBo.getFuncValueMap().get(formulaPojo.getKeyString()));
						} else if ("other".equals(formulaPojo.getTypeString()) && reportShowBizRuleBo.getShowInPageFuncValueMap().containsKey(formulaPojo.getValueString())) {
							// 显示页面取值方案
							String valueString = formulaPojo.getValueString();

							Map<Integer, String> countValueMap =
									reportShowBizRuleBo.getShowInPageFuncValueMap().get(valueString);
							// Counts how often each page value scheme has appeared so far,
							// starting at 1. The nth time the same value appears picks entry n of
							// its count map. For example, a value seen twice reads entries 1 and 2
							// and leaves 3 stored. If it appears more often than the map has
							// entries, get returns null and the text "null" is shown after the
							// line break.
							Integer count = showInPageFuncCountMap.computeIfAbsent(valueString, k -> 1);

							RelationGraphNodeDataCellPojo relationGraphNodeDataCellPojo =
									new RelationGraphNodeDataCellPojo();
							relationGraphNodeDataCellPojoList.add(relationGraphNodeDataCellPojo);

							relationGraphNodeDataCellPojo.setStylePojo(new StylePojo().setColorString("black").setTextAlignString("center"));
							// 显示函数以及对应的页面取值
							relationGraphNodeDataCellPojo.setValueString(formulaPojo.getValueString() + "</br>" + countValueMap.get(count++));

							showInPageFuncCountMap.put(valueString, count);
						} else {
							// 其他类型的处理为名称+换行+名称的组合
							RelationGraphNodeDataCellPojo relationGraphNodeDataCellPojo =
									new RelationGraphNodeDataCellPojo();
							relationGraphNodeDataCellPojoList.add(relationGraphNodeDataCellPojo);
							relationGraphNodeDataCellPojo.setStylePojo(new StylePojo().setColorString("black"));
							relationGraphNodeDataCellPojo.setValueString(formulaPojo.getValueString() + "</br>" + formulaPojo.getValueString());
						}
					}
				} else {
					// 是页面的成员
					handleReportShowMemberNode(relationGraphDataTrackingItemPojoList, modelCacheHelper,
							leftMemberKeyString, relationGraphNodePojo, relationGraphNodeDataCellPojoList,
							formulaPojo, reportShowBizRuleMemberBo);
				}
			}
		});

		// 第二行，规则编码
		LambdaUtils.run(() -> {
			RelationGraphNodeDataRowPojo relationGraphNodeDataRowPojo = new RelationGraphNodeDataRowPojo();
			relationGraphNodeDataRowPojoList.add(relationGraphNodeDataRowPojo);
			relationGraphNodeDataRowPojo.setStylePojo(new StylePojo().setPaddingString("5px 5px 0 5px"));

			List<RelationGraphNodeDataCellPojo> relationGraphNodeDataCellPojoList = new ArrayList<>(2);
			relationGraphNodeDataRowPojo.setRelationGraphNodeDataCellPojoList(relationGraphNodeDataCellPojoList);

			LambdaUtils.run(() -> {
				RelationGraphNodeDataCellPojo relationGraphNodeDataCellPojo = new RelationGraphNodeDataCellPojo();
				relationGraphNodeDataCellPojoList.add(relationGraphNodeDataCellPojo);
				// The label is loaded by resource key, so the text shown follows the current
				// language.
				relationGraphNodeDataCellPojo.setValueString(ResManager.loadKDString("规则编码:",
						"RelationGraphPlugin_43",
						"epm-eb-formplugin", new Object[0]));
			});

			LambdaUtils.run(() -> {
				RelationGraphNodeDataCellPojo relationGraphNodeDataCellPojo = new RelationGraphNodeDataCellPojo();
				relationGraphNodeDataCellPojoList.add(relationGraphNodeDataCellPojo);

				relationGraphNodeDataCellPojo.setValueString(reportShowBizRuleBo.getNumber());
				relationGraphNodeDataCellPojo.setStylePojo(new StylePojo().setCursorString("pointer").setColorString("#5582F3"));
				// Tags the rule-number cell so it can be highlighted and recognised as a rule
				// number. Hover events carry no event name; only the click sends the jump-to-rule
				// event, and the cell id holds the rule id.
				relationGraphNodeDataCellPojo.setTypeStringList(Lists.newArrayList(RelationGraphTypeEnum.BACKGROUND_COLOR.name(), RelationGraphTypeEnum.RULE_NUMBER.name()));
				List<MethodPojo> methodPojoList = new ArrayList<>(3);
				relationGraphNodeDataCellPojo.setMethodPojoList(methodPojoList);
				relationGraphNodeDataCellPojo.setIdString(ObjUtils.getString(reportShowBizRuleBo.getId()));
				methodPojoList.add(new MethodPojo().setListenMethodNameString("mouseover"));
				methodPojoList.add(new MethodPojo().setListenMethodNameString("mouseout"));
				methodPojoList.add(new MethodPojo().setListenMethodNameString("click").setEventNameString(RelationGraphInteractionTypeEnum.NODE_JUMP_TO_BIZ_RULE.name()));
			});
		});

		// 第三行，规则名称
		LambdaUtils.run(() -> {
			RelationGraphNodeDataRowPojo relationGraphNodeDataRowPojo = new RelationGraphNodeDataRowPojo();
			relationGraphNodeDataRowPojo.setStylePojo(new StylePojo().setPaddingString("5px"));
			relationGraphNodeDataRowPojoList.add(relationGraphNodeDataRowPojo);

			List<RelationGraphNodeDataCellPojo> relationGraphNodeDataCellPojoList = new ArrayList<>(2);
			relationGraphNodeDataRowPojo.setRelationGraphNodeDataCellPojoList(relationGraphNodeDataCellPojoList);

			LambdaUtils.run(() -> {
				RelationGraphNodeDataCellPojo relationGraphNodeDataCellPojo = new RelationGraphNodeDataCellPojo();
				relationGraphNodeDataCellPojoList.add(relationGraphNodeDataCellPojo);

				relationGraphNodeDataCellPojo.setValueString(ResManager.loadKDString("规则名称:",
						"RelationGraphPlugin_47",
						"epm-eb-formplugin", new Object[0]));
			});

			LambdaUtils.run(() -> {
				RelationGraphNodeDataCellPojo relationGraphNodeDataCellPojo = new RelationGraphNodeDataCellPojo();
				relationGraphNodeDataCellPojoList.add(relationGraphNodeDataCellPojo);

				relationGraphNodeDataCellPojo.setValueString(reportShowBizRuleBo.getName());
			});
		});
		return relationGraphNodePojo;
	}

	//========================= 私有方法区 =======================

	/**
	 * 处理中间数据成员节点属性(成员函数内嵌套成员获取的数据)
	 *
	 * @param relationGraphDataTrackingItemPojoList 关系图谱数据追踪项POJO集合(入参)
	 * @param modelCacheHelper 模型的缓存工具类对象(入参)
	 * @param leftMemberKeyString 左维度成员key
	 * @param relationGraphNodePojo 关系图谱节点的POJO对象(入参)
	 * @param relationGraphNodeDataCellPojoList 关系图谱节点-数据部分-单元格的POJO集合
	 * @param pojo 公式展示的POJO对象(入参)
	 * @param reportShowBizRuleMemberBoMap 报表展示规则的成员Key-成员的映射
	 */
	private static void handleSubFormulaPojo(List<RelationGraphDataTrackingItemPojo> relationGraphDataTrackingItemPojoList,
											 IModelCacheHelper modelCacheHelper,
											 Map<String, ReportShowBizRuleMemberBo> reportShowBizRuleMemberBoMap,
											 String leftMemberKeyString,
											 RelationGraphNodePojo relationGraphNodePojo,
											 List<RelationGraphNodeDataCellPojo> relationGraphNodeDataCellPojoList,
											 FormulaPojo pojo) {
		// Page members are delegated to member handling. Anything else gets a plain cell and is
		// then walked depth-first, so a parent's cell always comes before its children's cells.
		// Recursion stops at a null or empty sub-formula list.
		ReportShowBizRuleMemberBo funcReportShowBizRuleMemberBo =
				reportShowBizRuleMemberBoMap.get(pojo.getKeyString());
		if (funcReportShowBizRuleMemberBo != null) {
			handleReportShowMemberNode(relationGraphDataTrackingItemPojoList, modelCacheHelper,
					leftMemberKeyString, relationGraphNodePojo, relationGraphNodeDataCellPojoList, pojo,
					funcReportShowBizRuleMemberBo);
		} else {
			RelationGraphNodeDataCellPojo relationGraphNodeDataCellPojo = new RelationGraphNodeDataCellPojo();
			relationGraphNodeDataCellPojoList.add(relationGraphNodeDataCellPojo);
			relationGraphNodeDataCellPojo.setStylePojo(new StylePojo().setColorString("black"));
			relationGraphNodeDataCellPojo.setValueString(pojo.getValueString() + "</br>" + pojo.getValueString());
			List<FormulaPojo> subFormulaPojoList = pojo.getSubFormulaPojoList();
			if (CollectionUtils.isNotEmpty(subFormulaPojoList)) {
				for (FormulaPojo formulaPojo : subFormulaPojoList) {
					handleSubFormulaPojo(relationGraphDataTrackingItemPojoList, modelCacheHelper,
							reportShowBizRuleMemberBoMap, leftMemberKeyString, relationGraphNodePojo,
							relationGraphNodeDataCellPojoList, formulaPojo);
				}
			}
		}
	}
}
