/*
 * Backs a dialog that edits the total-row settings of a fixed template. It covers three groups of
 * settings: per-dimension sort rules in ENTRYENTITY, per-dimension title formats with multilingual
 * prefixes and suffixes in ENTRYENTITY1, and a show-top-level-only flag. afterCreateNewData fills
 * these from the form show parameter's custom params, which arrive as JSON, serialized bytes or
 * Base64 strings. Pressing btn_ok runs handleConfirm, which validates the sort rules and then the
 * title formats, returns one map to the parent view and closes the dialog. The page cache carries
 * the float range from loading to validation, and the serialized affix set from validation to the
 * returned map.
 */
package kd.epm.eb.formplugin.template;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.AffixEnum;
import kd.epm.eb.common.reportprocess.entity.dto.FixReportSortDiminfoDto;
import kd.epm.eb.common.reportprocess.entity.dto.FixReportTotalTitleFormatDto;
import kd.epm.eb.common.reportprocess.entity.dto.FixReportTotalTitleMuliTextDto;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.template.templateview.FixTemplateProcessHelper;
import kd.epm.eb.formplugin.utils.SortDirectionEnum;
import kd.epm.eb.formplugin.utils.SortOrderByEnum;

import org.apache.commons.collections4.CollectionUtils;

public class BgFixTemplateTotalRowSetPlugin extends AbstractFormPlugin {

	/**
	 * Entry and field keys of the form: ENTRYENTITY holds one sort rule per row, ENTRYENTITY1 one
	 * title format per dimension.
	 */
	private static final String ENTRYENTITY = "entryentity";
	private static final String ENTRYENTITY1 = "entryentity1";
	private static final String DIM_COMBO = "dim_combo";
	private static final String DIM_LEVELCOMBO = "dim_levelcombo";
	private static final String ORDER_COMBO = "order_combo";
	private static final String SORT_COMBO = "sort_combo";
	private static final String DIMNUMBER = "dimnumber";
	private static final String FORMAT = "format";
	private static final String MULISUFFIX = "mulisuffix";
	private static final String MULIPREFIX = "muliprefix";
	/**
	 * The constant's name and its field key differ; the model value is read and written under the
	 * key filtertopitems.
	 */
	private static final String SHOWTOPLEVELONLY = "filtertopitems";
	private static final String FLOATRANGE = "floatrange";

