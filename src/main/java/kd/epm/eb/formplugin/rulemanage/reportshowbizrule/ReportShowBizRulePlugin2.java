/*
 * Shows which business rule produces a report cell's value and lets the user drill down through
 * the rules that feed it. On creation the cell's dimension-to-member map from the show parameters
 * is matched against the rule cache for a business model. The match is rendered as a rule-number
 * label with a description tooltip, a breadcrumb of visited rules, formula panels, a member grid
 * and links to matching reports. When no rule matches but some member is non-leaf, a detail-data
 * grid opens instead, and its close callback resumes the drill from the chosen row. The page cache
 * carries the state between events: the breadcrumb chain, the rule currently shown, the detail
 * rows' slim rules and, per member key, the matched reports. The parent view's rule panel is
 * switched through changeSplRuleStatus around each dialog.
 */
package kd.epm.eb.formplugin.rulemanage.reportshowbizrule;

import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.Tips;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.Border;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.algo.olap.LeafFeature;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.olapdao.AnalysisContext;
import kd.epm.eb.common.orm.EbBizruleset;
import kd.epm.eb.common.perioddistribution.domain.utils.PeriodDisScaleAndUnitUtils;
import kd.epm.eb.common.pojo.CellPojo;
import kd.epm.eb.common.pojo.DynamicEntryEntityPojo;
import kd.epm.eb.common.pojo.OlapPojo;
import kd.epm.eb.common.pojo.ReportOrTaskPojo;
import kd.epm.eb.common.pojo.ReportProcessPojo;
import kd.epm.eb.common.pojo.StylePojo;
import kd.epm.eb.common.pojo.TemplatePojo;
import kd.epm.eb.common.rule.edit.OpenRulePojo;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionUtils;
import kd.epm.eb.common.rule.showbizrule.ReportShowBizRuleBo;
import kd.epm.eb.common.rule.showbizrule.ReportShowBizRuleMemberBo;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.MetricUtils;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.KdUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.MapPlusUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.OrmBuilder;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.analysiscanvas.AnalysisCanvasDesignPlugin;
import kd.epm.eb.formplugin.report.query.ReportQueryListPagePlugin;
import kd.epm.eb.formplugin.report.reportview.ReportAnalysisPlugin;
import kd.epm.eb.formplugin.reportscheme.ReportPreparationListPlugin;
import kd.epm.eb.formplugin.rulemanage.RelationGraphService;
import kd.epm.eb.formplugin.rulemanage.RelationGraphService2;
import kd.epm.eb.formplugin.rulemanage.dynamic.DetailDataUtils;
import kd.epm.eb.formplugin.rulemanage.utils.RuleUtils;
import kd.epm.eb.formplugin.task.BgTaskExecutePlugin;
import kd.epm.eb.formplugin.utils.ReportOpenUtil;
import kd.epm.eb.formplugin.utils.TemplateHelper;
import kd.epm.eb.formplugin.workbench.WorkbenchReportPlugin;
import kd.epm.eb.olap.impl.bizrule.RuleCacheService;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanelType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;
import kd.epm.eb.olap.impl.utils.expr.ExpressionBridgeReflector;
import kd.epm.eb.olap.impl.utils.rule.FunctionServiceHelper;
import kd.epm.eb.olap.service.ShowBizRuleUtils;
import kd.epm.eb.spread.template.spread.style.MetricCellStyleInfo;
import kd.epm.eb.spread.utils.ReportHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 业务规则展示功能-主界面
 */
public class ReportShowBizRulePlugin2 extends AbstractFormPlugin {
    private static final Log log = LogFactory.getLog(ReportShowBizRulePlugin2.class);

    /**
     * Keys of the two header labels; the number label is clickable and opens the rule read-only,
     * and showFlexPanelAp gives it a hover tip holding the rule description.
     */
    private static final String rulenumbertap = "rulenumbertap";
    private static final String rulenametap = "rulenametap";

    private static final String btn_closeruleshow = "btn_closeruleshow";
    /**
     * Breadcrumb label keys are built as this prefix + "_" + rule number. click() takes everything
     * after the first "_" as the rule number, so "showpath-name_R01" yields "R01"; the prefix
     * itself must therefore never contain "_".
     */
    private static final String showpath_pre = "showpath-name";

    /**
     * Entry entity whose row 0 shows the selected member; its columns are named bizruledim1,
     * bizruledim2 and so on, one per dimension of the member's dataset.
     */
    private static final String bizrulemembshowentity = "bizrulemembshowentity";
    private static final String entity_col_pre = "bizruledim";

    private static final String bizshowpathpanel = "bizshowpathpanel";

    private static final String formulashowpanel = "formulashowpanel";
    /**
     * Every formula member panel key starts with this prefix. Its two labels add "-names" or
     * "-val", and click() cuts the key at the first "-" to get the member key back, so member keys
     * must not contain "-".
     */
    private static final String fromultMemb_pre = "formult`";

    /**
     * Report-tracing controls: the tip shown when no report matches, the numbered report labels
     * labelrptname0..labelrptname19, and the panel that holds them.
     */
    private static final String labelrpttips = "labelrpttips";
    private static final String labelrptname = "labelrptname";
    private static final String flexpanelaprpt = "flexpanelaprpt";

    /**
     * Number of numbered report labels, and also the highest bizruledim column index that
     * showBizRuleMembInfo2Entity will hide.
     */
    private static final int flexRptSize = 20;

    /**
     * Page-cache key prefixes. The last two are suffixed with the member key whose reports are
     * listed, and cache_currmemkey records that key so openReport can find both entries.
     */
    private static final String cache_rptprocess = "cache_rptprocess";
    private static final String cache_currmemkey = "cache_currmemkey";
    private static final String cache_dimmemmap = "cache_dimmemmap";

    // 单元格样式
    public List<MetricCellStyleInfo> metricCellStyleInfoList;

