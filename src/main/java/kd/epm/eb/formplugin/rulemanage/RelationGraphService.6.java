package kd.epm.eb.formplugin.rulemanage;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.pojo.ElementPojo;
import kd.epm.eb.common.pojo.EvalPojo;
import kd.epm.eb.common.pojo.EventPojo;
import kd.epm.eb.common.pojo.MemberPojo;
import kd.epm.eb.common.pojo.ReportOrTaskPojo;
import kd.epm.eb.common.pojo.ReportProcessPojo;
import kd.epm.eb.common.pojo.StylePojo;
import kd.epm.eb.common.rule.relation.pojo.RelationGraphInteractionTypeEnum;
import kd.epm.eb.common.utils.base.ElementUtils;
import kd.epm.eb.common.utils.base.EnumUtils;
import kd.epm.eb.common.utils.base.EpmLogUtils;
import kd.epm.eb.common.utils.base.EventUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.StrUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

public class RelationGraphService {
    private static void addMatchElementPojoListByOther(String pageIdString, Map<String, String> dimensionAndMemberNumberMap, List<ElementPojo> matchElementPojoList, List<ReportProcessPojo> reportProcessPojoList, ProcessTypeEnum processTypeByNumber) {

        // Nothing to add for a null or empty process list. matchElementPojoList is left as it is.
        if (CollectionUtils.isEmpty(reportProcessPojoList)) {
            return;
        }

        if (CollectionUtils.isNotEmpty(matchElementPojoList)) {
            // The first element is taken as the data root that new process blocks hang under.
            // Lists built by getReportElementPojoList always put that root div at index 0, so a
            // list from there can be extended in place. Any other list must keep the same layout.
            ElementPojo dataRootElementPojo = matchElementPojoList.get(0);

            // A process type other than REPORT or TASK adds nothing, in both branches.
            if (processTypeByNumber == ProcessTypeEnum.REPORT) {
                getReportElementPojoListByProcess(reportProcessPojoList, pageIdString, dimensionAndMemberNumberMap, matchElementPojoList, dataRootElementPojo);

            } else if (processTypeByNumber == ProcessTypeEnum.TASK) {
                getTaskDataElementPojoListByProcess(reportProcessPojoList, pageIdString, dimensionAndMemberNumberMap, matchElementPojoList, dataRootElementPojo);

            }

        } else {

            if (processTypeByNumber == ProcessTypeEnum.REPORT) {
                // reportProcessPojoList is known to be non-empty here because of the guard at the
                // top, so the builder returns a list rather than null, and addAll gets a list.
                matchElementPojoList.addAll(RelationGraphService.getReportElementPojoList(reportProcessPojoList, pageIdString, dimensionAndMemberNumberMap));
                
            } else if (processTypeByNumber == ProcessTypeEnum.TASK) {
                matchElementPojoList.addAll(RelationGraphService.getTaskDataElementPojoList(reportProcessPojoList, pageIdString, dimensionAndMemberNumberMap));

            }
        }
    }

