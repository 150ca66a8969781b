package kd.epm.eb.formplugin.executeanalyse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterScheme;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.report.CellStyle;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.filter.FilterModel;
import kd.bos.filter.FilterSchemeUIProxy;
import kd.bos.filter.SchemeCodeType;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.formop.Reset;
import kd.bos.lang.Lang;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldGroupAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.olap.dataSources.OlapServerRuntimeException;
import kd.bos.org.utils.DynamicObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.events.SearchEvent;
import kd.bos.report.filter.ReportFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.applybill.util.ApplyTemplateUtils;
import kd.epm.eb.business.executeanalyse.AnalyseBudgetQueryService;
import kd.epm.eb.business.executeanalyse.ExecAnalyseThreadService;
import kd.epm.eb.business.executeanalyse.ExecuteAnalyseUtil;
import kd.epm.eb.business.executeanalyse.ReportShareHelper;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.business.utils.CustomF7utils;
import kd.epm.eb.business.utils.ImportAndExportUtil;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.analysereport.constants.UnitEnum;
import kd.epm.eb.common.applybill.MemberShowType;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.FieldTypeEnum;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.cost.TimeCountBuilder;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.ebcommon.common.util.ObjectSerialUtil;
import kd.epm.eb.common.entity.memberF7.RangeF7Param;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.BgControlSettingTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.RangeF7PropertyCataEnum;
import kd.epm.eb.common.execanalyse.AnalyseColTypeGroup;
import kd.epm.eb.common.execanalyse.AnalyseExportParameter;
import kd.epm.eb.common.execanalyse.AnalysePreColType;
import kd.epm.eb.common.execanalyse.AnalyseQueryParameter;
import kd.epm.eb.common.execanalyse.DynamicKeyMapping;
import kd.epm.eb.common.execanalyse.ExecAnalyseConstant;
import kd.epm.eb.common.execanalyse.ExecuteAnalyseShowSetting;
import kd.epm.eb.common.execanalyse.ExpandRow;
import kd.epm.eb.common.execanalyse.FillRowValueParameter;
import kd.epm.eb.common.execanalyse.LoadRowParameter;
import kd.epm.eb.common.execanalyse.PathItem;
import kd.epm.eb.common.execanalyse.SchemeColSetting;
import kd.epm.eb.common.execanalyse.SchemeDimension;
import kd.epm.eb.common.execanalyse.UpdateRowUnitParameter;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.metrics.BizMetricsLabel;
import kd.epm.eb.common.metrics.BizMetricsTypeEnum;
import kd.epm.eb.common.metrics.EBMetricsService;
import kd.epm.eb.common.metrics.MetricsTimer;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.Counter;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.LogSignHelper;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UpdateRecordHelper;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.adjustdecompose.AdjustServiceHelper;
import kd.epm.eb.common.utils.base.LanguageUtils;
import kd.epm.eb.common.utils.collection.DimMemberChecker;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.common.utils.lock.LimiterBizEnum;
import kd.epm.eb.common.utils.lock.LimiterLock;
import kd.epm.eb.common.utils.param.BgParamUtils;
import kd.epm.eb.common.xk.XKMerge;
import kd.epm.eb.control.BgControlCallerImpl;
import kd.epm.eb.control.face.IBudgetBalance;
import kd.epm.eb.control.utils.BgControlUtils;
import kd.epm.eb.spread.utils.ReportHelper;

/**
 * 预算执行分析报表插件
 */
public class ExecuteAnalyseReportPlugin extends ReportFormPlugin implements HyperLinkClickListener {

    // region 全局变量
    // 当前方案对象缓存
    private DynamicObject scheme = null;
    // 行列页选择的维度
    private SchemeDimension schemeDimension = null;
    // 多浮动列相关映射，缓存浮动列标识和维度标识、预算实际率浮动列标识和对应的维度
    private DynamicKeyMapping dynamicKeyMapping = null;
	/**
	 * Show setting for the current model, scheme and metric, loaded once per plugin instance by
	 * getShowSetting and read for unit, metric scale, sequence display and hidden dimensions.
	 */
	private ExecuteAnalyseShowSetting showSetting = null;

	/**
	 * 基础列设置
	 */
	private final List<SchemeColSetting> schemeColSettings = new ArrayList<>(16);
    // 工具类
    private static final ExecuteAnalyseUtil executeAnalyseUtil = ExecuteAnalyseUtil.getInstance();

	/**
	 * Logger shared by all instances; used for timeouts of the worker threads, query failures and
	 * export results.
	 */
	private final static Log log = LogFactory.getLog(ExecuteAnalyseReportPlugin.class);
    /**
     * Memo of row positions used by the expand-tree arithmetic in getFilterRelRow, getRelRow,
     * countRelRow and getCurStartRow, keyed by a node's member or hash code plus "!" and a
     * relative index, so repeated position lookups in one request do not walk the tree again.
     */
    private final Map<String, Integer> rowCountMap = new HashMap<>(16);
    /**
     * Relative index inside the focused expand node, written as a side effect by getFilterRelRow
     * and read right after by updateCachedExpandRowsByExpand, so getFilterRow has to run first in
     * the same request.
     */
    private int position;

    /**
     * 展开行
     */
    private Map<String, List<ExpandRow>> expandRows;

	/**
	 * Grid row index of the last dimension cell the user clicked; initRows and updateDimPathPanel
	 * use it as the focus row, reading a null value as row 0.
	 */
	private Integer cellClickRow;

	/**
	 * Tree level that newly filled rows indent from; set from the clicked row in
	 * expandOrShrinkRow, from the nearest higher row in loadMoreRowsByParent and from the cached
	 * expand focus row in initRows, then passed to the fill threads.
	 */
	private int baseLevel = 0;

	private Map<Long, List<String>> groupAccounts = null;
    /**
     * Special account numbers added in getExistDataMembers when the Account dimension is filtered
     * by data; getAnalyseDataMap hands them to the query so those accounts are kept even without
     * data.
     */
    private Set<String> exceptAccounts = new HashSet<>(16);

	/**
	 * Row limit per load, read lazily by getExecAnalyseLimitCount; -1 means no limit was
	 * configured or reading it failed, and a value above zero turns on inline "load more" pseudo
	 * rows.
	 */
	private Integer execAnalyseLimitCount = null;

    /**
     * Load-more points found during the current initRows call, keyed by parent path; the value
     * holds the index in insertEntryValues of the last row kept and the first member left out.
     * LinkedHashMap keeps the order in which collectInsertRowKey found them.
     */
    private Map<String, Object[]> pendingLoadMoreEntries = new LinkedHashMap<>(16);

    /**
     * Maps the grid row index of each inserted "load more" pseudo row to its parent path so a
     * click on the row can find which branch to continue; cleared at the start of each inline-load
     * initRows call.
     */
    private Map<Integer, String> pseudoRowPathMap = new LinkedHashMap<>();

	/**
	 * Runs while the form metadata is loaded, before the view exists: it resolves the scheme from
	 * the show parameter, builds the panel and grid control metadata from the scheme's dimensions
	 * and returns them to the platform, and stores the key mapping in the show parameter so later
	 * requests can rebuild it.
	 */
	@Override
	public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
		super.loadCustomControlMetas(e);

		FormShowParameter formShowParameter = (FormShowParameter) e.getSource();

		// The show parameter is passed explicitly because getView() cannot be relied on at this
		// stage; getCurScheme also writes the loaded scheme back into the parameter.
		DynamicObject curScheme = getCurScheme(formShowParameter);

		if (curScheme == null) {
			throw new KDBizException(ResManager.loadKDString("当前方案获取失败。", "ExecuteAnalyseReportPlugin_0", "epm-eb-formplugin", new Object[0]));
		}

		// Deserialises the scheme's row, column and page dimensions and sets each dimension's view
		// id from the scheme's business model.
		SchemeDimension schemeDimension = getSchemeDimension(curScheme);

		// Adds dataset dimensions the scheme does not use yet as page dimensions set to their root
		// member, so the panel covers every dimension the query needs.
		addNewCustomDim(schemeDimension,curScheme,formShowParameter);

		Long modelId = curScheme.getLong("model.id");
		// 根据维度用户属性进行过滤处理(删掉不存在的维度和所选成员不存在的属性)
		executeAnalyseUtil.dealNoExistPropertyObjs(schemeDimension,modelId);

		// A fresh mapping is filled by getFlexPanelAp (panel keys) and getEntryAp (grid column
		// keys) and then serialised, so both the panel and grid must be built before
		// cacheDimKeyToFormShowParameter runs.
		DynamicKeyMapping dynamicKeyMapping = new DynamicKeyMapping();
		FlexPanelAp flexPanelAp = executeAnalyseUtil.getFlexPanelAp(dynamicKeyMapping, schemeDimension);
		// The platform expects one map per custom control with its id and the generated child
		// items; the same shape is used for the grid columns below.
		Map<String, Object> mapEntry = new HashMap<>(2);
		mapEntry.put("id",flexPanelAp.getKey());
		mapEntry.put("items",flexPanelAp.createControl().get("items"));
		e.getItems().add(mapEntry);

		// Passing the show parameter makes getSchemeColSettings load the column settings from the
		// scheme instead of the page cache, which is not available yet.
		EntryAp entryAp = getEntryAp(modelId, dynamicKeyMapping, schemeDimension,getSchemeColSettings(formShowParameter));
		mapEntry = new HashMap<>(2);
		mapEntry.put("id",entryAp.getKey());
		mapEntry.put("columns",entryAp.createControl().get("columns"));
		e.getItems().add(mapEntry);

		// Later requests read the mapping back from this custom parameter through
		// getDynamicKeyMapping(FormShowParameter) when the page cache has no copy.
		cacheDimKeyToFormShowParameter(formShowParameter,dynamicKeyMapping);

