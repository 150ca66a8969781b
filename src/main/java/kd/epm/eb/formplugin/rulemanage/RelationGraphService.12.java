package kd.epm.eb.formplugin.rulemanage;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.events.CustomEventArgs;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.pojo.CellPojo;
import kd.epm.eb.common.pojo.DynamicEntryEntityPojo;
import kd.epm.eb.common.pojo.EvalPojo;
import kd.epm.eb.common.pojo.EventPojo;
import kd.epm.eb.common.pojo.ReportOrTaskPojo;
import kd.epm.eb.common.pojo.ReportProcessPojo;
import kd.epm.eb.common.rule.relation.graph.RelationGraphModelPojo;
import kd.epm.eb.common.rule.relation.pojo.RelationGraphActionPojo;
import kd.epm.eb.common.rule.relation.pojo.RelationGraphDataTrackingItemPojo;
import kd.epm.eb.common.rule.relation.pojo.RelationGraphDataTrackingPojo;
import kd.epm.eb.common.rule.relation.pojo.RelationGraphDataTrackingTypeEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.common.utils.base.EventUtils;
import kd.epm.eb.common.utils.base.FrontUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.MapPlusUtils;
import kd.epm.eb.common.utils.base.OlapUtils;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.formplugin.rulemanage.dynamic.DynamicEntryEntityUtils;
import kd.epm.eb.formplugin.utils.ReportOpenUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Static handlers for the relation graph's custom events; each reads the event JSON and the
 * "CUSTOM_PARAM_MAP" page cache entry.
 */
public class RelationGraphService {

		/**
	 * 数据追溯-点击跳转到报表编码事件
	 *
	 */
	public static void dataTrackingJumpToReportNumberActionMethod(RelationGraphPlugin relationGraphPlugin, CustomEventArgs customEventArgs) {

		JsonNode jsonNode = JsonUtils.readTree(customEventArgs.getEventArgs());
		// Stays null when the key is absent or decodes to blank text; the report is then opened
		// with a null map.
		HashMap<String, String> dimensionAndMemberNumberMap = LambdaUtils.get(() -> {
			JsonNode dimensionAndMemberNumberMapJsonNode = jsonNode.get("dimensionAndMemberNumberMap");
			if (dimensionAndMemberNumberMapJsonNode == null) {
				return null;
			}
			String base64unEncodeString = StrUtils.getBase64unEncodeString(dimensionAndMemberNumberMapJsonNode.asText());
			if (StringUtils.isBlank(base64unEncodeString)) {
				return null;
			}
			return JsonUtils.readValue(base64unEncodeString, new TypeReference<HashMap<String, String>>() {});
		});
		
		// The ReportProcessPojo entry is required and must be Base64 text of its JSON; only the
		// member map is optional.
		String base64ReportProcessPojoJsonString = jsonNode.get(FrontUtils.getNameString(ReportProcessPojo.class)).asText();
		String reportProcessPojoJsonString = StrUtils.getBase64unEncodeString(base64ReportProcessPojoJsonString);
		ReportProcessPojo reportProcessPojo = JsonUtils.readValue(reportProcessPojoJsonString, ReportProcessPojo.class);
		
		ReportOpenUtil.openReoprt(relationGraphPlugin.getView(), reportProcessPojo, dimensionAndMemberNumberMap);
		
	}
	