	/**
	 * Only btn_ok and btn_cancel have a branch in click; clicks on the other two registered
	 * buttons fall through it with no action.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners("btn_ok", "btn_cancel", "btn_add", "btn_delete");
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// 初始化排序规则
		List<String> sortDimNumber = getSortDimNumber();
		if (CollectionUtils.isNotEmpty(sortDimNumber)) {
			setDimCombo(sortDimNumber);
		}
		List<FixReportSortDiminfoDto> sortInfo = this.getSortInfo();
		this.loadSortRules(sortInfo, sortDimNumber);

		// 初始化标题格式设置
		List<String> formatDimNumber = this.getFormatDimNumber();
		if (CollectionUtils.isNotEmpty(formatDimNumber)) {
			setDimComboForTitle(formatDimNumber);
		}
		loadTitleFormats();

		// 加载其他设置
		loadOtherSettings();
	}

	private void loadSortRules(List<FixReportSortDiminfoDto> sortInfo, List<String> sortDimNumber) {
		// Only rules whose dimension is still among the offered sort dimensions are loaded, so a
		// stored rule for a dimension no longer passed in dimNumbers is dropped. The kept rules
		// keep their stored order.
		if (CollectionUtils.isNotEmpty(sortInfo)) {
			// 遍历sortInfo，只获取sortDimNumber中的维度数据
			List<FixReportSortDiminfoDto> temp = new ArrayList<>(16);
			for (int i = 0; i < sortInfo.size(); i++) {
				FixReportSortDiminfoDto dto = sortInfo.get(i);
				if (sortDimNumber.contains(dto.getDimnumber())) {
					temp.add(dto);
				}
			}

			// Rows are created first, then filled by index, so row i always holds temp.get(i).
			this.getView().getModel().batchCreateNewEntryRow(ENTRYENTITY, temp.size());
			this.getModel().beginInit();
			for (int i = 0; i < temp.size(); i++) {
				FixReportSortDiminfoDto dto = temp.get(i);
				this.getModel().setValue(DIM_COMBO, dto.getDimnumber(), i);
				this.getModel().setValue(DIM_LEVELCOMBO, dto.getLevelCombo(), i);
				this.getModel().setValue(ORDER_COMBO, dto.getOrderBy(), i);
				// A member-sequence rule never shows a sort direction, even if one was stored with
				// it.
				this.getModel().setValue(SORT_COMBO,
						SortOrderByEnum.MEMBER_SEQ.getValue().equals(dto.getOrderBy()) ? "" : dto.getSortOrder(), i);
			}
			this.getModel().endInit();
		}

		// 设置排序字段的可编辑性
		DynamicObjectCollection rows = this.getModel().getEntryEntity(ENTRYENTITY);
		for (int i = 0; i < rows.size(); i++) {
			if (SortOrderByEnum.MEMBER_SEQ.getValue().equals(rows.get(i).getString(ORDER_COMBO))) {
				this.getView().setEnable(false, i, SORT_COMBO);
			}
		}
	}

	/**
	 * Builds the dimension combo from the model cache, showing each dimension's name with its
	 * number as value. Numbers with no dimension in the cache are skipped. If no cache helper is
	 * returned, the combo keeps its existing items.
	 */
	private void setDimCombo(List<String> sortDimNumber) {
		ComboEdit control = (ComboEdit) this.getControl(DIM_COMBO);
		List<ComboItem> items = new ArrayList<>();

		IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(this.getModelId());
		if (orCreate == null) {
			return;
		}

		for (String dimNumber : sortDimNumber) {
			Dimension dimension = orCreate.getDimension(dimNumber);
			if (dimension != null) {
				items.add(new ComboItem(new LocaleString(dimension.getName()), dimension.getNumber()));
			}
		}

		control.setComboItems(items);
		control.setComboInputable(true);
	}

	/**
	 * Returns an empty list when there are no rules, and null when validation fails after a
	 * message has been shown. handleConfirm relies on that null to keep the dialog open.
	 */
	private List<FixReportSortDiminfoDto> validateSortRules() {
		DynamicObjectCollection entryentity = this.getModel().getEntryEntity(ENTRYENTITY);

		if (CollectionUtils.isEmpty(entryentity)) {
			return Collections.emptyList();
		}

		// 检查空维度
		Optional<DynamicObject> emptyDim = entryentity.stream().filter(x -> x.getString(DIM_COMBO) == null).findFirst();
		if (emptyDim.isPresent()) {
			this.getView()
					.showTipNotification(ResManager.loadKDString("维度不能为空。", "FixReportProcessCustomSortPlugin_1", "epm-eb-formplugin"));
			return null;
		}

		// 检查重复维度
		Set<Object> dimSet = entryentity.stream().map(x -> x.get(DIM_COMBO)).collect(Collectors.toSet());
		if (entryentity.size() > dimSet.size()) {
			this.getView().showErrorNotification(
					ResManager.loadKDString("维度重复，请去除重复项，再重试。", "FixReportProcessCustomSortPlugin_0", "epm-eb-formplugin"));
			return null;
		}

		// 转换为DTO
		List<FixReportSortDiminfoDto> sortDiminfoDtos = new ArrayList<>(entryentity.size());
		for (int i = 0; i < entryentity.size(); i++) {
			DynamicObject dynamicObject = entryentity.get(i);
			// The sequence is the 1-based row position, so the order of rows in the grid becomes
			// the sort priority.
			FixReportSortDiminfoDto temp = new FixReportSortDiminfoDto(dynamicObject.getString(SORT_COMBO),
					dynamicObject.getString(ORDER_COMBO), i + 1, dynamicObject.getString(DIM_COMBO), true);
			temp.setLevelCombo(dynamicObject.getString(DIM_LEVELCOMBO));
			sortDiminfoDtos.add(temp);
		}

		return sortDiminfoDtos;
	}