    /**
     * 查询指定模型 业务模型下 指定的报表/取数单元为后部分的信息
     * @param pageIdString 拥有本html的 页面id
     * @param modelIdLong 模型id
     * @param reportOrTaskPojo 指定的报表/取数单元
     */
    public static String getFirstInfoHtmlString(String pageIdString, Long modelIdLong, List<MemberPojo> memberPojoList, ReportOrTaskPojo reportOrTaskPojo) {

        // Stays 0 when no report or task is given, and is passed on as is.
        Long businessModelIdLong = 0L;
        if (reportOrTaskPojo != null) {
            businessModelIdLong = reportOrTaskPojo.getBusinessModelIdLong();
        }

        List<ElementPojo> elementPojoList = RelationGraphService.getBaseInfoHtmlElementPojoList(modelIdLong, businessModelIdLong, memberPojoList);
        
        ElementPojo rootElementPojo = LambdaUtils.getTarget(elementPojoList, item -> "ROOT_STRING".equals(item.getUniqueKeyString()));
        // Without a ROOT_STRING element there is nothing to attach to, and the method returns null
        // instead of html.
        if (rootElementPojo == null) {
            return null;
        }
        
        // 看是否有挂在节点
        LambdaUtils.run(()->{
            // A return inside this lambda leaves only the lambda. The base html built above is
            // still returned without the process block.
            if (reportOrTaskPojo == null) return;

            ProcessTypeEnum processTypeEnum = EnumUtils.getEnum(ProcessTypeEnum.class, reportOrTaskPojo.getTypeString());
            if (processTypeEnum == null) return;
            
            // 查询数据库，重新查询匹配的维度
            List<ReportProcessPojo> reportProcessPojoList = RelationGraphService.getByIdReportProcessPojoList(reportOrTaskPojo.getReportProcessIdLong());
            EpmLogUtils.logSingleSupplier(RelationGraphService.class, ()-> reportProcessPojoList == null ? "null" : JsonUtils.getJsonString(reportProcessPojoList));

            // The process is matched on both the type string and the process id. If nothing
            // matches, no block is added.
            ReportProcessPojo reportProcessPojo = LambdaUtils.getTarget(reportProcessPojoList, item -> reportOrTaskPojo.getTypeString().equals(item.getReportProcessTypeString()) && reportOrTaskPojo.getReportProcessIdLong().equals(item.getReportProcessIdLong()));
            if (reportProcessPojo == null) {
                return;
            }

            if (ProcessTypeEnum.TASK == processTypeEnum) {


                List<ElementPojo> taskDataElementPojoList = RelationGraphService.getTaskDataElementPojoList(Lists.newArrayList(reportProcessPojo), pageIdString);

                if (CollectionUtils.isNotEmpty(taskDataElementPojoList)) {
                    
                    // Element 0 of the returned list is the block's own root. Re-parenting it
                    // under the base root nests the whole block inside the base html. Its children
                    // keep their parents.
                    taskDataElementPojoList.get(0).setParentElementPojo(rootElementPojo);
                    
                    for (ElementPojo elementPojo: taskDataElementPojoList) {
                        // In this view the task number is shown greyed out. Its unique key is
                        // cleared so later lookups by "TASK_NUMBER" skip it. A node without a
                        // style is left unchanged and keeps its key.
                        if ("TASK_NUMBER".equals(elementPojo.getUniqueKeyString())) {
                            StylePojo stylePojo = elementPojo.getStylePojo();
                            if (stylePojo == null) {
                                continue;
                            }
                            stylePojo.setColorString("#b2b2b2");
                            elementPojo.setUniqueKeyString(null);
                        }
                    }
                    
                    elementPojoList.addAll(taskDataElementPojoList);
                }

            }
            else if (ProcessTypeEnum.REPORT == processTypeEnum) {
                List<ElementPojo> reportElementPojoList = RelationGraphService.getReportElementPojoList(Lists.newArrayList(reportProcessPojo), pageIdString);
                
                if (CollectionUtils.isNotEmpty(reportElementPojoList)) {
                    // Same nesting as the task branch: element 0 is the report block's root div.
                    reportElementPojoList.get(0).setParentElementPojo(rootElementPojo);
                    
                    for (ElementPojo elementPojo: reportElementPojoList) {
                        // The "REPORT_NUMBER" key set by the report builder marks the clickable
                        // number. Here it is greyed and the key is cleared so later lookups by
                        // that key no longer match it. The onclick attribute itself is not
                        // removed.
                        if ("REPORT_NUMBER".equals(elementPojo.getUniqueKeyString())) {
                            StylePojo stylePojo = elementPojo.getStylePojo();
                            if (stylePojo == null) {
                                continue;
                            }
                            stylePojo.setColorString("#b2b2b2");
                            elementPojo.setUniqueKeyString(null);
                        }
                    }
                    
                    elementPojoList.addAll(reportElementPojoList);
                }

            }
        });

        return ElementUtils.getString(elementPojoList, false);
    }

