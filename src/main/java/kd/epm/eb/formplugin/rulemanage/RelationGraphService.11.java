package kd.epm.eb.formplugin.rulemanage;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.collect.Lists;
import com.google.common.graph.MutableGraph;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.CustomEventArgs;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.pojo.CellPojo;
import kd.epm.eb.common.pojo.EvalPojo;
import kd.epm.eb.common.pojo.EventPojo;
import kd.epm.eb.common.pojo.MethodPojo;
import kd.epm.eb.common.pojo.OlapPojo;
import kd.epm.eb.common.pojo.ReportOrTaskPojo;
import kd.epm.eb.common.pojo.StylePojo;
import kd.epm.eb.common.rule.relation.graph.RelationGraphLinkPojo;
import kd.epm.eb.common.rule.relation.graph.RelationGraphModelPojo;
import kd.epm.eb.common.rule.relation.graph.RelationGraphNodePojo;
import kd.epm.eb.common.rule.relation.graph.data.RelationGraphNodeDataAreaPojo;
import kd.epm.eb.common.rule.relation.graph.data.RelationGraphNodeDataCellPojo;
import kd.epm.eb.common.rule.relation.graph.data.RelationGraphNodeDataPojo;
import kd.epm.eb.common.rule.relation.graph.data.RelationGraphNodeDataRowPojo;
import kd.epm.eb.common.rule.relation.graph.ext.RelationGraphShowBoxPojo;
import kd.epm.eb.common.rule.relation.pojo.RelationGraphActionPojo;
import kd.epm.eb.common.rule.relation.pojo.RelationGraphDataTrackingItemPojo;
import kd.epm.eb.common.rule.relation.pojo.RelationGraphDataTrackingPojo;
import kd.epm.eb.common.rule.relation.pojo.RelationGraphDataTrackingTypeEnum;
import kd.epm.eb.common.rule.relation.pojo.RelationGraphInteractionTypeEnum;
import kd.epm.eb.common.rule.relation.pojo.RelationGraphTypeEnum;
import kd.epm.eb.common.rule.showbizrule.ReportShowBizRuleBo;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.common.utils.base.EventUtils;
import kd.epm.eb.common.utils.base.FrontUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.olap.service.ShowBizRuleUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;

public class RelationGraphService {
	
