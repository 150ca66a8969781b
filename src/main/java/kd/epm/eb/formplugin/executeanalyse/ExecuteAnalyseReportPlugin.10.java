package kd.epm.eb.formplugin.executeanalyse;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.executeanalyse.AnalyseBudgetQueryService;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.execanalyse.AnalyseColTypeGroup;
import kd.epm.eb.common.execanalyse.AnalyseQueryParameter;
import kd.epm.eb.common.execanalyse.ExecuteAnalyseShowSetting;
import kd.epm.eb.common.execanalyse.FillRowValueParameter;
import kd.epm.eb.common.execanalyse.LoadRowParameter;
import kd.epm.eb.common.execanalyse.SchemeDimension;
import kd.epm.eb.common.execanalyse.UpdateRowUnitParameter;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;

public class ExecuteAnalyseReportPlugin extends ReportFormPlugin implements HyperLinkClickListener {

	private static final Log log = LogFactory.getLog(ExecuteAnalyseReportPlugin.class);

	/**
	 将所需的查询数据进行封装
	 */
	private UpdateRowUnitParameter fillParams(AnalyseQueryParameter queryParameter,
											  Map<String, Object[]> curShowDataMap, int unit) {
		UpdateRowUnitParameter updateRowUnitParameter = new UpdateRowUnitParameter();
		updateRowUnitParameter.setModelCacheHelper(queryParameter.getModelCacheHelper());
		updateRowUnitParameter.setAnalyseDataMap(curShowDataMap);
		// 查询参数
		updateRowUnitParameter.setQueryParam(queryParameter.getQueryParam());
		// 传入的列维度
		updateRowUnitParameter.setColKeys(getCurColKeyMap());
		// 行维度所有控制key
		AnalyseBudgetQueryService service = AnalyseBudgetQueryService.getInstance();
		// Row control keys depend on the column keys, so colKeys must be set before this line.
		updateRowUnitParameter.setRowControlKeys(service.getRowDimControlKeys(getRowDimKeys(), updateRowUnitParameter.getColKeys()));
		updateRowUnitParameter.setUnit(unit);

		ExecuteAnalyseShowSetting showSetting = getShowSetting();
		updateRowUnitParameter.setMetricScale(showSetting.getMetricScale());
		updateRowUnitParameter.setShowSqe(showSetting.isShowSqe());
		updateRowUnitParameter.setColSettingMap(getSchemeColSettingMap());

		//获取度量指标显示类型
		getMetricDisplay(queryParameter);
		updateRowUnitParameter.setMetricDisplay(queryParameter.getMetricDisplay());

		// 参与本次分析的所有列
		updateRowUnitParameter.setColKeyList(getDynamicKeyMapping().getColKeyList());
		updateRowUnitParameter.setDataSetId(getDataSetId());
		return updateRowUnitParameter;
	}

	/**
	 * 生成当前展开行的key
	 */
	private String getExpandKey(AnalyseQueryParameter queryParameter,
								LoadRowParameter loadRowParameter) {

		// 钻取行封装的key，手动指定
		if (loadRowParameter.getExpandKey() != null) {
			return loadRowParameter.getExpandKey();
		}
		// Example: members [A, B], dimIndex 1, page 2 give "A!B!1!2". With no member list, page 2
		// gives "all_!2".
		StringBuilder expandKey = new StringBuilder();

		// 当前钻取的key
		if (null != loadRowParameter.getMemberList()) {
			loadRowParameter.getMemberList().forEach(e -> expandKey.append(e).append("!"));
			// 追加当前钻取维度的下标
			expandKey.append(loadRowParameter.getDimIndex()).append("!");
		} else {
			expandKey.append("all_!");
		}

		// 分页code
		expandKey.append(queryParameter.getPageIndex());
		return expandKey.toString();
	}

