/*
 * Drives the member picker for a budget template's page, row and column areas, reading and writing
 * the template model held by the host plugin. loadAllDimensions groups the dataset's dimensions by
 * template area and stores the row and column partition numbers in the page cache.
 * buildF7Parameter then configures a single-select picker for one dimension, with its saved view
 * and the members the template already holds. handleReturnData writes the user's choice back into
 * the same model, placing page selections either in page entries or in viewpoint entries. It then
 * stores the model as JSON under "TemplateModel" in the page cache, which getReturnValue returns.
 * The focus node number and the hidden-dimension list are read from that page cache.
 */
package kd.epm.eb.formplugin.memberf7.newf7;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.template.TemplateAreaEnum;
import kd.epm.eb.common.member.f7.IMemberF7DataStrategy;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;
import kd.epm.eb.spread.template.dimension.DefaultDimMember;
import kd.epm.eb.spread.template.dimension.DefaultDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.metric.IMetricDimMmeber;
import kd.epm.eb.spread.template.pagedim.DefaultPageDimensionEntry;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.partition.IPartitionSetting;
import kd.epm.eb.spread.template.partition.RowColPartition;
import kd.epm.eb.spread.template.viewpointdim.DefaultViewPointDimensionEntry;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 模板成员F7取数策略
 */
public class TemplateMemberF7Strategy implements IMemberF7DataStrategy {
	/**
	 * Host plugin that supplies the model id, the template model, the template area and the page
	 * cache. It is transient, so Java serialization of the strategy skips it.
	 */
	private transient BgCommonF7Plugin plugin;
	/**
	 * Captured once, at construction, from the plugin's show parameter, and returned unchanged by
	 * getOriginalModel.
	 */
	private final String originalModel;

	public TemplateMemberF7Strategy(BgCommonF7Plugin plugin) {
		this.plugin = plugin;
		originalModel = plugin.getTemplateModelByShowParam();
	}

	@Override
	public Map<String, List<Map<String, String>>> loadAllDimensions() {
		// Model-level cache used below to resolve the dataset's dimensions by number.
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(plugin.getModelId());
		ITemplateModel templateModel = plugin.getTemplateModel();
		// Collects both the page dimensions and the viewpoint (hidden) dimensions, so both are
		// reported under the PAGE area.
		List<String> pageDims = new ArrayList<>(16);
		List<String> _pageDims = templateModel.getPagemembentry()
				.stream()
				.map(e -> e.getDimension()
						.getNumber())
				.collect(Collectors.toList());
		addAllDims(pageDims, _pageDims);
		List<String> hideDims = templateModel.getViewpointmembentry()
				.stream()
				.map(e -> e.getDimension()
						.getNumber())
				.collect(Collectors.toList());
		addAllDims(pageDims, hideDims);
		// May be null. A null value turns off the fallback placement of the metric dimension in
		// addRowColPartitionDims.
		Boolean metricInRow = templateModel.getAreaRangeEntry().isMetricInRow();
		List<String> rowDims = new ArrayList<>(16);
		List<String> colDims = new ArrayList<>(16);
		// 初始化指标维
		IPartitionSetting partitionSetting = templateModel.getPartitionSetting();
		// Without a partition setting the row and column lists stay empty, so the result holds no
		// ROW or COL key.
		if (partitionSetting != null) {
			addRowColPartitionDims(rowDims, partitionSetting.getRowPartition(), true, metricInRow);
			addRowColPartitionDims(colDims, partitionSetting.getColPartition(), false, metricInRow);
		}
		Long dataSetId = templateModel.getTemplateBaseInfo().getDatasetID();
		List<Dimension> dims = modelCacheHelper.getDimensionList(dataSetId);
		Map<String, Dimension> dimensionMap = dims.stream()
				.collect(Collectors.toMap(BaseCache::getNumber, v -> v, (v1, v2) -> v1));
		// A key is created only for an area that ends up with at least one dimension known to the
		// dataset.
		Map<String, List<Map<String, String>>> templateDimMap = new HashMap<>(3);
		initDimByTemplateArea(pageDims, dimensionMap, templateDimMap, TemplateAreaEnum.PAGE.getNumber());
		initDimByTemplateArea(rowDims, dimensionMap, templateDimMap, TemplateAreaEnum.ROW.getNumber());
		initDimByTemplateArea(colDims, dimensionMap, templateDimMap, TemplateAreaEnum.COL.getNumber());
		// Side effect on the page cache, which is separate from the returned map.
		putSrcRowColNumberSet(partitionSetting);
		return templateDimMap;
	}