	/**
	 * Handles a click on a cell inside a graph node. Four blocks run in order: refresh the info
	 * panel, toggle the cell's downstream node, expand a downstream node on the first click, and
	 * re-highlight. Tracking state is written back to the page cache, and the whole model is
	 * pushed back to the browser as eval scripts, so a later click sees what this one built.
	 */
	public static void clickCellActionMethod(RelationGraphPlugin relationGraphPlugin,CustomEventArgs customEventArgs) {
		
		JsonNode jsonNode=JsonUtils.readTree(customEventArgs.getEventArgs());
		
		RelationGraphModelPojo relationGraphModelPojo=
				JsonUtils.readValue(jsonNode.get(FrontUtils.getNameString(RelationGraphModelPojo.class)),
				RelationGraphModelPojo.class);
		
		RelationGraphActionPojo relationGraphActionPojo=
				relationGraphModelPojo.getRelationGraphActionPojo();
		
		// customParamMap holds JSON strings keyed by class name. It is read here and written back
		// at the end of the method, so any change to the tracking pojo below only survives because
		// of that write.
		Map<String,String> customParamMap=CacheUtils.get(relationGraphPlugin.getPageCache(), 
				"CUSTOM_PARAM_MAP", new TypeReference<Map<String,String>>() {});
		
		RelationGraphDataTrackingPojo relationGraphDataTrackingPojo=
				JsonUtils.readValue(customParamMap.get(RelationGraphDataTrackingPojo.class.getName()), 
				RelationGraphDataTrackingPojo.class);
		
		Long modelIdLong=relationGraphDataTrackingPojo.getModelIdLong();
		IModelCacheHelper modelCacheHelper=ModelCacheContext.getOrCreate(modelIdLong);
		
		// Matches only CELL items whose current cell id equals the clicked cell. When none match,
		// every block below returns early; only the info panel is cleared before the model is sent
		// back.
		RelationGraphDataTrackingItemPojo cellRelationGraphDataTrackingItemPojo=
				LambdaUtils.getTarget(relationGraphDataTrackingPojo.getRelationGraphDataTrackingItemPojoList(), (item)->{
					return RelationGraphDataTrackingTypeEnum.CELL.name().equals(item.getTypeString())&&
							item.getCurrentCellIdString().equals(relationGraphActionPojo.getCellIdString());
				});
		
		// A return inside LambdaUtils.run leaves only that block. That is why each of the
		// following blocks repeats the null check on the tracking item.
		LambdaUtils.run(()->{
			
			relationGraphModelPojo.setInfoHtmlString(null);
			
			if(cellRelationGraphDataTrackingItemPojo==null) {
				return;
			}
			
			// The info HTML is computed once and stored on the tracking item. Because the item is
			// serialized back into the cache, later clicks on the same cell reuse it.
			if(StringUtils.isBlank(cellRelationGraphDataTrackingItemPojo.getInfoHtmlString())) {
				
				// The report or task context is optional: an empty map or a blank entry yields
				// null.
				ReportOrTaskPojo reportOrTaskPojo=LambdaUtils.get(()->{
					if(MapUtils.isEmpty(customParamMap)) {
						return null;
					}
					String reportOrTaskPojoJsonString=customParamMap.get(ReportOrTaskPojo.class.getName());
					if(StringUtils.isBlank(reportOrTaskPojoJsonString)) {
						return null;
					}
					return JsonUtils.readValue(reportOrTaskPojoJsonString, ReportOrTaskPojo.class);
				});
				
				cellRelationGraphDataTrackingItemPojo.setInfoHtmlString(getNeedMatchInfoHtmlString(
						relationGraphPlugin.getView().getPageId(),
						modelIdLong,
						cellRelationGraphDataTrackingItemPojo,
						reportOrTaskPojo));
			}
			
			RelationGraphUtils.updateRelationGraphModelPojoInfoHtmlString(relationGraphModelPojo, 
					cellRelationGraphDataTrackingItemPojo.getInfoHtmlString());
			
		});

		LambdaUtils.run(()->{
			
			if(cellRelationGraphDataTrackingItemPojo==null) {
				return;
			}
			
			Set<String> currentNodeIdStringSet=relationGraphModelPojo.getRelationGraphDataPojo().
					getRelationGraphNodePojoList().stream().
					map(RelationGraphNodePojo::getIdString).
					collect(Collectors.toSet());
			
			// Toggles the downstream node. If it is visible, it is hidden together with every node
			// reachable from it; otherwise it is shown again. This block runs before the expansion
			// block, so a node created during this click is not hidden straight away.
			if(currentNodeIdStringSet.contains(cellRelationGraphDataTrackingItemPojo.getLaterNodeIdString())) {
				currentNodeIdStringSet.remove(cellRelationGraphDataTrackingItemPojo.getLaterNodeIdString());
				
				// The default root is left out, so the descendant walk starts from the downstream
				// node itself.
				MutableGraph<String> currentGraph=RelationGraphUtils.getWithoutDefaultRootGraph(
						relationGraphModelPojo.getFullRelationGraphDataPojo());
				
				currentNodeIdStringSet.
				removeAll(RelationGraphUtils.getLaterGraphNodeIdStringSet(currentGraph, cellRelationGraphDataTrackingItemPojo.getLaterNodeIdString()));
				
			}
			else {
				currentNodeIdStringSet.add(cellRelationGraphDataTrackingItemPojo.getLaterNodeIdString());
			}
			
			
			relationGraphModelPojo.setRelationGraphDataPojo(RelationGraphUtils.getRelationGraphDataPojo(
					relationGraphModelPojo.getFullRelationGraphDataPojo(), 
					currentNodeIdStringSet));
			
			
		});
		

		LambdaUtils.run(()->{
			
			if(cellRelationGraphDataTrackingItemPojo==null) {
				return;
			}
			// Cells flagged as left never expand from here.
			if(RelationGraphDataTrackingTypeEnum.CELL.name().equals(cellRelationGraphDataTrackingItemPojo.getTypeString())&&
					BooleanUtils.isTrue(cellRelationGraphDataTrackingItemPojo.getLeftBoolean())) {
				return;
			}

			String laterNodeIdString=cellRelationGraphDataTrackingItemPojo.getLaterNodeIdString();
			// A downstream node already exists for this cell, and the toggle block above has
			// handled it. Expansion therefore happens at most once per cell.
			if(StringUtils.isNotBlank(laterNodeIdString)) {
				return;
			}
			
			// Set when an earlier click found no rule for the exact member combination. The tip is
			// shown again without a new query. Only the normal-member path sets this flag, so the
			// aggregate path retries its query on every click.
			if(BooleanUtils.isTrue(cellRelationGraphDataTrackingItemPojo.getWithoutNextNodeBoolean())) {
				relationGraphPlugin.getView().
				showTipNotification(ResManager.loadKDString("未匹配到业务规则。", "RelationGraphPlugin_59", 
				"epm-eb-formplugin", new Object[0]));
				return;
			}
			
			Map<String,String> dimensionAndMemberNumberMap=cellRelationGraphDataTrackingItemPojo.getDimensionAndMemberNumberMap();
			Map<String,Set<String>> dimensionAndMemberNumberSetMap=cellRelationGraphDataTrackingItemPojo.getDimensionAndMemberNumberSetMap();
			
			// True when the cell maps to exactly one member per dimension, consistent with the
			// single-member map. Example: map {Account=A1} with set map {Account={A1,A2}} gives
			// false, while a set map of {Account={A1}} passes. Non-leaf members still count as
			// normal unless the metric member has aggregation.
			Boolean normalMemberBoolean=LambdaUtils.get(()->{
				// 单维度成员、聚合层级成员
				if(MapUtils.isNotEmpty(dimensionAndMemberNumberSetMap)) {
					
					// 存在多维度的多选
					if(dimensionAndMemberNumberSetMap.size()>dimensionAndMemberNumberMap.size()) {
						return false;
					}
					
					for(Map.Entry<String,Set<String>> entry:dimensionAndMemberNumberSetMap.entrySet()) {
						Set<String> memberNumberStringSet=entry.getValue();
						if(memberNumberStringSet.size()>1||
								!memberNumberStringSet.contains(dimensionAndMemberNumberMap.get(entry.getKey()))) {
							return false;
						}
					}
					
				}
				
				// 存在聚合维度成员
				boolean allLeafBoolean=LambdaUtils.get(()->{
					for(Map.Entry<String,String> entry:dimensionAndMemberNumberMap.entrySet()) {
						Member member=modelCacheHelper.getMemberByAnyView(entry.getKey(), entry.getValue());
						if(!member.isLeaf()) {
							return false;
						}
					}
					return true;
				});
				
				if(!allLeafBoolean) {
					// 指标维度成员是否存在聚合
					Member metricMember=modelCacheHelper.getMember(SysDimensionEnum.Metric.getNumber(), 
							null, 
							dimensionAndMemberNumberMap.get(SysDimensionEnum.Metric.getNumber()));
					if(metricMember!=null&&metricMember.hasAgg()) {
						return false;
					}
				}

				return true;
			});
		
			// Normal member: find the business rule for exactly this member combination and hang
			// its graph under the clicked node.
			if(normalMemberBoolean) {
				LambdaUtils.run(()->{
					
					ReportShowBizRuleBo rightReportShowBizRuleBo=
							ShowBizRuleUtils.getReportShowBizRuleBo(dimensionAndMemberNumberMap,
									modelIdLong, getAnalysisContext(relationGraphPlugin.getView()));

					if(rightReportShowBizRuleBo==null) {
						
						cellRelationGraphDataTrackingItemPojo.setWithoutNextNodeBoolean(true);
						
						relationGraphPlugin.getView().
						showTipNotification(ResManager.loadKDString("未匹配到业务规则。", "RelationGraphPlugin_59", 
						"epm-eb-formplugin", new Object[0]));
						return;
					}

					RelationGraphModelPojo targetRelationGraphModelPojo=
							getCurrentRelationGraphModelPojo(rightReportShowBizRuleBo, modelIdLong);
					
					// 添加节点和链接
					LambdaUtils.run(()->{
						// Only the first node of the target model is attached, linked from the
						// action's id.
						RelationGraphNodePojo targetRelationGraphNodePojo=
								targetRelationGraphModelPojo.getRelationGraphDataPojo().getRelationGraphNodePojoList().get(0);
						
						relationGraphModelPojo.getFullRelationGraphDataPojo().getRelationGraphNodePojoList().add(targetRelationGraphNodePojo);
						
						RelationGraphLinkPojo relationGraphLinkPojo=new RelationGraphLinkPojo();
						relationGraphLinkPojo.setFromString(relationGraphActionPojo.getIdString());
						relationGraphLinkPojo.setToString(targetRelationGraphNodePojo.getIdString());
						
						relationGraphModelPojo.getFullRelationGraphDataPojo().
						getRelationGraphLinkPojoList().add(relationGraphLinkPojo);
						
						
						Set<String> currentNodeIdStringSet1=relationGraphModelPojo.getRelationGraphDataPojo().
								getRelationGraphNodePojoList().stream().
								map(RelationGraphNodePojo::getIdString).
								collect(Collectors.toSet());
						
						currentNodeIdStringSet1.add(targetRelationGraphNodePojo.getIdString());
						
						relationGraphModelPojo.setRelationGraphDataPojo(RelationGraphUtils.getRelationGraphDataPojo(
							relationGraphModelPojo.getFullRelationGraphDataPojo(), 
							currentNodeIdStringSet1));
						
					});
					
					
					RelationGraphDataTrackingPojo targetRelationGraphDataTrackingPojo=
							JsonUtils.readValue(targetRelationGraphModelPojo.getCustomParamMap().get(RelationGraphDataTrackingPojo.class.getName()), 
							RelationGraphDataTrackingPojo.class);
					
					// 添加流向成员
					LambdaUtils.run(()->{
						
						List<RelationGraphDataTrackingItemPojo> targetRelationGraphDataTrackingItemPojoList=targetRelationGraphDataTrackingPojo.getRelationGraphDataTrackingItemPojoList();
						
						if(CollectionUtils.isEmpty(targetRelationGraphDataTrackingItemPojoList)) {
							return;
						}
						
						// The target's tracking items join this graph's list, so their cells can
						// be clicked and expanded in turn.
						relationGraphDataTrackingPojo.getRelationGraphDataTrackingItemPojoList().addAll(targetRelationGraphDataTrackingItemPojoList);
						
						// 设置单元格-流向节点的关系
						RelationGraphDataTrackingItemPojo laterNodeRelationGraphDataTrackingItemPojo=
								LambdaUtils.getTarget(targetRelationGraphDataTrackingItemPojoList, (item)->{
									return RelationGraphDataTrackingTypeEnum.NODE.name().equals(item.getTypeString());
								});
						
						if(laterNodeRelationGraphDataTrackingItemPojo!=null) {
							// Points the cell at the target's NODE item, so the next click on this
							// cell toggles that node instead of expanding again.
							cellRelationGraphDataTrackingItemPojo.setLaterNodeIdString(laterNodeRelationGraphDataTrackingItemPojo.getCurrentNodeIdString());
						}
						
						
						// 设置（左）单元格-流向（左）单元格的关系
						RelationGraphDataTrackingItemPojo leftCellRelationGraphDataTrackingItemPojo=
							LambdaUtils.getTarget(targetRelationGraphDataTrackingItemPojoList, (item)->{
								return RelationGraphDataTrackingTypeEnum.CELL.name().equals(item.getTypeString())&&
										BooleanUtils.isTrue(item.getLeftBoolean());
							});
						
						if(leftCellRelationGraphDataTrackingItemPojo!=null) {

							// Created on first use and kept in insertion order; one cell may
							// collect several left cell ids.
							Set<String> laterNodeLeftCellIdStringSet=cellRelationGraphDataTrackingItemPojo.getLaterNodeLeftCellIdStringSet();
							if(laterNodeLeftCellIdStringSet==null) {
								laterNodeLeftCellIdStringSet=new LinkedHashSet<String>(16);
								cellRelationGraphDataTrackingItemPojo.setLaterNodeLeftCellIdStringSet(laterNodeLeftCellIdStringSet);
							}
							
							laterNodeLeftCellIdStringSet.add(leftCellRelationGraphDataTrackingItemPojo.getCurrentCellIdString());
						}
						
						
					});
					
					// 遮罩层图表添加
					LambdaUtils.run(()->{
						
						if(targetRelationGraphModelPojo.getRelationGraphShowBoxParent()==null) {
							return;
						}
						
						List<RelationGraphShowBoxPojo> relationGraphShowBoxPojoList=
								targetRelationGraphModelPojo.getRelationGraphShowBoxParent().getRelationGraphShowBoxPojoList();
						
						if(CollectionUtils.isEmpty(relationGraphShowBoxPojoList)) {
							return;
						}
						
						relationGraphModelPojo.getRelationGraphShowBoxParent().getRelationGraphShowBoxPojoList().addAll(relationGraphShowBoxPojoList);
					});
					
				});
				// Ends the expansion block so the aggregate path below does not also run.
				return;
			}

			
			// Aggregate path: query the leaf-level cells behind this combination and show them in
			// a picker node.
			OlapPojo olapPojo=new OlapPojo();
			olapPojo.setModelIdLong(modelIdLong);
			
			olapPojo.setDimensionAndMemberNumberSetMap(dimensionAndMemberNumberSetMap);
			olapPojo.setLeafMemberBoolean(true);
			
			olapPojo.setRefFuncFlag(cellRelationGraphDataTrackingItemPojo.getRefFuncFlag());
			
			// 数据集ID
			Long trackingDataSetId=cellRelationGraphDataTrackingItemPojo.getDataSetId();
			
			// The dataset is taken from the tracking item. Otherwise it comes from the first
			// account member in the set's iteration order. It is left unset if neither has one.
			if(IDUtils.isNotEmptyLong(trackingDataSetId)) {
				olapPojo.setDataSetId(trackingDataSetId);
			}
			else {
				
				Set<String> accMembers=dimensionAndMemberNumberSetMap.get(SysDimensionEnum.Account.getNumber());
				
				if(CollectionUtils.isNotEmpty(accMembers)) {
					Member accMember=modelCacheHelper.
							getMember(SysDimensionEnum.Account.getNumber(), null, 
									accMembers.iterator().next());
					
					if(accMember!=null&&IDUtils.isNotEmptyLong(accMember.getDatasetId())) {
						olapPojo.setDataSetId(accMember.getDatasetId());
					}
				}
			}
			
			List<CellPojo> cellPojoList=
					ShowBizRuleUtils.getCellPojoList(olapPojo, 
							getAnalysisContext(relationGraphPlugin.getView()));
			
			// No flag is set here, so the next click queries again.
			if(CollectionUtils.isEmpty(cellPojoList)) {
				
				relationGraphPlugin.getView().
					showTipNotification(ResManager.loadKDString("未匹配到业务规则。", "RelationGraphPlugin_59", 
					"epm-eb-formplugin", new Object[0]));
				return;
			}

			RelationGraphNodePojo relationGraphNodePojo=new RelationGraphNodePojo();
			
			LambdaUtils.run(()->{
				
				relationGraphNodePojo.setIdString(StrUtils.getUuidIdWithDataString());
				

				RelationGraphNodeDataPojo relationGraphNodeDataPojo=new RelationGraphNodeDataPojo();
				
				relationGraphNodePojo.setRelationGraphNodeDataPojo(relationGraphNodeDataPojo);
				
				RelationGraphNodeDataAreaPojo relationGraphNodeDataAreaPojo=new RelationGraphNodeDataAreaPojo();
				
				relationGraphNodeDataPojo.setRelationGraphNodeDataAreaPojo(relationGraphNodeDataAreaPojo);
				
				List<RelationGraphNodeDataRowPojo> relationGraphNodeDataRowPojoList= new ArrayList<>(16);
				relationGraphNodeDataAreaPojo.setRelationGraphNodeDataRowPojoList(relationGraphNodeDataRowPojoList);
				
				LambdaUtils.run(()->{
					
					RelationGraphNodeDataRowPojo relationGraphNodeDataRowPojo=
							new RelationGraphNodeDataRowPojo();
					
					relationGraphNodeDataRowPojo.setStylePojo(new StylePojo().setPaddingString("5px 5px 0 5px").setPositionString("relative"));
					
					relationGraphNodeDataRowPojoList.add(relationGraphNodeDataRowPojo);
					
					List<RelationGraphNodeDataCellPojo> relationGraphNodeDataCellPojoList=new ArrayList<>(2);
					relationGraphNodeDataRowPojo.setRelationGraphNodeDataCellPojoList(relationGraphNodeDataCellPojoList);

					LambdaUtils.run(()->{
						RelationGraphNodeDataCellPojo relationGraphNodeDataCellPojo=new RelationGraphNodeDataCellPojo();
						
						relationGraphNodeDataCellPojoList.add(relationGraphNodeDataCellPojo);
						
						String valueString=cellRelationGraphDataTrackingItemPojo.getNameString();
						if(StringUtils.isBlank(valueString)) {
							valueString=ResManager.loadKDString("维度成员", "RelationGraphPlugin_55", 
							"epm-eb-formplugin", new Object[0]);
						}
						
						relationGraphNodeDataCellPojo.setValueString(valueString);
					});
					
					
					
					LambdaUtils.run(()->{
						RelationGraphNodeDataCellPojo relationGraphNodeDataCellPojo=new RelationGraphNodeDataCellPojo();
						
						relationGraphNodeDataCellPojoList.add(relationGraphNodeDataCellPojo);
						
						relationGraphNodeDataCellPojo.setStylePojo(new StylePojo().setColorString("#b2b2b2").setPositionString("absolute").setRightString("0"));
						relationGraphNodeDataCellPojo.setValueString(ResManager.loadResFormat("共%1个数据", "RelationGraphPlugin_56", 
						"epm-eb-formplugin", new Object[] {cellPojoList.size()}));
					});
					
					
					
					LambdaUtils.run(()->{
						
						String rowValueString=relationGraphNodeDataRowPojo.
							getRelationGraphNodeDataCellPojoList().stream().map(item->item.getValueString()).collect(Collectors.joining());
						
						// The row's minimum width is the text's CSS length plus 20px, never below
						// 150px. Example: text length 100 gives 150px; 200 gives 220px.
						int lengthInt=RelationGraphUtils.getCssLength(rowValueString).intValue();
						lengthInt=lengthInt+20;
						
						if(lengthInt<150) {
							lengthInt=150;
						}
						
						relationGraphNodeDataRowPojo.getStylePojo().setMinWidthString(lengthInt+"px");						
						
					});
					
				});
				

				LambdaUtils.run(()->{
					
					RelationGraphNodeDataRowPojo relationGraphNodeDataRowPojo=
							new RelationGraphNodeDataRowPojo();
					
					relationGraphNodeDataRowPojoList.add(relationGraphNodeDataRowPojo);
					relationGraphNodeDataRowPojo.setStylePojo(new StylePojo().setPaddingString("5px"));

					RelationGraphNodeDataCellPojo relationGraphNodeDataCellPojo=
							new RelationGraphNodeDataCellPojo();
					
					relationGraphNodeDataCellPojo.setStylePojo(new StylePojo().setCursorString("pointer").setColorString("#5582F3"));
					
					relationGraphNodeDataCellPojo.setValueString(ResManager.loadKDString("选择聚合的明细数据", "RelationGraphPlugin_57", 
					"epm-eb-formplugin", new Object[0]));
					
					List<MethodPojo> methodPojoList= new ArrayList<>(3);
					relationGraphNodeDataCellPojo.setMethodPojoList(methodPojoList);

					relationGraphNodeDataCellPojo.setTypeStringList(Lists.newArrayList(RelationGraphTypeEnum.BACKGROUND_COLOR.name()));
					
					methodPojoList.add(new MethodPojo().setListenMethodNameString("mouseover"));
					methodPojoList.add(new MethodPojo().setListenMethodNameString("mouseout"));
					// Only the click raises the dimension-combination selection. Mouseover and
					// mouseout go with the BACKGROUND_COLOR type.
					methodPojoList.add(new MethodPojo().setListenMethodNameString("click").setEventNameString(RelationGraphInteractionTypeEnum.RULE_SELECT_DIMENSION_COMBINATION.name()));
					
					relationGraphNodeDataRowPojo.setRelationGraphNodeDataCellPojoList(Lists.newArrayList(relationGraphNodeDataCellPojo));
					
				});
				
			});
			
			// The new node id is recorded on the clicked cell. The next click on this cell then
			// goes through the toggle block and skips expansion.
			cellRelationGraphDataTrackingItemPojo.setLaterNodeIdString(relationGraphNodePojo.getIdString());
			
			RelationGraphDataTrackingItemPojo newRelationGraphDataTrackingItemPojo=new RelationGraphDataTrackingItemPojo();
			
			relationGraphDataTrackingPojo.getRelationGraphDataTrackingItemPojoList().add(newRelationGraphDataTrackingItemPojo);
			
			newRelationGraphDataTrackingItemPojo.setDimensionAndMemberNumberMap(cellRelationGraphDataTrackingItemPojo.getDimensionAndMemberNumberMap());
			newRelationGraphDataTrackingItemPojo.setDimensionAndMemberNumberSetMap(cellRelationGraphDataTrackingItemPojo.getDimensionAndMemberNumberSetMap());
			// The NODE item keeps the member maps and the leaf cell list alongside this node's id.
			newRelationGraphDataTrackingItemPojo.setTypeString(RelationGraphDataTrackingTypeEnum.NODE.name());
			newRelationGraphDataTrackingItemPojo.setCurrentNodeIdString(relationGraphNodePojo.getIdString());
			
			newRelationGraphDataTrackingItemPojo.setCellPojoList(cellPojoList);
			
			// With exactly one leaf cell there is nothing to choose, so its rule is looked up and
			// its rows are appended in place. If no rule matches, the picker node is still added
			// further down, because the return only leaves this block.
			if(cellPojoList.size()==1) {
				
				// 若聚合的数据只有一条，则自动流转
				LambdaUtils.run(()->{
					
					ReportShowBizRuleBo rightReportShowBizRuleBo=
							ShowBizRuleUtils.getReportShowBizRuleBo(cellPojoList.get(0).getDimensionAndMemberStringMap(), 
									modelIdLong, getAnalysisContext(relationGraphPlugin.getView()));
					
					if(rightReportShowBizRuleBo==null) {
						relationGraphPlugin.getView().
						showTipNotification(ResManager.loadKDString("未匹配到业务规则。", "RelationGraphPlugin_59", 
						"epm-eb-formplugin", new Object[0]));
						return;
					}
					
					RelationGraphModelPojo itemRelationGraphModelPojo=
							getCurrentRelationGraphModelPojo(rightReportShowBizRuleBo, modelIdLong);
					
					Map<String,RelationGraphModelPojo> itemRelationGraphModelPojoMap=new LinkedHashMap<String,RelationGraphModelPojo>(16);
					// A single entry under the key made from 0, the position of the only cell in
					// cellPojoList.
					itemRelationGraphModelPojoMap.put(ObjUtils.getString(0), itemRelationGraphModelPojo);
					
					newRelationGraphDataTrackingItemPojo.setItemRelationGraphModelPojoMap(itemRelationGraphModelPojoMap);
					
					RelationGraphDataTrackingPojo targetRelationGraphDataTrackingPojo=
							JsonUtils.readValue(itemRelationGraphModelPojo.getCustomParamMap().get(RelationGraphDataTrackingPojo.class.getName()), 
							RelationGraphDataTrackingPojo.class);
					
					// 添加流向成员
					List<RelationGraphDataTrackingItemPojo> targetRelationGraphDataTrackingItemPojoList=targetRelationGraphDataTrackingPojo.getRelationGraphDataTrackingItemPojoList();
					
					// If the target has no tracking items, none of the following is merged: its
					// cells, left cell ids, show boxes or rows.
					if(CollectionUtils.isEmpty(targetRelationGraphDataTrackingItemPojoList)) {
						return;
					}
					
					// 单元格（流出单元格）
					List<RelationGraphDataTrackingItemPojo> cellRelationGraphDataTrackingItemPojoList=targetRelationGraphDataTrackingItemPojoList.
							stream().
							filter((item)->RelationGraphDataTrackingTypeEnum.CELL.name().equals(item.getTypeString())).
							collect(Collectors.toList());
					
					relationGraphDataTrackingPojo.getRelationGraphDataTrackingItemPojoList().addAll(cellRelationGraphDataTrackingItemPojoList);
					
					// 设置（左）单元格-流向（左）单元格的关系
					RelationGraphDataTrackingItemPojo leftCellRelationGraphDataTrackingItemPojo=
							LambdaUtils.getTarget(cellRelationGraphDataTrackingItemPojoList, (item)->{
								return BooleanUtils.isTrue(item.getLeftBoolean());
							});
					
					if(leftCellRelationGraphDataTrackingItemPojo!=null) {

						Set<String> laterNodeLeftCellIdStringSet=cellRelationGraphDataTrackingItemPojo.getLaterNodeLeftCellIdStringSet();
						if(laterNodeLeftCellIdStringSet==null) {
							laterNodeLeftCellIdStringSet=new LinkedHashSet<String>(16);
							cellRelationGraphDataTrackingItemPojo.setLaterNodeLeftCellIdStringSet(laterNodeLeftCellIdStringSet);
						}
						
						laterNodeLeftCellIdStringSet.add(leftCellRelationGraphDataTrackingItemPojo.getCurrentCellIdString());
					}
					
					
					// 遮罩层图表添加
					LambdaUtils.run(()->{
						
						if(itemRelationGraphModelPojo.getRelationGraphShowBoxParent()==null) {
							return;
						}
						List<RelationGraphShowBoxPojo> relationGraphShowBoxPojoList=
								itemRelationGraphModelPojo.getRelationGraphShowBoxParent().getRelationGraphShowBoxPojoList();
						
						if(CollectionUtils.isEmpty(relationGraphShowBoxPojoList)) {
							return;
						}
						
						relationGraphModelPojo.getRelationGraphShowBoxParent().getRelationGraphShowBoxPojoList().addAll(relationGraphShowBoxPojoList);
					});
					
					LambdaUtils.run(()->{
							List<RelationGraphNodeDataRowPojo> relationGraphNodeDataRowPojoList=
									relationGraphNodePojo.getRelationGraphNodeDataPojo().
									getRelationGraphNodeDataAreaPojo().getRelationGraphNodeDataRowPojoList();
							List<RelationGraphNodeDataRowPojo> targetRelationGraphNodeDataRowPojoList=
							itemRelationGraphModelPojo.getRelationGraphDataPojo().getRelationGraphNodePojoList().get(0).getRelationGraphNodeDataPojo().
							getRelationGraphNodeDataAreaPojo().getRelationGraphNodeDataRowPojoList();
							
							// The target's rows are appended after this node's two summary rows.
							relationGraphNodeDataRowPojoList.addAll(targetRelationGraphNodeDataRowPojoList);
							
							RelationGraphNodeDataRowPojo relationGraphNodeDataRowPojo=targetRelationGraphNodeDataRowPojoList.get(0);
							StylePojo stylePojo=relationGraphNodeDataRowPojo.getStylePojo();
							if(stylePojo==null) {
								stylePojo=new StylePojo();
								relationGraphNodeDataRowPojo.setStylePojo(stylePojo);
							}

							// The first appended row is the same object now held by this node. Its
							// top border separates it from the two summary rows.
							stylePojo.setBorderTopString("#b2b2b2 solid 1px");

							
							
					});
					
				});
				
			}

			
			
			
			// The node and its link go into the full graph; the visible set is then rebuilt with
			// the new id added.
			relationGraphModelPojo.getFullRelationGraphDataPojo().getRelationGraphNodePojoList().add(relationGraphNodePojo);
			
			RelationGraphLinkPojo relationGraphLinkPojo=new RelationGraphLinkPojo();
			relationGraphLinkPojo.setFromString(relationGraphActionPojo.getIdString());
			relationGraphLinkPojo.setToString(relationGraphNodePojo.getIdString());
			
			relationGraphModelPojo.getFullRelationGraphDataPojo().
			getRelationGraphLinkPojoList().add(relationGraphLinkPojo);
			
			Set<String> currentNodeIdStringSet=relationGraphModelPojo.getRelationGraphDataPojo().
					getRelationGraphNodePojoList().stream().
					map(RelationGraphNodePojo::getIdString).
					collect(Collectors.toSet());
			
			currentNodeIdStringSet.add(relationGraphNodePojo.getIdString());
			
			relationGraphModelPojo.setRelationGraphDataPojo(RelationGraphUtils.getRelationGraphDataPojo(
					relationGraphModelPojo.getFullRelationGraphDataPojo(), 
					currentNodeIdStringSet));
		});
		
		// 更新背景颜色
		LambdaUtils.run(()->{
			
			if(cellRelationGraphDataTrackingItemPojo==null) {
				return;
			}
			
			String laterNodeIdString=cellRelationGraphDataTrackingItemPojo.getLaterNodeIdString();
			
			RelationGraphNodePojo nextRelationGraphNodePojo=null;
			RelationGraphNodeDataCellPojo  currentRelationGraphNodeDataCellPojo=null;
			
			List<RelationGraphNodePojo> relationGraphNodePojoList=relationGraphModelPojo.getRelationGraphDataPojo().getRelationGraphNodePojoList();
			// Clears the backgrounds of every visible node area and cell before one node and one
			// cell are highlighted. Nodes hidden by the toggle are not visited, so a hidden
			// downstream node is never highlighted.
			for(RelationGraphNodePojo relationGraphNodePojo:relationGraphNodePojoList) {
				
				RelationGraphNodeDataPojo relationGraphNodeDataPojo=relationGraphNodePojo.getRelationGraphNodeDataPojo();
				if(relationGraphNodeDataPojo==null) {
					continue;
				}
				RelationGraphNodeDataAreaPojo relationGraphNodeDataAreaPojo=relationGraphNodeDataPojo.getRelationGraphNodeDataAreaPojo();
				
				if(relationGraphNodeDataAreaPojo==null) {
					continue;
				}
				
				// 寻找下一个节点
				if(StringUtils.isNotBlank(laterNodeIdString)) {
					if(laterNodeIdString.equals(relationGraphNodePojo.getIdString())) {
						nextRelationGraphNodePojo=relationGraphNodePojo;
					}
				}
				
				
				if(relationGraphNodeDataAreaPojo.getStylePojo()!=null) {
					relationGraphNodeDataAreaPojo.getStylePojo().setBackgroundColorString(null);
				}

				List<RelationGraphNodeDataRowPojo> relationGraphNodeDataRowPojoList=
						relationGraphNodeDataAreaPojo.getRelationGraphNodeDataRowPojoList();
				
				for(RelationGraphNodeDataRowPojo relationGraphNodeDataRowPojo:relationGraphNodeDataRowPojoList) {
					
					List<RelationGraphNodeDataCellPojo> relationGraphNodeDataCellPojoList=
							relationGraphNodeDataRowPojo.getRelationGraphNodeDataCellPojoList();
					
					for(RelationGraphNodeDataCellPojo relationGraphNodeDataCellPojo:relationGraphNodeDataCellPojoList) {
						
						if(relationGraphActionPojo.getCellIdString().equals(relationGraphNodeDataCellPojo.getIdString())) {
							currentRelationGraphNodeDataCellPojo=relationGraphNodeDataCellPojo;
						}
						
						if(relationGraphNodeDataCellPojo.getStylePojo()!=null) {
							relationGraphNodeDataCellPojo.getStylePojo().setBackgroundColorString(null);
						}

						// Reset on every visible cell, so only the clicked cell carries the marker
						// afterwards.
						relationGraphNodeDataCellPojo.setNotUpdateBackgroundColorBoolean(null);
					}
				}
				
			}
			
			RelationGraphNodePojo finalNextRelationGraphNodePojo=nextRelationGraphNodePojo;
			LambdaUtils.run(()->{
				
				if(finalNextRelationGraphNodePojo==null) {
					return;
				}
				
				RelationGraphNodeDataPojo relationGraphNodeDataPojo=finalNextRelationGraphNodePojo.getRelationGraphNodeDataPojo();
				if(relationGraphNodeDataPojo==null) {
					return;
				}
				RelationGraphNodeDataAreaPojo relationGraphNodeDataAreaPojo=relationGraphNodeDataPojo.getRelationGraphNodeDataAreaPojo();
				if(relationGraphNodeDataAreaPojo==null) {
					return;
				}
				
				StylePojo stylePojo=relationGraphNodeDataAreaPojo.getStylePojo();
				if(stylePojo==null) {
					stylePojo=new StylePojo();
					relationGraphNodeDataAreaPojo.setStylePojo(stylePojo);
				}
				
				stylePojo.setBackgroundColorString("#E1E7EE");
				
				
			});
			
			
			RelationGraphNodeDataCellPojo finalCurrentRelationGraphNodeDataCellPojo=currentRelationGraphNodeDataCellPojo;
			LambdaUtils.run(()->{
				
				if(finalCurrentRelationGraphNodeDataCellPojo==null) {
					return;
				}
				
				StylePojo stylePojo=finalCurrentRelationGraphNodeDataCellPojo.getStylePojo();
				if(stylePojo==null) {
					stylePojo=new StylePojo();
					finalCurrentRelationGraphNodeDataCellPojo.setStylePojo(stylePojo);
				}

				stylePojo.setBackgroundColorString("#E1E7EE");
				// The clicked cell is the only one left with this flag set.
				finalCurrentRelationGraphNodeDataCellPojo.setNotUpdateBackgroundColorBoolean(true);
				
				
			});

		});
		
		// Writes the tracking pojo back to the cache. This saves the new downstream node ids, the
		// no-rule flag, the cached info HTML and the merged items. Without this write the next
		// click would expand the same cell again.
		customParamMap.put(RelationGraphDataTrackingPojo.class.getName(), 
				JsonUtils.getJsonString(relationGraphDataTrackingPojo));
		
		CacheUtils.put(relationGraphPlugin.getPageCache(), "CUSTOM_PARAM_MAP", customParamMap);
		
		// 重新检查和组织
		RelationGraphUtils.checkAndReorganize(relationGraphModelPojo);

		List<String> evalStringList=new ArrayList<String>(3);
		evalStringList.add("Vue.set(vm.$data, 'relationGraphShowBoxPojoList', [])");
		evalStringList.add(StrUtils.format("Vue.set(vm.$data, 'relationGraphModelPojo', {});", JsonUtils.getWithoutNullJsonString(relationGraphModelPojo)));
		evalStringList.add("vm.$options.methods.updateRelationGraphByVueData();");
		
		EventPojo eventPojo=new EventPojo();
		
		// The event's default front-end handling is suppressed; only the eval scripts run.
		eventPojo.setPreventDefaultBoolean(true);
		
		eventPojo.setEvalPojo(new EvalPojo().setEvalStringList(evalStringList));
		
		RuleJsUtils.invokeCustom(relationGraphPlugin.getCustomControl(), customEventArgs.getEventName(), "eval", EventUtils.getEventEvalString(eventPojo), null);
		
		
	}
	
}
