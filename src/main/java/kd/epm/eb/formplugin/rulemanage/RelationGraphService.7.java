package kd.epm.eb.formplugin.rulemanage;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.pojo.ElementPojo;
import kd.epm.eb.common.pojo.EvalPojo;
import kd.epm.eb.common.pojo.EventPojo;
import kd.epm.eb.common.pojo.MemberPojo;
import kd.epm.eb.common.pojo.ReportProcessPojo;
import kd.epm.eb.common.pojo.StylePojo;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessServiceImpl;
import kd.epm.eb.common.rule.relation.pojo.RelationGraphInteractionTypeEnum;
import kd.epm.eb.common.utils.base.ElementUtils;
import kd.epm.eb.common.utils.base.EventUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.StrUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * Static helpers that build the data-tracking element tree of the relation graph and load and
 * match report processes (上报单) by entity member.
 */
public class RelationGraphService {

	/**
	 * Builds the flat element list for the "所属报表" panel. It holds a root div, a title, then one
	 * bordered block per matched report process. Each element points to its parent, and parents
	 * are added to the list before their children. A null or empty input returns null, not an
	 * empty list. The root here has no parent element.
	 */
	public static List<ElementPojo> getTaskDataElementPojoList(List<ReportProcessPojo> matchedReportProcessPojoList,
															   String pageIdString, Map<String,String> dimensionAndMemberNumberMap) {
		if (matchedReportProcessPojoList == null || matchedReportProcessPojoList.isEmpty()) {
			return null;
		}
		List<ElementPojo> dataElementPojoList = new ArrayList<>(16);
		// 数据追踪 根Pojo
		ElementPojo dataRootElementPojo = LambdaUtils.get(() -> {
			ElementPojo elementPojo = ElementUtils.createDivElementPojo();
			StylePojo stylePojo = new StylePojo();
			elementPojo.setStylePojo(stylePojo);
			stylePojo.setBackgroundColorString("white");
			stylePojo.setWhiteSpaceString("nowrap");
			dataElementPojoList.add(elementPojo);
			return elementPojo;
		});
		// 所属报表
		LambdaUtils.get(() -> {
			ElementPojo elementPojo = ElementUtils.createDivElementPojo();
			elementPojo.setValueString(ResManager.loadKDString("所属报表", "RelationGraphPlugin_49", "epm-eb-formplugin"));
			elementPojo.setParentElementPojo(dataRootElementPojo);
			StylePojo stylePojo = new StylePojo();
			elementPojo.setStylePojo(stylePojo);
			stylePojo.setHeightString("30px");
			stylePojo.setLineHeightString("30px");
			stylePojo.setFontSizeString("15px");
			stylePojo.setFontWeightString("600");
			dataElementPojoList.add(elementPojo);
			return elementPojo;
		});
		getTaskDataElementPojoListByProcess(matchedReportProcessPojoList, pageIdString, dimensionAndMemberNumberMap, dataElementPojoList, dataRootElementPojo);
		return dataElementPojoList;
	}