	private void setDimComboForTitle(List<String> formatDimNumber) {
		ComboEdit control = (ComboEdit) this.getControl(DIMNUMBER);
		List<ComboItem> items = new ArrayList<>();

		IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(this.getModelId());
		if (orCreate == null) {
			return;
		}

		for (String dimNumber : formatDimNumber) {
			Dimension dimension = orCreate.getDimension(dimNumber);
			if (dimension != null) {
				items.add(new ComboItem(new LocaleString(dimension.getName()), dimension.getNumber()));
			}
		}

		control.setComboItems(items);
		control.setComboInputable(true);
	}

	/**
	 * Creates one row per format dimension, in the order the list gives, and restores each row's
	 * saved format and affixes from the custom params.
	 */
	private void loadTitleFormats() {
		List<String> formatDimNumber = this.getFormatDimNumber();
		if (CollectionUtils.isEmpty(formatDimNumber)) {
			return;
		}

		this.getModel().batchCreateNewEntryRow(ENTRYENTITY1, formatDimNumber.size());
		Set<FixReportTotalTitleMuliTextDto> affixInfo = this.getAffixInfo();
		List<FixReportTotalTitleFormatDto> formatInfo = this.getFormatInfo();

		for (int i = 0; i < formatDimNumber.size(); i++) {
			String dimNumber = formatDimNumber.get(i);
			this.getModel().setValue(DIMNUMBER, dimNumber, i);
			// The first saved format whose dimension number matches is used. A dimension with no
			// saved format leaves FORMAT at its default.
			if (CollectionUtils.isNotEmpty(formatInfo)) {
				for (FixReportTotalTitleFormatDto dto : formatInfo) {
					if (dto != null && dimNumber.equals(dto.getDimNumber())) {
						this.getModel().setValue(FORMAT, dto.getFormat(), i);
						break;
					}
				}
			}
			List<FixReportTotalTitleMuliTextDto> collect = affixInfo.stream()
					.filter(x -> x.getDimnumber().equals(dimNumber)).collect(Collectors.toList());

			if (CollectionUtils.isNotEmpty(collect)) {

				// 按前后缀类型进行分组
				Map<String, List<FixReportTotalTitleMuliTextDto>> groupedMap = collect.stream()
						.collect(Collectors.groupingBy(FixReportTotalTitleMuliTextDto::getType));

				// 处理前缀
				List<FixReportTotalTitleMuliTextDto> prefixList = groupedMap.get(AffixEnum.prefix.getCode());
				Map<String, String> preMap = new HashMap<>(16);
				if (CollectionUtils.isNotEmpty(prefixList)) {
					for (FixReportTotalTitleMuliTextDto dto : prefixList) {
						preMap.put(dto.getLocaleid(), dto.getName());
					}
				}

				// 处理后缀
				List<FixReportTotalTitleMuliTextDto> suffixList = groupedMap.get(AffixEnum.suffix.getCode());
				Map<String, String> sufMap = new HashMap<>(16);
				if (CollectionUtils.isNotEmpty(suffixList)) {
					for (FixReportTotalTitleMuliTextDto dto : suffixList) {
						sufMap.put(dto.getLocaleid(), dto.getName());
					}
				}

				// Both affix fields are written only when the dimension has at least one stored
				// affix of either kind. A missing kind is written as a LocaleString built from an
				// empty map.
				this.getModel().setValue(MULISUFFIX, LocaleString.fromMap(sufMap), i);
				this.getModel().setValue(MULIPREFIX, LocaleString.fromMap(preMap), i);
			}
		}

		// The float range is stashed in the page cache because validateTitleFormats runs later, on
		// confirm, and reads it from there.
		Object floatrange = this.getView().getFormShowParameter().getCustomParam(FLOATRANGE);
		if (floatrange != null) {
			this.getPageCache().put(FLOATRANGE, String.valueOf(floatrange));
		}
	}

