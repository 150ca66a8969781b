package kd.epm.eb.formplugin.executeanalyse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.EntryAp;
import kd.epm.eb.business.applybill.util.ApplyTemplateUtils;
import kd.epm.eb.business.executeanalyse.ExecuteAnalyseUtil;
import kd.epm.eb.business.utils.ImportAndExportUtil;
import kd.epm.eb.common.applybill.MemberShowType;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.FieldTypeEnum;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.RangeF7PropertyCataEnum;
import kd.epm.eb.common.execanalyse.AnalysePreColType;
import kd.epm.eb.common.execanalyse.DynamicKeyMapping;
import kd.epm.eb.common.execanalyse.SchemeColSetting;
import kd.epm.eb.common.execanalyse.SchemeDimension;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.common.utils.param.BgParamUtils;

/**
 * @Description 预算执行分析报表
 */
public class ExecuteAnalyseReportPlugin extends ReportFormPlugin implements HyperLinkClickListener {

	private DynamicKeyMapping dynamicKeyMapping = null;

	/**
	 * 基础列设置
	 */
	private final List<SchemeColSetting> schemeColSettings = new ArrayList<>(16);

	private static final ExecuteAnalyseUtil executeAnalyseUtil = ExecuteAnalyseUtil.getInstance();

	private static final Log log = LogFactory.getLog(ExecuteAnalyseReportPlugin.class);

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