    /**
     * 获得 报表的 标准pojo
     * @param reportOrTaskPojo 指定报表
     * @param dimensionAndMemberNumberMap 点击本节点的维度
     * @param pageIdString 页面id
     */
    public static List<ElementPojo> getReportElementPojoList(ReportOrTaskPojo reportOrTaskPojo, Map<String,String> dimensionAndMemberNumberMap, String pageIdString) {

        // Only a REPORT-typed pojo is handled. Any other type, or null, gives null.
        if (reportOrTaskPojo != null && (ProcessTypeEnum.REPORT.name()).equals(reportOrTaskPojo.getTypeString())) {

            List<ReportProcessPojo> matchReportProcessPojoList = RelationGraphService2.getMatchedReportProcessPojoList(reportOrTaskPojo, dimensionAndMemberNumberMap);

            return RelationGraphService.getReportElementPojoList(matchReportProcessPojoList, pageIdString, dimensionAndMemberNumberMap);
        }
        return null;
    }

    /**
     * 获得 报表的 标准pojo
     * @param matchedReportProcessPojoList 已经确定好维度信息的 可赋值的报表信息
     * @param pageIdString 页面id
     */
    public static List<ElementPojo> getReportElementPojoList(List<ReportProcessPojo> matchedReportProcessPojoList, String pageIdString) {
        // A null dimension map makes the onclick pass only the process.
        return RelationGraphService.getReportElementPojoList(matchedReportProcessPojoList,pageIdString,null);
    }

    /**
     * 获得 报表的 标准pojo
     * @param matchedReportProcessPojoList 已经确定好维度信息的 可赋值的报表信息
     * @param pageIdString 页面id
     * @param dimensionAndMemberNumberMap 关系图上的 已经确定好的维度对应的值， 可能为 null
     */
    public static List<ElementPojo> getReportElementPojoList(List<ReportProcessPojo> matchedReportProcessPojoList, String pageIdString, Map<String, String> dimensionAndMemberNumberMap) {

        // Returns null, not an empty list, for a null or empty input. Callers must check before
        // using the result.
        if (matchedReportProcessPojoList == null || matchedReportProcessPojoList.isEmpty()) {
            return null;
        }

        // List order: the root div at 0, the "所属报表" header at 1, then one block per process. Each
        // block is its bordered div followed by its children. Other code relies on the root being
        // at index 0.
        List<ElementPojo> dataElementPojoList = new ArrayList<>(16);

        // Each builder lambda appends its element to the list as a side effect, so the order of
        // these calls fixes the list order. The root is kept final so the later lambdas can use it
        // as their parent.
        final ElementPojo dataRootElementPojo = LambdaUtils.get(() -> {

            ElementPojo elementPojo = ElementUtils.createDivElementPojo();
            StylePojo stylePojo = new StylePojo();
            elementPojo.setStylePojo(stylePojo);

            stylePojo.setBackgroundColorString("white");
            stylePojo.setWhiteSpaceString("nowrap");

            dataElementPojoList.add(elementPojo);

            return elementPojo;
        });

        LambdaUtils.get(() -> {

            ElementPojo elementPojo = ElementUtils.createDivElementPojo();

            elementPojo.setValueString(ResManager.loadKDString("所属报表", "RelationGraphPlugin_49", "epm-eb-formplugin"));
            elementPojo.setParentElementPojo(dataRootElementPojo);
            StylePojo stylePojo = new StylePojo();
            elementPojo.setStylePojo(stylePojo);
            stylePojo.setHeightString("30px");
            stylePojo.setLineHeightString("30px");
            stylePojo.setFontSizeString("15px");
            stylePojo.setFontWeightString("600");

            dataElementPojoList.add(elementPojo);

            return elementPojo;
        });

        getReportElementPojoListByProcess(matchedReportProcessPojoList, pageIdString, dimensionAndMemberNumberMap, dataElementPojoList, dataRootElementPojo);

        return dataElementPojoList;
    }