	/**
	 * Works like validateSortRules and adds a check of affix length. As a side effect it
	 * serializes the affix set into the page cache under muliInfo, but only when the entry is not
	 * empty and every check passes.
	 */
	private List<FixReportTotalTitleFormatDto> validateTitleFormats() {
		DynamicObjectCollection entryentity1 = this.getModel().getEntryEntity(ENTRYENTITY1);

		if (CollectionUtils.isEmpty(entryentity1)) {
			return Collections.emptyList();
		}

		// 检查空维度
		Optional<DynamicObject> emptyDim = entryentity1.stream().filter(x -> x.getString(DIMNUMBER) == null).findFirst();
		if (emptyDim.isPresent()) {
			this.getView()
					.showTipNotification(ResManager.loadKDString("维度不能为空。", "FixReportProcessCustomSortPlugin_1", "epm-eb-formplugin"));
			return null;
		}

		// 检查重复维度
		Set<Object> dimSet = entryentity1.stream().map(x -> x.get(DIMNUMBER)).collect(Collectors.toSet());
		if (entryentity1.size() > dimSet.size()) {
			this.getView().showErrorNotification(
					ResManager.loadKDString("维度重复，请去除重复项，再重试。", "FixReportProcessCustomSortPlugin_0", "epm-eb-formplugin"));
			return null;
		}

		// 检查字符长度限制
		if (!checkFixLength(entryentity1)) {
			this.getView().showErrorNotification(ResManager.loadKDString("标题前缀或标题后缀长度不能超过100字符。",
					"BgFixTemplateTotalRowFormatSetting_0", "epm-eb-formplugin"));
			return null;
		}

		// 转换为DTO
		List<FixReportTotalTitleFormatDto> formatDiminfoDtos = new ArrayList<>(entryentity1.size());
		Set<FixReportTotalTitleMuliTextDto> muliTextDtoSet = new HashSet<FixReportTotalTitleMuliTextDto>(16);
		String floatrange = this.getPageCache().get(FLOATRANGE);

		// 获取起始位置的行号
		String startPosition = getStartPosition();
		int startpos_y = 0;
		if (startPosition != null && startPosition.contains(":")) {
			startpos_y = Integer.parseInt(startPosition.split(":")[1]);
		}
		// 解析浮动区域
		String areaRange = this.getAreaRange();
		int startRow = 0;
		// startRow is the float range's start row, converted relative to areaRange, minus the
		// start position's row. For example, startPosition 1:3 with a converted float start of 2:7
		// gives 7 - 3 = 4. Without a float range, startRow stays 0.
		if (StringUtils.isNotEmpty(floatrange)
				&& floatrange.contains(":")) {
			String[] floatRangeSplit = floatrange.split(":");
			String floatPosStart = FixTemplateProcessHelper
					.getXYRelatedToAreaRange(areaRange, floatRangeSplit[0]);

			if (StringUtils.isNotEmpty(floatPosStart)
					&& floatPosStart.contains(":")) {
				startRow = Integer.parseInt(floatPosStart.split(":")[1]) - startpos_y;
			}
		}
		for (int i = 0; i < entryentity1.size(); i++) {
			DynamicObject dynamicObject = entryentity1.get(i);
			ILocaleString mulisuffix = getSafeLocaleString(dynamicObject, MULISUFFIX);
			ILocaleString muliprefix = getSafeLocaleString(dynamicObject, MULIPREFIX);
			// Each format DTO carries only the dimension number and format; the affix text travels
			// separately in muliTextDtoSet.
			FixReportTotalTitleFormatDto temp = new FixReportTotalTitleFormatDto(dynamicObject.getString(DIMNUMBER),
					dynamicObject.getString(FORMAT), "", "");

			formatDiminfoDtos.add(temp);
			if (muliprefix != null && CollectionUtils.isNotEmpty(muliprefix.entrySet())) {
				for (Map.Entry<String, String> entry : muliprefix.entrySet()) {
					String value = entry.getValue();
					// Each non-empty locale value except the GLang key becomes its own DTO. Every
					// affix on a dimension shares the same areaRange and startRow.
					if (!StringUtils.isEmpty(value) && !"GLang".equals(entry.getKey())) {

						muliTextDtoSet.add(
								new FixReportTotalTitleMuliTextDto(areaRange, AffixEnum.prefix.getCode(), value,
										entry.getKey(), dynamicObject.getString(DIMNUMBER), startRow, 0));
					}
				}
			}
			if (mulisuffix != null && CollectionUtils.isNotEmpty(mulisuffix.entrySet())) {
				for (Map.Entry<String, String> entry : mulisuffix.entrySet()) {
					String value = entry.getValue();
					if (!StringUtils.isEmpty(value) && !"GLang".equals(entry.getKey())) {

						muliTextDtoSet.add(
								new FixReportTotalTitleMuliTextDto(areaRange, AffixEnum.suffix.getCode(), value,
										entry.getKey(), dynamicObject.getString(DIMNUMBER), startRow, 0));
					}

				}
			}
		}

		// handleConfirm reads this cache entry right after this method returns, so the write must
		// come before the return.
		this.getPageCache().put("muliInfo", SerializationUtils.serializeToBase64(muliTextDtoSet));

		return formatDiminfoDtos;
	}