	private FillRowValueParameter fillParams(AnalyseQueryParameter queryParameter, int[] newEntryRows,
											 List<String> insertEntryValues, Map<String, Object[]> curShowDataMap,
											 LoadRowParameter loadRowParameter) {
		FillRowValueParameter fillRowValueParameter = new FillRowValueParameter();
		fillRowValueParameter.setModelCacheHelper(queryParameter.getModelCacheHelper());
		// 分析结果=数据查询结果+计算所得
		fillRowValueParameter.setAnalyseDataMap(curShowDataMap);
		// 新增分录
		fillRowValueParameter.setNewEntryRows(newEntryRows);
		// 新增分录Key和插入下标
		fillRowValueParameter.setInsertEntryKeys(insertEntryValues);
		fillRowValueParameter.setQueryParam(queryParameter.getQueryParam());
		// 列key集合
		fillRowValueParameter.setColKeyList(getDynamicKeyMapping().getColKeyList());
		// 传入的列维度
		fillRowValueParameter.setColKeys(getCurColKeyMap());
		// 成员显示方式
		fillRowValueParameter.setShowType(getShowType());
		fillRowValueParameter.setUnit(getUnit());
		ExecuteAnalyseShowSetting showSetting = getShowSetting();
		fillRowValueParameter.setMetricScale(showSetting.getMetricScale());
		fillRowValueParameter.setShowSqe(showSetting.isShowSqe());
		fillRowValueParameter.setColSettingMap(getSchemeColSettingMap());
		fillRowValueParameter.setDatasetId(queryParameter.getDatasetId());
		fillRowValueParameter.setMetricDisplay(queryParameter.getMetricDisplay());
		// 需要自动填充的属性维度
		fillRowValueParameter.setDimProperties(getSchemeDimension().getDimProperties());
		if (null != loadRowParameter.getMemberList()) {
			// getDimIndex must be a valid index into both the row dimension keys and the member
			// list, or get throws IndexOutOfBoundsException.
			fillRowValueParameter.setMainDimKey(queryParameter.getRowDimKeys().get(loadRowParameter.getDimIndex()));
			fillRowValueParameter.setMainMember(loadRowParameter.getMemberList().get(loadRowParameter.getDimIndex()));
		}
		// For "load more", the main member always comes from the "expandMember" cache, even if
		// that is null. The main dimension key is replaced only when "preExpandDim" is cached.
		if (loadRowParameter.getLoadMore()) {
			// 加载更多维度
			String mainDimKey = getCache("preExpandDim", String.class);
			if (mainDimKey != null) {
				fillRowValueParameter.setMainDimKey(mainDimKey);
			}
			fillRowValueParameter.setMainMember(getCache("expandMember", String.class));
		}
		// 是否需要扩展数据
		fillRowValueParameter.setExpand(loadRowParameter.getExpand());

		// If classification or the adjust-member lookup throws, the error is only logged. The
		// parameter is still returned, without the column type group, row dimension keys or
		// adjust-member map.
		try {
			AnalyseColTypeGroup analyseColTypeGroup = queryParameter.getAnalyseColTypeGroup();
			// 对列进行分类
			if (null == analyseColTypeGroup) {
				queryParameter.setColKeys(getCurColKeyMap());
				queryParameter.setColKeyList(fillRowValueParameter.getColKeyList());
				AnalyseBudgetQueryService instance = AnalyseBudgetQueryService.getInstance();
				analyseColTypeGroup = instance.classifyAnalyseColType(queryParameter);
			}

			fillRowValueParameter.setAnalyseColTypeGroup(analyseColTypeGroup);
			// 打开界面选择的行维度
			fillRowValueParameter.setRowDimKeys(queryParameter.getRowDimKeys());
			// 调整数成员映射
			fillRowValueParameter.setHasAdjustMemberMap(getHasAdjustMemberMap(queryParameter));
		} catch (Exception e) {
			log.error(CommonServiceHelper.getStackTraceStr(e));
		}
		return fillRowValueParameter;
	}

	/**
	 * 获取有读权限的直接下级成员编码，无下级成员时抛出异常
	 */
	private List<String> getDirectSortMember(IModelCacheHelper modelCacheHelper, String dimKey, String memberNumber) {
		List<String> directSortMembers = new ArrayList<>(16);
		Long modelId = modelCacheHelper.getModelobj().getId();
		Long bizModelId = getBizModelId();
		Long viewId = modelCacheHelper.getViewByBusModelAndDimNumber(bizModelId, dimKey);
		List<Member> members = modelCacheHelper.getMemberSort(dimKey, viewId, memberNumber,
				RangeEnum.DIRECTSUB_EXCLUDE.getIndex());
		// 成员权限处理
		Set<Long> readPermMemIds = DimMembPermHelper.getReadPermMembIds(dimKey, modelId, bizModelId, viewId, true);
		for (Member member : members) {
			// A null permission set lets every direct child through.
			if (readPermMemIds != null && !readPermMemIds.contains(member.getId())) {
				continue;
			}
			directSortMembers.add(member.getNumber());
		}
		// An empty result, from no children or no readable children, is reported to the user as a
		// business exception.
		if (directSortMembers.isEmpty()) {
			kd.epm.eb.common.cache.impl.Dimension dimension = modelCacheHelper.getDimension(dimKey);
			throw new KDBizException(ResManager.loadResFormat("当前“%1”成员“%2”没有下级成员或下级成员无权。",
					"ExecuteAnalyseReportPlugin_39", "epm-eb-formplugin",
					new Object[]{dimension.getName(), memberNumber}));
		}
		return directSortMembers;
	}