	/**
	 * 构建 我执行的任务
	 */
	private static void getTaskDataElementPojoListByProcess(List<ReportProcessPojo> matchedReportProcessPojoList, String pageIdString, Map<String, String> dimensionAndMemberNumberMap, List<ElementPojo> dataElementPojoList, ElementPojo dataRootElementPojo) {
		if (CollectionUtils.isEmpty(matchedReportProcessPojoList)) {
			return;
		}
		int sizeInt = matchedReportProcessPojoList.size();
		for (int i = 0; i < sizeInt; i++) {
			ReportProcessPojo reportProcessPojo = matchedReportProcessPojoList.get(i);
			// 单个上报单的容器
			ElementPojo elementPojo2 = LambdaUtils.get(() -> {
				ElementPojo elementPojo = ElementUtils.createDivElementPojo();
				StylePojo stylePojo = new StylePojo();
				elementPojo.setStylePojo(stylePojo);
				stylePojo.setBorderString("#F4F4F4 solid 1px");
				elementPojo.setParentElementPojo(dataRootElementPojo);
				dataElementPojoList.add(elementPojo);
				return elementPojo;
			});
			// 第一个不用 上边距离
			if (i != 0) {
				elementPojo2.getStylePojo().setMarginTopString("5px");
			}
			// 我执行的任务
			LambdaUtils.get(() -> {
				ElementPojo elementPojo = ElementUtils.createDivElementPojo();
				elementPojo.setValueString(ResManager.loadKDString("我执行的任务", "RelationGraphPlugin_54", "epm-eb-formplugin"));
				StylePojo stylePojo = new StylePojo();
				elementPojo.setStylePojo(stylePojo);
				stylePojo.setHeightString("25px");
				stylePojo.setLineHeightString("25px");
				stylePojo.setFontSizeString("10px");
				stylePojo.setFontWeightString("600");
				stylePojo.setPaddingLeftString("5px");
				elementPojo.setParentElementPojo(elementPojo2);
				dataElementPojoList.add(elementPojo);
				return elementPojo;
			});
			// 模板编号
			LambdaUtils.get(() -> {
				ElementPojo elementPojo = ElementUtils.createDivElementPojo();
				// getTemplatePojo() is dereferenced without a check. Each report process is
				// expected to carry a template.
				elementPojo.setValueString(reportProcessPojo.getTemplatePojo().getTemplateNumberString());
				// Every block's template number element uses the same unique key.
				elementPojo.setUniqueKeyString("TASK_NUMBER");
				StylePojo stylePojo = new StylePojo();
				elementPojo.setStylePojo(stylePojo);
				stylePojo.setColorString("#5582F3");
				stylePojo.setCursorString("pointer");
				stylePojo.setHeightString("25px");
				stylePojo.setLineHeightString("25px");
				stylePojo.setFontSizeString("10px");
				stylePojo.setPaddingLeftString("5px");
				elementPojo.setParentElementPojo(elementPojo2);
				Map<String, String> attributeMap = Maps.newHashMapWithExpectedSize(3);
				// 点击事件
				LambdaUtils.run(() -> {
					EventPojo eventPojo = new EventPojo();
					eventPojo.setPageIdString(pageIdString);
					eventPojo.setPreventDefaultBoolean(true);
					eventPojo.setMethodNameString("windowFrontMethodProxy");
					String evalString;
					if(!MapUtils.isEmpty(dimensionAndMemberNumberMap)){
						// The report process and dimension map are embedded as Base64 of their
						// JSON. This keeps quotes in the JSON from ending the single-quoted JS
						// literals. The extra 'dimensionAndMemberNumberMap' key and value are
						// passed only when the map has entries.
						evalString = StrUtils.format(
								"vm.$options.methods.invoke(vm.CommonUtils.getMap(vm.CommonUtils.EVENT_NAME_STRING, '{}', 'relationGraphModelPojo', vm.$data.relationGraphModelPojo, 'reportProcessPojo', '{}', '{}', '{}'));",
								RelationGraphInteractionTypeEnum.DATA_TRACKING_JUMP_TO_REPORT_NUMBER.name(),
								StrUtils.getBase64EncodeString(JsonUtils.getJsonString(reportProcessPojo)),
								"dimensionAndMemberNumberMap", StrUtils.getBase64EncodeString(JsonUtils.getJsonString(dimensionAndMemberNumberMap))
						);
					} else{
						evalString = StrUtils.format(
								"vm.$options.methods.invoke(vm.CommonUtils.getMap(vm.CommonUtils.EVENT_NAME_STRING, '{}', 'relationGraphModelPojo', vm.$data.relationGraphModelPojo, 'reportProcessPojo', '{}'));",
								RelationGraphInteractionTypeEnum.DATA_TRACKING_JUMP_TO_REPORT_NUMBER.name(),
								StrUtils.getBase64EncodeString(JsonUtils.getJsonString(reportProcessPojo))
						);
					}
					eventPojo.setEvalPojo(
							new EvalPojo().setEvalStringList(Lists.newArrayList(evalString)
							)
					);
					attributeMap.put("onclick", EventUtils.getEventFunctionString(eventPojo));
				});
				// 鼠标移动进来
				LambdaUtils.run(() -> {
					EventPojo eventPojo = new EventPojo();
					eventPojo.setPageIdString(pageIdString);
					eventPojo.setPreventDefaultBoolean(true);
					eventPojo.setMethodNameString("windowFrontMethodProxy");
					eventPojo.setEvalPojo(new EvalPojo().setEvalStringList(
							Lists.newArrayList("event.target.style.backgroundColor = '#E1E7EE';")));
					attributeMap.put("onmouseover",
							EventUtils.getEventFunctionString(eventPojo));
				});
				// 鼠标移动出去
				LambdaUtils.run(() -> {
					EventPojo eventPojo = new EventPojo();
					eventPojo.setPageIdString(pageIdString);
					eventPojo.setPreventDefaultBoolean(true);
					eventPojo.setMethodNameString("windowFrontMethodProxy");
					eventPojo.setEvalPojo(new EvalPojo().setEvalStringList(
							Lists.newArrayList("event.target.style.backgroundColor = 'unset';")));
					attributeMap.put("onmouseout",
							EventUtils.getEventFunctionString(eventPojo));
				});
				elementPojo.setAttributeMap(attributeMap);
				dataElementPojoList.add(elementPojo);
				return elementPojo;
			});
			// 报表名称
			LambdaUtils.get(() -> {
				ElementPojo elementPojo = ElementUtils.createDivElementPojo();
				elementPojo.setValueString(
						ResManager.loadResFormat("报表名称:%1", "RelationGraphPlugin_63", "epm-eb-formplugin",
								reportProcessPojo.getTemplatePojo().getTemplateNameString()));
				StylePojo stylePojo = new StylePojo();
				elementPojo.setStylePojo(stylePojo);
				stylePojo.setColorString("#b2b2b2");
				stylePojo.setHeightString("25px");
				stylePojo.setLineHeightString("25px");
				stylePojo.setFontSizeString("10px");
				stylePojo.setPaddingLeftString("5px");
				elementPojo.setParentElementPojo(elementPojo2);
				dataElementPojoList.add(elementPojo);
				return elementPojo;
			});
			// 编制组织
			LambdaUtils.get(() -> {
				ElementPojo elementPojo = ElementUtils.createDivElementPojo();
				MemberPojo entityMemberPojo = LambdaUtils.getTarget(reportProcessPojo.getMemberPojoList(),
						itemMemberPojo -> itemMemberPojo != null
								&& itemMemberPojo.getDimensionPojo() != null && SysDimensionEnum.Entity.getNumber()
								.equals(itemMemberPojo.getDimensionPojo().getDimensionNumberString()));
				// With no entity member, the organisation label is shown with an empty name.
				String memberName = entityMemberPojo == null ? "" : entityMemberPojo.getMemberNameString();
				elementPojo.setValueString(
						ResManager.loadResFormat("编制组织:%1", "RelationGraphPlugin_51", "epm-eb-formplugin", memberName));
				StylePojo stylePojo = new StylePojo();
				elementPojo.setStylePojo(stylePojo);
				stylePojo.setColorString("#b2b2b2");
				stylePojo.setHeightString("25px");
				stylePojo.setLineHeightString("25px");
				stylePojo.setFontSizeString("10px");
				stylePojo.setPaddingLeftString("5px");
				elementPojo.setParentElementPojo(elementPojo2);
				dataElementPojoList.add(elementPojo);
				return elementPojo;
			});
			// 状态
			LambdaUtils.get(() -> {
				ElementPojo elementPojo = ElementUtils.createDivElementPojo();
				String statusString = LambdaUtils.get(() -> {
					// A blank or non-numeric status yields null, and so the "未知" label below. The
					// enum lookup compares the raw string with each state number, so a value like
					// "1.0" passes isCreatable but matches no state and also ends up as unknown.
					if (StringUtils.isBlank(reportProcessPojo.getStatusString())||!NumberUtils.isCreatable(reportProcessPojo.getStatusString())) {
						return null;
					} else {
						BgTaskStateEnum bgTaskStateEnum = LambdaUtils.getTarget(BgTaskStateEnum.values(),
								item -> item.getNumber().equals(reportProcessPojo.getStatusString()));
						if(bgTaskStateEnum == null){
							return null;
						}
						// INCOMPLETE is shown as "审核未通过" rather than the enum's own name.
						if(bgTaskStateEnum == BgTaskStateEnum.INCOMPLETE){
							// 这个返回审核未通过
							return ResManager.loadKDString("审核未通过", "BgTaskExecutePlugin_98", "epm-eb-formplugin");
						}
						return bgTaskStateEnum.getName();
					}
				});
				if (StringUtils.isBlank(statusString)) {
					statusString = ResManager.loadKDString("未知", "RelationGraphPlugin_75", "epm-eb-formplugin");
				}
				elementPojo.setValueString(
						ResManager.loadResFormat("状态:%1", "RelationGraphPlugin_74", "epm-eb-formplugin", statusString));
				StylePojo stylePojo = new StylePojo();
				elementPojo.setStylePojo(stylePojo);
				stylePojo.setColorString("#b2b2b2");
				stylePojo.setHeightString("25px");
				stylePojo.setLineHeightString("25px");
				stylePojo.setFontSizeString("10px");
				stylePojo.setPaddingLeftString("5px");
				elementPojo.setParentElementPojo(elementPojo2);
				dataElementPojoList.add(elementPojo);
				return elementPojo;
			});
		}
	}