	/**
	 * Fails as soon as any locale value of any prefix or suffix is longer than 100 characters, the
	 * GLang entry included. A 101-character prefix in one language rejects the whole dialog.
	 */
	private boolean checkFixLength(DynamicObjectCollection entryentity1) {
		for (int i = 0; i < entryentity1.size(); i++) {
			DynamicObject dynamicObject = entryentity1.get(i);
			ILocaleString suffix = this.getSafeLocaleString(dynamicObject,MULISUFFIX);
			ILocaleString prefix = this.getSafeLocaleString(dynamicObject,MULIPREFIX);
            if (suffix != null) {
				for (Map.Entry<String, String> entry : suffix.entrySet()) {
					if(StringUtils.isNotEmpty(entry.getValue()) && entry.getValue().length() > 100) {
						return false;
					}
				}
			}
            if (prefix != null) {
				for (Map.Entry<String, String> entry : prefix.entrySet()) {
					if(StringUtils.isNotEmpty(entry.getValue()) && entry.getValue().length() > 100) {
						return false;
					}
				}
			}
		}
		return true;
	}

	/**
	 * Falls back to the raw property value when getLocaleString yields null. Anything that is not
	 * an ILocaleString gives null, and callers skip null.
	 */
	private ILocaleString getSafeLocaleString(DynamicObject dynamicObject, String key) {
		// 尝试两种方式获取 LocaleString
		ILocaleString localeString = dynamicObject.getLocaleString(key);
		if (localeString == null) {
			Object obj = dynamicObject.get(key);
			if (obj instanceof ILocaleString) {
				localeString = (ILocaleString) obj;
			}
		}
		return localeString;
	}

	/**
	 * The flag comes from the filterTopItems custom param as passed; when that param is absent, it
	 * defaults to false.
	 */
	private void loadOtherSettings() {
		Object filterTopItems = this.getView().getFormShowParameter().getCustomParam("filterTopItems");
		if (filterTopItems != null) {
			this.getModel().setValue(SHOWTOPLEVELONLY, filterTopItems);
		} else {
			this.getModel().setValue(SHOWTOPLEVELONLY, false);
		}
	}