    private static void getReportElementPojoListByProcess(List<ReportProcessPojo> matchedReportProcessPojoList, String pageIdString, Map<String, String> dimensionAndMemberNumberMap, List<ElementPojo> dataElementPojoList, ElementPojo dataRootElementPojo) {
        if (CollectionUtils.isEmpty(matchedReportProcessPojoList)) {
            return;
        }
        int sizeInt = matchedReportProcessPojoList.size();
        for (int i = 0; i < sizeInt; i++) {
            ReportProcessPojo reportProcessPojo = matchedReportProcessPojoList.get(i);

            ElementPojo elementPojo2 = LambdaUtils.get(() -> {
                ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                StylePojo stylePojo = new StylePojo();
                elementPojo.setStylePojo(stylePojo);
                stylePojo.setBorderString("#F4F4F4 solid 2px");
                stylePojo.setPaddingLeftString("10px");
                elementPojo.setParentElementPojo(dataRootElementPojo);

                dataElementPojoList.add(elementPojo);

                return elementPojo;
            });

            // Every block after the first gets a 5px top margin, so the first block sits flush
            // under the header. For example, three processes give margins of none, 5px and 5px.
            if (i != 0) {
                elementPojo2.getStylePojo().setMarginTopString("5px");
            }

            LambdaUtils.get(() -> {
                ElementPojo elementPojo = ElementUtils.createDivElementPojo();

                elementPojo.setValueString(ResManager.loadKDString("报表编制", "RelationGraphPlugin_50", "epm-eb-formplugin"));
                StylePojo stylePojo = new StylePojo();
                elementPojo.setStylePojo(stylePojo);

                stylePojo.setHeightString("25px");
                stylePojo.setLineHeightString("25px");
                stylePojo.setFontSizeString("10px");
                stylePojo.setFontWeightString("600");

                elementPojo.setParentElementPojo(elementPojo2);

                dataElementPojoList.add(elementPojo);

                return elementPojo;
            });

            LambdaUtils.get(() -> {
                ElementPojo elementPojo = ElementUtils.createDivElementPojo();

                // Each process must carry a template. Its number becomes the clickable text.
                elementPojo.setValueString(reportProcessPojo.getTemplatePojo().getTemplateNumberString());
                // getFirstInfoHtmlString looks up this key to grey out the number.
                elementPojo.setUniqueKeyString("REPORT_NUMBER");
                StylePojo stylePojo = new StylePojo();
                elementPojo.setStylePojo(stylePojo);

                stylePojo.setColorString("#5582F3");
                stylePojo.setCursorString("pointer");
                stylePojo.setHeightString("25px");
                stylePojo.setLineHeightString("25px");
                stylePojo.setFontSizeString("10px");

                elementPojo.setParentElementPojo(elementPojo2);

                // Sized for the three handlers set below: onclick, onmouseover and onmouseout.
                Map<String, String> attributeMap = Maps.newHashMapWithExpectedSize(3);
                LambdaUtils.run(() -> {
                    EventPojo eventPojo = new EventPojo();
                    eventPojo.setPageIdString(pageIdString);
                    eventPojo.setPreventDefaultBoolean(true);

                    eventPojo.setMethodNameString("windowFrontMethodProxy");

                    String evalString;
                    // The two forms differ only in the trailing key/value pair passed to getMap.
                    // The dimension map is sent only when it has entries. Both payloads are
                    // Base64-encoded JSON, so quotes inside the JSON cannot end the single-quoted
                    // script literal.
                    if (MapUtils.isEmpty(dimensionAndMemberNumberMap)) {
                        evalString = StrUtils.format(
                                "vm.$options.methods.invoke(vm.CommonUtils.getMap(vm.CommonUtils.EVENT_NAME_STRING, '{}', 'relationGraphModelPojo', vm.$data.relationGraphModelPojo, 'reportProcessPojo', '{}'));"
                                , RelationGraphInteractionTypeEnum.DATA_TRACKING_JUMP_TO_REPORT_NUMBER.name()
                                , StrUtils.getBase64EncodeString(JsonUtils.getJsonString(reportProcessPojo))
                        );
                    } else {
                        evalString = StrUtils.format(
                                "vm.$options.methods.invoke(vm.CommonUtils.getMap(vm.CommonUtils.EVENT_NAME_STRING, '{}', 'relationGraphModelPojo', vm.$data.relationGraphModelPojo, 'reportProcessPojo', '{}', '{}', '{}'));"
                                , RelationGraphInteractionTypeEnum.DATA_TRACKING_JUMP_TO_REPORT_NUMBER.name()
                                , StrUtils.getBase64EncodeString(JsonUtils.getJsonString(reportProcessPojo)), "dimensionAndMemberNumberMap", StrUtils.getBase64EncodeString(JsonUtils.getJsonString(dimensionAndMemberNumberMap))
                        );
                    }

                    eventPojo.setEvalPojo(new EvalPojo().setEvalStringList(Lists.newArrayList(evalString)));

                    attributeMap.put("onclick", EventUtils.getEventFunctionString(eventPojo));
                });
                
                // Hover highlight. onmouseout sets the background back to 'unset'.
                LambdaUtils.run(() -> {
                    EventPojo eventPojo = new EventPojo();
                    eventPojo.setPageIdString(pageIdString);
                    eventPojo.setPreventDefaultBoolean(true);

                    eventPojo.setMethodNameString("windowFrontMethodProxy");
                    
                    eventPojo.setEvalPojo(new EvalPojo().setEvalStringList(Lists.newArrayList("event.target.style.backgroundColor = '#E1E7EE';")));
                    
                    attributeMap.put("onmouseover", EventUtils.getEventFunctionString(eventPojo));
                });
                
                LambdaUtils.run(() -> {
                    EventPojo eventPojo = new EventPojo();
                    eventPojo.setPageIdString(pageIdString);
                    eventPojo.setPreventDefaultBoolean(true);

                    eventPojo.setMethodNameString("windowFrontMethodProxy");
                    
                    eventPojo.setEvalPojo(new EvalPojo().setEvalStringList(Lists.newArrayList("event.target.style.backgroundColor = 'unset';")));
                    
                    attributeMap.put("onmouseout", EventUtils.getEventFunctionString(eventPojo));
                });

                elementPojo.setAttributeMap(attributeMap);

                dataElementPojoList.add(elementPojo);
                return elementPojo;
            });

            LambdaUtils.get(() -> {
                ElementPojo elementPojo = ElementUtils.createDivElementPojo();

                elementPojo.setValueString(ResManager.loadResFormat("报表名称:%1", "RelationGraphPlugin_63", "epm-eb-formplugin", reportProcessPojo.getTemplatePojo().getTemplateNameString()));
                StylePojo stylePojo = new StylePojo();
                elementPojo.setStylePojo(stylePojo);

                stylePojo.setColorString("#b2b2b2");
                stylePojo.setHeightString("25px");
                stylePojo.setLineHeightString("25px");
                stylePojo.setFontSizeString("10px");

                elementPojo.setParentElementPojo(elementPojo2);

                dataElementPojoList.add(elementPojo);
                return elementPojo;
            });

            LambdaUtils.run(() -> {
                // Only a member whose dimension is Entity gives the organisation line. Null
                // members and members without a dimension are skipped. If there is no such member,
                // the line is left out.
                MemberPojo entityMemberPojo = LambdaUtils.getTarget(reportProcessPojo.getMemberPojoList(), itemMemberPojo -> itemMemberPojo != null && itemMemberPojo.getDimensionPojo() != null && SysDimensionEnum.Entity.getNumber().equals(itemMemberPojo.getDimensionPojo().getDimensionNumberString()));
                if (entityMemberPojo == null) {
                    return;
                }
                ElementPojo elementPojo = ElementUtils.createDivElementPojo();

                elementPojo.setValueString(ResManager.loadResFormat("编制组织:%1", "RelationGraphPlugin_51", "epm-eb-formplugin", entityMemberPojo.getMemberNameString()));
                StylePojo stylePojo = new StylePojo();
                elementPojo.setStylePojo(stylePojo);

                stylePojo.setColorString("#b2b2b2");
                stylePojo.setHeightString("25px");
                stylePojo.setLineHeightString("25px");
                stylePojo.setFontSizeString("10px");

                elementPojo.setParentElementPojo(elementPojo2);

                dataElementPojoList.add(elementPojo);
            });

            LambdaUtils.get(() -> {
                ElementPojo elementPojo = ElementUtils.createDivElementPojo();

                String statusString = LambdaUtils.get(() -> {
                    // The status must be a numeric string equal to a BgTaskStateEnum number. A
                    // blank status, a non-numeric status, an unknown number or an empty enum name
                    // all end up as "未知".
                    if (StringUtils.isBlank(reportProcessPojo.getStatusString()) || !NumberUtils.isCreatable(reportProcessPojo.getStatusString())) { // 如果是null""或者不是数字格式的字符串，直接返回不进行国际化
                        return null;
                    }
                    BgTaskStateEnum bgTaskStateEnum = LambdaUtils.getTarget(BgTaskStateEnum.values(), item -> item.getNumber().equals(reportProcessPojo.getStatusString()));
                    if (bgTaskStateEnum == null) {
                        return null;
                    }
                    else {
                        // INCOMPLETE is shown as "审核未通过" rather than the enum's own name.
                        if (bgTaskStateEnum == BgTaskStateEnum.INCOMPLETE) {
                            return ResManager.loadKDString("审核未通过", "BgTaskExecutePlugin_98", "epm-eb-formplugin");
                        } else {
                            return bgTaskStateEnum.getName();
                        }
                    }
                });
                if (StringUtils.isBlank(statusString)) {
                    statusString = ResManager.loadKDString("未知", "RelationGraphPlugin_75", "epm-eb-formplugin");
                }

                elementPojo.setValueString(ResManager.loadResFormat("状态:%1", "RelationGraphPlugin_74", "epm-eb-formplugin", statusString));
                StylePojo stylePojo = new StylePojo();
                elementPojo.setStylePojo(stylePojo);

                stylePojo.setColorString("#b2b2b2");
                stylePojo.setHeightString("25px");
                stylePojo.setLineHeightString("25px");
                stylePojo.setFontSizeString("10px");

                elementPojo.setParentElementPojo(elementPojo2);

                dataElementPojoList.add(elementPojo);
                return elementPojo;
            });
        }
    }

