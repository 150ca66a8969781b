package kd.epm.eb.formplugin.executeanalyse;

import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.executeanalyse.ExecuteAnalyseUtil;
import kd.epm.eb.business.executeanalyse.ReportShareHelper;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.ebcommon.common.util.ObjectSerialUtil;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.execanalyse.AnalyseQueryParameter;
import kd.epm.eb.common.execanalyse.ExecuteAnalyseShowSetting;
import kd.epm.eb.common.execanalyse.LoadRowParameter;
import kd.epm.eb.common.execanalyse.PathItem;
import kd.epm.eb.common.execanalyse.SchemeDimension;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.spread.utils.ReportHelper;

public class ExecuteAnalyseReportPlugin extends ReportFormPlugin implements HyperLinkClickListener {

	private ExecuteAnalyseShowSetting showSetting = null;

	private static final ExecuteAnalyseUtil executeAnalyseUtil = ExecuteAnalyseUtil.getInstance();

	private void setDefaultShowSetting() {
		ExecuteAnalyseShowSetting showSetting = getShowSetting();
		setShowType(showSetting.getMemberShowType().getValue());
		ReportHelper.refreshBtnMemberShowStyle(showSetting.getMemberShowType(), getView(), "btn_shownumber");
		setShowEmpty(showSetting.isShowEmptyRow());
		ReportHelper.refreshBtnEmptyRowStyle(showSetting.isShowEmptyRow(), getView(), "btn_changeshowepmty");
		setDefaultUnit(showSetting.getUnit().getUnit());
		Map<String, String> hideDimToMemNumMap = showSetting.getHideDimToMemNumMap();
		if (CollectionUtils.isNotEmpty(hideDimToMemNumMap)) {
			Set<String> hideControlKeys = new HashSet<>(16);
			// Panel controls are hidden when their dimension number appears as a key in the hide
			// map. The member numbers themselves are not used here.
			getDynamicKeyMapping().getPanelKeyMapping().forEach((controlKey, dimNum) -> {
				if (hideDimToMemNumMap.containsKey(dimNum)) {
					hideControlKeys.add(controlKey);
				}
			});
			if (!hideControlKeys.isEmpty()) {
				getView().setVisible(false, hideControlKeys.toArray(new String[0]));
			}
		}
	}

	private ExecuteAnalyseShowSetting getShowSetting() {
		// Loaded once per plugin instance. Later changes to the scheme's show setting are not
		// picked up until the form is reopened.
		if (showSetting == null) {
			showSetting = executeAnalyseUtil.getExecuteAnalyseShowSetting(getModelId(), getSchemeId(),
					getOrCacheMetricMember(null));
		}
		return showSetting;
	}

	private void setDefaultUnit(int defaultUnit) {
		// In a shared view the user's saved unit for the share id replaces the scheme's default
		// unit.
		if (isFormEnjoy()) {
			defaultUnit = executeAnalyseUtil.getCurUserDefaultUnit(IDUtils.toLong(getFormCustomParam("shareId")));
		}
		setUnit(String.valueOf(defaultUnit));
		ReportHelper.refreshBtnUnitStyle(defaultUnit, getView(), "btn_unit");
	}

	private void saveDefaultUnit(int defaultUnit) {
		// Units are saved per share id in a shared view and per scheme id otherwise, matching
		// where setDefaultUnit reads them.
		Long reportId = isFormEnjoy() ? IDUtils.toLong(getFormCustomParam("shareId")) : getSchemeId();
		executeAnalyseUtil.saveCurUserDefaultUnit(reportId, defaultUnit);
	}