	/**
	 * Any non-Boolean value, null included, counts as false.
	 */
	private boolean getShowTopLevelOnly() {
		Object value = this.getModel().getValue(SHOWTOPLEVELONLY);
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		return false;
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String fieldKey = e.getProperty().getName();
		if (ORDER_COMBO.equals(fieldKey)) {
			// Only the first entry of the change set is handled, so the row index and new value
			// come from that single change.
			int rowIndex = e.getChangeSet()[0].getRowIndex();
			String newValue = (String) e.getChangeSet()[0].getNewValue();

			// Member-sequence ordering has no direction: the sort combo is cleared and locked. Any
			// other order unlocks it and fills in ascending if it is empty, so a rule never leaves
			// the grid without a direction.
			if (SortOrderByEnum.MEMBER_SEQ.getValue().equals(newValue)) {
				this.getModel().setValue(SORT_COMBO, null, rowIndex);
				this.getView().setEnable(false, rowIndex, SORT_COMBO);
			} else {
				this.getView().setEnable(true, rowIndex, SORT_COMBO);
				String sortOrder = (String) this.getModel().getValue(SORT_COMBO, rowIndex);
				if (sortOrder == null || sortOrder.isEmpty()) {
					this.getModel().setValue(SORT_COMBO, SortDirectionEnum.ASC.getValue(), rowIndex);
				}
			}
		}
	}

	@Override
	public void click(EventObject evt) {
		Control ctrl = (Control) evt.getSource();
		String key = ctrl.getKey();

		if ("btn_ok".equals(key)) {
			handleConfirm();
		} else if ("btn_cancel".equals(key)) {
			this.getView().close();
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);

		// The new row is taken to be the last row of the sort entry. If its default order is
		// member sequence, it gets the same blank, locked sort combo as in propertyChanged.
		if ("newentry".equals(e.getOperateKey()) == true) {
			int newRowIndex = this.getModel().getEntryRowCount(ENTRYENTITY) - 1;
			if (newRowIndex >= 0) {
				String orderBy = (String) this.getModel().getValue(ORDER_COMBO, newRowIndex);
				if (SortOrderByEnum.MEMBER_SEQ.getValue().equals(orderBy)) {
					this.getModel().setValue(SORT_COMBO, "", newRowIndex);
					this.getView().setEnable(false, newRowIndex, SORT_COMBO);
				}
			}
		}
	}

	/**
	 * Sort rules are validated before title formats, and the first failure returns with the dialog
	 * still open, after a notification. Only when both pass is the data returned and the dialog
	 * closed.
	 */
	private void handleConfirm() {
		// 验证并获取排序规则
		List<FixReportSortDiminfoDto> sortRules = this.validateSortRules();
		if (sortRules == null) {
			return;
		}

		// 验证并获取标题格式设置
		List<FixReportTotalTitleFormatDto> titleFormats = this.validateTitleFormats();
		if (titleFormats == null) {
			return;
		}

		// 获取其他设置
		boolean filterTopItems = this.getShowTopLevelOnly();

		// 组装返回数据
		Map<String, Object> callbackData = new HashMap<>(8);
		callbackData.put("callbackKey", "totalRowSet");
		callbackData.put("partitionIndex", this.getPartitionIndex());
		callbackData.put("sortRules", sortRules);
		callbackData.put("formatInfo", titleFormats);
		// This is the Base64 string written by validateTitleFormats. When the title entry is
		// empty, that method returns before writing, so the value here is whatever the page cache
		// already holds, or null.
		callbackData.put("affixInfo", this.getPageCache().get("muliInfo"));
		callbackData.put("filterTopItems", filterTopItems);

		this.getView().returnDataToParent(callbackData);
		this.getView().close();
	}

