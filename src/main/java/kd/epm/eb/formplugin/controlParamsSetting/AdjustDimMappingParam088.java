/*
 * Builds a parameter page that maps each business model of the current model to a chosen subset of
 * its control dimensions. On new data, business models that have rows in eb_bgmcontroldimension
 * fill the multibusinessmodel combo and are stored as JSON in the page cache. Each later step
 * reads that cached list and binds the item at position i to the control multidimension{i}, so
 * initItemList must run before initDimList. The saved parameters hold a multidimension object from
 * business model id to a list of dimension numbers. setParams loads this object into the controls
 * and getCustomParams rebuilds it, while the visibility of the numbered controls follows the
 * business model selection.
 */
package kd.epm.eb.formplugin.controlParamsSetting;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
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
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.BgDimensionServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.epbs.business.paramsetting.model.ParamSettingModel;
import kd.epm.epbs.business.paramsetting.model.PsResultModel;

public class AdjustDimMappingParam088 extends EbParamPlugin implements BeforeF7SelectListener {

	/**
	 * Page-cache key for the JSON list of business model items. initItemList writes it and every
	 * later step reads it back.
	 */
	private static final String CACHE_KEY_BUSINESS_MODEL_ITEMS = "AdjustDimMappingParam088_BusinessModelItems";

	@Override
	public void afterCreateNewData(EventObject e) {
		// 重写afterCreateNewData方法，初始化引用业务模型维度
		initItemList();
		// Must follow initItemList, because initDimList reads only the page cache that
		// initItemList fills and returns at once when that cache is absent.
		initDimList();
		super.afterCreateNewData(e);
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		String name = beforeF7SelectEvent.getProperty().getName();
		if ("businessmodel".equals(name)) {
			// Limits the business model picker to rows whose model equals the current model.
			beforeF7SelectEvent.getCustomQFilters().add(new QFilter("model", "=", this.getModelId()));
		}
	}

	/**
	 * 初始化业务模型列表
	 * 只显示设置了控制维度的业务模型
	 */
	protected void initItemList() {
		try {
			Long modelId = getModelId();
			if (IDUtils.isNull(modelId)) {
				return;
			}

			QFilter filter = new QFilter("model", "=", modelId);
			// Holds all business models of the model; below, a model is kept only when its id
			// appears among the businessmodel values of eb_bgmcontroldimension rows for the same
			// model.
			DynamicObjectCollection businesssModels = QueryServiceHelper.query("eb_businessmodel", "id,number,name", filter.toArray());

			// 先查询BgmControlDimension，找出有设置控制维度的业务模型ID
			Set<Long> controlDimBizModelIds = queryBusinessModelsWithControlDimension(modelId);

			// 过滤：只保留有控制维度的业务模型
			List<ComboItem> businessModelCom = businesssModels.stream()
					.filter(k -> controlDimBizModelIds.contains(k.getLong("id")))
					.map(k -> new ComboItem(new LocaleString(k.getString("name")), k.getString("id")))
					.collect(Collectors.toList());

			ComboEdit comboEdit = (ComboEdit) this.getControl("multibusinessmodel");
			comboEdit.setComboItems(businessModelCom);

			// 缓存业务模型信息，供页面加载后复用
			setBusinessModelItemsCache(businessModelCom);
		} catch (Exception e) {
			// Any exception is rethrown as a KDBizException built from the original message alone,
			// so the original exception type is not carried along.
			throw new KDBizException(e.getMessage());
		}
	}

	/**
	 * 查询有控制维度设置的业务模型ID集合
	 *
	 * @param modelId 模型ID
	 * @return 有控制维度设置的业务模型ID集合
	 */
	private Set<Long> queryBusinessModelsWithControlDimension(Long modelId) {
		// Null business model ids are skipped, and the set collapses duplicates when several
		// control-dimension rows point at one business model.
		Set<Long> result = new HashSet<>();
		QFilter qFilter = new QFilter("model", "=", modelId);
		DynamicObjectCollection controlDims = QueryServiceHelper.query(
				"eb_bgmcontroldimension", "businessmodel", qFilter.toArray());
		for (DynamicObject controlDim : controlDims) {
			Long bizModelId = controlDim.getLong("businessmodel");
			if (IDUtils.isNotNull(bizModelId)) {
				result.add(bizModelId);
			}
		}
		return result;
	}

