package kd.epm.eb.formplugin.rulemanage;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.olapdao.AnalysisContext;
import kd.epm.eb.common.pojo.ElementPojo;
import kd.epm.eb.common.pojo.EvalPojo;
import kd.epm.eb.common.pojo.EventPojo;
import kd.epm.eb.common.pojo.MethodPojo;
import kd.epm.eb.common.pojo.ReportOrTaskPojo;
import kd.epm.eb.common.pojo.StylePojo;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.relation.graph.RelationGraphNodePojo;
import kd.epm.eb.common.rule.relation.graph.data.RelationGraphNodeDataCellPojo;
import kd.epm.eb.common.rule.relation.pojo.RelationGraphDataTrackingItemPojo;
import kd.epm.eb.common.rule.relation.pojo.RelationGraphDataTrackingTypeEnum;
import kd.epm.eb.common.rule.relation.pojo.RelationGraphInteractionTypeEnum;
import kd.epm.eb.common.rule.relation.pojo.RelationGraphTypeEnum;
import kd.epm.eb.common.rule.showbizrule.ReportShowBizRuleBo;
import kd.epm.eb.common.rule.showbizrule.ReportShowBizRuleMemberBo;
import kd.epm.eb.common.utils.base.ElementUtils;
import kd.epm.eb.common.utils.base.EventUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.KdUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.StrUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

public class RelationGraphService {
    
