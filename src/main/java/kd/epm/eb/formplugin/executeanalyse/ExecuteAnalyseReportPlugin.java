package kd.epm.eb.formplugin.executeanalyse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.filter.FilterScheme;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.filter.FilterModel;
import kd.bos.filter.FilterSchemeUIProxy;
import kd.bos.filter.SchemeCodeType;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Label;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldGroupAp;
import kd.epm.eb.business.applybill.util.ApplyTemplateUtils;
import kd.epm.eb.business.executeanalyse.AnalyseBudgetQueryService;
import kd.epm.eb.business.executeanalyse.ExecuteAnalyseUtil;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.execanalyse.AnalysePreColType;
import kd.epm.eb.common.execanalyse.DynamicKeyMapping;
import kd.epm.eb.common.execanalyse.ExecuteAnalyseShowSetting;
import kd.epm.eb.common.execanalyse.ExpandRow;
import kd.epm.eb.common.execanalyse.SchemeColSetting;
import kd.epm.eb.common.execanalyse.SchemeDimension;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.param.BgParamUtils;

/**
 * 预算执行分析报表插件
 */
public class ExecuteAnalyseReportPlugin extends ReportFormPlugin implements HyperLinkClickListener {

	private DynamicObject scheme = null;

	private SchemeDimension schemeDimension = null;

	private DynamicKeyMapping dynamicKeyMapping = null;
	private ExecuteAnalyseShowSetting showSetting = null;

	private final List<SchemeColSetting> schemeColSettings = new ArrayList<>(16);

	private static final ExecuteAnalyseUtil executeAnalyseUtil = ExecuteAnalyseUtil.getInstance();

	private final static Log log = LogFactory.getLog(ExecuteAnalyseReportPlugin.class);

	private final Map<String, Integer> rowCountMap = new HashMap<>(16);

	private int position;

	private Map<String, List<ExpandRow>> expandRows;

	private Integer cellClickRow;

	private int baseLevel = 0;

	private Map<Long, List<String>> groupAccounts = null;

	private Set<String> exceptAccounts = new HashSet<>(16);

	private Integer execAnalyseLimitCount = null;

	private Map<String, Object[]> pendingLoadMoreEntries = new LinkedHashMap<>(16);

	private Map<Integer, String> pseudoRowPathMap = new LinkedHashMap<>();

	/**
	 * Builds the dynamic filter panel and the data grid from the current scheme before the form is
	 * rendered. If the scheme does not resolve, loading stops with a business exception.
	 */
	@Override
	public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
		super.loadCustomControlMetas(e);

		FormShowParameter formShowParameter = (FormShowParameter) e.getSource();

		DynamicObject curScheme = getCurScheme(formShowParameter);

		if (curScheme == null) {
			throw new KDBizException(ResManager.loadKDString("当前方案获取失败。", "ExecuteAnalyseReportPlugin_0", "epm-eb-formplugin", new Object[0]));
		}

		SchemeDimension schemeDimension = getSchemeDimension(curScheme);

		addNewCustomDim(schemeDimension,curScheme,formShowParameter);

		Long modelId = curScheme.getLong("model.id");
		// 根据维度用户属性进行过滤处理(删掉不存在的维度和所选成员不存在的属性)
		executeAnalyseUtil.dealNoExistPropertyObjs(schemeDimension,modelId);

		// Both builders fill this one mapping in turn: the panel step first, then getEntryAp adds
		// the column keys. Only after that is it serialized into the show parameter, so
		// serializing earlier would store it without column keys.
		DynamicKeyMapping dynamicKeyMapping = new DynamicKeyMapping();
		FlexPanelAp flexPanelAp = executeAnalyseUtil.getFlexPanelAp(dynamicKeyMapping, schemeDimension);
		Map<String, Object> mapEntry = new HashMap<>(2);
		mapEntry.put("id",flexPanelAp.getKey());
		mapEntry.put("items",flexPanelAp.createControl().get("items"));
		e.getItems().add(mapEntry);