	/**
	 * Fallback panel for when no report process matched. It returns exactly three elements, a root
	 * attached under rootElementPojo, the title and the "未匹配到相关报表。" hint.
	 */
	public static List<ElementPojo> dataElementPojoList(ElementPojo rootElementPojo) {
		List<ElementPojo> dataElementPojoList = new ArrayList<>(3);
		// 数据追踪 根Pojo
		ElementPojo dataRootElementPojo = LambdaUtils.get(() -> {
			ElementPojo elementPojo = ElementUtils.createDivElementPojo();
			elementPojo.setParentElementPojo(rootElementPojo);
			StylePojo stylePojo = new StylePojo();
			elementPojo.setStylePojo(stylePojo);
			stylePojo.setBackgroundColorString("white");
			stylePojo.setWhiteSpaceString("nowrap");
			dataElementPojoList.add(elementPojo);
			return elementPojo;
		});
		// 所属报表
		LambdaUtils.get(() -> {
			ElementPojo elementPojo = ElementUtils.createDivElementPojo();
			elementPojo.setValueString(ResManager.loadKDString("所属报表", "RelationGraphPlugin_49", "epm-eb-formplugin"));
			elementPojo.setParentElementPojo(dataRootElementPojo);
			StylePojo stylePojo = new StylePojo();
			elementPojo.setStylePojo(stylePojo);
			stylePojo.setHeightString("30px");
			stylePojo.setLineHeightString("30px");
			stylePojo.setFontSizeString("15px");
			stylePojo.setFontWeightString("600");
			dataElementPojoList.add(elementPojo);
			return elementPojo;
		});

		// 未匹配提示
		LambdaUtils.get(() -> {
			ElementPojo elementPojo = ElementUtils.createDivElementPojo();
			elementPojo.setValueString(ResManager.loadKDString("未匹配到相关报表。", "RelationGraphPlugin_62", "epm-eb-formplugin"));
			elementPojo.setParentElementPojo(dataRootElementPojo);
			StylePojo stylePojo = new StylePojo();
			elementPojo.setStylePojo(stylePojo);
			stylePojo.setColorString("#b2b2b2");
			stylePojo.setHeightString("25px");
			stylePojo.setLineHeightString("25px");
			stylePojo.setFontSizeString("10px");
			stylePojo.setPaddingLeftString("5px");
			dataElementPojoList.add(elementPojo);
			return elementPojo;
		});
		return dataElementPojoList;
	}