    /**
     * 获得 取数单元的 标准pojo
     * @param reportOrTaskPojo 指定取数单元
     * @param dimensionAndMemberNumberMap 点击本节点的维度, 可为null
     * @param pageIdString 页面id
     */
    public static List<ElementPojo> getTaskDataElementPojoList(ReportOrTaskPojo reportOrTaskPojo, Map<String,String> dimensionAndMemberNumberMap, String pageIdString) {

        // Only a TASK-typed pojo is handled. Any other type, or null, gives null.
        if (reportOrTaskPojo != null && (ProcessTypeEnum.TASK.name()).equals(reportOrTaskPojo.getTypeString())) {

            List<ReportProcessPojo> matchReportProcessPojoList = RelationGraphService2.getMatchedReportProcessPojoList(reportOrTaskPojo, dimensionAndMemberNumberMap);

            return RelationGraphService.getTaskDataElementPojoList(matchReportProcessPojoList, pageIdString, dimensionAndMemberNumberMap);
        }
        return null;
    }

    /**
     * 获得 取数单元的 标准pojo
     * @param matchedReportProcessPojoList 已经确定好维度信息的 可赋值的报表信息
     * @param pageIdString 页面id
     */
    public static List<ElementPojo> getTaskDataElementPojoList(List<ReportProcessPojo> matchedReportProcessPojoList, String pageIdString) {
        // A null dimension map is passed on, the same as in the report overload.
        return RelationGraphService.getTaskDataElementPojoList(matchedReportProcessPojoList, pageIdString, null);
    }
}