		/**
	 * 规则-选择维度组合事件
	 *
	 */
	public static void ruleSelectDimensionCombinationActionMethod(RelationGraphPlugin relationGraphPlugin, CustomEventArgs customEventArgs) {

		JsonNode jsonNode = JsonUtils.readTree(customEventArgs.getEventArgs());
		RelationGraphModelPojo relationGraphModelPojo = JsonUtils.readValue(jsonNode.get(FrontUtils.getNameString(RelationGraphModelPojo.class)), RelationGraphModelPojo.class);
		
		RelationGraphActionPojo relationGraphActionPojo = relationGraphModelPojo.getRelationGraphActionPojo();
		
		Map<String, String> customParamMap = CacheUtils.get(relationGraphPlugin.getPageCache(), "CUSTOM_PARAM_MAP", new TypeReference<Map<String, String>>() {});
		
		RelationGraphDataTrackingPojo relationGraphDataTrackingPojo = JsonUtils.readValue(customParamMap.get(RelationGraphDataTrackingPojo.class.getName()), RelationGraphDataTrackingPojo.class);
		
		// Finds the NODE item for the clicked node; without one, or without cells, nothing opens.
		RelationGraphDataTrackingItemPojo nodeRelationGraphDataTrackingItemPojo = LambdaUtils.getTarget(relationGraphDataTrackingPojo.getRelationGraphDataTrackingItemPojoList(), item -> {
			return RelationGraphDataTrackingTypeEnum.NODE.name().equals(item.getTypeString()) && relationGraphActionPojo.getIdString().equals(item.getCurrentNodeIdString());
		});
		
		if (nodeRelationGraphDataTrackingItemPojo == null) {
			return;
		}
		
		List<CellPojo> cellPojoList = nodeRelationGraphDataTrackingItemPojo.getCellPojoList();
		if (CollectionUtils.isEmpty(cellPojoList)) {
			return;
		}
		
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(relationGraphDataTrackingPojo.getModelIdLong());
		
		// 动态实体需要显示的列的键值对
		Map<String, String> headerMap = new LinkedHashMap<>(16);
		// Insertion order is column order, so "value" is always the first column; later steps test
		// size() > 1 to see whether any dimension column was added.
		headerMap.put("value", ResManager.loadKDString("值", "RelationGraphPlugin_58", "epm-eb-formplugin"));
		
		// 节点，维度成员
		LambdaUtils.run(() -> {
			Map<String, String> dimensionAndMemberNumberMap = nodeRelationGraphDataTrackingItemPojo.getDimensionAndMemberNumberMap();
			Map<String, Set<String>> dimensionAndMemberNumberSetMap = nodeRelationGraphDataTrackingItemPojo.getDimensionAndMemberNumberSetMap();
			if (MapUtils.isEmpty(dimensionAndMemberNumberMap) && MapUtils.isEmpty(dimensionAndMemberNumberSetMap)) {
				return;
			}
			// 取得模型id
			Long busModelId = OlapUtils.getBusModelByDataSet(relationGraphDataTrackingPojo.getModelIdLong(), dimensionAndMemberNumberMap, nodeRelationGraphDataTrackingItemPojo.getDataSetId());
			dimensionAndMemberNumberMap.forEach((dimensionNumberString, memberNumberString) -> {
				Dimension dimension = modelCacheHelper.getDimension(dimensionNumberString);
				if (dimension == null) {
					return;
				}
				Member member = IDUtils.isNotEmptyLong(busModelId) ? modelCacheHelper.getMemberByAnyView(busModelId, dimensionNumberString, memberNumberString) : modelCacheHelper.getMemberByAnyView(dimensionNumberString, memberNumberString);
				// 非明细成员就需要显示
				if (member != null && member.isLeaf() == false) {
					headerMap.put(dimensionNumberString, dimension.getName());
				}
			});
			dimensionAndMemberNumberSetMap.forEach((dimensionNumberString, memberNumberStringSet) -> {
				Dimension dimension = modelCacheHelper.getDimension(dimensionNumberString);
				// Dimensions already in the header are skipped, and a set with a single member
				// adds no column.
				if (dimension == null || headerMap.containsKey(dimension.getNumber()) || CollectionUtils.isEmpty(memberNumberStringSet)) {
					return;
				}
				if (memberNumberStringSet.size() > 1) {
					headerMap.put(dimensionNumberString, dimension.getName());
				}
			});
		});
		// 节点，维度成员，多选
		LambdaUtils.run(() -> {
			Map<String, Set<String>> dimensionAndMemberNumberSetMap = nodeRelationGraphDataTrackingItemPojo.getDimensionAndMemberNumberSetMap();
			if (MapUtils.isEmpty(dimensionAndMemberNumberSetMap)) {
				return;
			}
			dimensionAndMemberNumberSetMap.forEach((dimensionNumberString, memberNumberStringSet) -> {
				Dimension dimension = modelCacheHelper.getDimension(dimensionNumberString);
				if (dimension == null || headerMap.containsKey(dimension.getNumber()) || CollectionUtils.isEmpty(memberNumberStringSet)) {
					return;
				}
				if (memberNumberStringSet.size() > 1) {
					headerMap.put(dimensionNumberString, dimension.getName());
				}
			});
		});
		// 只有值列时，显示所有能取到成员的维度
		LambdaUtils.run(() -> {
			// Fallback: when no dimension column was added, every dimension whose member resolves
			// gets a column, leaf or not.
			if (headerMap.size() > 1) {
				return;
			}
			Map<String, String> dimensionAndMemberNumberMap = nodeRelationGraphDataTrackingItemPojo.getDimensionAndMemberNumberMap();
			if (MapUtils.isEmpty(dimensionAndMemberNumberMap)) {
				return;
			}
			// 取得模型id
			Long busModelId = OlapUtils.getBusModelByDataSet(relationGraphDataTrackingPojo.getModelIdLong(), dimensionAndMemberNumberMap, nodeRelationGraphDataTrackingItemPojo.getDataSetId());
			dimensionAndMemberNumberMap.forEach((dimensionNumberString, memberNumberString) -> {
				Dimension dimension = modelCacheHelper.getDimension(dimensionNumberString);
				if (dimension == null) {
					return;
				}
				Member member = IDUtils.isNotEmptyLong(busModelId) ? modelCacheHelper.getMemberByAnyView(busModelId, dimensionNumberString, memberNumberString) : modelCacheHelper.getMemberByAnyView(dimensionNumberString, memberNumberString);
				if (member != null) {
					headerMap.put(dimensionNumberString, dimension.getName());
				}
			});
		});
		
		DynamicEntryEntityPojo dynamicEntryEntityPojo = new DynamicEntryEntityPojo();
		
		// The CELL item whose later node is the clicked node supplies the page title, e.g. a name
		// "收入" gives "收入-明细数据"; it is dereferenced without a null check.
		RelationGraphDataTrackingItemPojo previousRelationGraphDataTrackingItemPojo = LambdaUtils.getTarget(relationGraphDataTrackingPojo.getRelationGraphDataTrackingItemPojoList(), item -> {
			return RelationGraphDataTrackingTypeEnum.CELL.name().equals(item.getTypeString()) && relationGraphActionPojo.getIdString().equals(item.getLaterNodeIdString());
		});
		
		List<String> stringList = new ArrayList<>(2);
		stringList.add(previousRelationGraphDataTrackingItemPojo.getNameString());
		stringList.add(ResManager.loadKDString("明细数据", "RelationGraphPlugin_72", "epm-eb-formplugin"));
		
		dynamicEntryEntityPojo.setPageTitleString(String.join("-", stringList));
		dynamicEntryEntityPojo.setHeaderMap(headerMap);
		
		// One row per cell, in cell order.
		List<Map<String, String>> rowMapList = new ArrayList<>(cellPojoList.size());
		dynamicEntryEntityPojo.setRowMapList(rowMapList);
		
		// 循环单元格
		for (CellPojo cellPojo : cellPojoList) {
			
			Map<String, String> dimensionAndMemberStringMap = cellPojo.getDimensionAndMemberStringMap();
			
			// Sized by the cell's dimension count; the extra "value" entry only affects capacity.
			Map<String, String> rowMap = Maps.newLinkedHashMapWithExpectedSize(dimensionAndMemberStringMap.size());
			rowMap.put("value", cellPojo.getValueString());
			
			rowMapList.add(rowMap);
			
			// 取得模型id
			Long busModelId = OlapUtils.getBusModelByDataSet(relationGraphDataTrackingPojo.getModelIdLong(), dimensionAndMemberStringMap, nodeRelationGraphDataTrackingItemPojo.getDataSetId());
			
			dimensionAndMemberStringMap.forEach((keyString, valueString) -> {
				// Only dimensions that have a header column are filled; a member that does not
				// resolve leaves that cell absent from the row.
				if (MapUtils.isEmpty(headerMap) || !headerMap.containsKey(keyString)) {
					return;
				}
				Member member = IDUtils.isNotEmptyLong(busModelId) ? modelCacheHelper.getMemberByAnyView(busModelId, keyString, valueString) : modelCacheHelper.getMemberByAnyView(keyString, valueString);
				if (member == null) {
					return;
				}
				rowMap.put(keyString, member.getName());
			});
		}
		
		// The action pojo goes to the opened form as JSON under its class name.
		dynamicEntryEntityPojo.setParamMap(MapPlusUtils.getStringMap(RelationGraphActionPojo.class.getName(), JsonUtils.getJsonString(relationGraphActionPojo)));
		
		// Cached before the form opens, under the model class name.
		CacheUtils.put(relationGraphPlugin.getPageCache(), RelationGraphModelPojo.class.getName(), relationGraphModelPojo);
		
		// Closing the form calls back to the plugin with the key "btnok".
		DynamicEntryEntityUtils.openDynamicEntryEntity(relationGraphPlugin.getView(), dynamicEntryEntityPojo, new CloseCallBack(relationGraphPlugin, "btnok"));
		
	}
	