	/**
	 * 获取 当前类型的 最近一级匹配过的 上报单集合
	 */
	public static List<ReportProcessPojo> getTargetReportProcessPojoList(
			IModelCacheHelper modelCacheHelper, List<ReportProcessPojo> reportProcessPojoList,
			Member entityMember, Map<String, Long> viewMap, Map<String, Long> analyzeViewMap, Long busModelByDataSet) {
		// Returns null when there is no entity to match against. Callers must handle null as well
		// as a non-empty list.
		if (entityMember == null) {
			return null;
		}
		// 实体成员的上报单数据
		List<ReportProcessPojo> targetReportProcessPojoList = reportProcessPojoList.stream()
				.filter(item -> {
					// 取出实体成员
					MemberPojo memberPojo = LambdaUtils.getTarget(item.getMemberPojoList(),
							itemMemberPojo -> itemMemberPojo != null
									&& itemMemberPojo.getDimensionPojo() != null && SysDimensionEnum.Entity.getNumber().equals(itemMemberPojo.getDimensionPojo().getDimensionNumberString()));
					if (memberPojo == null) {
						return false;
					}
					Member member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(),
							viewMap.get(SysDimensionEnum.Entity.getNumber()),
							memberPojo.getMemberNumberString());
					// 是分析成员的处理
					if(member!=null && member.isAnalyzeMember() && MapUtils.isNotEmpty(analyzeViewMap)){
						Long viewIdLong = modelCacheHelper.getAnalyzeMemberViewId(analyzeViewMap.get(SysDimensionEnum.Entity.getNumber()), member);
						member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(),
								viewIdLong,
								member.getNumber());
						for (Member allMember : member.getAllMembers()) {
							if (entityMember.getNumber().equals(allMember.getNumber())) {
								return true;
							}
						}
					}
					return entityMember.getNumber().equals(memberPojo.getMemberNumberString());
				}).collect(Collectors.toList());
		// When no report process matches this entity, the search climbs one level to the parent
		// entity and repeats. The result is the matches of the nearest ancestor that has any. It
		// ends with null once a member has a blank parent number or the parent cannot be resolved,
		// so the recursion depth is bounded by the entity tree depth.
		if (targetReportProcessPojoList.isEmpty()) {
			String parentMemberNumberString = entityMember.getParentNumber();
			if (StringUtils.isBlank(parentMemberNumberString)) {
				return null;
			}
			// The parent is looked up in any view of busModelByDataSet, while the matching above
			// uses the view from viewMap.
			Member parentEntityMember = modelCacheHelper.getMemberByAnyView(busModelByDataSet,
					SysDimensionEnum.Entity.getNumber(), parentMemberNumberString);
			if (parentEntityMember == null) {
				return null;
			}
			return getTargetReportProcessPojoList(modelCacheHelper, reportProcessPojoList, parentEntityMember, viewMap, analyzeViewMap, busModelByDataSet);

		}
		return targetReportProcessPojoList;
	}

	public static List<ReportProcessPojo> getByIdReportProcessPojoList(Long reportProcessIdLong) {
		// A null or zero id returns an empty list without querying.
		if (ObjUtils.nullOrZero(reportProcessIdLong)) {
			return Collections.emptyList();
		}
		// 查询 上报单
		return getReportProcessPojoList(ReportProcessServiceImpl.getInstance()
				.getReportProcessList(Sets.newHashSet(reportProcessIdLong)));
	}

	public static List<ReportProcessPojo> getReportProcessPojoList(List<ReportProcess> reportProcessList) {
		// Empty input gives an empty list, unlike getTaskDataElementPojoList, which returns null.
		if (CollectionUtils.isEmpty(reportProcessList)) {
			return Collections.emptyList();
		}

		// The model id and its cache are taken from the first report process only, so every entry
		// is read against that one model.
		Long modelIdLong = reportProcessList.get(0).getModelId();
		// 获取缓存
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
		// 成员map
		Map<String, MemberPojo> memberPojoKeyMap = getMemberPojoKeyMap(reportProcessList, modelCacheHelper);
		// 上报单map
		Map<Long, ReportProcess> reportProcessMap = reportProcessList.stream()
				.collect(Collectors.toMap(ReportProcess::getId, item -> item));
		// 上报单pojo集合
		List<ReportProcessPojo> reportProcessPojoList = RelationGraphService.getReportProcessPojoList(modelIdLong,
				memberPojoKeyMap, reportProcessMap);
		// 给pojo对象 重新注入 模板状态及实体信息
		setTemplatePojoStatusAndEntityMemberPojo(reportProcessList, modelCacheHelper, reportProcessMap,
				reportProcessPojoList);
		return reportProcessPojoList;
	}


}