	private void addAllDims(List<String> dims, List<String> tarDims) {
		if (CollectionUtils.isNotEmpty(tarDims)) {
			dims.addAll(tarDims);
		}
	}

	private void addRowColPartitionDims(List<String> dims,
			List<RowColPartition> rowColPartitions,
			boolean isRow,
			Boolean metricInRow) {
		if (CollectionUtils.isNotEmpty(rowColPartitions)) {
			// Only the first partition of the list contributes dimensions.
			RowColPartition rowColPartition = rowColPartitions.get(0);
			List<String> _rowDims = rowColPartition.getRowColDimensionEntries()
					.stream()
					.map(e -> e.getDimension()
							.getNumber())
					.collect(Collectors.toList());
			addAllDims(dims, _rowDims);
			// Checked after the partition's own dimensions are added, so Metric is never added
			// twice to one area.
			boolean dimsNoHasMet = !dims.contains(SysDimensionEnum.Metric.getNumber());
			// A partition that lists metric members gets Metric whatever metricInRow says.
			// Otherwise the flag decides. For example, metricInRow true with no metric members
			// adds Metric to the row list only, and false adds it to the column list only.
			if (dimsNoHasMet && CollectionUtils.isNotEmpty(rowColPartition.getMetricDimMmebers())) {
				dims.add(SysDimensionEnum.Metric.getNumber());
			} else if (isRow && dimsNoHasMet && metricInRow != null && metricInRow) {
				dims.add(SysDimensionEnum.Metric.getNumber());
			} else if (!isRow && dimsNoHasMet && metricInRow != null && !metricInRow) {
				dims.add(SysDimensionEnum.Metric.getNumber());
			}
		}
	}

	private void initDimByTemplateArea(List<String> dims,
			Map<String, Dimension> dimensionMap,
			Map<String, List<Map<String, String>>> templateDimMap,
			String templateArea) {
		// Keeps the order of the input list. A number missing from the dataset's dimension map is
		// skipped silently.
		for (String dim : dims) {
			Dimension dimension = dimensionMap.get(dim);
			if (dimension == null) {
				continue;
			}
			// The list is created lazily, sized to the input list, the first time a dimension
			// resolves.
			List<Map<String, String>> list = templateDimMap.computeIfAbsent(templateArea,
					v -> new ArrayList<>(dims.size()));
			Map<String, String> map = new HashMap<>();
			map.put("id", String.valueOf(dimension.getId()));
			map.put("name", dimension.getName());
			map.put("number", dimension.getNumber());
			map.put("entity", dimension.getMemberModel());
			map.put("shortnumber", dimension.getShortNumber());
			map.put("seq", String.valueOf(dimension.getSeq()));
			// Concatenates the member model string with the sequence. For a seq of 3 the result is
			// the member model followed by "3".
			map.put("sign", dimension.getMemberModel() + dimension.getSeq());
			list.add(map);
		}
	}

	private void putSrcRowColNumberSet(IPartitionSetting partitionSetting) {
		if (partitionSetting == null) {
			return;
		}
		// Union of the row and column partition numbers. A number used on both sides appears once.
		Set<String> rowColNumSet = new HashSet<>(16);
		Set<String> rowNumberSet = partitionSetting.getRowPartition()
				.stream()
				.map(RowColPartition::getRowColNumber)
				.collect(Collectors.toSet());
		if (CollectionUtils.isNotEmpty(rowNumberSet)) {
			rowColNumSet.addAll(rowNumberSet);
		}
		Set<String> colNumberSet = partitionSetting.getColPartition()
				.stream()
				.map(RowColPartition::getRowColNumber)
				.collect(Collectors.toSet());
		if (CollectionUtils.isNotEmpty(colNumberSet)) {
			rowColNumSet.addAll(colNumberSet);
		}
		// Stored as JSON under "cache_src_rowcolnumber" and overwritten on every call that has a
		// partition setting.
		plugin.getPageCache().put("cache_src_rowcolnumber", SerializationUtils.toJsonString(rowColNumSet));
	}