	private void selectShareUsers() {
		List<String> errInfo = new ArrayList<>(16);
		getQueryDimRange(errInfo, null);
		// Any error collected while reading the query range means analysis conditions are missing,
		// so sharing stops before the user list is opened.
		if (errInfo.size() != 0) {
			getView().showTipNotification(ResManager.loadKDString("请选择分析条件，空报表无法分享。", "ExecuteAnalyseReportPlugin_20", "epm-eb-formplugin"));
			return;
		}
		Map<String, String> cardMap = new HashMap<>(3);
		DynamicObject scheme = getCurScheme(null);
		cardMap.put("reportName", scheme.getString("name"));
		cardMap.put("datasetId", String.valueOf(getDataSetId()));
		cardMap.put("reportId", scheme.getString("id"));
		cardMap.put("reportType", "execute");
		putCache("shareCache", cardMap);
		ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("bos_user", true);
		ListFilterParameter listFilterParameter = listShowParameter.getListFilterParameter();
		List<QFilter> qFilters = listFilterParameter.getQFilters();
		// 去掉自己
		qFilters.add(new QFilter("id", "!=", getUserId()));
		listShowParameter.setCloseCallBack(new CloseCallBack(this, "share"));
		getView().showForm(listShowParameter);
	}

	private void shareRecord(ClosedCallBackEvent evt) {
		ListSelectedRowCollection returnData = (ListSelectedRowCollection) evt.getReturnData();
		if (returnData == null) {
			return;
		}
		List<Long> receivers = new ArrayList<>(returnData.size());
		for (ListSelectedRow selectedRow : returnData) {
			Long userId = (Long) selectedRow.getPrimaryKeyValue();
			receivers.add(userId);
		}
		// Only panel dimensions that have a non-empty selection are shared; the range period
		// entries and the scheme id are added next.
		Map<String, List<MemberCondition>> queryDimRange = getSchemeDimFilterMap();
		addTotalInfos(queryDimRange);
		addSchemeId(queryDimRange);
		String dataJson = SerializationUtils.toJsonString(queryDimRange);
		String shareCache = getPageCache().get("shareCache");
		// This relies on selectShareUsers having filled "shareCache" before the user list was
		// opened; the report id, type and name all come from there.
		Map<String, String> shareMap = (Map<String, String>) SerializationUtils.fromJsonString(shareCache, HashMap.class);
		Long reportId = Long.valueOf(shareMap.get("reportId"));
		String reportType = shareMap.get("reportType");
		Map<Long, Pair<Long, Long>> userIdToPairMsgIdShareId = ReportShareHelper.sendMessageToReceivers(receivers, reportId, reportType, getModelId(), getDataSetId(), isNewEbForm());
		// A non-empty map means at least one receiver got a share. Only those user ids are written
		// to the operation log.
		if (userIdToPairMsgIdShareId.size() > 0) {
			getView().showSuccessNotification(ResManager.loadKDString("分享成功。", "ExecuteAnalyseReportPlugin_21", "epm-eb-formplugin"));
			String traceId = RequestContext.getOrCreate().getTraceId();
			// The trace id is read on the request thread and set again inside the pool task, so
			// the background share save logs under the same trace as this request.
			EpmThreadPools.CommPools.execute(() -> {
				RequestContext.getOrCreate().setTraceId(traceId);
				// The task uses shareCache, dataJson and the unit as they are now, so later page
				// edits do not change what gets saved for the share.
				ReportShareHelper.saveReportShare(userIdToPairMsgIdShareId, getModelId(), shareCache, dataJson, getUnit());
			});

			// 记录操作日志
			MultiLangEnumBridge opName = new MultiLangEnumBridge("分享", "ExecuteAnalyseReportPlugin_37", "epm-eb-formplugin");
			MultiLangEnumBridge opDesc = new MultiLangEnumBridge("分享报表%1$s给用户%2$s。", "ExecuteAnalyseReportPlugin_38", "epm-eb-formplugin");
			String reportName = shareMap.get("reportName");
			Set<Long> set = userIdToPairMsgIdShareId.keySet();
			String userInfo = JSONUtils.toString(set);
			OperationLogUtil.log(getBizAppId(), getBizEntityNumber(), null, "share", opName, opDesc, new String[]{reportName, userInfo});
		} else {
			getView().showSuccessNotification(ResManager.loadKDString("分享失败。", "ExecuteAnalyseReportPlugin_22", "epm-eb-formplugin"));
		}
	}