    /**
     * Only fixed keys are registered here. Formula member labels and breadcrumb labels are created
     * at runtime, so onGetControl wires their clicks instead.
     */
    @Override
    public void registerListener(EventObject e) {
        try {
            this.addItemClickListeners(new String[] {"toolbarap"});
            this.addClickListeners(new String[] {rulenumbertap, btn_closeruleshow, "relation_graph",
                "relation_data_tracking"});
            // Registers all twenty report label slots up front, because traceReport only toggles
            // their visibility and never creates them.
            for (int i = 0; i < flexRptSize; i++) {
                this.addClickListeners(new String[] {labelrptname + i});
            }
        } catch (Exception ex) {
            CommonServiceHelper.dealException(this, "ReportShowBizRulePlugin2#registerListener", ex);
        }
    }

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Entry point when opened from a report: resets the report area, then matches the clicked
        // cell with an empty member key and isFromReport=true, which starts a new breadcrumb
        // chain.
        try {
            // 先统一隐藏
            this.setLabelRptTipsVisible(false);
            // 明细报表
            for (int i = 0; i < flexRptSize; i++) {
                this.getView().setVisible(false, new String[] {labelrptname + i});
            }
            // dimViewMap
            Long modelId = getModelId();
            // dimViewMap is taken only when the parameter is a non-blank JSON string; any other
            // type, or a blank string, leaves it null and the detail grid gets no view map.
            final Map<String, Long> dimViewMap;
            Object dimViewMapObject = this.getView().getFormShowParameter().getCustomParam("dimViewMap");
            if (dimViewMapObject instanceof String){
                String dimViewMapString = (String)dimViewMapObject;
                if (StringUtils.isNotBlank(dimViewMapString)){
                    dimViewMap = SerializationUtils.fromJsonString(dimViewMapString, Map.class);
                } else {
                    dimViewMap = null;
                }
            } else {
                dimViewMap = null;
            }
            // allDimNum is the clicked cell's dimension-number to member-number map, passed as the
            // starting point of the drill.
            Map<String, String> allDimNums = (Map)this.getView().getFormShowParameter().getCustomParam("allDimNum");
            viewComputeProcess4BizRuleMem("", allDimNums, modelId, true, dimViewMap);
        } catch (Exception ex) {
            CommonServiceHelper.dealException(this, "ReportShowBizRulePlugin2#afterCreateNewData", ex);
        }
    }

    @Override
    public Long getModelId() {
        // These ids come from the custom show parameters. A direct (Long) cast needs the parameter
        // to already be a Long or null, while ObjUtils.getLong is used for the template and
        // analysis box ids.
        return (Long)this.getView().getFormShowParameter().getCustomParam("modelId");
    }

    public Long getDataSetId() {
        return (Long)this.getView().getFormShowParameter().getCustomParam("dataSetId");
    }

    public Long getTemplateId() {
        return ObjUtils.getLong(this.getView().getFormShowParameter().getCustomParam("templateId"));
    }

    public Long getAnalysisCanvasId() {
        return (Long)this.getView().getFormShowParameter().getCustomParam("analysisCanvasId");
    }

    private Long getAnalysisBoxId() {
        return ObjUtils.getLong(this.getView().getFormShowParameter().getCustomParam("analysisBoxId"));
    }

    /**
     * An analysis context exists only when both the canvas id and the box id were passed;
     * otherwise null, and every rule and cell query then runs without one.
     */
    public AnalysisContext getAnalysisContext() {
        Long canvasId = getAnalysisCanvasId();
        Long boxId = getAnalysisBoxId();
        if (canvasId != null && boxId != null){
            return new AnalysisContext(canvasId, boxId);
        }
        return null;
    }

    @Override
    public void click(EventObject evt) {
        try {
            // Dispatch order matters: the member prefix is tested first, so a key that starts with
            // fromultMemb_pre never reaches the later branches.
            String controlKey = ((Control)evt.getSource()).getKey();
            if (controlKey.startsWith(fromultMemb_pre)) {
                // 右侧规则
                if (controlKey.endsWith("names")) {
                    this.showBizRuleMembInfo2Entity(controlKey.substring(0, controlKey.indexOf("-")));
                } else {
                    this.showBizRuleMembFormultInfo(controlKey.substring(0, controlKey.indexOf("-")));
                }
            } else if (controlKey.equals(rulenumbertap)) {
                this.showBizRuleInfoForm();
            } else if (btn_closeruleshow.equals(controlKey)) {
                // 关闭
                this.changeSplRuleStatus(true, true);
                this.getView().close();
            } else if (controlKey.startsWith(showpath_pre)) {
                // 路径
                String ruleNum = controlKey.substring(controlKey.indexOf("_") + 1);
                this.showBizRuleInfoFromPath(ruleNum);
            } else if ("relation_graph".equals(controlKey)) {
                // 关联关系数据
                ReportShowBizRuleBo reportShowBizRuleBo = this.getCurrentReportShowBizRuleBoFromCache();
                // The relation graph only opens for a persisted rule; a null or zero id does
                // nothing and shows no message.
                if (reportShowBizRuleBo != null && reportShowBizRuleBo.getId() != null && reportShowBizRuleBo.getId() != 0) {
                    RelationGraphService.openRelationGraphByRuleIdLong(this.getView(), reportShowBizRuleBo.getId());
                }
            } else if ("relation_data_tracking".equals(controlKey)) {
                // 关联数据追踪
                ReportShowBizRuleBo reportShowBizRuleBo = this.getCurrentReportShowBizRuleBoFromCache();
                if (reportShowBizRuleBo != null) {
                    AnalysisContext analysisContext = this.getAnalysisContext();
                    if (analysisContext != null){
                        // The analysis context is stored as JSON under "AnalysisContext" in this
                        // page cache before the graph opens, and only when one exists.
                        getView().getPageCache().put("AnalysisContext", JSON.toJSONString(analysisContext));
                    }
                    // Data tracking always starts from the first rule in the drill chain, reached
                    // by following the before links, not from the rule being shown.
                    RelationGraphService.openRelationGraphByReportShowBizRuleBo(this.getView(), getRootReportShowBizRuleBo(reportShowBizRuleBo),
                        this.getModelId());
                } else {
                    this.getView()
                        .showTipNotification(ResManager.loadKDString("匹配到的规则为空", "ReportShowBizRulePlugin_11", "epm-eb-formplugin",
                            new Object[0]));
                }
            } else if (controlKey.startsWith(labelrptname)){
                this.openReport(controlKey);
            }
        } catch (Exception e) {
            CommonServiceHelper.dealException(this, "ReportShowBizRulePlugin2#click", e);
        }
    }

    /**
     * Opens the report behind a numbered label. The index comes from the key, e.g. "labelrptname3"
     * → 3, and selects entry 3 of the process list that traceReport cached for the current member.
     * If the member key, the list entry or the dimension map is missing, it returns quietly.
     */
    private void openReport(String controlKey){
        // 报表
        String currMemKey = getPageCache().get(cache_currmemkey);
        if (kd.epm.eb.common.utils.StringUtils.isEmpty(currMemKey)){
            return;
        }
        ReportProcessPojo reportProcessPojo = null;
        String rptProcessStr = getPageCache().get(cache_rptprocess + currMemKey);
        if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(rptProcessStr)){
            List<ReportProcessPojo> reportProcessPojos = SerializationUtils.deSerializeFromBase64(rptProcessStr);
            String numStr = controlKey.replaceAll(labelrptname, "");
            int num = Integer.parseInt(numStr);
            // The cached list can be shorter than the label range, so an index past its end leaves
            // reportProcessPojo null and nothing opens.
            if (reportProcessPojos.size() > num){
                reportProcessPojo = reportProcessPojos.get(num);
            }
        }
        Map<String, String> dimensionAndMemberNumberMap = null;
        String dimMemMapStr = getPageCache().get(cache_dimmemmap + currMemKey);
        if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(dimMemMapStr)){
            dimensionAndMemberNumberMap = SerializationUtils.deSerializeFromBase64(dimMemMapStr);
        }
        if (reportProcessPojo != null && MapUtils.isNotEmpty(dimensionAndMemberNumberMap)){
            ReportOpenUtil.openReoprt(this.getView(), reportProcessPojo, dimensionAndMemberNumberMap);
        }
    }

    /**
     * Follows getBeforeReportShowBizRuleBo links to the end, returning the first rule of the
     * drill. A null argument returns null.
     */
    public static ReportShowBizRuleBo getRootReportShowBizRuleBo(ReportShowBizRuleBo reportShowBizRuleBo){
        if (reportShowBizRuleBo != null && reportShowBizRuleBo.getBeforeReportShowBizRuleBo() != null){
            return getRootReportShowBizRuleBo(reportShowBizRuleBo.getBeforeReportShowBizRuleBo());
        } else {
            return reportShowBizRuleBo;
        }
    }

    /**
     * Looks for the key among the right members first and stops at the first hit; only when none
     * matches is the left member compared, so a right member wins if both share a key.
     */
    public void showBizRuleMembInfo2Entity(String ruleMembKey) {
        // 业务规则的成员
        ReportShowBizRuleBo reportShowBizRuleBo = this.getCurrentReportShowBizRuleBoFromCache();
        if (reportShowBizRuleBo == null){
            return;
        }
        List<ReportShowBizRuleMemberBo> rightMembers = reportShowBizRuleBo.getRightMembers();
        for (ReportShowBizRuleMemberBo rightMember : rightMembers) {
            if (ruleMembKey.equals(rightMember.getMemberKey())) {
                this.showBizRuleMembInfo2Entity(rightMember);
                return;
            }
        }
        // 左侧
        ReportShowBizRuleMemberBo leftMember = reportShowBizRuleBo.getLeftMember();
        if (ruleMembKey.equals(leftMember.getMemberKey())) {
            this.showBizRuleMembInfo2Entity(leftMember);
        }
    }

    /**
     * Breadcrumb navigation: finds the rule by number in the cached chain and makes it current.
     * The chain cache is left as it is, so later steps stay in the breadcrumb and the chosen one
     * is drawn black and unclickable.
     */
    public void showBizRuleInfoFromPath(String ruleNum) {
        ReportShowBizRuleBo reportShowBizRuleBoFromCache = this.getReportShowBizRuleBoFromCache();
        ReportShowBizRuleBo reportShowBizRuleBo = getBeforeReportShowBizRuleBo(reportShowBizRuleBoFromCache, ruleNum);
        if (reportShowBizRuleBo == null) {
            this.getView()
                .showTipNotification(ResManager.loadKDString("获取公式失败。", "ReportShowBizRulePlugin_1", "epm-eb-formplugin", new Object[0]));
            return;
        }
        this.showFlexPanelAp(reportShowBizRuleBo);
        this.cacheCurrentReportShowBizRuleBo(reportShowBizRuleBo);
    }

    /**
     * Walks from the given node through the before links and returns the first node whose number
     * equals ruleNum ignoring case, or null when the chain ends.
     */
    public static ReportShowBizRuleBo getBeforeReportShowBizRuleBo(ReportShowBizRuleBo reportShowBizRuleBoFromCache, String ruleNum) {
        if (reportShowBizRuleBoFromCache == null) {
            return null;
        }
        if (reportShowBizRuleBoFromCache.getNumber().equalsIgnoreCase(ruleNum)) {
            return reportShowBizRuleBoFromCache;
        }
        return getBeforeReportShowBizRuleBo(reportShowBizRuleBoFromCache.getBeforeReportShowBizRuleBo(), ruleNum);
    }

    /**
     * Opens the current rule in the rule editor with editing off; does nothing when no rule is
     * cached.
     */
    public void showBizRuleInfoForm() {
        ReportShowBizRuleBo reportShowBizRuleBo = this.getCurrentReportShowBizRuleBoFromCache();
        if (reportShowBizRuleBo == null){
            return;
        }
        // 业务规则
        OpenRulePojo openRulePojo = new OpenRulePojo();
        openRulePojo.setReadonlyBoolean(true);
        openRulePojo.singleRuleIdLong(reportShowBizRuleBo.getId());
        RuleUtils.openRule(this.getView(), openRulePojo);
    }

    /**
     * Drills into the right member with this key. The loop does not break, so every right member
     * sharing the key is processed in turn. Untraceable members only show a tip.
     */
    public void showBizRuleMembFormultInfo(String ruleMembKey) {
        ReportShowBizRuleBo reportShowBizRuleBo = this.getCurrentReportShowBizRuleBoFromCache();
        if (reportShowBizRuleBo == null){
            return;
        }
        List<ReportShowBizRuleMemberBo> rightMembers = reportShowBizRuleBo.getRightMembers();
        for (ReportShowBizRuleMemberBo rightMember : rightMembers) {
            if (!ruleMembKey.equals(rightMember.getMemberKey())) {
                continue;
            }
            if (rightMember.isCanTraceBack()) {
                // A drill from the panel passes isFromReport=false, which makes showContent link
                // the next rule to the current one, and passes no view map.
                this.viewComputeProcess4BizRuleMem(ruleMembKey, rightMember.getDimNumberToMemberNumber(), this.getModelId(), false, null);
            } else {
                this.getView()
                    .showTipNotification(
                        ResManager.loadKDString("该成员不可继续追溯", "ReportShowBizRulePlugin_3", "epm-eb-formplugin", new Object[0]));
            }
        }
    }

    public void viewComputeProcess4BizRuleMem(String ruleMembKey, Map<String, String> cellDimNumberToMemberNumberMap, long modelId,
        boolean isFromReport, Map<String, Long> dimViewMap) {
        // Prefers a full rule match. Only when the cell matches no rule does it fall back to the
        // detail-data grid, whose row selection later brings the user back through closedCallBack.
        ReportShowBizRuleBo targetBizObj = getBizRuleObjByDimMembs(cellDimNumberToMemberNumberMap, modelId);
        if (targetBizObj != null) {
            this.showContent(targetBizObj, isFromReport, ruleMembKey);
            return;
        }
        // key,value,dimNum1,dimNum2...
        DynamicEntryEntityPojo dynamicEntryEntityPojo = buildDynamicEntryEntityPojo(ruleMembKey, cellDimNumberToMemberNumberMap, modelId, isFromReport);
        // Null means every member is a leaf or the OLAP query returned no cells. The tip is shown
        // on the parent view, and sendFormAction pushes that parent update out from this form.
        if (dynamicEntryEntityPojo == null) {
            IFormView parentView = this.getView().getParentView();
            parentView
                .showTipNotification(ResManager.loadKDString("暂无可匹配的规则。", "ReportShowBizRulePlugin_4", "epm-eb-formplugin", new Object[0]));
            this.getView().sendFormAction(parentView);
        } else {
            dynamicEntryEntityPojo.setDimViewMap(dimViewMap);
            final String parentFormId = this.getView().getParentView().getFormShowParameter().getFormId();
            // For report query, canvas design and report analysis parents, the rule panel stays in
            // the state set before the dialog until closedCallBack switches it back. Other parents
            // get the (true, false) call right after the dialog is requested.
            if ("eb_reportquery_new".equals(parentFormId)|| "eb_analysiscanvas_design".equals(parentFormId) || "eb_reportanalysis".equals(parentFormId)) {
                // 报表查询入口
                // 必须先隐藏规则
                this.changeSplRuleStatus(false, true);
                DetailDataUtils.openDynamicEntryEntity(this.getView(), dynamicEntryEntityPojo, new CloseCallBack(this, "btnok"));
            } else {
                // 非报表查询入口，比如报表编制列表
                this.changeSplRuleStatus(false, true);
                DetailDataUtils.openDynamicEntryEntity(this.getView(), dynamicEntryEntityPojo, new CloseCallBack(this, "btnok"));
                // 再显示规则
                this.changeSplRuleStatus(true, false);
            }
        }
    }

    public DynamicEntryEntityPojo buildDynamicEntryEntityPojo(String ruleMembKey, Map<String, String> cellDimNumberToMemberNumberMap,
        long modelId, boolean isFromReport) {
        // Builds the detail-data grid for a cell that matched no rule: one row per underlying OLAP
        // cell, with each row's own matching rule.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());

        final Long leftDatasetId;
        ReportShowBizRuleBo cachedBo = getCurrentReportShowBizRuleBoFromCache();
        // Dataset choice, in order: the cached current rule's rule dataset, else the dataset of
        // the cell's account member, then resolveEffectiveDatasetId may replace it with the
        // dataset of the right member being drilled.
        if (cachedBo != null) {
            leftDatasetId = cachedBo.getRuleDataSetId();
        } else {
            leftDatasetId = null;
        }
        // 默认使用左侧规则数据集
        Long effectiveDatasetId = leftDatasetId;
        if (IDUtils.isEmptyLong(effectiveDatasetId)) {
            String accountMemberNumberString = cellDimNumberToMemberNumberMap.get(SysDimensionEnum.Account.getNumber());
            Member accountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null, accountMemberNumberString);
            effectiveDatasetId = accountMember != null ? accountMember.getDatasetId() : null;
        }
        // 如果被引用了，获取被引用的字段对应的数据集
        effectiveDatasetId = resolveEffectiveDatasetId(ruleMembKey, modelCacheHelper, effectiveDatasetId);

        // The business model of the chosen dataset is used for member lookups, the leaf test and
        // the rule list of every row.
        Long busModelByDataSet = modelCacheHelper.getBusModelByDataSet(effectiveDatasetId);
        // If all members are leaves the cell cannot be broken down any further, so no grid is
        // built.
        if (!existNotLeafMemberBoolean(cellDimNumberToMemberNumberMap, modelCacheHelper, busModelByDataSet)) {
            // 全部都是叶子成员，说明已经是规则最小算子
            return null;
        }
        OlapPojo olapPojo = new OlapPojo();
        olapPojo.setModelIdLong(this.getModelId());
        olapPojo.setDimensionAndMemberNumberMap(cellDimNumberToMemberNumberMap);
        // Asks for the leaf cells under the given members, without reference functions, in the
        // chosen dataset.
        olapPojo.setLeafMemberBoolean(true);
        olapPojo.setRefFuncFlag(false);
        olapPojo.setDataSetId(effectiveDatasetId);
        List<CellPojo> cellPojoList = ShowBizRuleUtils.getCellPojoList(olapPojo, this.getAnalysisContext());
        // 如果不为空，说明当前有数据。
        if (CollectionUtils.isEmpty(cellPojoList)) {
            return null;
        }
        // 构造动态实体数据
        DynamicEntryEntityPojo dynamicEntryEntityPojo = new DynamicEntryEntityPojo();
        dynamicEntryEntityPojo.setModelIdLong(this.getModelId());
        String metricMemberString = cellDimNumberToMemberNumberMap.get(SysDimensionEnum.Metric.getNumber());
        String prefixString = ResManager.loadKDString("明细数据", "RelationGraphPlugin_79", "epm-eb-formplugin", new Object[0]);

        // 设置单位，从缓存中获取
        MetricCellStyleInfo metricCellStyleInfo = getMetricCellStyleInfo(metricMemberString);
        Member metricMember =
            modelCacheHelper.getMember(SysDimensionEnum.Metric.getNumber(), null, metricMemberString);
        int reportUnitInt = getReportUnitInteger(metricCellStyleInfo, metricMember, this.getDataUnit());
        String dataUnitName = ReportHelper.getDataUnitName(reportUnitInt);

        String suffixString = ResManager.loadResFormat("(单位：%1)", "ReportShowBizRulePlugin_12", "epm-eb-formplugin",
            new Object[] {dataUnitName});
        dynamicEntryEntityPojo.setPageTitleString(prefixString + " " + suffixString);

        List<Map<String, String>> rowMapList = new ArrayList<>(cellPojoList.size());
        List<Map<String, String>> rowNumberMapList = new ArrayList<>(cellPojoList.size());
        dynamicEntryEntityPojo.setRowMapList(rowMapList);
        dynamicEntryEntityPojo.setRowNumberMapList(rowNumberMapList);
        // 数据的个数应该是一样的，为了提升效率，性能
        List<ReportShowBizRuleBo> reportShowBizRuleBoList = new ArrayList<>(cellPojoList.size());
        List<Long> ruleIdLongList = new ArrayList<>(cellPojoList.size());

        // The divisor is 10^unit. With unit 4 it is 10000, so a stored "123456" is shown as
        // 12.3456 before formatting. Dividing by a power of ten always has an exact result, so the
        // divide without a scale cannot throw.
        BigDecimal changeBigdecimal = BigDecimal.ONE;
        if (reportUnitInt > 0 ){
            changeBigdecimal = BigDecimal.TEN.pow(reportUnitInt);
        }
        Integer scaleInteger = getScaleInteger(metricCellStyleInfo, metricMember);
        // RATE metrics are formatted as percentages; scale is from the metric style or the
        // datatype default (null for types other than currency, rate and non-monetary).
        boolean percentFormatBoolean = MetricDataTypeEnum.RATE.getIndex().equals(metricMember.getDatatype());
        // Rules are read once for the business model and reused for every row below.
        List<RuleDto> ruleDtos =
            RuleCacheService.getInstance().listRuleFromLocalCache(busModelByDataSet).getRuleDtoList();
        for (CellPojo cellPojo : cellPojoList) {
            Map<String, String> dimensionAndMemberStringMap = cellPojo.getDimensionAndMemberStringMap();

            // 初始化rowMap
            Map<String, String> rowMap = new LinkedHashMap<>(dimensionAndMemberStringMap.size() + 2);

            String dataValueString = cellPojo.getValueString();
            // 添加数值，并且分单位
            if (StringUtils.isNotBlank(dataValueString)) {
                BigDecimal dataUnitValueBigDecimal = ConvertUtils.toDecimal(dataValueString);
                // Values that are not numeric are shown unchanged as the raw string.
                if( dataUnitValueBigDecimal != null){
                    if (reportUnitInt > 0){
                        dataUnitValueBigDecimal = dataUnitValueBigDecimal.divide(changeBigdecimal);
                    }
                    rowMap.put("value", KdUtils.getNumberString(dataUnitValueBigDecimal, true, scaleInteger, percentFormatBoolean, true));
                } else {
                    rowMap.put("value", dataValueString);
                }
            }

            rowMapList.add(rowMap);

            // 初始化rowMap
            Map<String, String> rowNumberMap = new LinkedHashMap<>(dimensionAndMemberStringMap);
            rowNumberMapList.add(rowNumberMap);

            // 拼动态实体行数据
            dimensionAndMemberStringMap.forEach((keyString, valueString) -> {
                // Member names are looked up in the dataset's business model through any view.
                rowMap.put(keyString, modelCacheHelper.getMemberByAnyView(busModelByDataSet, keyString, valueString).getName());
            });

            // Each row gets at most a slim rule carrying id, number, business model and the row's
            // members; the full rule is built only for the row the user picks.
            ReportShowBizRuleBo reportShowBizRuleBo =
                    getSlimBizRuleBoByDimMembs(dimensionAndMemberStringMap, modelId, modelCacheHelper, busModelByDataSet, ruleDtos);
            reportShowBizRuleBoList.add(reportShowBizRuleBo);

            // A null slot is kept in both lists so that list positions stay aligned with row
            // positions; closedCallBack relies on that to index by the selected row.
            if (reportShowBizRuleBo == null) {
                ruleIdLongList.add(null);
                rowMap.put("match_rule",
                        ResManager.loadKDString("无", "ReportShowBizRulePlugin_10", "epm-eb-formplugin", new Object[0]));
            } else {
                ruleIdLongList.add(reportShowBizRuleBo.getId());
                rowMap.put("match_rule", reportShowBizRuleBo.getNumber());
            }
            // The same generated id goes into the name row and the number row so the two can be
            // matched later.
            String rowIdString = GlobalIdUtil.genStringId();
            rowMap.put("data_detail_rowid", rowIdString);
            rowNumberMap.put("data_detail_rowid", rowIdString);
        }
        // 设置规则Id
        dynamicEntryEntityPojo.setParamMap(MapPlusUtils.getStringMap("ruleIdLongListJsonString",
                JsonUtils.getJsonString(ruleIdLongList)));

        // 设置规则
        ReportShowBizRulePojo reportShowBizRulePojo = new ReportShowBizRulePojo();
        reportShowBizRulePojo.setFromReportBoolean(isFromReport);
        reportShowBizRulePojo.setReportShowBizRuleBoList(reportShowBizRuleBoList);
        reportShowBizRulePojo.setRuleMembKeyString(ruleMembKey);
        // Cached under the class name for closedCallBack, together with the member key and origin
        // flag needed to resume the drill.
        CacheUtils.put(this.getPageCache(), ReportShowBizRulePojo.class.getName(), SerializationUtils.serializeToBase64(reportShowBizRulePojo));

        /// 标识标题
        List<Dimension> dimensionList = modelCacheHelper.getDimensionList(effectiveDatasetId);
        Map<String, String> headerMap = Maps.newLinkedHashMapWithExpectedSize(2 + dimensionList.size());
        headerMap.put("value",
                ResManager.loadKDString("值", "RelationGraphPlugin_58", "epm-eb-formplugin", new Object[0]));
        for (Dimension dimension : dimensionList) {
            headerMap.put(dimension.getNumber(), dimension.getName());
        }
        headerMap.put("match_rule",
                ResManager.loadKDString("涉及规则", "ReportShowBizRulePlugin_9", "epm-eb-formplugin", new Object[0]));
        headerMap.put("data_detail_rowid",
            ResManager.loadKDString("行ID", "ReportShowBizRulePlugin_13", "epm-eb-formplugin", new Object[0]));
        dynamicEntryEntityPojo.setHeaderMap(headerMap);

        // 设置样式
        StylePojo stylePojo = new StylePojo();
        stylePojo.setHeightString("600px");
        stylePojo.setWidthString("880px");
        dynamicEntryEntityPojo.setStylePojo(stylePojo);
        // Only the matched-rule column is a hyperlink, and ReportShowBizRuleDynamicInterfaceImpl
        // is passed as the class name for the grid. Selection is required when confirming.
        dynamicEntryEntityPojo.setHyperLinkHeaderStringSet(Sets.newHashSet("match_rule"));
        dynamicEntryEntityPojo.setClassNameString(ReportShowBizRuleDynamicInterfaceImpl.class.getName());
        dynamicEntryEntityPojo.setMustSelectBoolean(true);
        return dynamicEntryEntityPojo;
    }

    /**
     * Returns true at the first member that exists in the business model and is not a leaf.
     * Members not found are ignored, so an empty map or one of unknown members gives false.
     */
    private Boolean existNotLeafMemberBoolean(Map<String, String> cellDimNumberToMemberNumberMap, IModelCacheHelper modelCacheHelper,
        Long busModelByDataSet) {
        for (Map.Entry<String, String> entry : cellDimNumberToMemberNumberMap.entrySet()) {
            String dimensionNumberString = entry.getKey();
            Member member = modelCacheHelper.getMemberByAnyView(busModelByDataSet, dimensionNumberString, entry.getValue());
            if (member != null && !member.isLeaf()) {
                return true;
            }
        }
        return false;
    }

    /**
     * 业务规则显示path
     */
    public void showContent(ReportShowBizRuleBo targetBizObj, boolean isFromReport, String ruleMembKey) {
        // 规则展示
        this.changeSplRuleStatus(false, true);

        // 预处理待计算的值
        handleValueFormat(targetBizObj);

        // 第一次的记录不添加
        if (isFromReport) {
            // A drill started from the report replaces the chain cache with this rule, which
            // begins a new breadcrumb.
            this.cacheReportShowBizRuleBo(targetBizObj);
        } else {
            // Otherwise the new rule is linked to the one being shown through the member key that
            // was clicked, building the chain that the breadcrumb and getRootReportShowBizRuleBo
            // walk.
            ReportShowBizRuleBo reportShowBizRuleBoFromCache = this.getReportShowBizRuleBoFromCache();
            ReportShowBizRuleBo currentReportShowBizRuleBo = this.getCurrentReportShowBizRuleBoFromCache();
            if (currentReportShowBizRuleBo != null) {
                targetBizObj.setBeforeRightMemberKey(ruleMembKey);
                targetBizObj.setBeforeReportShowBizRuleBo(currentReportShowBizRuleBo);
            }
            // The chain cache moves to the new rule unless checkContains finds the same step (same
            // rule, same member key, same predecessor) already recorded in it.
            if (!checkContains(reportShowBizRuleBoFromCache, currentReportShowBizRuleBo, targetBizObj)) {
                this.cacheReportShowBizRuleBo(targetBizObj);
            }
        }
        // Rendering happens before the current-rule cache is updated, and showBizRowShowPath reads
        // only the chain cache.
        this.showFlexPanelAp(targetBizObj);
        this.cacheCurrentReportShowBizRuleBo(targetBizObj);
    }

    public void changeSplRuleStatus(boolean hiddenBoolean, boolean handleVisible) {
        // Forwards both flags to every parent plugin of a known type; canvas design and report
        // analysis get only the first flag, and other plugin types are skipped.
        IFormView parentView = this.getView().getParentView();
        FormViewPluginProxy proxy = (FormViewPluginProxy)parentView.getService(FormViewPluginProxy.class);
        proxy.getPlugIns().forEach(e -> {
            if (e instanceof ReportPreparationListPlugin) {
                ((ReportPreparationListPlugin)e).getReportProcessPlugin().changeSplRuleStatus(hiddenBoolean, handleVisible);
            } else if (e instanceof BgTaskExecutePlugin) {
                ((BgTaskExecutePlugin)e).getReportProcessPlugin().changeSplRuleStatus(hiddenBoolean, handleVisible);
            } else if (e instanceof ReportQueryListPagePlugin) {
                // 报表查询入口
                ((ReportQueryListPagePlugin)e).getReportProcessPlugin().changeSplRuleStatus(hiddenBoolean, handleVisible);
            } else if (e instanceof AnalysisCanvasDesignPlugin) {
                // 画布设计器
                ((AnalysisCanvasDesignPlugin)e).showRulePanel(hiddenBoolean);
            }  else if (e instanceof WorkbenchReportPlugin) {
                // 工作台报表
                ((WorkbenchReportPlugin)e).getReportProcessPlugin().changeSplRuleStatus(hiddenBoolean, handleVisible);
            }  else if (e instanceof ReportAnalysisPlugin) {
                // 分析模式
                ((ReportAnalysisPlugin)e).showRulePanel(hiddenBoolean);
            }
        });
        // Sends the parent view's queued control changes from this form.
        this.getView().sendFormAction(parentView);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        try {
            super.closedCallBack(closedCallBackEvent);
            String actionIdString = closedCallBackEvent.getActionId();
            // Only the detail grid's "btnok" callback is handled; other action ids fall through.
            switch (actionIdString) {
                case "btnok":
                    LambdaUtils.run(() -> {
                        // DynamicEntryEntityPojo的json串
                        String jsonString = ObjUtils.getString(closedCallBackEvent.getReturnData());
                        // A blank return means the grid was closed without confirming, so the rule
                        // panel is switched back with (true, false) and nothing else happens.
                        if (StringUtils.isBlank(jsonString)) {
                            // 关闭的时候打开规则面板
                            this.changeSplRuleStatus(true, false);
                            return;
                        }
                        DynamicEntryEntityPojo dynamicEntryEntityPojo =
                                JsonUtils.readValue(jsonString, DynamicEntryEntityPojo.class);
                        List<Integer> outputSelectRowIndexIntegerList = dynamicEntryEntityPojo.getOutputSelectRowIndexIntegerList();
                        // Exactly one selected row resumes the drill; zero or several selected
                        // rows only call changeSplRuleStatus(true, false).
                        if (!CollectionUtils.isEmpty(outputSelectRowIndexIntegerList) && outputSelectRowIndexIntegerList.size() == 1) {
                            ReportShowBizRulePojo reportShowBizRulePojo = SerializationUtils.deSerializeFromBase64(
                                    CacheUtils.get(this.getPageCache(), ReportShowBizRulePojo.class.getName()));
                            if (reportShowBizRulePojo != null && !CollectionUtils.isEmpty(reportShowBizRulePojo.getReportShowBizRuleBoList())) {
                                // The selected row index maps straight into the cached slim list
                                // because both were filled in the same row order.
                                ReportShowBizRuleBo reportShowBizRuleBo = reportShowBizRulePojo.getReportShowBizRuleBoList().get(outputSelectRowIndexIntegerList.get(0));
                                if (reportShowBizRuleBo == null) {
                                    IFormView parentView = this.getView().getParentView();
                                    parentView
                                            .showTipNotification(ResManager.loadKDString("暂无可匹配的规则。", "ReportShowBizRulePlugin_4", "epm-eb-formplugin", new Object[0]));
                                    this.getView().sendFormAction(parentView);
                                    // 关闭的时候打开规则面板
                                    this.changeSplRuleStatus(true, false);
                                    return;
                                }
                                // 从slim重新获取完整的规则bo
                                // 用左侧成员列表构建dimMemMap
                                Map<String, String> dimMemMap = new LinkedHashMap<>();
                                // Slim rules hold singleton member sets taken from the row, so
                                // taking the first element of each set rebuilds the row's own
                                // dimension-to-member map.
                                if (reportShowBizRuleBo.getLeftMemberCollect() != null) {
                                    reportShowBizRuleBo.getLeftMemberCollect().forEach((dim, members) -> {
                                        if (members != null && !members.isEmpty()) {
                                            dimMemMap.put(dim, members.iterator().next());
                                        }
                                    });
                                }
                                // First tries a full match against the session dataset's business
                                // model.
                                ReportShowBizRuleBo fullReportShowBizRuleBo = this.getBizRuleObjByDimMembs(dimMemMap, this.getModelId());
                                // If that fails, it looks the slim rule's id up in the rules of
                                // the detail row's own business model and builds the full rule
                                // from that definition. The first id match ends the search.
                                if (fullReportShowBizRuleBo == null && reportShowBizRuleBo.getBusModelByDataSet() != null) {
                                    // 按明细数据集所在业务模型重新获取完整规则
                                    Long slimBusModel = reportShowBizRuleBo.getBusModelByDataSet();
                                    for (RuleDto ruleDto : RuleCacheService.getInstance().listRuleFromLocalCache(slimBusModel).getRuleDtoList()) {
                                        if (reportShowBizRuleBo.getId().equals(ruleDto.getId())) {
                                            fullReportShowBizRuleBo = this.getBizRuleObjByDimMembs(this.getModelId(), dimMemMap, ruleDto, this.getAnalysisContext(), slimBusModel);
                                            break;
                                        }
                                    }
                                }
                                // As a last resort the slim rule itself is shown, carrying only
                                // id, number, business model and left members.
                                if (fullReportShowBizRuleBo == null) {
                                    fullReportShowBizRuleBo = reportShowBizRuleBo;
                                }
                                // The origin flag and member key saved by
                                // buildDynamicEntryEntityPojo decide whether showContent starts a
                                // new chain or links to the current rule.
                                this.showContent(fullReportShowBizRuleBo, reportShowBizRulePojo.getFromReportBoolean(), reportShowBizRulePojo.getRuleMembKeyString());
                            } else {
                                IFormView parentView = this.getView().getParentView();
                                parentView
                                        .showTipNotification(ResManager.loadKDString("暂无可匹配的规则。", "ReportShowBizRulePlugin_4", "epm-eb-formplugin", new Object[0]));
                                this.getView().sendFormAction(parentView);
                            }
                        } else {
                            // 关闭的时候打开规则面板
                            this.changeSplRuleStatus(true, false);
                        }
                    });
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            CommonServiceHelper.dealException(this, "ReportShowBizRulePlugin2#closedCallBack", e);
        }
    }

    public void handleValueFormat(ReportShowBizRuleBo targetBizObj) {
        // Reformats every right member and then the left member for display; members whose
        // dimensions include no metric are skipped.
        IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
        // 1 转单位. 2，格式化
        ReportShowBizRuleMemberBo leftMember = targetBizObj.getLeftMember();
        List<ReportShowBizRuleMemberBo> rightMembers = targetBizObj.getRightMembers();
        LinkedList<ReportShowBizRuleMemberBo> needHandleValueBo = Lists.newLinkedList(rightMembers);
        needHandleValueBo.add(leftMember);
        for (ReportShowBizRuleMemberBo memberBo : needHandleValueBo) {
            Map<String, Set<String>> dimToMemMap = memberBo.getDimToMemMap();
            Set<String> metricNumbers = dimToMemMap.get(SysDimensionEnum.Metric.getNumber());
            if (CollectionUtils.isEmpty(metricNumbers))
                continue;
            // Only the first metric number of the set is used to pick the format.
            String metricNum = metricNumbers.iterator().next();
            Object olapValue = memberBo.getValue();
            // 1 这里原始数据备份,后续要使用
            memberBo.setOriginValueObject(olapValue);
            // 2 预览缓存默认带上单位，只转数字的
            Member member = modelCacheHelper.getMember(SysDimensionEnum.Metric.getNumber(), null, metricNum);
            Object formatValueObject = getFormatValueObject(olapValue, member);
            // A null result, for non-numeric datatypes or values that cannot be converted, leaves
            // the original value in place.
            if (formatValueObject != null) {
                memberBo.setValue(formatValueObject);
            }
        }
    }

    public Object getFormatValueObject(Object olapValue, Member metricMember) {
        // Returns null for non-numeric metric datatypes, so the caller keeps the raw value.
        String memberDatatype = metricMember.getDatatype();
        if (!MetricDataTypeEnum.isNumber(memberDatatype)) {
            return null;
        }
        // Starts from the report's "dataunit" parameter and forces "0" for datatypes that do not
        // support units.
        String dataUnit = getDataUnit();
        // 数据单位转换
        if (!TemplateHelper.isSupportUnit(memberDatatype)) {
            dataUnit = "0";
        }
        // 1. 从报表缓存获取,没有则使用默认样式
        MetricCellStyleInfo metricCellStyleInfo = getMetricCellStyleInfo(metricMember.getNumber());
        // When the report passed no style for this metric, one is built from the metric's database
        // record.
        if (metricCellStyleInfo == null) {
            metricCellStyleInfo = getDefaultMetricStyle(metricMember);
        }
        String metUnit = metricCellStyleInfo.getUnit();
        // A style that explicitly opts out of the report unit and has unit text uses that text's
        // last character as the power of ten, e.g. a unit ending in "3" divides by 1000. A null
        // opt-out flag is not false, so the report unit is kept.
        if (BooleanUtils.isFalse(metricCellStyleInfo.getUseRptunit()) && StringUtils.isNotBlank(metUnit)) {
            dataUnit = metUnit.substring(metUnit.length() - 1);
        }
        // 2. 转换单位
        Object dataUnitValue = olapValue;
        // dataUnit must be a decimal digit string here, since Integer.parseInt rejects anything
        // else with NumberFormatException. A null dataUnit skips the scaling step.
        if (TemplateHelper.isSupportDecimal(memberDatatype) && dataUnit != null) {
            BigDecimal changebigdecimal = BigDecimal.TEN.pow(Integer.parseInt(dataUnit));
            // 数据单位转换
            BigDecimal dataUnitValueBigDecimal = ConvertUtils.toDecimal(dataUnitValue);
            if (dataUnitValueBigDecimal == null)
                return null;
            // Scaled to 15 decimals with HALF_UP, so 1234567 with unit "3" becomes
            // 1234.567000000000000 before the display pattern rounds it.
            dataUnitValue = dataUnitValueBigDecimal.divide(changebigdecimal, 15, RoundingMode.HALF_UP); // 防止丢失精度
        }
        // 3.根据格式转换
        BigDecimal dataUnitValueBigDecimal = ConvertUtils.toDecimal(dataUnitValue);
        if (dataUnitValueBigDecimal == null) {
            return null;
        }
        String fm = metricCellStyleInfo.getFm();
        // The style's pattern does the final rounding, HALF_UP. With a pattern such as "#,##0.00",
        // 1234.567 becomes "1,234.57".
        DecimalFormat decimalFormat = new DecimalFormat(fm);
        decimalFormat.setRoundingMode(RoundingMode.HALF_UP);
        dataUnitValue = decimalFormat.format(dataUnitValueBigDecimal);
        return dataUnitValue;
    }

    public MetricCellStyleInfo getMetricCellStyleInfo(String metricNum) {
        // Linear search by metric number over the parsed style list; a null number or no match
        // returns null.
        if (metricNum == null) {
            return null;
        }
        List<MetricCellStyleInfo> metricCellStyleInfoList = getMetricCellStyleInfoList();
        if (metricCellStyleInfoList != null) {
            for (MetricCellStyleInfo metricCellStyleInfo : metricCellStyleInfoList) {
                if (metricCellStyleInfo.getMetricNumber().equals(metricNum)) {
                    return metricCellStyleInfo;
                }
            }
        }
        return null;
    }

    public List<MetricCellStyleInfo> getMetricCellStyleInfoList() {
        // Parsed once. A missing parameter leaves an empty list, which also counts as loaded, so
        // the parameter is not read again.
        if (metricCellStyleInfoList == null) {
            String metricCellStyleInfo = (String)this.getCustomFormParam("metricCellStyleInfo");
            if (metricCellStyleInfo != null) {
                metricCellStyleInfoList = JsonUtils.readValue(metricCellStyleInfo, new TypeReference<List<MetricCellStyleInfo>>() {});
            } else {
                metricCellStyleInfoList = new ArrayList<>(1);
            }
        }
        return metricCellStyleInfoList;
    }

    public MetricCellStyleInfo getDefaultMetricStyle(Member member) {
        // Reads the metric's datatype and decimal count for this model. The code does not check
        // for an empty result before reading the fields of metricDoj.
        QFilter qf1 = new QFilter("model", "=", this.getModelId());
        QFilter qf2 = new QFilter("number", "=", member.getNumber());
        DynamicObject metricDoj = QueryServiceHelper.queryOne("epm_metricmembertree", "id,name,number,datatype,decimalnum",
            new QFilter[] {qf1, qf2});
        MetricCellStyleInfo metricCellStyleInfo = new MetricCellStyleInfo();
        metricCellStyleInfo.setMetricNumber(metricDoj.getString("number"));
        metricCellStyleInfo.setDatatype(metricDoj.getInt("datatype"));
        // The pattern is built from the stored decimal count. For RATE a "%" is appended, and
        // DecimalFormat then multiplies by 100, so 0.125 shows as 12.50% with a two-decimal
        // pattern.
        String fm = MetricUtils.decimal2FormatStr(metricDoj.getInt("decimalnum"));
        if (MetricDataTypeEnum.RATE.getIndex().equals(metricDoj.getString("datatype"))) {
            fm = fm + "%";
        }
        metricCellStyleInfo.setFm(fm);
        return metricCellStyleInfo;
    }

    public static boolean checkContains(ReportShowBizRuleBo reportShowBizRuleBoFromCache, ReportShowBizRuleBo currentReportShowBizRuleBo,
        ReportShowBizRuleBo nextReportShowBizRuleBo) {
        // Recursively walks the cached chain from its newest node. A node without a predecessor is
        // never compared, so a chain of one rule always gives false.
        if (reportShowBizRuleBoFromCache == null || currentReportShowBizRuleBo == null || nextReportShowBizRuleBo == null
            || reportShowBizRuleBoFromCache.getBeforeReportShowBizRuleBo() == null) {
            return false;
        }
        // A match needs the same rule id, the same clicked member key and a predecessor with the
        // same id as the current rule, meaning the exact same drill step.
        if (reportShowBizRuleBoFromCache.getId().equals(nextReportShowBizRuleBo.getId())
            && reportShowBizRuleBoFromCache.getBeforeRightMemberKey().equals(nextReportShowBizRuleBo.getBeforeRightMemberKey())
            && (reportShowBizRuleBoFromCache.getBeforeReportShowBizRuleBo().getId().equals(currentReportShowBizRuleBo.getId()))) {
            return true;
        }
        return checkContains(reportShowBizRuleBoFromCache.getBeforeReportShowBizRuleBo(), currentReportShowBizRuleBo, nextReportShowBizRuleBo);
    }

    public ReportShowBizRuleBo getCurrentReportShowBizRuleBoFromCache() {
        // Falls back to the chain cache when no current rule is stored. Each call returns a fresh
        // object parsed from JSON, so changes are lost unless written back with
        // cacheCurrentReportShowBizRuleBo.
        String reportShowBizRuleBo = this.getPageCache().get("CurrentReportShowBizRuleBo");
        if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(reportShowBizRuleBo)) {
            return JsonUtils.readValue(reportShowBizRuleBo, ReportShowBizRuleBo.class);
        }
        return this.getReportShowBizRuleBoFromCache();
    }

    /**
     * Stored as JSON under "CurrentReportShowBizRuleBo"; read back by
     * getCurrentReportShowBizRuleBoFromCache.
     */
    public void cacheCurrentReportShowBizRuleBo(ReportShowBizRuleBo reportShowBizRuleBo) {
        this.getPageCache().put("CurrentReportShowBizRuleBo", JsonUtils.getJsonString(reportShowBizRuleBo));
    }

    public ReportShowBizRuleBo getReportShowBizRuleBoFromCache() {
        // The chain cache holds the newest rule of the drill, and earlier steps hang off it as
        // before links inside the same JSON.
        String reportShowBizRuleBo = this.getPageCache().get("ReportShowBizRuleBo");
        if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(reportShowBizRuleBo)) {
            return JsonUtils.readValue(reportShowBizRuleBo, ReportShowBizRuleBo.class);
        } else {
            return null;
        }
    }

    public void cacheReportShowBizRuleBo(ReportShowBizRuleBo reportShowBizRuleBo) {
        this.getPageCache().put("ReportShowBizRuleBo", JsonUtils.getJsonString(reportShowBizRuleBo));
    }

    // Map<String,String> cellDimNumberToMemberNumberPair维度成员Map,modeIdLong模型ID
    private ReportShowBizRuleBo getSlimBizRuleBoByDimMembs(Map<String, String> cellDimNumberToMemberNumberPair, long modelIdLong,
                                                       IModelCacheHelper modelCacheHelper, Long busModelByDataSet, List<RuleDto> ruleDtos) {
        // Returns no rule for a budget period of "_". The leaf and virtual-member tests are
        // computed once for the cell, and the first rule whose left side relates to the cell
        // decides the result.
        if (cellDimNumberToMemberNumberPair.get(SysDimensionEnum.BudgetPeriod.getNumber()).equals("_"))
            return null;
        boolean cellIsLeaf = ShowBizRuleUtils.leafBoolean(cellDimNumberToMemberNumberPair, modelCacheHelper, busModelByDataSet);
        boolean containsVirtualMember = ShowBizRuleUtils.containVirtualMemberBoolean(cellDimNumberToMemberNumberPair, modelCacheHelper);
        for (RuleDto ruleDto : ruleDtos) {
            Map<String, Set<String>> leftMembers = ruleDto.getLeftMembers();
            if (ShowBizRuleUtils.hasRelationBoolean(cellDimNumberToMemberNumberPair, leftMembers, cellIsLeaf, ruleDto.getLeafFeature())) {
                // A cell holding a virtual member that first hits a leaf-level rule gets null at
                // once, and later rules are not tried.
                if (containsVirtualMember && ruleDto.getLeafFeature() == LeafFeature.LEAF) {
                    return null;
                }
                ReportShowBizRuleBo slim = new ReportShowBizRuleBo();
                slim.setId(ruleDto.getId());
                slim.setNumber(ruleDto.getNumber());
                slim.setBusModelByDataSet(busModelByDataSet);
                Map<String, Set<String>> leftMemberCollect = new HashMap<>(cellDimNumberToMemberNumberPair.size());
                // Each dimension keeps just the cell's own member, which closedCallBack later
                // turns back into a dimension-to-member map.
                cellDimNumberToMemberNumberPair.forEach((dim, mem) -> leftMemberCollect.put(dim, Collections.singleton(mem)));
                slim.setLeftMemberCollect(leftMemberCollect);
                return slim;
            }
        }
        return null;
    }

    // Map<String,String> cellDimNumberToMemberNumberPair维度成员Map,modeIdLong模型ID
    public ReportShowBizRuleBo getBizRuleObjByDimMembs(Map<String, String> cellDimNumberToMemberNumberPair, long modelIdLong) {
        // 预算期间为"_"时不匹配规则
        if (cellDimNumberToMemberNumberPair.get(SysDimensionEnum.BudgetPeriod.getNumber()).equals("_"))
            return null;
        // Uses the business model of the session dataset (dataSetId parameter), not of the cell's
        // own dataset. The first related rule wins, as in the slim lookup.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
        // 此次使用会话数据集，而非账页维度成员所在的数据集id
        Long busModelByDataSet = modelCacheHelper.getBusModelByDataSet(this.getDataSetId());
        List<RuleDto> ruleDtos =
            RuleCacheService.getInstance().listRuleFromLocalCache(busModelByDataSet).getRuleDtoList();
        boolean cellIsLeaf = ShowBizRuleUtils.leafBoolean(cellDimNumberToMemberNumberPair, modelCacheHelper, busModelByDataSet);
        boolean containsVirtualMember = ShowBizRuleUtils.containVirtualMemberBoolean(cellDimNumberToMemberNumberPair, modelCacheHelper);
        for (RuleDto ruleDto : ruleDtos) {
            Map<String, Set<String>> leftMembers = ruleDto.getLeftMembers();
            if (ShowBizRuleUtils.hasRelationBoolean(cellDimNumberToMemberNumberPair, leftMembers, cellIsLeaf, ruleDto.getLeafFeature())) {
                // 逻辑：如果虚拟列成员在左侧规则成员匹配上的情况下，并且虚拟列为末端规则，那么需要继续往下探查，除非是非末端规则，则不再继续下钻了
                if (containsVirtualMember && ruleDto.getLeafFeature() == LeafFeature.LEAF) {
                    return null;
                }
                return getBizRuleObjByDimMembs(modelIdLong, cellDimNumberToMemberNumberPair, ruleDto, this.getAnalysisContext(), busModelByDataSet);
            }
        }
        // 如果全部找不到，返回null
        return null;
    }

    // Map<String,String> cellDimNumberToMemberNumberPair维度成员Map,modeIdLong模型ID
    public ReportShowBizRuleBo getBizRuleObjByDimMembs(long modelIdLong, Map<String, String> cellDimNumberToMemberNumberPair, RuleDto ruleDto,
        AnalysisContext analyContext, Long busModelByDataSet) {
        // ShowBizRuleUtils builds the full rule view for the cell, using the template id and
        // analysis context from the show parameters. The business model is attached afterwards
        // because getExprPanels uses it to reload the rule definition.
        ReportShowBizRuleBo reportShowBizRuleBo =
            ShowBizRuleUtils.createReportShowBizRuleBo(modelIdLong, this.getTemplateId(), cellDimNumberToMemberNumberPair, ruleDto, analyContext);
        reportShowBizRuleBo.setBusModelByDataSet(busModelByDataSet);
        return reportShowBizRuleBo;
    }

    public void showFlexPanelAp(ReportShowBizRuleBo reportShowBizRuleBo) {
        // Renders a whole rule: number label with tooltip, name, breadcrumb, formula panels and
        // the left member's grid.
        Label label = (Label)this.getControl(rulenumbertap);
        label.setText(reportShowBizRuleBo.getNumber());
        // 注释
        String descriptionString = LambdaUtils.get(() -> {
            Long ruleIdLong = reportShowBizRuleBo.getId();
            if (ObjUtils.nullOrZero(ruleIdLong)) {
                return null;
            }
            EbBizruleset ebBizruleset = OrmBuilder.clazz(EbBizruleset.class).field("fdescription").whereEqual("fid", ruleIdLong).getTarget();
            if (ebBizruleset == null) {
                return null;
            }
            return ebBizruleset.getDescriptionString();
        });

        if (StringUtils.isBlank(descriptionString)){
            descriptionString = ResManager.loadKDString("无", "ReportShowBizRulePlugin2_2", "epm-eb-formplugin", new Object[0]);
        }
        LabelAp labelAp = new LabelAp();
        labelAp.setKey(rulenumbertap);
        Tips tips = new Tips();
        tips.setTriggerType("hover");
        tips.setType("text");
        tips.setPlace("top");
        tips.setIsConfirm(false);
        tips.setShowIcon(true);
        tips.setContent(new LocaleString(descriptionString));
        tips.setTitle(new LocaleString(ResManager.loadKDString("规则注释", "ReportShowBizRulePlugin2_1", "epm-eb-formplugin", new Object[0])));
        labelAp.setCtlTips(tips);
        // Replacing the label's metadata is how the hover tip is attached; the number text was set
        // on the control before this.
        this.getView().updateControlMetadata(labelAp.getKey(), labelAp.createControl());

        label = (Label)this.getControl(rulenametap);
        label.setText(reportShowBizRuleBo.getName());
        this.showBizRowShowPath(reportShowBizRuleBo);
        this.showMainFlexPanelAp(reportShowBizRuleBo);
        this.showBizRuleMembInfo2Entity(reportShowBizRuleBo.getLeftMember());
    }

    public void showBizRuleMembInfo2Entity(ReportShowBizRuleMemberBo reportShowBizRuleMemberBo) {
        // Fills row 0 of the member grid, which must already exist, with one column per dimension
        // of the member's dataset, then traces reports for the member.
        if (reportShowBizRuleMemberBo == null) {
            return;
        }
        Long dataSetId = reportShowBizRuleMemberBo.getDataSetId();
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());
        // 成员来自引用函数时，使用函数解析出的数据集
        String refFunctionKey = reportShowBizRuleMemberBo.getRefFunctionKey();
        // A member that comes from a reference function uses the dataset resolved from that
        // function. Only the first function with the same key is checked, and an empty resolution
        // keeps the member's own dataset.
        if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(refFunctionKey)) {
            ReportShowBizRuleBo reportShowBizRuleBo = this.getCurrentReportShowBizRuleBoFromCache();
            if (reportShowBizRuleBo != null && CollectionUtils.isNotEmpty(reportShowBizRuleBo.getFunction())) {
                List<Dataset> allDatasets = DatasetServiceHelper.getAllDatasets(modelCacheHelper.getModelobj().getId());
                functionLookup:
                for (RuleFunction fun : reportShowBizRuleBo.getFunction()) {
                    if (refFunctionKey.equals(fun.getFunctionKey())) {
                        Long resolvedDatasetId = RuleFunctionUtils.resolveDatasetIdFromRelationFunction(
                            modelCacheHelper, fun, allDatasets);
                        if (IDUtils.isNotEmptyLong(resolvedDatasetId)) {
                            dataSetId = resolvedDatasetId;
                        }
                        break functionLookup;
                    }
                }
            }
        }
        Long busModelByDataSet = modelCacheHelper.getBusModelByDataSet(dataSetId);
        String[] dimensionNums = modelCacheHelper.getDimensionNums(dataSetId);

        Map<String, String> dimNumberToMemberNumber = reportShowBizRuleMemberBo.getDimNumberToMemberNumber();

        // 按照每个维度放入对应的成员
        DynamicObject row = getModel().getEntryRowEntity(bizrulemembshowentity, 0);
        for (int i = 0; i < dimensionNums.length; i++) {
            String dimensionNum = dimensionNums[i];
            String colKey = entity_col_pre + (i + 1);
            String memberNumber = dimNumberToMemberNumber.get(dimensionNum);
            // Members are looked up through any view of the business model; a miss shows "-"
            // because that dimension has no member for this dataset.
            Member member = modelCacheHelper.getMemberByAnyView(busModelByDataSet, dimensionNum, memberNumber);
            //获取不到说明当前数据集没有这个成员的展示维度
            if (member != null) {
                // Cells show "number(name)", and each column caption is set to the dimension name.
                row.set(colKey, member.getNumber() + "(" + member.getName() + ")");
            } else {
                row.set(colKey, "-");
            }
            // 更新维度列标题
            TextEdit textEdit = (TextEdit)this.getControl(colKey);
            textEdit.setCaption(new LocaleString(modelCacheHelper.getDimension(dimensionNum).getName()));
            textEdit.setVisible(null, true);
        }
        // Hides columns after the last dimension up to bizruledim20. For a dataset with 8
        // dimensions, columns 9..20 are hidden.
        if (dimensionNums.length < flexRptSize) {
            List<String> colKeys4hide = new ArrayList<>(16);
            for (int i = dimensionNums.length + 1; i <= flexRptSize; i++) {
                String colKey = entity_col_pre + i;
                colKeys4hide.add(colKey);
            }
            this.getView().setVisible(false, colKeys4hide.toArray(new String[0]));
        }
        this.getView().updateView(bizrulemembshowentity);

        // 追踪报表
        this.traceReport(reportShowBizRuleMemberBo, modelCacheHelper);
    }

    private Long resolveEffectiveDatasetId(String ruleMembKey, IModelCacheHelper modelCache, Long leftDatasetId) {
        // An empty member key, as on the first call from the report, returns the given dataset
        // unchanged.
        ReportShowBizRuleBo reportShowBizRuleBo = this.getCurrentReportShowBizRuleBoFromCache();
        if (reportShowBizRuleBo != null && kd.epm.eb.common.utils.StringUtils.isNotEmpty(ruleMembKey)) {
            List<ReportShowBizRuleMemberBo> rightMembers = reportShowBizRuleBo.getRightMembers();
            if (CollectionUtils.isNotEmpty(rightMembers)) {
                for (ReportShowBizRuleMemberBo rightMember : rightMembers) {
                    if (ruleMembKey.equals(rightMember.getMemberKey())) {
                        return resolveEffectiveDatasetId(rightMember, modelCache, leftDatasetId);
                    }
                }
            }
        }
        return leftDatasetId;
    }

    private Long resolveEffectiveDatasetId(ReportShowBizRuleMemberBo memberBo, IModelCacheHelper modelCache, Long leftDatasetId) {
        // 1) 优先用引用函数转换
        if (memberBo != null && kd.epm.eb.common.utils.StringUtils.isNotEmpty(memberBo.getRefFunctionKey())) {
            ReportShowBizRuleBo reportShowBizRuleBo = this.getCurrentReportShowBizRuleBoFromCache();
            if (reportShowBizRuleBo != null && CollectionUtils.isNotEmpty(reportShowBizRuleBo.getFunction())) {
                List<Dataset> allDatasets = DatasetServiceHelper.getAllDatasets(modelCache.getModelobj().getId());
                functionLookup:
                for (RuleFunction fun : reportShowBizRuleBo.getFunction()) {
                    if (memberBo.getRefFunctionKey().equals(fun.getFunctionKey())) {
                        Long dsId = RuleFunctionUtils.resolveDatasetIdFromRelationFunction(modelCache, fun, allDatasets);
                        if (IDUtils.isNotEmptyLong(dsId)) {
                            return dsId;
                        }
                        break functionLookup;
                    }
                }
            }
        }
        // 2) 右侧规则自带 account 时，用 account 推导数据集
        if (memberBo != null) {
            Map<String, String> dimToMember = memberBo.getDimNumberToMemberNumber();
            if (MapUtils.isNotEmpty(dimToMember)) {
                String rightAccountNum = dimToMember.get(SysDimensionEnum.Account.getNumber());
                if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(rightAccountNum)) {
                    Member rightAccountMember = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null, rightAccountNum);
                    if (rightAccountMember != null && IDUtils.isNotEmptyLong(rightAccountMember.getDatasetId())) {
                        return rightAccountMember.getDatasetId();
                    }
                }
            }
        }
        // 3) 兜底保留传入的
        return leftDatasetId;
    }

    private void traceReport(ReportShowBizRuleMemberBo reportShowBizRuleMemberBo, IModelCacheHelper modelCacheHelper) {
        // Shows matching reports for a member. Any failed step shows the "no match" tip and leaves
        // the report labels hidden.
        if (reportShowBizRuleMemberBo == null) {
            // 未能匹配到数据提示
            this.setLabelRptTipsVisible(true);
            return;
        }
        // 默认隐藏提示
        this.setLabelRptTipsVisible(false);
        // 初始化所有明细报表不显示
        for (int i = 0; i < flexRptSize; i++) {
            this.getView().setVisible(false, new String[] {labelrptname + i});
        }
        String currMemberKey = reportShowBizRuleMemberBo.getMemberKey();
        // Old cache entries are cleared first, so openReport cannot reach a previous member's
        // report list after a failed match.
        getPageCache().remove(cache_currmemkey);
        getPageCache().remove(cache_rptprocess + currMemberKey);
        getPageCache().remove(cache_dimmemmap + currMemberKey);

        ReportOrTaskPojo reportOrTaskPojo = this.getReportOrTaskPojo();
        // Report tracing runs only when the caller passed a ReportOrTaskPojo with matching
        // enabled; otherwise the whole report panel is hidden.
        if (reportOrTaskPojo == null || !Boolean.TRUE.equals(reportOrTaskPojo.getEnableMatchReportBoolean())) {
            this.getView().setVisible(false, new String[] {flexpanelaprpt});
            return;
        }
        // 显示flexpanel
        this.getView().setVisible(true, new String[] {flexpanelaprpt});
        Map<String, String> sortedDimensionAndMemberNumberMap = getSortedDimensionAndMemberNumberMap(reportShowBizRuleMemberBo, modelCacheHelper);
        String accountMemberNumberString = sortedDimensionAndMemberNumberMap.get(SysDimensionEnum.Account.getNumber());
        // An account member is required, because it supplies the fallback dataset.
        if (kd.epm.eb.common.utils.StringUtils.isEmpty(accountMemberNumberString)) {
            this.setLabelRptTipsVisible(true);
            return;
        }
        Member accountMember =
            modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null, accountMemberNumberString);
        // 追踪报表时也保持对应的数据集
        Long ruleDataSetId = null;
        ReportShowBizRuleBo cachedBo = this.getCurrentReportShowBizRuleBoFromCache();
        if (cachedBo != null) {
            ruleDataSetId = cachedBo.getRuleDataSetId();
        }
        if (IDUtils.isEmptyLong(ruleDataSetId)) {
            ruleDataSetId = accountMember != null ? accountMember.getDatasetId() : null;
        }
        Long effectiveDatasetId = resolveEffectiveDatasetId(reportShowBizRuleMemberBo, modelCacheHelper, ruleDataSetId);
        if (IDUtils.isEmptyLong(effectiveDatasetId)) {
            this.setLabelRptTipsVisible(true);
            return;
        }
        List<Dimension> dimensionList = modelCacheHelper.getDimensionList(effectiveDatasetId);
        // 维度个数不一致时，返回未能匹配到数据
        if (dimensionList.size() != sortedDimensionAndMemberNumberMap.size()) {
            this.setLabelRptTipsVisible(true);
            return;
        }
        List<ReportProcessPojo> matchedReportProcessPojoList =
            RelationGraphService2.getMatchedReportProcessPojoList(reportOrTaskPojo, sortedDimensionAndMemberNumberMap);
        if (CollectionUtils.isEmpty(matchedReportProcessPojoList)) {
            this.setLabelRptTipsVisible(true);
            return;
        }
        // The cached list and map are indexed by label number in openReport.
        getPageCache().put(cache_currmemkey, currMemberKey);
        getPageCache().put(cache_rptprocess + currMemberKey, SerializationUtils.serializeToBase64(matchedReportProcessPojoList));
        getPageCache().put(cache_dimmemmap + currMemberKey, SerializationUtils.serializeToBase64(sortedDimensionAndMemberNumberMap));

        // Shows at most twenty labels (indexes 0 to 19), labelled with each report's template
        // name. Matches beyond twenty are not shown but remain in the cached list.
        for (int i = 0; i < matchedReportProcessPojoList.size() && i <= 19; i++) {
            this.getView().setVisible(true, new String[] {labelrptname + i});
            ReportProcessPojo reportProcessPojo = matchedReportProcessPojoList.get(i);
            TemplatePojo templatePojo = reportProcessPojo.getTemplatePojo();
            Label labelName = (Label)this.getView().getControl(labelrptname + i);
            labelName.setText(templatePojo.getTemplateNameString());
        }
    }

    private void setLabelRptTipsVisible(boolean visible) {
        this.getView().setVisible(visible, new String[] {labelrpttips});
    }

    private ReportOrTaskPojo getReportOrTaskPojo() {
        // Reads a ReportOrTaskPojo from the JSON string stored under its class name among the
        // custom parameters; a missing, non-string or empty value gives null.
        return LambdaUtils.get(() -> {
            Map<String, Object> formCustomParamMap = this.getView().getFormShowParameter().getCustomParams();
            if (MapUtils.isEmpty(formCustomParamMap)) {
                return null;
            }
            Object reportOrTaskPojoJsonStringObject = formCustomParamMap.get(ReportOrTaskPojo.class.getName());
            if (!(reportOrTaskPojoJsonStringObject instanceof String)) {
                return null;
            }
            String reportOrTaskPojoJsonString = (String)reportOrTaskPojoJsonStringObject;
            if (kd.epm.eb.common.utils.StringUtils.isEmpty(reportOrTaskPojoJsonString)) {
                return null;
            }
            return JsonUtils.readValue(reportOrTaskPojoJsonString, ReportOrTaskPojo.class);
        });
    }

    private Map<String, String> getSortedDimensionAndMemberNumberMap(ReportShowBizRuleMemberBo reportShowBizRuleMemberBo,
        IModelCacheHelper modelCacheHelper) {
        // Puts account first and sorts the other dimensions by their sequence in the model. With
        // seq Period=1 and Entity=2, {Entity, Account, Period} becomes Account, Period, Entity.
        return LambdaUtils.get(() -> {
            if (reportShowBizRuleMemberBo == null) {
                return Collections.emptyMap();
            }
            Map<String, String> dimensionAndMemberNumberMap = reportShowBizRuleMemberBo.getDimNumberToMemberNumber();
            if (MapUtils.isEmpty(dimensionAndMemberNumberMap)) {
                return dimensionAndMemberNumberMap;
            }
            // 不包含科目维度对应的
            List<Dimension> dimensionList = new ArrayList<>(dimensionAndMemberNumberMap.size());
            for (String dimensionNumberString : dimensionAndMemberNumberMap.keySet()) {
                if (SysDimensionEnum.Account.getNumber().equals(dimensionNumberString)) {
                    continue;
                }
                Dimension dimension = modelCacheHelper.getDimension(dimensionNumberString);
                // If any dimension is unknown to the model, the original map is returned unsorted.
                if (dimension == null) {
                    return dimensionAndMemberNumberMap;
                }
                dimensionList.add(dimension);
            }
            // 排序后
            List<Dimension> sortedDimensionList =
                dimensionList.stream().sorted(Comparator.comparing(BaseCache::getSeq)).collect(Collectors.toList());

            Map<String, String> newDimensionAndMemberNumberMap =
                Maps.newLinkedHashMapWithExpectedSize(sortedDimensionList.size() + 1);
            if (dimensionAndMemberNumberMap.containsKey(SysDimensionEnum.Account.getNumber())) {
                newDimensionAndMemberNumberMap.put(SysDimensionEnum.Account.getNumber(),
                    dimensionAndMemberNumberMap.get(SysDimensionEnum.Account.getNumber()));
            }
            for (Dimension dimension : sortedDimensionList) {
                newDimensionAndMemberNumberMap.put(dimension.getNumber(), dimensionAndMemberNumberMap.get(dimension.getNumber()));
            }
            return newDimensionAndMemberNumberMap;
        });
    }

    public void showBizRowShowPath(ReportShowBizRuleBo currentReportShowBizRuleBo) {
        // Rebuilds the breadcrumb from the chain cache. addLabelAp collects newest first, and
        // reversing puts the root first.
        FlexPanelAp pathAp = new FlexPanelAp();
        pathAp.setKey(bizshowpathpanel);
        // 获取缓存的规则BO
        ReportShowBizRuleBo reportShowBizRuleBo = this.getReportShowBizRuleBoFromCache();
        List<LabelAp> labelAps = new ArrayList<>(10);
        addLabelAp(reportShowBizRuleBo, currentReportShowBizRuleBo, labelAps);
        Collections.reverse(labelAps);
        // Each label ends in ">"; the last one has it removed. A chain root A, then B, then C
        // shows "A> B> C".
        if (labelAps.size() > 0) {
            LabelAp labelAp = labelAps.get(labelAps.size() - 1);
            LocaleString name = labelAp.getName();
            String localeValue = name.getLocaleValue();
            name.setLocaleValue(localeValue.substring(0, localeValue.length() - 1));
            labelAp.setName(name);
        }
        pathAp.getItems().addAll(labelAps);
        this.getView().updateControlMetadata(pathAp.getKey(), pathAp.createControl());
    }

    public void addLabelAp(ReportShowBizRuleBo reportShowBizRuleBo, ReportShowBizRuleBo currentReportShowBizRuleBo, List<LabelAp> labelApList) {
        // Recursive; every rule in the chain except those whose id equals the current rule's id
        // gets a clickable blue label.
        if (reportShowBizRuleBo != null) {
            LabelAp labelAp1 = ReportShowBizRulePlugin2.createLabelAp(reportShowBizRuleBo, !reportShowBizRuleBo.getId().equals(currentReportShowBizRuleBo.getId()));
            labelApList.add(labelAp1);
            addLabelAp(reportShowBizRuleBo.getBeforeReportShowBizRuleBo(), currentReportShowBizRuleBo, labelApList);
        }
    }

    public static LabelAp createLabelAp(ReportShowBizRuleBo reportShowBizRuleBo, boolean canClick) {
        LabelAp labelAp = new LabelAp();
        // Uses the key form that click() parses, showpath_pre + "_" + rule number.
        labelAp.setKey(showpath_pre + "_" + reportShowBizRuleBo.getNumber());
        labelAp.setClickable(canClick);
        if (canClick) {
            labelAp.setForeColor("#007fff");
        } else {
            labelAp.setForeColor("black");
        }
        labelAp.setName(new LocaleString(reportShowBizRuleBo.getNumber() + ">"));
        return labelAp;
    }

    public void showMainFlexPanelAp(ReportShowBizRuleBo reportShowBizRuleBo) {
        List<ExprPanel> exprPanels = getExprPanels(reportShowBizRuleBo);
        FlexPanelAp ap = new FlexPanelAp();
        ap.setKey(formulashowpanel);
        // Other formula parts get their panel key plus a running position that counts every part,
        // so the third part with key "op" becomes "op2" and repeated operators keep distinct keys.
        int seq = 0;
        for (ExprPanel exprPanel : exprPanels) {
            // Member parts keep their own key, which click() and onGetControl recognise by prefix.
            if (exprPanel.getType() == ExprPanelType.Member) {
                ap.getItems()
                    .add(createRuleMembPanel(exprPanel.getKey(), exprPanel.getShowString(), exprPanel.getValue(), exprPanel.isCanClick()));
            } else {
                ap.getItems().add(createFormulaPartPanel(exprPanel.getKey() + seq, exprPanel.getShowString(), exprPanel.getValue()));
            }
            seq++;
        }
        this.getView().updateControlMetadata(ap.getKey(), ap.createControl());
    }

    public List<ExprPanel> getExprPanels(ReportShowBizRuleBo reportShowBizRuleBo) {
        // Parses the rule formula and builds the environment the expression uses to produce
        // display panels.
        IExpress expr = ExpressionBridgeReflector.parse(reportShowBizRuleBo.getFormulaString());
        PanelEnvironment env = new PanelEnvironment();
        env.setModelCache(this.getIModelCacheHelper());
        env.setRuleKey(reportShowBizRuleBo.getNumber());
        ReportShowBizRuleMemberBo leftMember = reportShowBizRuleBo.getLeftMember();
        List<ReportShowBizRuleMemberBo> rightMembers = reportShowBizRuleBo.getRightMembers();
        // Collectors.toMap throws IllegalStateException on duplicate keys, so right member keys
        // must be unique. The left member is put afterwards and replaces a right member with the
        // same key.
        Map<String, ReportShowBizRuleMemberBo> ruleMemberMap =
            rightMembers.stream().collect(Collectors.toMap(ReportShowBizRuleMemberBo::getMemberKey, v -> v));
        ruleMemberMap.put(leftMember.getMemberKey(), leftMember);
        env.setRuleMemberMap(ruleMemberMap);
        List<RuleFunction> function = reportShowBizRuleBo.getFunction();
        Map<String, RuleFunction> functionMap = function.stream().collect(Collectors.toMap(IRuleFunction::getFunctionKey, v -> v));
        // 添加函数中可能会存在内部函数
        Map<String, RuleFunction> newFunctionMap = Maps.newHashMap(functionMap);
        for (Map.Entry<String, RuleFunction> entry : functionMap.entrySet()) {
            RuleFunction value = entry.getValue();
            RuleFunctionUtils.putInChildFun(newFunctionMap, value);
        }
        env.setFunctionMap(newFunctionMap);
        List<RuleDto> ruleDtos =
            RuleCacheService.getInstance().listRuleFromLocalCache(reportShowBizRuleBo.getBusModelByDataSet()).getRuleDtoList();
        // Looks the rule up by number in the business model's cached rules; get(0) needs at least
        // one match and throws IndexOutOfBoundsException otherwise.
        List<RuleDto> filterRuleDtoList = ruleDtos.stream().filter(e -> e.getNumber().equals(reportShowBizRuleBo.getNumber()))
            .collect(Collectors.toList());
        env.setRuleDto(filterRuleDtoList.get(0));
        env.setLeftMemberCollect(reportShowBizRuleBo.getLeftMemberCollect());
        env.setLeftDataSetId(reportShowBizRuleBo.getLeftDataSetId());
        env.setViewMap(reportShowBizRuleBo.getViewMap());
        env.setAnalysisContext(reportShowBizRuleBo.getAnalysisContext());
        env.setFuncValueMap(reportShowBizRuleBo.getFuncValueMap());
        env.setShowInPageFuncValueMap(reportShowBizRuleBo.getShowInPageFuncValueMap());
        List<ExprPanel> exprPanels = expr.toPanel(env);
        return exprPanels;
    }

    public static FlexPanelAp createRuleMembPanel(String ruleMembKey, String ruleMembShowName, String val, boolean canClick) {
        // A column of two labels. The name label ("-names") is always clickable; the value label
        // ("-val") is clickable and blue only when drilling is allowed.
        FlexPanelAp membAp = new FlexPanelAp();
        membAp.setKey(ruleMembKey);
        LabelAp labelAp = new LabelAp();
        labelAp.setClickable(true);
        labelAp.setFontSize(14);
        labelAp.setForeColor("#007fff");
        labelAp.setKey(ruleMembKey + "-names");
        labelAp.setName(new LocaleString(ruleMembShowName));

        LabelAp labelAp1 = new LabelAp();
        if (canClick) {
            labelAp1.setClickable(true);
            labelAp1.setForeColor("#007fff");
        }
        labelAp1.setFontSize(14);
        labelAp1.setKey(ruleMembKey + "-val");
        // A missing value is shown as "NULL" except for function keys, whose value label then has
        // a null name.
        if (!FunctionServiceHelper.isFunctionKey(ruleMembKey) && val == null) {
            val = "NULL";
        }
        labelAp1.setName(new LocaleString(val));
        membAp.getItems().add(labelAp);
        membAp.getItems().add(labelAp1);
        membAp.setDirection("column");
        membAp.setWrap(false);
        membAp.setShrink(1);
        membAp.setGrow(0);
        membAp.setAlignItems("center");
        membAp.setStyle(ReportShowBizRulePlugin2.getColFlexStyle());
        return membAp;
    }

    public static FlexPanelAp createFormulaPartPanel(String key, String name, String val) {
        // A non-member formula part: a text label, plus a value label keyed by the part's name +
        // "-val" when a value exists.
        FlexPanelAp strAp = new FlexPanelAp();
        strAp.setKey(key);
        LabelAp labelAp = new LabelAp();
        labelAp.setKey(key);
        labelAp.setFontSize(14);
        labelAp.setName(new LocaleString(name));
        strAp.getItems().add(labelAp);

        if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(val)) {
            LabelAp labelAp1 = new LabelAp();
            labelAp1.setFontSize(14);
            labelAp1.setKey(name + "-val");
            labelAp1.setName(new LocaleString(val));
            strAp.getItems().add(labelAp1);
        }
        strAp.setDirection("column");
        strAp.setWrap(false);
        strAp.setShrink(1);
        strAp.setGrow(0);
        strAp.setAlignItems("center");
        strAp.setStyle(ReportShowBizRulePlugin2.getColFlexStyle());
        return strAp;
    }

    public static Style getColFlexStyle() {
        // A default border and 5px padding on every side for every formula part panel.
        Style style = new Style();

        Border border = new Border();

        Padding padding = new Padding();
        padding.setTop("5px");
        padding.setLeft("5px");
        padding.setRight("5px");
        padding.setBottom("5px");
        style.setBorder(border);
        style.setPadding(padding);
        return style;
    }

    public String getDataUnit() {
        // May be null when the caller passed no unit; getFormatValueObject then skips scaling for
        // unit-supporting types.
        return (String)this.getCustomFormParam("dataunit");
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        try {
            super.onGetControl(e);
            // Keys created at runtime through updateControlMetadata get a Label bound to this view
            // and model, with this plugin as click listener, so their clicks reach click().
            String controlKey = e.getKey();
            if (controlKey.startsWith(fromultMemb_pre) || controlKey.startsWith(showpath_pre)) {
                Label control = new Label();
                control.addClickListener(this);
                control.setView(this.getView());
                control.setModel(this.getModel());
                control.setKey(controlKey);
                e.setControl(control);
            }
        } catch (Exception ex) {
            CommonServiceHelper.dealException(this, "ReportShowBizRulePlugin2#onGetControl", ex);
        }

    }

    public static Integer getReportUnitInteger(MetricCellStyleInfo metricCellStyleInfo, Member metricMember, String dataUnitString) {
        // Without a report style, only currency metrics use the report's unit and every other
        // datatype uses 0. With a style, useRptunit TRUE picks the report unit and anything else,
        // null included, picks the style's unit.
        if (metricCellStyleInfo == null) {
            boolean defaultUseRptUnitBoolean = defaultUseRptUnitBoolean(metricMember.getDatatype());
            if (!defaultUseRptUnitBoolean){
                return 0;
            }
            return PeriodDisScaleAndUnitUtils.getUnitInt(dataUnitString);

        }
        if (Boolean.TRUE.equals(metricCellStyleInfo.getUseRptunit())) {
            return PeriodDisScaleAndUnitUtils.getUnitInt(dataUnitString);
        } else {
            return PeriodDisScaleAndUnitUtils.getUnitInt(metricCellStyleInfo.getUnit());
        }
    }

    public static Integer getScaleInteger(MetricCellStyleInfo metricCellStyleInfo, Member metricMember) {
        // Without a style, the datatype default applies; with one, the scale is derived from the
        // style's format pattern.
        if (metricCellStyleInfo == null) {
            return defaultScalueInteger(metricMember.getDatatype());
        } else {
            return MetricUtils.formatStr2Decimal(metricCellStyleInfo.getFm());
        }
    }

    public static boolean defaultUseRptUnitBoolean(String datatypeString) {
        // Only currency follows the report unit by default.
        return MetricDataTypeEnum.CURRENCY.getIndex().equals(datatypeString);
    }

    public static Integer defaultScalueInteger(String datatypeString) {
        // Default decimal places: 2 for currency and rate, 0 for non-monetary, null for other
        // datatypes.
        if (MetricDataTypeEnum.CURRENCY.getIndex().equals(datatypeString)) {
            return 2;
        } else if (MetricDataTypeEnum.RATE.getIndex().equals(datatypeString)) {
            return 2;
        } else if (MetricDataTypeEnum.NONMONETARY.getIndex().equals(datatypeString)) {
            return 0;
        }
        return null;
    }

}