	private List<String> getRowDimKeys() {
		SchemeDimension schemeDimension = getSchemeDimension();
		List<Dimension> rowDimensions = schemeDimension.getRowDimensions();
		return rowDimensions.stream().map(Dimension::getNumber).collect(Collectors.toList());
	}

	private Map<String, List<String>> getQueryDimRange(List<String> errDimInput, AnalyseQueryParameter queryParameter) {
		IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
		DynamicKeyMapping dynamicKeyMapping = getDynamicKeyMapping();
		Collection<String> dimKeys = dynamicKeyMapping.getPanelKeyMapping().values();
		Map<String, List<Member>> queryRange = getQueryRange(false);
		Map<String, List<String>> dimMemberNumbersMap = new HashMap<>(16);

		for (String dimKey : dimKeys) {
			// 预算期间维度，key为承载月份对应最大明细月份的map
			Map<String, String> maxMonthMap = new HashMap<>(16);
			List<String> dimMemberNums = new ArrayList<>(16);
			List<Member> members = queryRange.get(dimKey);
			boolean isBPeriod = SysDimensionEnum.BudgetPeriod.getNumber().equals(dimKey);
			// Member numbers keep the order of the query range. For budget periods, each number is
			// also mapped to its largest detail month.
			if (CollectionUtils.isNotEmpty(members)) {
				for (Member member : members) {
					dimMemberNums.add(member.getNumber());

					if (isBPeriod) {
						maxMonthMap.put(member.getNumber(), getMinOrMaxPeriodNumber(member, modelCacheHelper, false));
					}
				}
			}

			// maxMonthMap is set only for the budget period dimension, and only when it has
			// members and a queryParameter was passed.
			if (isBPeriod && !maxMonthMap.isEmpty() && queryParameter != null) {
				queryParameter.setMaxMonthMap(maxMonthMap);
			}

			// Dimensions with no members are reported through errDimInput and left out of the
			// returned map.
			if (dimMemberNums.isEmpty()) {
				errDimInput.add(dimKey);
			} else {
				dimMemberNumbersMap.put(dimKey, dimMemberNums);
			}
		}
		return dimMemberNumbersMap;
	}

	/**
	 * 预算执行记录查询需要过滤掉行维度成员，以行维度自己的成员树为准进行查询
	 */
	private Map<String, List<Long>> getQueryDimRangeUseOfQueryExecuteRecord(int[] selectRows) {
		Map<String, List<Long>> dimMemberIdsMap = new HashMap<>(16);
		Map<String, List<Member>> queryRange = getQueryRange(true);
		for (Map.Entry<String, List<Member>> entry : queryRange.entrySet()) {
			String dimNumber = entry.getKey();
			List<Member> value = entry.getValue();
			// The keys of queryRange are unique, so every dimension gets a new list sized to its
			// members.
			List<Long> memberIds = dimMemberIdsMap.computeIfAbsent(dimNumber, e -> new ArrayList<>(value.size()));
			for (Member member : value) {
				memberIds.add(member.getId());
			}
		}
		//重置行维度范围
		rebuildRowDimensionRange(dimMemberIdsMap, selectRows);
		return dimMemberIdsMap;
	}