	/**
	 * 金额区间对比
	 */
	private void addTotalInfos(Map<String, List<MemberCondition>> queryDimRange) {
		Object amountRange = getModel().getValue("amountrange");
		// 仅是区间合计，才需要传
		if (showTotal(queryDimRange.get(SysDimensionEnum.BudgetPeriod.getNumber()))
				&& Convert.toBool(amountRange, false)) {
			Long preId = getBaseDataId("range_pre");
			if (preId != null) {
				queryDimRange.put("range_pre", Collections.singletonList(new MemberCondition(preId)));
				getPageCache().put("range_pre_member", String.valueOf(preId));
			}
			Long afterId = getBaseDataId("range_after");
			if (afterId != null) {
				queryDimRange.put("range_after", Collections.singletonList(new MemberCondition(afterId)));
				getPageCache().put("range_after_member", String.valueOf(afterId));
			}
			// This sets the total flag in the page cache and writes amountrange = 1 into the
			// scheme filter, the same as turning the switch on.
			amountRangeStatusPropertyChanged(true);
		}
	}

	private Long getBaseDataId(String property) {
		Object value = getModel().getValue(property);
		if (value instanceof DynamicObject) {
			return ((DynamicObject) value).getLong("id");
		}
		return null;
	}

	private boolean checkSchemeExist() {
		return QueryServiceHelper.exists("eb_execschemeentity", new QFilter[]{new QFilter("id", "=", getSchemeId())});
	}

	/**
	 * Returning true blocks the action. "close" is always allowed. The control dimension check
	 * runs last, so its first-time caching only happens once the scheme exists and is still
	 * shared.
	 */
	private boolean check(String itemKey) {
		if ("close".equals(itemKey)) {
			return false;
		}
		if (!checkSchemeExist()) {
			openTipPage(null);
			return true;
		}
		if (!checkShared()) {
			openTipPage(ResManager.loadKDString("执行分析表已取消分享。", "ExecuteAnalyseReportPlugin_23", "epm-eb-formplugin"));
			return true;
		}
		if (checkControlDimChanged()) {
			openTipPage(ResManager.loadKDString("该执行分析表控制维度发生变化，请退出后重试。", "ExecuteAnalyseReportPlugin_36", "epm-eb-formplugin"));
			return true;
		}
		return false;
	}

	private boolean checkControlDimChanged() {
		Set<Long> dimensionIds = new HashSet<>(executeAnalyseUtil.getControlDimension(getBizModelId()));
		String cacheControlDimensionIds = getPageCache().get("cacheControlDimensionIds");
		// 界面，首次打开，缓存值
		if (StringUtils.isEmpty(cacheControlDimensionIds)) {
			getPageCache().put("cacheControlDimensionIds", SerializationUtils.serializeToBase64(dimensionIds));
			return false;
		}
		Set<Long> cacheDimensionIds = (Set<Long>) SerializationUtils.deSerializeFromBase64(cacheControlDimensionIds);

		// Order is ignored: cached {1,2} against current {2,1} is unchanged, but {1,2} against
		// {1,3} is changed.
		return cacheDimensionIds.size() != dimensionIds.size()
				|| !dimensionIds.containsAll(cacheDimensionIds);
	}

	/**
	 * 报表是否被分享
	 */
	private boolean checkShared() {
		// A report not opened from a share always passes this check.
		if (!isFormEnjoy()) {
			return true;
		}
		return ReportShareHelper.checkSingleEnjoyed(getSchemeId());
	}

	private boolean isFormEnjoy() {
		FormShowParameter formShowParameter = getView().getFormShowParameter();
		Object isFormEnjoy = formShowParameter.getCustomParam("isFormEnjoy");
		// Only the presence of the parameter counts; any value, even false, marks the view as
		// shared.
		return isFormEnjoy != null;
	}