    private static void handleReportShowMemberNode(List<RelationGraphDataTrackingItemPojo> relationGraphDataTrackingItemPojoList,IModelCacheHelper modelCacheHelper, String leftMemberKeyString, RelationGraphNodePojo relationGraphNodePojo, List<RelationGraphNodeDataCellPojo> relationGraphNodeDataCellPojoList, FormulaPojo formulaPojo, ReportShowBizRuleMemberBo reportShowBizRuleMemberBo) {
        RelationGraphNodeDataCellPojo relationGraphNodeDataCellPojo = new RelationGraphNodeDataCellPojo();
        // The cell is added before it is filled in; the list holds this same object, so the later
        // setters still reach it.
        relationGraphNodeDataCellPojoList.add(relationGraphNodeDataCellPojo);
        
        LambdaUtils.run(() -> {
            // The id must be set before the tracking item below copies it as the current cell id.
            relationGraphNodeDataCellPojo.setIdString(StrUtils.getUuidIdWithDataString());
            {
                RelationGraphDataTrackingItemPojo relationGraphDataTrackingItemPojo = new RelationGraphDataTrackingItemPojo();
                relationGraphDataTrackingItemPojoList.add(relationGraphDataTrackingItemPojo);
                relationGraphDataTrackingItemPojo.setTypeString(RelationGraphDataTrackingTypeEnum.CELL.name());
                relationGraphDataTrackingItemPojo.setCurrentNodeIdString(relationGraphNodePojo.getIdString());
                relationGraphDataTrackingItemPojo.setCurrentCellIdString(relationGraphNodeDataCellPojo.getIdString());
                
                // Account first, then the other dimensions by their sequence
                Map<String, String> sortedDimensionAndMemberNumberMap = LambdaUtils.get(() -> {
                    Map<String, String> dimensionAndMemberNumberMap = reportShowBizRuleMemberBo.getDimNumberToMemberNumber();
                    
                    if (MapUtils.isEmpty(dimensionAndMemberNumberMap)) {
                        // An empty or null map is returned unchanged, so a null map stays null.
                        return dimensionAndMemberNumberMap;
                    }
                    
                    List<Dimension> dimensionList = new ArrayList<>(dimensionAndMemberNumberMap.size());
                    
                    for (String dimensionNumberString : dimensionAndMemberNumberMap.keySet()) {
                        // Account is skipped here because it is put first below, whatever its
                        // sequence.
                        if (SysDimensionEnum.Account.getNumber().equals(dimensionNumberString)) {
                            continue;
                        }
                        
                        Dimension dimension = modelCacheHelper.getDimension(dimensionNumberString);
                        
                        if (dimension == null) {
                            // If any non-Account dimension is missing from the model cache, the
                            // whole map is returned in its original order, not partly sorted.
                            return dimensionAndMemberNumberMap;
                        }
                        
                        dimensionList.add(dimension);
                    }
                    
                    List<Dimension> sortedDimensionList = dimensionList.stream().sorted(Comparator.comparing(BaseCache::getSeq)).collect(Collectors.toList());
                    
                    // The extra slot is for Account, which is not in the sorted list.
                    Map<String, String> newDimensionAndMemberNumberMap = Maps.newLinkedHashMapWithExpectedSize(sortedDimensionList.size() + 1);
                    
                    if (dimensionAndMemberNumberMap.containsKey(SysDimensionEnum.Account.getNumber())) {
                        newDimensionAndMemberNumberMap.put(SysDimensionEnum.Account.getNumber(), dimensionAndMemberNumberMap.get(SysDimensionEnum.Account.getNumber()));
                    }
                    
                    for (Dimension dimension : sortedDimensionList) {
                        // Values come from the original map, so only the key order changes.
                        newDimensionAndMemberNumberMap.put(dimension.getNumber(), dimensionAndMemberNumberMap.get(dimension.getNumber()));
                    }
                    
                    return newDimensionAndMemberNumberMap;
                });
                
                relationGraphDataTrackingItemPojo.setDimensionAndMemberNumberMap(sortedDimensionAndMemberNumberMap);
                
                relationGraphDataTrackingItemPojo.setNameString(reportShowBizRuleMemberBo.getName());
                
                // The item is flagged as the left side only when this formula's key is the left
                // member key; otherwise the flag is left unset.
                if (formulaPojo.getKeyString().equals(leftMemberKeyString)) {
                    relationGraphDataTrackingItemPojo.setLeftBoolean(true);
                }
                
                relationGraphDataTrackingItemPojo.setDimensionAndMemberNumberSetMap(reportShowBizRuleMemberBo.getDimToMemMap());
                
                // The flag is true only for a non-empty reference function key; null and empty
                // both give false.
                if (StringUtils.isNotEmpty(reportShowBizRuleMemberBo.getRefFunctionKey())) {
                    relationGraphDataTrackingItemPojo.setRefFuncFlag(true);
                } else {
                    relationGraphDataTrackingItemPojo.setRefFuncFlag(false);
                }
                
                relationGraphDataTrackingItemPojo.setDataSetId(reportShowBizRuleMemberBo.getDataSetId());
            }
        });
        
        relationGraphNodeDataCellPojo.setStylePojo(new StylePojo().setColorString("#5582F3").setCursorString("pointer").setTextAlignString("center"));
        String nameString = reportShowBizRuleMemberBo.getName();
        // This overwrites the caller's formula value with the member name as a side effect.
        formulaPojo.setValueString(nameString);
        String valueString = LambdaUtils.get(() -> {
            if (reportShowBizRuleMemberBo.getOriginValueObject() != null) {
                return KdUtils.getNumberString(reportShowBizRuleMemberBo.getOriginValueObject(), true, 2);
            }
            if (reportShowBizRuleMemberBo.getValue() != null) {
                return KdUtils.getNumberString(reportShowBizRuleMemberBo.getValue(), true, 2);
            }
            
            // A literal text NULL is shown when neither value is set, so the cell reads, for
            // example, "Revenue</br>NULL".
            return "NULL";
        });
        // Only reached when getNumberString yields null for a non-null value; the raw origin value
        // is tried first, then the raw value.
        if (valueString == null){
            valueString = ObjUtils.getString(reportShowBizRuleMemberBo.getOriginValueObject());
        }
        if (valueString == null){
            valueString = ObjUtils.getString(reportShowBizRuleMemberBo.getValue());
        }
        // The break tag puts the member name and its value on two lines in the cell.
        relationGraphNodeDataCellPojo.setValueString(nameString + "</br>" + valueString);
        relationGraphNodeDataCellPojo.setTypeStringList(Lists.newArrayList(RelationGraphTypeEnum.BACKGROUND_COLOR.name(), RelationGraphTypeEnum.RULE_MEMBER.name()));
        // The capacity matches the three listeners added below.
        List<MethodPojo> methodPojoList = new ArrayList<>(3);
        relationGraphNodeDataCellPojo.setMethodPojoList(methodPojoList);
        methodPojoList.add(new MethodPojo().setListenMethodNameString("mouseover"));
        methodPojoList.add(new MethodPojo().setListenMethodNameString("mouseout"));
        // Only click raises a graph event; mouseover and mouseout carry no event name.
        methodPojoList.add(new MethodPojo().setListenMethodNameString("click").setEventNameString(RelationGraphInteractionTypeEnum.CLICK_CELL.name()));
    }
    