		// Row and column dimensions are checked first, so a dimension also listed as a page
		// dimension gets a text field. A dimension found in no list is rejected.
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
		Control entryControl = e.getControl();
		if (null != entryControl) {
			EntryGrid entryGrid = (EntryGrid) entryControl;

			DynamicKeyMapping dynamicKeyMapping = getDynamicKeyMapping();
			// Up to 10000 rows are shown on one page.
			entryGrid.setPageRow(10000);
			// Columns are built only while the grid is empty, so a repeated control request does
			// not add them twice.
			if (entryGrid.getItems().isEmpty()) {
				EntryAp entryAp = getEntryAp(getModelId(), dynamicKeyMapping, getSchemeDimension(),
						getSchemeColSettings(null));
				List<Control> fieldEdits = ((Container) entryAp.buildRuntimeControl()).getItems();

				executeAnalyseUtil.addThisViewToEntryGrid(entryGrid,fieldEdits,this.getView());
			}

		}

	}

	@Override
	public void getEntityType(GetEntityTypeEventArgs e) {
		MainEntityType oldMainType = e.getOriginalEntityType();
		MainEntityType newMainType;
		try {
			// Dynamic properties are added to a copy of the original entity type, and the copy is
			// handed back through setNewEntityType.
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
		SchemeDimension schemeDimension = getSchemeDimension();
		// A fresh mapping is filled by getFlexPanelAp and used only for the panel keys here, not
		// the one returned by getDynamicKeyMapping.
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
			// A dimension that getControlKey finds no panel key for gets no property.
			if (controlKey == null) {
				continue;
			}
			if (FieldTypeEnum.BaseDataField == type) {
				BasedataProp baseDataProp = ApplyTemplateUtils.createBaseDataProp(controlKey,
						dimension.getMemberModel());
				newMainType.addProperty(baseDataProp);
				// The reference id property is registered together with the basedata property.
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
		EntryType entryType = (EntryType) newMainType.getAllEntities().get("entryentity1");
		// The property indexes are created before any dynamic entry property is registered.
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
		// With no column dimension, only the row dimension columns and spec_level_count are
		// registered. The key mapping and the grid columns are then left as they were.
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

		// Only the first column dimension drives the setting columns and the period check below.
		Dimension dimension = colDimensions.get(0);

		List<BaseColumn> settingCols = executeAnalyseUtil.convertSettingToCols(schemeColSettings, dimension, colKeys,
				colKeyList, getView());

		// 列维度为预算期间时追加累计数列
		if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimension.getNumber())) {
			// The accumulated column is added only when there is no view, on first open (no
			// "isFirst" in the page cache), or when "needTotal" is cached, and only if the scheme
			// shows it. Caching "isFirst" afterwards makes later rebuilds skip it unless
			// "needTotal" is set.
			if ((this.getView() == null || this.getView().getPageCache().get("isFirst") == null
					|| this.getView().getPageCache().get("needTotal") != null) && showTotal) {//新打开界面不传isFirst，并且要加上累计列

				executeAnalyseUtil.addColumn(colKeys, colKeyList, schemeColSettings, settingCols, "amountrange", null,
						totalShowName);

				this.getView().getPageCache().put("isFirst", "false");
			}

		}

		//限制最大分析列数
		int MAX_COL_SIZE = BgParamUtils.loadIntParam("EXECUTE_ANALYSE_COL_MAXSIZE", 25000, 10000, 50000);
		// colKeys has been passed to both the row dimension column builder and the setting column
		// conversion, and the accumulated column was added above, so everything they put in it
		// counts toward this limit.
		if (colKeys.size() > MAX_COL_SIZE) {
			throw new KDBizException(ResManager.loadResFormat("预算执行分析超出最大分析列数（%1），请减少列维度成员的数量。", "ExecuteAnalyseReportPlugin_41", "epm-eb-formplugin",MAX_COL_SIZE));
		}

		// The mappings are stored and cached before the grid columns are updated, so later lookups
		// use the keys just built.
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
		super.closedCallBack(event);
		String actionId = event.getActionId();
		Object returnData = event.getReturnData();
		// Panel action ids start with "panel_" and are keys of the panel key mapping.
		if (actionId.startsWith("panel_")) {
			memberRangeF7SelectCallBack(actionId, returnData);
		} else if ("share".equals(actionId)) {
			shareRecord(event);
		} else if ("closeTip".equals(actionId)) {
			this.getView().close();
		} else if ("analyseExportData".equals(actionId)) {
			if (returnData == null) {
				return;
			}
			Map<String, Object> returnMap = (Map<String, Object>) returnData;
			// An empty return map is ignored. A non-empty one is read for "taskinfo" as a JSON
			// string.
			if (returnMap.size() > 0) {
				Map<String, Object> taskInfo = (Map<String, Object>) SerializationUtils.fromJsonString(
						returnMap.get("taskinfo").toString(), HashMap.class);
				if (taskInfo != null && taskInfo.size() > 0 && taskInfo.containsKey("data")
						&& taskInfo.get("data") != null) {
					Map<String, Object> dataMap = (Map<String, Object>) SerializationUtils
							.fromJsonString(taskInfo.get("data").toString(), HashMap.class);
					String tipMessageJson = (String) dataMap.get("tipMessage");
					// A missing or empty tipMessage gives an empty list, so the joins below yield
					// an empty string.
					List<String> tipMessages = StringUtils.isNotEmpty(tipMessageJson)
							? ((ArrayList<String>) SerializationUtils.fromJsonString(tipMessageJson, ArrayList.class))
							: new ArrayList<>(16);
					boolean success = Convert.toBool(dataMap.get("success"));
					if (success) {
						String url = dataMap.get("fileUrl").toString();
						if (StringUtils.isNotEmpty(url)) {
							// The exported file URL is registered as a temporary file before the
							// client is told to download it.
							ImportAndExportUtil.addTempFileCheck(url, "eb_execanalysereport",
									ApplicationTypeEnum.BGM.getAppnum(), 10000);
							((IClientViewProxy) getView().getService(IClientViewProxy.class)).addAction("download", url);
						}
						if (tipMessages.size() != 0) {
							getView().showTipNotification(String.join(";", tipMessages));
						}
					} else {
						// On failure, all tip messages are joined with ";" into the error text.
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

	private void exportDataSettingCallBack(Object returnData) {
		if (returnData instanceof Map) {
			Map<String, Object> dataMap = (Map<String, Object>) returnData;
			// The map must hold a boolean "isSelExport", or the cast fails.
			boolean isSelExport = (boolean) dataMap.get("isSelExport");
			MemberShowType memShowType = MemberShowType.getEnumByValue((String) dataMap.get("memShowType"));
			doExport(isSelExport, memShowType);
		}

	}

	/**
	 * 成员范围选择的回调
	 */
	private void memberRangeF7SelectCallBack(String actionId, Object returnData) {
		Map<String, String> panelKeyMapping = getDynamicKeyMapping().getPanelKeyMapping();
		String dimNumber = panelKeyMapping.get(actionId);
		// Action ids that are not mapped to a panel dimension are ignored.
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
				// A row counts as a property condition only when its type equals the Property
				// index.
				boolean isProp = RangeF7PropertyCataEnum.Property.getIndex().equals(type);
				memberConditions.add(new MemberCondition(mid, scope, isProp));
			}
			// The panel text is set and the filter JSON updated before the column dimension
			// handling, which reads the same conditions.
			this.getModel().setValue(actionId,
					memberConditionToString(memberConditions, modelCacheHelper, memberPropCache, dimNumber));
			updateSchemeFilterJson(actionId, memberConditions, true);
			colDimOtherDeal(actionId, getBizModelId(), dimNumber, modelCacheHelper, memberPropCache, memberConditions);

		}
	}

	private void colDimOtherDeal(String actionId, Long bizModelId, String dimNumber, IModelCacheHelper modelCacheHelper,
			MemberPropCache memberPropCache, List<MemberCondition> memberConditions) {
		Dimension colDimension = getSchemeDimension().getColDimensions().get(0);
		// Only a change to the first column dimension recaches its members and drops
		// "curColKeyMap", so the column keys are built again.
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
							// A non-empty configured name is passed through resource lookup. With
							// no setting, totalShowName stays null and the label keeps its text.
							totalShowName = ResManager.loadKDString(totalShowName, "amount_total_name", "epm-eb-formplugin");
						}
					}
				}
				// The accumulated range is cleared and hidden when there is no single-year max
				// member, when the total column is switched off, or when the max member is the
				// BudgetPeriod dimension root itself.
				if (singleYearMaxMember == null || !showTotal || SysDimensionEnum.BudgetPeriod.getNumber().equals(singleYearMaxMember)) {
					getModel().setValue("amountrange", false);
					getModel().setValue("range_pre", null);
					getModel().setValue("range_after", null);
					getView().setVisible(false, "totalpanel");
					return;
				}
				getModel().setValue("amountrange", true);
				// All detail members under the single-year max member are fetched, and
				// getMaxMember picks the range end from them.
				List<kd.epm.eb.common.cache.impl.Member> members = modelCacheHelper.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), 0L, singleYearMaxMember, RangeEnum.ALL_DETAIL.getIndex());
				kd.epm.eb.common.cache.impl.Member maxMember = getMaxMember(members);
				if (maxMember == null) {
					throw new KDBizException(ResManager.loadKDString("无法获取最上层成员。", "ExecuteAnalyseReportPlugin_6", "epm-eb-formplugin"));
				}
				String maxMemberNumber = maxMember.getNumber();
				// The first period of the year is derived by swapping the last two characters of
				// the max member number for "01", so a number ending in "12" gives the same prefix
				// ending in "01". This relies on the last two characters being the period within
				// the year.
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

	private void setShowEmpty(boolean showEmpty) {
		getPageCache().put("showEmpty", String.valueOf(showEmpty));
	}

	private boolean isShowEmpty() {
		String showEmptyJson = getPageCache().get("showEmpty");
		// When nothing is cached, empty rows are not shown.
		if (showEmptyJson == null) {
			return false;
		}
		return Convert.toBool(showEmptyJson);
	}

	private void setShowType(String type) {
		getPageCache().put("showType", type);
	}

	private MemberShowType getShowType() {
		return executeAnalyseUtil.getShowType(getView());
	}

	private void setUnit(String unit) {
		getPageCache().put("unit", unit);
	}

	private int getUnit() {
		String unit = getPageCache().get("unit");
		// When nothing is cached, the unit is 0. A cached value must be an integer string.
		if (unit == null) {
			return 0;
		}
		return Integer.parseInt(unit);
	}

}