	private void openTipPage(String tipInfo) {
		if (tipInfo == null) {
			tipInfo = ResManager.loadKDString("执行分析表对应的方案已删除。", "ExecuteAnalyseReportPlugin_24", "epm-eb-formplugin");
		}
		CloseCallBack closeCallBack = new CloseCallBack(this, "closeTip");
		executeAnalyseUtil.openTipPage(tipInfo, getView(), closeCallBack);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String name = e.getProperty().getName();
		// Only the first change in the change set is handled.
		Object newValue = e.getChangeSet()[0].getNewValue();
		if (name.startsWith("panel_")) {
			filterPanelDimFilterChanged(name, newValue);
		} else if (name.startsWith("range_")) {
			amountRangePeriodPropertyChanged(name, newValue);
		} else if ("amountrange".equals(name)) {
			amountRangeStatusPropertyChanged(newValue);
		}
	}

	private void amountRangeStatusPropertyChanged(Object newValue) {
		Boolean amountCountStatus = Convert.toBool(newValue, false);
		if (amountCountStatus) {
			getPageCache().put("needTotal_change", "true");
		} else {
			getPageCache().remove("needTotal_change");
		}
		// The cached column key map is dropped whenever the range switch changes.
		getPageCache().remove("curColKeyMap");
		// 更新过滤条件
		updateSchemeFilterJson("amountrange", Collections.singletonList(new MemberCondition(amountCountStatus ? 1L : 0L)), false);

	}

	// 执行分析表只存在页面维度成员过滤
	private void filterPanelDimFilterChanged(String dimControlKey, Object newValue) {
		String dimNumber = getDynamicKeyMapping().getPanelKeyMapping().get(dimControlKey);
		List<Dimension> pageDimensions = getSchemeDimension().getPageDimensions();
		Set<String> pageDimNumbers = pageDimensions.stream().map(Dimension::getNumber).collect(Collectors.toSet());
		// 属于页面维度
		if (pageDimNumbers.contains(dimNumber)) {
			// 若有值
			List<MemberCondition> memberConditions = null;
			if (newValue instanceof DynamicObject) {
				Long periodMemberId = ((DynamicObject) newValue).getLong("id");
				memberConditions = Collections.singletonList(new MemberCondition(periodMemberId));
			}

			updateSchemeFilterJson(dimControlKey, memberConditions, true);
		} else {
			if (isEmpty(newValue)) {
				updateSchemeFilterJson(dimControlKey, null, true);
			}
		}
	}

	private void amountRangePeriodPropertyChanged(String rangePeriodControlKey, Object newValue) {
		List<MemberCondition> memberConditions = null;
		if (newValue instanceof DynamicObject) {
			Long periodMemberId = ((DynamicObject) newValue).getLong("id");
			memberConditions = Collections.singletonList(new MemberCondition(periodMemberId));

			// Every key other than "range_pre" is cached as the after-period member.
			getPageCache().put(
					"range_pre".equals(rangePeriodControlKey) ? "range_pre_member" : "range_after_member",
					String.valueOf(periodMemberId)
			);
		}
		updateSchemeFilterJson(rangePeriodControlKey, memberConditions, false);
	}

	private void updateSchemeFilterJson(String controlKey, List<MemberCondition> members, boolean isDim) {
		// Dimension controls are keyed by dimension number; every other filter is keyed by its
		// control key.
		String filterKey = isDim ? getDynamicKeyMapping().getPanelKeyMapping().get(controlKey) : controlKey;

		Map<String, List<MemberCondition>> queryRange = new HashMap<>(16);
		String schemeFilterJson = (String) getModel().getValue("schemefilter_tag");
		if (StringUtils.isNotEmpty(schemeFilterJson)) {
			queryRange = ObjectSerialUtil.parseObject(schemeFilterJson, new TypeReference<Map<String, List<MemberCondition>>>() {
			});
		}
		// 重置
		queryRange.put(filterKey, members);
		getModel().setValue("schemefilter_tag", SerializationUtils.toJsonString(queryRange));
	}

	private Map<String, List<MemberCondition>> getSchemeFilterMap() {
		String cache = (String) getModel().getValue("schemefilter_tag");
		if (StringUtils.isNotEmpty(cache)) {
			return ObjectSerialUtil.parseObject(cache, new TypeReference<Map<String, List<MemberCondition>>>() {
			});
		}
		return new HashMap<>(0);
	}

