package kd.epm.eb.formplugin.rulemanage;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.ebcommon.common.util.ThrowableHelper;
import kd.epm.eb.common.pojo.DimensionPojo;
import kd.epm.eb.common.pojo.ElementPojo;
import kd.epm.eb.common.pojo.MemberPojo;
import kd.epm.eb.common.pojo.ReportOrTaskPojo;
import kd.epm.eb.common.pojo.StylePojo;
import kd.epm.eb.common.rule.edit.OpenRulePojo;
import kd.epm.eb.common.rule.relation.graph.RelationGraphDataPojo;
import kd.epm.eb.common.rule.relation.graph.RelationGraphModelPojo;
import kd.epm.eb.common.rule.relation.graph.RelationGraphNodePojo;
import kd.epm.eb.common.rule.relation.graph.data.RelationGraphNodeDataCellPojo;
import kd.epm.eb.common.rule.relation.graph.data.RelationGraphNodeDataRowPojo;
import kd.epm.eb.common.rule.relation.graph.ext.RelationGraphShowBoxParent;
import kd.epm.eb.common.rule.relation.graph.ext.RelationGraphShowBoxPojo;
import kd.epm.eb.common.rule.relation.pojo.RelationGraphActionPojo;
import kd.epm.eb.common.rule.relation.pojo.RelationGraphDataTrackingItemPojo;
import kd.epm.eb.common.rule.relation.pojo.RelationGraphDataTrackingPojo;
import kd.epm.eb.common.rule.relation.pojo.RelationGraphDataTrackingTypeEnum;
import kd.epm.eb.common.rule.relation.pojo.RelationGraphShowBoxTypeEnum;
import kd.epm.eb.common.rule.showbizrule.ReportShowBizRuleBo;
import kd.epm.eb.common.utils.base.ElementUtils;
import kd.epm.eb.common.utils.base.FrontUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.MapPlusUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.formplugin.rulemanage.utils.RuleUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;

public class RelationGraphService {
    private static final Log log = LogFactory.getLog(RelationGraphService.class);

    

    /**
     * 以只读方式打开关系图中点击的规则
     * @param formView
     * @param customEventArgs
     */
    public static void bizRuleActionMethod(IFormView formView, CustomEventArgs customEventArgs) {

        try {
            JsonNode jsonNode = JsonUtils.readTree(customEventArgs.getEventArgs());
            // The rule is always opened read-only, whichever branch supplies its id.
            OpenRulePojo openRulePojo = new OpenRulePojo().setReadonlyBoolean(true);
            // A clicked cell takes precedence. The model's action pojo is used only when the event
            // carries no cell.
            RelationGraphNodeDataCellPojo relationGraphNodeDataCellPojo = JsonUtils.readValue(jsonNode.get(FrontUtils.getNameString(RelationGraphNodeDataCellPojo.class)), RelationGraphNodeDataCellPojo.class);
            if (relationGraphNodeDataCellPojo != null) {
                openRulePojo.singleRuleIdLong(ObjUtils.getLong(relationGraphNodeDataCellPojo.getIdString()));
            } else {
                RelationGraphModelPojo relationGraphModelPojo = JsonUtils.readValue(jsonNode.get(FrontUtils.getNameString(RelationGraphModelPojo.class)), RelationGraphModelPojo.class);
                RelationGraphActionPojo relationGraphActionPojo = relationGraphModelPojo.getRelationGraphActionPojo();
                openRulePojo.singleRuleIdLong(ObjUtils.getLong(relationGraphActionPojo.getIdString()));
            }

            RuleUtils.openRule(formView, openRulePojo);

        } catch (Throwable throwable) {
            // The same id is written to the log and shown in the tip, so a user report can be
            // matched to the logged stack trace.
            String uuidIdWithDataString = StrUtils.getUuidIdWithDataString();
            log.warn(uuidIdWithDataString, throwable);

            // Any failure, including a missing cell and action, ends here as a tip instead of
            // propagating to the form.
            formView.showTipNotification(ResManager.loadResFormat("出现异常，请查看日志：%1。", "RelationGraphPlugin_19", "epm-eb-formplugin", uuidIdWithDataString));
        }



    }

    