	/**
	 * 预算执行记录查询的过滤条件
	 *
	 * @param isExecuteQueryRecord true:预算执行对象查询，返回一个行维度无范围的map
	 */
	private Map<String, List<Member>> getQueryRange(boolean isExecuteQueryRecord) {
		Long modelId = getModelId();
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
		//查询属性值cache
		MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelId);
		Long bizModelId = modelCacheHelper.getBusModelByDataSet(getDataSetId());
		Collection<String> dimKeys = getDynamicKeyMapping().getPanelKeyMapping().values();
		// 方案过滤
		Map<String, List<MemberCondition>> schemeFilterMap = getSchemeFilterMap();
		// 行维度列表
		Set<String> rowDims = getSchemeDimension().getRowDimensions().stream().map(Dimension::getNumber).collect(Collectors.toSet());
		Map<String, List<Member>> queryInfo = new HashMap<>(16);
		for (String dimKey : dimKeys) {
			//当为预算执行查询记录时，无须过滤行维度的过滤条件
			if (isExecuteQueryRecord && rowDims.contains(dimKey)) {
				continue;
			}
			List<MemberCondition> memberConditions = schemeFilterMap.get(dimKey);
			if (CollectionUtils.isEmpty(memberConditions)) {
				continue;
			}
			kd.epm.eb.common.cache.impl.Dimension dimension = modelCacheHelper.getDimension(dimKey);
			Long viewId = modelCacheHelper.getViewByBusModelAndDimNumber(bizModelId, dimKey);
			//预设维度的过滤条件包含根节点时，不作范围约束
			if (dimension.isPreset() && containsRootMember(memberConditions, dimKey, viewId, modelCacheHelper)) {
				continue;
			}
			List<Member> dimMembers = getFinalFilterMembers(memberConditions, modelCacheHelper, memberPropCache, dimKey, bizModelId);
			// A dimension whose filter resolves to no member is left out of the map, so callers
			// treat it like an unfiltered one.
			if (!dimMembers.isEmpty()) {
				queryInfo.put(dimKey, dimMembers);
			}
		}
		return queryInfo;
	}

	/**
	 * 根据过滤条件获取最终过滤成员
	 */
	private List<Member> getFinalFilterMembers(List<MemberCondition> memberConditions
			, IModelCacheHelper modelCacheHelper, MemberPropCache memberPropCache, String dimNumber, Long bizModelId) {
		kd.epm.eb.common.cache.impl.Dimension dimension = modelCacheHelper.getDimension(dimNumber);
		Long viewId = modelCacheHelper.getViewByBusModelAndDimNumber(bizModelId, dimNumber);
		//直接选择成员时，存储直接选择成员列表
		List<Member> dimMembers = new ArrayList<>(16);
		//直接选择成员属性结果时，存储最终选择的成员属性查询的值
		List<Member> propertyMembers = new ArrayList<>(16);
		for (MemberCondition e : memberConditions) {
			Long memberId = IDUtils.toLong(e.getId());
			// An empty range falls back to 10; any other value must parse as an integer, or
			// parseInt throws NumberFormatException.
			int range = StringUtils.isEmpty(e.getRange()) ? 10 : Integer.parseInt(e.getRange());
			if (e.isProp()) {//根据成员属性查询成员
				List<Member> propertyMemberList = memberPropCache.getMembersByPropValues(dimension.getId(), viewId, memberId);
				//一组属性ID可能同时对应维度的多个成员
				if (CollectionUtils.isEmpty(propertyMemberList)) {
					continue;
				}
				for (Member member : propertyMemberList) {
					List<Member> rangeMembers = modelCacheHelper.getMember(dimNumber, viewId, member.getNumber(), range);
					if (CollectionUtils.isNotEmpty(rangeMembers)) {
						propertyMembers.addAll(rangeMembers);
					}
				}
			} else {//根据Id查询
				Member member = modelCacheHelper.getMember(dimNumber, viewId, memberId);
				if (member == null) {
					continue;
				}
				List<Member> rangeMembers = modelCacheHelper.getMember(dimNumber, viewId, member.getNumber(), range);
				if (CollectionUtils.isNotEmpty(rangeMembers)) {
					dimMembers.addAll(rangeMembers);
				}
			}
		}
		List<Member> finalFilterMembers = new ArrayList<>(16);
		//当成员属性查询的结果不为空且dimMembers不为空时，取两个列表的交集作为最终选择结果
		if (!propertyMembers.isEmpty() && !dimMembers.isEmpty()) {
			Set<Long> propertyMemberIds = propertyMembers.stream().map(BaseCache::getId).collect(Collectors.toSet());
			List<Member> intersect = dimMembers
					.stream()
					.filter(e -> propertyMemberIds.contains(e.getId()))
					.collect(Collectors.toList());
			if (CollectionUtils.isNotEmpty(intersect)) {
				finalFilterMembers.addAll(intersect);
			} else {//直接选择的结果和属性查询的结果取并集
				finalFilterMembers.addAll(propertyMembers);
				finalFilterMembers.addAll(dimMembers);
			}
		} else {
			//其中一个为空
			if (!propertyMembers.isEmpty()) {
				finalFilterMembers.addAll(propertyMembers);
			} else if (!dimMembers.isEmpty()) {
				finalFilterMembers.addAll(dimMembers);
			}
		}
		//根据维度视图成员范围过滤
		Set<String> viewDimMembers = getViewDimMembers(dimNumber, bizModelId);
		// A null view member set means the view puts no limit on members.
		if (viewDimMembers != null) {
			if (!finalFilterMembers.isEmpty()) {
				finalFilterMembers.removeIf(e2 -> !viewDimMembers.contains(e2.getNumber()));
			}
		}
		//成员权限处理
		Set<Long> permMemberIds = DimMembPermHelper.getReadPermMembIds(dimNumber, modelCacheHelper.getModelobj().getId(), bizModelId, viewId, true);
		if (!finalFilterMembers.isEmpty()) {
			// A null permission set means no permission filter; a non-null set drops every member
			// it lacks.
			if (permMemberIds != null) {
				finalFilterMembers.removeIf(e2 -> !permMemberIds.contains(e2.getId()));
			}
		}
		return finalFilterMembers;
	}

	/**
	 * 当前过滤成员包含了根节点，预算期间维度不判断
	 */
	private boolean containsRootMember(List<MemberCondition> memberConditions, String dimKey, Long viewId, IModelCacheHelper modelCacheHelper) {
		for (MemberCondition dimMember : memberConditions) {
			// Budget period conditions are never matched against the root, so this always returns
			// false for that dimension.
			if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimKey)) {
				continue;
			}
			Member member = modelCacheHelper.getMember(dimKey, viewId, IDUtils.toLong(dimMember.getId()));
			Member rootMember = modelCacheHelper.getRootMember(dimKey, viewId);
			// Root and condition member are compared by number, and a condition id that is not in
			// the view is ignored.
			if (member != null && rootMember != null && rootMember.getNumber().equals(member.getNumber())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 计算并缓存累计数范围内的期间
	 */
	private void getAmountPeriods(AnalyseQueryParameter queryParameter) {
		Set<String> amountPeriod = new HashSet<>(16);
		if (needShowTotal()) {
			Object period_pre = this.getModel().getValue("range_pre");
			Object period_after = this.getModel().getValue("range_after");
			IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());
			String minNumber = getMinOrMaxPeriodNumber(period_pre, modelCacheHelper, true);
			String maxNumber = getMinOrMaxPeriodNumber(period_after, modelCacheHelper, false);
			if (minNumber == null || maxNumber == null) {
				throw new KDBizException(ResManager.loadKDString("请重新选择累计数范围。",
						"ExecuteAnalyseReportPlugin_12", "epm-eb-formplugin", new Object[0]));
			}
			// This is a string comparison, so it only rejects an inverted range correctly if
			// period numbers sort lexicographically in time order.
			if (minNumber.compareTo(maxNumber) > 0) {
				throw new KDBizException(ResManager.loadKDString("请重新选择累计数范围。",
						"ExecuteAnalyseReportPlugin_12", "epm-eb-formplugin", new Object[0]));
			}
			//累计数范围的结束期间
			Map<String, String> maxMonthMap = queryParameter.getMaxMonthMap();
			maxMonthMap.put("amountRange", maxNumber);

			amountPeriod.add(minNumber);
			amountPeriod.add(maxNumber);
			Set<String> betweenPeriods = getBetweenPeriods(modelCacheHelper, minNumber, maxNumber);
			amountPeriod.addAll(betweenPeriods);
			cacheTotal(period_pre, period_after);
			putCache("amountPeriods", amountPeriod);
		}
		// When totals are hidden, an empty set is passed and nothing is cached.
		queryParameter.setAmountPeriods(amountPeriod);
	}

	/**
	 * 获取当前方案配置的度量显示方式
	 */
	private void getMetricDisplay(AnalyseQueryParameter queryParameter) {
		if (queryParameter != null) {
			String configjsonStr = null;
			DynamicObject dynamicObject = getCurScheme(null);
			// The assignment inside the condition reads "configjson" once. A missing scheme or
			// empty config leaves the metric display unchanged.
			if (dynamicObject != null && StringUtils.isNotEmpty(configjsonStr = dynamicObject
					.getString("configjson"))) {
				Map<String, String> configJson = SerializationUtils.fromJsonString(configjsonStr, Map.class);
				String metricDisplayStr = configJson.get("metricdisplay");
				if (null != metricDisplayStr) {
					// metricdisplay is itself a JSON string inside configjson, so it is parsed a
					// second time.
					queryParameter.setMetricDisplay(SerializationUtils.fromJsonString(metricDisplayStr, Map.class));
				}
			}
		}
	}

	private void cacheTotal(Object period_pre, Object period_after) {
		Map<String, String> periodRange = new HashMap<>(16);
		// Both range values must be DynamicObjects; the cache keeps only their numbers under the
		// same field names.
		periodRange.put("range_pre", ((DynamicObject) period_pre).getString("number"));
		periodRange.put("range_after", ((DynamicObject) period_after).getString("number"));
		putCache("periodRange", periodRange);
	}

	private String getMinOrMaxPeriodNumber(Object minOrMaxPeriod, IModelCacheHelper modelCacheHelper, boolean isMin) {
		return AnalyseBudgetQueryService.getInstance().getMinOrMaxPeriodNumber(minOrMaxPeriod, modelCacheHelper, isMin);
	}

}