	private Map<String, List<MemberCondition>> getSchemeDimFilterMap() {
		Map<String, List<MemberCondition>> schemeFilterMap = getSchemeFilterMap();

		Map<String, String> queryParam = getDynamicKeyMapping().getPanelKeyMapping();
		Map<String, List<MemberCondition>> dimQueryInfo = new HashMap<>(16);
		for (Map.Entry<String, String> param : queryParam.entrySet()) {
			String dimKey = param.getValue();
			List<MemberCondition> memberConditions = schemeFilterMap.get(dimKey);
			if (CollectionUtils.isNotEmpty(memberConditions)) {
				dimQueryInfo.put(dimKey, memberConditions);
			}
		}
		return dimQueryInfo;
	}


	private List<MemberCondition> getDimMemberQueryFilter(String dimNumber) {
		List<MemberCondition> memberConditions = getSchemeFilterMap().get(dimNumber);
		// Never returns null, so callers can iterate without a check.
		if (memberConditions == null) {
			return new ArrayList<>(0);
		}
		return memberConditions;
	}

	@Override
	public void afterSetModelValue(DynamicObject scheme) {
		super.afterSetModelValue(scheme);
		String schemeFilterJson = scheme.getString("schemefilter_tag");

		Map<String, List<MemberCondition>> memberQueryRange = executeAnalyseUtil
				.upgradeCurScheme(schemeFilterJson);
		// An empty upgraded filter leaves the form's saved members and filter untouched.
		if (CollectionUtils.isEmpty(memberQueryRange)) {
			return;
		}
		setSavedMembers(memberQueryRange, null);
		setSchemeFilterJson(memberQueryRange, null);

		// The reset flag is used up here, so only the first model load after a reset replays the
		// path.
		if (getPageCache().get("isReset") != null) {
			getPageCache().remove("isReset");
			// 选择 last item
			List<PathItem> pathItems = getPathItems();
			int size = pathItems.size();
			if (size != 0) {
				AnalyseQueryParameter queryParameter = new AnalyseQueryParameter(
						getModelId(), getDataSetId(),
						getCache("amountPeriods", HashSet.class, () -> new HashSet<>(16)),
						getCache("maxMonthMap", HashMap.class, () -> new HashMap<>(16)),
						getRowDimKeys(), getPageIndex(), isShowEmpty());
				// The last path item is replayed. The default item reloads rows from the initial
				// query parameters; any other item is clicked again.
				PathItem pathItem = pathItems.get(size - 1);
				if (isDefaultPathItem(pathItem)) {
					queryParameter.setQueryParam(getCache("initQueryParam", HashMap.class, () -> new HashMap<>(16)));
					initRows(queryParameter, new LoadRowParameter());
					updateDefaultPathPanel();
				} else {
					clickPathItem(queryParameter, pathItem);
				}
			}
		}
	}

	private boolean isDefaultPathItem(PathItem pathItem) {
		return executeAnalyseUtil.isDefaultPathItem(pathItem.getKey());
	}

	private boolean needShowTotal() {
		Object amountRange = getModel().getValue("amountrange");
		return Convert.toBool(amountRange, false) && showTotal();
	}


	/**
	 * 是否显示区间合计
	 */
	private Boolean showTotal() {
		return showTotal(null);
	}

	/**
	 * 是否显示区间合计
	 */
	private Boolean showTotal(List<MemberCondition> memberConditions) {
		String singleYearMaxMember = getSingleYearMaxMember(memberConditions);
		// The total is shown only when the period is a column dimension and the single-year max
		// member is something other than the period dimension number itself.
		return isPeriodCol() && singleYearMaxMember != null && !SysDimensionEnum.BudgetPeriod.getNumber().equals(singleYearMaxMember);
	}

	/**
	 * 期间是否列维度
	 */
	private Boolean isPeriodCol() {
		String periodNumber = SysDimensionEnum.BudgetPeriod.getNumber();
		SchemeDimension schemeDimension = getSchemeDimension();
		List<Dimension> colDimensions = schemeDimension.getColDimensions();
		return getDimension(colDimensions, periodNumber) != null;
	}
}