    /**
     * 构建数据追踪关系图模型
     * @param reportShowBizRuleBo
     * @param modelIdLong
     */
    public static RelationGraphModelPojo getCurrentRelationGraphModelPojo(ReportShowBizRuleBo reportShowBizRuleBo, Long modelIdLong) {
        List<RelationGraphDataTrackingItemPojo> relationGraphDataTrackingItemPojoList = new ArrayList<>(16);
        // The item list starts empty and is passed only into this call before it is streamed
        // below. Any tracking items therefore come from this call.
        RelationGraphNodePojo relationGraphNodePojo = getRelationGraphNodePojo(reportShowBizRuleBo, relationGraphDataTrackingItemPojoList, modelIdLong);


        RelationGraphModelPojo relationGraphModelPojo = new RelationGraphModelPojo();

        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);

        // The focus is set to the node returned above, which is also the only node placed in the
        // node list.
        relationGraphModelPojo.setFocusNodeIdString(relationGraphNodePojo.getIdString());
        relationGraphModelPojo.setTitleString(ResManager.loadKDString("数据追踪", "RelationGraphPlugin_35", "epm-eb-formplugin"));
        RelationGraphDataPojo relationGraphDataPojo = new RelationGraphDataPojo();
        relationGraphModelPojo.setRelationGraphDataPojo(relationGraphDataPojo);
        List<RelationGraphNodePojo> relationGraphNodePojoList = new ArrayList<>(16);
        relationGraphNodePojoList.add(relationGraphNodePojo);
        relationGraphDataPojo.setRelationGraphNodePojoList(relationGraphNodePojoList);

        RelationGraphShowBoxParent relationGraphShowBoxParent = new RelationGraphShowBoxParent();
        relationGraphModelPojo.setRelationGraphShowBoxParent(relationGraphShowBoxParent);
        // Hover boxes are enabled here. One MOURCE box is added per CELL item that has dimension
        // members.
        relationGraphShowBoxParent.setEnableMourceBoxBoolean(true);
        //提示框
        List<RelationGraphShowBoxPojo> relationGraphShowBoxPojoList = new ArrayList<>(16);
        relationGraphShowBoxParent.setRelationGraphShowBoxPojoList(relationGraphShowBoxPojoList);

        Long busModelByDataSet = reportShowBizRuleBo.getBusModelByDataSet();