		EntryAp entryAp = getEntryAp(modelId, dynamicKeyMapping, schemeDimension,getSchemeColSettings(formShowParameter));
		mapEntry = new HashMap<>(2);
		mapEntry.put("id",entryAp.getKey());
		mapEntry.put("columns",entryAp.createControl().get("columns"));
		e.getItems().add(mapEntry);

		cacheDimKeyToFormShowParameter(formShowParameter,dynamicKeyMapping);

		// 初始化默认过滤方案
		FilterModel filterModel = new FilterModel();
		filterModel.setFormId(formShowParameter.getFormId());
		List<FilterScheme> allFilterScheme = filterModel.getAllSchemeList();
		FilterScheme defaultFilterScheme = getDefaultFilterScheme(allFilterScheme);
		// The default scheme is applied only when one exists; otherwise the filter model is left
		// unchanged.
		if (defaultFilterScheme != null) {
			filterModel.updateScheme(defaultFilterScheme.getId(), false, new StringBuilder());
		}
	}

	/**
	 * 所选成员均已不存在的维度(可能是因为被控权)替换为根成员
	 *
	 * @param schemeDimension
	 */
	private void replaceEmptyDimensionMembers(SchemeDimension schemeDimension) {
		Long modelId = getModelId();
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
		replaceMembers(schemeDimension.getPageDimensions(),modelCacheHelper);
		replaceMembers(schemeDimension.getRowDimensions(),modelCacheHelper);
		replaceMembers(schemeDimension.getColDimensions(),modelCacheHelper);
	}

	/**
	 * Members that are no longer in the model cache are removed from a copy of the list. Only when
	 * none remain is the dimension rewritten, to a single root member with range ALL_EXCLUDE. A
	 * missing root member stops loading.
	 */
	private void replaceMembers(List<Dimension> dimensions,IModelCacheHelper modelCacheHelper){
		for (Dimension dimension : dimensions) {
			String number = dimension.getNumber();
			Long viewId = dimension.getViewId();
			List<Member> members = new ArrayList<>(dimension.getMembers());
			members.removeIf(e1 -> modelCacheHelper.getMember(number, viewId, e1.getId()) == null);
			if(members.size() == 0){
				Member member = Member.loadFormCache(modelCacheHelper.getRootMember(number, viewId));
				if(member == null){
					throw new KDBizException(ResManager.loadKDString("获取成员信息失败。", "ExecuteAnalyseReportPlugin_1", "epm-eb-formplugin", new Object[0]));
				}
				member.setRange(RangeEnum.ALL_EXCLUDE.getIndex());
				members.add(member);
				dimension.setMembers(members);
			}
		}
	}

	/**
	 * The row dimension columns and the level-count column are always built. With no column
	 * dimension, the method returns a bare grid with its key and page size set but no columns, and
	 * the mapping gets no column keys.
	 */
	private EntryAp getEntryAp(Long modelId,DynamicKeyMapping dynamicKeyMapping, SchemeDimension schemeDimension,List<SchemeColSetting> schemeColSettings){
		EntryAp entryAp = new EntryAp();
		entryAp.setKey("entryentity1");
		entryAp.setPageRow(10000);
		Map<String, String> colKeyMap = new HashMap<>(16);
		List<String> colKeyList = new ArrayList<>(16);
		List<Dimension> colDimensions = schemeDimension.getColDimensions();
		List<BaseColumn> rowDimCols = executeAnalyseUtil.createRowDimRelCols(modelId,colKeyMap,colKeyList,schemeDimension);
		rowDimCols.add(executeAnalyseUtil.createTextColumn("spec_level_count", "spec_level_count",
			"", isShowLevel()));
		if(colDimensions.size() == 0){
			return entryAp;
		}
		// 只取第一个维度作为列维度
		Dimension dimension = colDimensions.get(0);
		List<BaseColumn> dataCols =
			executeAnalyseUtil.convertSettingToCols(schemeColSettings, dimension,colKeyMap,colKeyList,getView());
		// The total column is shown under the standard label unless the scheme's AMOUNT_TOTAL
		// setting says otherwise. If several settings match, the last one wins.
		Boolean showTotal = true;
		String totalShowName = ResManager.loadKDString("累计数", "ExecuteAnalyseReportPlugin_2", "epm-eb-formplugin", new Object[0]);
		for (SchemeColSetting schemeColSetting : schemeColSettings) {
			if(AnalysePreColType.AMOUNT_TOTAL.getNumber().equals(schemeColSetting.getNumber())){
				showTotal = schemeColSetting.getShow();
				totalShowName = getTotalShowName(schemeColSetting.getShowName());
			}
		}
		// The range total column is added only when the column dimension is the budget period.
		// With no view yet, as during control metadata loading, the page-cache check is skipped;
		// otherwise the needTotal entry must exist.
		if(SysDimensionEnum.BudgetPeriod.getNumber().equals(dimension.getNumber()) //列维度为期间
			&& (this.getView()==null || this.getView().getPageCache().get("needTotal")!=null) && showTotal){
			executeAnalyseUtil.addColumn(colKeyMap,colKeyList,schemeColSettings, dataCols,
				"amountrange",null,totalShowName);
		}

		// 限制最大分析列数
		int MAX_COL_SIZE = BgParamUtils.loadIntParam("EXECUTE_ANALYSE_COL_MAXSIZE", 25000,10000,50000);
		// The limit is checked after the total column has been added, so it counts that column
		// too.
		if(dataCols.size() > MAX_COL_SIZE){
			throw new KDBizException(ResManager.loadResFormat("预算执行分析超出最大分析列数（%1），请减少列维度成员的数量。",
				"ExecuteAnalyseReportPlugin_41", "epm-eb-formplugin", new Object[]{MAX_COL_SIZE}));
		}
		entryAp = getEntryAp(rowDimCols, dataCols,colKeyMap);

		// The column key map and the ordered key list go into the mapping only when a mapping was
		// passed in.
		if(dynamicKeyMapping != null){
			dynamicKeyMapping.setEntryKeyMapping(colKeyMap);
			dynamicKeyMapping.setColKeyList(colKeyList);
		}
		return entryAp;
	}

	/**
	 * The range is prefixed only when needTotal is exactly "true" and both the start and end
	 * periods in the page cache resolve. For example, periods named A and B with the label 累计数
	 * give "A至B累计数". Otherwise the given name is returned unchanged.
	 */
	private String getTotalShowName(String totalShowName){
		IPageCache pageCache = this.getPageCache();
		if(pageCache != null && "true".equals(pageCache.get("needTotal"))){
			IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
			kd.epm.eb.common.cache.impl.Member preMem = modelCacheHelper.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), null, IDUtils.toLong(pageCache.get("range_pre_member")));
			kd.epm.eb.common.cache.impl.Member afterMem = modelCacheHelper.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), null, IDUtils.toLong(pageCache.get("range_after_member")));
			if(preMem != null && afterMem != null){
				return ResManager.loadResFormat("%1至%2%3","ExecuteAnalyseReportPlugin_40", "epm-eb-formplugin", new Object[]{preMem.getName(),afterMem.getName(),totalShowName});
			}
		}
		return totalShowName;
	}

	private EntryAp getEntryAp(List<BaseColumn> rowDimCols, List<BaseColumn> dataCols, Map<String, String> colKeyMap) {
		// 2 entryAp
		EntryAp entryAp = new EntryAp();
		entryAp.setKey("entryentity1");
		entryAp.setPageRow(10000);

		// 2.1 将维度列字段分录添加到表格进去
		ApplyTemplateUtils.addFieldAps(entryAp, new HashMap<>(16), rowDimCols, false, null);
		// Freezing runs before the data columns are added, so only the dimension field groups stay
		// fixed.
		for (ControlAp<?> item : entryAp.getItems()) {
			if(item instanceof EntryFieldGroupAp){
				((EntryFieldGroupAp)item).setFreeze(true);
			}
		}

		// 2.2 添加数据列分录
		ApplyTemplateUtils.addFieldAps(entryAp, new HashMap<>(16), dataCols, false, null);

		executeAnalyseUtil.addCtrlTip(entryAp,colKeyMap);

		entryAp.setShowSeq(true);
		return entryAp;
	}

	/**
	 * Resolves the mapping once per plugin instance, preferring the page cache and falling back to
	 * the show parameter. Once the field is set, the final call returns it without reading the
	 * show parameter again.
	 */
	private DynamicKeyMapping getDynamicKeyMapping() {
		if (dynamicKeyMapping == null) {
			String dimKeyMapObj = getPageCache().get("dimKeyMap");
			if (StringUtils.isNotEmpty(dimKeyMapObj)) {
				dynamicKeyMapping = SerializationUtils.fromJsonString(dimKeyMapObj, DynamicKeyMapping.class);
			}
			else{
				dynamicKeyMapping = getDynamicKeyMapping(this.getView().getFormShowParameter());
			}
		}
		return getDynamicKeyMapping(this.getView().getFormShowParameter());
	}

	/**
	 * Throws when the show parameter carries no serialized mapping. A field that is already set is
	 * returned as is.
	 */
	private DynamicKeyMapping getDynamicKeyMapping(FormShowParameter formShowParameter) {
		if (dynamicKeyMapping == null) {
			String dimKeyMapObj = (String)formShowParameter.getCustomParam("dimKeyMap");
			if (!StringUtils.isNotEmpty(dimKeyMapObj)) {
				throw new KDBizException(ResManager.loadKDString("控件映射获取失败。", "ExecuteAnalyseReportPlugin_4", "epm-eb-formplugin", new Object[0]));
			}
			dynamicKeyMapping = SerializationUtils.fromJsonString(dimKeyMapObj, DynamicKeyMapping.class);
		}
		return dynamicKeyMapping;
	}

	/**
	 * 获取列Key和对应成员的映射关系
	 * @return
	 */
	private Map<String, String> getCurColKeyMap(){
		// A cached map is reused only if it is non-empty, so an empty result is recomputed on
		// every call.
		Map<String, String> curColKeyMap = getCache("curColKeyMap", HashMap.class, () -> new HashMap<>(16));
		if(curColKeyMap.size() == 0){
			Long modelId = getModelId();
			DynamicKeyMapping dynamicKeyMapping = getDynamicKeyMapping();
			// key=列key value=列成员编码
			Map<String,String> colKeys = dynamicKeyMapping.getEntryKeyMapping();
			IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
			MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelId);
			Set<String> colMembers = getAllColMembers(modelCacheHelper, memberPropCache);
			boolean containColMember = false;
			for (Map.Entry<String, String> entry : colKeys.entrySet()) {
				String key = entry.getKey();
				String value = entry.getValue();
				// Range total columns and dimension columns are always kept. Other columns are
				// kept only when they match a member that still passes the current filters.
				if(key.startsWith("entryentity_amountrange")
						|| AnalyseBudgetQueryService.getInstance().isDimensionCol(value,modelCacheHelper)){
					curColKeyMap.put(key,value);
				}
				else if(contains(key,colMembers)){
					containColMember = true;
					curColKeyMap.put(key,value);
				}
			}
			// 只有含有列成员才进行缓存
			if(containColMember){
				putCache("curColKeyMap",curColKeyMap);
			}
		}
		return curColKeyMap;
	}

	/**
	 * 获取所有列成员，多重过滤存在
	 *
	 * @param modelCacheHelper
	 * @return
	 */
	private Set<String> getAllColMembers(IModelCacheHelper modelCacheHelper, MemberPropCache memberPropCache) {
		// Only the first column dimension is read, and a scheme without column dimensions fails
		// here with an index error. Member numbers are turned into the column key form, with dots
		// as underscores and in lowercase, so "A.B" becomes "a_b".
		String dimensionNumber = getSchemeDimension().getColDimensions().get(0).getNumber();
		List<MemberCondition> memberConditions = getDimMemberQueryFilter(dimensionNumber);
		List<kd.epm.eb.common.cache.impl.Member> finalFilterMembers = getFinalFilterMembers(memberConditions, modelCacheHelper, memberPropCache, dimensionNumber, getBizModelId());
		return finalFilterMembers.stream().map(e -> e.getNumber().replace(".", "_").toLowerCase()).collect(Collectors.toSet());
	}

	/**
	 * 维度映射写入表单参数
	 * @param formShowParameter
	 * @param dynamicKeyMapping
	 */
	private void cacheDimKeyToFormShowParameter(FormShowParameter formShowParameter,DynamicKeyMapping dynamicKeyMapping){
		this.dynamicKeyMapping = dynamicKeyMapping;
		// Stored as JSON so that getDynamicKeyMapping(FormShowParameter) can rebuild it when the
		// field is empty.
		formShowParameter.setCustomParam("dimKeyMap",
			SerializationUtils.toJsonString(dynamicKeyMapping));
	}

	/**
	 * Uses the same page cache key, dimKeyMap, that getDynamicKeyMapping() checks first.
	 */
	private void cacheDimKeyToMap(DynamicKeyMapping dynamicKeyMapping){
		this.dynamicKeyMapping = dynamicKeyMapping;
		putCache("dimKeyMap",dynamicKeyMapping);
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		initFilterScheme();
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		this.getView().setEnable(false, "entryentity1");
		getModel().deleteEntryData("entryentity1");
		setDefaultShowSetting();
	}


	private void initFilterScheme(){
		// loadScheme is a one-shot flag: when it is present, it is removed and scheme
		// initialization is skipped this time only.
		String loadScheme = this.getPageCache().get("loadScheme");
		if(StringUtils.isNotEmpty(loadScheme)){
			this.getPageCache().remove("loadScheme");
			return;
		}
		// get the current view all filter schemes and filter the filter scheme relation to current pk ID
		DynamicObject curScheme = getCurScheme(null);
		long pkId = curScheme.getLong("id");
		String entityId = this.getView().getEntityId();

		FilterModel filterModel = new FilterModel();
		filterModel.setFormId(entityId);
		List<FilterScheme> initFilterSchemes = filterModel.getSchemeList();
		// Only personal and shared schemes tied to the current analysis scheme id are listed.
		List<FilterScheme> filterSchemes = executeAnalyseUtil.filterSchemeByPkId(initFilterSchemes,pkId);
		IClientViewProxy clientViewProxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
		List<FilterScheme> initSharedSchemeList = filterModel.getSharedSchemeList();
		List<FilterScheme> sharedSchemes = executeAnalyseUtil.filterSchemeByPkId(initSharedSchemeList,pkId);
		FilterSchemeUIProxy filterSchemeUIProxy = new FilterSchemeUIProxy(this.getView(), filterModel, entityId, "reportfilterap", new HashMap<>(16), entityId);
		filterSchemeUIProxy.loadSchemeList(filterSchemes,sharedSchemes, true, SchemeCodeType.JSON);
		// With no matching personal scheme, nothing is selected and the query panel keeps its
		// values. Otherwise the first scheme is selected and its member ranges fill the panel.
		if(filterSchemes.size() != 0){
			// 默认选中第一个
			FilterScheme filterScheme = filterSchemes.get(0);
			clientViewProxy.invokeControlMethod("reportfilterap", "selectScheme", new Object[] { filterScheme.getId() });
			Map<String, List<MemberCondition>> queryRangeFromFilterScheme = executeAnalyseUtil.getQueryRangeFromFilterScheme(filterScheme);
			setSavedMembers(queryRangeFromFilterScheme,null);
			setSchemeFilterJson(queryRangeFromFilterScheme,null);
			this.getView().updateView("querypanel");
		}
	}

	@Override
	public void initDefaultQueryParam(ReportQueryParam queryParam) {
		super.initDefaultQueryParam(queryParam);
		FilterInfo filter = new FilterInfo();
		// An empty metric field marks the first query, so defaults are computed. After that only
		// the reload flag is sent.
		Object metricMember = this.getModel().getValue("panel_metric");
		if(metricMember == null){
			setDefaultQueryValue(filter);
		}
		else{
			// 让后台重置filter
			filter.addFilterItem("reload","true");
		}
		queryParam.setFilter(filter);
	}

	/**
	 * 设置默认参数值
	 * @param filter
	 */
	private void setDefaultQueryValue(FilterInfo filter) {
		// Ranges from getEnjoyDimRange take precedence; scheme defaults are used only when it
		// returns none.
		Map<String, List<MemberCondition>> dimRanges = getEnjoyDimRange();
		if(dimRanges.size() != 0){
			setSavedMembers(dimRanges,filter);
			setValue(filter,"schemefilter_tag",SerializationUtils.toJsonString(dimRanges));
		}
		else{
			SchemeDimension schemeDimension = getSchemeDimension();
			// 所选成员均已不存在的维度替换为根成员(可能是因为被控权)
			replaceEmptyDimensionMembers(schemeDimension);
			// 替换模板隐藏维度成员
			replaceHideDimensionMembers(schemeDimension);
			// 再次缓存schemeDimension
			cacheSchemeDimension(schemeDimension);
			// Column and row dimensions take all their default members, while page dimensions
			// further down are limited to one.
			List<Dimension> colDimensions = schemeDimension.getColDimensions();
			long dataSetId = getDataSetId();
			Map<String, List<String>> specialMemberMap = getSpecialMemberMap();
			setDefaultValue(colDimensions,filter,specialMemberMap,dataSetId,true,Integer.MAX_VALUE,dimRanges);
			List<Dimension> rowDimensions = schemeDimension.getRowDimensions();
			setDefaultValue(rowDimensions,filter,specialMemberMap,dataSetId,false,Integer.MAX_VALUE,dimRanges);
			// 处理页维度
			setDefaultValue(schemeDimension.getPageDimensions(),filter,specialMemberMap,dataSetId,false,
				1,dimRanges);
			// 处理累计数
			Boolean showTotal = true;
			String totalShowName = null;
			for (SchemeColSetting schemeColSetting : getSchemeColSettings(null)) {
				if(AnalysePreColType.AMOUNT_TOTAL.getNumber().equals(schemeColSetting.getNumber())){
					showTotal = schemeColSetting.getShow();
					totalShowName = schemeColSetting.getShowName();
					if(StringUtils.isNotEmpty(totalShowName)){
						// The configured show name is passed as the fallback text for the
						// amount_total_name resource key.
						totalShowName = ResManager.loadKDString(totalShowName, "amount_total_name",
							"epm-eb-formplugin", new Object[0]);
					}
				}
			}
			// The total needs both the period range check and the scheme setting. Otherwise the
			// total panel is hidden, amountrange is set to false in the filter, and an amountrange
			// entry is added to the ranges, so the scheme filter JSON records it too.
			if(showTotal(dimRanges.get(SysDimensionEnum.BudgetPeriod.getNumber())) && showTotal){
				Dimension periodDimension = getPeriodDimension(colDimensions);
				setDefaultBudgetValue(periodDimension,filter,dimRanges);
				if(StringUtils.isNotEmpty(totalShowName)){
					Label comboItem = (Label)this.getControl("amountlabel");
					comboItem.setText(totalShowName);
				}
			}
			else{
				this.getView().setVisible(false, "totalpanel");
				filter.addFilterItem("amountrange",false);
				dimRanges.put("amountrange", Collections.singletonList(new MemberCondition(0L)));
			}
			setSchemeFilterJson(dimRanges,filter);
		}
	}

}