	/**
	 * 初始化维度列表，使用IModelCacheHelper获取维度信息
	 * 优化：使用批量查询避免N+1问题
	 */
	protected void initDimList() {
		try {
			Long modelId = getModelId();
			if (IDUtils.isNull(modelId)) {
				return;
			}

			// Without a cached business model list, no dimension control is touched.
			List<ComboItem> businessModelItemsCache = getBusinessModelItemsCache();
			if (businessModelItemsCache == null || businessModelItemsCache.isEmpty()) {
				return;
			}

			// 获取IModelCacheHelper，用于获取维度信息
			IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);

			// 批量查询所有业务模型的控制维度设置
			List<Long> businessModelIds = businessModelItemsCache.stream()
					.map(item -> IDUtils.toLong(item.getValue()))
					.filter(IDUtils::isNotNull)
					.collect(Collectors.toList());

			// 批量查询控制维度，键为业务模型ID，值为控制维度ID集合
			Map<Long, Set<Long>> controlDimMap = batchQueryControlDimensions(modelId, businessModelIds);

			// 为每个业务模型初始化对应的维度控件
			int index = 1;
			// Position in the cached list decides the control: the first business model uses
			// multidimension1, the second multidimension2, and so on. A model with no control
			// dimensions still gets its control, with an empty item list.
			for (ComboItem businessModelItem : businessModelItemsCache) {
				String dimControlKey = "multidimension" + index;
				ComboEdit dimComboEdit = (ComboEdit) this.getControl(dimControlKey);
				if (dimComboEdit == null) {
					// A missing numbered control stops initialisation, so the form must provide
					// one multidimension control for each qualifying business model.
					throw new KDBizException(ResManager.loadResFormat("维度选择控件“%1”不存在，请检查界面配置。",
							"AdjustDimMappingParam088_0", "epm-eb-formplugin", dimControlKey));
				}
				// 设置标题为"业务模型名称引用映射维度"
				dimComboEdit.setCaption(new LocaleString(
						ResManager.loadResFormat("%1引用映射维度", "AdjustDimMappingParam088_1", "epm-eb-formplugin", 
							businessModelItem.getCaption())));

				// 根据业务模型ID获取维度列表，使用IModelCacheHelper获取维度信息
				Long businessModelId = IDUtils.toLong(businessModelItem.getValue());

				// 获取该业务模型的维度列表（从缓存获取），并过滤设置了控制的维度
				List<ComboItem> dimensionItems = getControlDimensionItems(
						businessModelId,
						modelCacheHelper,
						controlDimMap.getOrDefault(businessModelId, Collections.emptySet()));

				dimComboEdit.setComboItems(dimensionItems);

				index++;
			}
		} catch (Exception e) {
			// Also wraps the missing-control error above, keeping only its message.
			throw new KDBizException(e.getMessage());
		}
	}

	/**
	 * 属性变化事件处理
	 * 监听业务模型变化，隐藏未选择的维度控件
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		// Only changes to the business model selection re-run the visibility pass.
		if ("multibusinessmodel".equals(e.getProperty().getName())) {
			updateDimensionControlsVisibility();
		}
	}

	/**
	 * 隐藏未使用的控件
	 *
	 * @param usedCount 前多少个控件是被使用的，后面的都隐藏
	 */
	private void hideUnusedControls(int usedCount) {
		// Hides multidimension{usedCount+1} through multidimension50; with usedCount 0, all fifty
		// are hidden.
		for (int i = usedCount + 1; i <= 50; i++) {
			String dimControlKey = "multidimension" + i;
			this.getView().setVisible(false, dimControlKey);
		}
	}

	/**
	 * 重写setParams方法，加载保存的系统参数
	 */
	@Override
	protected void setParams() {
		// Runs the base loading first, then fills the controls from the saved object. Visibility
		// is applied last because it reads the multibusinessmodel value that loadParamsToControls
		// sets.
		super.setParams();
		// 加载保存的系统参数到控件
		loadParamsToControls();
		// 更新控件可见性
		updateDimensionControlsVisibility();

	}

	/**
	 * 将系统参数中保存的维度映射关系加载到界面控件
	 */
	private void loadParamsToControls() {
		List<ComboItem> businessModelItemsCache = this.getBusinessModelItemsCache();
		if (businessModelItemsCache == null || businessModelItemsCache.isEmpty()) {
			return;
		}

		ParamSettingModel paramSettingModel = this.getParamSettingModel();
		if(paramSettingModel == null){
			return;
		}

		JSONObject param = (JSONObject) paramSettingModel.getParamsWithDateType();
		if (param == null) {
			return;
		}

		// Expected shape is business model id string to a list of dimension numbers, for example
		// {"101":["d1","d2"]}.
		JSONObject dimMappingObj = param.getJSONObject("multidimension");

		if (dimMappingObj == null || dimMappingObj.isEmpty()) {
			return;
		}

		// 构建bmId到索引的映射，使用HashMap提高查找效率
		Map<String, Integer> modelIdToIndex = new HashMap<>(businessModelItemsCache.size());
		for (int i = 0; i < businessModelItemsCache.size(); i++) {
			ComboItem item = businessModelItemsCache.get(i);
			// Index is 1-based to match the multidimension control names.
			modelIdToIndex.put(item.getValue(), i + 1);
		}

		// 设置选中的业务模型（使用逗号分隔的字符串）
		List<String> selectedModelIds = new ArrayList<>(dimMappingObj.keySet());
		String businessModelValue = String.join(",", selectedModelIds);
		// Every saved key is selected here, even one no longer in the cached list; such a key gets
		// no dimension control below.
		this.getModel().setValue("multibusinessmodel", businessModelValue);

		// 遍历配置数据，设置各业务模型对应的维度映射
		for (Map.Entry<String, Object> entry : dimMappingObj.entrySet()) {
			String businessModelId = entry.getKey();
			Integer index = modelIdToIndex.get(businessModelId);
			if (index == null) {
				continue;
			}

			// 处理维度值，确保是字符串列表
			List<String> dimensionNumbers = new ArrayList<>();
			Object dimValue = entry.getValue();

			// Any value that is not a List leaves the control set to an empty string.
			if (dimValue instanceof List) {
				dimensionNumbers = (List<String>) dimValue;
			}

			String dimControlKey = "multidimension" + index;
			// 设置维度值，使用逗号分隔的字符串
			String dimValueStr = String.join(",", dimensionNumbers);
			this.getModel().setValue(dimControlKey, dimValueStr);
		}
	}

	/**
	 * 重写getIgnoreProperties方法，返回不需要保存的属性列表
	 * 排除维度控件的属性
	 *
	 * @return 不需要保存的属性名称列表
	 */
	@Override
	protected List<String> getIgnoreProperties() {
		// Adds multidimension1 through multidimension100 to the ignored names. The content of
		// these controls reaches the saved parameters through getCustomParams under the
		// multidimension key instead.
		List<String> ignoreProperties = super.getIgnoreProperties();
		if (ignoreProperties == null) {
			// A null base list is replaced so that the names can still be added.
			ignoreProperties = new ArrayList<>(100);
		}

		// 添加动态维度控件属性到忽略列表
		for (int i = 1; i <= 100; i++) {
			ignoreProperties.add("multidimension" + i);
		}
		return ignoreProperties;
	}

	/**
	 * 重写getCustomParams方法，返回控件中保存的值
	 * 将多个维度控件的值转换为Map格式：业务模型ID -> 维度编码列表
	 *
	 * @return PsResultModel 自定义参数结果
	 */
	@Override
	protected kd.epm.epbs.business.paramsetting.model.PsResultModel getCustomParams() {
		List<ComboItem> businessModelItemsCache = this.getBusinessModelItemsCache();
		if (businessModelItemsCache == null || businessModelItemsCache.isEmpty()) {
			return super.getCustomParams();
		}

		// 获取选中的业务模型（逗号分隔的字符串）
		Object selectedValue = this.getModel().getValue("multibusinessmodel");
		if (selectedValue == null) {
			return super.getCustomParams();
		}

		// 解析逗号分隔的业务模型ID集合
		Set<String> selectedModelIdStrings = new HashSet<>();
		if (selectedValue instanceof String) {
			String valueStr = (String) selectedValue;
			// Empty pieces are dropped, so "101,,102" yields {101, 102}. A value that is not a
			// String leaves the set empty, and the base result is returned.
			Arrays.stream(valueStr.split(","))
					.filter(s -> !s.isEmpty())
					.forEach(selectedModelIdStrings::add);
		}

		// 如果没有选中任何业务模型，返回默认值
		if (selectedModelIdStrings.isEmpty()) {
			return super.getCustomParams();
		}

		// 构建业务模型ID到维度编码列表的映射
		Map<String, List<String>> dimMappingMap = new LinkedHashMap<>(selectedModelIdStrings.size());

		// 遍历所有业务模型项，仅收集选中的维度
		int index = 1;
		// Example: a cached list [A, B, C] with selection "C,A" gives {A: values of
		// multidimension1, C: values of multidimension3}. A selected id that is not in the cache
		// is ignored.
		for (ComboItem businessModelItem : businessModelItemsCache) {
			String businessModelId = businessModelItem.getValue();
			if (!selectedModelIdStrings.contains(businessModelId)) {
				// Index still advances for skipped models, keeping it equal to the model's
				// position in the cached list.
				index++;
				continue;
			}

			// 获取对应的维度控件值
			String dimControlKey = "multidimension" + index;
			Object dimValue = this.getModel().getValue(dimControlKey);

			// 解析逗号分隔的维度编码 - 保持维度编码而非ID
			List<String> dimensionNumbers = new ArrayList<>();
			if (dimValue instanceof String) {
				String dimValueStr = (String) dimValue;
				if (!dimValueStr.isEmpty()) {
					// 解析维度编码，去除空项
					dimensionNumbers = Arrays.stream(dimValueStr.split(","))
							.filter(s -> !s.isEmpty())
							.collect(Collectors.toList());
				}
			}

			// 添加到映射，即使维度列表为空也保存
			dimMappingMap.put(businessModelId, dimensionNumbers);

			index++;
		}

		// 将维度映射Map设置到自定义参数中
		PsResultModel result = super.getCustomParams();
		// The mapping is added only when the base result exists; its params are cast to a Map and
		// changed in place.
		if (result != null) {
			// 将Map放入params中
			((Map<String, Object>) result.getParams()).put("multidimension", dimMappingMap);
		}

		return result;
	}

	/**
	 * 根据选中的业务模型更新维度控件的可见性
	 * 仅显示选中业务模型对应的维度控件，隐藏其余控件
	 */
	private void updateDimensionControlsVisibility() {
		List<ComboItem> businessModelItemsCache = this.getBusinessModelItemsCache();
		if (businessModelItemsCache == null || businessModelItemsCache.isEmpty()) {
			// 如果业务模型列表为空，隐藏所有控件
			hideUnusedControls(0);
			return;
		}

		// 获取选中的业务模型ID集合
		ComboEdit comboEdit = (ComboEdit) this.getControl("multibusinessmodel");
		// Without the multibusinessmodel control, visibility is left as it is.
		if (comboEdit == null) {
			return;
		}

		Object selectedValue = this.getModel().getValue("multibusinessmodel");
		Set<Long> selectedModelIds = new HashSet<>();
		if (selectedValue instanceof String) {
			String valueStr = (String) selectedValue;
			// Pieces that do not convert to a non-null id are dropped.
			Arrays.stream(valueStr.split(","))
					.map(IDUtils::toLong)
					.filter(IDUtils::isNotNull)
					.forEach(selectedModelIds::add);
		}

		// 跟踪最后一个可见控件的索引
		int lastVisibleIndex = 0;

		// 遍历所有业务模型项，设置对应维度控件的可见性
		int index = 1;
		for (ComboItem businessModelItem : businessModelItemsCache) {
			String dimControlKey = "multidimension" + index;
			Long businessModelId = IDUtils.toLong(businessModelItem.getValue());

			// 如果该业务模型被选中，显示对应的维度控件
			// 如果未被选中，隐藏对应的维度控件
			boolean isSelected = selectedModelIds.contains(businessModelId);
			// Example: with three cached models and only the second selected, multidimension1 and
			// multidimension3 are hidden and multidimension2 is shown. lastVisibleIndex becomes 2,
			// and the call below then hides multidimension3 through multidimension50.
			this.getView().setVisible(isSelected, dimControlKey);

			if (isSelected) {
				lastVisibleIndex = index;
			}

			index++;
		}

		// 隐藏所有未使用的控件
		hideUnusedControls(lastVisibleIndex);
	}

	/**
	 * 批量查询业务模型的控制维度
	 * 优化：使用批量查询避免N+1查询问题
	 *
	 * @param modelId          模型ID
	 * @param businessModelIds 业务模型ID列表
	 * @return 业务模型ID到控制维度ID集合的映射
	 */
	private Map<Long, Set<Long>> batchQueryControlDimensions(Long modelId, List<Long> businessModelIds) {
		Map<Long, Set<Long>> result = new HashMap<>(businessModelIds.size());
		if (businessModelIds.isEmpty()) {
			return result;
		}

		// 按模型和业务模型过滤
		QFilter qFilter = new QFilter("model", "=", modelId);
		qFilter.and(new QFilter("businessmodel", "in", businessModelIds));

		// Selecting the entry field entryentity.dimensionid can return several rows for one
		// business model, so the loop collects the dimension ids per business model across those
		// rows.
		DynamicObjectCollection controlDims = QueryServiceHelper.query(
				"eb_bgmcontroldimension",
				"id,businessmodel,entryentity.dimensionid",
				qFilter.toArray());

		for (DynamicObject controlDim : controlDims) {
			Long bizModelId = controlDim.getLong("businessmodel");
			Long dimId = controlDim.getLong("entryentity.dimensionid");
			// Rows without a dimension id add nothing. A business model whose rows all lack one is
			// absent from the map, and initDimList falls back to an empty set for it.
			if (IDUtils.isNotNull(dimId)) {
				result.computeIfAbsent(bizModelId, k -> new HashSet<>(10)).add(dimId);
			}
		}

		return result;
	}

	/**
	 * 获取控制维度项列表
	 * 统一过滤逻辑，确保与初始化和查询保持一致
	 * 使用IModelCacheHelper获取维度信息
	 *
	 * @param businessModelId  业务模型ID
	 * @param modelCacheHelper 模型缓存辅助类
	 * @param controlDimIds    控制维度ID集合（用于判断维度是否设置了控制）
	 * @return 控制维度项列表
	 */
	private List<ComboItem> getControlDimensionItems(Long businessModelId,
													IModelCacheHelper modelCacheHelper,
													Set<Long> controlDimIds) {
		List<ComboItem> dimensionItems = new ArrayList<>(16);
		if (controlDimIds == null || controlDimIds.isEmpty()) {
			return dimensionItems;
		}

		List<Dimension> allDimensions = modelCacheHelper.getDimensionListByBusModel(businessModelId);
		for (Dimension dimension : allDimensions) {
			String dimNumber = dimension.getNumber();
			boolean isControlDim = false;
			// A dimension qualifies only if it is the Entity, Account or InternalCompany system
			// dimension, or BgDimensionServiceHelper.hasUserDefinedDimension accepts it. Its id
			// must also be among controlDimIds, so other system dimensions are never offered.
			if (SysDimensionEnum.Entity.getNumber().equals(dimNumber)) {
				isControlDim = true;
			} else if (SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
				isControlDim = true;
			} else if (SysDimensionEnum.InternalCompany.getNumber().equals(dimNumber)) {
				isControlDim = true;
			} else if (BgDimensionServiceHelper.hasUserDefinedDimension(dimension)) {
				isControlDim = true;
			}

			if (isControlDim && controlDimIds.contains(dimension.getId())) {
				ComboItem item = new ComboItem();
				item.setCaption(new LocaleString(dimension.getName()));
				// The stored value is the dimension number, not its id, which is the form that
				// getCustomParams saves and loadParamsToControls restores.
				item.setValue(dimNumber);
				dimensionItems.add(item);
			}
		}
		return dimensionItems;
	}

	/**
	 * 将业务模型项列表缓存到页面缓存
	 *
	 * @param items 业务模型项列表
	 */
	private void setBusinessModelItemsCache(List<ComboItem> items) {
		// Nothing is written for a null or empty list, so getBusinessModelItemsCache then returns
		// null or whatever value was stored earlier.
		if (items == null || items.isEmpty()) {
			return;
		}

		List<Map<String, String>> itemList = new ArrayList<>(items.size());
		for (ComboItem item : items) {
			Map<String, String> map = new HashMap<>(2);
			// Only the caption text in the current locale and the id string are kept, so each
			// restored caption carries that single text.
			map.put("caption", item.getCaption() != null ? item.getCaption().getLocaleValue() : "");
			map.put("value", item.getValue());
			itemList.add(map);
		}
		this.getPageCache().put(CACHE_KEY_BUSINESS_MODEL_ITEMS, JSON.toJSONString(itemList));
	}

	/**
	 * 从页面缓存获取业务模型项列表
	 *
	 * @return 业务模型项列表，如果缓存不存在则返回null
	 */
	private List<ComboItem> getBusinessModelItemsCache() {
		String cacheValue = this.getPageCache().get(CACHE_KEY_BUSINESS_MODEL_ITEMS);
		if (cacheValue == null || cacheValue.isEmpty()) {
			return null;
		}

		try {
			// 使用Fastjson解析
			List<Map> itemList = JSON.parseArray(cacheValue, Map.class);
			if (itemList == null || itemList.isEmpty()) {
				return null;
			}

			List<ComboItem> items = new ArrayList<>(itemList.size());
			for (Map map : itemList) {
				ComboItem item = new ComboItem();
				item.setCaption(new LocaleString((String) map.get("caption")));
				item.setValue((String) map.get("value"));
				items.add(item);
			}
			return items;
		} catch (Exception ex) {
			// 缓存解析失败，返回null
			return null;
		}
	}

}