        LambdaUtils.run(() -> {
            //只处理单元格
            List<RelationGraphDataTrackingItemPojo> cellRelationGraphDataTrackingItemPojoList = relationGraphDataTrackingItemPojoList.stream().filter(relationGraphDataTrackingItemPojo -> {
                // Only CELL items get a hover box. Other item types pass through unchanged into
                // the stored tracking data.
                return RelationGraphDataTrackingTypeEnum.CELL.name().equals(relationGraphDataTrackingItemPojo.getTypeString());
            }).collect(Collectors.toList());

            for (RelationGraphDataTrackingItemPojo cellRelationGraphDataTrackingItemPojo : cellRelationGraphDataTrackingItemPojoList) {
                Map<String, String> dimensionAndMemberNumberMap = cellRelationGraphDataTrackingItemPojo.getDimensionAndMemberNumberMap();
                // Cells without a dimension/member map get no hover box, and their member list is
                // left unset.
                if (MapUtils.isEmpty(dimensionAndMemberNumberMap)) {
                    continue;
                }

                {
                    List<MemberPojo> memberPojoList = new ArrayList<>(16);
                    cellRelationGraphDataTrackingItemPojo.setMemberPojoList(memberPojoList);

                    relationGraphShowBoxPojoList.add(LambdaUtils.get(() -> {
                        RelationGraphShowBoxPojo relationGraphShowBoxPojo = new RelationGraphShowBoxPojo();
                        relationGraphShowBoxPojo.setTypeString(RelationGraphShowBoxTypeEnum.MOURCE.name());
                        // The box id is the cell id, which ties the hover box to that cell.
                        relationGraphShowBoxPojo.setIdString(cellRelationGraphDataTrackingItemPojo.getCurrentCellIdString());
                        relationGraphShowBoxPojo.setBoxStyleTypeString("HTML");
                        List<ElementPojo> elementPojoList = new ArrayList<>(16);
                        //一级节点
                        ElementPojo elementPojo1 = LambdaUtils.get(() -> {
                            // The root div uses nowrap so that long names widen the box instead of
                            // wrapping and breaking the fixed 20px row height.
                            ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                            elementPojo.setStylePojo(
                                    new StylePojo()
                                            .setWhiteSpaceString("nowrap")
                                            .setPaddingString("5px")
                            );
                            elementPojoList.add(elementPojo);

                            return elementPojo;
                        });
                        //一级节点下的一个元素
                        ElementPojo elementPojo1Sub1 = LambdaUtils.get(() -> {
                            ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                            elementPojo.setParentElementPojo(elementPojo1);
                            elementPojoList.add(elementPojo);

                            return elementPojo;
                        });

                        //标题行
                        LambdaUtils.get(() -> {
                            ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                            elementPojo.setStylePojo(
                                    new StylePojo()
                                            .setLineHeightString("20px")
                                            .setHeightString("20px"));
                            elementPojo.setValueString(ResManager.loadKDString("维度信息", "RelationGraphPlugin_48", "epm-eb-formplugin"));
                            elementPojo.setParentElementPojo(elementPojo1Sub1);
                            elementPojoList.add(elementPojo);

                            return elementPojo;
                        });
                        // 维度、成员对

                        Integer maxDimensionNumberStringCssLengthInteger = 0;
                        Integer maxMemberNumberStringCssLengthInteger = 0;

                        List<ElementPojo> dimensionElementPojoList = new ArrayList<>(16);
                        List<ElementPojo> memberElementPojoList = new ArrayList<>(16);

                        for (Map.Entry<String, String> entry : dimensionAndMemberNumberMap.entrySet()) {
                            String dimensionNumberString = entry.getKey();
                            String memberNumberString = entry.getValue();

                            //先遍历维度成员，计算最大宽度即可统一
                            Integer dimensionNumberStringCssLengthInteger = RelationGraphUtils.getCssLength(dimensionNumberString);
                            if (dimensionNumberStringCssLengthInteger > maxDimensionNumberStringCssLengthInteger) {
                                maxDimensionNumberStringCssLengthInteger = dimensionNumberStringCssLengthInteger;
                            }
                            Integer memberNumberStringCssLengthInteger = RelationGraphUtils.getCssLength(memberNumberString);
                            if (memberNumberStringCssLengthInteger > maxMemberNumberStringCssLengthInteger) {
                                maxMemberNumberStringCssLengthInteger = memberNumberStringCssLengthInteger;
                            }

                            //一级节点下的一个元素
                            ElementPojo elementPojo1Sub1Subn = LambdaUtils.get(() -> {
                                ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                                elementPojo.setStylePojo(new StylePojo()
                                        .setLineHeightString("20px")
                                        .setHeightString("20px"));
                                elementPojo.setParentElementPojo(elementPojo1Sub1);
                                elementPojoList.add(elementPojo);
                                return elementPojo;
                            });


                            //维度
                            Dimension dimension = modelCacheHelper.getDimension(dimensionNumberString);
                            LambdaUtils.get(() -> {
                                ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                                elementPojo.setValueString(dimension.getName());
                                elementPojo.setStylePojo(new StylePojo().setDisplayString("inline-block"));
                                elementPojo.setParentElementPojo(elementPojo1Sub1Subn);
                                elementPojoList.add(elementPojo);

                                dimensionElementPojoList.add(elementPojo);
                                return elementPojo;
                            });


                            //成员

                            Member member = modelCacheHelper.getMemberByAnyView(busModelByDataSet, dimensionNumberString, memberNumberString);
                            LambdaUtils.get(() -> {
                                ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                                elementPojo.setValueString(member.getName());
                                elementPojo.setStylePojo(new StylePojo().setDisplayString("inline-block"));
                                elementPojo.setParentElementPojo(elementPojo1Sub1Subn);
                                elementPojoList.add(elementPojo);

                                memberElementPojoList.add(elementPojo);
                                return elementPojo;
                            });

                            {
                                MemberPojo memberPojo = new MemberPojo();
                                memberPojoList.add(memberPojo);
                                DimensionPojo dimensionPojo = new DimensionPojo();
                                memberPojo.setDimensionPojo(dimensionPojo);
                                // Number, id and name come from the model cache objects, not from
                                // the map's key and value.
                                dimensionPojo.setDimensionNumberString(dimension.getNumber());
                                dimensionPojo.setDimensionIdLong(dimension.getId());
                                dimensionPojo.setDimensionNameString(dimension.getName());
                                memberPojo.setMemberIdLong(member.getId());
                                memberPojo.setMemberNumberString(member.getNumber());
                                memberPojo.setMemberNameString(member.getName());
                            }

                        }

                        // Widths are applied only after the loop, because the maximum is not known
                        // until every pair has been measured. For example, dimension lengths of 40
                        // and 60 give every dimension cell a width of 80px.
                        for (ElementPojo elementPojo : dimensionElementPojoList) {
                            elementPojo.getStylePojo().setWidthString(maxDimensionNumberStringCssLengthInteger+20 + "px");
                        }
                        for (ElementPojo elementPojo : memberElementPojoList) {
                            elementPojo.getStylePojo().setWidthString(maxMemberNumberStringCssLengthInteger+20 + "px");
                        }


                        //生成html
                        String messageString = ElementUtils.getString(elementPojoList, false);
                        relationGraphShowBoxPojo.setMessageString(messageString);
                        StylePojo stylePojo = new StylePojo();



                        // The box width is the sum of both column maxima plus 10, with a floor of
                        // 300px. For example, 120 + 150 + 10 = 280, which is raised to 300.
                        int widthInt = maxDimensionNumberStringCssLengthInteger + maxMemberNumberStringCssLengthInteger + 10;
                        if (widthInt < 300) {
                            widthInt = 300;
                        }

                        stylePojo.setWidthString(widthInt + "px");
                        // There is one 20px row per dimension/member pair plus the title row, and
                        // 10px more is added. For example, 3 pairs give (3 + 1) * 20 + 10 = 90px.
                        stylePojo.setHeightString((dimensionAndMemberNumberMap.size() + 1) * 20 + 10 + "px");
                        relationGraphShowBoxPojo.setStylePojo(stylePojo);

                        return relationGraphShowBoxPojo;
                    }));
                }

            }
        });