	@Override
	public MemberF7Parameter buildF7Parameter(String dimNumber, String areaType) {
		ITemplateModel templateModel = plugin.getTemplateModel();
		BgTemplate templateBaseInfo = templateModel.getTemplateBaseInfo();
		Long datasetID = templateBaseInfo.getDatasetID();
		Long modelId = plugin.getModelId();
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
		// Business model that the template's dataset belongs to, passed on to the picker.
		Long busModelByDataSet = modelCacheHelper.getBusModelByDataSet(datasetID);
		// An empty dimension number falls back to the Entity dimension. Every later lookup uses
		// this resolved number.
		String dimNum = StringUtils.isEmpty(dimNumber) ? SysDimensionEnum.Entity.getNumber() : dimNumber;
		MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId,
				NewF7Utils.getDimension(modelId, dimNum),
				ListSelectedRow.class.getName());
		f7Param.setBusModelId(busModelByDataSet);
		Map<String, Long> dimensionViews = templateModel.getDimemsionViews();
		Long viewId = getViewId(dimNum, dimensionViews, areaType);
		// The view is applied only when getViewId returns a non-empty id. Dimensions without views
		// get 0 and are skipped.
		if (IDUtils.isNotEmptyLong(viewId)) {
			f7Param.setViewId(viewId);
		}
		f7Param.setShowVariable(true);
		f7Param.setVerifyPermission(false);
		f7Param.setReturnAllData(true);
		f7Param.setCutTree(false);
		f7Param.setEnableView(true);
		// For the Account dimension the root cannot be picked, and the dataset id is passed so the
		// picker can work with the dataset.
		if ("Account".equals(dimNum)) {
			f7Param.setCanSelectRoot(false);
			f7Param.setDatasetId(datasetID);
		}
		List<MemberCondition> selectIds = getSelectIds(templateModel, dimNum);
		// Member ids are converted to Long and collected into a set, so a member listed twice is
		// preselected once.
		f7Param.setSelectIds(selectIds.stream().map(e -> IDUtils.toLong(e.getId())).collect(Collectors.toSet()));
		return f7Param;
	}

	/**
	 * Resolves the view saved in the template for a dimension in the given area.
	 */
	private Long getViewId(String dimNumber, Map<String, Long> dimensionViews, String templateArea) {
		Long viewId = 0L;
		// Dimensions listed in View.NoViewDimNums have no view and return 0.
		if (View.NoViewDimNums.contains(dimNumber)) {
			return viewId;
		}
		String focusNodeNumber = plugin.getPageCache()
				.get("cache_templaterctree_focus_node_number");
		if (TemplateAreaEnum.PAGE.getNumber().equals(templateArea)) {
			// Page-area views are keyed by the bare dimension number.
			viewId = dimensionViews.get(dimNumber);
		} else if (TemplateAreaEnum.ROW.getNumber().equals(templateArea)
				|| TemplateAreaEnum.COL.getNumber().equals(templateArea)) {
			// Row and column views are keyed by the dimension number plus a suffix that the plugin
			// derives from the area and the focused row/column node. An area that is none of PAGE,
			// ROW or COL keeps 0.
			viewId = dimensionViews.get(dimNumber + getRowColDimKeySuffix(templateArea, focusNodeNumber));
		}
		return viewId;
	}

	private String getRowColDimKeySuffix(String templateArea, String focusNodeNumber) {
		return plugin.getRowColDimKeySuffix(templateArea, focusNodeNumber);
	}

	private List<MemberCondition> getSelectIds(ITemplateModel templateModel, String dimNumber) {
		List<MemberCondition> con_list = new ArrayList<>(16);
		// The area comes from the plugin, not from the areaType argument of buildF7Parameter.
		String templateArea = plugin.getTemplateArea();
		IPartitionSetting partitionSetting = templateModel.getPartitionSetting();
		// In the page area, the selection gathers the page entry's member list and the viewpoint
		// entry's single member for the dimension.
		if (TemplateAreaEnum.PAGE.getNumber().equals(templateArea)) {
			templateModel.getPagemembentry()
					.stream()
					.filter(e -> e.getDimension()
							.getNumber()
							.equals(dimNumber))
					.forEach(e -> {
						List<IDimensionMember> members = e.getMembers();
						if (CollectionUtils.isNotEmpty(members)) {
							for (IDimensionMember member : members) {
								con_list.add(new MemberCondition(member.getId(), member.getNumber(), member.getName(),
										null, String.valueOf(member.getScope())));
							}
						}
					});
			templateModel.getViewpointmembentry()
					.stream()
					.filter(e -> e.getDimension()
							.getNumber()
							.equals(dimNumber))
					.forEach(e -> {
						IDimensionMember member = e.getMember();
						if (member != null) {
							con_list.add(new MemberCondition(member.getId(), member.getNumber(), member.getName(), null,
									String.valueOf(member.getScope())));
						}
					});
		} else if (TemplateAreaEnum.ROW.getNumber().equals(templateArea)) {
			// Row and column areas read the partition whose number matches the focused node. Any
			// other area returns an empty list.
			List<RowColPartition> rowColPartitions = partitionSetting.getRowPartition();
			getSelectIdsByRowCol(dimNumber, con_list, rowColPartitions);
		} else if (TemplateAreaEnum.COL.getNumber().equals(templateArea)) {
			List<RowColPartition> rowColPartitions = partitionSetting.getColPartition();
			getSelectIdsByRowCol(dimNumber, con_list, rowColPartitions);
		}
		return con_list;
	}

	private void getSelectIdsByRowCol(String dimNumber, List<MemberCondition> con_list,
			List<RowColPartition> rowColPartitions) {
		String focusNodeNumber = plugin.getPageCache()
				.get("cache_templaterctree_focus_node_number");
		// When no partition matches the focused node, the list is left unchanged.
		RowColPartition rowColPartition = getRowColPartitionByFocusNodeNumber(rowColPartitions, focusNodeNumber);
		if (rowColPartition == null) {
			return;
		}
		//指标获取
		if (dimNumber.equals(SysDimensionEnum.Metric.getNumber())) {
			// The metric dimension takes its members from the partition's metric list, not from
			// its dimension entries.
			List<IMetricDimMmeber> metricDimMembers = rowColPartition.getMetricDimMmebers();
			if (CollectionUtils.isNotEmpty(metricDimMembers)) {
				for (IMetricDimMmeber metricDimMember : metricDimMembers) {
					con_list.add(new MemberCondition(metricDimMember.getId(), metricDimMember.getNumber(),
							metricDimMember.getName(), null, String.valueOf(metricDimMember.getScope())));
				}
			}
		} else {
			rowColPartition.getRowColDimensionEntries()
					.stream()
					.filter(e -> e.getDimension()
							.getNumber()
							.equals(dimNumber))
					.forEach(e -> {
						List<IDimensionMember> members = e.getMembers();
						if (CollectionUtils.isNotEmpty(members)) {
							for (IDimensionMember member : members) {
								MemberCondition memberCondition = new MemberCondition(
										member.getId(), member.getNumber(), member.getName(),
										null, String.valueOf(member.getScope()));
								// 设置该成员是否排除的标识。true为排除；false为包含
								memberCondition.setRemoveBoolean(member.getIsExclude());
								con_list.add(memberCondition);
							}
						}
					});
		}
	}

	/**
	 * Builds a map from partition number to partition, keeping the first on duplicates, then looks
	 * up the focused node.
	 */
	private RowColPartition getRowColPartitionByFocusNodeNumber(List<RowColPartition> rowPartition,
			String rowColFocusNode) {
		Map<String, RowColPartition> rowConditionMap = rowPartition.stream()
				.collect(Collectors.toMap(RowColPartition::getRowColNumber, v -> v, (v1, v2) -> v1));
		return rowConditionMap.get(rowColFocusNode);
	}

	@Override
	public void handleReturnData(String areaType,
			String dimNumber,
			String focusNodeNumber,
			Long viewId,
			List<Map<String, String>> returnDataList,
			String propSettingString) {
		// The dimension must exist in the model cache, because its id, name, number and seq build
		// the DefaultDimension used for new entries.
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(plugin.getModelId());
		ITemplateModel templateModel = plugin.getTemplateModel();
		IPartitionSetting partitionSetting = templateModel.getPartitionSetting();
		Dimension dimension = modelCacheHelper.getDimension(dimNumber);
		DefaultDimension defaultDimension = new DefaultDimension(dimension.getId(), dimension.getName(),
				dimension.getNumber(), dimension.getSeq());
		// The view is recorded before the members are written, so the serialized model below
		// carries both.
		updateTemplateDimensionView(templateModel, dimNumber, viewId, areaType, focusNodeNumber);
		if (TemplateAreaEnum.PAGE.getNumber().equals(areaType)) {
			//页或维度被隐藏
			returnSelectedData2TemplateByPage(dimNumber, templateModel, defaultDimension, returnDataList);
		} else if (TemplateAreaEnum.ROW.getNumber().equals(areaType)) {
			//行
			List<RowColPartition> rowColPartitions = partitionSetting.getRowPartition();
			// Row and column writes are delegated to the plugin, which receives the property
			// settings string as well.
			plugin.returnSelectedData2TemplateByRowCol(focusNodeNumber, dimNumber, rowColPartitions, returnDataList,
					propSettingString);
		} else if (TemplateAreaEnum.COL.getNumber().equals(areaType)) {
			//列
			List<RowColPartition> rowColPartitions = partitionSetting.getColPartition();
			plugin.returnSelectedData2TemplateByRowCol(focusNodeNumber, dimNumber, rowColPartitions, returnDataList,
					propSettingString);
		}
		// The whole mutated model is serialized here. getReturnValue hands this string back.
		plugin.getPageCache().put("TemplateModel", TemplateModelJSONUtil.toJSONString(templateModel));
	}

	private void updateTemplateDimensionView(ITemplateModel templateModel,
			String dimNumber,
			Long viewId,
			String templateArea,
			String focusNodeNumber) {
		// Does nothing for dimensions without views or for an empty view id.
		if (View.NoViewDimNums.contains(dimNumber) || IDUtils.isEmptyLong(viewId)) {
			return;
		}
		// The suffix comes from the plugin for every area, including PAGE.
		String suffix = getRowColDimKeySuffix(templateArea, focusNodeNumber);
		String viewKey = dimNumber + suffix;
		Map<String, Long> dimensionView = templateModel.getDimemsionViews();
		// Both branches leave the key mapped to viewId. An existing equal value is simply left in
		// place.
		if (dimensionView.containsKey(viewKey)) {
			Long srcViewId = dimensionView.get(viewKey);
			if (!viewId.equals(srcViewId)) {
				dimensionView.put(viewKey, viewId);
			}
		} else {
			dimensionView.put(viewKey, viewId);
		}
	}

	private void returnSelectedData2TemplateByPage(String dimNumber,
			ITemplateModel templateModel,
			DefaultDimension defaultDimension,
			List<Map<String, String>> returnDataList) {
		List<IPageDimensionEntry> pageMemEntry = templateModel.getPagemembentry();
		List<IViewPointDimensionEntry> viewPointMemEntry = templateModel.getViewpointmembentry();
		// Entity is always placed in a viewpoint when exactly one member is chosen, whether or not
		// it is hidden.
		boolean isEnt = SysDimensionEnum.Entity.getNumber().equals(dimNumber);
		// The returned list chooses the rule. Empty clears the dimension, one member goes to a
		// viewpoint or the page, and several always go to the page.
		if (returnDataList.isEmpty()) {
			//传入集合为空，即未选择任一成员，将对应维度成员清除
			clearSelectMemberByPageView(dimNumber, defaultDimension, pageMemEntry, viewPointMemEntry, isEnt);
		} else if (returnDataList.size() == 1) {
			//只添加或修改为一个成员
			Map<String, String> map = returnDataList.get(0);
			if (isEnt) {
				// Each returned map must carry an integer "scope" string, or Integer.parseInt
				// throws NumberFormatException.
				removePageAndHandleView(dimNumber, defaultDimension, pageMemEntry, viewPointMemEntry, map,
						Integer.parseInt(map.get("scope")));
			} else {
				//非实体维度，若隐藏维度，就放到视图，否则放到页
				List<String> hideDimListCache = getHideDimListCache();
				int scope = Integer.parseInt(map.get("scope"));
				// A non-entity dimension with a single member becomes a viewpoint member only when
				// it is in the cached hidden-dimension list. Otherwise it becomes a one-member
				// page entry.
				if (hideDimListCache.contains(dimNumber)) {
					removePageAndHandleView(dimNumber, defaultDimension, pageMemEntry, viewPointMemEntry, map,
							scope);
				} else {
					removeViewAndHandlePage(dimNumber, defaultDimension, returnDataList, pageMemEntry,
							viewPointMemEntry);
				}
			}
		} else {
			//添加或修改为多个成员
			removeViewAndHandlePage(dimNumber, defaultDimension, returnDataList, pageMemEntry, viewPointMemEntry);
		}
	}

	/**
	 * Reads the hidden-dimension list from the page cache. When the cache entry is empty or
	 * absent, an empty list is returned.
	 */
	private List<String> getHideDimListCache() {
		List<String> hideDimStringList = new ArrayList<>(16);
		String cache = plugin.getPageCache().get("cache_hidedim_stringlist");
		if (StringUtils.isNotEmpty(cache)) {
			// Deserialized as a raw List. Callers only use contains with dimension numbers.
			hideDimStringList = SerializationUtils.fromJsonString(cache, List.class);
		}
		return hideDimStringList;
	}

	private void clearSelectMemberByPageView(String dimNumber,
			DefaultDimension defaultDimension,
			List<IPageDimensionEntry> pageMemEntry,
			List<IViewPointDimensionEntry> viewPointMemEntry,
			boolean isEnt) {
		// Entity is moved to the page with no members: its viewpoint entries are removed, and a
		// page entry is emptied or, if none exists, added empty.
		if (isEnt) {
			viewPointMemEntry.removeIf(e -> e.getDimension()
					.getNumber()
					.equals(dimNumber));
			if (pageMemEntry.stream()
					.anyMatch(e -> e.getDimension()
							.getNumber()
							.equals(dimNumber))) {
				pageMemEntry.stream()
						.filter(e -> e.getDimension()
								.getNumber()
								.equals(dimNumber))
						.forEach(e -> e.getMembers()
								.clear());
			} else {
				IPageDimensionEntry pageDimensionEntry = new DefaultPageDimensionEntry();
				pageDimensionEntry.setDimension(defaultDimension);
				pageMemEntry.add(pageDimensionEntry);
			}
		} else {
			// A non-entity dimension keeps its entries where they are: page members are cleared
			// and viewpoint members set to null, and nothing is added.
			if (pageMemEntry.stream()
					.anyMatch(e -> e.getDimension()
							.getNumber()
							.equals(dimNumber))) {
				pageMemEntry.stream()
						.filter(e -> e.getDimension()
								.getNumber()
								.equals(dimNumber))
						.forEach(e -> e.getMembers()
								.clear());
			}
			if (viewPointMemEntry.stream()
					.anyMatch(e -> e.getDimension()
							.getNumber()
							.equals(dimNumber))) {
				viewPointMemEntry.stream()
						.filter(e -> e.getDimension()
								.getNumber()
								.equals(dimNumber))
						.forEach(e -> e.setMember(null));
			}
		}
	}

	private void removeViewAndHandlePage(String dimNumber,
			DefaultDimension defaultDimension,
			List<Map<String, String>> returnDataList,
			List<IPageDimensionEntry> pageMemEntry,
			List<IViewPointDimensionEntry> viewPointMemEntry) {
		// Removes the dimension from the viewpoint list before filling the page, so the dimension
		// does not sit in both lists.
		viewPointMemEntry.removeIf(e -> e.getDimension()
				.getNumber()
				.equals(dimNumber));
		if (pageMemEntry.stream()
				.anyMatch(e -> e.getDimension()
						.getNumber()
						.equals(dimNumber))) {
			pageMemEntry.stream()
					.filter(e -> e.getDimension()
							.getNumber()
							.equals(dimNumber))
					.forEach(e -> {
						// Each matching page entry gets its own fresh member objects, replacing
						// its previous member list entirely.
						List<IDimensionMember> members1 = new ArrayList<>(16);
						for (Map<String, String> map1 : returnDataList) {
							DefaultDimMember defaultDimMember1 = getDefaultDimMember(map1);
							// Every returned member is stored as included, whatever "exclude" said
							// in the returned map.
							defaultDimMember1.setExclude(false);
							members1.add(defaultDimMember1);
						}
						e.setMembers(members1);
					});
		} else {
			// With no page entry for the dimension yet, one is created from defaultDimension and
			// appended.
			IPageDimensionEntry pageDimensionEntry = new DefaultPageDimensionEntry();
			pageDimensionEntry.setDimension(defaultDimension);
			List<IDimensionMember> members = new ArrayList<>(16);
			for (Map<String, String> map : returnDataList) {
				DefaultDimMember defaultDimMember = getDefaultDimMember(map);
				defaultDimMember.setExclude(false);
				members.add(defaultDimMember);
			}
			pageDimensionEntry.setMembers(members);
			pageMemEntry.add(pageDimensionEntry);
		}
	}

	private void removePageAndHandleView(String dimNumber,
			DefaultDimension defaultDimension,
			List<IPageDimensionEntry> pageMemEntry,
			List<IViewPointDimensionEntry> viewPointMemEntry,
			Map<String, String> map,
			int scope) {
		// Removes the dimension from the page list first, so it ends up only as a viewpoint.
		pageMemEntry.removeIf(e -> e.getDimension()
				.getNumber()
				.equals(dimNumber));
		// One member object is built and shared by every matching viewpoint entry.
		DefaultDimMember defaultDimMember = getDefaultDimMember(map);
		defaultDimMember.setExclude(false);
		if (viewPointMemEntry.stream()
				.anyMatch(e -> e.getDimension()
						.getNumber()
						.equals(dimNumber))) {
			viewPointMemEntry.stream()
					.filter(e -> e.getDimension()
							.getNumber()
							.equals(dimNumber))
					.forEach(e -> e.setMember(defaultDimMember));
		} else {
			// With no viewpoint entry for the dimension yet, a new one is created holding the
			// member.
			IViewPointDimensionEntry viewPointDimensionEntry = new DefaultViewPointDimensionEntry();
			viewPointDimensionEntry.setDimension(defaultDimension);
			viewPointDimensionEntry.setMember(defaultDimMember);
			viewPointMemEntry.add(viewPointDimensionEntry);
		}
	}

	private DefaultDimMember getDefaultDimMember(Map<String, String> map) {
		// Builds a member from the returned map. "isleaf" and "exclude" are true only when they
		// equal "1", and "scope" must parse as an integer.
		DefaultDimMember dimMember = new DefaultDimMember(IDUtils.toLong(map.get("id")), map.get("name"),
				map.get("number"), Integer.parseInt(map.get("scope")), "1".equals(map.get("isleaf")),
				"1".equals(map.get("exclude")), map.get("type"));
		// The show number and long number are copied as given and may be null when the map lacks
		// them.
		dimMember.setShowNumber(map.get("shownumber"));
		dimMember.setLongNumber(map.get("longnumber"));
		return dimMember;
	}

	@Override
	public boolean shouldShowF7(String dimNumber) {
		List<String> hideDimListCache = getHideDimListCache();
		// The picker is shown for Entity and for any dimension in the cached hidden-dimension
		// list.
		return SysDimensionEnum.Entity.getNumber().equals(dimNumber) || hideDimListCache.contains(dimNumber);
	}

	@Override
	public boolean needPartitionInit() {
		// Always true for templates, so the partition setup always runs.
		return true;
	}

	@Override
	public Object getReturnValue() {
		// Returns the JSON model that handleReturnData last cached, or whatever the plugin stored
		// under that key before.
		return plugin.getPageCache().get("TemplateModel");
	}

	@Override
	public String getOriginalModel() {
		return originalModel;
	}

	/** 暴露给BgCommonF7Plugin调用的方法 **/

	List<MemberCondition> getSelectIdsForPlugin(ITemplateModel templateModel, String dimNumber) {
		// Package-level entry point so the plugin can reuse the selection lookup with its own
		// template model.
		return getSelectIds(templateModel, dimNumber);
	}

	/**
	 * Package-level entry point to the same view lookup that buildF7Parameter uses.
	 */
	Long getViewIdForPlugin(String dimNumber, Map<String, Long> dimensionViews, String templateArea) {
		return getViewId(dimNumber, dimensionViews, templateArea);
	}

}