	// 数据获取相关的辅助方法
	private List<String> getSortDimNumber() {
		// dimNumbers is a JSON array of dimension numbers. Without it, no sort dimensions are
		// offered and every stored sort rule is filtered out in loadSortRules.
		String dimNumbers = (String) this.getView().getFormShowParameter().getCustomParam("dimNumbers");
		if (dimNumbers != null) {
			return SerializationUtils.fromJsonString(dimNumbers, List.class);
		}
		return new ArrayList<>(16);
	}

	@SuppressWarnings("unchecked")
	private List<FixReportSortDiminfoDto> getSortInfo() {
		Object sortInfo = this.getView().getFormShowParameter().getCustomParam("sortRules");
		if (sortInfo != null) {
			// sortRules arrives as a serialized string, which ObjectSerialUtil turns back into the
			// DTO list.
			return (List<FixReportSortDiminfoDto>) ObjectSerialUtil.deSerializedBytes((String) sortInfo);
		}
		return new ArrayList<>(16);
	}

	private List<String> getFormatDimNumber() {
		// Title format dimensions come from formatDimNumbers when present, and otherwise from the
		// same dimNumbers list used for sorting.
		String formatDimNumbers = (String) this.getView().getFormShowParameter().getCustomParam("formatDimNumbers");
		if (formatDimNumbers != null) {
			return SerializationUtils.fromJsonString(formatDimNumbers, List.class);
		}

		String dimNumbers = (String) this.getView().getFormShowParameter().getCustomParam("dimNumbers");
		if (dimNumbers != null) {
			return SerializationUtils.fromJsonString(dimNumbers, List.class);
		}

		return new ArrayList<>(16);
	}

	@SuppressWarnings("unchecked")
	private List<FixReportTotalTitleFormatDto> getFormatInfo() {
		Object formatInfo = this.getView().getFormShowParameter().getCustomParam("formatInfo");
		if (formatInfo != null) {
			return (List<FixReportTotalTitleFormatDto>) ObjectSerialUtil.deSerializedBytes((String) formatInfo);
		}
		return new ArrayList<>(16);
	}

	@SuppressWarnings("unchecked")
	private Set<FixReportTotalTitleMuliTextDto> getAffixInfo() {
		Object affixInfo = this.getView().getFormShowParameter().getCustomParam("affixInfo");
		// Only a String param is decoded, from Base64; any other type, or no param, gives an empty
		// set, so loadTitleFormats can stream it without a null check.
		if(affixInfo instanceof String) {
			return (Set<FixReportTotalTitleMuliTextDto>) SerializationUtils.deSerializeFromBase64((String)affixInfo);

		}
		return new HashSet<FixReportTotalTitleMuliTextDto>(16);
	}

	private String getStartPosition() {
		Object startPosition = this.getView().getFormShowParameter().getCustomParam("startPosition");
		if (startPosition != null) {
			return (String) startPosition;
		}
		return null;
	}
	private String getAreaRange() {
		Object areaRange = this.getView().getFormShowParameter().getCustomParam("areaRange");
		if (areaRange != null) {
			return (String) areaRange;
		}
		return null;
	}
	/**
	 * Returns -1 when no partitionIndex is passed. A value that is not numeric makes
	 * Integer.parseInt throw NumberFormatException.
	 */
	private int getPartitionIndex() {
		Object partitionIndex = this.getView().getFormShowParameter().getCustomParam("partitionIndex");
		if (partitionIndex != null) {
			return Integer.parseInt(String.valueOf(partitionIndex));
		}
		return -1;
	}

	@Override
	public Long getModelId() {
		// Falls back to 0L without a modelid param, and that 0L is the id setDimCombo and
		// setDimComboForTitle then look up in the model cache.
		Object modelid = this.getView().getFormShowParameter().getCustomParam("modelid");
		if (modelid != null) {
			return IDUtils.toLong(modelid);
		}
		return 0L;
	}
}