    /**
     * Builds a map keyed by member key, with the left member first and then the right members in
     * list order. Needs a non-null left member and right list.
     */
    public static Map<String, ReportShowBizRuleMemberBo> getReportShowBizRuleMemberBoMap(ReportShowBizRuleBo reportShowBizRuleBo) {
        ReportShowBizRuleMemberBo leftReportShowBizRuleMemberBo = reportShowBizRuleBo.getLeftMember();
        List<ReportShowBizRuleMemberBo> rightReportShowBizRuleMemberBoList = reportShowBizRuleBo.getRightMembers();
        
        Map<String, ReportShowBizRuleMemberBo> reportShowBizRuleMemberBoMap = Maps.newLinkedHashMapWithExpectedSize(rightReportShowBizRuleMemberBoList.size() + 1);
        
        // The left member goes in first so it leads the map. A right member with the same key
        // replaces it but keeps the first position, because a linked map keeps the original
        // insertion slot.
        reportShowBizRuleMemberBoMap.put(leftReportShowBizRuleMemberBo.getMemberKey(), leftReportShowBizRuleMemberBo);
        
        for (ReportShowBizRuleMemberBo reportShowBizRuleMemberBo : rightReportShowBizRuleMemberBoList) {
            reportShowBizRuleMemberBoMap.put(reportShowBizRuleMemberBo.getMemberKey(), reportShowBizRuleMemberBo);
        }
        
        return reportShowBizRuleMemberBoMap;
    }
    
    private static AnalysisContext getAnalysisContext(IFormView view) {
        String cacheStr = view.getPageCache().get("ANALYSIS_CONTEXT");
        if (StringUtils.isBlank(cacheStr)) {
            // A blank or missing page cache entry gives null, not an empty context.
            return null;
        }
        return JSON.parseObject(cacheStr, AnalysisContext.class);
    }
    
    public static String getInfoHtmlString(String pageIdString, Long modelIdLong, RelationGraphDataTrackingItemPojo relationGraphDataTrackingItemPojo, ReportOrTaskPojo reportOrTaskPojo) {
        return getInfoHtmlString(pageIdString, modelIdLong, relationGraphDataTrackingItemPojo.getDimensionAndMemberNumberMap(), relationGraphDataTrackingItemPojo.getMemberPojoList(), reportOrTaskPojo, relationGraphDataTrackingItemPojo.getDataSetId());
    }
    