        {
            //数据追踪信息存入自定义参数
            RelationGraphDataTrackingPojo relationGraphDataTrackingPojo = new RelationGraphDataTrackingPojo();
            relationGraphDataTrackingPojo.setModelIdLong(modelIdLong);
            relationGraphDataTrackingPojo.setRelationGraphDataTrackingItemPojoList(relationGraphDataTrackingItemPojoList);
            relationGraphModelPojo.setCustomParamMap(MapPlusUtils.getStringMap(new String[]{
                    RelationGraphDataTrackingPojo.class.getName(),
                    JsonUtils.getJsonString(relationGraphDataTrackingPojo)
            }));
        }

        return relationGraphModelPojo;
    }

    /**
     * 显示规则关系图
     * @param formView
     * @param reportShowBizRuleBo
     * @param modelIdLong
     */
    public static void openRelationGraphByReportShowBizRuleBo(IFormView formView, ReportShowBizRuleBo reportShowBizRuleBo, Long modelIdLong) {
        RelationGraphModelPojo relationGraphModelPojo = getCurrentRelationGraphModelPojo(reportShowBizRuleBo, modelIdLong);

        Map<String, String> customParamMap = relationGraphModelPojo.getCustomParamMap();
        ReportOrTaskPojo reportOrTaskPojo = LambdaUtils.get(() -> {
            Map<String, Object> formCustomParamMap = formView.getFormShowParameter().getCustomParams();
            // An empty map, a value that is not a String, or a blank string all yield null. In
            // that case no graph title is set, and null is passed to getFirstInfoHtmlString.
            if (MapUtils.isEmpty(formCustomParamMap)) {
                return null;
            }
            Object reportOrTaskPojoJsonStringObject = formCustomParamMap.get(ReportOrTaskPojo.class.getName());
            if (!(reportOrTaskPojoJsonStringObject instanceof String)) {
                return null;
            }
            String reportOrTaskPojoJsonString = (String) reportOrTaskPojoJsonStringObject;
            if (StringUtils.isBlank(reportOrTaskPojoJsonString)) {
                return null;
            }
            // The raw JSON is stored before parsing, so the graph's custom parameters carry the
            // report or task under the same key the form used.
            customParamMap.put(ReportOrTaskPojo.class.getName(), reportOrTaskPojoJsonString);
            return JsonUtils.readValue(reportOrTaskPojoJsonString, ReportOrTaskPojo.class);
        });
        LambdaUtils.run(() -> {
            if (reportOrTaskPojo == null) {
                return;
            }
            relationGraphModelPojo.setGraphTitleString(reportOrTaskPojo.getTitleString());
        });

        RelationGraphDataTrackingPojo relationGraphDataTrackingPojo = JsonUtils.readValue(customParamMap.get(RelationGraphDataTrackingPojo.class.getName()), RelationGraphDataTrackingPojo.class);

        LambdaUtils.run(() -> {
            RelationGraphDataTrackingItemPojo leftRelationGraphDataTrackingItemPojo = LambdaUtils.getTarget(relationGraphDataTrackingPojo.getRelationGraphDataTrackingItemPojoList(), item -> {
                // Only the CELL item flagged left is annotated and highlighted. If there is none,
                // both steps are skipped.
                return RelationGraphDataTrackingTypeEnum.CELL.name().equals(item.getTypeString()) && BooleanUtils.isTrue(item.getLeftBoolean());
            });
            if (leftRelationGraphDataTrackingItemPojo == null) {
                return;
            }

            //动态生成备注
            LambdaUtils.run(() -> {

                leftRelationGraphDataTrackingItemPojo.setInfoHtmlString(getFirstInfoHtmlString(formView.getPageId(), modelIdLong, leftRelationGraphDataTrackingItemPojo.getMemberPojoList(), reportOrTaskPojo));
                RelationGraphUtils.updateRelationGraphModelPojoInfoHtmlString(relationGraphModelPojo, leftRelationGraphDataTrackingItemPojo.getInfoHtmlString());

                //缓存更新
                customParamMap.put(RelationGraphDataTrackingPojo.class.getName(), JsonUtils.getJsonString(relationGraphDataTrackingPojo));

            }, throwable -> {
                // When the message is blank, the throwable's toString is shown instead, so the tip
                // is not empty.
                log.info(ThrowableHelper.printError(throwable));

                String messageString = throwable.getMessage();
                if (StringUtils.isBlank(messageString)) {
                    messageString = throwable.toString();
                }

                formView.showTipNotification(messageString);
            });


            //节点高亮
            RelationGraphNodeDataCellPojo targetRelationGraphNodeDataCellPojo = LambdaUtils.get(() -> {

                // The search finds the node whose id matches the tracked node, then the cell whose
                // id matches the tracked cell, and returns the first match.
                List<RelationGraphNodePojo> relationGraphNodePojoList = relationGraphModelPojo.getRelationGraphDataPojo().getRelationGraphNodePojoList();
                for (RelationGraphNodePojo relationGraphNodePojo : relationGraphNodePojoList) {
                    if (!leftRelationGraphDataTrackingItemPojo.getCurrentNodeIdString().equals(relationGraphNodePojo.getIdString())) {
                        continue;
                    }
                    List<RelationGraphNodeDataRowPojo> relationGraphNodeDataRowPojoList = relationGraphNodePojo.getRelationGraphNodeDataPojo().getRelationGraphNodeDataAreaPojo().getRelationGraphNodeDataRowPojoList();
                    for (RelationGraphNodeDataRowPojo relationGraphNodeDataRowPojo : relationGraphNodeDataRowPojoList) {
                        List<RelationGraphNodeDataCellPojo> relationGraphNodeDataCellPojoList = relationGraphNodeDataRowPojo.getRelationGraphNodeDataCellPojoList();
                        for (RelationGraphNodeDataCellPojo relationGraphNodeDataCellPojo : relationGraphNodeDataCellPojoList) {
                            if (leftRelationGraphDataTrackingItemPojo.getCurrentCellIdString().equals(relationGraphNodeDataCellPojo.getIdString())) {
                                return relationGraphNodeDataCellPojo;
                            }
                        }
                    }

                }

                return null;
            });
            if (targetRelationGraphNodeDataCellPojo == null) {
                return;
            }

            StylePojo stylePojo = targetRelationGraphNodeDataCellPojo.getStylePojo();
            // A style is created only when the cell has none, so setting the background keeps any
            // style already present.
            if (stylePojo == null) {
                stylePojo = new StylePojo();
                targetRelationGraphNodeDataCellPojo.setStylePojo(stylePojo);
            }
            stylePojo.setBackgroundColorString("#E1E7EE");

        });


        //点击展开
        relationGraphModelPojo.setClickToExpandBoolean(true);

        //禁用右键
        relationGraphModelPojo.setDisableContextmenuBoolean(true);

        //展示关系图
        RelationGraphUtils.openRelationGraph(formView, relationGraphModelPojo);
    }

}