		// 初始化默认过滤方案
		FilterModel filterModel = new FilterModel();
		filterModel.setFormId(formShowParameter.getFormId());
		List<FilterScheme> allFilterScheme = filterModel.getAllSchemeList();
		FilterScheme defaultFilterScheme = getDefaultFilterScheme(allFilterScheme);
		if (defaultFilterScheme != null) {
			// Marks the default filter scheme as current; the StringBuilder receives any message
			// from the update and is not read here.
			filterModel.updateScheme(defaultFilterScheme.getId(), false, new StringBuilder());
		}
	}

	/**
	 * 所选成员均已不存在的维度(可能是因为被控权)替换为根成员
	 *
	 * @param schemeDimension
	 */
	private void replaceEmptyDimensionMembers(SchemeDimension schemeDimension) {
		// Uses the model cache of the current view's model, so it can only run after the view
		// exists; the scheme dimension passed in is changed in place.
		Long modelId = getModelId();
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
		replaceMembers(schemeDimension.getPageDimensions(),modelCacheHelper);
		replaceMembers(schemeDimension.getRowDimensions(),modelCacheHelper);
		replaceMembers(schemeDimension.getColDimensions(),modelCacheHelper);
	}

	/**
	 * For each dimension, drops selected members that the model cache can no longer find (for
	 * example hidden by permission). When none remain, the dimension's members are replaced with
	 * the root member using the ALL_EXCLUDE range; when at least one remains, the dimension keeps
	 * its original list unchanged.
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
					// A dimension without a root member cannot be shown at all, so the form stops
					// with a business error instead of querying with an empty dimension.
					throw new KDBizException(ResManager.loadKDString("获取成员信息失败。", "ExecuteAnalyseReportPlugin_1", "epm-eb-formplugin", new Object[0]));
				}
				member.setRange(RangeEnum.ALL_EXCLUDE.getIndex());
				members.add(member);
				dimension.setMembers(members);
			}
		}
	}

	/**
	 * Builds the grid metadata: row dimension columns first, then a spec_level_count column that
	 * holds each row's tree level, then the data columns derived from the column settings for the
	 * first column dimension. colKeyMap and colKeyList are filled as columns are created and are
	 * stored into the mapping when one is passed in.
	 */
	private EntryAp getEntryAp(Long modelId,DynamicKeyMapping dynamicKeyMapping, SchemeDimension schemeDimension,List<SchemeColSetting> schemeColSettings){
		EntryAp entryAp = new EntryAp();
		entryAp.setKey("entryentity1");
		entryAp.setPageRow(10000);
		Map<String, String> colKeyMap = new HashMap<>(16);
		List<String> colKeyList = new ArrayList<>(16);
		List<Dimension> colDimensions = schemeDimension.getColDimensions();
		// Creates the row dimension columns and records their keys; the same maps collect the data
		// column keys below so one mapping covers the whole grid.
		List<BaseColumn> rowDimCols = executeAnalyseUtil.createRowDimRelCols(modelId,colKeyMap,colKeyList,schemeDimension);
		rowDimCols.add(executeAnalyseUtil.createTextColumn("spec_level_count", "spec_level_count",
			"", isShowLevel()));
		// With no column dimension only the row dimension metadata is prepared and an empty grid
		// definition is returned, leaving the mapping untouched.
		if(colDimensions.size() == 0){
			return entryAp;
		}
		// 只取第一个维度作为列维度
		Dimension dimension = colDimensions.get(0);
		List<BaseColumn> dataCols =
			executeAnalyseUtil.convertSettingToCols(schemeColSettings, dimension,colKeyMap,colKeyList,getView());
		// The accumulated ("total") column is shown by default; a matching AMOUNT_TOTAL setting
		// can turn it off and supply its caption.
		Boolean showTotal = true;
		String totalShowName = ResManager.loadKDString("累计数", "ExecuteAnalyseReportPlugin_2", "epm-eb-formplugin", new Object[0]);
		for (SchemeColSetting schemeColSetting : schemeColSettings) {
			if(AnalysePreColType.AMOUNT_TOTAL.getNumber().equals(schemeColSetting.getNumber())){
				showTotal = schemeColSetting.getShow();
				totalShowName = getTotalShowName(schemeColSetting.getShowName());
			}
		}
		// The accumulated column is added only when the column dimension is the budget period and
		// either no view exists yet (first metadata load) or the page cache says a total range is
		// active.
		if(SysDimensionEnum.BudgetPeriod.getNumber().equals(dimension.getNumber()) //列维度为期间
			&& (this.getView()==null || this.getView().getPageCache().get("needTotal")!=null) && showTotal){
			executeAnalyseUtil.addColumn(colKeyMap,colKeyList,schemeColSettings, dataCols,
				"amountrange",null,totalShowName);
		}

		// 限制最大分析列数
		int MAX_COL_SIZE = BgParamUtils.loadIntParam("EXECUTE_ANALYSE_COL_MAXSIZE", 25000,10000,50000);
		if(dataCols.size() > MAX_COL_SIZE){
			throw new KDBizException(ResManager.loadResFormat("预算执行分析超出最大分析列数（%1），请减少列维度成员的数量。",
				"ExecuteAnalyseReportPlugin_41", "epm-eb-formplugin", new Object[]{MAX_COL_SIZE}));
		}
		// Replaces the bare grid definition with the full one that holds row and data column field
		// groups.
		entryAp = getEntryAp(rowDimCols, dataCols,colKeyMap);

		if(dynamicKeyMapping != null){
			dynamicKeyMapping.setEntryKeyMapping(colKeyMap);
			dynamicKeyMapping.setColKeyList(colKeyList);
		}
		return entryAp;
	}

	/**
	 * When a total range is active, prefixes the caption with the names of the start and end
	 * periods cached as range_pre_member and range_after_member. Example: start "Jan", end "Jun",
	 * caption "Total" gives the format "%1至%2%3" filled as "Jan至JunTotal". Without both members
	 * the caption is returned unchanged.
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

	/**
	 * Turns the column definitions into grid field metadata. Row dimension field groups are added
	 * and frozen first, so they stay visible while scrolling horizontally; the data columns are
	 * added after the freeze loop and are not frozen.
	 */
	private EntryAp getEntryAp(List<BaseColumn> rowDimCols, List<BaseColumn> dataCols, Map<String, String> colKeyMap) {
		// 2 entryAp
		EntryAp entryAp = new EntryAp();
		entryAp.setKey("entryentity1");
		entryAp.setPageRow(10000);

		// 2.1 将维度列字段分录添加到表格进去
		ApplyTemplateUtils.addFieldAps(entryAp, new HashMap<>(16), rowDimCols, false, null);
		for (ControlAp<?> item : entryAp.getItems()) {
			if(item instanceof EntryFieldGroupAp){
				((EntryFieldGroupAp)item).setFreeze(true);
			}
		}

		// 2.2 添加数据列分录
		ApplyTemplateUtils.addFieldAps(entryAp, new HashMap<>(16), dataCols, false, null);

		// Adds control tips to the data columns using the key-to-member map.
		executeAnalyseUtil.addCtrlTip(entryAp,colKeyMap);

		// Shows the row sequence number column in the grid.
		entryAp.setShowSeq(true);
		return entryAp;
	}

	/**
	 * Resolves the key mapping in this order: the instance field, the page cache copy written by
	 * cacheDimKeyToMap, then the show parameter copy written in loadCustomControlMetas. The final
	 * call returns the field, which is set by then.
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
	 * Reads the mapping from the show parameter when the field is empty; missing mapping means the
	 * form was not built by loadCustomControlMetas, so a business error is thrown.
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
		// Returns the grid column keys that belong to the current column members, cached under
		// curColKeyMap. Dimension columns and accumulated-range columns are always kept; other
		// keys are kept when they contain a current column member code. Example: member FY2024.M01
		// is normalised to fy2024_m01, so a key like entryentity_fy2024_m01_budget matches.
		Map<String, String> curColKeyMap = getCache("curColKeyMap", HashMap.class, () -> new HashMap<>(16));
		if(curColKeyMap.size() == 0){
			Long modelId = getModelId();
			DynamicKeyMapping dynamicKeyMapping = getDynamicKeyMapping();
			// key=列key value=列成员编码
			Map<String,String> colKeys = dynamicKeyMapping.getEntryKeyMapping();
			IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
			MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelId);
			// Resolves the column dimension's current filter to member codes, lower-cased with
			// dots turned into underscores so they can be found inside control keys.
			Set<String> colMembers = getAllColMembers(modelCacheHelper, memberPropCache);
			boolean containColMember = false;
			for (Map.Entry<String, String> entry : colKeys.entrySet()) {
				String key = entry.getKey();
				String value = entry.getValue();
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
		// Only the first column dimension is considered, and its members come from the
		// schemefilter_tag conditions, so the result follows the panel selection rather than the
		// scheme defaults.
		String dimensionNumber = getSchemeDimension().getColDimensions().get(0).getNumber();
		List<MemberCondition> memberConditions = getDimMemberQueryFilter(dimensionNumber);
		List<kd.epm.eb.common.cache.impl.Member> finalFilterMembers = getFinalFilterMembers(memberConditions, modelCacheHelper, memberPropCache, dimensionNumber, getBizModelId());
		// Normalises codes the same way column keys are built, so contains() can match them by
		// substring.
		return finalFilterMembers.stream().map(e -> e.getNumber().replace(".", "_").toLowerCase()).collect(Collectors.toSet());
	}

	/**
	 * 维度映射写入表单参数
	 * @param formShowParameter
	 * @param dynamicKeyMapping
	 */
	private void cacheDimKeyToFormShowParameter(FormShowParameter formShowParameter,DynamicKeyMapping dynamicKeyMapping){
		// Keeps the mapping on the instance and in the show parameter; used while the page cache
		// is not yet available.
		this.dynamicKeyMapping = dynamicKeyMapping;
		formShowParameter.setCustomParam("dimKeyMap",
			SerializationUtils.toJsonString(dynamicKeyMapping));
	}

	/**
	 * Keeps the mapping on the instance and in the page cache; getDynamicKeyMapping reads the page
	 * cache before the show parameter, so this copy wins once written.
	 */
	private void cacheDimKeyToMap(DynamicKeyMapping dynamicKeyMapping){
		this.dynamicKeyMapping = dynamicKeyMapping;
		putCache("dimKeyMap",dynamicKeyMapping);
	}

	/**
	 * After data binding, loads the filter schemes that belong to the current analysis scheme.
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		initFilterScheme();
	}

	/**
	 * A new report starts with a disabled, empty grid, then applies the default member display,
	 * empty-row, unit and hidden-dimension settings.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		this.getView().setEnable(false, "entryentity1");
		getModel().deleteEntryData("entryentity1");
		setDefaultShowSetting();
	}


	/**
	 * Loads the saved filter schemes of the current analysis scheme into the report filter. When
	 * the request was a loadScheme action (flag set by dealQueryString), the flag is consumed and
	 * nothing is loaded, leaving the scheme the user just chose in place.
	 */
	private void initFilterScheme(){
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
		// The form's filter schemes are shared by all analysis schemes, so they are narrowed to
		// those saved for this scheme's id.
		List<FilterScheme> filterSchemes = executeAnalyseUtil.filterSchemeByPkId(initFilterSchemes,pkId);
		IClientViewProxy clientViewProxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
		List<FilterScheme> initSharedSchemeList = filterModel.getSharedSchemeList();
		List<FilterScheme> sharedSchemes = executeAnalyseUtil.filterSchemeByPkId(initSharedSchemeList,pkId);
		FilterSchemeUIProxy filterSchemeUIProxy = new FilterSchemeUIProxy(this.getView(), filterModel, entityId, "reportfilterap", new HashMap<>(16), entityId);
		filterSchemeUIProxy.loadSchemeList(filterSchemes,sharedSchemes, true, SchemeCodeType.JSON);
		// When matching schemes exist, the first one is selected on the client and its member
		// ranges are applied to the panel and to schemefilter_tag.
		if(filterSchemes.size() != 0){
			// 默认选中第一个
			FilterScheme filterScheme = filterSchemes.get(0);
			clientViewProxy.invokeControlMethod("reportfilterap", "selectScheme", new Object[] { filterScheme.getId() });
			Map<String, List<MemberCondition>> queryRangeFromFilterScheme = executeAnalyseUtil.getQueryRangeFromFilterScheme(filterScheme);
			// A null FilterInfo makes setSavedMembers and setSchemeFilterJson write into the model
			// rather than into a query filter.
			setSavedMembers(queryRangeFromFilterScheme,null);
			setSchemeFilterJson(queryRangeFromFilterScheme,null);
			this.getView().updateView("querypanel");
		}
	}

	/**
	 * Supplies the initial query filter. If a metric is already chosen on the panel, only a reload
	 * marker is sent and the panel keeps its values; otherwise the default members are computed
	 * and placed in the filter.
	 */
	@Override
	public void initDefaultQueryParam(ReportQueryParam queryParam) {
		super.initDefaultQueryParam(queryParam);
		FilterInfo filter = new FilterInfo();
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
		// Picks the default panel values. Shared or restored data (getEnjoyDimRange) wins when
		// present; otherwise defaults come from the scheme dimensions after removing missing
		// members and applying hidden-dimension members. Page dimensions get a single member, row
		// and column dimensions get every merged member.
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
			List<Dimension> colDimensions = schemeDimension.getColDimensions();
			long dataSetId = getDataSetId();
			Map<String, List<String>> specialMemberMap = getSpecialMemberMap();
			// setDefaultValue caches the smallest period member when it meets the budget period,
			// which setDefaultBudgetValue reads further down, so the period dimension must be
			// handled before the total is set.
			setDefaultValue(colDimensions,filter,specialMemberMap,dataSetId,true,Integer.MAX_VALUE,dimRanges);
			List<Dimension> rowDimensions = schemeDimension.getRowDimensions();
			setDefaultValue(rowDimensions,filter,specialMemberMap,dataSetId,false,Integer.MAX_VALUE,dimRanges);
			// 处理页维度
			setDefaultValue(schemeDimension.getPageDimensions(),filter,specialMemberMap,dataSetId,false,
				1,dimRanges);
			// 处理累计数
			Boolean showTotal = true;
			String totalShowName = null;
			// The accumulated-column setting decides whether a total is shown and supplies a
			// caption that is passed through the resource manager for translation.
			for (SchemeColSetting schemeColSetting : getSchemeColSettings(null)) {
				if(AnalysePreColType.AMOUNT_TOTAL.getNumber().equals(schemeColSetting.getNumber())){
					showTotal = schemeColSetting.getShow();
					totalShowName = schemeColSetting.getShowName();
					if(StringUtils.isNotEmpty(totalShowName)){
						totalShowName = ResManager.loadKDString(totalShowName, "amount_total_name",
							"epm-eb-formplugin", new Object[0]);
					}
				}
			}
			// A total range is set up only if the period selection covers one year (showTotal) and
			// the setting allows it; otherwise the total panel is hidden and amountrange is stored
			// as 0 in the filter JSON.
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
			// Writes the complete default ranges, including amountrange and the
			// range_pre/range_after ids, into schemefilter_tag.
			setSchemeFilterJson(dimRanges,filter);
		}
	}

    /**
     * 用隐藏维度设置的成员替换页面维度的成员
     * @param schemeDimension
     */
    private void replaceHideDimensionMembers(SchemeDimension schemeDimension) {
        // For each page dimension listed in the show setting's hidden-dimension map, replaces its
        // members with the single member configured there, looked up by number in the business
        // model's view. Dimensions without members, or whose configured member cannot be found,
        // keep their members.
        Map<String, String> hideDimToMemNumMap = getShowSetting().getHideDimToMemNumMap();
        if (CollectionUtils.isEmpty(hideDimToMemNumMap)) {
            return;
        }
        IModelCacheHelper cacheHelper = getIModelCacheHelper();
        List<Dimension> pageDimensions = schemeDimension.getPageDimensions();
        Map<String, Long> viewMap = cacheHelper.getViewsByBusModel(getBizModelId());
        for (Dimension pageDimension : pageDimensions) {
            String dimensionNumber = pageDimension.getNumber();
            List<Member> members = pageDimension.getMembers();
            if (CollectionUtils.isNotEmpty(members) && hideDimToMemNumMap.containsKey(dimensionNumber)) {
                kd.epm.eb.common.cache.impl.Member cacheMember = cacheHelper.getMember(dimensionNumber, viewMap.get(dimensionNumber), hideDimToMemNumMap.get(dimensionNumber));
                if (cacheMember != null) {
                    members = new ArrayList<>(1);
                    members.add(Member.loadFormCache(cacheMember));
                    pageDimension.setMembers(members);
                }
            }
        }
    }

    /**
     * Returns the first filter scheme flagged as default, or null when none is.
     */
    private FilterScheme getDefaultFilterScheme(List<FilterScheme> initFilterScheme) {
        FilterScheme scheme=null;
        for(FilterScheme filterScheme :initFilterScheme ){
            if(filterScheme.isDefault()){
                scheme=filterScheme;
                break;
            }
        }

        return scheme;
    }

    /**
     * Substring test used to tie a column key to a member code; returns true as soon as any code
     * occurs inside the key.
     */
    private boolean contains(String key,Collection<String>  specKeys) {
        for(String specKey:specKeys){
            if(key.contains(specKey)){
                return true;
            }
        }
        return false;
    }

    /**
     * 设置方案筛选条件
    * @param memberConditions
     * @param filterInfo
    */
    private void setSchemeFilterJson( Map<String, List<MemberCondition>> memberConditions,FilterInfo filterInfo) {
        // Stores the panel's member conditions as JSON in schemefilter_tag. An empty map falls
        // back to what the model already holds. When writing into the model (no FilterInfo),
        // total-range ids are added first; the scheme id is added under pkId in both cases. The
        // map passed in is changed by these additions.
        if (CollectionUtils.isEmpty(memberConditions)) {
            memberConditions = getSchemeFilterMap();
        }
        if (filterInfo == null) {
            //add更新汇总信息
            addTotalInfos(memberConditions);
        }
        addSchemeId(memberConditions);
        setValue(filterInfo, "schemefilter_tag", SerializationUtils.toJsonString(memberConditions));
        // 第1步：设置指标缓存
        List<MemberCondition> metricMembers = memberConditions.get(SysDimensionEnum.Metric.getNumber());
        if (CollectionUtils.isNotEmpty(metricMembers)) {
            IModelCacheHelper cacheHelper = getIModelCacheHelper();
            kd.epm.eb.common.cache.impl.Member member = cacheHelper.getMember(SysDimensionEnum.Metric.getNumber(), IDUtils.toLong(metricMembers.get(0).getId()));
            if (member != null) {
                getOrCacheMetricMember(member.getNumber());
            }

        }

    }
    /**
     * Dual-purpose helper: with null it reads the cached metric number and falls back to "Money";
     * with a number it stores it and returns null.
     */
    private String getOrCacheMetricMember(String metricDimMemNum) {
        if (metricDimMemNum == null) {
            String curQueryMetricDimMemNum = getPageCache().get("curQueryMetricDimMemNum");
            if (curQueryMetricDimMemNum == null) {
                return "Money";
            }
            return curQueryMetricDimMemNum;
        } else {
            getPageCache().put("curQueryMetricDimMemNum", metricDimMemNum);
            return null;
        }
    }

    /**
     * Puts the current scheme id under pkId; setSavedMembers and getSchemeDimFilterMap skip that
     * key, so it only travels inside the JSON.
     */
    private void addSchemeId(Map<String, List<MemberCondition>> queryDimRange) {
        DynamicObject curScheme = getCurScheme(null);
        queryDimRange.put("pkId", Collections.singletonList(new MemberCondition(Long.valueOf(curScheme.getLong("id")))));
    }


    /**
     * Returns the member ranges to restore when the report is opened from a share or with preset
     * data. A shareId parameter loads the data of that share record and takes precedence over the
     * data parameter; no data gives an empty map, which sends the caller to the scheme defaults.
     */
    private Map<String, List<MemberCondition>> getEnjoyDimRange() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String data = (String) formShowParameter.getCustomParam("data");
        String shareId = (String) formShowParameter.getCustomParam("shareId");
        if (StringUtils.isNotEmpty(shareId)) {
            Long recordId = ConvertUtils.toLong(shareId);
            DynamicObject query = QueryServiceHelper.queryOne("eb_reportshare", "data",
                    new QFilter[]{new QFilter("id", "=", recordId)});
            if (query != null) {
                data = query.getString("data");
            }
        }
        if (StringUtils.isEmpty(data)) {
            return new HashMap<>(16);
        } else {
            // upgradeCurScheme converts the stored JSON into dimension-to-condition lists.
            return executeAnalyseUtil.upgradeCurScheme(data);
        }
    }

    /**
     * Applies saved member conditions to the panel. For each dimension it drops conditions the
     * user may not read, that are missing from the dimension's view, or that fall outside the
     * scheme's range for that dimension, then writes a text summary (range fields) or the first
     * member id (single-select fields). The lists in dimRanges are trimmed in place, so the
     * caller's later JSON write reflects the removals.
     */
    private void setSavedMembers(Map<String, List<MemberCondition>> dimRanges,FilterInfo filterInfo) {

        //获取业务模型ID
        Long bizModelId = getBizModelId();
        Long modelId = getModelId();
        IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
        SchemeDimension schemeDimension = getSchemeDimension();
        Dimension colDimension = (Dimension) schemeDimension.getColDimensions().get(0);
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelId);
        Map<String, Long> viewMap = modelCacheHelper.getViewsByBusModel(bizModelId);
        for (Map.Entry<String, List<MemberCondition>> dimRange : dimRanges.entrySet()) {
            String key = dimRange.getKey();
            List<MemberCondition> memberList = dimRange.getValue();
            String fieldKey = "panel_" + key.toLowerCase();
            // Keys with nothing selected clear their panel field; pkId and the range keys are left
            // alone because they have no panel field of that form.
            if ("pkId".equals(key) || CollectionUtils.isEmpty(memberList)) {
                if(StringUtils.notEquals("pkId",key)&& !"range_pre".equals(key) && !"range_after".equals(key) && !"amountrange".equals(key)){
                    setValue(null, fieldKey, null);
                }
            } else {

                Long viewId = viewMap.get(key);
                // 处理预算周期维度【预置期间】【调整期间】【金额范围】
                if ("range_pre".equals(key) || "range_after".equals(key) || "amountrange".equals(key)) {
                    continue;
                }
                // 查询用户的维度成员权限
                Set<Long> permIds = DimMembPermHelper.getReadPermMembIds(key, modelId, bizModelId, viewId, Boolean.TRUE);
                boolean notEmptyView = IDUtils.isNotEmptyLong(viewId);
                Set<Long> allDetailMemberIds = null;
                //主列包含所有后需要过滤得的值
                Dimension dimension=schemeDimension.getDimension(key);
                // When the scheme defines the dimension, the allowed ids are every member in the
                // scheme's ranges minus the members in its excluded ranges.
                if(dimension!=null&& CollectionUtils.isNotEmpty(dimension.getMembers())){
                    List<Member> members =dimension.getMembers();
                    List<kd.epm.eb.common.cache.impl.Member> allDetailMemberList = new ArrayList<>(10);
                    List<kd.epm.eb.common.cache.impl.Member> excludeMemberList = new ArrayList<>(10);
                    for(Member member:members){
                        if(member.isExclude()){
                             excludeMemberList.addAll(modelCacheHelper.getMember(key, viewId,member.getNumber(),member.getRange()));
                        }else{
                            allDetailMemberList.addAll(modelCacheHelper.getMember(key, viewId,member.getNumber(),member.getRange()));
                        }

                    }
                    if(!excludeMemberList.isEmpty()){
                        allDetailMemberList.removeAll(excludeMemberList);
                    }

                    allDetailMemberIds = allDetailMemberList.stream().map(kd.epm.eb.common.cache.impl.Member::getId).collect(Collectors.toSet());
                }
                // 无权限的移除
                Set<MemberCondition> needRemoveSet = new HashSet<>(16);
                for (MemberCondition condition : memberList) {
                    // Property conditions are not member ids, so they are kept without permission
                    // or view checks.
                    if(condition.isProp()){
                        continue;
                    }
                    Long memId = IDUtils.toLong(condition.getId());
                    if (permIds != null && !permIds.contains(memId)) {
                        needRemoveSet.add(condition);
                    } else if (notEmptyView && modelCacheHelper.getMember(key, viewId, memId) == null) {
                        // 视图中没有的成员
                        needRemoveSet.add(condition);
                    } else if(allDetailMemberIds != null&&!allDetailMemberIds.contains(memId)){
                        needRemoveSet.add(condition);
                    }
                }

                if (!needRemoveSet.isEmpty()) {
                    // 直接删除无权限以及视图不具备的
                    memberList.removeAll(needRemoveSet);
                }

                if(memberList.isEmpty()){
                    setValue(null, fieldKey, null);
                    continue;
                }
                // 特殊处理预算周期维度
                if (SysDimensionEnum.BudgetPeriod.getNumber().equals(key)) {
                    colDimOtherDeal(fieldKey, bizModelId, SysDimensionEnum.BudgetPeriod.getNumber(), modelCacheHelper, memberPropCache, memberList);
                }

                //组成控件字符串，
                Control control = this.getControl(fieldKey);
                // 1.区间
                if (control instanceof TextEdit) {
                    setValue(filterInfo, fieldKey, memberConditionToString(memberList,modelCacheHelper,memberPropCache,key));
                    if (key.equals(colDimension.getNumber())) {
                        putBase64CacheByBigObject("colMembers_change", getColMembers(memberList, modelCacheHelper, memberPropCache, key, bizModelId));
                    }
                } else {// 2.单选
                    // Single-select base data fields take the id of the first remaining condition.
                    setValue(filterInfo, fieldKey, IDUtils.toLong(memberList.get(0).getId()));
                }
            }
        }
        // 处理预算周期维度【预置期间】【调整期间】【金额范围】
        List<MemberCondition> periodAmountRangeConditions = dimRanges.get("amountrange");
        List<MemberCondition> periodPreConditions = dimRanges.get("range_pre");
        List<MemberCondition> periodAfterConditions = dimRanges.get("range_after");

        // Each period range key sets its field from the first condition id, or clears it when no
        // condition was saved.
        if(CollectionUtils.isNotEmpty(periodAmountRangeConditions)) {
            setValue(filterInfo, "amountrange", IDUtils.toLong(periodAmountRangeConditions.get(0).getId()));
        }else {
            setValue(filterInfo, "amountrange", null);
        }

        if (CollectionUtils.isNotEmpty(periodPreConditions)) {
            setValue(filterInfo, "range_pre", IDUtils.toLong(periodPreConditions.get(0).getId()));
        }else {
            setValue(filterInfo, "range_pre", null);
        }

        if (CollectionUtils.isNotEmpty(periodAfterConditions)) {
            setValue(filterInfo, "range_after", IDUtils.toLong(periodAfterConditions.get(0).getId()));
        }else {
            setValue(filterInfo, "range_after", null);
        }
        //汇总
        Boolean showTotal=true;
        String totalShowName=null;
        for(SchemeColSetting schemeColSetting:getSchemeColSettings(null)){
            if(AnalysePreColType.AMOUNT_TOTAL.getNumber().equals(schemeColSetting.getNumber())){
                showTotal =  schemeColSetting.getShow();
                totalShowName = schemeColSetting.getShowName();
                if(StringUtils.isNotEmpty(totalShowName)){
                    totalShowName = ResManager.loadKDString(totalShowName,"amount_total_name","epm-eb-formplugin");
                }
            }
        }
        //其他预算周期 不显示汇总
        showTotal = showTotal(dimRanges.get(SysDimensionEnum.BudgetPeriod.getNumber()))&&showTotal;
        getView().setVisible(showTotal,"totalpanel");
        if(showTotal&&StringUtils.isNotEmpty(totalShowName)){
            Label comboItem = (Label)getControl("amountlabel");
            comboItem.setText(totalShowName);
        }

    }

    /**
     * Routes a value either into the initial query filter (during initDefaultQueryParam) or into
     * the data model (everywhere else).
     */
    private void setValue(FilterInfo filterInfo, String property, Object value) {
        if (filterInfo != null) {
            filterInfo.addFilterItem(property, value);
        } else {
            this.getModel().setValue(property, value);
        }
    }

    /**
     * Resolves the conditions to cache members, then rebuilds each as a Member of the business
     * model's view; members missing from the view are skipped.
     */
    private List<Member> getColMembers(List<MemberCondition> memberConditions, IModelCacheHelper modelCacheHelper, MemberPropCache memberPropCache, String number, Long bizModelId) {
        List<kd.epm.eb.common.cache.impl.Member> finalFilterMembers = getFinalFilterMembers(memberConditions,modelCacheHelper,memberPropCache,number, bizModelId);
        Long viewId = modelCacheHelper.getViewByBusModelAndDimNumber(bizModelId, number);
        List<Member> tmp = new ArrayList<>(16);
        for(kd.epm.eb.common.cache.impl.Member fMember : finalFilterMembers) {
            kd.epm.eb.common.cache.impl.Member cacheMember = modelCacheHelper.getMember(number, viewId, fMember.getId());
            if(cacheMember != null) {
                Member member = Member.loadFormCache(cacheMember,false);
                tmp.add(member);
            }
        }
        return tmp;
    }

    /**
     * The business model is found from the dataset passed in the show parameter.
     */
    protected Long getBizModelId() {
        return getIModelCacheHelper().getBusModelByDataSet(getDataSetId());
    }


    /**
     * Fills panel defaults for a group of dimensions. For each dimension it merges and sorts the
     * scheme members, finds the smallest period for the budget period, and then either sets one
     * member (amount 1) or a range list capped at amount. The chosen conditions are also put into
     * dimMemberQueryFilter so the caller can write them into the filter JSON.
     */
    private void setDefaultValue(List<Dimension> dimensions,FilterInfo filterInfo,Map<String, List<String>> specialMemberMap, Long dataSetId, boolean isCol,int amount, Map<String, List<MemberCondition>> dimMemberQueryFilter) {

        DynamicKeyMapping dynamicKeyMapping = getDynamicKeyMapping();
        Map<String, String> queryParam=dynamicKeyMapping.getPanelKeyMapping();
        IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(getModelId());
        for(Dimension dimension:dimensions){
            List<Member> members =dimension.getMembers();
            String dimNumber = dimension.getNumber();
            //长编码去重。排序处理
            //兼容旧数据，新增排除成员做过滤
            List<Member> mergeMembers = this.mergeMembers(members,specialMemberMap,dimNumber,dataSetId);
            //获取控件的key
            String controlKey = executeAnalyseUtil.getControlKey(dimNumber,queryParam);
            Member minPeriodMember = null;
            // For the budget period the smallest member is taken among those in preset years,
            // falling back to all merged members; it is cached in the page cache for
            // setDefaultBudgetValue.
            if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber)) {
                // 获取预置年度集合
                List<String> preSetYears = getPreSetYears();
                List<Member> filteredMembers = filterMembersByYear(mergeMembers, preSetYears);
                if (filteredMembers.size() == 0) {
                   minPeriodMember = getMinPeriodMember(mergeMembers);
                } else {
                    minPeriodMember = getMinPeriodMember(filteredMembers);
                }
                getPageCache().put("minPeriodMember", SerializationUtils.serializeToBase64(minPeriodMember));
            }

            // Single-select default: the first merged member, replaced by the smallest period for
            // the budget period. For the data type dimension with more than one member, the first
            // member whose number is not Actual is chosen. Example: [Actual, Budget] gives Budget.
            if(amount==1){ //单选
                if(mergeMembers.size() != 0){
                    //默认值取每个每个维度的第一个成员。
                    Member member=mergeMembers.get(0);
                    Long memberId = member.getId(); // 预算周期维度取最小期间成员
                    if (minPeriodMember != null) {
                        memberId = minPeriodMember.getId();
                    }
                    if (SysDimensionEnum.DataType.getNumber().equals(dimNumber)&&mergeMembers.size()!=1) {
                        //默认数据类型，取第一个非实际的成员
                        for(Member mergeMember:mergeMembers){
                            if(!"Actual".equals(mergeMember.getNumber())){
                                memberId = mergeMember.getId();
                                break;
                            }
                        }
                    }
                    setValue(filterInfo, controlKey,memberId);
                    dimMemberQueryFilter.put(dimNumber,Collections.singletonList(new MemberCondition(memberId)));
                }

            }else{//多选
                // Multi-select default: members up to amount (the loop also treats amount 0 as no
                // cap), each with range "10", which getFinalFilterMembers also uses when a range
                // is empty.
                int size=mergeMembers.size();
                List<MemberCondition>  memberConditions=new ArrayList<>(16);
                for(int i=0;i<size&&(i<amount||amount==0);i++){
                    Member member=mergeMembers.get(i);
                    memberConditions.add(new MemberCondition(member.getId(),"10",false));
                }
                setValue(filterInfo, controlKey,memberConditionToString(memberConditions,modelCacheHelper,memberPropCache,dimNumber));
                dimMemberQueryFilter.put(dimNumber,memberConditions);

                // Column defaults are also cached as colMembers for the grid column build.
                if(isCol){
                    List<Member> members_col= new ArrayList<>(16);
                    for(int i=0;i<size&&(i<amount||amount==0);i++){
                        Member member=mergeMembers.get(i);
                        members_col.add(member);
                    }
                    putBase64CacheByBigObject("colMembers", members_col);
                }

            }
        }
    }

    /**
     * Lists the preset fiscal year codes of the model. The start year is the stored sequence plus
     * 1996, and presetyear years are generated from it. Example: startfy "28" and presetyear 3
     * give startYear 2024 and the codes FY2024, FY2025, FY2026.
     */
    private List<String> getPreSetYears() {
        List<String> preSetYears = new ArrayList<>(16);
        DynamicObject model = QueryServiceHelper.queryOne("epm_model","startfy, presetyear",
                new QFilter[]{new QFilter("id", "=", getModelId())});
        String startYearSeq = model.getString("startfy");
        int firstYear = 1997;
        int startYear = Integer.parseInt(startYearSeq) + firstYear -1;
        int presetYear = model.getInt("presetyear");
        for (int i=0;i<presetYear;i++) {
            preSetYears.add("FY" + (startYear + i));
        }
        return preSetYears;
    }

    /**
     * Keeps members whose number, up to the first dot, is one of the preset years. Example:
     * FY2024.M01 is kept when FY2024 is listed.
     */
    private List<Member> filterMembersByYear(List<Member> mergeMembers,List<String> preSetYears) {
        List<Member> filterMembers = new ArrayList<>(16);
        for (Member mergeMember : mergeMembers) {
            String number = mergeMember.getNumber();
            String[] split = number.split("\\.");
            if (preSetYears.contains(split[0])) {
                filterMembers.add(mergeMember);
            }
        }
        return filterMembers;
    }

    /**
     * Returns the member with the smallest number by string comparison, the first one on ties, or
     * null for an empty list. Example: FY2024.M02 and FY2024.M01 give FY2024.M01; a bare year such
     * as FY2024 sorts before its periods.
     */
    private Member getMinPeriodMember(List<Member> filteredMembers) {
        String minMemberNumber = null;
        Member minMember = null;
        for (Member filteredMember : filteredMembers) {
            String number = filteredMember.getNumber();
           if (minMemberNumber == null) {
               minMemberNumber = number;
               minMember = filteredMember;
               continue;
           }
           if (minMemberNumber.compareTo(number) > 0) {
               minMemberNumber = number;
               minMember = filteredMember;
           }
        }
        return minMember;
    }

    /**
     * 合并的同时排序
     *
     * @param members
     * @param specialMemberMap
     * @param number
     * @param dataSetId
     * @return
     */
    private List<Member> mergeMembers(List<Member> members, Map<String, List<String>> specialMemberMap, String number, Long dataSetId) {
        // Expands the scheme members of one dimension into a sorted list of cache members, then
        // removes excluded ranges, accounts outside the dataset, members without read permission,
        // members not in the special list, and members whose ancestor was already taken. The
        // result keeps the sort order of getMemberSort.
        List<Member> memberList = new ArrayList<>(16);
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
        Long bizModelId = getBizModelId();
        Long viewIdByDim = modelCacheHelper.getViewByBusModelAndDimNumber(bizModelId, number);
        Long modelId = getModelId();
        Set<Long> permIds = DimMembPermHelper.getReadPermMembIds(number, modelId, bizModelId, viewIdByDim, Boolean.TRUE);
        List<String> specMemberList = null;
        if (specialMemberMap != null) {
            specMemberList = specialMemberMap.get(number);
        }
        Set<Long> excludeIds = new HashSet<>(16);
        List<kd.epm.eb.common.cache.impl.Member> memberCache = new ArrayList<>(16);
        for(Member e:members){
            boolean isExclude = e.isExclude();
            // Members marked as exclusions contribute the ids of their range to excludeIds; their
            // range is still added to memberCache below and removed again by the removeIf that
            // follows.
            if(isExclude){//如果是排除
                List<kd.epm.eb.common.cache.impl.Member>  excludeMemberList= modelCacheHelper.getMember(number, viewIdByDim,e.getNumber(), e.getRange());
                if(CollectionUtils.isNotEmpty(excludeMemberList)){
                    excludeIds.addAll(excludeMemberList.stream().map(kd.epm.eb.common.cache.impl.Member::getId).collect(Collectors.toSet()));
                }
            }
            memberCache.addAll(modelCacheHelper.getMemberSort(number,viewIdByDim,e.getNumber(), e.getRange()));
        }
        //去排除成员
        memberCache.removeIf(member -> excludeIds.contains(member.getId()));

        // Accounts are further limited to those tied to the current dataset.
        if (SysDimensionEnum.Account.getNumber().equals(number)) {
            //根据数据集过滤
            this.filterByDataSet(memberCache, dataSetId);
        }


        //去除无权限、非指定以及上级已在范围内的成员
        Set<String> parentNumbers =new HashSet<>(16);
        for (kd.epm.eb.common.cache.impl.Member member : memberCache) {
            if (permIds != null && !permIds.contains(member.getId())
                    || specMemberList != null && !specMemberList.contains(member.getNumber())
                    || isParentInRange(parentNumbers,member.getLongNumber(),"!")) {
                continue;
            }
            memberList.add(Member.loadFormCache(member,false));
        }


        return memberList;
    }


    /**
     * Checks whether curLongNumber or one of its prefixes (cut at splitSign) is already in the
     * set; if none is, the number is added and false is returned. Example with "!": for A!B!C it
     * checks A!B!C, A!B, then A. Only members seen earlier count, so a child met before its parent
     * is kept.
     */
    public boolean isParentInRange(Set<String> parentLongNumbers, String curLongNumber, String splitSign) {
        String pLongNumber = curLongNumber;
        int lastIndexOf = curLongNumber.length();
        boolean parentInRange =false;
        while (lastIndexOf != -1) {
            pLongNumber = pLongNumber.substring(0, lastIndexOf);
            if (parentLongNumbers.contains(pLongNumber)) {
                parentInRange =true;
                break;
            }
            lastIndexOf = pLongNumber.lastIndexOf(splitSign);
        }
        if(!parentInRange){
            parentLongNumbers.add(curLongNumber);

        }
        return parentInRange;
    }


    /**
     * Keeps only accounts whose id appears in the Account member tree rows for this model and
     * dataset. The list is rebuilt in place, keeping order; no matching rows leave it empty.
     */
    private void filterByDataSet(List<kd.epm.eb.common.cache.impl.Member> memberCache, Long dataSetId) {
        QFilter qFilter1 = new QFilter("model", "=", getModelId());
        QFilter qFilter = new QFilter("dataset", "=", dataSetId);
        DynamicObjectCollection members = QueryServiceHelper.query(SysDimensionEnum.Account.getMemberTreemodel(), "id", new QFilter[]{qFilter, qFilter1});
        if (members.size() == 0) {
            memberCache.clear();
        }
        Set<Long> memberIds = members.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
        //得到一个新的链表
        List<kd.epm.eb.common.cache.impl.Member> tmp = new ArrayList<>(memberCache);
        //清空
        memberCache.clear();
        for (kd.epm.eb.common.cache.impl.Member member : tmp) {
            Long id = member.getId();
            if (memberIds.contains(id)) {
                memberCache.add(member);
            }
        }
    }

    /**
     * Turns on the accumulated range for the period column and sets its start and end. The
     * smallest period cached by setDefaultValue is read and removed, its detail members are
     * scanned for the largest number, and the start is that number with its last two characters
     * replaced by 01. Example: largest FY2024.M12 gives start FY2024.M01. The page cache flags
     * needTotal and needTotal_change and the two member ids feed getTotalShowName and the next
     * search.
     */
    private void setDefaultBudgetValue(Dimension dimension, FilterInfo filterInfo, Map<String, List<MemberCondition>> dimRanges) {
        String number = dimension.getNumber();
        setValue(filterInfo, "amountrange", true);
        dimRanges.put("amountrange", Collections.singletonList(new MemberCondition(1L)));

        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
        String minPeriodMemberJson = getPageCache().get("minPeriodMember");
        getPageCache().remove("minPeriodMember");
        // Relies on setDefaultValue having cached the member earlier in the same request; the
        // cache entry is consumed here.
        Member minPeriodMember = (Member) SerializationUtils.deSerializeFromBase64(minPeriodMemberJson);
        List<kd.epm.eb.common.cache.impl.Member> members = modelCacheHelper.getMemberSort(number, dimension.getViewId(), minPeriodMember.getNumber(), RangeEnum.ALL_DETAIL.getIndex());
        kd.epm.eb.common.cache.impl.Member maxMember = getMaxMember(members);
        if (maxMember == null) {
            throw new KDBizException(ResManager.loadKDString("无法获取最上层成员。", "ExecuteAnalyseReportPlugin_6", "epm-eb-formplugin", new Object[0]));
        }
        //根据最上层期间成员，获得最小期间成员
        String maxMemberNumber = maxMember.getNumber();
        String minMemberNumber = maxMemberNumber.substring(0, maxMemberNumber.length() - 2) + "01";
        kd.epm.eb.common.cache.impl.Member minMember = modelCacheHelper.getMember(number, dimension.getViewId(), minMemberNumber);
        if (minMember == null) {
            throw new KDBizException(ResManager.loadResFormat("获取期间成员%1失败，请检查。", "ExecuteAnalyseReportPlugin_25", "epm-eb-formplugin", new Object[]{minMemberNumber}));
        }
        setValue(filterInfo, "range_pre", minMember.getId());
        setValue(filterInfo, "range_after", maxMember.getId());
        dimRanges.put("range_pre", Collections.singletonList(new MemberCondition(minMember.getId())));
        dimRanges.put("range_after", Collections.singletonList(new MemberCondition(maxMember.getId())));
        getPageCache().put("needTotal", "true");
        getPageCache().put("needTotal_change", "true");
        getPageCache().put("range_pre_member", String.valueOf(minMember.getId()));
        getPageCache().put("range_after_member", String.valueOf(maxMember.getId()));

    }

    /**
     * Returns the member with the largest number by string comparison; on ties the later member
     * wins because of the <= test; null for an empty list.
     */
    private kd.epm.eb.common.cache.impl.Member getMaxMember(List<kd.epm.eb.common.cache.impl.Member> members) {
        kd.epm.eb.common.cache.impl.Member retMember = null;
        for (kd.epm.eb.common.cache.impl.Member member : members) {
            if (retMember == null) {
                retMember = member;
                continue;
            }
            String number = retMember.getNumber();
            if (number.compareTo(member.getNumber()) <= 0) {
                retMember = member;
            }
        }
        return retMember;

    }


    /**
     * Rebuilds the query panel's runtime field controls from the panel metadata and attaches them
     * to the view, so the dynamically registered fields can be bound before data is shown.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Container container = (Container) getControl("querypanel");
        FlexPanelAp flexPanelAp = executeAnalyseUtil.getFlexPanelAp(null, getSchemeDimension());
        List<Control> fieldEdits = ((Container) flexPanelAp.buildRuntimeControl()).getItems();
        for (Control fieldEdit : fieldEdits) {
            fieldEdit.setView(this.getView());
            container.getItems().add(fieldEdit);
        }
    }

    /**
     * Before any platform operation, check() cancels it when the scheme was deleted, sharing was
     * withdrawn or control dimensions changed. A Reset is also cancelled and handled here: each
     * panel field is cleared except fields of dimensions fixed by the show setting's
     * hidden-dimension map, which keep their configured member.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (check(null)) {
            args.setCancel(true);
            return;
        }
        Object source = args.getSource();
        if (source instanceof Reset) {
            args.setCancel(true);
            Set<String> allF7Keys = getAllF7Keys();
            Map<String, String> hideDimToMemNumMap = getShowSetting().getHideDimToMemNumMap();
            Map<String, String> panelKeyMapping = getDynamicKeyMapping().getPanelKeyMapping();
            for (String f7Key : allF7Keys) {
                if (hideDimToMemNumMap == null || !hideDimToMemNumMap.containsKey(panelKeyMapping.get(f7Key))) {
                    this.getModel().setValue(f7Key, null);
                    getView().updateView(f7Key);
                }
            }
            getPageCache().remove("isReset");

        }
    }

    /**
     * Wires all event handlers for the dynamic controls. Range text fields open the range F7 on
     * click; base data fields, including range_pre and range_after, use the F7 select hook. The
     * grid's runtime columns are rebuilt from metadata here, and a cell click listener drives
     * drill-through, expand/collapse and inline load more.
     */
    @Override
    public void registerListener(EventObject e) {
        ReportFilter reportFilter = getControl("reportfilterap");
        reportFilter.addSearchListener(this::search);
        reportFilter.addClickListener(this);
        // A fresh set is returned, so adding the two period range keys does not change the
        // mapping.
        Set<String> allF7Keys = getAllF7Keys();
        allF7Keys.add("range_pre");
        allF7Keys.add("range_after");
        for (String f7Key : allF7Keys) {
            Control control = getControl(f7Key);
            if (control instanceof TextEdit) {
                this.addClickListeners(new String[]{f7Key});
            } else {
                if (control instanceof BasedataEdit) {
                    this.addF7SelectListener(this::beforeF7Select, new String[]{f7Key});
                }
            }
        }
        addItemClickListeners(new String[]{"toolbarap"});

        EntryGrid entryGrid = (EntryGrid) getView().getControl("entryentity1");
        // On a reset request, sets isReset so afterSetModelValue reloads the current path after
        // the filter scheme is reapplied.
        if (isFilterSchemeLoadOp()) {
            getPageCache().put("isReset", "true");

        }
        // Passing a null mapping builds the grid controls without rewriting the cached column
        // keys.
        EntryAp dynamicEntryAp = getEntryAp(getModelId(), null, getSchemeDimension(), getSchemeColSettings(null));
        List<Control> fieldEdits = ((Container) dynamicEntryAp.buildRuntimeControl()).getItems();
        for (Control fieldEdit : fieldEdits) {
            fieldEdit.setView(this.getView());
            entryGrid.getItems().add(fieldEdit);
            // Nested field groups also need the view on their children, otherwise their cells
            // cannot reach the model.
            if (fieldEdit instanceof Container) {
                Container container = (Container) fieldEdit;
                List<Control> items = container.getItems();
                for (Control item : items) {
                    item.setView(this.getView());
                }
            }
        }
        entryGrid.addCellClickListener(new CellClickListener() {
            public void cellClick(CellClickEvent cellClickEvent) {
                String fieldKey = cellClickEvent.getFieldKey();
                // Field "0" and clicks with several selected rows or on the header row (-1) are
                // ignored.
                if ("0".equals(fieldKey)) {
                    return;
                }
                EntryGrid control = (EntryGrid) getView().getControl("entryentity1");
                int[] selectRows = control.getSelectRows();
                if (selectRows != null && selectRows.length > 1) {
                    return;
                }
                int rowIndex = cellClickEvent.getRow();
                if (rowIndex == -1) {
                    return;
                }
                //去掉 _text 后缀，得到对应的控件标识
                String controlKey = fieldKey.replace("_text", "");
                Map<String, String> colKeyMap = getCurColKeyMap();
                List<String> rowDimControlKeys = AnalyseBudgetQueryService.getInstance().getRowDimControlKeys(getRowDimKeys(), colKeyMap);
                // Clicks on data columns open the drill-through page for clickable column types.
                // The column member is cut out of the control key: entryentity_fy2024_m01_budget
                // with column key budget leaves fy2024_m01, which is then looked up in the column
                // map.
                if (!rowDimControlKeys.contains(controlKey)) {
                    String colKey = colKeyMap.get(controlKey);
                    if (StringUtils.isNotEmpty(colKey)) {
                        AnalysePreColType preColType = AnalysePreColType.getColByNumber(colKey);
                        String colMember = controlKey.replace("entryentity_", "");
                        colMember = colMember.replace("_" + colKey, "");
                        if (preColType != null && ExecAnalyseConstant.canClickRows.contains(preColType)) {
                            openQueryAnalysePage(colKeyMap.get(colMember), true);
                        }
                    }
                } else {
                    //若启用了行内分页加载且点击的是伪行，则加载更多数据，否则执行+/-逻辑
                    if (isInlineLoadMoreEnabled()) {
                        DynamicObject rowEntity = getModel().getEntryRowEntity("entryentity1", rowIndex);
                        // 检查第一个维度列是否为伪行
                        String firstCtrlKey = CollectionUtils.isEmpty(rowDimControlKeys) ? null : rowDimControlKeys.get(0);
                        // With inline load more on, a click on a pseudo row continues loading its
                        // branch instead of expanding or collapsing.
                        if (isLoadMoreRow(rowEntity, firstCtrlKey)) {
                            String parentPath = getPseudoRowParentPath(rowIndex, rowDimControlKeys, getRowDimKeys());
                            loadMoreRowsByParent(parentPath, rowIndex);
                            return;
                        }
                    }
                    // The path panel is updated for normal clicks, so the final flag is true.
                    expandOrShrinkRow(rowDimControlKeys, controlKey, rowIndex, true);
                }
            }

            public void cellDoubleClick(CellClickEvent cellClickEvent) {
            }
        });
    }

    /**
     * Expands or collapses the clicked dimension cell. The leading + or - of the cell text decides
     * the action; the query is narrowed to the row's members with the clicked member plus its
     * direct children when expanding, and initRows then reloads that branch under the clicked row.
     */
    private void expandOrShrinkRow(List<String> rowDimControlKeys, String controlKey, int rowIndex, boolean updatePath) {
        cellClickRow = rowIndex;
        DynamicObject entryRowEntity = getModel().getEntryRowEntity("entryentity1", rowIndex);
        String showName = entryRowEntity.getString(controlKey + "_text").trim();
        int type = getExpandOrShrinkType(showName);//是加号还是减号，是要收起还是展开
        AnalyseQueryParameter queryParameter = new AnalyseQueryParameter(getModelId(), getDataSetId(), (Set<String>) getCache("amountPeriods", HashSet.class, () -> new HashSet<>(16)), (Map<String, String>) getCache("maxMonthMap", HashMap.class, () -> new HashMap<>(16)), getRowDimKeys(), getPageIndex(), isShowEmpty());
        List<String> rowDimKeys = getRowDimKeys();
        IModelCacheHelper modelCacheHelper = queryParameter.getModelCacheHelper();
        // The first member list ignores leaf status so the path panel can be updated even for leaf
        // members; the second call below returns an empty list for a leaf, which ends the method.
        List<String> memberList = getRowMemberList(rowDimControlKeys, modelCacheHelper, rowDimKeys, controlKey, rowIndex, false);
        Map<String, List<String>> curQueryParam = (Map<String, List<String>>) getCache("curQueryParam", HashMap.class, () -> new HashMap<>(16));
        int dimIndex = rowDimControlKeys.indexOf(controlKey);
        String dimKey = rowDimKeys.get(dimIndex);
        Long viewId = modelCacheHelper.getViewByBusModelAndDimNumber(getBizModelId(), dimKey);
        List<PathItem> pathItems = getPathItems();

        // Whether the click continues drilling in the same dimension as the last path step; this
        // decides between inserting under the clicked row and rebuilding from a fresh page.
        boolean isSameDim = isSameDim(pathItems, dimKey);//判断是否展开的是同一个维度

        // The path panel changes only when requested, when there is something to expand or
        // collapse or the dimension is the same, and when the row supplied a member for the
        // clicked dimension.
        if (updatePath && (isSameDim || type != 0) && memberList.size() > dimIndex) {
            kd.epm.eb.common.cache.impl.Member member = modelCacheHelper.getMember(dimKey, viewId, memberList.get(dimIndex));
            updatePathPanel_new(member, dimKey, memberList, controlKey);
        }
        memberList = getRowMemberList(rowDimControlKeys, modelCacheHelper, rowDimKeys, controlKey, rowIndex, true);
        if (memberList.size() == 0) {
            return;
        }
        if (type == 0) {
            return;
        }

        boolean isExpand = 1 == type;
        LoadRowParameter loadRowParameter = new LoadRowParameter(null, memberList, dimIndex);
        loadRowParameter.setExpand(isExpand);
        loadRowParameter.setSameDim(isSameDim);
        replaceQueryParam(curQueryParam, modelCacheHelper, rowDimKeys, memberList, loadRowParameter, dimIndex);
        putCache("curQueryParam", curQueryParam);
        queryParameter.setQueryParam(curQueryParam);
        // For a period row dimension, each queried period is mapped to its largest detail period
        // so period values can be computed to the end of that period.
        if (isExpand && rowDimKeys.contains(SysDimensionEnum.BudgetPeriod.getNumber())) {
            Map<String, String> maxMonthMap = queryParameter.getMaxMonthMap();
            if (maxMonthMap == null) {
                maxMonthMap = new HashMap<>(16);
                queryParameter.setMaxMonthMap(maxMonthMap);
            }
            List<String> bPeriods = curQueryParam.get(SysDimensionEnum.BudgetPeriod.getNumber());
            for (String bPeriod : bPeriods) {
                maxMonthMap.put(bPeriod, this.getMinOrMaxPeriodNumber(bPeriod, modelCacheHelper, false));
            }
        }
        // Same-dimension drilling keeps paging state and indents new rows from the clicked row's
        // level; switching dimension clears paging and removes stale pseudo rows first.
        if (isSameDim) {
            //展开同一个维度时，记录当前行的层级作为基准层级
            this.baseLevel = Convert.toInt(entryRowEntity.getString("spec_level_count"), 0);
        } else {
            this.clearPageRowCache();
        }
        // 展开的不是同一个维度时，移除可能存在的"加载更多"伪行
        if (!isSameDim) {
            removeLoadMoreRowIfExists();
        }
        this.initRows(queryParameter, loadRowParameter);
        // Remembers the dimension being drilled so isSameDim can compare against it while the path
        // holds only the default item.
        if (isExpand && isSameDim) {
            this.putCache("preExpandDim", dimKey);
        }

    }

    /**
     * 清理展开相关的缓存。
     */
    private void removeExpandOptimizationCaches() {
        // Drops the expand bookkeeping used to insert rows under a focus row, so the next load
        // starts without a focus row, load-more position or expand tree.
        this.removeCache("preExpandDim");
        this.removeCache("expandRows");
        this.removeCache("insertMaxLimitRow");
        this.removeCache("expandMember");
        this.removeCache("expandFocusRow");
    }

    /**
     * Decides whether dimKey is the dimension already being drilled. With no path items or no key
     * the answer is false; with only the default path item it compares with the cached
     * preExpandDim and returns true when none is cached; otherwise it compares with the last path
     * item's dimension.
     */
    private boolean isSameDim(List<PathItem> pathItems, String dimKey) {
        if (pathItems.size() != 0 && !StringUtils.isEmpty(dimKey)) {
            String _dimKey;
            if (pathItems.size() == 1) {
                _dimKey = (String) this.getCache("preExpandDim", String.class);
                if (StringUtils.isEmpty(_dimKey)) {
                    return true;
                }
            } else {
                PathItem pathItem = pathItems.get(pathItems.size() - 1);
                _dimKey = pathItem.getDimKey();
            }

            return dimKey.equals(_dimKey);
        } else {
            return false;
        }
    }

    /**
     * Narrows the query to one row: each row dimension gets the row's member, and the drilled
     * dimension also gets the member's readable direct children when expanding. Example:
     * dimensions [Entity, Account], members [E1, A1], drilled index 1 gives Entity [E1] and
     * Account [A1 plus its children]. The map passed in is overwritten key by key.
     */
    private void replaceQueryParam(Map<String, List<String>> curQueryParam, IModelCacheHelper modelCacheHelper, List<String> rowDimKeys, List<String> memberList, LoadRowParameter loadRowParameter, int dimIndex) {
        for (int i = 0; i < rowDimKeys.size(); ++i) {
            String rowDimKey = (String) rowDimKeys.get(i);
            List<String> tmp = new ArrayList(16);
            String member = (String) memberList.get(i);
            tmp.add(member);
            if (dimIndex == i && loadRowParameter.getExpand()) {
                tmp.addAll(this.getDirectSortMember(modelCacheHelper, rowDimKey, member));
            }

            curQueryParam.put(rowDimKey, tmp);
        }

    }

    /**
     * Maps the cell text prefix to 1 for +, -1 for -, and 0 when there is neither.
     */
    private int getExpandOrShrinkType(String showName) {
        int type = 0;
        if (showName.startsWith("+")) {
            type = 1;
        } else if (showName.startsWith("-")) {
            type = -1;
        }
        return type;
    }

    /**
     * Reads the row's member number for each row dimension. An empty cell on any dimension returns
     * an empty list, as does a leaf in the clicked column when checkLeaf is set. Members missing
     * from the cache are skipped, so the list can be shorter than the dimension count.
     */
    private List<String> getRowMemberList(List<String> rowDimControlKeys, IModelCacheHelper modelCacheHelper, List<String> rowDimKeys, String controlKey, int rowIndex, boolean checkLeaf) {
        List<String> memberList = new ArrayList(16);
        Map<String, Long> viewMap = modelCacheHelper.getViewsByBusModel(getBizModelId());

        for (int i = 0; i < rowDimControlKeys.size(); ++i) {
            String rowDimControlKey = (String) rowDimControlKeys.get(i);
            Object value = this.getModel().getValue(rowDimControlKey, rowIndex);
            if (value == null || StringUtils.isEmpty(value.toString())) {
                return new ArrayList(16);
            }

            String dimKey = (String) rowDimKeys.get(i);
            kd.epm.eb.common.cache.impl.Member member = modelCacheHelper.getMember(dimKey, (Long) viewMap.get(dimKey), ConvertUtils.toLong(value));
            if (member != null) {

                if (controlKey.equals(rowDimControlKey) && checkLeaf && member.isLeaf()) {
                    return new ArrayList(16);
                }

                memberList.add(member.getNumber());
            }
        }

        return memberList;
    }

    /**
     * Panel text fields open the member range F7; labels whose key ends in _path navigate the
     * drill path.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String controlKey = ((Control) evt.getSource()).getKey();
        if (controlKey.startsWith("panel_")) {
            this.memberF7Select(controlKey);
        } else if (controlKey.endsWith("_path")) {
            this.pathItemClick(controlKey);
        }

    }

    /**
     * Navigates to a path label. The default label reloads the initial query from scratch. Any
     * other label cuts the path after it, reloads the data of its parent step (or the step itself
     * when it has no parent) and then expands down to the clicked member.
     */
    private void pathItemClick(String pathKey) {
        this.clearPageRowCache();
        AnalyseQueryParameter queryParameter = new AnalyseQueryParameter(this.getModelId(), this.getDataSetId(), (Set<String>) this.getCache("amountPeriods", HashSet.class, () -> new HashSet<>(16)), (Map<String, String>) this.getCache("maxMonthMap", HashMap.class, () -> new HashMap<>(16)), this.getRowDimKeys(), this.getPageIndex(), this.isShowEmpty());
        // The default label resets the expand caches and uses initQueryParam, so the grid returns
        // to the state right after search.
        if (executeAnalyseUtil.isDefaultPathItem(pathKey)) {
            HashMap<String, List<String>> params = (HashMap<String, List<String>>) this.getCache("initQueryParam", HashMap.class, () -> new HashMap<>(16));
            queryParameter.setQueryParam(params);
            LoadRowParameter loadRowParameter = new LoadRowParameter();
            this.removeExpandOptimizationCaches();
            this.initRows(queryParameter, loadRowParameter);
            this.putCache("curQueryParam", params);
            this.updateDefaultPathPanel();
        } else {
            List<PathItem> pathItems = this.getPathItems();
            int index = executeAnalyseUtil.getPathItemIndex(pathKey, pathItems);
            if (pathItems.size() > index + 1) {
                // Labels after the clicked one are dropped before the panel is redrawn.
                pathItems.subList(index + 1, pathItems.size()).clear();
            }

            this.refreshPathPanel(pathItems);
            PathItem pathItem = (PathItem) pathItems.get(index);
            this.clickPathItem(queryParameter, pathItem.getParentPath() != null ? pathItem.getParentPath() : pathItem);
            this.cachePathItems(pathItems);
            this.expandToSpecMember(pathItem);
        }
    }

    /**
     * 展开到路径中的指定成员
     *
     * @param pathItem 路径项
     */
    private void expandToSpecMember(PathItem pathItem) {
        // Re-expands the rows between the path step's parent member and its own member after the
        // parent's branch was reloaded. The member's long number minus the parent's gives the
        // steps; each step's row is found under the previous member and expanded without touching
        // the path. Example: parent A!B and member A!B!C!D give the steps C then D.
        if (pathItem.getParentPath() == null) {
            //  根节点，无需展开
            return;
        }

        String dimKey = pathItem.getDimKey();
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
        kd.epm.eb.common.cache.impl.Dimension dimension = modelCacheHelper.getDimension(dimKey);
        Long viewId = modelCacheHelper.getViewByBusModelAndDimNumber(getBizModelId(), dimKey);
        List<String> rowDimKeys = getRowDimKeys();
        int dimIndex = rowDimKeys.indexOf(dimKey);
        List<String> rowDimControlKeys = AnalyseBudgetQueryService.getInstance().getRowDimControlKeys(rowDimKeys, getCurColKeyMap());
        String controlKey = rowDimControlKeys.get(dimIndex);

        kd.epm.eb.common.cache.impl.Member dimensionMember = dimension.getMember(viewId, pathItem.getMember());
        List<String> members = dimensionMember == null ? new ArrayList<>(0) : Lists.newArrayList(dimensionMember.getLongNumber().split("!"));

        kd.epm.eb.common.cache.impl.Member parentMember = dimension.getMember(viewId, pathItem.getParentPath().getMember());
        List<String> parentMembers = parentMember == null ? new ArrayList<>(0) : Lists.newArrayList(parentMember.getLongNumber().split("!"));
        //  去掉父路径上已有的成员
        members.removeAll(parentMembers);

        int baseRow = 0;
        for (String member : members) {
            // With no parent member in the cache there is no row to search under, so each step is
            // skipped.
            if (parentMember == null) {
                continue;
            }
            baseRow = getRowIndex(parentMember, member, controlKey, baseRow);
            if (baseRow == -1) {
                //  没有找到
                return;
            }

            //  请求展开
            parentMember = dimension.getMember(viewId, member);
            expandOrShrinkRow(rowDimControlKeys, controlKey, baseRow, false);
        }
    }


    /**
     * 在分录中查找成员所在的行号，找不到返回 -1
     */
    private int getRowIndex(kd.epm.eb.common.cache.impl.Member parent, String member, String controlKey, int baseRow) {
        // Walks the parent's children in order against the rows below baseRow, moving one row down
        // for each child whose id matches the next row, and stops once the target child is
        // reached. Returns -1 when the grid ends first.
        List<kd.epm.eb.common.cache.impl.Member> children = parent.getChildren();
        for (kd.epm.eb.common.cache.impl.Member child : children) {
            DynamicObject entryRowEntity = getModel().getEntryRowEntity("entryentity1", baseRow + 1);
            if (entryRowEntity == null) {
                return -1;
            }

            Long memberId = ConvertUtils.toLong(entryRowEntity.getString(controlKey));
            if (memberId.equals(child.getId())) {
                baseRow++;
            }

            if ((child.getNumber().equals(member))) {
                //  找到
                break;
            }
        }

        return baseRow;
    }

    /**
     * 点击路径项，按该路径重新加载行
     */
    private void clickPathItem(AnalyseQueryParameter queryParameter, PathItem pathItem) {
        // Reloads the grid for one path step: starting from initQueryParam, the step's members
        // replace each row dimension and the drilled dimension gains its children. The grid is
        // cleared and the expand caches are reset, so the branch is drawn as a fresh root.
        String dimKey = pathItem.getDimKey();
        List<String> rowDimKeys = getRowDimKeys();
        Map<String, List<String>> queryParam = getCache("initQueryParam", HashMap.class, () -> new HashMap<>(16));
        List<String> memberList = pathItem.getMemberList();
        int dimIndex = rowDimKeys.indexOf(dimKey);
        LoadRowParameter loadRowParameter = new LoadRowParameter(null, memberList, dimIndex);
        loadRowParameter.setClearAll(true);
        loadRowParameter.setExpand(true);
        replaceQueryParam(queryParam, queryParameter.getModelCacheHelper(), rowDimKeys, memberList, loadRowParameter, dimIndex);
        queryParameter.setQueryParam(queryParam);
        if (rowDimKeys.contains(SysDimensionEnum.BudgetPeriod.getNumber())) {
            Map<String, String> maxMonthMap = queryParameter.getMaxMonthMap();
            if (maxMonthMap == null) {
                maxMonthMap = new HashMap<>(16);
                queryParameter.setMaxMonthMap(maxMonthMap);
            }
            List<String> bPeriods = queryParam.get(SysDimensionEnum.BudgetPeriod.getNumber());
            for (String bPeriod : bPeriods) {
                maxMonthMap.put(bPeriod, getMinOrMaxPeriodNumber(bPeriod, queryParameter.getModelCacheHelper(), false));
            }
        }
        putCache("curQueryParam", queryParam);
        // 重置展开优化缓存
        removeExpandOptimizationCaches();
        initRows(queryParameter, loadRowParameter);
    }

    /**
     * Opens the member range F7 for a panel text field. The current conditions are passed as the
     * preselection; property selection is offered only for row dimensions; the list is limited to
     * the scheme's view members and to special members. The closing callback uses the field key as
     * action id, which closedCallBack routes to memberRangeF7SelectCallBack.
     */
    private void memberF7Select(String f7Key) {
        DynamicKeyMapping dynamicKeyMapping = getDynamicKeyMapping();
        Map<String, String> panelKeyMapping = dynamicKeyMapping.getPanelKeyMapping();
        if (panelKeyMapping == null || panelKeyMapping.get(f7Key) == null) {
            return;
        }

        Long bizModelId = getBizModelId();
        IModelCacheHelper cacheHelper = getIModelCacheHelper();
        String dimNumber = panelKeyMapping.get(f7Key);

        RangeF7Param param = new RangeF7Param();
        param.setCloseCallBack(new CloseCallBack(this, f7Key));
        param.setBizModelId(bizModelId);
        param.setDatasetId(getDataSetId());
        param.setEnableView(false);
        param.setNeedPermCheck(true);
        param.setCon_list(getDimMemberQueryFilter(dimNumber)); // 增加条件
        param.setOpenProperty(getRowDimKeys().contains(dimNumber));

        // 加上视图中的成员过滤
        List<QFilter> filters = new ArrayList<>();
        Set<String> viewDimMembers = getViewDimMembers(dimNumber, bizModelId);
        if (viewDimMembers != null) {
            filters.add(new QFilter("number", "in", viewDimMembers));
        }
        addSpecialQFilter(filters, dimNumber);
        param.setqFilters(filters);

        Long viewId = cacheHelper.getViewByBusModelAndDimNumber(bizModelId, dimNumber);
        // Member selection here does not switch views according to the chosen member.
        param.setSwitchViewBySelMem(false); // 查询分析，成员选择不根据成员切换视图。

        CustomF7utils.openCustomF7Range(getModelId(), dimNumber, viewId, getView(), param);
    }

    /**
     * Toolbar dispatch. Every item except close passes check() first, which also opens a tip page
     * when the check fails.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        String itemKey = evt.getItemKey();
        if (check(itemKey)) {
            return;
        }

        switch (itemKey) {
            case "btn_queryanalyse": {
                openQueryAnalysePage(null, false);
                break;
            }
            case "btn_savescheme": {
                viewSchemePage();
                break;
            }
            case "btn_enjoy": {
                selectShareUsers();
                break;
            }
            case "btn_shownumber0":
            case "btn_shownumber1":
            case "btn_shownumber2": {
                String showTypeNumber = itemKey.replace("btn_shownumber", "");
                // Display type buttons rewrite the member text of existing rows first; the new
                // type is stored and the button and columns are refreshed only when that rewrite
                // ran.
                Boolean success = updateCurEntryEntityMembers(MemberShowType.getEnumByValue(showTypeNumber));
                if (success) {
                    setShowType(showTypeNumber);
                    String show = executeAnalyseUtil.getMemberShowTypeShow(showTypeNumber);
                    if (show != null) {
                        updateBtnShow("btn_shownumber", show);
                    }
                    updateGridColumns();
                }
                break;
            }
            case "btn_showemptyrow":
                if (!isShowEmpty()) {
                    doShowEmptyRow(true);
                }
                break;
            case "btn_notshowemptyrow":
                if (isShowEmpty()) {
                    doShowEmptyRow(false);
                }
                break;
            case "exportall": {
                // Full export needs rows in the grid; selected export needs at least one selected
                // row.
                if (!existQueryData()) {
                    getView().showTipNotification(ResManager.loadKDString("未查询到数据。", "ExecuteAnalyseReportPlugin_7", "epm-eb-formplugin", new Object[0]));
                    return;
                }
                openExportDataSettingPage(false);
                break;
            }
            case "exportexcel": {
                EntryGrid control = getControl("entryentity1");
                int[] selectRows = control.getSelectRows();
                if (selectRows == null || selectRows.length == 0) {
                    getView().showTipNotification(ResManager.loadKDString("请选择要导出的数据。", "ExecuteAnalyseReportPlugin_33", "epm-eb-formplugin", new Object[0]));
                    return;
                }
                openExportDataSettingPage(true);
                break;
            }
            case "btn_unit0":
            case "btn_unit2":
            case "btn_unit3":
            case "btn_unit4":
            case "btn_unit6":
            case "btn_unit8": {
                // Unit buttons rescale the rows shown, then store the unit for the page and
                // persist it as the user's default for this report.
                String unit = itemKey.replace("btn_unit", "");
                updateCurEntryEntityData(unit);
                setUnit(unit);
                saveDefaultUnit(Integer.parseInt(unit));
                break;
            }
            case "btn_loadmore": {
                List<PathItem> pathItems = getPathItems();
                if (pathItems.size() == 0) {
                    getView().showTipNotification(ResManager.loadKDString("请先查询数据。", "ExecuteAnalyseReportPlugin_27", "epm-eb-formplugin", new Object[0]));
                    return;
                }
                // Page-based load more needs a cached next start row, which initRows leaves only
                // when the row limit was reached and inline load more is off.
                String nextPageStartRow = getNextPageStartRow();
                if (StringUtils.isEmpty(nextPageStartRow)) {
                    getView().showTipNotification(ResManager.loadKDString("已加载所有成员数据。", "ExecuteAnalyseReportPlugin_26", "epm-eb-formplugin", new Object[0]));
                    return;
                }
                try {
                    loadMoreRows(pathItems);
                } catch (Exception ex) {
                    throw new KDBizException(ex.getMessage());
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * 显示空行业务处理
     */
    public void doShowEmptyRow(boolean showEmptyRow) {
        setShowEmpty(showEmptyRow);
        showEmptyRowStatusChange();
        updateBtnShow("btn_changeshowepmty", executeAnalyseUtil.getEmptyTypeShow(showEmptyRow));
        // 状态变化时重置查询优化缓存
        removeExpandOptimizationCaches();
    }

    /**
     * Opens the export settings dialog; its result comes back through the exportDataSetting
     * callback and starts doExport.
     */
    private void openExportDataSettingPage(boolean isSelExport) {
        MemberShowType showType = getShowType();
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_executeanalyse_export");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("isSelExport", isSelExport);
        formShowParameter.setCustomParam("pageShowType", showType != null ? showType.getValue() : null);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "exportDataSetting"));
        getView().showForm(formShowParameter);
    }

    /**
     * Starts the export as a background job. The parameter starts from initQueryParam with page
     * index 1 and empty rows hidden, carries the column settings, unit, member display and scheme
     * name, and for selected export also the row values currently shown. The job result comes back
     * through the analyseExportData callback.
     */
    private void doExport(boolean isSelExport, MemberShowType memberShowType) {

        DynamicObject curScheme = getCurScheme(null);
        String schemeName = curScheme.getString("name");
        ExecuteAnalyseShowSetting showSetting = getShowSetting();
        AnalyseQueryParameter queryParameter = new AnalyseQueryParameter(getModelId(), getDataSetId(),
                getCache("amountPeriods", HashSet.class, () -> new HashSet<>(16)),
                getCache("maxMonthMap", HashMap.class, () -> new HashMap<>(16)),
                getRowDimKeys(),
                1,
                false);
        preDealExportParameter(queryParameter);
        queryParameter.setQueryParam(getCache("initQueryParam", HashMap.class, () -> new HashMap<>(16)));
        AnalyseExportParameter exportParameter = new AnalyseExportParameter(queryParameter,
                getSchemeDimension(),
                getCache("periodRange", HashMap.class, () -> new HashMap<>(16)),
                memberShowType,
                UnitEnum.getUnitEnumByUnit(getUnit()),
                showSetting.getMetricScale(),
                schemeName);

        queryParameter.setColSettings(getSchemeColSettings(null));
        AnalyseBudgetQueryService instance = AnalyseBudgetQueryService.getInstance();
        AnalyseColTypeGroup analyseColTypeGroup = instance.classifyAnalyseColType(queryParameter);
        queryParameter.setAnalyseColTypeGroup(analyseColTypeGroup);
        if (isSelExport) {
            exportParameter.setSelExport(true);
            exportParameter.setSelExportData(getSelExportData(queryParameter));
        }
        exportParameter.setShowTotal(needShowTotal());
        JobFormInfo jobFormInfo = getJobFormInfo(exportParameter);
        jobFormInfo.setCloseCallBack(new CloseCallBack(this, "analyseExportData"));
        JobForm.dispatch(jobFormInfo, getView());
    }

    /**
     * Copies each selected row into an array in column-key order, skipping pseudo rows. Dimension
     * columns are prefixed with the row level when the row has display text: level 2 and member id
     * 1001 become "2_1001". Columns the grid does not have stay null.
     */
    private List<Object[]> getSelExportData(AnalyseQueryParameter queryParameter) {
        AnalyseBudgetQueryService instance = AnalyseBudgetQueryService.getInstance();
        IModelCacheHelper modelCacheHelper = queryParameter.getModelCacheHelper();
        Map<String, String> entryKeyMapping = getDynamicKeyMapping().getEntryKeyMapping();
        List<String> colKeyList = queryParameter.getColKeyList();
        DataEntityPropertyCollection properties = getModel().getEntryEntity("entryentity1").getDynamicObjectType().getProperties();
        EntryGrid entryGrid = getControl("entryentity1");
        int[] selectRows = entryGrid.getSelectRows();
        List<Object[]> selExportData = new ArrayList<>(selectRows.length);
        for (int selectRow : selectRows) {
            DynamicObject rowEntity = getModel().getEntryRowEntity("entryentity1", selectRow);
            if (isInlineLoadMoreEnabled() && isLoadMoreRow(rowEntity, colKeyList.get(0))) {
                continue;
            }
            Object[] data = new Object[colKeyList.size()];
            for (int j = 0; j < colKeyList.size(); j++) {
                String colKey = colKeyList.get(j);
                if (properties.containsKey(colKey)) {
                    String value = rowEntity.getString(colKey);
                    if (instance.isDimensionCol(entryKeyMapping.get(colKey), modelCacheHelper)) {
                        String dimMemText = rowEntity.getString(colKey + "_text");
                        if (StringUtils.isNotEmpty(dimMemText)) {
                            String pre = rowEntity.getString("spec_level_count");
                            value = pre + "_" + value;
                        }
                    }
                    if (StringUtils.isNotEmpty(value)) {
                        data[j] = value;
                    }
                }
            }
            selExportData.add(data);
        }
        return selExportData;
    }

    /**
     * Builds a realtime job running ExecAnalyseExportTask as the current user in the current
     * language, stoppable, with failure notification; the job may run 30 minutes (1000*60*30 ms)
     * and the progress form waits 20000 ms.
     */
    private JobFormInfo getJobFormInfo(AnalyseExportParameter exportParameter) {
        JobInfo jobInfo = new JobInfo();
        jobInfo.setRunByLang(Lang.get());
        String name = ResManager.loadResFormat("报表%1导出数据", "ExecuteAnalyseReportPlugin_32", "epm-eb-formplugin", new Object[]{exportParameter.getSchemeName()});
        jobInfo.setName(name);
        jobInfo.setTaskClassname("kd.epm.eb.formplugin.executeanalyse.ExecAnalyseExportTask");
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setCanStop(true);
        jobInfo.setCaption(name);
        jobInfo.setFailNotify(true);
        jobInfo.setTimeout(1000 * 60 * 30);
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setRunByUserId(UserUtils.getUserId());
        jobInfo.setAppId(getView().getFormShowParameter().getServiceAppId());
        jobInfo.setParams(exportParameter.toMapValues());
        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.setJobInfo(jobInfo);
        jobFormInfo.setTimeout(20000);
        jobFormInfo.setParentPageId(getView().getFormShowParameter().getPageId());
        jobFormInfo.setRootPageId(getView().getFormShowParameter().getRootPageId());
        return jobFormInfo;
    }

    /**
     * 显示空行状态改变
     */
    private void showEmptyRowStatusChange() {
        // Reruns the query after the empty-row switch. It starts from baseQueryParam, the ranges
        // saved by search before trimming; if no search has happened yet it does nothing. The
        // trimmed ranges become both the initial and current query, and the path panel is reset.
        clearPageRowCache();
        Map<String, List<String>> queryParam = getCache("baseQueryParam", HashMap.class, () -> new HashMap<>(16));
        if (queryParam.size() == 0) {
            return;
        }
        long dataSetId = getDataSetId();
        AnalyseQueryParameter queryParameter = new AnalyseQueryParameter(getModelId(), dataSetId, getCache("amountPeriods", HashSet.class,
                () -> new HashSet<>(16)), getCache("maxMonthMap", HashMap.class, () -> new HashMap<>(16)),
                getRowDimKeys(), getPageIndex(), isShowEmpty());
        List<Dataset> datasets = Collections.singletonList(Dataset.of(DatasetServiceHelper.loadDatasets(dataSetId)));
        updateRowDims(queryParam, queryParameter, datasets);
        putCache("initQueryParam", queryParam);
        putCache("curQueryParam", queryParam);
        initRows(queryParameter, new LoadRowParameter());
        updateDefaultPathPanel();
    }

    /**
     * Loads the next page of rows for page-based paging (inline load more off). It reuses
     * curQueryParam, takes the drilled dimension and members from the last path step (or
     * preExpandDim when only the default step exists), substitutes the member being expanded for
     * same-dimension drilling, and appends rows without clearing the grid.
     */
    private void loadMoreRows(List<PathItem> pathItems) {
        List<String> rowDimKeys = getRowDimKeys();
        AnalyseQueryParameter queryParameter = new AnalyseQueryParameter(getModelId(), getDataSetId(), getCache("amountPeriods", HashSet.class,
                () -> new HashSet<>(16)), getCache("maxMonthMap", HashMap.class, () -> new HashMap<>(16)),
                rowDimKeys, getPageIndex(), isShowEmpty());

        Map<String, List<String>> curQueryParam = getCache("curQueryParam", HashMap.class, () -> new HashMap<>(16));
        queryParameter.setQueryParam(curQueryParam);
        List<String> memberList = null;
        int dimIndex = 0;
        String dimKey;
        if (rowDimKeys.contains(SysDimensionEnum.BudgetPeriod.getNumber())) {
            Map<String, String> maxMonthMap = queryParameter.getMaxMonthMap();
            if (maxMonthMap == null) {
                maxMonthMap = new HashMap<>(16);
                queryParameter.setMaxMonthMap(maxMonthMap);
            }
            List<String> bPeriods = curQueryParam.get(SysDimensionEnum.BudgetPeriod.getNumber());
            for (String bPeriod : bPeriods) {
                maxMonthMap.put(bPeriod, getMinOrMaxPeriodNumber(bPeriod, queryParameter.getModelCacheHelper(), false));
            }
        }
        if (pathItems.size() != 1) {
            PathItem pathItem = pathItems.get(pathItems.size() - 1);
            dimKey = pathItem.getDimKey();
            memberList = pathItem.getMemberList();
            dimIndex = rowDimKeys.indexOf(dimKey);
        } else {
            dimKey = getCache("preExpandDim", String.class);
        }

        boolean sameDim = isSameDim(pathItems, dimKey);
        if (sameDim && memberList != null) {
            // 同维度时，使用上一次正在展开的成员
            String expandMember = getCache("expandMember", String.class);
            if (StringUtils.isNotEmpty(expandMember)) {
                memberList.set(dimIndex, expandMember);
            }
        }
        LoadRowParameter loadRowParameter = new LoadRowParameter(null, memberList, dimIndex);
        // 加载更多时不清除已有行，都需要追加
        loadRowParameter.setClearAll(false);
        loadRowParameter.setSameDim(sameDim);
        loadRowParameter.setLoadMore(true);
        initRows(queryParameter, loadRowParameter);
    }

    /**
     * True when the grid holds at least one row.
     */
    private boolean existQueryData() {
        int rowCount = getModel().getEntryRowCount("entryentity1");
        return rowCount == 0 ? false : true;
    }

    /**
     * Reads the per-load row limit from the global parameter's field default, with 1000 as the
     * supplied default. A null result or any error yields -1, which disables both paging limits
     * and inline load more. The value is cached on the instance.
     */
    private int getExecAnalyseLimitCount() {
        if (execAnalyseLimitCount == null) {
            try {
                execAnalyseLimitCount = (Integer) CommonUtils.getMetaDataFieldDefaultValue("eb_global_param", "exeanalyselimitsize", () -> 1000);
                if (execAnalyseLimitCount == null) {
                    execAnalyseLimitCount = -1;
                }
            } catch (Exception e) {
                log.warn(e);
                execAnalyseLimitCount = -1;
            }
        }
        return execAnalyseLimitCount;
    }

    /**
     * Inline load more is on when the limit is a positive number.
     */
    private boolean isInlineLoadMoreEnabled() {
        return getExecAnalyseLimitCount() > 0;
    }


    /**
     * Inserts one "load more" pseudo row after the last collected row of each branch cut off by
     * the limit. Entries are processed by descending row index; an index outside newEntryRows (for
     * example -1 when no row was collected before the cut) is skipped. Each pseudo row takes the
     * parent path's members for the leading dimensions, copies the remaining dimension values and
     * the level from the row above, and shows the localised load-more text with the same leading
     * spaces as that row.
     */
    private void insertLoadMoreRows(int[] newEntryRows, boolean isSameDim, String expandKey) {
        if (pendingLoadMoreEntries.isEmpty()) {
            return;
        }

        List<String> rowDimControlKeys = AnalyseBudgetQueryService.getInstance().getRowDimControlKeys(getRowDimKeys(), getCurColKeyMap());
        if (CollectionUtils.isEmpty(rowDimControlKeys)) {
            return;
        }
        String firstControlKey = rowDimControlKeys.get(0);
        String loadMoreText = ResManager.loadKDString("点击查看更多", "ExecuteAnalyseReportPlugin_loadmore", "epm-eb-formplugin", new Object[0]);

        EntryProp entryProp = (EntryProp) this.getModel().getProperty("entryentity1");
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
        Map<String, Long> viewMap = modelCacheHelper.getViewsByBusModel(this.getBizModelId());
        List<String> rowDimKeys = getRowDimKeys();

        // insert from the bottom up so earlier insertions do not shift later row indexes
        List<Map.Entry<String, Object[]>> entries = new ArrayList<>(this.pendingLoadMoreEntries.entrySet());
        entries.sort((a, b) -> {
            int idxA = (int) a.getValue()[0];
            int idxB = (int) b.getValue()[0];
            return idxB - idxA;
        });

        for (Map.Entry<String, Object[]> entry : entries) {
            String parentPath = entry.getKey();
            int lastChildIndex = (int) entry.getValue()[0];

            if (lastChildIndex < 0 || lastChildIndex >= newEntryRows.length) {
                continue;
            }
            // The stored index points into insertEntryValues, which lines up with newEntryRows, so
            // it converts to the grid row to insert after.
            int insertAfterRow = newEntryRows[lastChildIndex];

            DynamicObjectCollection insertDynamics = new DynamicObjectCollection();
            insertDynamics.add(new DynamicObject(entryProp.getDynamicCollectionItemPropertyType()));

            int[] pseudoRows = this.getModel().batchInsertEntryRow(entryProp, insertAfterRow + 1, insertDynamics);
            if (pseudoRows == null || pseudoRows.length == 0) {
                continue;
            }
            int pseudoRow = pseudoRows[0];

            DynamicObject rowEntity = this.getModel().getEntryRowEntity("entryentity1", pseudoRow);
            if (!parentPath.isEmpty()) {
                String[] pathMembers = parentPath.split("!");
                for (int mi = 0; mi < pathMembers.length && mi < rowDimControlKeys.size(); mi++) {
                    String dimKey = rowDimKeys.get(mi);
                    kd.epm.eb.common.cache.impl.Member member = modelCacheHelper.getMember(dimKey, viewMap.get(dimKey), pathMembers[mi]);
                    if (member != null) {
                        rowEntity.set(rowDimControlKeys.get(mi), member.getId());
                    }
                }
            }

            DynamicObject prevRow = this.getModel().getEntryRowEntity("entryentity1", insertAfterRow);
            // Dimensions beyond the parent path copy their value from the previous row so the
            // pseudo row sits in the same branch.
            int startCopyIdx = parentPath.isEmpty() ? 0 : parentPath.split("!").length;
            for (int ci = startCopyIdx; ci < rowDimControlKeys.size(); ci++) {
                Object prevValue = prevRow.get(rowDimControlKeys.get(ci));
                if (prevValue != null) {
                    rowEntity.set(rowDimControlKeys.get(ci), prevValue);
                }
            }
            String prevLevelStr = prevRow.getString("spec_level_count");
            if (prevLevelStr != null && !prevLevelStr.isEmpty()) {
                rowEntity.set("spec_level_count", prevLevelStr);
            }

            // keep the indentation of the previous row's text
            String prevText = prevRow.getString(firstControlKey + "_text");
            String indentPrefix = "";
            if (prevText != null) {
                int nonSpaceIdx = 0;
                while (nonSpaceIdx < prevText.length() && prevText.charAt(nonSpaceIdx) == ' ') {
                    nonSpaceIdx++;
                }
                indentPrefix = prevText.substring(0, nonSpaceIdx);
            }
            rowEntity.set(firstControlKey + "_text", indentPrefix + loadMoreText);

            // Records the pseudo row's parent path so a click can resume that branch.
            this.pseudoRowPathMap.put(pseudoRow, parentPath);
        }
    }

    /**
     * Looks up the pseudo row in pseudoRowPathMap first and falls back to rebuilding the path from
     * the row's own dimension values.
     */
    private String getPseudoRowParentPath(int rowIndex, List<String> rowDimControlKeys, List<String> rowDimKeys) {
        String pathFromMap = this.pseudoRowPathMap.get(rowIndex);
        if (pathFromMap != null) {
            return pathFromMap;
        }
        return buildParentPathFromPseudoRow(rowIndex, rowDimControlKeys, rowDimKeys);
    }

    /**
     * Joins the member numbers of every row dimension on the row with "!". Returns an empty string
     * when there are no row dimensions, a cell is empty or a member is not in the cache.
     */
    private String buildParentPathFromPseudoRow(int rowIndex, List<String> rowDimControlKeys, List<String> rowDimKeys) {
        int dimSize = rowDimKeys.size();
        if (dimSize <= 0) {
            return "";
        }

        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
        Map<String, Long> viewMap = modelCacheHelper.getViewsByBusModel(this.getBizModelId());
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < dimSize; i++) {
            String rowDimControlKey = rowDimControlKeys.get(i);
            Object value = getModel().getValue(rowDimControlKey, rowIndex);
            if (value == null || StringUtils.isEmpty(value.toString())) {
                return "";
            }
            String dimKey = rowDimKeys.get(i);
            kd.epm.eb.common.cache.impl.Member member = modelCacheHelper.getMember(dimKey, viewMap.get(dimKey), ConvertUtils.toLong(value));
            if (member == null) {
                return "";
            }
            if (sb.length() > 0) {
                sb.append("!");
            }
            sb.append(member.getNumber());
        }
        return sb.toString();
    }

    private String buildParentPathFromRow(int rowIdx, List<String> rowDimKeys) {
        if (rowDimKeys.size() <= 1) {
            return "";
        }
        List<String> rowDimControlKeys = AnalyseBudgetQueryService.getInstance().getRowDimControlKeys(rowDimKeys, getCurColKeyMap());
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
        Map<String, Long> viewMap = modelCacheHelper.getViewsByBusModel(this.getBizModelId());
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < rowDimKeys.size() - 1; i++) {
            String rowDimControlKey = rowDimControlKeys.get(i);
            Object value = this.getModel().getValue(rowDimControlKey, rowIdx);
            String memberNumber = "";
            if (value != null && StringUtils.isNotEmpty(value.toString())) {
                String dimKey = rowDimKeys.get(i);
                kd.epm.eb.common.cache.impl.Member member = modelCacheHelper.getMember(dimKey, viewMap.get(dimKey), ConvertUtils.toLong(value));
                if (member != null) {
                    memberNumber = member.getNumber();
                }
            }
            if (sb.length() > 0) {
                sb.append("!");
            }
            sb.append(memberNumber);
        }
        return sb.toString();
    }


    /**
     * Recognises a pseudo row by its first dimension text, trimmed of indentation, being the
     * localised load-more label.
     */
    private boolean isLoadMoreRow(DynamicObject row, String firstControlKey) {
        if (row == null || firstControlKey == null) {
            return false;
        }
        String textField = row.getString(firstControlKey + "_text");
        if (textField == null) {
            return false;
        }
        String loadMoreText = ResManager.loadKDString("点击查看更多", "ExecuteAnalyseReportPlugin_loadmore", "epm-eb-formplugin", new Object[0]);
        return textField.trim().equals(loadMoreText);
    }

    /**
     * Colours the load-more text of every pseudo row blue (#0070c0) so it reads like a link.
     */
    private void setLoadMoreRowsStyle() {
        List<String> rowDimControlKeys = AnalyseBudgetQueryService.getInstance()
                .getRowDimControlKeys(this.getRowDimKeys(), this.getCurColKeyMap());
        if (CollectionUtils.isEmpty(rowDimControlKeys)) {
            return;
        }
        String firstControlKey = rowDimControlKeys.get(0);
        int rowCount = this.getModel().getEntryRowCount("entryentity1");
        if (rowCount == 0) {
            return;
        }
        List<CellStyle> cellStyles = new ArrayList<>();
        for (int i = 0; i < rowCount; i++) {
            DynamicObject row = this.getModel().getEntryRowEntity("entryentity1", i);
            if (this.isLoadMoreRow(row, firstControlKey)) {
                CellStyle cellStyle = new CellStyle();
                cellStyle.setForeColor("#0070c0");
                cellStyle.setRow(i);
                cellStyle.setFieldKey(firstControlKey + "_text");
                cellStyles.add(cellStyle);
            }
        }
        if (!cellStyles.isEmpty()) {
            EntryGrid entryGrid = this.getControl("entryentity1");
            entryGrid.setCellStyle(cellStyles);
        }
    }

    /**
     * Joins the first dimSize entries of curRange with "!". Example: [E1, A1, P1] with dimSize 2
     * gives E1!A1; dimSize 0 gives an empty string.
     */
    private String buildParentPath(String[] curRange, int dimSize) {
        if (dimSize == 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < dimSize; i++) {
            if (sb.length() > 0) {
                sb.append("!");
            }
            sb.append(curRange[i]);
        }
        return sb.toString();
    }

    /**
     * Continues a branch cut off by the row limit. The cached loadMoreParentMap supplies the first
     * member not yet shown and the expand key of the load that cut it; together with the parent
     * path this becomes the next start row. The pseudo row is removed and new rows are inserted in
     * its place using the query parameter cached for that path.
     */
    private void loadMoreRowsByParent(String parentPath, int pseudoRowIdx) {
        List<String> rowDimKeys = getRowDimKeys();
        if (CollectionUtils.isEmpty(rowDimKeys)) {
            return;
        }

        Map<String, String[]> loadMoreNextStartMap =
                getBase64Cache("loadMoreParentMap", () -> new LinkedHashMap<>(0));
        String[] mapValue = loadMoreNextStartMap.get(parentPath == null ? "" : parentPath);
        // Without a cached continuation for the path there is nothing to load.
        if (mapValue == null || mapValue.length < 2 || StringUtils.isEmpty(mapValue[0])) {
            return;
        }
        String nextStartMember = mapValue[0];
        String expandKeyFromMap = mapValue[1];

        String nextPageStartRow;
        if (StringUtils.isEmpty(parentPath)) {
            nextPageStartRow = nextStartMember;
        } else {
            nextPageStartRow = parentPath + "!" + nextStartMember;
        }

        cacheNextPageStartRow(nextPageStartRow);

        List<String> rowDimControlKeysForLM =
                AnalyseBudgetQueryService.getInstance().getRowDimControlKeys(getRowDimKeys(), getCurColKeyMap());
        String firstCtrlKeyForLM = CollectionUtils.isEmpty(rowDimControlKeysForLM) ? null : rowDimControlKeysForLM.get(0);
        // the base level is the level of the nearest row above the pseudo row that lies higher in the tree
        if (pseudoRowIdx >= 0) {
            DynamicObject pseudoRowEntity = getModel().getEntryRowEntity("entryentity1", pseudoRowIdx);
            int childLevel = Convert.toInt(pseudoRowEntity.getString("spec_level_count"), 0);
            for (int i = pseudoRowIdx - 1; i >= 0; i--) {
                DynamicObject row = getModel().getEntryRowEntity("entryentity1", i);
                int rowLevel = Convert.toInt(row.getString("spec_level_count"), 0);
                if (rowLevel < childLevel) {
                    baseLevel = rowLevel;
                    break;
                }
            }
        }
        if (pseudoRowIdx >= 0) {
            getModel().deleteEntryRow("entryentity1", pseudoRowIdx);
        }
        int pseudoRowIndex = pseudoRowIdx;
        // insertMaxLimitRow makes initRows insert right after the row before the pseudo row, where
        // the pseudo row used to be.
        if (pseudoRowIndex > 0) {
            this.putCache("insertMaxLimitRow", pseudoRowIndex - 1);
        }
        AnalyseQueryParameter queryParameter = new AnalyseQueryParameter(getModelId(), getDataSetId(),
                getCache("amountPeriods", HashSet.class, () -> new HashSet<>(16)),
                getCache("maxMonthMap", HashMap.class, () -> new HashMap<>(16)),
                rowDimKeys, getPageIndex(), isShowEmpty());
        // Uses the query parameter that collectInsertRowKey cached for this parent path when the
        // limit was hit.
        Map<String, List<String>> queryParam = getCache("curQueryParam" + parentPath, HashMap.class, () -> new HashMap<>(16));
        queryParameter.setQueryParam(queryParam);
        queryParameter.setNextPageStartRow(nextPageStartRow);

        // For the top-level branch the start member itself was already shown, so the query is told
        // to skip the start row once.
        if (StringUtils.isEmpty(parentPath)) {
            queryParameter.setSkipStartRow(true);
        }

        if (rowDimKeys.contains(SysDimensionEnum.BudgetPeriod.getNumber())) {
            Map<String, String> maxMonthMap = queryParameter.getMaxMonthMap();
            if (maxMonthMap == null) {
                maxMonthMap = new HashMap<>(16);
                queryParameter.setMaxMonthMap(maxMonthMap);
            }
            List<String> bPeriods = queryParam.get(SysDimensionEnum.BudgetPeriod.getNumber());
            if (bPeriods != null) {
                for (String bPeriod : bPeriods) {
                    maxMonthMap.put(bPeriod, getMinOrMaxPeriodNumber(bPeriod, queryParameter.getModelCacheHelper(), false));
                }
            }
        }

        List<PathItem> pathItems = this.getPathItems();
        List<String> memberList = null;
        int dimIndex = 0;
        String dimKey = null;
        if (pathItems.size() > 1) {
            PathItem pathItem = pathItems.get(pathItems.size() - 1);
            dimKey = pathItem.getDimKey();
            memberList = pathItem.getMemberList() != null ? new ArrayList<>(pathItem.getMemberList()) : null;
            dimIndex = dimKey != null ? rowDimKeys.indexOf(dimKey) : 0;
        } else {
            dimKey = getCache("preExpandDim", String.class);
        }
        // A continuation always inserts relative to the focus row, so it runs as a same-dimension
        // load.
        boolean sameDim = true;
        if (memberList != null && dimIndex >= 0 && dimIndex < memberList.size()) {
            String expandMember = getCache("expandMember", String.class);
            if (StringUtils.isNotEmpty(expandMember)) {
                memberList.set(dimIndex, expandMember);
            }
        }
        LoadRowParameter loadRowParameter = new LoadRowParameter(null, memberList, dimIndex);
        loadRowParameter.setClearAll(false);
        loadRowParameter.setSameDim(sameDim);
        loadRowParameter.setLoadMore(true);
        // Reusing the original expand key lets initRows read the data cached by that load instead
        // of querying again.
        if (expandKeyFromMap != null) {
            loadRowParameter.setExpandKey(expandKeyFromMap);
        }

        this.initRows(queryParameter, loadRowParameter);
    }

    /**
     * Deletes every pseudo row when inline load more is on. Rows are scanned from the bottom so
     * deletions do not shift the rows still to be checked.
     */
    private void removeLoadMoreRowIfExists() {
        if (!isInlineLoadMoreEnabled()) {
            return;
        }

        List<String> rowDimControlKeys = AnalyseBudgetQueryService.getInstance()
                .getRowDimControlKeys(this.getRowDimKeys(), this.getCurColKeyMap());
        String firstControlKey = CollectionUtils.isEmpty(rowDimControlKeys) ? null : rowDimControlKeys.get(0);
        int rowCount = this.getModel().getEntryRowCount("entryentity1");
        if (rowCount == 0 || firstControlKey == null) {
            return;
        }
        for (int i = rowCount - 1; i >= 0; i--) {
            DynamicObject row = this.getModel().getEntryRowEntity("entryentity1", i);
            if (isLoadMoreRow(row, firstControlKey)) {
                this.getModel().deleteEntryRow("entryentity1", i);
            }
        }
    }

    /**
     * Opens the scheme editor on a copy of the current scheme: every field except number and name
     * is copied, a copy index from getCopyIndex is appended to both, and the copy is not marked as
     * preset. The column settings, dataset and model go along as parameters, and the editor opens
     * in a new tab.
     */
    private void viewSchemePage() {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_execanalysescheme");
        DynamicObject curScheme = this.getCurScheme(null);

        DynamicObject scheme_copy = BusinessDataServiceHelper.newDynamicObject("eb_execschemeentity");

        Set<String> ignoreKeys = new HashSet<>(16);
        ignoreKeys.add("number");
        ignoreKeys.add("name");

        DynamicObjectUtils.copy(curScheme, scheme_copy, ignoreKeys);

        String number = curScheme.getString("number");
        String indexStr = executeAnalyseUtil.getCopyIndex(number, "eb_execschemeentity", getModelId());

        scheme_copy.set("number", number + indexStr);
        scheme_copy.set("name", this.scheme.getString("name") + indexStr);
        scheme_copy.set("ispreset", false);

        formShowParameter.setCustomParam("curScheme", SerializationUtils.serializeToBase64(scheme_copy));

        List<SchemeColSetting> schemeColSettings = this.getSchemeColSettings(null);
        formShowParameter.setCustomParam("schemeSettings", SerializationUtils.serializeToBase64(schemeColSettings));
        formShowParameter.setCustomParam("busModel",  this.getDataSetId());
        formShowParameter.setCustomParam("model", getModelId());
        if(NewEbAppUtil.isNewEbApp(this.getView())) {
            formShowParameter.setCustomParam("newEbForm", "true");
        }
        this.addSpecialParam(formShowParameter);
        XKMerge.setMainNewTabPage(this.getView(), formShowParameter, this.getBizAppId());
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "openSchemePage"));

        this.getView().showForm(formShowParameter);
    }

    /**
     * 跳转到联查页面，默认联查行数据。
     */
    private void openQueryAnalysePage(String colMember, boolean needReplace) {
        // Opens the execution record drill-through for the selected rows. Page and column filters
        // are kept, row dimensions are replaced by the members of the selected rows, and when
        // called from a data cell the column dimension is narrowed to that cell's column member,
        // or to the accumulated periods when the member is empty. The time taken is reported as a
        // business metric; failures of that report are ignored.
        MetricsTimer stats = new MetricsTimer();
        //打开联查页面
        EntryGrid entryGrid = getControl("entryentity1");
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择需要联查数据。", "ExecuteAnalyseReportPlugin_8", "epm-eb-formplugin"));
            return;
        }
        // Row dimensions are left out of the filter ranges and rebuilt from the selected rows.
        Map<String, List<Long>> queryDimRange = getQueryDimRangeUseOfQueryExecuteRecord(selectRows);
        if (needReplace) {
            replaceDimRange(queryDimRange, colMember);
        }
        FormShowParameter formShowParameter = new ReportShowParameter();
        String formId = "eb_relexecuterecord"; // 多表联查
        formShowParameter.setCustomParam("model", this.getModelId());
        formShowParameter.setCustomParam("dataset", this.getDataSetId());
        formShowParameter.setCustomParam("dimKeyValueMap", SerializationUtils.serializeToBase64(queryDimRange));

        List<String> showDimNumbers = computeShowDimNumbers();

        formShowParameter.setCustomParam("showDimNumbers", SerializationUtils.serializeToBase64(showDimNumbers));
        // The target page is told to use the new form variant when either the view or the model is
        // of the new kind.
        if (NewEbAppUtil.isNewEbApp(getView()) || NewEbAppUtil.isNewEbModel(getModelId()))
            formShowParameter.setCustomParam("newEbForm", "true");
        addSpecialParam(formShowParameter);
        formShowParameter.setFormId(formId);
        XKMerge.setMainNewTabPage(this.getView(), formShowParameter, this.getBizAppId());
        // 弹窗回调
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "eb_relexecuterecord"));
        this.getView().showForm(formShowParameter);
        if (getCurScheme(null) != null) {
            try {
                EBMetricsService.getInstance().bizMetrics(ApplicationTypeEnum.BGM.getAppnum(),
                        BizMetricsTypeEnum.EXEC_ANALYSE_QUERY, new BizMetricsLabel(String.valueOf(
                        getCurScheme(null).getLong("id")),
                        String.valueOf(getCurScheme(null).getLong("model.id"))), stats.cost());
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Lists the dimensions to show on the drill-through page: all dimensions of the dataset, or,
     * when the model has a business model, system dimensions plus the control dimensions.
     */
    private List<String> computeShowDimNumbers() {
        Long dataSetId = getDataSetId();
        Long modelId = getModelId();
        IModelCacheHelper cacheHelper = ModelCacheContext.getOrCreate(modelId);
        List<kd.epm.eb.common.cache.impl.Dimension> datasetDimensions
                = new ArrayList<>(cacheHelper.getDimensionList(dataSetId));
        if (CommonUtils.hasBusinessModel(modelId)) {
            AnalyseBudgetQueryService svc = AnalyseBudgetQueryService.getInstance();
            List<String> ctrlDimNumbers = svc.getControlDimensions(modelId, dataSetId);
            Set<String> ctrlDimSet = new HashSet<>(ctrlDimNumbers);
            datasetDimensions.removeIf(d -> !SysDimensionEnum.include(d.getNumber(), true) && !ctrlDimSet.contains(d.getNumber()));
        }
        return datasetDimensions.stream().map(BaseCache::getNumber).collect(Collectors.toList());
    }

    /**
     * Replaces the column dimension's range with one column member, or the period dimension's
     * range with the cached accumulated periods.
     */
    private void replaceDimRange(Map<String, List<Long>> queryDimRange, String colMember) {
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
        if (StringUtils.isNotEmpty(colMember)) {
            Dimension dimension = getSchemeDimension().getColDimensions().get(0);
            replaceFixMembers(modelCacheHelper, dimension.getNumber(), dimension.getViewId(), queryDimRange, colMember);
        } else {
            Set<String> amountRange = this.getCache("amountPeriods", HashSet.class, () -> new HashSet<>(16));
            replaceFixMembers(modelCacheHelper, SysDimensionEnum.BudgetPeriod.getNumber(), 0L, queryDimRange, amountRange.toArray(new String[0]));
        }
    }

    /**
     * Resolves member numbers to ids in the given view; unknown numbers are dropped, and the
     * resulting list replaces the dimension's range even when it is empty.
     */
    private void replaceFixMembers(IModelCacheHelper modelCacheHelper, String dimKey, Long viewId, Map<String, List<Long>> queryDimRange, String... encodings) {
        List<Long> memberIds = new ArrayList<>(16);
        for (String memberNumber : encodings) {
            kd.epm.eb.common.cache.impl.Member member = modelCacheHelper.getMember(dimKey, viewId, memberNumber);
            if (member != null)
                memberIds.add(member.getId());
        }
        queryDimRange.put(dimKey, memberIds);
    }

    /**
     * For each row dimension, collects the non-empty member ids in the entryentity_<dimension>
     * column of the selected rows and uses them as that dimension's range.
     */
    private void rebuildRowDimensionRange(Map<String, List<Long>> queryDimRange, int[] selectRows) {
        List<Dimension> rowDimensions = getSchemeDimension().getRowDimensions();
        for (Dimension dimension : rowDimensions) {
            String number = dimension.getNumber();
            // 默认全部删除，多余的都删除
            List<Long> memberIds = new ArrayList<>();
            for (int row : selectRows) {
                DynamicObject rowEntry = getModel().getEntryRowEntity("entryentity1", row);
                String key = "entryentity_" + number.toLowerCase();
                DataEntityPropertyCollection properties = rowEntry.getDataEntityType().getProperties();
                if (properties != null && properties.containsKey(key)) {
                    Long memberId = IDUtils.toLong(rowEntry.getString(key));
                    if (IDUtils.isNotEmptyLong(memberId))
                        memberIds.add(memberId);
                }
            }
            queryDimRange.put(number, memberIds);
        }
    }

    /**
     * Rescales values to a new unit. The rows shown are matched to cached analysis data, worker
     * threads recompute them in groups of 5000 rows, and the caller waits up to 10 minutes; a
     * timeout is only logged. Example for the group count: 12000 rows give 2 full groups plus a
     * remainder, so the latch counts 3; 10000 rows give 2 with no remainder, lowered to 1, so the
     * latch counts 2.
     */
    private void updateCurEntryEntityData(String unit) {
        if (unit == null) {
            return;
        }
        int toUnit = Integer.parseInt(unit);
        int curUnit = getUnit();
        if (toUnit == curUnit) {
            return;
        }
        // 获取数据
        int rowCount = getModel().getEntryRowCount("entryentity1");
        int groupSize = rowCount / 5000;
        // 余数
        int retainSize = rowCount % 5000;
        if (retainSize == 0) {
            groupSize--;
        }
        List<String> rowDimKeys = getRowDimKeys();
        String curCachedExpandKey = getCurCachedExpandKey();

        // With no cached expand key there is no analysis data to rescale, so only the unit button
        // style changes.
        if (StringUtils.isNotEmpty(curCachedExpandKey)) {
            AnalyseQueryParameter queryParameter = new AnalyseQueryParameter(getModelId(), getDataSetId(),
                    this.getCache("amountPeriods", HashSet.class, () -> new HashSet<>(16)),
                    this.getCache("maxMonthMap", HashMap.class, () -> new HashMap<>(16)),
                    rowDimKeys, getPageIndex(), isShowEmpty());
            List<PathItem> pathItems = getPathItems();
            PathItem pathItem = pathItems.get(pathItems.size() - 1);
            PathItem parentPath = pathItem.getParentPath();
            Map<String, List<String>> curQueryParam = this.getCache("curQueryParam", HashMap.class,
                    () -> new HashMap<>(16));
            Map<String, Object[]> curShowDataMap = new HashMap<>(16);
            // For the default path (no parent) or a three-step path, the data comes from every
            // page of the current expand key plus all other cached expand keys.
            if (parentPath == null || pathItems.size() == 3) {
                List<String> curExpandKeys = getExpandKeys(curCachedExpandKey, pathItem);
                String cachedExpandKeys = getCachedExpandKeys();
                String[] split = cachedExpandKeys.split("&");
                curExpandKeys.addAll(Arrays.asList(split));
                // 获取所有需要显示的行
                curExpandKeys.forEach(e -> {
                    Map<String, Object[]> analyseExpandDataMap = getAnalyseExpandDataMap(e);
                    if (analyseExpandDataMap != null) {
                        curShowDataMap.putAll(analyseExpandDataMap);
                    }
                });
            } else {
                // For deeper paths the cached expand tree is walked in row order to collect the
                // data of each expanded branch, and the drilled dimension's query list is rebuilt
                // from the members met on the way.
                List<ExpandRow> expandRows = getCachedExpandRows();
                List<String> tmp = new ArrayList<>(parentPath.getMemberList());
                String dimKey = parentPath.getDimKey();
                int index = rowDimKeys.indexOf(dimKey);
                List<String> members = new ArrayList<>(16);
                sortCachedRelExpandRows();
                for (ExpandRow expandRow : expandRows) {
                    getRelExpandedData(expandRow, tmp, curShowDataMap, curCachedExpandKey, index);
                    addRelExpandInLoop(expandRow, tmp, curShowDataMap, dimKey, members, curCachedExpandKey, index);
                }
                curQueryParam.put(dimKey, members);
                // 获取非关联下钻的分录数据
                Map<String, Object[]> analyseExpandDataMap = getAnalyseExpandDataMap("all_!1");
                if (analyseExpandDataMap != null) {
                    curShowDataMap.putAll(analyseExpandDataMap);
                }
            }
            // Without matching data nothing is recomputed, only the button style.
            if (curShowDataMap.size() == 0) {
                ReportHelper.refreshBtnUnitStyle(toUnit, this.getView(), "btn_unit");
                return;
            }
            queryParameter.setQueryParam(curQueryParam);
            UpdateRowUnitParameter updateRowUnitParameter = fillParams(queryParameter, curShowDataMap, toUnit);
            CountDownLatch countDownLatch = new CountDownLatch(groupSize + 1);
            ExecAnalyseThreadService.getInstance().createUpdateRowUnitProcessThread(this.getView(), countDownLatch, updateRowUnitParameter, rowCount, groupSize);
            boolean isNotTimeOut;
            try {
                isNotTimeOut = countDownLatch.await(10, TimeUnit.MINUTES);
            } catch (InterruptedException e) {
                throw new KDBizException(e.getMessage());
            }
            if (!isNotTimeOut) {
                ExecuteAnalyseReportPlugin.log.info("ExecuteAnalyseReportPlugin --- executing UpdateRowUnitProcessTask is timeout");
            }
            // 处理结果赋值
            DynamicObjectCollection entity = getModel().getEntryEntity("entryentity1");
            getModel().updateEntryCache(entity);
            getView().updateView("entryentity1");
            // 设置背景颜色
            setEntryGridColor(null);
        }
        ReportHelper.refreshBtnUnitStyle(toUnit, this.getView(), "btn_unit");
    }

    /**
     * Depth-first walk over the readable direct children of an expanded row's member. Each child
     * number is appended to members, and children that are themselves expanded contribute their
     * cached data and are walked in turn.
     */
    private void addRelExpandInLoop(ExpandRow expandRow, List<String>
            tmp, Map<String, Object[]> curShowDataMap, String dimKey, List<String> members, String
            curCachedExpandKey, int index) {
        List<ExpandRow> relExpandRows = getCachedRelExpandRows();
        Map<String, ExpandRow> collect = relExpandRows.stream().collect(Collectors.toMap
                (ExpandRow::getMember, e -> e));
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());
        Long viewId = modelCacheHelper.getViewByBusModelAndDimNumber(getBizModelId(), dimKey);
        List<kd.epm.eb.common.cache.impl.Member> memberSort = modelCacheHelper.getMemberSort(dimKey, viewId, expandRow
                .getMember(), RangeEnum.DIRECTSUB_EXCLUDE.getIndex());
        List<String> memberList = memberSort.stream().map(BaseCache::getNumber).collect(Collectors.toList());
        for (String member : memberList) {
            members.add(member);
            ExpandRow relExpandRow = collect.get(member);
            if (relExpandRow != null) {
                getRelExpandedData(relExpandRow, tmp, curShowDataMap, curCachedExpandKey, index);
                addRelExpandInLoop(relExpandRow, tmp, curShowDataMap, dimKey, members, curCachedExpandKey,
                        index);
            }
        }
    }

    /**
     * Collects the cached data of one expanded branch. The key prefix is the row members with this
     * member in the drilled slot, then the dimension index, matching getExpandKey. When the
     * current expand key has that prefix, all its pages are used; otherwise the cached key with
     * that prefix that sorts last is used.
     */
    private void getRelExpandedData(ExpandRow expandRow, List<String>
            memberList, Map<String, Object[]> curShowDataMap, String curCachedExpandKey, int
                                            index) {
        String member = expandRow.getMember();
        memberList.set(index, member);
        // Example: members [E1, A1], index 1 gives the prefix E1!A1!1!.
        String expandKey = String.join("!", memberList) + "!" + index + "!";
        List<String> curExpandKeys;

        if (curCachedExpandKey.startsWith(expandKey)) {
            // 可能存在已经在处于更下一层被折叠的情况，已经更新成员，需要重新获取当前需要关联下钻的成员实际包含的数据
            curExpandKeys = getExpandKeys(curCachedExpandKey, memberList);
        } else {
            curExpandKeys = new ArrayList<>(16);
            String cachedExpandKeys = getCachedExpandKeys();
            String[] split = cachedExpandKeys.split("&");
            String filterKey = null;
            for (String splitKey : split) {
                if (splitKey.startsWith(expandKey)) {
                    if (filterKey == null) {
                        filterKey = splitKey;
                    } else {
                        if (filterKey.compareTo(splitKey) < 0) {
                            filterKey = splitKey;
                        }
                    }
                }
            }
            if (filterKey != null) {
                curExpandKeys.add(filterKey);
            }
        }
        curExpandKeys.forEach(e -> {
            Map<String, Object[]> analyseExpandDataMap = getAnalyseExpandDataMap(e);
            if (analyseExpandDataMap != null) {
                curShowDataMap.putAll(analyseExpandDataMap);
            }
        });
    }

    /**
     * Indexes the column settings by id for the fill and rescale workers.
     */
    private Map<Long, SchemeColSetting> getSchemeColSettingMap() {
        List<SchemeColSetting> schemeColSettings = getSchemeColSettings(null);
        return schemeColSettings.stream().collect(Collectors.toMap(SchemeColSetting::getId, e -> e));
    }

    /**
     * Rewrites the member text of existing rows for a new display type on worker threads, in
     * groups of 5000 rows as in updateCurEntryEntityData, waiting up to 10 minutes. Returns false
     * without work when the type is null or unchanged.
     */
    private Boolean updateCurEntryEntityMembers(MemberShowType showType) {
        if (showType == null) {
            return false;
        }
        MemberShowType curShowType = getShowType();
        if (showType == curShowType) {
            return false;
        }
        Map<String, String> rowDimKeyMap = AnalyseBudgetQueryService.getInstance().getRowDimControlKeyMap(getRowDimKeys(), getCurColKeyMap());
        int rowCount = getModel().getEntryRowCount("entryentity1");
        int groupSize = rowCount / 5000;
        // 余数
        int retainSize = rowCount % 5000;
        if (retainSize == 0) {
            groupSize--;
        }
        CountDownLatch countDownLatch = new CountDownLatch(groupSize + 1);
        ExecAnalyseThreadService.getInstance().createUpdateRowShowTypeProcessThread(this.getView(),
                ModelCacheContext.getOrCreate(getModelId()), countDownLatch, rowDimKeyMap,
                getSchemeDimension().getDimProperties(), curShowType, showType, rowCount, groupSize, 5000,
                getDataSetId());
        boolean isNotTimeOut;
        try {
            isNotTimeOut = countDownLatch.await(10, TimeUnit.MINUTES);
        } catch (InterruptedException e) {
            throw new KDBizException(e.getMessage());
        }
        if (!isNotTimeOut) {
            ExecuteAnalyseReportPlugin.log.info("ExecuteAnalyseReportPlugin --- executing UpdateRowShowTypeProcessTask is timeout");
        }
        // 处理结果赋值
        DynamicObjectCollection entity = getModel().getEntryEntity("entryentity1");
        getModel().updateEntryCache(entity);
        getView().updateView("entryentity1");
        // 设置背景颜色
        setEntryGridColor(null);
        return true;
    }

    /**
     * 获取面板中所有F7的标识
     */
    private Set<String> getAllF7Keys() {
        Set<String> allF7Keys = new HashSet<>(16);
        DynamicKeyMapping dynamicKeyMapping = getDynamicKeyMapping();
        Map<String, String> queryParam = dynamicKeyMapping.getPanelKeyMapping();
        allF7Keys.addAll(queryParam.keySet());
        return allF7Keys;
    }

    /**
     * Runs the analysis for the panel selection. The raw ranges are cached as baseQueryParam; row
     * dimensions are then cut to top-level members with data and cached as the initial and current
     * query; the data is queried once and initRows is given it so it does not query again.
     */
    public void search(SearchEvent event) {
        if (check(null)) {
            return;
        }
        long dataSetId = getDataSetId();
        AnalyseQueryParameter queryParameter = new AnalyseQueryParameter(getModelId(), dataSetId, isShowEmpty());
        List<String> errDimInput = new ArrayList<>(16);
        // Dimensions left without members collect in errDimInput and are named in a tip joined by
        // "、"; nothing is queried in that case.
        Map<String, List<String>> queryParam = getQueryDimRange(errDimInput, queryParameter);
        if (errDimInput.size() != 0) {
            this.getView().showTipNotification(ResManager.loadResFormat("维度“%1”不能为空或含有根成员或成员无权限，请重新选择。", "ExecuteAnalyseReportPlugin_9", "epm-eb-formplugin", String.join("、", errDimInput)));
            return;
        }

        putCache("baseQueryParam", queryParam);
        // Computes the accumulated periods before the query; this also fills the end period into
        // the query parameter's period map.
        getAmountPeriods(queryParameter);
        putCache("maxMonthMap", queryParameter.getMaxMonthMap());
        // Old expand data and paging state belong to the previous selection, so they are cleared
        // before the columns are rebuilt for the new column members.
        clearCacheAnalyseData();
        updateGridColumns();

        List<Dataset> datasets = Collections.singletonList(Dataset.of(DatasetServiceHelper.loadDatasets(dataSetId)));
        updateRowDims(queryParam, queryParameter, datasets);
        putCache("initQueryParam", queryParam);
        putCache("curQueryParam", queryParam);

        Map<String, Object[]> analyseDataMap = getAnalyseDataMap(queryParameter, datasets);
        removeExpandOptimizationCaches();
        LoadRowParameter loadRowParameter = new LoadRowParameter(analyseDataMap, null, 0);
        initRows(queryParameter, loadRowParameter);
        updateDefaultPathPanel();
        // When empty rows are shown, the rows are loaded again from the base query with empty rows
        // kept.
        if (queryParameter.isShowEmpty()) {
            doShowEmptyRow(true);
        }
        if (LogSignHelper.needLog("executeanalyse", "log")) {
            UpdateRecordHelper.addRecord("executeanalyse_log", TimeCountBuilder.getTimeCount().toString(), null, true);
        }

    }

    /**
     * Returns true when the product of the member counts exceeds Integer.MAX_VALUE. The check
     * divides before multiplying so the long product cannot overflow. Example: counts 50000 and
     * 50000: after the first, product is 50000, and 50000 exceeds 2147483647/50000 = 42949, so
     * true. An empty member list throws a business error.
     */
    private boolean checkQueryParam(Map<String, List<String>> queryParam) {
        long product = 1;
        for (Map.Entry<String, List<String>> entry : queryParam.entrySet()) {
            List<String> value = entry.getValue();
            if (CollectionUtils.isNotEmpty(value)) {
                if (product > Integer.MAX_VALUE / value.size()) {
                    return true;
                }
                product *= value.size();
            } else {
                throw new KDBizException("checkRange exist empty members!");
            }
        }
        return false;
    }

    /**
     * 执行分析查询，返回分析数据
     *
     * @see AnalyseBudgetQueryService#getAnalyseData(AnalyseQueryParameter)
     */
    private Map<String, Object[]> getAnalyseDataMap(AnalyseQueryParameter queryParameter, List<Dataset> datasets) {
        // Prepares the query parameter and queries the analysis data. Page and column members
        // without data are removed first, along with reference and accumulated periods without
        // data. An empty map is returned when a dimension ran out of members (and there are no
        // reference periods), when no column has permission, or when the member combination count
        // is too large.
        AnalyseBudgetQueryService analyseBudgetQueryService = AnalyseBudgetQueryService.getInstance();
        SchemeDimension schemeDim = this.getSchemeDimension();
        preDealParameter(schemeDim, queryParameter);
        // 数据范围条件为必填，其他维度可根据查询数据是否存在，进行移除空维度。
        filterExistData(queryParameter.getQueryParam(), schemeDim.getPageDimensions(), queryParameter.getModelCacheHelper(), datasets);
        filterExistData(queryParameter.getQueryParam(), schemeDim.getColDimensions(), queryParameter.getModelCacheHelper(), datasets);
        filterRefPeriod(queryParameter.getRefPeriods(), queryParameter.getModelCacheHelper(), datasets);
        filterRangeData(queryParameter, datasets);


        if (!analyseBudgetQueryService.isAllDimExistMember(queryParameter) && (queryParameter.getRefPeriods() == null || queryParameter.getRefPeriods().size() == 0)) {
            return new HashMap<>(16);
        }
        // When the page dimension permission filter returns false, the column dimension permission
        // filter runs as well.
        if (!analyseBudgetQueryService.filterPageDimPerm(queryParameter)) {
            analyseBudgetQueryService.filterColDimPerm(queryParameter, this.needShowTotal());
        }

        if (analyseBudgetQueryService.isAllColNotHasPerm("#", queryParameter) || ((List<String>) queryParameter.getQueryParam().get(queryParameter.getColDimKey())).size() == 0) {
            return new HashMap<>(16);
        }

        String lessQueryRangeTip = ResManager.loadKDString("查询的数据范围过大，请缩小范围后再尝试。", "ExecuteAnalyseReportPlugin_35", "epm-eb-formplugin", new Object[0]);
        log.info("existDataQueryParam:" + queryParameter.getQueryParam().entrySet().stream().map(e -> String.format("%s:%s", e.getKey(), e.getValue() != null ? e.getValue().size() : 0)).collect(Collectors.joining(";")));
        if (this.checkQueryParam(queryParameter.getQueryParam())) {
            this.getView().showTipNotification(lessQueryRangeTip);
            return new HashMap<>(16);
        }

        queryParameter.setExceptAccounts(this.exceptAccounts);
        List<Object[]> analyseData;
        String errMessage;
        try {
            analyseData = analyseBudgetQueryService.getAnalyseData(queryParameter);
        } catch (Exception ex) {
            errMessage = ex.getMessage();
            // An OLAP error whose message ends with "#ComputingContext100" is reported with the
            // same range-too-large tip used above.
            if (ex instanceof OlapServerRuntimeException && errMessage.endsWith("#ComputingContext100")) {
                errMessage = lessQueryRangeTip;
            }

            log.error(ex);
            throw new KDBizException(errMessage);
        }

        // Turns the query rows into a map keyed by row member path.
        return analyseBudgetQueryService.convertMap(analyseData, queryParameter);
    }

    /**
     * Keeps only reference periods that have data; a null list is left as is.
     */
    private void filterRefPeriod(List<String> refPeriods, IModelCacheHelper modelCacheHelper, List<Dataset> datasets) {
        if (refPeriods == null) {
            return;
        }
        Set<String> existMembers = getExistDataMembers(modelCacheHelper, datasets, refPeriods, SysDimensionEnum.BudgetPeriod.getNumber());
        refPeriods.retainAll(existMembers);
    }

    /**
     * Keeps only accumulated periods with data in the column dimension, unless reference
     * accumulated periods are set, in which case the list is kept whole.
     */
    private void filterRangeData(AnalyseQueryParameter queryParameter, List<Dataset> datasets) {
        Set<String> amountPeriods = queryParameter.getAmountPeriods();
        if (amountPeriods == null) {
            return;
        }

        if (queryParameter.getReferAmountPeriods() != null && queryParameter.getReferAmountPeriods().size() != 0) {
            return;
        }

        Set<String> existDataMember = ShrekOlapServiceHelper.getExistDataMember(queryParameter.getModelCacheHelper().getModelobj(), datasets, queryParameter.getColDimKey(), amountPeriods);
        queryParameter.setAmountPeriods(existDataMember);
    }

    /**
     * 查询预处理
     */
    private void preDealParameter(SchemeDimension schemeDim, AnalyseQueryParameter queryParameter) {
        // Fills the query parameter from the scheme and the page state: dimension keys by axis,
        // the first column dimension only, paging, column keys and settings, column type groups,
        // row control keys and the split and permission-check switches.
        List<String> rowDimKeys = schemeDim.getRowDimensions().stream().map(Dimension::getNumber).collect(Collectors.toList());
        List<String> pageDimKeys = schemeDim.getPageDimensions().stream().map(Dimension::getNumber).collect(Collectors.toList());
        List<String> colDimKeys = schemeDim.getColDimensions().stream().map(Dimension::getNumber).collect(Collectors.toList());
        queryParameter.setRowDimKeys(rowDimKeys);
        queryParameter.setPageDimKeys(pageDimKeys);
        queryParameter.setColDimKey(colDimKeys.get(0));
        queryParameter.setNextPageStartRow(this.getNextPageStartRow());

        queryParameter.setPageIndex(this.getPageIndex());
        Map<String, String> curColKeyMap = this.getCurColKeyMap();
        queryParameter.setColKeys(curColKeyMap);
        queryParameter.setSchemeId(this.getSchemeId());
        queryParameter.setBizModelId(queryParameter.getModelCacheHelper().getBusModelByDataSet(queryParameter.getDatasetId()));
        queryParameter.setColKeyList(this.getDynamicKeyMapping().getColKeyList());
        queryParameter.setColSettings(this.getSchemeColSettings(null));
        AnalyseBudgetQueryService queryService = AnalyseBudgetQueryService.getInstance();
        AnalyseColTypeGroup analyseColTypeGroup = queryService.classifyAnalyseColType(queryParameter);
        queryParameter.setAnalyseColTypeGroup(analyseColTypeGroup);
        queryParameter.setRowDimControlKeys(queryService.getRowDimControlKeys(rowDimKeys, curColKeyMap));
        Boolean needSplit = (Boolean)(this.getValue("splitquery", null));
        queryParameter.setNeedSplit(needSplit);

        Boolean checkDimPerm = (Boolean)(this.getValue("checkdimperm", null));
        queryParameter.setCheckDimPerm(checkDimPerm);


        // 查询审批记录信息
        AnalyseBudgetQueryService.getInstance().queryAuditTrail(queryParameter);

        // 指标显示逻辑，查询时带上参数
        this.getMetricDisplay(queryParameter);


        AnalyseBudgetQueryService.getInstance().queryMemberPerms(queryParameter);

    }

    /**
     * Adds the fields the export task needs beyond the query: app and form ids, column keys and
     * the split and permission switches.
     */
    private void preDealExportParameter(AnalyseQueryParameter queryParameter) {
        queryParameter.setAppId(this.getBizAppId());
        queryParameter.setFormId(this.getView().getEntityId());

        Map<String, String> curColKeyMap = this.getCurColKeyMap();
        queryParameter.setColKeys(curColKeyMap);
        queryParameter.setSchemeId(this.getSchemeId());
        queryParameter.setColKeyList(this.getDynamicKeyMapping().getColKeyList());
        Boolean needSplit = (Boolean)(this.getValue("splitquery", null));
        queryParameter.setNeedSplit(needSplit);

        Boolean checkDimPerm = (Boolean)(this.getValue("checkdimperm", null));
        queryParameter.setCheckDimPerm(checkDimPerm);
    }

    /**
     * Row key where the next page starts; null when all rows fit.
     */
    private String getNextPageStartRow() {
        String nextPageStartRow = this.getPageCache().get("nextPageStartRow");

        return nextPageStartRow;
    }

    private void cacheNextPageStartRow(String nextPageStartRow) {
        this.getPageCache().put("nextPageStartRow", nextPageStartRow);
    }


    /**
     * Pages are numbered from 1; the page index is part of the expand key, so each page's data is
     * cached separately.
     */
    private void increasePageIndex() {
        int index = this.getPageIndex();
        IPageCache pageCache = this.getPageCache();
        ++index;
        pageCache.put("pageIndex", String.valueOf(index));
    }

    private int getPageIndex() {
        int index = 1;
        String pageIndex = this.getPageCache().get("pageIndex");
        if (StringUtils.isNotEmpty(pageIndex)) {
            index = Integer.parseInt(pageIndex);
        }

        return index;
    }


    /**
     * 按是否存在数据过滤查询参数中各维度的成员
     *
     * @param queryParam        查询参数
     * @param pageDimensions    需要过滤的维度
     * @param modelCacheHelper
     * @param datasets
     */
    private void filterExistData(Map<String, List<String>> queryParam, List<Dimension> pageDimensions, IModelCacheHelper modelCacheHelper, List<Dataset> datasets) {
        // Removes members without data from each listed dimension, in place in queryParam;
        // dimensions in NOT_REMOVE_PAGE_DIMS keep their members.
        for (Dimension pageDimension : pageDimensions) {
            String number = pageDimension.getNumber();
            if (ExecAnalyseConstant.NOT_REMOVE_PAGE_DIMS.contains(number)) {
                continue;
            }

            List<String> memberList = queryParam.get(number);

            Set<String> existMembers = getExistDataMembers(modelCacheHelper, datasets, memberList, number);

            memberList.retainAll(existMembers);
        }
    }

    /**
     * Returns the numbers, among memberList, that have data in the datasets. Leaf members are
     * checked together in one call; each non-leaf member is checked through all its detail
     * members. Members missing from the cache are ignored and an empty list gives an empty set.
     */
    private Set<String> getExistDataMembers(IModelCacheHelper modelCacheHelper, List<Dataset> datasets, List<String> memberList, String number) {
        if (memberList.isEmpty()) {
            return Collections.emptySet();
        }
        // 叶子成员汇总后统一查询是否存在数据，非叶子成员按其所有明细成员判断是否存在数据
        Model model = modelCacheHelper.getModelobj();
        Set<String> existDataMembers = Sets.newLinkedHashSet();
        Set<String> detailMembers = Sets.newLinkedHashSet();
        Long viewId = modelCacheHelper.getViewByBusModelAndDimNumber(this.getBizModelId(), number);

        for (String memberNumber : memberList) {
            kd.epm.eb.common.cache.impl.Member member = modelCacheHelper.getMember(number, viewId, memberNumber);
            if (member == null) {
                continue;
            }

            if (member.isLeaf()) {
                detailMembers.add(member.getNumber());
                continue;
            }

            List<kd.epm.eb.common.cache.impl.Member> members = modelCacheHelper.getMember(number, viewId, memberNumber, RangeEnum.ALL_DETAIL.getIndex());
            Set<String> collect = members.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
            if (ShrekOlapServiceHelper.existCubeData(model, datasets, number, collect)) {
                existDataMembers.add(memberNumber);
            }
        }

        if (!detailMembers.isEmpty()) {
            existDataMembers.addAll(ShrekOlapServiceHelper.getExistDataMemberByDetail(model, datasets, number, detailMembers));
        }

        // Accounts also get the special accounts, which are stored in exceptAccounts so the query
        // keeps them too.
        if (SysDimensionEnum.Account.getNumber().equals(number)) {
            // 科目维度补充特殊科目
            exceptAccounts = AnalyseBudgetQueryService.getInstance().getExceptAccounts(model.getId(), this.getBizModelId(), existDataMembers);
            existDataMembers.addAll(exceptAccounts);
        }
        return existDataMembers;
    }


    /**
     * Path steps are kept in the page cache as a serialised list; no entry yields an empty list.
     */
    private List<PathItem> getPathItems() {
        String pathItems = this.getPageCache().get("pathItems");
        if (pathItems != null) {
            return (List) SerializationUtils.deSerializeFromBase64(pathItems);
        } else {
            return new ArrayList<>(16);
        }
    }

    private void cachePathItems(List<PathItem> pathItems) {
        this.getPageCache().put("pathItems", SerializationUtils.serializeToBase64(pathItems));
    }

    /**
     * Resets the drill path to the single default step and redraws it.
     */
    private void updateDefaultPathPanel() {
        List<PathItem> pathItems = new ArrayList<>(16);
        pathItems.add(executeAnalyseUtil.createDefaultPathItem());
        cachePathItems(pathItems);
        refreshPathPanel(pathItems);
    }

    /**
     * Adds the clicked member to the drill path. An empty path gets only the default step; a step
     * equal to the last one changes nothing; after the default step the member becomes a main-path
     * step; otherwise the previous dimension's path is updated and the member is appended, or, in
     * the same dimension, updateDimPathPanel decides where it goes.
     */
    private void updatePathPanel_new(kd.epm.eb.common.cache.impl.Member member, String dimKey, List<String> memberList, String controlKey) {
        List<PathItem> pathItems = this.getPathItems();
        int size = pathItems.size();

        Member curMember = Member.loadFormCache(member);
        if (size == 0) {
            pathItems.add(executeAnalyseUtil.createDefaultPathItem());
        } else {
            String number = member.getNumber();
            PathItem lastPathItem = pathItems.get(size - 1);

            // 已经存在的不再处理
            if (executeAnalyseUtil.isPathItemEquals(lastPathItem, number, size - 1)) {
                return;
            }

            if (executeAnalyseUtil.isDefaultPathItem(lastPathItem.getKey())) {
                // 默认路径后直接添加到主路径中
                pathItems.add(executeAnalyseUtil.createPathItem(curMember, dimKey, memberList, controlKey, pathItems.size(), true));
            } else {
                List<String> rowDimKeys = this.getRowDimKeys();
                String lastDimKey = lastPathItem.getDimKey();
                int index = rowDimKeys.indexOf(lastDimKey);
                if (!lastDimKey.equals(dimKey)) {
                    // 切换到其他维度：先更新上一维度的路径，去掉重复的末尾节点，再添加当前成员到主路径
                    updateDimPathPanel(pathItems, lastDimKey, index, memberList);
                    lastPathItem = pathItems.get(pathItems.size() - 1);
                    // Updating the previous dimension can leave two equal steps at the end, so the
                    // last one is dropped before the new step is added.
                    if (lastPathItem.equals(pathItems.get(pathItems.size() - 2))) {
                        pathItems.remove(pathItems.size() - 1);
                    }
                    pathItems.add(executeAnalyseUtil.createPathItem(curMember, dimKey, memberList, controlKey, pathItems.size(), true));
                } else {
                    updateDimPathPanel(pathItems, dimKey, index, memberList);
                }
            }
        }

        this.cachePathItems(pathItems);
        this.refreshPathPanel(pathItems);
    }


    /**
     * Places a same-dimension member into the path. A descendant of the last main-path member
     * becomes a sub-path step under it; otherwise the expand-row tree around the focus row decides
     * which member becomes the main step and the clicked member becomes its sub-path step. With an
     * existing sub-path, descendants of its parent replace the last sub-path step and other
     * members replace both of the last two steps.
     */
    private void updateDimPathPanel(List<PathItem> pathItems, String dimKey, int index, List<String> memberList) {
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());

        kd.epm.eb.common.cache.impl.Dimension dimension = modelCacheHelper.getDimension(dimKey);
        Long viewId = modelCacheHelper.getViewByBusModelAndDimNumber(this.getBizModelId(), dimKey);
        String controlKey = ExecuteAnalyseUtil.getInstance().getControlKey(dimKey, this.getCurColKeyMap());

        PathItem lastPathItem = pathItems.get(pathItems.size() - 1);
        String memberNumber = memberList.get(index);//聚焦执行单元格的成员

        // The focus row is the clicked row; without one, row 0 is used.
        int focusRow = cellClickRow == null ? 0 : cellClickRow;


        kd.epm.eb.common.cache.impl.Member member0 = dimension.getMember(viewId, memberNumber);
        if (member0 == null) {
            return;
        }
        // The member's ancestors, read from its long number, decide whether it is a descendant of
        // a path member.
        List<String> parentList = Arrays.asList(member0.getLongNumber().split("!"));


        // 默认的，聚焦新的成员到主线
        if (lastPathItem.isMainPath()) {
            // 聚焦一样的成员，无需处理
            if (memberNumber.equals(lastPathItem.getMember())) {
                return;
            }

            if (parentList.contains(lastPathItem.getMember())) {
                // 当前成员为主路径成员的子孙成员，作为主路径的下一层级添加到子路径
                PathItem pathItem = executeAnalyseUtil.createPathItem(Member.loadFormCache(member0), dimKey, memberList, controlKey, pathItems.size(), false);
                pathItem.setParentPath(lastPathItem);

                pathItems.add(pathItem);
            } else {// 非 主路径上直系父子成员关系成员
                // 按聚焦行查找过滤行
                List<ExpandRow> expandRows = this.getCachedExpandRows();
                List<ExpandRow> relExpandRows = getCachedRelExpandRows();
                Map<String, ExpandRow> relExpandRowMap = convertToMap(relExpandRows);
                // The expand node holding the focus row identifies the member whose expansion
                // produced that row.
                ExpandRow filterRow = this.getFilterRow(expandRows, relExpandRowMap, focusRow);
                pathItems.remove(pathItems.size() - 1);
                if (filterRow == null) {
                    pathItems.add(executeAnalyseUtil.createPathItem(Member.loadFormCache(member0), dimKey, memberList, controlKey, pathItems.size(), true));
                    return;
                }
                String _memberNum = filterRow.getMember();
                if (memberNumber.equals(_memberNum)) {
                    // 当前聚焦行添加到主路径
                    pathItems.add(executeAnalyseUtil.createPathItem(Member.loadFormCache(member0), dimKey, memberList, controlKey, pathItems.size(), true));
                } else {
                    // 替换父成员所在行
                    List<String> _memberList = new ArrayList<>(memberList);
                    _memberList.set(index, _memberNum);

                    PathItem parentPath = executeAnalyseUtil.createPathItem(Member.loadFormCache(dimension.getMember(viewId, _memberNum)), dimKey, _memberList, controlKey, pathItems.size(), true);
                    pathItems.add(parentPath);
                    // 添加当前聚焦行到子路径
                    PathItem pathItem = executeAnalyseUtil.createPathItem(Member.loadFormCache(member0), dimKey, memberList, controlKey, pathItems.size(), false);
                    pathItem.setParentPath(parentPath);
                    pathItems.add(pathItem);
                }
            }
        } else {// 已经存在子路径
            if (memberNumber.equals(lastPathItem.getMember())) {
                return;
            }

            PathItem parentPath = lastPathItem.getParentPath();
            if (parentPath == null) {
                return;
            }

            if (parentList.contains((parentPath.getMember()))) {
                // 当前成员为成员的子孙成员
                // 不更新主路径成员
                // 在子路径尾部 替换成员
                pathItems.remove(pathItems.size() - 1);
                PathItem pathItem = executeAnalyseUtil.createPathItem(Member.loadFormCache(member0), dimKey, memberList, controlKey, pathItems.size(), false);
                pathItem.setParentPath(parentPath);

                pathItems.add(pathItem);
            } else {// 非 主路径上直系父子成员关系成员
                // 子路径 尾部删除 2个成员
                pathItems.remove(pathItems.size() - 1);
                pathItems.remove(pathItems.size() - 1);

                // 聚焦前的行 和 当前聚焦行，添加到路径
                List<ExpandRow> expandRows = this.getCachedExpandRows();
                List<ExpandRow> relExpandRows = getCachedRelExpandRows();
                Map<String, ExpandRow> relExpandRowMap = convertToMap(relExpandRows);
                ExpandRow filterRow = this.getFilterRow(expandRows, relExpandRowMap, focusRow);
                if (filterRow == null) {
                    pathItems.add(executeAnalyseUtil.createPathItem(Member.loadFormCache(member0), dimKey, memberList, controlKey, pathItems.size(), true));
                    return;
                }

                List<String> _memberList = new ArrayList<>(memberList);
                _memberList.set(index, filterRow.getMember());
                parentPath = executeAnalyseUtil.createPathItem(Member.loadFormCache(dimension.getMember(viewId, filterRow.getMember())), dimKey, _memberList, controlKey, pathItems.size(), true);
                pathItems.add(parentPath);
                // 添加当前聚焦行到子路径
                PathItem pathItem = executeAnalyseUtil.createPathItem(Member.loadFormCache(member0), dimKey, memberList, controlKey, pathItems.size(), false);
                pathItem.setParentPath(parentPath);
                pathItems.add(pathItem);
            }
        }
    }

    /**
     * Redraws the path panel as labels joined by ">>" separator labels. Every label except the
     * last is blue and clickable; clicks come back through the labels that onGetControl builds for
     * keys ending in _path.
     */
    private void refreshPathPanel(List<PathItem> pathItems) {
        FlexPanelAp flexPanelAp = new FlexPanelAp();
        flexPanelAp.setKey("pathpanel");
        flexPanelAp.setId("pathpanel");

        int size = pathItems.size();
        for (int i = 0; i < size; i++) {
            PathItem pathItem = pathItems.get(i);
            LabelAp labelAp = new LabelAp();
            labelAp.setKey(pathItem.getKey());
            labelAp.setName(new LocaleString(pathItem.getName()));
            if (i != size - 1) {
                labelAp.setClickable(true);
                labelAp.setForeColor("blue");
            }

            if (i != 0) {
                LabelAp labelSignAp = new LabelAp();
                labelSignAp.setName(new LocaleString(">>"));
                labelSignAp.setKey(labelAp.getKey() + "_sign");
                flexPanelAp.getItems().add(labelSignAp);
            }

            flexPanelAp.getItems().add(labelAp);
        }

        this.getView().updateControlMetadata(flexPanelAp.getKey(), flexPanelAp.createControl());

    }


    /**
     * 清除缓存
     */
    private void clearCacheAnalyseData() {
        // Drops cached expand data and paging state.
        this.clearExpandDataCache();
        this.clearPageRowCache();
    }

    /**
     * Removes each cached data object listed in the "&"-joined expand key list, then the list
     * itself.
     */
    private void clearExpandDataCache() {
        String cachedExpandKeys = this.getCachedExpandKeys();
        if (cachedExpandKeys == null) {
            return;
        }

        String[] cachedExpandKeyArray = cachedExpandKeys.split("&");

        for (String cachedExpandKey : cachedExpandKeyArray) {
            this.getPageCache().removeBigObject(cachedExpandKey);
        }

        this.removeCache("expandKeys");

    }

    /**
     * Drops the next start row and page index, so the next load starts at page 1.
     */
    private void clearPageRowCache() {
        this.removeCache("nextPageStartRow");
        this.removeCache("pageIndex");
    }

    // retrieve cached expand data map
    private Map<String, Object[]> getAnalyseExpandDataMap(String expandKey) {
        // Reads cached analysis data for an expand key from the page cache's big-object store;
        // null when nothing is cached.
        String analyseDataJson = getPageCache().getBigObject(expandKey);
        if (StringUtils.isNotEmpty(analyseDataJson)) {
            return ObjectSerialUtil.parseObject(analyseDataJson,
                    new TypeReference<Map<String,Object[]>>(){}, new Feature[0]);
        }
        return null;
    }

    // cache expand data map
    private void cacheAnalyseExpandDataMap(Map<String, Object[]> analyseExpandData,
                                            String expandKey) {
        // Stores the data as JSON under the expand key and records the key so clearExpandDataCache
        // can remove it later.
        getPageCache().putBigObject(expandKey,
                SerializationUtils.toJsonString(analyseExpandData));
        cacheExpandKeys(expandKey);
    }

    // cache current search data keys include page index
    private void cacheCurExpandKey(String expandKey) {
        // The expand key of the last load, used to find the data behind the rows on screen.
        putCache("curExpandKey", expandKey);
    }

    // retrieve current search data keys include page index
    private String getCurCachedExpandKey() {
        return getCache("curExpandKey", String.class);
    }

    /**
     * Builds the keys of every page loaded so far for an expand key, using the path step's members
     * to find the page number.
     */
    private List<String> getExpandKeys(String curExpandKey, PathItem pathItem) {
        return getExpandKeys(curExpandKey, pathItem.getMemberList());
    }

    /**
     * Expand keys have the form m1!…!mn!dimIndex!page or all_!page. The page number sits after the
     * members and the index; page 1 yields the key itself, higher pages yield keys for pages 1 to
     * n. Example: E1!A1!1!3 with two members gives E1!A1!1!1, E1!A1!1!2 and E1!A1!1!3.
     */
    private List<String> getExpandKeys(String curExpandKey, List<String> memberList) {
        String[] split = curExpandKey.split("!");
        boolean isDefaultPath = "all_".equals(split[0]);
        String pageIndex;
        if (isDefaultPath) {
            pageIndex = split[1];
        } else {
            pageIndex = split[memberList.size() + 1];
        }
        List<String> expandKeys = new ArrayList<>(16);
        int index = Integer.parseInt(pageIndex);
        if (index == 1) {
            expandKeys.add(curExpandKey);
        } else {
            StringBuilder expandKey = new StringBuilder();
            if (isDefaultPath) {
                expandKey.append(split[0]).append("!");
            } else {
                for (int j = 0; j < memberList.size() + 1; j++) {
                    expandKey.append(split[j]).append("!");
                }
            }

            StringBuilder tmp = new StringBuilder();
            for (int i = 1; i <= index; i++) {
                tmp.setLength(0);
                tmp.append(expandKey).append(i);
                expandKeys.add(tmp.toString());
            }
        }
        return expandKeys;
    }

    // cache query data keys
    private void cacheExpandKeys(String expandKey) {
        // Appends the key to the "&"-joined list kept in the page cache.
        String expandKeys = getCachedExpandKeys();
        if (StringUtils.isNotEmpty(expandKeys)) {
            expandKeys += "&" + expandKey;
        } else {
            expandKeys = expandKey;
        }
        putCache("expandKeys", expandKeys);
    }

    // retrieve query data keys
    private String getCachedExpandKeys() {
        return getCache("expandKeys", String.class);
    }

    // retrieve cached expand rows
    private List<ExpandRow> getCachedExpandRows() {
        // The expand tree is one map with two lists: baseRow holds nodes expanded at top level and
        // relRow holds nodes expanded inside another node. It is loaded once per instance from the
        // page cache and written back by updateCachedExpandRows.
        if (expandRows == null) {
            expandRows = (Map<String, List<ExpandRow>>)getBase64Cache("expandRows", ()->{
                return new HashMap<>(16);
            });
        }
        return expandRows.computeIfAbsent("baseRow", k->new ArrayList<>(16));
    }

    /**
     * Sorts nested nodes by relative row so updateCurEntryEntityData walks them in screen order.
     */
    private void sortCachedRelExpandRows() {
        List<ExpandRow> cachedRelExpandRows = getCachedRelExpandRows();
        cachedRelExpandRows.sort(Comparator.comparing(ExpandRow::getRow));
    }

    private List<ExpandRow> getCachedRelExpandRows() {
        if (expandRows == null) {
            expandRows = (Map<String, List<ExpandRow>>)getBase64Cache("expandRows", ()->{
                return new HashMap<>(16);
            });
        }
        return expandRows.computeIfAbsent("relRow", k->new ArrayList<>(16));
    }

    // update row dims query param
    private void updateRowDims(Map<String, List<String>> queryParam,
                               AnalyseQueryParameter queryParameter,
                               List<Dataset> datasets,
                               boolean retainParent) {
        // Rewrites each row dimension's member list: optionally cut to the top-level members of
        // the selection's member tree, and, unless empty rows are shown, cut to members with data.
        // The query parameter is then pointed at the same map.
        List<Dimension> rowDimensions = getSchemeDimension().getRowDimensions();
        for (Dimension rowDimension : rowDimensions) {
            String number = rowDimension.getNumber();
            List<String> options = queryParam.get(number);
            List<String> queryNumbers;
            if (retainParent) {
                queryNumbers = retainParents(options, number, queryParameter.getModelCacheHelper());
            } else {
                queryNumbers = options;
            }
            if (!queryParameter.isShowEmpty()) {
                Set<String> existDataMembers = getExistDataMembers(queryParameter.getModelCacheHelper(),
                        datasets, queryNumbers, number);
                queryNumbers.retainAll(existDataMembers);
            }
            queryParam.put(number, queryNumbers);
        }
        queryParameter.setQueryParam(queryParam);
    }

    private void updateRowDims(Map<String, List<String>> queryParam,
                               AnalyseQueryParameter queryParameter,
                               List<Dataset> datasets) {
        // Search and empty-row reloads start from top-level members so rows open collapsed.
        updateRowDims(queryParam, queryParameter, datasets, true);
    }

    // keep only the top-level nodes of the dimension member tree
    private List<String> retainParents(List<String> options, String dimKey, IModelCacheHelper modelCacheHelper) {
        // Builds the member tree of the selection and returns the numbers of its first level; an
        // empty tree gives an empty list.
        Long viewId = modelCacheHelper.getViewByBusModelAndDimNumber(getBizModelId(), dimKey);
        TreeNode dimMemberTree = AnalyseBudgetQueryService.getInstance().getDimMemberTree(modelCacheHelper, dimKey, viewId, options);
        List<TreeNode> children = dimMemberTree.getChildren();
        if (CollectionUtils.isNotEmpty(children)) {
            return children.stream().map(TreeNode::getText).collect(Collectors.toList());
        }
        return new ArrayList<>(0);
    }

    // collect expand rows
    public void collectInsertRowKey(String expandKey,
                                    List<String> insertEntryValues,
                                    Set<String> dataKeys,
                                    DimMemberChecker checker,
                                    AnalyseQueryParameter queryParameter,
                                    String[] curRange,
                                    int dimSize) {
        // Public entry for row key collection; starts a new counter for inline load more.
        collectInsertRowKey(expandKey, insertEntryValues, dataKeys, checker, queryParameter, curRange, dimSize, new Counter());
    }

    /**
     * Depth-first walk over the row dimensions that builds row keys "m1!m2!…" for combinations
     * that exist in the data. During paging, members before the saved start row are skipped while
     * the earlier levels match it. At the last dimension, rows are collected up to the limit:
     * without inline load more the next start row is cached and the page index raised; with it,
     * the branch is recorded for a load-more pseudo row. queryParameter.isSign() stops the walk at
     * every level once the limit is hit.
     */
    private void collectInsertRowKey(String expandKey,
                                    List<String> insertEntryValues,
                                    Set<String> dataKeys,
                                    DimMemberChecker checker,
                                    AnalyseQueryParameter queryParameter,
                                    String[] curRange,
                                    int dimSize,
                                    Counter counter) {
        List<String> rowDimKeys = queryParameter.getRowDimKeys();
        int size = rowDimKeys.size() - 1;
        String dimKey = rowDimKeys.get(dimSize);

        IModelCacheHelper modelCache = queryParameter.getModelCacheHelper();
        Long viewId = modelCache.getViewByDataSetAndDimNumber(getDataSetId(), dimKey);
        List<String> memberList = queryParameter.getQueryParam().get(dimKey);

        boolean isMatch = false;
        if (curRange == null) {
            curRange = new String[rowDimKeys.size()];
        }
        String[] nextPageStartRowMembers = queryParameter.getNextPageStartRowMembers();
        StringBuilder tmpRange = new StringBuilder();
        for (String memberNumber : memberList) {
            // skip members before the start row of the next page
            if (nextPageStartRowMembers != null && !isMatch && dimSize < nextPageStartRowMembers.length) {
                if (AnalyseBudgetQueryService.getInstance().isPreMemberSame(curRange, nextPageStartRowMembers, dimSize)
                        && !(nextPageStartRowMembers[dimSize]).equals(memberNumber)) {
                    continue;
                }
            }
            isMatch = true;

            // When told to skip the start row, the exact start row is skipped once and the flag is
            // cleared.
            if (queryParameter.isSkipStartRow()) {
                if (dimSize == size && nextPageStartRowMembers != null && dimSize < nextPageStartRowMembers.length
                        && nextPageStartRowMembers[dimSize].equals(memberNumber)
                        && AnalyseBudgetQueryService.getInstance().isPreMemberSame(curRange, nextPageStartRowMembers, dimSize)) {
                    queryParameter.setSkipStartRow(false);
                    continue;
                }
            }
            curRange[dimSize] = memberNumber;

            kd.epm.eb.common.cache.impl.Member member = modelCache.getMember(dimKey, viewId, memberNumber);
            // Also rebuilds tmpRange, which becomes the row key at the last dimension.
            if (!existCurPreFixData(queryParameter, insertEntryValues, dataKeys, checker, curRange, tmpRange, dimSize, member)) {
                continue;
            }

            if (dimSize < size) {
                collectInsertRowKey(expandKey, insertEntryValues, dataKeys, checker, queryParameter, curRange, dimSize + 1, counter);
                // beyond entry limit, stop check next
                if (queryParameter.isSign()) {
                    break;
                }
            } else if (dimSize == size) {
                String tmpString = tmpRange.toString();
                // Page-based limit. Example with a limit of 1000: when 1000 keys are collected,
                // the 1001st key is cached as the next start row, the page index goes up and the
                // walk stops.
                if (!isInlineLoadMoreEnabled()) {
                    // next start row locate
                    if (insertEntryValues.size() == getExecAnalyseLimitCount()) {
                        cacheNextPageStartRow(tmpString);
                        increasePageIndex();
                        // beyond entry limit, stop check next
                        queryParameter.setSign(true);
                        break;
                    }
                    insertEntryValues.add(tmpString);
                    continue;
                }
                // Inline limit. Example with a limit of 3: keys a, b, c are kept; d raises the
                // counter to 4, so a pending entry {index 2, "d"} is recorded under its path, the
                // query parameter is cached for that path and the walk stops.
                String parentPath = buildParentPath(curRange, dimSize + 1);
                counter.addOne();
                int limit = getExecAnalyseLimitCount();
                if (limit > 0 && counter.getSize() > limit) {
                    Object[] existing = pendingLoadMoreEntries.get(parentPath);
                    if (existing == null) {
                        pendingLoadMoreEntries.put(parentPath,
                                new Object[]{insertEntryValues.size() - 1, memberNumber});
                    }
                    putCache("curQueryParam" + parentPath, queryParameter.getQueryParam());
                    queryParameter.setSign(true);
                    break;
                }
                insertEntryValues.add(tmpString);
            }
        }
    }

    // prefix validate data, end with leaf
    private boolean existCurPreFixData(AnalyseQueryParameter queryParameter, List<String> insertEntryValues, Set<String> dataKeys,
                                       DimMemberChecker checker, String[] curRange, StringBuilder tmpRange, int dimSize,
                                       kd.epm.eb.common.cache.impl.Member member) {
        // Decides whether a row prefix should be walked. It first rebuilds tmpRange as the members
        // up to dimSize joined by "!". At the page-based limit it returns true so the caller can
        // reach the next start row; with empty rows shown an enabled member is kept; otherwise the
        // checker tests whether any data key starts with this prefix.
        tmpRange.setLength(0);
        for (int i = 0; i <= dimSize; i++) {
            String memberNum = curRange[i];
            if (tmpRange.length() != 0) {
                tmpRange.append("!");
            }
            tmpRange.append(memberNum);
        }
        // locate insert row position
        if (insertEntryValues.size() == getExecAnalyseLimitCount() && !isInlineLoadMoreEnabled()) {
            return true;
        }
        // when empty rows are shown, every enabled member is kept
        if (queryParameter.isShowEmpty() && member != null && !member.isDisable()) {
            return true;
        }
        return checker.exist(curRange, dimSize + 1);
    }

    /**
     * Loads rows into the grid for a query. Data comes from the expand-key cache, from the map
     * passed in, or from a new query; the row keys are collected, rows are inserted either under
     * the focus row (same-dimension drilling and load more) or at the end, and worker threads fill
     * the values. A limiter lock caps concurrent report queries and is released in the finally
     * block.
     */
    private void initRows(AnalyseQueryParameter queryParameter, LoadRowParameter loadRowParameter) {
        LimiterLock limiter = null;
        try {
            limiter = LimiterLock.acquire("LIMIT_REPORT_QUERY_EPM_EB", LimiterBizEnum.EXECUTION_ANALYSIS);

            boolean needReCache = false;
            // The expand key identifies this load's data, so reopening the same branch and page
            // reuses cached data.
            String expandKey = getExpandKey(queryParameter, loadRowParameter);
            Map<String, Object[]> curShowDataMap = getAnalyseExpandDataMap(expandKey);
            if (curShowDataMap == null) {
                curShowDataMap = loadRowParameter.getAnalyseDataMap();
                // cache expand data
                needReCache = true;
            }

            // Without cached or passed data, row dimensions are filtered by data (keeping the
            // given members, not only top-level ones) and the data is queried.
            if (curShowDataMap == null) {
                List<Dataset> datasets = Collections.singletonList(Dataset.of(DatasetServiceHelper.loadDatasets(Long.valueOf(getDataSetId()))));
                updateRowDims(queryParameter.getQueryParam(), queryParameter, datasets, false);

                curShowDataMap = getAnalyseDataMap(queryParameter, datasets);
            }
            // 是否达到最大行数
            int needToShowSize = curShowDataMap.size();
            log.info("ExecuteAnalyseReportPlugin --- getAnalyseDataMap: " + needToShowSize);
            // Stops before touching the grid when rows times columns would reach the cell limit.
            if (checkReachMaxShowEntry(needToShowSize, loadRowParameter.getClearAll())) {
                return;
            }

            if (loadRowParameter.canClearAll()) {
                this.getModel().deleteEntryData("entryentity1");
            }

            List<String> insertEntryValues = new ArrayList<>(16);
            // Pending load-more points belong to one load, so they are reset before collection.
            if (isInlineLoadMoreEnabled()) {
                pendingLoadMoreEntries.clear();
                pseudoRowPathMap.clear();
            }
            DimMemberChecker checker = DimMemberChecker.build(curShowDataMap.keySet(), "!");
            collectInsertRowKey(expandKey, insertEntryValues, curShowDataMap.keySet(), checker, queryParameter, null, 0);

            // cache current expand data
            if (needReCache) {
                cacheAnalyseExpandDataMap(curShowDataMap, expandKey);
            }
            cacheCurExpandKey(expandKey);

            int insertSize = insertEntryValues.size();
            // reset page info if show all data
            if (isInlineLoadMoreEnabled() || insertSize < getExecAnalyseLimitCount() || !queryParameter.isSign()) {
                clearPageRowCache();
            }

            if (loadRowParameter.getClearAll() && queryParameter.isSign() && !isInlineLoadMoreEnabled()) {
                getView().showTipNotification(ResManager.loadResFormat("过滤条件范围过大，仅显示【%1】行数据。",
                        "ExecuteAnalyseReportPlugin_29",
                        "epm-eb-formplugin", new Object[]{Integer.valueOf(10000)}));
            }

            // no data need insert
            if (insertSize == 0) {
                if (!loadRowParameter.getClearAll()) {
                    getView().showTipNotification(ResManager.loadKDString("已加载所有成员数据。",
                            "ExecuteAnalyseReportPlugin_26", "epm-eb-formplugin", new Object[0]));
                }
                return;
            }

            this.getModel().getDataEntity(true);
            // 暂停服务端属性更改记录
            this.getModel().beginInit();

            // 填充行
            String curMember;
            List<String> memberList = loadRowParameter.getMemberList();
            // The member being expanded comes from the load parameter or, for load more, from the
            // cache.
            if (memberList != null) {
                curMember = memberList.get(loadRowParameter.getDimIndex());
            } else {
                curMember = getCache("expandMember", String.class, ()->"");
            }

            int[] newEntryRows;
            if (loadRowParameter.getSameDim()) {
                int focusRow = cellClickRow == null ? 0 : cellClickRow;
                EntryProp entryProp = (EntryProp)getModel().getProperty("entryentity1");
                // A full reload of a branch deletes the focus row and inserts the new rows at its
                // position; an append inserts after insertMaxLimitRow.
                if (loadRowParameter.getClearAll()) {
                    getModel().deleteEntryRow("entryentity1", focusRow);
                    focusRow --;
                } else {
                    focusRow = getCache("insertMaxLimitRow", Integer.class, ()->0);

                    if (!loadRowParameter.getLoadMore()) {
                        // get cached expand focus row
                        Integer expandFocusRow = getCache("expandFocusRow", Integer.class, ()->0);
                        DynamicObject entryRowEntity = getModel().getEntryRowEntity("entryentity1", expandFocusRow);
                        baseLevel = Convert.toInt(entryRowEntity.getString("spec_level_count"), Integer.valueOf(0));
                    }
                }
                DynamicObjectCollection insertDynamics = new DynamicObjectCollection();
                for (int i = 0; i < insertSize; i++) {
                    insertDynamics.add(new DynamicObject(entryProp.getDynamicCollectionItemPropertyType()));
                }

                newEntryRows = this.getModel().batchInsertEntryRow(entryProp, focusRow + 1, insertDynamics);
                try {
                    // Updates the expand tree for the inserted rows; a failure there is logged and
                    // reported as a generic load failure.
                    updateCachedExpandRows(focusRow + 1, newEntryRows, curMember, loadRowParameter);
                } catch (Exception ex) {
                    log.error(ex);
                    throw new KDBizException(ResManager.loadKDString("加载数据失败，请联系管理员。", "", "", new Object[0]));
                }

                // When the limit cut the load short, the last inserted row, the first focus row
                // and the member are cached so load more can continue after them.
                if (queryParameter.isSign()) {
                    putCache("insertMaxLimitRow", newEntryRows[newEntryRows.length - 1]);
                    if (getCache("expandFocusRow", Integer.class) == null) {
                        putCache("expandFocusRow", focusRow + 1);
                    }
                    putCache("expandMember", curMember);
                } else {
                    removeCache("insertMaxLimitRow");
                }
            } else {
                newEntryRows = this.getModel().batchCreateNewEntryRow("entryentity1", insertSize);
                // A new top-level expansion resets the tree and records this load as its first
                // node.
                if (loadRowParameter.getExpand()) {
                    removeExpandOptimizationCaches();
                    updateCachedExpandRows(0, newEntryRows, curMember, loadRowParameter);
                }
            }
            this.getModel().endInit();

            // Rows are filled in groups of 5000 on worker threads; the latch counts the groups, as
            // in updateCurEntryEntityData.
            int groupSize = insertSize / 5000;
            int retainSize = insertSize % 5000;
            if (retainSize == 0) {
                groupSize--;
            }

            FillRowValueParameter fillRowValueParameter = fillParams(queryParameter, newEntryRows, insertEntryValues, curShowDataMap, loadRowParameter);
            CountDownLatch countDownLatch = new CountDownLatch(groupSize + 1);
            ExecAnalyseThreadService.getInstance().createFillRowValueProcessThread(getView(), fillRowValueParameter,
                    countDownLatch, groupSize, baseLevel);

            Map<String, String[]> existingMap;
            Map<String, String[]> loadMoreNextStartMap;
            boolean isNotTimeOut;
            try {
                isNotTimeOut = countDownLatch.await(10, TimeUnit.MINUTES);
            } catch (InterruptedException e) {
                throw new KDBizException(e.getMessage());
            }

            // The new load-more points are merged into the cached map with this load's expand key,
            // then pseudo rows are inserted after the filled rows.
            if (isInlineLoadMoreEnabled() && !pendingLoadMoreEntries.isEmpty()) {
                existingMap = (Map<String, String[]>) getBase64Cache("loadMoreParentMap", () -> new LinkedHashMap<>(0));
                loadMoreNextStartMap = new LinkedHashMap<>(existingMap);
                for (Map.Entry<String, Object[]> e : pendingLoadMoreEntries.entrySet()) {
                    loadMoreNextStartMap.put(e.getKey(), new String[]{(String)e.getValue()[1], expandKey});
                }
                putBase64Cache("loadMoreParentMap", loadMoreNextStartMap);

                insertLoadMoreRows(newEntryRows, loadRowParameter.getSameDim(), expandKey);
            } else if (isInlineLoadMoreEnabled() && loadRowParameter.getLoadMore() || !isInlineLoadMoreEnabled()
                    || !loadRowParameter.getLoadMore()) {
            }

            getModel().updateCache();
            getView().updateView("entryentity1");

            // Cell colours come from the fill result of this load.
            setEntryGridColor(fillRowValueParameter);

            if (isInlineLoadMoreEnabled()) {
                setLoadMoreRowsStyle();
            }

            if (!isNotTimeOut) {
                log.info("ExecuteAnalyseReportPlugin --- executing FillRowValueProcessTask is timeout");
            }
        } finally {
            LimiterLock.release(limiter);
        }
    }

    /**
     * Finds adjusted member combinations that fall inside the current query and keys them as
     * "colMember!rowMember1!…!" for the fill step. Combinations whose column member or any row
     * member is outside the query are skipped. With no column key the first scheme column
     * dimension is used.
     */
    public Map<String, Map<String, String>> getHasAdjustMemberMap(AnalyseQueryParameter queryParameter) {
        Map<String, Map<String, String>> hasAdjustMemberMap = new HashMap<>(16);

        Long modelId = this.getModelId();
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        long dataSetId = this.getDataSetId();
        Long bizModelId = this.getBizModelId();
        Map<String, List<String>> queryParam = queryParameter.getQueryParam();

        //存在调整的成员组合
        Map<Integer, Set<Map<String, String>>> adjustMemberMap = AdjustServiceHelper.getAdjustMemberMap(
                modelCacheHelper, bizModelId,
                dataSetId, queryParameter.getDimMembers(), modelCacheHelper.getViewsByBusModel(bizModelId));
        if (adjustMemberMap.isEmpty()) {
            return hasAdjustMemberMap;
        }

        List<String> rowDimKeys = queryParameter.getRowDimKeys();

        String colDimKey = queryParameter.getColDimKey();
        // 未选择列维度，默认取方案的第一个维度
        if (StringUtils.isEmpty(colDimKey)) {
            List<Dimension> colDimensions = this.getSchemeDimension().getColDimensions();
            if (colDimensions.size() > 0) {
                colDimKey = colDimensions.get(0).getNumber();
            }
        }

        List<String> colMembers = queryParam.get(colDimKey);
        if (colMembers == null) {
            return hasAdjustMemberMap;
        }

        for (Set<Map<String, String>> mapSet : adjustMemberMap.values()) {
            StringBuilder memKey = new StringBuilder();

            memberLoop:
            for (Map<String, String> memberMap : mapSet) {
                memKey.setLength(0);
                String colMember = memberMap.get(colDimKey);
                if (!colMembers.contains(colMember)) {
                    continue;
                }

                memKey.append(colMember).append("!");

                for (String rowDimKey : rowDimKeys) {
                    String rowMember = memberMap.get(rowDimKey);
                    if (!queryParam.get(rowDimKey).contains(rowMember)) {
                        continue memberLoop;
                    }

                    memKey.append(rowMember).append("!");
                }
                hasAdjustMemberMap.put(memKey.toString(), memberMap);
            }
        }

        return hasAdjustMemberMap;
    }

    /**
     * Applies red font to the cells the fill step marked. A fill result replaces the cached map;
     * without one the cached map is reused, so unit or display changes keep the colours. Errors
     * are logged and do not stop the page.
     */
    public void setEntryGridColor(FillRowValueParameter fillRowValueParameter) {
        try {
            Map<Integer, List<String>> redRolCols = new HashMap<>(16);
            // 如果fillRowValueParameter不为空，则redRolCols中存储新的标颜色map，否则从cache中获取
            if (fillRowValueParameter != null) {
                redRolCols.putAll(fillRowValueParameter.getRedRolCols());
                putBase64Cache("redRolCols", redRolCols);
            } else {
                redRolCols = (Map<Integer, List<String>>) this.getBase64Cache("redRolCols", () -> {
                    return new HashMap<>(16);
                });
            }
            if (!redRolCols.isEmpty()) {
                EntryGrid entryGrid = (EntryGrid) this.getControl("entryentity1");
                List<CellStyle> cellStyles = new ArrayList<>(10);
                for (Map.Entry<Integer, List<String>> entry : redRolCols.entrySet()) {
                    Integer row = entry.getKey();
                    List<String> cols = entry.getValue();
                    for (String col : cols) {
                        CellStyle cellStyle = new CellStyle();
                        String color = "red";
                        cellStyle.setForeColor(color);
                        cellStyle.setRow(row);
                        cellStyle.setFieldKey(col);
                        cellStyles.add(cellStyle);
                    }
                }
                entryGrid.setCellStyle(cellStyles);
            }
        } catch (Exception e) {
            log.error(CommonServiceHelper.getStackTraceStr(e));
        }
    }

    /**
     * Updates the expand tree for inserted rows, then logs and stores it in the page cache.
     */
    private void updateCachedExpandRows(int focusRow, int[] newEntryRows, String member,
                                        LoadRowParameter loadRowParameter) {
        if (loadRowParameter.getLoadMore()) {
            updateCachedExpandRowsByLoadMore(newEntryRows);
        } else {
            updateCachedExpandRowsByExpand(focusRow, newEntryRows, member, loadRowParameter.getExpand(),
                    loadRowParameter.getDimIndex());
        }
        CommonServiceHelper.handleLogBySign(log, "ExecuteAnalyseReportPlugin_expandRow_after",
                expandRows::toString, "ExecuteAnalyseReportPlugin", "expandRows");
        putBase64Cache("expandRows", expandRows);
    }

    /**
     * Load more adds rows to the node that holds the cached expand focus row; its row count grows
     * by the number of new rows and later top-level nodes move down by the same amount. Without
     * such a node nothing changes.
     */
    private void updateCachedExpandRowsByLoadMore(int[] newEntryRows) {
        List<ExpandRow> expandRows = getCachedExpandRows();

        List<ExpandRow> relExpandRows = getCachedRelExpandRows();

        CommonServiceHelper.handleLogBySign(log, "ExecuteAnalyseReportPlugin_expandRow_before",
                expandRows::toString, "ExecuteAnalyseReportPlugin", "expandRows");
        CommonServiceHelper.handleLogBySign(log, "ExecuteAnalyseReportPlugin_relExpandRow_before",
                relExpandRows::toString, "ExecuteAnalyseReportPlugin", "relExpandRows");

        Map<String, ExpandRow> relExpandRowMap = convertToMap(relExpandRows);
        int rowSize = newEntryRows.length;
        int focusRow = (Integer) this.getCache("expandFocusRow", Integer.class, () -> 0);

        ExpandRow filterRow = getFilterRow(expandRows, relExpandRowMap, focusRow);
        if (filterRow == null) {
            return;
        }

        filterRow.setSum(filterRow.getSum() + rowSize);

        updateMainExpandRows(filterRow, expandRows, true, rowSize);
    }

    /**
     * 更新扩展的行缓存
     *
     * @param focusRow     焦点行
     * @param newEntryRows 当前分录行
     * @param member       维度成员
     * @param isExpand     是否展开
     * @param dimIndex     当前展开维度的序号
     */
    private void updateCachedExpandRowsByExpand(int focusRow, int[] newEntryRows, String member, Boolean isExpand,
                                                int dimIndex) {

        // Updates the expand tree after an expand or collapse at focusRow. Expanding adds a
        // top-level node when the row is in no node, or a nested node at the relative position
        // found by getFilterRow; an already expanded position is left alone. Collapsing removes
        // the node and its descendants from the tree and deletes the rows it covered, plus any
        // load-more pseudo rows inside them.
        List<ExpandRow> expandRows = getCachedExpandRows();

        List<ExpandRow> relExpandRows = getCachedRelExpandRows();

        CommonServiceHelper.handleLogBySign(log, "ExecuteAnalyseReportPlugin_expandRow_before",
                expandRows::toString, "ExecuteAnalyseReportPlugin", "expandRows");
        CommonServiceHelper.handleLogBySign(log, "ExecuteAnalyseReportPlugin_relExpandRow_before",
                relExpandRows::toString, "ExecuteAnalyseReportPlugin", "relExpandRows");

        Map<String, ExpandRow> relExpandRowMap = convertToMap(relExpandRows);
        // The node count excludes one of the new rows, matching the clicked member's own row among
        // those inserted.
        int rowSize = newEntryRows.length - 1;
        ExpandRow filterRow = getFilterRow(expandRows, relExpandRowMap, focusRow);

        if (isExpand) {
            boolean needUpdate = true;
            ExpandRow toAddFilterRow = null;
            if (filterRow == null) {
                // 没有父结点，作为根结点展开
                toAddFilterRow = new ExpandRow(focusRow, member, rowSize);
                expandRows.add(toAddFilterRow);
            } else {
                // 查看当前是否已经存在该结点

                // 存的是position
                List<Integer> children = filterRow.getChildren();

                // position was set by getFilterRow just above.
                if (!children.contains(position)) {
                    // 存的是position
                    children.add(position);
                    toAddFilterRow = new ExpandRow(position, filterRow, member, rowSize);
                    if (!relExpandRows.contains(toAddFilterRow)) {
                        relExpandRows.add(toAddFilterRow);
                    }
                } else {
                    // 如果已经存在，表示当前结点已经展开，无需操作
                    needUpdate = false;
                }
            }
            if (needUpdate) {
                updateMainExpandRows(toAddFilterRow, expandRows, true);
            }
        } else {
            // 收起操作
            // 查找对应父结点
            if (filterRow == null) {
                throw new KDBizException("error_expand");
            } else {
                // 删除的最后一行
                int relRow = getRelRow(filterRow, filterRow.getSum() - 1);
                int preRow = getCurStartRow(filterRow);
                int deletePseudoRowNum = 0;

                // Pseudo rows sit inside the range but are not counted in the tree, so each one
                // found increases the number of rows to delete. A pseudo row just after the range
                // counts only when its member in the drilled dimension descends from the collapsed
                // member.
                if (isInlineLoadMoreEnabled() && relRow > 0) {

                    // 寻找是否有加载更多行

                    Map<String, String> colKeyMap = getCurColKeyMap();
                    List<String> rowDimKeys = this.getRowDimKeys();
                    List<String> rowDimControlKeys =
                            AnalyseBudgetQueryService.getInstance().getRowDimControlKeys(rowDimKeys, colKeyMap);
                    // 对收起范围内的行逐行判断是否为加载更多行，最后一行根据当前展开维度的成员判断
                    for (int i = preRow + 1; i <= relRow + 1; i++) {

                        DynamicObject entryRowEntity =
                                this.getModel().getEntryRowEntity("entryentity1", i + deletePseudoRowNum);

                        if (entryRowEntity != null && rowDimControlKeys != null && rowDimControlKeys.size() > dimIndex
                                && isLoadMoreRow(entryRowEntity, rowDimControlKeys.get(0))) {

                            // 判断删除的是否是当前读取的最后一行
                            if (i == relRow + 1) {
                                IModelCacheHelper modelCacheHelper = this.getIModelCacheHelper();
                                Long viewId = IDUtils.toLong(
                                        modelCacheHelper.getViewByBusModelAndDimNumber(this.getBizModelId(),
                                                rowDimKeys.get(dimIndex)));
                                Long memberId =
                                        IDUtils.toLong(entryRowEntity.get(rowDimControlKeys.get(dimIndex)));
                                if (IDUtils.isNotNull(memberId)) {
                                    kd.epm.eb.common.cache.impl.Member _member =
                                            modelCacheHelper.getMember(rowDimKeys.get(dimIndex), viewId, memberId);
                                    if (_member != null) {
                                        String[] lns = _member.getLongNumber().split("!");
                                        for (String ln : lns) {
                                            if (ln.equals(member)) {
                                                deletePseudoRowNum++;
                                                break;
                                            }
                                        }
                                    }
                                }
                            } else {
                                deletePseudoRowNum++;
                            }
                        }
                    }
                }

                ExpandRow toRemoveRow = null;

                // A nested node is removed from its parent's children list and the nested list; a
                // top-level node is removed from the top-level list after the rows below it are
                // moved up.
                ExpandRow parent = filterRow.getParent();
                if (parent != null) {
                    // 从父结点的子children列表删除当前filterRow
                    parent.getChildren().remove(Integer.valueOf(filterRow.getRow()));
                    relExpandRows.remove(filterRow);
                } else {
                    toRemoveRow = filterRow;
                }

                updateMainExpandRows(filterRow, expandRows, false);

                if (toRemoveRow != null) {
                    expandRows.remove(toRemoveRow);
                }

                // 查找子结点也需要删除
                removeRelRow(filterRow, relExpandRowMap, relExpandRows);

                List<Integer> toDeleteRows = new ArrayList<>(16);
                if (relRow != preRow) {
                    for (int i = preRow + 1; i <= relRow + deletePseudoRowNum; i++) {
                        toDeleteRows.add(i);
                    }
                    int[] rows = new int[toDeleteRows.size()];
                    for (int i = 0; i < toDeleteRows.size(); i++) {
                        rows[i] = toDeleteRows.get(i);
                    }
                    this.getModel().deleteEntryRows("entryentity1", rows);
                }
            }
        }
    }

    /**
     * Recursively removes the nested nodes under filterRow, looking them up by the parent's hash
     * code and relative index as in convertToMap.
     */
    private void removeRelRow(ExpandRow filterRow, Map<String, ExpandRow> relExpandRowMap,
                              List<ExpandRow> relExpandRows) {
        int sum = filterRow.getSum();
        for (int i = 0; i < sum; i++) {
            String sign = filterRow.hashCode() + "!" + i;
            ExpandRow expandRow = relExpandRowMap.get(sign);
            if (expandRow != null) {
                relExpandRows.remove(expandRow);
                removeRelRow(expandRow, relExpandRowMap, relExpandRows);
            }
        }
    }

    /**
     * Indexes nested nodes by "parent hash code!relative row"; on a duplicate key the later node
     * wins.
     */
    private Map<String, ExpandRow> convertToMap(List<ExpandRow> relExpandRows) {
        // 转换为Map
        if (relExpandRows == null || relExpandRows.size() == 0) {
            return new HashMap<>(16);
        }
        return relExpandRows.stream().collect(Collectors
                .toMap(e -> e.getParent().hashCode() + "!" + e.getRow(), e -> e, (n1, n2) -> n2));
    }

    /**
     * Finds the node that contains focusRow by searching the subtree of each top-level node that
     * starts at or above the row. The search also sets position.
     */
    private ExpandRow getFilterRow(List<ExpandRow> expandRows, Map<String, ExpandRow> relExpandRowMap, int focusRow) {
        if (expandRows == null || expandRows.size() == 0) {
            return null;
        }
        for (ExpandRow row : expandRows) {
            // 从展开的主行中找到包含当前行范围的主行
            // 如果当前焦点行小于当前主行，不可能是其子孙结点，跳过
            if (focusRow < row.getRow()) {
                continue;
            }
            // 返回其所属的子结点
            ExpandRow filterRelRow = getFilterRelRow(row, relExpandRowMap, focusRow);
            if (filterRelRow != null) {
                return filterRelRow;
            }
        }
        return null;
    }

    /**
     * Walks the rows of one node to see whether focusRow belongs to it. Plain data rows advance
     * the position by one; nested expanded positions either contain the focus row (that node is
     * returned) or are skipped to their last row. When found, position receives the relative
     * index; when not, the node's end row is memoised for its parent.
     */
    private ExpandRow getFilterRelRow(ExpandRow filterRow, Map<String, ExpandRow> relExpandRowMap, int focusRow) {
        // 记录开始位置
        int row = filterRow.getRow();
        // 获取其父结点
        ExpandRow parent = filterRow.getParent();
        // 所展开的行数
        int sum = filterRow.getSum();
        // 包含的子结点
        List<Integer> children = filterRow.getChildren();
        // 算出当前结点的起始点
        int curRow = getCurStartRow(filterRow);

        if (curRow > focusRow) {
            return null;
        }

        if (curRow == focusRow) {
            position = 0;
            return filterRow;
        }

        for (int i = 0; i < sum; i++) {
            // 如果当前为焦点行，退出
            if (curRow == focusRow) {
                // 记录当前焦点行所属结点的相对位置
                position = i;
                return filterRow;
            }

            // 如果不包含子结点，则为数据行
            if (!children.contains(i)) {
                // 检查到相对位置
                curRow++;
                if (curRow == focusRow) {
                    // 记录当前焦点行所属结点的相对位置
                    position = i;
                    return filterRow;
                }
                continue;
            } else {
                String sign = filterRow.hashCode() + "!" + i;
                ExpandRow expandRow = relExpandRowMap.get(sign);
                if (expandRow == null) {
                    curRow++;
                    if (curRow == focusRow) {
                        position = i;
                        return filterRow;
                    }
                } else {
                    // 查看当前焦点行是否属于其下的结点
                    ExpandRow filterRelRow = getFilterRelRow(expandRow, relExpandRowMap, focusRow);
                    if (filterRelRow != null) {
                        return filterRelRow;
                    }
                    // 累加截止位置
                    curRow = getRelRow(expandRow, expandRow.getSum() - 1);
                }
            }
        }
        if (parent != null) {
            rowCountMap.put(parent.getMember() + "!" + row, curRow);
        }
        return null;
    }

    /**
     * Returns the grid row where a node's relative row ends, from the memo or by counting.
     */
    private int getRelRow(ExpandRow expandRow, int row) {
        // 获取当前结点截止到的行位置
        Integer relRow = rowCountMap.get(expandRow.hashCode() + "!" + row);
        if (relRow == null) {
            List<ExpandRow> cachedRelExpandRows = getCachedRelExpandRows();
            Map<String, ExpandRow> relExpandRows = this.convertToMap(cachedRelExpandRows);
            // 算结点之前的所有行数
            return countRelRow(relExpandRows, expandRow, row);
        }
        return relRow;
    }

    /**
     * Counts forward from the node's start: plain rows add one, nested expanded rows jump to the
     * end of their own range, which is memoised.
     */
    private int countRelRow(Map<String, ExpandRow> relExpandRows, ExpandRow expandRow, int row) {
        int preRow = getCurStartRow(expandRow);
        for (int i = 0; i <= row; i++) {
            // 查看当前行是否是结点行
            ExpandRow relExpandRow = relExpandRows.get(expandRow.hashCode() + "!" + i);
            if (relExpandRow == null) {
                preRow++;
            } else {
                preRow = getRelRow(relExpandRow, relExpandRow.getSum() - 1);
                rowCountMap.put(expandRow.hashCode() + "!" + relExpandRow.getRow(), preRow);
            }
        }
        return preRow;
    }

    /**
     * Finds the grid row where a node starts: a top-level node starts at its stored row; a nested
     * node at relative index 0 starts right after its parent's start; otherwise it starts after
     * the end of the parent's previous relative row.
     */
    private int getCurStartRow(ExpandRow expandRow) {
        ExpandRow parent = expandRow.getParent();
        if (parent == null) {
            return expandRow.getRow();
        }
        int preRowIndex = expandRow.getRow() - 1;
        if (preRowIndex < 0) {
            return getCurStartRow(parent) + 1;
        }
        Integer preRow = rowCountMap.get(parent.getMember() + "!" + preRowIndex);
        if (preRow == null) {
            preRow = getRelRow(parent, preRowIndex);
        }
        return preRow + 1;
    }

    /**
     * Moves later top-level nodes by the node's own row count.
     */
    private void updateMainExpandRows(ExpandRow filterRow, List<ExpandRow> expandRows, boolean expand) {
        if (filterRow == null) {
            return;
        }
        // 更新主行
        updateMainExpandRows(filterRow, expandRows, expand, filterRow.getSum());
    }

    /**
     * Moves every top-level node that starts below the node's root by moveSize, down for an expand
     * and up for a collapse. Example: roots at rows 2 and 10, five rows added under root 2: the
     * root at 10 moves to 15.
     */
    private void updateMainExpandRows(ExpandRow filterRow, List<ExpandRow> expandRows, boolean expand, int moveSize) {
        if (filterRow == null) {
            return;
        }
        // 更新主行
        ExpandRow rootRow = getRootRow(filterRow);
        // 展开下移，收起上移
        int type = expand ? 1 : -1;
        for (ExpandRow expandRow : expandRows) {
            if (expandRow.getRow() <= rootRow.getRow()) {
                continue;
            }
            // 如果在当前结点之下的行,统一移动
            expandRow.setRow(expandRow.getRow() + type * moveSize);
        }
    }

    /**
     * Follows parent links up to the top-level node.
     */
    private ExpandRow getRootRow(ExpandRow filterRow) {
        if (filterRow.getParent() == null) {
            return filterRow;
        }
        return getRootRow(filterRow.getParent());
    }

    /**
     * 查看是否超过单元格数限制，单元格数限制为700w
     *
     * @param needToShowSize 当前需要展示的行数
     * @param clearAll       是否全部清空
     * @return 是否超过限制
     */
    private boolean checkReachMaxShowEntry(int needToShowSize, Boolean clearAll) {
        // Refuses a load when columns times rows would reach 7,000,000 cells. A full reload counts
        // only the new rows; an append counts rows already in the grid plus the new ones. Example:
        // 100 columns and 70,000 new rows on a full reload reach the limit and show the tip.
        List<String> colKeyList = getDynamicKeyMapping().getColKeyList();
        int colSize = colKeyList.size();
        // 如果是清空数据，则查看将新插入的行数 * 总列数是否大于700w
        if (clearAll) {
            if (7000000 <= colSize * needToShowSize) {
                this.getView().showTipNotification(ResManager.loadResFormat("当次查询加载的单元格数量超过最大限制：%1，请调整选择的成员范围。",
                        "ExecuteAnalyseReportPlugin_30", "epm-eb-formplugin", 7000000));
                return true;
            }
            return false;
        }
        int rowCount = this.getModel().getEntryRowCount("entryentity1");
        int afterAdd = colSize * (rowCount + needToShowSize);
        if (7000000 <= afterAdd) {
            this.getView()
                    .showTipNotification(ResManager.loadResFormat(
                            "当次查询加载的单元格数量超过最大限制：%1， 加载前（%2） 加载后（%3），请调整选择的成员范围。",
                            "ExecuteAnalyseReportPlugin_31", "epm-eb-formplugin", 7000000,
                            colSize * rowCount, afterAdd));
            return true;
        }
        return false;
    }

	/**
	 将所需的查询数据进行封装
	 */
	private UpdateRowUnitParameter fillParams(AnalyseQueryParameter queryParameter,
											  Map<String, Object[]> curShowDataMap, int unit) {
		// Packs what the unit rescale workers need: the data, query, column keys, row control
		// keys, target unit, metric scale, sequence display, column settings, metric display and
		// dataset.
		UpdateRowUnitParameter updateRowUnitParameter = new UpdateRowUnitParameter();
		updateRowUnitParameter.setModelCacheHelper(queryParameter.getModelCacheHelper());
		updateRowUnitParameter.setAnalyseDataMap(curShowDataMap);
		// 查询参数
		updateRowUnitParameter.setQueryParam(queryParameter.getQueryParam());
		// 传入的列维度
		updateRowUnitParameter.setColKeys(getCurColKeyMap());
		// 行维度所有控制key
		AnalyseBudgetQueryService service = AnalyseBudgetQueryService.getInstance();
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
			// A load that continues a cut-off branch reuses the expand key of the original load so
			// its cached data is found.
			return loadRowParameter.getExpandKey();
		}
		// Builds m1!…!mn!dimIndex!page for drilled loads and all_!page otherwise. Example: members
		// [E1, A1], index 1, page 1 give E1!A1!1!1; the initial load on page 2 gives all_!2.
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
		// Packs what the row fill workers need, including the drilled dimension and member that
		// the rows hang under. Column type grouping and adjustment lookups that fail are logged
		// and the parameter is returned without them.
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
			fillRowValueParameter.setMainDimKey(queryParameter.getRowDimKeys().get(loadRowParameter.getDimIndex()));
			fillRowValueParameter.setMainMember(loadRowParameter.getMemberList().get(loadRowParameter.getDimIndex()));
		}
		// For load more, the drilled dimension and member come from the cache of the load that was
		// cut off.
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
		// Lists the readable direct children of a member in sorted order, used when expanding a
		// row. No readable child raises a business error naming the dimension and member, which
		// stops the expansion.
		List<String> directSortMembers = new ArrayList<>(16);
		Long modelId = modelCacheHelper.getModelobj().getId();
		Long bizModelId = getBizModelId();
		Long viewId = modelCacheHelper.getViewByBusModelAndDimNumber(bizModelId, dimKey);
		List<kd.epm.eb.common.cache.impl.Member> members = modelCacheHelper.getMemberSort(dimKey, viewId, memberNumber,
				RangeEnum.DIRECTSUB_EXCLUDE.getIndex());
		// 成员权限处理
		Set<Long> readPermMemIds = DimMembPermHelper.getReadPermMembIds(dimKey, modelId, bizModelId, viewId, true);
		for (kd.epm.eb.common.cache.impl.Member member : members) {
			if (readPermMemIds != null && !readPermMemIds.contains(member.getId())) {
				continue;
			}
			directSortMembers.add(member.getNumber());
		}
		if (directSortMembers.isEmpty()) {
			kd.epm.eb.common.cache.impl.Dimension dimension = modelCacheHelper.getDimension(dimKey);
			throw new KDBizException(ResManager.loadResFormat("当前“%1”成员“%2”没有下级成员或下级成员无权。",
					"ExecuteAnalyseReportPlugin_39", "epm-eb-formplugin",
					new Object[]{dimension.getName(), memberNumber}));
		}
		return directSortMembers;
	}

	/**
	 * Row dimension numbers in scheme order; this order also indexes row keys and member lists.
	 */
	private List<String> getRowDimKeys() {
		SchemeDimension schemeDimension = getSchemeDimension();
		List<Dimension> rowDimensions = schemeDimension.getRowDimensions();
		return rowDimensions.stream().map(Dimension::getNumber).collect(Collectors.toList());
	}

	/**
	 * Converts the panel filter into member numbers per panel dimension. Dimensions that resolve
	 * to no members are added to errDimInput instead. For the budget period each member is mapped
	 * to its largest detail period, and that map goes into the query parameter when one is given.
	 */
	private Map<String, List<String>> getQueryDimRange(List<String> errDimInput, AnalyseQueryParameter queryParameter) {
		IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
		DynamicKeyMapping dynamicKeyMapping = getDynamicKeyMapping();
		Collection<String> dimKeys = dynamicKeyMapping.getPanelKeyMapping().values();
		Map<String, List<kd.epm.eb.common.cache.impl.Member>> queryRange = getQueryRange(false);
		Map<String, List<String>> dimMemberNumbersMap = new HashMap<>(16);

		for (String dimKey : dimKeys) {
			// 预算期间维度，key为承载月份对应最大明细月份的map
			Map<String, String> maxMonthMap = new HashMap<>(16);
			List<String> dimMemberNums = new ArrayList<>(16);
			List<kd.epm.eb.common.cache.impl.Member> members = queryRange.get(dimKey);
			boolean isBPeriod = SysDimensionEnum.BudgetPeriod.getNumber().equals(dimKey);
			if (CollectionUtils.isNotEmpty(members)) {
				for (kd.epm.eb.common.cache.impl.Member member : members) {
					dimMemberNums.add(member.getNumber());

					if (isBPeriod) {
						maxMonthMap.put(member.getNumber(), getMinOrMaxPeriodNumber(member, modelCacheHelper, false));
					}
				}
			}

			if (isBPeriod && !maxMonthMap.isEmpty() && queryParameter != null) {
				queryParameter.setMaxMonthMap(maxMonthMap);
			}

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
		// Builds dimension-to-id ranges for the drill-through: page and column filter ranges, then
		// row dimensions from the selected rows.
		Map<String, List<Long>> dimMemberIdsMap = new HashMap<>(16);
		Map<String, List<kd.epm.eb.common.cache.impl.Member>> queryRange = getQueryRange(true);
		for (Map.Entry<String, List<kd.epm.eb.common.cache.impl.Member>> entry : queryRange.entrySet()) {
			String dimNumber = entry.getKey();
			List<kd.epm.eb.common.cache.impl.Member> value = entry.getValue();
			List<Long> memberIds = dimMemberIdsMap.computeIfAbsent(dimNumber, e -> new ArrayList<>(value.size()));
			for (kd.epm.eb.common.cache.impl.Member member : value) {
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
	private Map<String, List<kd.epm.eb.common.cache.impl.Member>> getQueryRange(boolean isExecuteQueryRecord) {
		// Resolves the panel filter of each dimension to cache members. Dimensions with no
		// condition are skipped; so is a preset dimension whose conditions include its root
		// (except the budget period), since that imposes no limit; row dimensions are skipped for
		// execution record queries.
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
		Map<String, List<kd.epm.eb.common.cache.impl.Member>> queryInfo = new HashMap<>(16);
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
			List<kd.epm.eb.common.cache.impl.Member> dimMembers = getFinalFilterMembers(memberConditions, modelCacheHelper, memberPropCache, dimKey, bizModelId);
			if (!dimMembers.isEmpty()) {
				queryInfo.put(dimKey, dimMembers);
			}
		}
		return queryInfo;
	}

	/**
	 * 根据过滤条件获取最终过滤成员
	 */
	private List<kd.epm.eb.common.cache.impl.Member> getFinalFilterMembers(List<MemberCondition> memberConditions
			, IModelCacheHelper modelCacheHelper, MemberPropCache memberPropCache, String dimNumber, Long bizModelId) {
		// Resolves member conditions to cache members in the business model's view. Id conditions
		// add the member's range (range 10 when empty); property conditions add the range of each
		// member holding that property value. When both kinds give members, their intersection is
		// used, or their union when the intersection is empty. The result is then limited to the
		// scheme's view members and to readable members.
		kd.epm.eb.common.cache.impl.Dimension dimension = modelCacheHelper.getDimension(dimNumber);
		Long viewId = modelCacheHelper.getViewByBusModelAndDimNumber(bizModelId, dimNumber);
		//直接选择成员时，存储直接选择成员列表
		List<kd.epm.eb.common.cache.impl.Member> dimMembers = new ArrayList<>(16);
		//直接选择成员属性结果时，存储最终选择的成员属性查询的值
		List<kd.epm.eb.common.cache.impl.Member> propertyMembers = new ArrayList<>(16);
		for (MemberCondition e : memberConditions) {
			Long memberId = IDUtils.toLong(e.getId());
			int range = StringUtils.isEmpty(e.getRange()) ? 10 : Integer.parseInt(e.getRange());
			if (e.isProp()) {//根据成员属性查询成员
				List<kd.epm.eb.common.cache.impl.Member> propertyMemberList = memberPropCache.getMembersByPropValues(dimension.getId(), viewId, memberId);
				//一组属性ID可能同时对应维度的多个成员
				if (CollectionUtils.isEmpty(propertyMemberList)) {
					continue;
				}
				for (kd.epm.eb.common.cache.impl.Member member : propertyMemberList) {
					List<kd.epm.eb.common.cache.impl.Member> rangeMembers = modelCacheHelper.getMember(dimNumber, viewId, member.getNumber(), range);
					if (CollectionUtils.isNotEmpty(rangeMembers)) {
						propertyMembers.addAll(rangeMembers);
					}
				}
			} else {//根据Id查询
				kd.epm.eb.common.cache.impl.Member member = modelCacheHelper.getMember(dimNumber, viewId, memberId);
				if (member == null) {
					continue;
				}
				List<kd.epm.eb.common.cache.impl.Member> rangeMembers = modelCacheHelper.getMember(dimNumber, viewId, member.getNumber(), range);
				if (CollectionUtils.isNotEmpty(rangeMembers)) {
					dimMembers.addAll(rangeMembers);
				}
			}
		}
		List<kd.epm.eb.common.cache.impl.Member> finalFilterMembers = new ArrayList<>(16);
		//当成员属性查询的结果不为空且dimMembers不为空时，取两个列表的交集作为最终选择结果
		if (!propertyMembers.isEmpty() && !dimMembers.isEmpty()) {
			Set<Long> propertyMemberIds = propertyMembers.stream().map(BaseCache::getId).collect(Collectors.toSet());
			List<kd.epm.eb.common.cache.impl.Member> intersect = dimMembers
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
		if (viewDimMembers != null) {
			if (!finalFilterMembers.isEmpty()) {
				finalFilterMembers.removeIf(e2 -> !viewDimMembers.contains(e2.getNumber()));
			}
		}
		//成员权限处理
		Set<Long> permMemberIds = DimMembPermHelper.getReadPermMembIds(dimNumber, modelCacheHelper.getModelobj().getId(), bizModelId, viewId, true);
		if (!finalFilterMembers.isEmpty()) {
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
		// True when any condition points at the dimension's root member; budget period conditions
		// are never counted.
		for (MemberCondition dimMember : memberConditions) {
			if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimKey)) {
				continue;
			}
			kd.epm.eb.common.cache.impl.Member member = modelCacheHelper.getMember(dimKey, viewId, IDUtils.toLong(dimMember.getId()));
			kd.epm.eb.common.cache.impl.Member rootMember = modelCacheHelper.getRootMember(dimKey, viewId);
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
		// Collects the periods of the accumulated range when a total is needed: the start and end
		// periods and every detail period strictly between them. Start after end, or a missing
		// end, raises a business error. The end period goes into the query parameter's period map
		// under amountRange, and the periods and range numbers are cached.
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
		queryParameter.setAmountPeriods(amountPeriod);
	}

	/**
	 * 获取当前方案配置的度量显示方式
	 */
	private void getMetricDisplay(AnalyseQueryParameter queryParameter) {
		// Reads metricdisplay from the scheme's configjson, itself JSON inside JSON, and sets it
		// on the query parameter when present.
		if (queryParameter != null) {
			String configjsonStr = null;
			DynamicObject dynamicObject = getCurScheme(null);
			if (dynamicObject != null && StringUtils.isNotEmpty(configjsonStr = dynamicObject
					.getString("configjson"))) {
				Map<String, String> configJson = SerializationUtils.fromJsonString(configjsonStr, Map.class);
				String metricDisplayStr = configJson.get("metricdisplay");
				if (null != metricDisplayStr) {
					queryParameter.setMetricDisplay(SerializationUtils.fromJsonString(metricDisplayStr, Map.class));
				}
			}
		}
	}

	/**
	 * Caches the number of the range start and end members for the export parameter.
	 */
	private void cacheTotal(Object period_pre, Object period_after) {
		Map<String, String> periodRange = new HashMap<>(16);
		periodRange.put("range_pre", ((DynamicObject) period_pre).getString("number"));
		periodRange.put("range_after", ((DynamicObject) period_after).getString("number"));
		putCache("periodRange", periodRange);
	}

	private String getMinOrMaxPeriodNumber(Object minOrMaxPeriod, IModelCacheHelper modelCacheHelper, boolean isMin) {
		return AnalyseBudgetQueryService.getInstance().getMinOrMaxPeriodNumber(minOrMaxPeriod, modelCacheHelper, isMin);
	}

    // endregion

    // region 核心生命流程


    // 获取列维度期间下介于最小与最大编码之间的明细期间
    private Set<String> getBetweenPeriods(IModelCacheHelper modelCacheHelper, String minNumber, String maxNumber) {

        // Returns detail periods of the column period members whose number lies strictly between
        // minNumber and maxNumber by string comparison; the caller adds the two ends. Example:
        // FY2024.M01 to FY2024.M04 gives FY2024.M02 and FY2024.M03 when they are details of the
        // column members.
        SchemeDimension schemeDimension = getSchemeDimension();
        Dimension dimension = getPeriodDimension(schemeDimension.getColDimensions());
        if (dimension == null) {
            throw new KDBizException(ResManager.loadKDString("期间维度获取失败。",
                                                             "ExecuteAnalyseReportPlugin_14",
                                                             "epm-eb-formplugin", new Object[]{}));
        }

        Set<String> periods = new HashSet<>(16);
        List<Member> members = dimension.getMembers();
        members.forEach(e -> {

            List<kd.epm.eb.common.cache.impl.Member> detailMembers =
                    modelCacheHelper.getMember(SysDimensionEnum.BudgetPeriod.getNumber(),
                                               null, e.getNumber(), RangeEnum.ALL_DETAIL.getIndex());
            detailMembers.stream()
                    .filter(k -> k.getNumber().compareTo(minNumber) > 0 && k.getNumber().compareTo(maxNumber) < 0)
                    .forEach(k -> periods.add(k.getNumber()));

        });
        return periods;
    }

    /**
     * @description 更新分录列
     */
    private void updateGridColumns() {
        // 获取当前运算的方案信息
        List<SchemeColSetting> schemeColSettings = getSchemeColSettings(null);
        // 缓存浮动列标识和维度标识，用于在返回数据包后填充数据使用，并返回多浮动映射数据
        DynamicKeyMapping dynamicKeyMapping = getDynamicKeyMapping();
        // 获取所有行的输出列定义
        EntryAp entryAp = getEntryAp(getModelId(), dynamicKeyMapping, getSchemeDimension(), schemeColSettings);
        // 更新分录列
        executeAnalyseUtil.updateGridColumns(entryAp, getView(), "entryentity1");
        // 缓存数据结构，动态键-维度、预算实际率动态键-维度映射
        cacheDimKeyToMap(dynamicKeyMapping);
    }

    /**
     * @description F7选择事件
     * @param event 事件参数
     * @return void
     */
    public void beforeF7Select(BeforeF7SelectEvent event) {
        // 判断是否需要终止
        if (check(null)) {
            // A failed check cancels the F7 and shows the tip page.
            event.setCancel(true);
            return;
        }
        // 控件key
        String controlKey = event.getProperty().getName();
        // 获取维度隐藏键和实际维度标识的映射
        DynamicKeyMapping dynamicKeyMapping = getDynamicKeyMapping();
        // 获取动态隐藏键和实际维度标识的映射关系
        Map<String, String> queryParam = dynamicKeyMapping.getPanelKeyMapping();
        // 获取维度标识
        String dimKey = queryParam.get(controlKey);
        // range_pre and range_after have no panel mapping, so they are treated as budget period
        // fields. The start field is limited to the year of the selected end period; the end field
        // is limited to the year of the single year selected on the period panel.
        String afterRange = null;
        boolean isPreRange = false, isAfterRange = false;
        if (dimKey == null
                && (controlKey.equals("range_pre") || controlKey.equals("range_after"))) {
            dimKey = SysDimensionEnum.BudgetPeriod.getNumber();

            if ("range_pre".equals(controlKey)) {
                isPreRange = true;
                Object range_after = getModel().getValue("range_after");
                if (range_after instanceof DynamicObject) {
                    afterRange = ((DynamicObject) range_after).getString("number");
                }
            } else {
                isAfterRange = true;
            }
        }
        if (dimKey == null) {
            return;
        }
        // 模型标识
        Long modelId = getModelId();
        // 业务模型
        Long bizModelId = getBizModelId();
        // 模型缓存
        IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
        kd.epm.eb.common.cache.impl.Dimension dimension = modelCacheHelper.getDimension(dimKey);
        Object source = event.getSource();
        // Only base data fields get this single-select F7; range text fields use the range F7
        // opened from click().
        if (source instanceof BasedataEdit) {
            MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId, NewF7Utils.getDimension(modelId, dimKey),
                                                            ListSelectedRow.class.getName());
            f7Param.setBusModelId(bizModelId);
            f7Param.setDatasetId(getDataSetId());
            // 维度是否可选根节点
            f7Param.setCanSelectRoot(!dimension.isPreset());
            // 设置视图
            f7Param.setViewId(modelCacheHelper.getViewByBusModelAndDimNumber(bizModelId, dimKey));
            f7Param.setSwitchViewBySelMem(false);
            // 审计追踪维度设置显示分解
            if ("AuditTrail".equals(dimKey)) {
                f7Param.setHideDecompose(false);
            }
            if (isPreRange || isAfterRange) {
                f7Param.addCustomCommFilter(getPreRangeQFilter(afterRange, isPreRange));
            }
            List<QFilter> cusFilters = new ArrayList<>();
            // 获取视图下出数的成员
            Set<String> viewDimMembers = getViewDimMembers(dimKey, bizModelId);
            if (viewDimMembers != null) {
                cusFilters.add(new QFilter("number", "in", viewDimMembers));
            }
            addSpecialQFilter(cusFilters, dimKey);
            if (!cusFilters.isEmpty()) {
                f7Param.addCustomCommFilter(cusFilters);
            }
            NewF7Utils.openF7(event, f7Param);
        }
    }

    /**
     * Builds the period filter for the range fields; for the end field a missing single year
     * raises an error because no year range can be built.
     */
    private QFilter getPreRangeQFilter(String afterRange, boolean isPreRange) {
        Long modelId = getModelId();
        QFilter rangeQFilter;
        if (isPreRange) {
            rangeQFilter = getPreRangeQFilter(afterRange, modelId.longValue());
        } else {
            String singleYearMaxMember = getSingleYearMaxMember(null);
            if (singleYearMaxMember == null) {
                throw new KDBizException("error");
            }
            rangeQFilter = getPreRangeQFilter(singleYearMaxMember, modelId.longValue());
        }
        return rangeQFilter;
    }

    /**
     * Adds a number filter when the page cache holds a special member list for the dimension.
     */
    private void addSpecialQFilter(List<QFilter> qs, String dimKey) {
        // 按页面缓存的特殊成员限制该维度的可选范围
        Map<String, List<String>> specialMemberMap = getSpecialMemberMap();
        if (specialMemberMap == null) {
            return;
        }
        List<String> memberList = specialMemberMap.get(dimKey);
        if (memberList == null) {
            return;
        }
        qs.add(new QFilter("number", "in", memberList));
    }

    /**
     * 返回需要进行过滤的成员
     *
     * @return <维度, 需要过滤的成员>
     */
    private Map<String, List<String>> getSpecialMemberMap() {
        // Reads the special member lists per dimension from the page cache; null when absent or
        // empty, which callers treat as no restriction.
        String specialMemberMapJson = getPageCache().get("specialMemberMap");
        if (StringUtils.isEmpty(specialMemberMapJson)) {
            return null;
        }
        Map<String, List<String>> specialMemberMap = (Map<String, List<String>>) SerializationUtils.fromJsonString(specialMemberMapJson, HashMap.class);
        if (specialMemberMap.size() == 0) {
            return null;
        }
        return specialMemberMap;
    }

    /**
     * 获取数据集ID
     */
    protected long getDataSetId() {
        // Dataset id from the show parameter's dataset value.
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Object dataset = formShowParameter.getCustomParam("dataset");
        return ConvertUtils.toLong(dataset);
    }

    /**
     * 预算前期
     */
    private QFilter getPreRangeQFilter(String afterRange, long modelId) {
        // Limits period numbers to one year: the largest detail period under afterRange is found
        // and the range runs from that number with its last two characters replaced by 01 up to
        // that number. Example: largest FY2024.M12 gives numbers from FY2024.M01 to FY2024.M12 by
        // string comparison.
        String periodNumber = SysDimensionEnum.BudgetPeriod.getNumber();
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(Long.valueOf(modelId));
        List<kd.epm.eb.common.cache.impl.Member> members = modelCacheHelper.getMember(periodNumber, Long.valueOf(0L), afterRange,
                                                                                      RangeEnum.ALL_DETAIL.getIndex());
        // 获取最大成员
        kd.epm.eb.common.cache.impl.Member maxMember = getMaxMember(members);
        if (maxMember == null) {
            throw new KDBizException(ResManager.loadKDString("无法获取最上层成员。",
                                                             "ExecuteAnalyseReportPlugin_6",
                                                             "epm-eb-formplugin", new Object[]{}));
        }
        String maxMemberNumber = maxMember.getNumber();
        String minMemberNumber = maxMemberNumber.substring(0, maxMemberNumber.length() - 2) + "01";
        QFilter qFilter = new QFilter("number", ">=", minMemberNumber);
        qFilter.and("number", "<=", maxMemberNumber);
        return qFilter;
    }

    /**
     * 获取视图下的成员
     */
    private Set<String> getViewDimMembers(String dimKey, Long bizModelId) {
        // Returns the member numbers the scheme allows for a dimension, in its view, minus
        // excluded ranges. null means no restriction (the dimension's members are just the root
        // with the whole range); an empty set means the dimension is not in the scheme. Empty
        // scheme selections are first replaced by the root.
        Set<String> numberSet = Sets.newLinkedHashSet();
        Long modelId = getModelId();
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        SchemeDimension schemeDimension = getSchemeDimension();
        replaceEmptyDimensionMembers(schemeDimension);
        // 获取维度对象
        Dimension dimension = getContainDimension(schemeDimension, dimKey);
        if (dimension == null) {
            return numberSet;
        }
        //默认显示全部成员 不处理
        if (isAllMember(dimension, modelCacheHelper)) {
            return null;
        }
        Set<String> excludeNumbers = new HashSet<>(16);
        Long viewId = modelCacheHelper.getViewByBusModelAndDimNumber(bizModelId, dimKey);
        List<Member> members = dimension.getMembers();
        for (Member member : members) {
            List<kd.epm.eb.common.cache.impl.Member> memberList = modelCacheHelper.getMember(dimKey, viewId, member.getNumber(), member.getRange());
            boolean isExclude = member.isExclude();
            if (isExclude) {
                excludeNumbers.addAll(memberList.stream().map(BaseCache::getNumber).collect(Collectors.toSet()));
            }
            memberList.forEach(e -> numberSet.add(e.getNumber()));
        }
        numberSet.removeIf(excludeNumbers::contains);
        return numberSet;
    }

    /**
     * True when the dimension has no members, or its single member is the root with range ALL (for
     * the budget period) or ALL or ALL_EXCLUDE (for other dimensions).
     */
    private boolean isAllMember(Dimension dimension, IModelCacheHelper modelCacheHelper) {
        List<Member> members = dimension.getMembers();
        if (CollectionUtils.isEmpty(members)) {
            return true;
        }
        if (members.size() == 1) {
            Member member = members.get(0);
            kd.epm.eb.common.cache.impl.Member rootMember = modelCacheHelper.getRootMember(dimension.getNumber(), dimension.getViewId());
            if (rootMember != null) {
                if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimension.getNumber())) {
                    return StringUtils.equals(member.getNumber(), rootMember.getNumber())
                            && RangeEnum.ALL.getIndex() == member.getRange();
                }
                return StringUtils.equals(member.getNumber(), rootMember.getNumber())
                        && (RangeEnum.ALL.getIndex() == member.getRange() || RangeEnum.ALL_EXCLUDE.getIndex() == member.getRange());
            }
        }
        return false;
    }

    /**
     * Looks in row, then column, then page dimensions.
     */
    private Dimension getContainDimension(SchemeDimension schemeDimension, String dimKey) {
        Dimension dimension = getDimension(schemeDimension.getRowDimensions(), dimKey);
        if (dimension == null) {
            dimension = getDimension(schemeDimension.getColDimensions(), dimKey);
            if (dimension == null) {
                dimension = getDimension(schemeDimension.getPageDimensions(), dimKey);
            }
        }
        return dimension;
    }

    /**
     * 获取指定维度
     */
    private Dimension getDimension(List<Dimension> dimensions, String dimKey) {
        return executeAnalyseUtil.getDimension(dimensions, dimKey);
    }

    /**
     * 获取当前方案对象
     *
     * @return Scheme
     */
    public DynamicObject getCurScheme(FormShowParameter formShowParameter) {
        // Returns the scheme, cached on the instance. It is taken from the serialised scheme
        // parameter or, failing that, loaded by schemeId and written back into the parameter so
        // later requests can deserialise it without a database read.
        if (formShowParameter == null) {
            formShowParameter = getView().getFormShowParameter();
        }
        if (scheme == null) {
            String schemeJson = (String) formShowParameter.getCustomParam("scheme");
            if (StringUtils.isNotEmpty(schemeJson)) {
                scheme = (DynamicObject) SerializationUtils.deSerializeFromBase64(schemeJson);
            } else {
                // 获取当前方案
                Object schemeId = formShowParameter.getCustomParam("schemeId");
                scheme = BusinessDataServiceHelper.loadSingle(schemeId, "eb_execschemeentity");

                formShowParameter.setCustomParam("scheme", SerializationUtils.serializeToBase64(scheme));
            }

        }
        return scheme;
    }


    /**
     * Scheme id as passed in the show parameter.
     */
    private Long getSchemeId() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // 获取当前方案
        Object schemeId = formShowParameter.getCustomParam("schemeId");
        return ConvertUtils.toLong(schemeId);
    }

    /**
     * @param curScheme 方案对象
     * @description 获取指定方案的分析维度设置
     * @return SchemeDimension
     */
    private SchemeDimension getSchemeDimension(DynamicObject curScheme) {
        // 当前方案的分析维度设置
        SchemeDimension schemeDimension = (SchemeDimension) SerializationUtils.deSerializeFromBase64(
                curScheme.getString("memberjson"));
        // memberjson holds the serialised row, column and page dimensions; a missing value means
        // the scheme cannot be analysed.
        if (schemeDimension == null) {
            throw new KDBizException(ResManager.loadKDString("维度成员信息获取失败。",
                                                             "ExecuteAnalyseReportPlugin_15",
                                                             "epm-eb-formplugin", new Object[]{}));
        }
        IModelCacheHelper modelCacheHelper =
                ModelCacheContext.getOrCreate(Long.valueOf(curScheme.getLong("model.id")));
        // 方案对应的业务模型
        Long bizModelId = modelCacheHelper.getBusModelByDataSet(curScheme.getLong("bizmodel.id"));
        schemeDimension.getRowDimensions()
                .forEach(e -> e.setViewId(modelCacheHelper.getViewByBusModelAndDimNumber(bizModelId, e.getNumber())));
        schemeDimension.getColDimensions()
                .forEach(e -> e.setViewId(modelCacheHelper.getViewByBusModelAndDimNumber(bizModelId, e.getNumber())));
        schemeDimension.getPageDimensions()
                .forEach(e -> e.setViewId(modelCacheHelper.getViewByBusModelAndDimNumber(bizModelId, e.getNumber())));
        return schemeDimension;
    }

    /**
     * Returns the scheme dimensions from the instance, the page cache or, failing both, from the
     * scheme plus the added custom dimensions; this variant does not write the page cache, so it
     * can run before the page cache is usable.
     */
    public SchemeDimension getSchemeDimensionFromParam(FormShowParameter formShowParameter) {
        if (schemeDimension == null) {
            String schemeDimensionJson = getPageCache().get("schemeDimension");
            if (StringUtils.isNotEmpty(schemeDimensionJson)) {
                schemeDimension = (SchemeDimension) SerializationUtils.deSerializeFromBase64(schemeDimensionJson);
            } else {
                DynamicObject curScheme = getCurScheme(formShowParameter);
                schemeDimension = getSchemeDimension(curScheme);
                addNewCustomDim(schemeDimension, curScheme, formShowParameter);
            }
        }
        return schemeDimension;
    }

    /**
     * Same as getSchemeDimensionFromParam but stores a newly built result in the page cache so
     * later requests share it.
     */
    public SchemeDimension getSchemeDimension() {
        if (schemeDimension == null) {
            String schemeDimensionJson = getPageCache().get("schemeDimension");
            if (StringUtils.isNotEmpty(schemeDimensionJson)) {
                schemeDimension = (SchemeDimension) SerializationUtils.deSerializeFromBase64(schemeDimensionJson);
            } else {
                schemeDimension = getSchemeDimensionFromParam(null);
                cacheSchemeDimension(schemeDimension);
            }
        }
        return schemeDimension;
    }

    /**
     * Stores on the instance and in the page cache; used after default members are replaced so
     * later requests see the same members.
     */
    public void cacheSchemeDimension(SchemeDimension schemeDimension) {
        this.schemeDimension = schemeDimension;
        this.putBase64Cache("schemeDimension", schemeDimension);
    }

    /**
     * @description 获取方案输出栏目
     */
    private List<SchemeColSetting> getSchemeColSettings(FormShowParameter formShowParameter) {
        // Loads the column settings into the instance list once, from the page cache or by scheme
        // id; when there is no scheme, id 0 is used. The page cache is written only when a view
        // exists.
        if (schemeColSettings.size() == 0) {
            List<SchemeColSetting> schemeColSettingCache = (List) getBase64Cache("schemeColSettings", () -> new ArrayList<>(0));
            if (CollectionUtils.isNotEmpty(schemeColSettingCache)) {
                schemeColSettings.addAll(schemeColSettingCache);
            } else {
                DynamicObject curScheme = getCurScheme(formShowParameter);
                long schemeId = 0;
                if (curScheme != null) {
                    schemeId = curScheme.getLong("id");
                }
                schemeColSettings.addAll(executeAnalyseUtil.getSchemeColSettingsById(Long.valueOf(schemeId)));

                if (getView() != null) {
                    this.putBase64Cache("schemeColSettings", schemeColSettings);
                }
            }
        }
        return schemeColSettings;
    }

    /**
     * @description 获取模型id
     * @param formShowParameter 弹框入参
     * @return Long
     */
    public Long getModelId(FormShowParameter formShowParameter) {
        // Model id from the show parameter's model value; the current view's parameter is used
        // when none is passed.
        if (formShowParameter == null) {
            formShowParameter = getView().getFormShowParameter();
        }
        return ConvertUtils.toLong(formShowParameter.getCustomParam("model"));
    }

    /**
     * @description 获取模型id
     * @return Long
     */
    @Override
    public Long getModelId() {
        return getModelId(null);
    }

    /**
     * Supplies server-side controls for dynamic keys: the grid, panel fields, the panel container,
     * grid columns, path labels with a click listener, and the fixed row columns.
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        String controlKey = e.getKey();
        if (controlKey.equals("entryentity1")) {
            initEntityControl(e);
        } else if (controlKey.startsWith("panel_")) {
            initPanelItemControl(e);
        } else if (controlKey.equals("querypanel")) {
            initPanelControl(e);
        } else if (controlKey.startsWith("entryentity_")) {
            initEntityItemControl(e);
        } else if (controlKey.endsWith("_path")) {
            Label label = new Label();
            label.setKey(controlKey);
            label.setView(getView());
            label.setModel(getModel());
            label.addClickListener(this);
            e.setControl(label);
        }else if (ExecAnalyseConstant.FIX_ROWS.contains(controlKey)){
            EntryGrid grid = getControl("entryentity1");
            // 设置控件属性
            ApplyTemplateUtils.initControl(e, controlKey,"entryentity1",grid, FieldTypeEnum.TextField);
        }
    }

    /**
     * @description 分录单据体列初始化
     * @return void
     */
    private void initEntityItemControl(OnGetControlArgs e) {
        // 控件key
        String controlKey = e.getKey();
        // 分录对象
        EntryGrid grid = getControl("entryentity1");
        // 判断是否为文本列
        if (controlKey.endsWith("_text")) {
            // 设置控件属性
            ApplyTemplateUtils.initControl(e, controlKey,"entryentity1",grid, FieldTypeEnum.TextField);
            return;
        }
        // 获取缓存的动态键与浮动列的映射关系
        DynamicKeyMapping dynamicKeyMapping = getDynamicKeyMapping();
        // 获取动态键和维度标识的映射信息
        Map<String, String> colKeys = dynamicKeyMapping.getEntryKeyMapping();
        // 获取动态键对应的标识
        String dimNumber = colKeys.get(controlKey);
        // A grid column whose key has no mapping was not built from this scheme, so initialisation
        // stops with an error.
        if (StringUtils.isEmpty(dimNumber)) {
            throw new KDBizException(ResManager.loadKDString("单据体列初始化失败。",
                                                             "ExecuteAnalyseReportPlugin_16",
                                                             "epm-eb-formplugin", new Object[]{}));
        }
        // 获取所有筛选维度
        SchemeDimension schemeDimension = getSchemeDimensionFromParam(null);
        // 判断当前标识是否属于行分割的维度
        if (containDimension(schemeDimension.getRowDimensions(), dimNumber)) {
            // 设置控件属性
            ApplyTemplateUtils.initControl(e, controlKey,"entryentity1",grid, FieldTypeEnum.TextField);
        } else {
            // 文本类型的控件
            AnalysePreColType preColType = AnalysePreColType.getColByNumber(dimNumber);
            // Rate columns (the budget-to-actual rate or a custom rate formula) are text fields so
            // formatted percentages can be shown; other data columns are numbers.
            if (AnalysePreColType.BUD_ACT_RATE == preColType
                    || (preColType == null // 非预置列
                            && executeAnalyseUtil.isRateFormula(dimNumber, getSchemeColSettingMap()))) { // 判断是否为比率公式
                // 设置控件属性
                ApplyTemplateUtils.initControl(e, controlKey,"entryentity1",grid, FieldTypeEnum.TextField);
            } else {// 设置控件属性
                ApplyTemplateUtils.initControl(e, controlKey,"entryentity1",grid, FieldTypeEnum.NumberField);
            }
        }
    }

    /**
     * @description 初始化查询条件
     */
    private void initPanelControl(OnGetControlArgs e) {
        // Fills an empty panel container with runtime field controls built from the panel
        // metadata.
        Control entryControl = e.getControl();
        if (entryControl == null) {
            return;
        }
        Container entryGrid = (Container) entryControl;
        DynamicKeyMapping dynamicKeyMapping = getDynamicKeyMapping();
        if (entryGrid.getItems()
                .isEmpty()) {
            FlexPanelAp flexPanelAp = executeAnalyseUtil.getFlexPanelAp(dynamicKeyMapping, getSchemeDimension());
            List<Control> fieldEdits = ((Container) flexPanelAp.buildRuntimeControl()).getItems();
            executeAnalyseUtil.addThisViewToContainer(entryGrid, fieldEdits, getView());
        }
    }

	/**
	 * Creates the control for one panel field. Row and column dimensions get text fields that hold
	 * range summaries; page dimensions get single-select base data fields. The mapping is read
	 * from the requesting view's show parameter.
	 */
	private void initPanelItemControl(OnGetControlArgs e) {
		String controlKey = e.getKey();
		Container container = this.getControl("querypanel");
		IFormView view = (IFormView) e.getSource();
		FormShowParameter formShowParameter = view.getFormShowParameter();
		DynamicKeyMapping dynamicKeyMapping = getDynamicKeyMapping(formShowParameter);
		Map<String, String> queryParam = dynamicKeyMapping.getPanelKeyMapping();
		String dimNumber = queryParam.get(controlKey);
		if (StringUtils.isEmpty(dimNumber)) {
			throw new KDBizException(ResManager.loadKDString("查询面板初始化失败。",
					"ExecuteAnalyseReportPlugin_17", "epm-eb-formplugin"));
		}
		SchemeDimension schemeDimension = getSchemeDimensionFromParam(formShowParameter);

		if (containDimension(schemeDimension.getRowDimensions(), dimNumber)
				|| containDimension(schemeDimension.getColDimensions(), dimNumber)) {
			// 普通文本框控件实现
			initContainerPanel(e, controlKey, container, FieldTypeEnum.TextField);

		} else if (containDimension(schemeDimension.getPageDimensions(), dimNumber)) {
			// 基础资料控件实现
			initContainerPanel(e, controlKey, container, FieldTypeEnum.BaseDataField);
		} else {
			throw new KDBizException(ResManager.loadKDString("未知的控件类型",
					"ExecuteAnalyseReportPlugin_18", "epm-eb-formplugin"));
		}

	}

	/**
	 * Checks by dimension number.
	 */
	private boolean containDimension(List<Dimension> dimensions, String dimNumber) {
		boolean isContain = false;
		for (Dimension dimension : dimensions) {
			String number = dimension.getNumber();

			if (dimNumber.equals(number)) {
				isContain = true;
				break;
			}
		}
		return isContain;
	}

	/**
	 * 根据字段类型动态加载
	 */
	private void initContainerPanel(OnGetControlArgs e, String controlKey, Container container,
									FieldTypeEnum fieldType) {

		// Creates the matching edit control, attaches it to the container's model and view and
		// returns it through the event; base data fields show the member name.
		if (FieldTypeEnum.TextField == fieldType) {
			TextEdit bsEdit = new TextEdit();
			bsEdit.setKey(controlKey);
			bsEdit.setModel(container.getModel());
			bsEdit.setView(container.getView());
			bsEdit.setFieldKey(controlKey);
			container.getItems().add(bsEdit);
			e.setControl(bsEdit);
		} else if (FieldTypeEnum.BaseDataField == fieldType) {
			BasedataEdit bsEdit = new BasedataEdit();
			bsEdit.setKey(controlKey);
			bsEdit.setModel(container.getModel());
			bsEdit.setView(container.getView());
			bsEdit.setFieldKey(controlKey);
			bsEdit.setDisplayProp("name");
			container.getItems().add(bsEdit);
			e.setControl(bsEdit);
		}

	}

	/**
	 * 初始化表体控件
	 */
	private void initEntityControl(OnGetControlArgs e) {
		// Fixes the grid page size at 10000 rows and, for an empty grid control, adds the runtime
		// columns built from the current metadata.
		Control entryControl = e.getControl();
		if (null != entryControl) {
			EntryGrid entryGrid = (EntryGrid) entryControl;

			DynamicKeyMapping dynamicKeyMapping = getDynamicKeyMapping();
			entryGrid.setPageRow(10000);
			if (entryGrid.getItems().isEmpty()) {
				EntryAp entryAp = getEntryAp(getModelId(), dynamicKeyMapping, getSchemeDimension(),
						getSchemeColSettings(null));
				List<Control> fieldEdits = ((Container) entryAp.buildRuntimeControl()).getItems();

				executeAnalyseUtil.addThisViewToEntryGrid(entryGrid,fieldEdits,this.getView());
			}

		}

	}

	/**
	 * Gives the form a cloned entity type with the dynamic panel and grid properties registered,
	 * so values of the dynamic fields can be stored; the original type is left unchanged.
	 */
	@Override
	public void getEntityType(GetEntityTypeEventArgs e) {
		MainEntityType oldMainType = e.getOriginalEntityType();
		MainEntityType newMainType;
		try {
			newMainType = (MainEntityType) oldMainType.clone();
		} catch (CloneNotSupportedException exp) {
			throw new KDException(exp, new ErrorCode("LoadCustomControlMetasSample", exp.getMessage()), new Object[0]);
		}
		registerDynamicProps(newMainType);
		// 将其设置回e
		e.setNewEntityType(newMainType);
	}

	/**
	 * 注册动态属性
	 */
	private void registerDynamicProps(MainEntityType newMainType) {
		// 注册查询面板动态属性
		registerContainerDynamicProps(newMainType);
		// 表体字段
		registerEntryDynamicProps(newMainType);

	}

	/**
	 * 注册查询面板动态属性
	 */
	private void registerContainerDynamicProps(MainEntityType newMainType) {
		// Registers a text property for each column and row dimension field and a base data
		// property (with its id property) for each page dimension field, then pushes the panel
		// metadata to the view.
		SchemeDimension schemeDimension = getSchemeDimension();
		DynamicKeyMapping dynamicKeyMapping = new DynamicKeyMapping();
		FlexPanelAp flexPanelAp = executeAnalyseUtil.getFlexPanelAp(dynamicKeyMapping, getSchemeDimension());
		Map<String, String> queryParam = dynamicKeyMapping.getPanelKeyMapping();
		registerDimDynamicProps(schemeDimension.getColDimensions(), newMainType, queryParam, FieldTypeEnum.TextField);
		registerDimDynamicProps(schemeDimension.getRowDimensions(), newMainType, queryParam, FieldTypeEnum.TextField);
		registerDimDynamicProps(schemeDimension.getPageDimensions(), newMainType, queryParam,
				FieldTypeEnum.BaseDataField);
		this.getView().updateControlMetadata("querypanel", flexPanelAp.createControl());

	}

	private void registerDimDynamicProps(List<Dimension> dimensions, MainEntityType newMainType,
			Map<String, String> queryParam, FieldTypeEnum type) {
		for (Dimension dimension : dimensions) {
			String controlKey = executeAnalyseUtil.getControlKey(dimension.getNumber(), queryParam);
			if (controlKey == null) {
				continue;
			}
			if (FieldTypeEnum.BaseDataField == type) {
				BasedataProp baseDataProp = ApplyTemplateUtils.createBaseDataProp(controlKey,
						dimension.getMemberModel());
				newMainType.addProperty(baseDataProp);
				newMainType.addProperty((LongProp) baseDataProp.getRefIdProp());
			} else if (FieldTypeEnum.TextField == type) {
				TextProp textProp = ApplyTemplateUtils.createTextProp(controlKey, dimension.getName());
				newMainType.addProperty(textProp);
			}
		}

	}

	/**
	 * 注册表体属性
	 */
	private void registerEntryDynamicProps(MainEntityType newMainType) {
		// Registers grid properties for the row dimension columns and spec_level_count, then for
		// the data columns of the first column dimension. It also rebuilds the key mapping and
		// grid metadata so they match the registered properties.
		EntryType entryType = (EntryType) newMainType.getAllEntities().get("entryentity1");
		entryType.createPropIndexs();
		SchemeDimension schemeDimension = getSchemeDimension();
		List<SchemeColSetting> schemeColSettings = getSchemeColSettings(null);

		DynamicKeyMapping dynamicKeyMapping = getDynamicKeyMapping();
		Map<String, String> colKeys = new HashMap<>(16);
		List<String> colKeyList = new ArrayList<>(16);
		List<BaseColumn> dimCols = executeAnalyseUtil.createRowDimRelCols(getModelId(), colKeys, colKeyList, schemeDimension);
		dimCols.add(executeAnalyseUtil.createTextColumn("spec_level_count", "spec_level_count", "", isShowLevel()));
		ApplyTemplateUtils.registEntryDynamicProps(entryType, dimCols);
		List<Dimension> colDimensions = schemeDimension.getColDimensions();
		if (colDimensions.size() == 0) {
			return;
		}
		Boolean showTotal = true;
		String totalShowName = ResManager.loadKDString("累计数", "ExecuteAnalyseReportPlugin_2",
				"epm-eb-formplugin");

		for (SchemeColSetting schemeColSetting : schemeColSettings) {
			if (AnalysePreColType.AMOUNT_TOTAL.getNumber().equals(schemeColSetting.getNumber())) {
				showTotal = schemeColSetting.getShow();
				totalShowName = getTotalShowName(schemeColSetting.getShowName());
			}
		}

		Dimension dimension = colDimensions.get(0);

		List<BaseColumn> settingCols = executeAnalyseUtil.convertSettingToCols(schemeColSettings, dimension, colKeys,
				colKeyList, getView());

		// 列维度为预算期间时追加累计数列
		if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimension.getNumber())) {
			// The accumulated column is added on first open (no isFirst flag yet) or while a total
			// range is active, when the setting shows it; the flag is then set so later requests
			// rely on needTotal.
			if ((this.getView() == null || this.getView().getPageCache().get("isFirst") == null
					|| this.getView().getPageCache().get("needTotal") != null) && showTotal) {//新打开界面不传isFirst，并且要加上累计列

				executeAnalyseUtil.addColumn(colKeys, colKeyList, schemeColSettings, settingCols, "amountrange", null,
						totalShowName);

				this.getView().getPageCache().put("isFirst", "false");
			}

		}

		//限制最大分析列数
		int MAX_COL_SIZE = BgParamUtils.loadIntParam("EXECUTE_ANALYSE_COL_MAXSIZE", 25000, 10000, 50000);
		if (colKeys.size() > MAX_COL_SIZE) {
			throw new KDBizException(ResManager.loadResFormat("预算执行分析超出最大分析列数（%1），请减少列维度成员的数量。", "ExecuteAnalyseReportPlugin_41", "epm-eb-formplugin",MAX_COL_SIZE));
		}

		// The mapping is replaced with the keys registered here and cached in the page cache.
		dynamicKeyMapping.setEntryKeyMapping(colKeys);
		dynamicKeyMapping.setColKeyList(colKeyList);
		ApplyTemplateUtils.registEntryDynamicProps(entryType, settingCols);// 基础列+动态列
		EntryAp entryAp = getEntryAp(dimCols, settingCols, colKeys);
		cacheDimKeyToMap(dynamicKeyMapping);
		executeAnalyseUtil.updateGridColumns(entryAp, getView(), "entryentity1");
	}

	/**
	 * 处理各类弹窗关闭后的回调
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent event) {
		// Routes dialog results by action id: panel range F7s, share user selection, the tip page
		// (which closes the form), export job results and export settings.
		super.closedCallBack(event);
		String actionId = event.getActionId();
		Object returnData = event.getReturnData();
		if (actionId.startsWith("panel_")) {
			memberRangeF7SelectCallBack(actionId, returnData);
		} else if ("share".equals(actionId)) {
			shareRecord(event);
		} else if ("closeTip".equals(actionId)) {
			this.getView().close();
		} else if ("analyseExportData".equals(actionId)) {
			// The export job result is JSON nested in the task info; on success the file is
			// registered for temporary file checking and downloaded, and any tip messages are
			// shown. On failure the tip messages form the error text.
			if (returnData == null) {
				return;
			}
			Map<String, Object> returnMap = (Map<String, Object>) returnData;
			if (returnMap.size() > 0) {
				Map<String, Object> taskInfo = (Map<String, Object>) SerializationUtils.fromJsonString(
						returnMap.get("taskinfo").toString(), HashMap.class);
				if (taskInfo != null && taskInfo.size() > 0 && taskInfo.containsKey("data")
						&& taskInfo.get("data") != null) {
					Map<String, Object> dataMap = (Map<String, Object>) SerializationUtils
							.fromJsonString(taskInfo.get("data").toString(), HashMap.class);
					String tipMessageJson = (String) dataMap.get("tipMessage");
					List<String> tipMessages = StringUtils.isNotEmpty(tipMessageJson)
							? ((ArrayList<String>) SerializationUtils.fromJsonString(tipMessageJson, ArrayList.class))
							: new ArrayList<>(16);
					boolean success = Convert.toBool(dataMap.get("success"));
					if (success) {
						String url = dataMap.get("fileUrl").toString();
						if (StringUtils.isNotEmpty(url)) {
							ImportAndExportUtil.addTempFileCheck(url, "eb_execanalysereport",
									ApplicationTypeEnum.BGM.getAppnum(), 10000);
							((IClientViewProxy) getView().getService(IClientViewProxy.class)).addAction("download", url);
						}
						if (tipMessages.size() != 0) {
							getView().showTipNotification(String.join(";", tipMessages));
						}
					} else {
						getView().showErrorNotification(ResManager.loadResFormat("导出数据失败： %1", "", "",
								String.join(";", tipMessages)));
					}
				}
				log.info("ExecuteAnalyseReportPlugin_export: " + taskInfo);
			}
		} else if ("exportDataSetting".equals(actionId)) {
			exportDataSettingCallBack(returnData);
		}
	}

	/**
	 * Reads the selection and display type chosen in the export settings dialog and starts the
	 * export.
	 */
	private void exportDataSettingCallBack(Object returnData) {
		if (returnData instanceof Map) {
			Map<String, Object> dataMap = (Map<String, Object>) returnData;
			boolean isSelExport = (boolean) dataMap.get("isSelExport");
			MemberShowType memShowType = MemberShowType.getEnumByValue((String) dataMap.get("memShowType"));
			doExport(isSelExport, memShowType);
		}

	}

	/**
	 * 成员范围选择的回调
	 */
	private void memberRangeF7SelectCallBack(String actionId, Object returnData) {
		// Turns the range F7 result into member conditions: each row gives the member or property
		// id, the range and whether it is a property (type equal to the Property index). The panel
		// text, the filter JSON and any column or period follow-up are then updated.
		Map<String, String> panelKeyMapping = getDynamicKeyMapping().getPanelKeyMapping();
		String dimNumber = panelKeyMapping.get(actionId);
		if (dimNumber == null) {
			return;
		}
		if (returnData instanceof DynamicObjectCollection) {
			IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
			MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(getModelId());
			DynamicObjectCollection collection = (DynamicObjectCollection) returnData;
			List<MemberCondition> memberConditions = new ArrayList<>(10);
			for (DynamicObject returnDatum : collection) {
				Long mid = returnDatum.getLong("mid");
				String scope = returnDatum.getString("scope");
				String type = returnDatum.getString("type");
				boolean isProp = RangeF7PropertyCataEnum.Property.getIndex().equals(type);
				memberConditions.add(new MemberCondition(mid, scope, isProp));
			}
			this.getModel().setValue(actionId,
					memberConditionToString(memberConditions, modelCacheHelper, memberPropCache, dimNumber));
			updateSchemeFilterJson(actionId, memberConditions, true);
			colDimOtherDeal(actionId, getBizModelId(), dimNumber, modelCacheHelper, memberPropCache, memberConditions);

		}
	}

	/**
	 * Follow-up after the column dimension or the budget period changes. Column changes cache the
	 * new column members for the next search and drop the cached column key map. A budget period
	 * panel change on a period column sets the accumulated range to the first and last detail
	 * period of the selected single year, or switches it off and hides its panel when the
	 * selection is not a single year or the total is hidden.
	 */
	private void colDimOtherDeal(String actionId, Long bizModelId, String dimNumber, IModelCacheHelper modelCacheHelper,
			MemberPropCache memberPropCache, List<MemberCondition> memberConditions) {
		Dimension colDimension = getSchemeDimension().getColDimensions().get(0);
		if (colDimension.getNumber().equals(dimNumber)) {
			putBase64CacheByBigObject("colMembers_change",
					getColMembers(memberConditions, modelCacheHelper, memberPropCache, dimNumber, bizModelId));
			getPageCache().remove("curColKeyMap");
		}
		// 列维度为预算期间时，按所选年份的最大期间成员及同年01期成员设置累计区间
		if ("BudgetPeriod".equals(dimNumber) && ("panel_" + dimNumber.toLowerCase()).equals(actionId)) {
			if (isPeriodCol()) {
				String singleYearMaxMember = getSingleYearMaxMember(memberConditions);
				Boolean showTotal = true;
				String totalShowName = null;
				for (SchemeColSetting schemeColSetting : getSchemeColSettings(null)) {
					if (AnalysePreColType.AMOUNT_TOTAL.getNumber().equals(schemeColSetting.getNumber())) {
						showTotal = schemeColSetting.getShow();
						totalShowName = schemeColSetting.getShowName();
						if (StringUtils.isNotEmpty(totalShowName)) {
							totalShowName = ResManager.loadKDString(totalShowName, "amount_total_name", "epm-eb-formplugin");
						}
					}
				}
				// The root period number counts as no single year.
				if (singleYearMaxMember == null || !showTotal || SysDimensionEnum.BudgetPeriod.getNumber().equals(singleYearMaxMember)) {
					getModel().setValue("amountrange", false);
					getModel().setValue("range_pre", null);
					getModel().setValue("range_after", null);
					getView().setVisible(false, "totalpanel");
					return;
				}
				getModel().setValue("amountrange", true);
				List<kd.epm.eb.common.cache.impl.Member> members = modelCacheHelper.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), 0L, singleYearMaxMember, RangeEnum.ALL_DETAIL.getIndex());
				kd.epm.eb.common.cache.impl.Member maxMember = getMaxMember(members);
				if (maxMember == null) {
					throw new KDBizException(ResManager.loadKDString("无法获取最上层成员。", "ExecuteAnalyseReportPlugin_6", "epm-eb-formplugin"));
				}
				String maxMemberNumber = maxMember.getNumber();
				// Example: largest detail FY2024.M12 gives the start period FY2024.M01.
				String minMemberNumber = maxMemberNumber.substring(0, maxMemberNumber.length() - 2) + "01";
				kd.epm.eb.common.cache.impl.Member minMember = modelCacheHelper.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), null, minMemberNumber);
				if (minMember == null) {
					throw new KDBizException(ResManager.loadResFormat("获取期间成员%1失败，请检查。",
							"ExecuteAnalyseReportPlugin_25", "epm-eb-formplugin", minMemberNumber));
				}
				getModel().setValue("range_pre", minMember.getId());
				getModel().setValue("range_after", maxMember.getId());
				getView().setVisible(true, "totalpanel");
				if (StringUtils.isNotEmpty(totalShowName)) {
					Label comboItem = getControl("amountlabel");
					comboItem.setText(totalShowName);
				}

			}
		}

	}

	/**
	 * Empty-row display flag kept in the page cache as "true" or "false"; missing means false.
	 */
	private void setShowEmpty(boolean showEmpty) {
		getPageCache().put("showEmpty", String.valueOf(showEmpty));
	}

	private boolean isShowEmpty() {
		String showEmptyJson = getPageCache().get("showEmpty");
		if (showEmptyJson == null) {
			return false;
		}
		return Convert.toBool(showEmptyJson);
	}

	/**
	 * Member display type value kept in the page cache.
	 */
	private void setShowType(String type) {
		getPageCache().put("showType", type);
	}

	private MemberShowType getShowType() {
		return executeAnalyseUtil.getShowType(getView());
	}

	/**
	 * Unit kept in the page cache as the number from the unit button key; missing means 0.
	 */
	private void setUnit(String unit) {
		getPageCache().put("unit", unit);
	}

	private int getUnit() {
		String unit = getPageCache().get("unit");
		if (unit == null) {
			return 0;
		}
		return Integer.parseInt(unit);
	}

	/**
	 * Applies the show setting to a new page: display type, empty rows and unit with their button
	 * styles. Panel fields whose dimension is fixed by the hidden-dimension map are hidden.
	 */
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

	/**
	 * Loads the show setting for the model, scheme and cached metric member once per instance.
	 */
	private ExecuteAnalyseShowSetting getShowSetting() {
		if (showSetting == null) {
			showSetting = executeAnalyseUtil.getExecuteAnalyseShowSetting(getModelId(), getSchemeId(),
					getOrCacheMetricMember(null));
		}
		return showSetting;
	}

	/**
	 * A shared report uses the unit the recipient saved for that share.
	 */
	private void setDefaultUnit(int defaultUnit) {
		if (isFormEnjoy()) {
			defaultUnit = executeAnalyseUtil.getCurUserDefaultUnit(IDUtils.toLong(getFormCustomParam("shareId")));
		}
		setUnit(String.valueOf(defaultUnit));
		ReportHelper.refreshBtnUnitStyle(defaultUnit, getView(), "btn_unit");
	}

	/**
	 * Saves the unit against the share id for shared reports, or against the scheme id.
	 */
	private void saveDefaultUnit(int defaultUnit) {
		Long reportId = isFormEnjoy() ? IDUtils.toLong(getFormCustomParam("shareId")) : getSchemeId();
		executeAnalyseUtil.saveCurUserDefaultUnit(reportId, defaultUnit);
	}

	/**
	 * Starts sharing. Every panel dimension must resolve to members, since an empty report cannot
	 * be shared. The report card data is cached for shareRecord and a user list opens without the
	 * current user.
	 */
	private void selectShareUsers() {
		List<String> errInfo = new ArrayList<>(16);
		getQueryDimRange(errInfo, null);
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

	/**
	 * Sends the report to the selected users with the current filter, including the total range
	 * and scheme id. When at least one message was sent, the share records are saved on a pool
	 * thread carrying the current trace id and an operation log entry is written.
	 */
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
		Map<String, List<MemberCondition>> queryDimRange = getSchemeDimFilterMap();
		addTotalInfos(queryDimRange);
		addSchemeId(queryDimRange);
		String dataJson = SerializationUtils.toJsonString(queryDimRange);
		String shareCache = getPageCache().get("shareCache");
		Map<String, String> shareMap = (Map<String, String>) SerializationUtils.fromJsonString(shareCache, HashMap.class);
		Long reportId = Long.valueOf(shareMap.get("reportId"));
		String reportType = shareMap.get("reportType");
		Map<Long, Pair<Long, Long>> userIdToPairMsgIdShareId = ReportShareHelper.sendMessageToReceivers(receivers, reportId, reportType, getModelId(), getDataSetId(), isNewEbForm());
		if (userIdToPairMsgIdShareId.size() > 0) {
			getView().showSuccessNotification(ResManager.loadKDString("分享成功。", "ExecuteAnalyseReportPlugin_21", "epm-eb-formplugin"));
			String traceId = RequestContext.getOrCreate().getTraceId();
			EpmThreadPools.CommPools.execute(() -> {
				RequestContext.getOrCreate().setTraceId(traceId);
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
			amountRangeStatusPropertyChanged(true);
		}
	}

	/**
	 * Id of the base data value in a field, or null when the field is empty.
	 */
	private Long getBaseDataId(String property) {
		Object value = getModel().getValue(property);
		if (value instanceof DynamicObject) {
			return ((DynamicObject) value).getLong("id");
		}
		return null;
	}

	/**
	 * True when the scheme row still exists.
	 */
	private boolean checkSchemeExist() {
		return QueryServiceHelper.exists("eb_execschemeentity", new QFilter[]{new QFilter("id", "=", getSchemeId())});
	}

	/**
	 * Returns true, after opening a tip page, when the scheme was deleted, the share was withdrawn
	 * or the control dimensions changed; the close item is exempt.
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

	/**
	 * Compares the business model's control dimension ids with the set captured on the first call
	 * for this page; a different size or a missing id means they changed.
	 */
	private boolean checkControlDimChanged() {
		Set<Long> dimensionIds = new HashSet<>(executeAnalyseUtil.getControlDimension(getBizModelId()));
		String cacheControlDimensionIds = getPageCache().get("cacheControlDimensionIds");
		// 界面，首次打开，缓存值
		if (StringUtils.isEmpty(cacheControlDimensionIds)) {
			getPageCache().put("cacheControlDimensionIds", SerializationUtils.serializeToBase64(dimensionIds));
			return false;
		}
		Set<Long> cacheDimensionIds = (Set<Long>) SerializationUtils.deSerializeFromBase64(cacheControlDimensionIds);

		return cacheDimensionIds.size() != dimensionIds.size()
				|| !dimensionIds.containsAll(cacheDimensionIds);
	}

	/**
	 * 报表是否被分享
	 */
	private boolean checkShared() {
		// Reports opened directly are always considered shared; shared ones ask whether the share
		// is still active.
		if (!isFormEnjoy()) {
			return true;
		}
		return ReportShareHelper.checkSingleEnjoyed(getSchemeId());
	}

	/**
	 * A report counts as shared when the isFormEnjoy parameter is present, whatever its value.
	 */
	private boolean isFormEnjoy() {
		FormShowParameter formShowParameter = getView().getFormShowParameter();
		Object isFormEnjoy = formShowParameter.getCustomParam("isFormEnjoy");
		return isFormEnjoy != null;
	}

	private void openTipPage(String tipInfo) {
		if (tipInfo == null) {
			tipInfo = ResManager.loadKDString("执行分析表对应的方案已删除。", "ExecuteAnalyseReportPlugin_24", "epm-eb-formplugin");
		}
		CloseCallBack closeCallBack = new CloseCallBack(this, "closeTip");
		executeAnalyseUtil.openTipPage(tipInfo, getView(), closeCallBack);
	}

	/**
	 * Routes field changes: panel fields update the filter JSON, range_ fields the total range,
	 * amountrange the total switch.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String name = e.getProperty().getName();
		Object newValue = e.getChangeSet()[0].getNewValue();
		if (name.startsWith("panel_")) {
			filterPanelDimFilterChanged(name, newValue);
		} else if (name.startsWith("range_")) {
			amountRangePeriodPropertyChanged(name, newValue);
		} else if ("amountrange".equals(name)) {
			amountRangeStatusPropertyChanged(newValue);
		}
	}

	/**
	 * Records whether the total is active for the next search, drops the cached column key map
	 * since the accumulated column may appear or disappear, and stores 1 or 0 under amountrange in
	 * the filter JSON.
	 */
	private void amountRangeStatusPropertyChanged(Object newValue) {
		Boolean amountCountStatus = Convert.toBool(newValue, false);
		if (amountCountStatus) {
			getPageCache().put("needTotal_change", "true");
		} else {
			getPageCache().remove("needTotal_change");
		}
		getPageCache().remove("curColKeyMap");
		// 更新过滤条件
		updateSchemeFilterJson("amountrange", Collections.singletonList(new MemberCondition(amountCountStatus ? 1L : 0L)), false);

	}

	// 执行分析表只存在页面维度成员过滤
	private void filterPanelDimFilterChanged(String dimControlKey, Object newValue) {
		// Page dimension fields update the filter JSON on every change; row and column text fields
		// only when cleared, because their selections are written by the range F7 callback.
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

	/**
	 * Stores the chosen range period in the filter JSON and caches its id for the total caption;
	 * clearing the field stores null.
	 */
	private void amountRangePeriodPropertyChanged(String rangePeriodControlKey, Object newValue) {
		List<MemberCondition> memberConditions = null;
		if (newValue instanceof DynamicObject) {
			Long periodMemberId = ((DynamicObject) newValue).getLong("id");
			memberConditions = Collections.singletonList(new MemberCondition(periodMemberId));

			getPageCache().put(
					"range_pre".equals(rangePeriodControlKey) ? "range_pre_member" : "range_after_member",
					String.valueOf(periodMemberId)
			);
		}
		updateSchemeFilterJson(rangePeriodControlKey, memberConditions, false);
	}

	/**
	 * Read-modify-write of the filter JSON in schemefilter_tag. Dimension fields are stored under
	 * the dimension number, other fields under their own key; null members are stored as a null
	 * entry.
	 */
	private void updateSchemeFilterJson(String controlKey, List<MemberCondition> members, boolean isDim) {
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

	/**
	 * Parses the filter JSON; an empty field gives an empty map.
	 */
	private Map<String, List<MemberCondition>> getSchemeFilterMap() {
		String cache = (String) getModel().getValue("schemefilter_tag");
		if (StringUtils.isNotEmpty(cache)) {
			return ObjectSerialUtil.parseObject(cache, new TypeReference<Map<String, List<MemberCondition>>>() {
			});
		}
		return new HashMap<>(0);
	}

	/**
	 * Keeps only panel dimensions with conditions, dropping pkId, range and total entries.
	 */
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


	/**
	 * Conditions for one dimension, or a new empty list.
	 */
	private List<MemberCondition> getDimMemberQueryFilter(String dimNumber) {
		List<MemberCondition> memberConditions = getSchemeFilterMap().get(dimNumber);
		if (memberConditions == null) {
			return new ArrayList<>(0);
		}
		return memberConditions;
	}

	/**
	 * Applies a loaded filter scheme: its member ranges go to the panel and the filter JSON. After
	 * a reset request, the grid is reloaded for the last path step, either the initial query or
	 * the step's branch.
	 */
	@Override
	public void afterSetModelValue(DynamicObject scheme) {
		super.afterSetModelValue(scheme);
		String schemeFilterJson = scheme.getString("schemefilter_tag");

		Map<String, List<MemberCondition>> memberQueryRange = executeAnalyseUtil
				.upgradeCurScheme(schemeFilterJson);
		if (CollectionUtils.isEmpty(memberQueryRange)) {
			return;
		}
		setSavedMembers(memberQueryRange, null);
		setSchemeFilterJson(memberQueryRange, null);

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

	/**
	 * A total is needed when the amountrange switch is on and the period selection is a single
	 * year on a period column.
	 */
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
		// True when the budget period is a column dimension and the selection resolves to one
		// year, other than the root period.
		String singleYearMaxMember = getSingleYearMaxMember(memberConditions);
		return isPeriodCol() && singleYearMaxMember != null && !SysDimensionEnum.BudgetPeriod.getNumber().equals(singleYearMaxMember);
	}

	/**
	 * 期间是否列维度
	 */
	private Boolean isPeriodCol() {
		// True when a column dimension is the budget period.
		String periodNumber = SysDimensionEnum.BudgetPeriod.getNumber();
		SchemeDimension schemeDimension = getSchemeDimension();
		List<Dimension> colDimensions = schemeDimension.getColDimensions();
		return getDimension(colDimensions, periodNumber) != null;
	}

    /**
     * Reduces the period selection to one code. A text field (range selection) resolves its
     * members: all must share the year before the first dot, otherwise null; a bare year among
     * them leaves just the year; periods are combined through comparePeriod into year.period. A
     * base data field returns its number. No conditions give null.
     */
    private String getSingleYearMaxMember(List<MemberCondition> memberConditions) {
        final Long modelId = this.getModelId();
        Long bizModelId = this.getBizModelId();
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelId);

        DynamicKeyMapping dynamicKeyMapping = this.getDynamicKeyMapping();
        Map<String, String> queryParam = dynamicKeyMapping.getPanelKeyMapping();

        String controlKey = executeAnalyseUtil.getControlKey(SysDimensionEnum.BudgetPeriod.getNumber(), queryParam);
        if (memberConditions == null) {
            memberConditions = this.getDimMemberQueryFilter(SysDimensionEnum.BudgetPeriod.getNumber());
        }
        if (CollectionUtils.isEmpty(memberConditions)) {
            return null;
        }
        String yearNumber;
        String periodNumber;
        String budgetPeriodNumber;
        Object memberObj = this.getModel().getValue(controlKey);
        if (memberObj instanceof String) {
            yearNumber = null;
            periodNumber = null;
            List<kd.epm.eb.common.cache.impl.Member> finalFilterMembers = this.getFinalFilterMembers(memberConditions, modelCacheHelper, memberPropCache, SysDimensionEnum.BudgetPeriod.getNumber(), bizModelId);

            for (kd.epm.eb.common.cache.impl.Member member : finalFilterMembers) {
                String number = member.getNumber();
                String[] split = number.split("\\.");
                if (yearNumber == null) {
                    yearNumber = split[0];
                    if (split.length > 1) {
                        periodNumber = split[1];
                    }
                } else if (!yearNumber.equals(split[0])) {
                    return null;
                } else {
                    if (split.length == 1) {
                        periodNumber = null;
                        continue;
                    }
                    if (split.length > 1) {
                        periodNumber = executeAnalyseUtil.comparePeriod(periodNumber, split[1]);
                    }
                }
            }
            if (periodNumber == null) {
                budgetPeriodNumber = yearNumber;
            } else {
                budgetPeriodNumber = yearNumber + "." + periodNumber;
            }
            return budgetPeriodNumber;
        } else if (memberObj instanceof DynamicObject) {
            String value = ((DynamicObject) memberObj).getString("number");
            return value;
        }

        return null;
    }

    /**
     * 获取当前列中 预算期间维度
     */
    private Dimension getPeriodDimension(List<Dimension> colDimensions) {
        String periodNumber = SysDimensionEnum.BudgetPeriod.getNumber();
        return this.getDimension(colDimensions, periodNumber);
    }

    /**
     * Reads the request action before anything else and registers the grid's hyperlink listener
     * for control balance cells.
     */
    @Override
    public void initialize() {
        super.initialize();
        this.dealQueryString();
        // 超链接点击事件
        EntryGrid entryGrid = this.getControl("entryentity1");
        entryGrid.addHyperClickListener(this);
    }

    /**
     * Reads the action after "&ac=" in the request query string. A search promotes the pending
     * column members and total flag to the values used when the columns are built, so the new grid
     * reflects the panel; a loadScheme sets the flag that makes initFilterScheme skip once.
     */
    private void dealQueryString() {
        RequestContext requestContext = RequestContext.getOrCreate();
        String queryString = requestContext.getQueryString();
        if (StringUtils.isEmpty(queryString)) {
            return;
        }
        String[] split = queryString.split("&ac=");
        if (split.length != 2) {
            return;
        }
        IPageCache pageCache = this.getView().getPageCache();
        if ("search".equals(split[1])) {
            //查询过的参数变化，应该取出来赋值，并重置标识位需要查询的参数
            String colMembers_change = pageCache.getBigObject("colMembers_change");
            if (StringUtils.isNotEmpty(colMembers_change)) {
                pageCache.putBigObject("colMembers", colMembers_change);
            }
            String needTotal_change = pageCache.get("needTotal_change");
            if (StringUtils.isNotEmpty(needTotal_change)) {
                pageCache.put("needTotal", needTotal_change);
            } else {
                pageCache.remove("needTotal");
            }
        } else if ("loadScheme".equals(split[1])) {
            pageCache.put("loadScheme", "true");
        }
    }

    /**
     * True when the request action after "&ac=" is reset.
     */
    private boolean isFilterSchemeLoadOp() {
        RequestContext requestContext = RequestContext.getOrCreate();
        String queryString = requestContext.getQueryString();
        if (StringUtils.isEmpty(queryString)) {
            return false;
        }
        String[] split = queryString.split("&ac=");
        if (split.length != 2) {
            return false;
        }
        return "reset".equals(split[1]);
    }

    /**
     * App id resolved without the workflow case.
     */
    @Override
    public String getBizAppId() {
        return getBizAppId4WF(false);
    }

    /**
     * Message-centre requests resolve to the app id given by getAppIdFromMsgCentral4BGRP.
     */
    public String getAppIdFromMsgCentral(String appId, Long modelId) {
        // 消息中心跳转时返回BGRP的appId
        return getAppIdFromMsgCentral4BGRP(appId, modelId);
    }

    public boolean notCheckPermInWorkFlow() {
        return false;
    }

    /**
     * Updates a button caption; the text is stored under the zh_CN language key only.
     */
    private void updateBtnShow(String btnKey, String emptyTypeShow) {
        Map<String, Object> language = new HashMap<>();
        Map<String, Object> param = new HashMap<>();
        language.put(LanguageUtils.getLang(Lang.zh_CN).toString(), emptyTypeShow);
        param.put("text", language);
        this.getView().updateControlMetadata(btnKey, param);
    }

    /**
     * 新增自定义维度
     */
    private void addNewCustomDim(SchemeDimension schemeDimension, DynamicObject curScheme, FormShowParameter formShowParameter) {
        // Adds dataset dimensions the scheme lacks as page dimensions with their root member and
        // range ALL. Without a business model only control dimensions are added; dimensions
        // already on any axis and the internal company dimension are skipped. For the new form
        // variant an internal company page dimension is then removed.
        long dataset = curScheme.getLong("bizmodel.id");
        long modelId = curScheme.getLong("model.id");
        List<Dimension> dimensions = DatasetServiceHelper.getInstance().listDimensionByDatasetId_Exec(dataset);
        // 控制规则维
        Long bizModelId = DatasetServiceHelper.getInstance().queryBizmodelByDatasetId(dataset);
        List<Long> controlDimension = executeAnalyseUtil.getControlDimension(bizModelId);
        boolean isFullBudget = CommonUtils.hasBusinessModel(modelId);
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        List<Dimension> pageDimensions = schemeDimension.getPageDimensions();
        for (Dimension dimension : dimensions) {
            Long dimensionId = dimension.getId();
            // 非全面预算时，仅添加控制规则维
            if (isFullBudget || controlDimension.contains(dimensionId)) {
            } else {
                continue;
            }
            if (checkContain(schemeDimension.getRowDimensions(), dimensionId)
                    || checkContain(schemeDimension.getColDimensions(), dimensionId)
                    || checkContain(pageDimensions, dimensionId)) {
                continue;
            }

            if (SysDimensionEnum.InternalCompany.getNumber().equals(dimension.getNumber())) {
                continue;
            }

            pageDimensions.add(dimension);

            String number = dimension.getNumber();
            Member member = Member.loadFormCache(
                    modelCacheHelper.getRootMember(number, dimension.getViewId()));
            if (member == null) {
                throw new KDBizException(ResManager.loadKDString("获取成员信息失败。", "ExecuteAnalyseSchemeEditPlugin_4", "epm-eb-formplugin"));
            }
            member.setRange(RangeEnum.ALL.getIndex());
            List<Member> members = Collections.singletonList(member);
            dimension.setMembers(members);
        }

        // The new variant is detected from the show parameter or, failing that, from the view.
        boolean newEbForm = (formShowParameter != null && "true".equals(formShowParameter.getCustomParam("newEbForm"))) || NewEbAppUtil.isNewEbForm(this.getView());
        if (!newEbForm) {
            return;
        }

        Dimension dimension = null;
        for (Dimension pageDimension : pageDimensions) {
            if (SysDimensionEnum.InternalCompany.getNumber().equals(pageDimension.getNumber())) {
                dimension = pageDimension;
                break;
            }
        }
        if (dimension != null) {
            pageDimensions.remove(dimension);
        }
    }

    /**
     * Compares dimension ids; an empty list or null id gives false.
     */
    private boolean checkContain(List<Dimension> dimensions, Long dimensionId) {
        if (dimensions.size() == 0 || dimensionId == null) {
            return false;
        }

        for (Dimension dimension : dimensions) {
            if (dimension.getId().equals(dimensionId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the panel summary of member conditions, like "Name_RangeName;Name2". Property
     * conditions show the property value name; the ONLY range adds no suffix; unknown members or
     * properties are skipped. An empty list gives an empty string.
     */
    private String memberConditionToString(List<MemberCondition> conditions, IModelCacheHelper modelCacheHelper, MemberPropCache memberPropCache, String dimNumber) {

        if (CollectionUtils.isEmpty(conditions)) {
            return "";
        }
        Long viewId = modelCacheHelper.getViewByBusModelAndDimNumber(this.getBizModelId(), dimNumber);

        List<String> list = new ArrayList<>(conditions.size());
        for (MemberCondition condition : conditions) {
            StringBuilder showItemValue = new StringBuilder();
            if (condition.isProp()) {
                CustomPropertyValue propertyValue = memberPropCache.getPropertyValue(IDUtils.toLong(condition.getId()));
                if (propertyValue == null) {
                    continue;
                }
                showItemValue.append(propertyValue.getName());
            } else {
                kd.epm.eb.common.cache.impl.Member member = modelCacheHelper.getMember(dimNumber, viewId, IDUtils.toLong(condition.getId()));

                if (member == null) {
                    continue;
                }
                showItemValue.append(member.getName());
            }

            RangeEnum rangeEnum = RangeEnum.getRangeByVal(condition.getRange());
            if (rangeEnum != null && !(RangeEnum.ONLY == rangeEnum)) {
                showItemValue.append("_").append(rangeEnum.getName());
            }
            if (showItemValue.length() > 0) {
                list.add(showItemValue.toString());
            }

        }

        return StringUtils.join(list.toArray(), ";");

    }

    /**
     * Whether spec_level_count is shown, from the report form's field default; false when unset.
     */
    private boolean isShowLevel() {
        return (Boolean) CommonUtils.getMetaDataFieldDefaultValue("eb_execanalysereport", "showlevel", () -> {
            return false;
        });
    }


    /**
     * Opens the balance detail for a control balance cell. The member map is built from the column
     * member (the range end period for the accumulated column, the largest detail period for a
     * period column), the page field values and the clicked row's members, with periods converted
     * to their largest detail period. The month balance is queried and the first result is shown
     * in a modal.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        super.hyperLinkClick(hyperLinkClickEvent);
        int rowIndex = hyperLinkClickEvent.getRowIndex();
        // 获取点击的字段
        String fieldName = hyperLinkClickEvent.getFieldName();
        Map<String, String> colKeyMap = this.getCurColKeyMap();
        String colKey = colKeyMap.get(fieldName);

        AnalysePreColType preColType = AnalysePreColType.getColByNumber(colKey);
        if (AnalysePreColType.CONTROL_BALANCE != preColType) {
            return;
        }
        if (StringUtils.isEmpty(colKey)) {
            return;
        }
        // 获取列key
        String colMember = fieldName.replace("entryentity_", "");
        colMember = colMember.replace("_" + colKey, "");
        Long modelId = this.getModelId();
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        String member = null;
        SchemeDimension schemeDimension = this.getSchemeDimension();
        List<Dimension> colDimensions = schemeDimension.getColDimensions();
        if (colDimensions == null || colDimensions.size() == 0) {
            return;
        }
        Dimension dimension = colDimensions.get(0);

        if (StringUtils.isNotEmpty(colMember)) {
            if ("amountrange".equals(colMember)) {
                member = this.getMinOrMaxPeriodNumber(this.getModel().getValue("range_after"), modelCacheHelper, false);
            } else {
                // 判断当前列维信息的预算期间标识
                if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimension.getNumber())) {
                    // 获取当前维度上的最大预算期间
                    member = this.getMinOrMaxPeriodNumber(colKeyMap.get(colMember), modelCacheHelper, false);
                } else {
                    member = colKeyMap.get(colMember);
                }
            }
        }

        if (StringUtils.isEmpty(member)) {
            return;
        }

        Map<String, String> dimMemberMap = new HashMap<>(16);
        dimMemberMap.put(dimension.getNumber(), member);

        Map<String, String> queryParam = this.getDynamicKeyMapping().getPanelKeyMapping();
        List<Dimension> pageDimensions = schemeDimension.getPageDimensions();
        for (Dimension pageDimension : pageDimensions) {
            String number = pageDimension.getNumber();
            String controlKey = executeAnalyseUtil.getControlKey(number, queryParam);
            // 维度成员编码
            String memberNumber = (String) this.getValue(controlKey, "number");
            if ("BudgetPeriod".equals(number)) {
                String maxPeriodNumber = this.getMinOrMaxPeriodNumber(memberNumber, modelCacheHelper, false);
                if (StringUtils.isNotEmpty(maxPeriodNumber)) {
                    dimMemberMap.put(number, maxPeriodNumber);
                }
            } else {
                dimMemberMap.put(number, memberNumber);
            }
        }

        long dataSetId = this.getDataSetId();
        Long bizModelId = modelCacheHelper.getBusModelByDataSet(dataSetId);
        Map<String, Long> viewMap = modelCacheHelper.getViewsByBusModel(bizModelId);
        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("entryentity1", rowIndex);
        List<String> rowDimKeys = this.getRowDimKeys();
        List<String> rowDimControlKeys = AnalyseBudgetQueryService.getInstance().getRowDimControlKeys(rowDimKeys, this.getCurColKeyMap());
        for (int i = 0; i < rowDimControlKeys.size(); i++) {
            String dimKey = rowDimKeys.get(i);
            String rowDimControlKey = rowDimControlKeys.get(i);
            String rowMemberIdStr = entryRowEntity.getString(rowDimControlKey);
            Long rowMemberId = ConvertUtils.toLong(rowMemberIdStr);
            kd.epm.eb.common.cache.impl.Member rowMember = modelCacheHelper.getMember(dimKey, viewMap.get(dimKey), rowMemberId);
            if (rowMember == null) {
                continue;
            }
            if ("BudgetPeriod".equals(dimKey)) {
                String maxPeriodNumber = this.getMinOrMaxPeriodNumber(rowMember, modelCacheHelper, false);
                if (StringUtils.isNotEmpty(maxPeriodNumber)) {
                    dimMemberMap.put(dimKey, maxPeriodNumber);
                }
            } else {
                dimMemberMap.put(dimKey, rowMember.getNumber());
            }
        }

        log.info("dimMemberMap: " + SerializationUtils.toJsonString(dimMemberMap));
        // Balance query for this member combination with the month control setting type.
        Collection<IBudgetBalance> balances = new BgControlCallerImpl().queryBalance(modelId, Lists.newArrayList(dimMemberMap), Lists.newArrayList(BgControlSettingTypeEnum.MONTH.getNumber()), true, true, bizModelId);
        if (balances == null || balances.size() == 0) {
            return;
        }

        IBudgetBalance balance = balances.iterator().next();
        Map<String, Object> params = new HashMap<>(16);
        Collection<Dimension> userDefineDims = balance.getBizModel().getUserDefinedDimensions();
        String memberString = BgControlUtils.getMemberString(balance, true, userDefineDims);

        List<String> controlDimensions = AnalyseBudgetQueryService.getInstance().getControlDimensions(modelId, bizModelId, dataSetId);
        Map<String, Member> map = new HashMap<>(controlDimensions.size());
        for (String controlDimension : controlDimensions) {
            map.put(controlDimension, balance.getMember(this.isBudget(balance), dimension.getNumber()));
        }
        params.put("memberData", SerializationUtils.serializeToBase64(map));

        Map<String, Object> toMaps = balance.toMap();
        toMaps.put("definedDimMem", memberString);
        log.info("balances: " + SerializationUtils.toJsonString(toMaps));
        params.put("budgetBalance", SerializationUtils.serializeToBase64(toMaps));

        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("eb_balancecaldetail");
        parameter.setCustomParams(params);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(parameter);
    }

    /**
     * Treats the balance as budget when the actual entity and account long numbers contain the
     * budget ones.
     */
    private boolean isBudget(IBudgetBalance bgBalance) {
        Member bgEntity = bgBalance.getMember(true, SysDimensionEnum.Entity.getNumber());
        Member acEntity = bgBalance.getMember(false, SysDimensionEnum.Entity.getNumber());

        Member bgAccount = bgBalance.getMember(true, SysDimensionEnum.Account.getNumber());
        Member acAccount = bgBalance.getMember(false, SysDimensionEnum.Account.getNumber());
        // 实际成员长编码包含预算成员长编码时视为预算
        if (acEntity.getLongNumber().contains(bgEntity.getLongNumber()) && acAccount.getLongNumber().contains(bgAccount.getLongNumber())) {
            return true;
        }
        return false;
    }

}