    public static String getNeedMatchInfoHtmlString(String pageIdString, Long modelIdLong, RelationGraphDataTrackingItemPojo relationGraphDataTrackingItemPojo, ReportOrTaskPojo reportOrTaskPojo) {
        // Without a report or task, 0 is passed as the business model id.
        Long businessModelIdLong = 0L;
        if (reportOrTaskPojo != null) {
            businessModelIdLong = reportOrTaskPojo.getBusinessModelIdLong();
        }
        
        List<ElementPojo> elementPojoList = getBaseInfoHtmlElementPojoList(modelIdLong, businessModelIdLong, relationGraphDataTrackingItemPojo.getMemberPojoList());
        
        // The match panel is added only when matching is explicitly enabled; a null flag counts as
        // disabled.
        if (reportOrTaskPojo != null && Boolean.TRUE.equals(reportOrTaskPojo.getEnableMatchReportBoolean())) {
            
            ElementPojo rootElementPojo = LambdaUtils.getTarget(elementPojoList, item -> "ROOT_STRING".equals(item.getUniqueKeyString()));
            
            // With matching enabled but no ROOT_STRING element, the result is null rather than the
            // base HTML, so callers must handle null.
            if (rootElementPojo == null) {
                return null;
            }
            
            LambdaUtils.run(() -> {
                List<ElementPojo> dataElementPojoList = new ArrayList<>(16);
                
                ElementPojo dataRootElementPojo = LambdaUtils.get(() -> {
                    ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                    elementPojo.setStylePojo(
                            new StylePojo()
                                    .setBackgroundColorString("white")
                                    .setWhiteSpaceString("nowrap")
                    );
                    dataElementPojoList.add(elementPojo);
                    return elementPojo;
                });
                
                LambdaUtils.get(() -> {
                    ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                    elementPojo.setValueString(ResManager.loadKDString("所属报表", "RelationGraphPlugin_49", "epm-eb-formplugin"));
                    elementPojo.setParentElementPojo(dataRootElementPojo);
                    elementPojo.setStylePojo(new StylePojo().setHeightString("30px").setLineHeightString("30px").setFontSizeString("15px").setFontWeightString("600"));
                    dataElementPojoList.add(elementPojo);
                    return elementPojo;
                });
                
                ElementPojo borderElementPojo = LambdaUtils.get(() -> {
                    ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                    elementPojo.setStylePojo(new StylePojo().setBorderString("#F4F4F4 solid 2px").setPaddingLeftString("10px"));
                    elementPojo.setParentElementPojo(dataRootElementPojo);
                    dataElementPojoList.add(elementPojo);
                    return elementPojo;
                });
                
                LambdaUtils.get(() -> {
                    ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                    // Any type other than REPORT gets the task label.
                    if (ProcessTypeEnum.REPORT.name().equals(reportOrTaskPojo.getTypeString())) {
                        elementPojo.setValueString(ResManager.loadKDString("报表编制", "RelationGraphPlugin_50", "epm-eb-formplugin"));
                    } else {
                        elementPojo.setValueString(ResManager.loadKDString("我执行的任务", "RelationGraphPlugin_54", "epm-eb-formplugin"));
                    }
                    elementPojo.setStylePojo(new StylePojo().setHeightString("25px").setLineHeightString("25px").setFontSizeString("10px").setFontWeightString("600"));
                    elementPojo.setParentElementPojo(borderElementPojo);
                    dataElementPojoList.add(elementPojo);
                    return elementPojo;
                });
                
                LambdaUtils.get(() -> {
                    ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                    elementPojo.setValueString(ResManager.loadKDString("匹配报表", "RelationGraphPlugin_78", "epm-eb-formplugin"));
                    StylePojo stylePojo = new StylePojo();
                    elementPojo.setStylePojo(stylePojo);
                    stylePojo.setHeightString("25px");
                    stylePojo.setLineHeightString("25px");
                    stylePojo.setColorString("white");
                    stylePojo.setCursorString("pointer");
                    stylePojo.setWidthString("100%");
                    stylePojo.setBorderString("1px solid #0E5FD8");
                    stylePojo.setTextAlignString("center");
                    stylePojo.setBackgroundColorString("#0E5FD8");
                    stylePojo.setBorderRadiusString("3px");
                    elementPojo.setParentElementPojo(borderElementPojo);
                    dataElementPojoList.add(elementPojo);
                    Map<String, String> attributeMap = Maps.newHashMapWithExpectedSize(1);
                    EventPojo eventPojo = new EventPojo();
                    eventPojo.setPageIdString(pageIdString);
                    // The default click action is suppressed so that only the proxied front-end
                    // method runs.
                    eventPojo.setPreventDefaultBoolean(true);
                    eventPojo.setMethodNameString("windowFrontMethodProxy");
                    eventPojo.setEvalPojo(new EvalPojo().setEvalStringList(Lists.newArrayList(
                            StrUtils.format("vm.$options.methods.invoke(vm.CommonUtils.getMap(vm.CommonUtils.EVENT_NAME_STRING, '{}', 'relationGraphModelPojo', vm.$data.relationGraphModelPojo, '{}', '{}'));", RelationGraphInteractionTypeEnum.MATCH_REPORT.name(), "relationGraphDataTrackingItemPojo", StrUtils.getBase64EncodeString(JsonUtils.getJsonString(relationGraphDataTrackingItemPojo)))
                    )));
                    attributeMap.put("onclick", EventUtils.getEventFunctionString(eventPojo));
                    
                    elementPojo.setAttributeMap(attributeMap);
                    
                    return elementPojo;
                });
                
                // Index 0 is the data root because it is created first, so it is the only new
                // element hung under the base root; keep that creation first.
                dataElementPojoList.get(0).setParentElementPojo(rootElementPojo);
                // The panel elements are appended after the base elements, so they render after
                // them.
                elementPojoList.addAll(dataElementPojoList);
            });
            
            return ElementUtils.getString(elementPojoList, false);
        }
        
        return ElementUtils.getString(elementPojoList, false);
    }
    
}