		/**
	 * 匹配报表
	 *
	 */
	public static void matchReportActionMethod(RelationGraphPlugin relationGraphPlugin, CustomEventArgs customEventArgs) {
		
		JsonNode jsonNode = JsonUtils.readTree(customEventArgs.getEventArgs());
		RelationGraphModelPojo relationGraphModelPojo = JsonUtils.readValue(jsonNode.get(FrontUtils.getNameString(RelationGraphModelPojo.class)), RelationGraphModelPojo.class);
		
		String relationGraphDataTrackingItemPojoJsonString = StrUtils.getBase64unEncodeString(jsonNode.get(FrontUtils.getNameString(RelationGraphDataTrackingItemPojo.class)).asText());
		RelationGraphDataTrackingItemPojo relationGraphDataTrackingItemPojo = JsonUtils.readValue(relationGraphDataTrackingItemPojoJsonString, RelationGraphDataTrackingItemPojo.class);
		
		Map<String, String> customParamMap = CacheUtils.get(relationGraphPlugin.getPageCache(), "CUSTOM_PARAM_MAP", new TypeReference<Map<String, String>>() {});
		RelationGraphDataTrackingPojo relationGraphDataTrackingPojo = JsonUtils.readValue(customParamMap.get(RelationGraphDataTrackingPojo.class.getName()), RelationGraphDataTrackingPojo.class);
		
		// Matches the CELL item by current cell id; that id is dereferenced on every CELL item
		// checked.
		RelationGraphDataTrackingItemPojo cellRelationGraphDataTrackingItemPojo = LambdaUtils.getTarget(relationGraphDataTrackingPojo.getRelationGraphDataTrackingItemPojoList(), item -> {
			return RelationGraphDataTrackingTypeEnum.CELL.name().equals(item.getTypeString()) && item.getCurrentCellIdString().equals(relationGraphDataTrackingItemPojo.getCurrentCellIdString());
		});
		
		// 从缓存中取出ReportOrTaskPojo
		ReportOrTaskPojo reportOrTaskPojo = LambdaUtils.get(() -> {
			if (MapUtils.isEmpty(customParamMap)) {
				return null;
			}
			String reportOrTaskPojoJsonString = customParamMap.get(ReportOrTaskPojo.class.getName());
			if (StringUtils.isBlank(reportOrTaskPojoJsonString)) {
				return null;
			}
			return JsonUtils.readValue(reportOrTaskPojoJsonString, ReportOrTaskPojo.class);
		});
		
		String infoHtmlString = getInfoHtmlString(relationGraphPlugin.getView().getPageId(), relationGraphDataTrackingPojo.getModelIdLong(), cellRelationGraphDataTrackingItemPojo, reportOrTaskPojo);
		// 设置单元格的HTML
		cellRelationGraphDataTrackingItemPojo.setInfoHtmlString(infoHtmlString);
		RelationGraphUtils.updateRelationGraphModelPojoInfoHtmlString(relationGraphModelPojo, cellRelationGraphDataTrackingItemPojo.getInfoHtmlString());
		
		// The write-back must follow setInfoHtmlString; without it the cached tracking data keeps
		// the old HTML.
		customParamMap.put(RelationGraphDataTrackingPojo.class.getName(), JsonUtils.getJsonString(relationGraphDataTrackingPojo));
		CacheUtils.put(relationGraphPlugin.getPageCache(), "CUSTOM_PARAM_MAP", customParamMap);
		
		// Runs after the HTML update and before serialization, so the front end receives the
		// reorganized model.
		RelationGraphUtils.checkAndReorganize(relationGraphModelPojo);
		
		List<String> evalStringList = new ArrayList<>(3);
		// The three statements run in order: clear the show boxes, replace the graph model, then
		// redraw from the Vue data.
		evalStringList.add("Vue.set(vm.$data, 'relationGraphShowBoxPojoList', [])");
		// The model JSON, with null fields left out, is inserted at the {} placeholder.
		evalStringList.add(StrUtils.format("Vue.set(vm.$data, 'relationGraphModelPojo', {});", JsonUtils.getWithoutNullJsonString(relationGraphModelPojo)));
		evalStringList.add("vm.$options.methods.updateRelationGraphByVueData();");
		
		EventPojo eventPojo = new EventPojo();
		// Suppresses the default handling so that only the eval statements act.
		eventPojo.setPreventDefaultBoolean(true);
		eventPojo.setEvalPojo(new EvalPojo().setEvalStringList(evalStringList));
		
		// The eval result is sent back under the event name that was received.
		RuleJsUtils.invokeCustom(relationGraphPlugin.getCustomControl(), customEventArgs.getEventName(), "eval", EventUtils.getEventEvalString(eventPojo), null);
		
	}

}
