/*
 * Lets the user apply one property change to a batch of rules whose ids, model id and business
 * model id arrive as custom parameters of the form. The batch_edit_field value decides which panel
 * is visible. For the three simple properties, OK builds a RuleDefinedConfig, saves it to every
 * rule and closes. For use_scope, the user picks dimensions and then members through a member F7,
 * and each dimension's choices are kept in the page cache under its "sign". OK then checks the
 * rules and shows a result dialog, and only confirming that dialog rewrites usescope and ruleview
 * in t_eb_bizruleset. That confirm step relies on the page-cache entries written earlier by
 * checkRuleViewOrDataset, so the check must run first.
 */
package kd.epm.eb.formplugin.bizRuleGroup2;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.business.erp.service.ErpRuleBusinessService;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.cache.threadlocal.EpmThreadLocalUtils;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.entity.memberF7.RangeF7Param;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.F7RangeTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.RangeF7PropertyCataEnum;
import kd.epm.eb.common.f7.FormulaCondition;
import kd.epm.eb.common.orm.EbBizrulesetTypeEnum;
import kd.epm.eb.common.rule.bizRuleGroup.RuleDefinedConfig;
import kd.epm.eb.common.rule.bizRuleGroup.RuleDefinedConfigEnum;
import kd.epm.eb.common.rule.bizRuleGroup.ShrekPageTypeConfig;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.edit.RuleGatherPojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.rule.edit.RuleRangMemberPojo;
import kd.epm.eb.common.rule.edit.RuleRangePojo;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.CustomConfirmUtils;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.api.ReturnAndCloseEnum;
import kd.epm.eb.formplugin.memberf7.newf7.F7CommonUtils;
import kd.epm.eb.formplugin.rulemanage.RuleJsUtils;
import kd.epm.eb.formplugin.rulemanage.RuleManageQueryOp;
import kd.epm.eb.formplugin.rulemanage.utils.RuleUtils;
import kd.epm.eb.olap.impl.bizrule.RuleCacheService;
import kd.epm.eb.olap.impl.execute.dao.RuleManageJsonUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 批量设置规则范围
 */
public class BatchEditRulePlugin extends AbstractFormPlugin {
    private static final Log log = LogFactory.getLog(BatchEditRulePlugin.class);

    private static final String BTN_OK = "btnok";

    /**
     * Container panels, one per editable property; setVisible shows the panel matching the
     * batch_edit_field value and hides the other three.
     */
    private static final String FLEX_SHREK_PAGE_TYPE = "flex_shrek_page_type";
    private static final String FLEX_SHREK_REALNUMCALC = "flex_shrek_realnumcalc";
    private static final String FLEX_ALGOEXEC_OLAPRULE = "flex_algoexec_olaprule";
    private static final String FLEX_USE_SCOPE = "flex_use_scope";


    /**
     * Combo whose value is compared with SHREK_PAGE_TYPE, SHREK_REALNUMCALC,
     * EDIT_FIELD_ALGOEXEC_OLAPRULE and EDIT_FIELD_USE_SCOPE to pick the branch in setVisible,
     * propertyChanged and click.
     */
    private static final String BATCH_EDIT_FIELD = "batch_edit_field";
    private static final String SHREK_PAGE_TYPE = "shrek_page_type";
    private static final String CUSTOM_SHREK_PAGE = "custom_shrek_page";
    private static final String CUSTOM_SHREK_CART_PAGE = "custom_shrek_cart_page";
    private static final String SHREK_REALNUMCALC = "shrek_realnumcalc";
    /**
     * Model field holding the boolean that is saved; it differs from EDIT_FIELD_ALGOEXEC_OLAPRULE,
     * which is only the combo value that selects this property.
     */
    private static final String ALGO_EXEC_OLAP_RULE = "algoexecolaprule";
    private static final String EDIT_FIELD_ALGOEXEC_OLAPRULE = "algoexec_olaprule";
    private static final String EDIT_FIELD_USE_SCOPE = "use_scope";
    private static final String DIM = "dim";
    /**
     * Used three ways: as a clickable field that opens the member F7, as the text field showing
     * the chosen members, and as the action id of that F7's close callback.
     */
    private static final String DIM_MEM = "dimmem";
    /**
     * Field whose value is ADD_UPDATE or COVER_UPDATE; updateRuleSelRange reads it to decide
     * whether chosen members merge into or replace a rule's existing members.
     */
    private static final String UPDATE_TYPE = "update_type";

    private static final String ADD_UPDATE = "add_update";

    private static final String COVER_UPDATE = "cover_update";

    /**
     * Page-cache key for the JSON list of selected dimension maps. Absent means the list was never
     * built, and an empty string means no dimension is selected.
     */
    private static final String SEL_DIMS = "sel_dims";


    /**
     * Page-cache key for the JSON list of rule ids that passed checkRuleViewOrDataset; only these
     * ids are updated after the user confirms.
     */
    private static final String CACHE_UPDATE_RULE = "cache_update_rule";

    /**
     * Page-cache key for a map from dimension number to the view number of the user's selection,
     * built during the check and reused when writing ruleview.
     */
    private static final String CACHE_SEL_VIEW = "cache_sel_view";

    /**
     * Page-cache key for a map from rule number to the dataset id of its account member;
     * putEditRuleDatasetCache adds entries for edit-state rule numbers.
     */
    private static final String CACHE_RULE_DATASET = "cache_rule_dataset";

    /**
     * Action id of the check-result dialog; closedCallBack performs the real update only under
     * this id.
     */
    private static final String CLOSE_CHECK_RULE = "close_check_rule";

    /**
     * Like every event handler here, this passes any exception to
     * CommonServiceHelper.dealException instead of letting it escape the form.
     */
    @Override
    public void initialize() {
        try {
            super.initialize();
        } catch (Exception e) {
            CommonServiceHelper.dealException(this, "BatchEditRulePlugin#initialize", e);
        }

    }

    @Override
    public void registerListener(EventObject event) {
        try {
            super.registerListener(event);
            // Registering DIM_MEM as clickable routes clicks on the member field to click(), which
            // opens the member F7.
            this.addClickListeners(new String[]{BTN_OK, DIM_MEM});
        } catch (Exception e) {
            CommonServiceHelper.dealException(this, "BatchEditRulePlugin#registerListener", e);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        try {
            super.afterCreateNewData(e);
            // Fills the dimension combo, which only happens for use_scope, before setVisible shows
            // the panel that contains it.
            setDimensionList();
            setVisible();
        } catch (Exception ex) {
            CommonServiceHelper.dealException(this, "BatchEditRulePlugin#afterCreateNewData", ex);
        }

    }

    /**
     * An empty value hides all four panels. Each known value shows its own panel and hides the
     * other three. Any other value leaves visibility as it is.
     */
    private void setVisible() {
        String editField = (String) getModel().getValue(BATCH_EDIT_FIELD);
        if (StringUtils.isEmpty(editField)) {
            getView().setVisible(false, new String[]{FLEX_SHREK_PAGE_TYPE, FLEX_SHREK_REALNUMCALC, FLEX_ALGOEXEC_OLAPRULE, FLEX_USE_SCOPE});
        } else if (SHREK_PAGE_TYPE.equals(editField)) {
            getView().setVisible(true, new String[]{FLEX_SHREK_PAGE_TYPE});
            getView().setVisible(false, new String[]{FLEX_SHREK_REALNUMCALC, FLEX_ALGOEXEC_OLAPRULE, FLEX_USE_SCOPE});
        } else if (SHREK_REALNUMCALC.equals(editField)) {
            getView().setVisible(true, new String[]{FLEX_SHREK_REALNUMCALC});
            getView().setVisible(false, new String[]{FLEX_SHREK_PAGE_TYPE, FLEX_ALGOEXEC_OLAPRULE, FLEX_USE_SCOPE});
        } else if (EDIT_FIELD_ALGOEXEC_OLAPRULE.equals(editField)) {
            getView().setVisible(true, new String[]{FLEX_ALGOEXEC_OLAPRULE});
            getView().setVisible(false, new String[]{FLEX_SHREK_PAGE_TYPE, FLEX_SHREK_REALNUMCALC, FLEX_USE_SCOPE});
        } else if (EDIT_FIELD_USE_SCOPE.equals(editField)) {
            getView().setVisible(true, new String[]{FLEX_USE_SCOPE});
            getView().setVisible(false, new String[]{FLEX_SHREK_PAGE_TYPE, FLEX_SHREK_REALNUMCALC, FLEX_ALGOEXEC_OLAPRULE});
        }

    }

    /**
     * Fills the DIM combo only when use_scope is being edited, using the dimension number as each
     * item's value so loadSelectDim can look dimensions up by number later. The Metric dimension
     * is left out.
     */
    private void setDimensionList() {
        String editField = (String) getModel().getValue(BATCH_EDIT_FIELD);
        if (EDIT_FIELD_USE_SCOPE.equals(editField)) {
            IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
            List<Dimension> dims = modelCacheHelper.getDimensionListByBusModel(getBIzModelId());
            ComboEdit dimList = (ComboEdit) getControl(DIM);
            List<ComboItem> itemList = new ArrayList<>(dims.size());
            String metDimNum = SysDimensionEnum.Metric.getNumber();
            for (Dimension dim : dims) {
                //不提供度量维度
                if (metDimNum.equals(dim.getNumber())) {
                    continue;
                }
                itemList.add(new ComboItem(new LocaleString(dim.getName()), dim.getNumber()));
            }
            dimList.setComboItems(itemList);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        try {
            super.propertyChanged(e);

            String name = e.getProperty().getName();
            if (BATCH_EDIT_FIELD.equals(name)) {
                //切换修改字段，初始化对应参数
                setVisible();
                String editField = (String) getModel().getValue(BATCH_EDIT_FIELD);
                if (SHREK_PAGE_TYPE.equals(editField)) {
                    getModel().setValue(SHREK_PAGE_TYPE, "0");
                } else if (SHREK_REALNUMCALC.equals(editField)) {
                    getModel().setValue(SHREK_REALNUMCALC, false);
                } else if (EDIT_FIELD_ALGOEXEC_OLAPRULE.equals(editField)) {
                    getModel().setValue(ALGO_EXEC_OLAP_RULE, false);
                } else if (EDIT_FIELD_USE_SCOPE.equals(editField)) {
                    // Rebuilds the dimension combo when switching to use_scope, because
                    // afterCreateNewData filled it only if use_scope was already chosen.
                    setDimensionList();
                }
            } else if (DIM.equals(name)) {
                //剔除已删除维成员数据
                clearRemovedDimMembers();
                //缓存选择的维度
                loadSelectDim();
            } else if (DIM_MEM.equals(name)) {//选择的维度和成员字段
                // Emptying the member text field discards every cached member list of the selected
                // dimensions; a non-empty edit changes nothing in the cache.
                String newValue = (String) e.getChangeSet()[0].getNewValue();
                if (StringUtils.isEmpty(newValue)) {
                    // 清空所有维度成员数据
                    clearAllDimMembers();
                }
            }

        } catch (Exception ex) {
            CommonServiceHelper.dealException(this, "BatchEditRulePlugin#propertyChanged", ex);
        }
    }

    //获取选择的维度信息
    protected List<Map<String, String>> getSelDims() {
        String selDimsStr = getPageCache().get(SEL_DIMS);
        if (selDimsStr == null) {
            loadSelectDim();
            selDimsStr = getPageCache().get(SEL_DIMS);
        }
        if (StringUtils.isNotEmpty(selDimsStr)) {
            return SerializationUtils.fromJsonString(selDimsStr, List.class);
        }
        return Collections.emptyList();
    }


    /**
     * Turns the comma-separated DIM value into dimension maps, keeping the order of selection.
     * Empty pieces and numbers not found in the business model are skipped, and on duplicate
     * dimension numbers the first dimension found wins. For example, "Entity,Account" gives two
     * maps if both numbers exist.
     */
    private void loadSelectDim() {
        String selDimStr = (String) getModel().getValue(DIM);
        if (StringUtils.isEmpty(selDimStr)) {
            // Caches an empty string rather than removing the key, so getSelDims sees that the
            // list was loaded and returns an empty list without rebuilding it.
            getPageCache().put(SEL_DIMS, "");
            return;
        }
        List<String> selDims = Arrays.asList(selDimStr.split(","));
        IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
        List<Dimension> dims = modelCacheHelper.getDimensionListByBusModel(getBIzModelId());
        Map<String, Dimension> dimensionMap = dims.stream().collect(Collectors.toMap(BaseCache::getNumber, v -> v, (v1, v2) -> v1));
        List<Map<String, String>> list = new ArrayList<>(dims.size());
        for (String selDim : selDims) {
            if (StringUtils.isEmpty(selDim)) {
                continue;
            }
            Dimension dimension = dimensionMap.get(selDim);
            if (dimension == null) {
                continue;
            }
            Map<String, String> map = new HashMap<>();
            map.put("id", String.valueOf(dimension.getId()));
            map.put("name", dimension.getName());
            map.put("number", dimension.getNumber());
            map.put("entity", dimension.getMemberModel());
            map.put("shortnumber", dimension.getShortNumber());
            map.put("seq", String.valueOf(dimension.getSeq()));
            // The sign concatenates the member model with the sequence, e.g. member model "abc"
            // with seq 5 gives "abc5". It is the page-cache key under which that dimension's
            // chosen members are stored.
            map.put("sign", dimension.getMemberModel() + dimension.getSeq());
            list.add(map);
        }
        // When every piece is skipped, this stores "[]", which getSelDims parses to an empty list.
        getPageCache().put(SEL_DIMS, SerializationUtils.toJsonString(list));
    }

    //剔除已删除维成员数据
    private void clearRemovedDimMembers() {
        List<Map<String, String>> oldSelDims = getSelDims();
        // 获取当前选中的维度列表
        String selDimStr = (String) getModel().getValue(DIM);
        Set<String> newDimNumbers = new HashSet<>();
        if (StringUtils.isNotEmpty(selDimStr)) {
            newDimNumbers.addAll(Arrays.asList(selDimStr.split(",")));
        }
        // 遍历原有维度，删除被移除的维度成员数据
        boolean hasRemoved = false;
        for (Map<String, String> dimMap : oldSelDims) {
            String number = dimMap.get("number");
            String sign = dimMap.get("sign");
            // 如果维度被取消选中，删除对应的成员数据
            if (!newDimNumbers.contains(number) && StringUtils.isNotEmpty(sign)) {
                getPageCache().remove(sign);
                hasRemoved = true;
            }
        }
        // 如果有维度被移除，刷新显示所有剩余的成员
        if (hasRemoved) {
            // Rebuilds the member text from the remaining caches. SEL_DIMS still lists the removed
            // dimensions at this point, but their cache entries are already gone, so they are
            // skipped.
            refreshDimMemberDisplay();
        }
    }

    // 清空所有维度成员数据
    private void clearAllDimMembers() {
        List<Map<String, String>> selDims = getSelDims();
        for (Map<String, String> dimMap : selDims) {
            String sign = dimMap.get("sign");
            if (StringUtils.isNotEmpty(sign)) {
                getPageCache().remove(sign);
            }
        }
    }

    // 刷新所有维度的成员显示
    private void refreshDimMemberDisplay() {
        List<Map<String, String>> selDims = getSelDims();
        StringBuilder allMemberShow = new StringBuilder();
        for (Map<String, String> dimMap : selDims) {
            String sign = dimMap.get("sign");
            String memberConStr = getPageCache().get(sign);
            if (StringUtils.isNotEmpty(memberConStr)) {
                List<MemberCondition> memberList = JsonUtils.readValue(memberConStr,
                        new TypeReference<List<MemberCondition>>() {
                        });
                if (CollectionUtils.isNotEmpty(memberList)) {
                    if (allMemberShow.length() > 0) {
                        allMemberShow.append(",");
                    }
                    allMemberShow.append(memberList.stream().map(MemberCondition::toString).collect(Collectors.joining(",")));
                }
            }
        }
        getModel().setValue(DIM_MEM, allMemberShow.toString());
    }

    @Override
    public void click(EventObject evt) {
        try {
            super.click(evt);

            String key = ((Control) evt.getSource()).getKey();
            Long modelId = getModelId();
            if (key.equals(BTN_OK)) {
                //适用范围先校验并弹框展示结果，确认后再更新；其余规则属性直接保存
                String editField = (String) getModel().getValue(BATCH_EDIT_FIELD);
                List<Long> ruleIds = getRuleIds();
                // use_scope is never saved directly: after the blocking checks below it only opens
                // a result dialog, and the update happens when that dialog is confirmed.
                if (EDIT_FIELD_USE_SCOPE.equals(editField)) {
                    //适用范围处理
                    //(1)存在批量规则方案生成的规则，不允许编辑。
                    QFilter qFilter = new QFilter("id", "in", ruleIds);
                    //规则编码、批量规则方案
                    DynamicObjectCollection ruleCollection = QueryServiceHelper.query("eb_bizruleset", "number,rulebatch", qFilter.toArray());
                    String separator = ResManager.loadKDString("、", "BatchEditRulePlugin_12",
                            "epm-eb-formplugin");
                    // If any rule has a non-zero rulebatch, the whole operation stops and those
                    // rule numbers are listed, joined with the localized separator.
                    if (ruleCollection.stream().anyMatch(e -> IDUtils.isNotEmptyLong(e.getLong("rulebatch")))) {
                        List<String> batchRuleNumbers = ruleCollection.stream().filter(e -> IDUtils.isNotEmptyLong(e.getLong("rulebatch")))
                                .map(e -> e.getString("number"))
                                .collect(Collectors.toList());
                        String ruleNumbers = String.join(separator, batchRuleNumbers);

                        String msg = ResManager.loadResFormat(
                                "%1为批量规则方案生成的规则，请到批量规则方案中处理。",
                                "BatchEditRulePlugin_14", "epm-eb-formplugin",
                                new Object[]{ruleNumbers});
                        this.getView().showErrorNotification(msg);
                        return;
                    }

                    //(2)不允许修改主体系管控的规则时，存在管控规则则提示。
                    List<String> ruleNumberStringSet = ruleCollection.stream().map(e -> e.getString("number"))
                            .collect(Collectors.toList());
                    // Controlled rules block the operation only when the model does not allow them
                    // to be modified; otherwise they go through the normal check.
                    Set<String> controlRuleNumberStringSet = ErpRuleBusinessService.getInstance().getControlRuleNumberStringSet(modelId, ruleNumberStringSet);
                    boolean canModifyControlRuleBoolean = ErpRuleBusinessService.getInstance().getCanModifyControlRuleBoolean(modelId);
                    if (!canModifyControlRuleBoolean && CollectionUtils.isNotEmpty(controlRuleNumberStringSet)) {
                        String ruleNumbers = String.join(separator, controlRuleNumberStringSet);
                        String msg = ResManager.loadResFormat(
                                "%1由于主体系管控，不允许编辑。",
                                "BatchEditRulePlugin_15", "epm-eb-formplugin",
                                new Object[]{ruleNumbers});
                        this.getView().showErrorNotification(msg);
                        return;
                    }

                    //(3)检查选择的维度成员和规则的视图及数据集是否一致。
                    checkRuleViewOrDataset(ruleIds);
                    return;
                }
                //其余规则属性处理
                RuleDefinedConfigEnum ruleDefinedConfigEnum = null;
                RuleDefinedConfig ruleDefinedConfig = null;
                if (SHREK_PAGE_TYPE.equals(editField)) {
                    ruleDefinedConfigEnum = RuleDefinedConfigEnum.SHREK_PAGE_TYPE;
                    ruleDefinedConfig = this.getRuleDefinedConfigByShrekPageType();

                } else if (SHREK_REALNUMCALC.equals(editField)) {
                    ruleDefinedConfigEnum = RuleDefinedConfigEnum.SHREK_REALNUMCALC;
                    ruleDefinedConfig = this.getRuleDefinedConfigByShrekRealNumCalc();
                } else if (EDIT_FIELD_ALGOEXEC_OLAPRULE.equals(editField)) {
                    ruleDefinedConfigEnum = RuleDefinedConfigEnum.ALGO_EXEC_OLAP_RULE;
                    ruleDefinedConfig = this.getRuleDefinedConfigByAlgoExecOlapRule();
                }
                // An empty or unknown edit field leaves both null, so nothing is saved and no
                // success value is returned, but the rule cache is still cleared and the form
                // closes.
                if (ruleDefinedConfigEnum != null && ruleDefinedConfig != null) {
                    RuleUtils.saveRuleDefinedConfig(ruleIds, ruleDefinedConfig, ruleDefinedConfigEnum);
                    this.getView().returnDataToParent(ReturnAndCloseEnum.SUCCESS.getNumber());
                }
                // Clears the business model's rule cache so rules read afterwards reflect the
                // saved settings.
                RuleCacheService.getInstance().clearCache(this.getBIzModelId());
                this.getView().close();
                return;
            } else if (!key.equals(DIM_MEM)) {
                return;
            }


            List<Map<String, String>> list = getSelDims();
            if (!list.isEmpty()) {
                // LinkedHashMap keeps the parameters in SEL_DIMS order when they are handed to
                // openMemberF7.
                Map<String, Object> dimParamMap = new LinkedHashMap<>(16);
                Map<String, String> dimNameMap = new LinkedHashMap<>(16);
                for (Map<String, String> dimMap : list) {
                    String number = dimMap.get("number");
                    String name = dimMap.get("name");
                    String sign = dimMap.get("sign");
                    dimNameMap.put(number, name);
                    List<MemberCondition> con_list = null;
                    String memberConStr = getPageCache().get(sign);
                    if (StringUtils.isNotEmpty(memberConStr)) {
                        // Members cached from an earlier pick are passed back in the parameter, so
                        // the F7 receives the current choices.
                        con_list = JsonUtils.readValue(memberConStr, new TypeReference<List<MemberCondition>>() {
                        });
                    }
                    List<QFilter> qFilters = new ArrayList<>(16);
                    qFilters.add(new QFilter("model", "=", modelId));
                    RangeF7Param param = new RangeF7Param();
                    param.setRangeType(F7RangeTypeEnum.MINI);
                    param.setBizModelId(this.getBIzModelId());
                    param.setCon_list(con_list);
                    if (con_list != null && !con_list.isEmpty()) {
                        // Ids of the cached members flagged as removed become the excluded set.
                        // For example, cached A (remove=false) and B (remove=true, id "12") give
                        // {12}.
                        Set<Long> memberIdLongSet = con_list.stream().filter(MemberCondition::getRemoveBoolean).map(item -> IDUtils.toLong(item.getId())).collect(Collectors.toSet());
                        param.setExcludeMemberIds(memberIdLongSet);
                    }
                    param.setqFilters(qFilters);
                    param.setSign(sign);
                    param.setEnableView(true);
                    param.setOpenProperty(true);
                    param.getShowCustomProperties().add(SysDimensionEnum.AuditTrail.getMemberTreemodel());
                    //添加成员时维度是否展示变量页签和从预算周期子节点中选择成员
                    if (SysDimensionEnum.BudgetPeriod.getNumber().equals(number)) {
                        param.setIsNeedVar("isNeedVar");
                        param.setMultiVariable(true);
                        param.setCanSelectBudgetPeriodRoot(false);
                    }
                    param.setShowExclude(true);
                    dimParamMap.put(number, param);
                }

                // The F7 result comes back to closedCallBack under the DIM_MEM action id.
                CloseCallBack closeCallBack = new CloseCallBack(this, DIM_MEM);
                F7CommonUtils.openMemberF7(getView(), dimParamMap, closeCallBack, modelId, dimNameMap);
            } else {
                // Shown when no dimension is selected, so the picker is never opened with an empty
                // parameter map.
                getView().showTipNotification(ResManager.loadKDString("请先选择维度。", "BatchEditRulePlugin_13",
                        "epm-eb-formplugin"));
            }
        } catch (Exception e) {
            CommonServiceHelper.dealException(this, "BatchEditRulePlugin#click", e);
        }
    }

    /**
     * Checks each rule against the chosen range. A rule fails when a dimension with chosen members
     * uses a different view in the rule, or when the chosen account's dataset differs from the
     * rule's, unless the rule's main dimension is Account. Passing rules are recorded by list
     * position and id, and the ids, selected views and rule datasets are cached for the confirm
     * step before the result dialog opens.
     */
    private void checkRuleViewOrDataset(List<Long> ruleIds) {
        Map<String, List<MemberCondition>> selectRuleRange = this.getSelectRuleRange();
        // allMatch is also true for an empty map, so having no dimension with cached members gives
        // the same tip as having all of them empty.
        if (selectRuleRange.values().stream().allMatch(CollectionUtils::isEmpty)) {
            this.getView().showTipNotification(ResManager
                    .loadKDString("请选择适用范围。", "BatchEditRulePlugin_7", "epm-eb-formplugin"));
            return;
        }
        IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
        List<RuleManageRowPojo> ruleManageRowPojoList = RuleManageQueryOp.getRuleManageRowPojoList(ruleIds);
        Long modelId = getModelId();

        Map<String, String> selViewMap = new HashMap<>(16);
        // Fills selViewMap as a side effect and returns the chosen account's dataset id, or 0 when
        // no account member is chosen.
        Long selDatasetId = getSelDatasetIdAndSelViewMap(selectRuleRange, selViewMap, modelCacheHelper);
        this.getPageCache().put(CACHE_SEL_VIEW, JsonUtils.getJsonString(selViewMap));
        // The dimension-to-view map of the model is computed once per thread and reused for every
        // rule in the loop.
        Map<Long, Map<String, Long>> dimViewNumberMap = EpmThreadLocalUtils.getDimViewMapCache(modelId,
                () -> DimensionViewServiceHelper.getInstance().queryDimViewMap(modelId));
        OperationResult operationResult = new OperationResult();
        String errMsgDataset = ResManager.loadKDString("数据集发生变动。", "BatchEditRulePlugin_4",
                "epm-eb-formplugin");
        List<Long> updateRuleIds = new ArrayList<>(ruleManageRowPojoList.size());
        Map<String, Long> ruleDatasetMap = new HashMap<>(ruleManageRowPojoList.size());
        // The index i is what addSuccessPkId records, so successes in the result are identified by
        // position in ruleManageRowPojoList.
        for (int i = 0; i < ruleManageRowPojoList.size(); i++) {
            RuleManageRowPojo ruleManageRowPojo = ruleManageRowPojoList.get(i);
            //获得规则的视图，key维度number，value视图id
            Map<String, Set<Long>> dimViewMap = new HashMap<>(16);
            RuleJsUtils.getRuleManageRowPojoView(modelCacheHelper, dimViewMap, ruleManageRowPojo, dimViewNumberMap);
            Map<String, Set<Long>> newDimViewMap = new HashMap<>(16);
            // Dimensions whose view set is empty are dropped before view numbers are resolved.
            for (Map.Entry<String, Set<Long>> entry : dimViewMap.entrySet()) {
                Set<Long> viewIdSet = entry.getValue();
                if (CollectionUtils.isNotEmpty(viewIdSet)) {
                    newDimViewMap.put(entry.getKey(), viewIdSet);
                }
            }
            // 获取规则视图信息,key维度number，value视图number
            Map<String, String> ruleViewMap = RuleUtils.getRuleViewMap(modelCacheHelper, newDimViewMap);
            String ruleNumber = ruleManageRowPojo.getNumberString();
            String msg = ResManager.loadResFormat("规则%1：", "BatchEditRulePlugin_2", "epm-eb-formplugin",
                    new Object[]{ruleNumber});
            boolean checkError = false;
            StringBuilder errSb = new StringBuilder();
            OperateErrorInfo operateErrorInfo = null;

            //判断规则视图是否与选择的视图一致
            List<String> viewMismatchDims = new ArrayList<>();
            // A dimension is compared only when the user chose members for it and a selected view
            // number exists. For example, a rule using view "V1" on a dimension where the user
            // picked view "V2" records that dimension's name, or its number when the dimension is
            // not in the cache.
            for (Map.Entry<String, String> entry : ruleViewMap.entrySet()) {
                String dimNum = entry.getKey();
                // 获得选择的维度成员
                List<MemberCondition> memberConditions = selectRuleRange.get(dimNum);
                //用户选的维度成员视图与规则用到的视图不一致
                if (!CollectionUtils.isEmpty(memberConditions)) {
                    if (!StringUtils.isEmpty(selViewMap.get(dimNum))) {
                        if (!selViewMap.get(dimNum).equals(entry.getValue())) {
                            Dimension dim = modelCacheHelper.getDimension(dimNum);
                            viewMismatchDims.add(dim != null ? dim.getName() : dimNum);
                        }
                    }
                }
            }
            if (!viewMismatchDims.isEmpty()) {
                checkError = true;
                String separator = ResManager.loadKDString("、", "BatchEditRulePlugin_12",
                        "epm-eb-formplugin");
                String dimNames = String.join(separator, viewMismatchDims);
                String errMsgViewDetail = ResManager.loadResFormat("左右等式的%1视图不一致。", "BatchEditRulePlugin_3", "epm-eb-formplugin",
                        new Object[]{dimNames});
                errSb.append(msg).append(errMsgViewDetail);
                operateErrorInfo = getOperateErrorInfo(errSb);
                operationResult.addErrorInfo(operateErrorInfo);
            }

            // 检查选择的维度成员和规则的方案（科目）的数据集是否发生变化
            Long ruleDatasetId = getRuleDatasetId(ruleManageRowPojo, modelCacheHelper);
            ruleDatasetMap.put(ruleNumber, ruleDatasetId);
            Dimension mainDim = modelCacheHelper.getDimension(ruleManageRowPojo.getDimensionNumberString());
            //主维度是科目的不需要进行此项判断
            if (!SysDimensionEnum.Account.getNumber().equals(mainDim.getNumber())) {
                if (IDUtils.isNotEmptyLong(selDatasetId)) {
                    if (!selDatasetId.equals(ruleDatasetId)) {
                        checkError = true;
                        // When a view error was already added for this rule, the dataset message
                        // is appended to that same error info, so each rule produces at most one
                        // error entry with the "rule X：" prefix appearing once.
                        if (operateErrorInfo == null) {
                            errSb.append(msg).append(errMsgDataset);
                            operateErrorInfo = getOperateErrorInfo(errSb);
                            operationResult.addErrorInfo(operateErrorInfo);
                        } else {
                            errSb.append(errMsgDataset);
                            operateErrorInfo.setMessage(errSb.toString());
                        }
                    }
                }
            }
            if (!checkError) {
                operationResult.addSuccessPkId(i);
                updateRuleIds.add(IDUtils.toLong(ruleManageRowPojo.getIdString()));
            }
        }
        this.getPageCache().put(CACHE_UPDATE_RULE, JsonUtils.getJsonString(updateRuleIds));
        this.getPageCache().put(CACHE_RULE_DATASET, JsonUtils.getJsonString(ruleDatasetMap));
        // The total count is the number of rules, so failures equal the total minus the success
        // entries.
        operationResult.setBillCount(ruleManageRowPojoList.size());
        String context = ResManager.loadKDString(
                "继续操作将修改选择的规则适用范围，失败的规则不会更新，已发布的规则生成编辑态的规则后更新：",
                "BatchEditRulePlugin_6", "epm-eb-formplugin");
        // The dialog's close callback is CLOSE_CHECK_RULE; only an "ok" return from it triggers
        // the update.
        this.showOperationResultMulti(operationResult, getTitle(), CLOSE_CHECK_RULE, context);
    }

    /**
     * Takes the first member of the rule's Account range when that range exists, and otherwise the
     * first formula's number, then returns that account member's dataset id looked up with a null
     * view. It returns 0 when nothing is found. An Account range with no members leaves the number
     * empty and does not fall back to the formulas.
     */
    private Long getRuleDatasetId(RuleManageRowPojo ruleManageRowPojo, IModelCacheHelper modelCacheHelper) {
        Long ruleDatasetId = 0L;
        String accDimNum = SysDimensionEnum.Account.getNumber();
        List<RuleRangePojo> ruleRangePojoList = ruleManageRowPojo.getRuleRangePojoList();
        Optional<RuleRangePojo> findAcc = ruleRangePojoList.stream().filter(mem -> accDimNum.equals(mem.getNumberString())).findFirst();
        String ruleAccNum = "";
        if (findAcc.isPresent()) {
            RuleRangePojo ruleRangePojo = findAcc.get();
            if (CollectionUtils.isNotEmpty(ruleRangePojo.getRuleRangMemberPojoList())) {
                ruleAccNum = ((RuleRangMemberPojo) ruleRangePojo.getRuleRangMemberPojoList().get(0)).getNumberString();
            }
        } else {
            List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
            if (CollectionUtils.isNotEmpty(formulaPojoList)) {
                ruleAccNum = formulaPojoList.get(0).getNumberString();
            }
        }
        Member ruleAccMem = modelCacheHelper.getMember(accDimNum, null, ruleAccNum);

        if (ruleAccMem != null) {
            ruleDatasetId = ruleAccMem.getDatasetId();
        }
        return ruleDatasetId;
    }

    /**
     * Each error info carries the dialog title and Error level; its message is the text built so
     * far, and the caller may overwrite it later.
     */
    private OperateErrorInfo getOperateErrorInfo(StringBuilder errSb) {
        OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
        operateErrorInfo.setTitle(getTitle());
        operateErrorInfo.setLevel(ErrorLevel.Error);
        operateErrorInfo.setMessage(errSb.toString());
        return operateErrorInfo;
    }

    private String getTitle() {
        return ResManager.loadKDString("批量设置规则范围结果", "BatchEditRulePlugin_5", "epm-eb-formplugin");
    }

    /**
     * For each dimension with chosen members, only the first member is inspected: its view number
     * goes into selViewMap unless the dimension is in View.NoViewDimNums, and for Account its
     * dataset becomes the result. Because only the first member is used, the F7 callback refuses
     * account picks that span more than one dataset.
     */
    private Long getSelDatasetIdAndSelViewMap(Map<String, List<MemberCondition>> selectRuleRange, Map<String, String> selViewMap, IModelCacheHelper modelCacheHelper) {
        Long selDatasetId = 0L;
        for (Map.Entry<String, List<MemberCondition>> entry : selectRuleRange.entrySet()) {
            String dimNum = entry.getKey();
            List<MemberCondition> memberConditions = entry.getValue();
            if (CollectionUtils.isNotEmpty(memberConditions)) {
                MemberCondition memberCondition = memberConditions.get(0);
                if (!View.NoViewDimNums.contains(dimNum)) {
                    Long viewId = IDUtils.toLong(memberCondition.getViewId());
                    Dimension dimension = modelCacheHelper.getDimension(dimNum);
                    View view = dimension.getView(viewId);
                    if (view != null) {
                        selViewMap.put(dimNum, view.getNumber());
                    }
                }
                // 取选择的科目的数据集当前选择的科目为同一数据集
                if (dimNum.equals(SysDimensionEnum.Account.getNumber())) {
                    Member selAccMem = modelCacheHelper.getMember(dimNum, null, memberCondition.getNumber());
                    if (selAccMem != null) {
                        selDatasetId = selAccMem.getDatasetId();
                    }
                }
            }
        }
        return selDatasetId;
    }

    /**
     * Returns the columns updateRuleSelRange needs plus status, which closedCallBack groups on.
     */
    private DynamicObjectCollection getRuleDyns(List<Long> ruleIds) {
        QFilter qFilter = new QFilter("id", "in", ruleIds);
        return QueryServiceHelper.query("eb_bizruleset", "id,number,usescope,status,ruleview,maindimension",
                qFilter.toArray());
    }

    /**
     * The three combo values are parsed with Integer.parseInt, so an empty or non-numeric value
     * throws, and click passes the exception to dealException before anything is saved.
     */
    private RuleDefinedConfig getRuleDefinedConfigByShrekPageType() {
        RuleDefinedConfig ruleDefinedConfig = new RuleDefinedConfig();
        ShrekPageTypeConfig shrekPageTypeConfig = new ShrekPageTypeConfig();
        String shrekPageType = (String) getModel().getValue(SHREK_PAGE_TYPE);
        shrekPageTypeConfig.setShrekPageType(Integer.parseInt(shrekPageType));
        String customShrekPage = (String) getModel().getValue(CUSTOM_SHREK_PAGE);
        shrekPageTypeConfig.setCustomShrekPage(Integer.parseInt(customShrekPage));
        String customShrekCartPage = (String) getModel().getValue(CUSTOM_SHREK_CART_PAGE);
        shrekPageTypeConfig.setCustomShrekCartPage(Integer.parseInt(customShrekCartPage));
        ruleDefinedConfig.setShrekPageTypeConfig(shrekPageTypeConfig);
        return ruleDefinedConfig;
    }

    private RuleDefinedConfig getRuleDefinedConfigByAlgoExecOlapRule() {
        RuleDefinedConfig ruleDefinedConfig = new RuleDefinedConfig();
        // The model value is cast to Boolean as it stands; propertyChanged set it to false when
        // this property was chosen.
        ruleDefinedConfig.setAlgoExecOlapRule((Boolean) getModel().getValue(ALGO_EXEC_OLAP_RULE));
        return ruleDefinedConfig;
    }

    private RuleDefinedConfig getRuleDefinedConfigByShrekRealNumCalc() {
        RuleDefinedConfig ruleDefinedConfig = new RuleDefinedConfig();
        ruleDefinedConfig.setShrekRealNumCalc((Boolean) getModel().getValue(SHREK_REALNUMCALC));
        return ruleDefinedConfig;
    }

    /**
     * Handles two callbacks: DIM_MEM stores the F7's chosen members per dimension, and
     * CLOSE_CHECK_RULE applies the range to the rules that passed the check. A null return, which
     * is what closing a dialog without a choice gives, does nothing.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        try {
            super.closedCallBack(closedCallBackEvent);
            String actionId = closedCallBackEvent.getActionId();

            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData == null) {
                return;
            }
            IModelCacheHelper modelCacheHelper = getIModelCacheHelper();

            if (actionId.equals(DIM_MEM)) {
                if (closedCallBackEvent.getReturnData() == null) {
                    return;
                }
                if (returnData instanceof Map) {
                    Map<String, Object> dimReturnMap = (Map<String, Object>) returnData;
                    List<Map<String, String>> selDims = getSelDims();
                    // Maps dimension number to sign so each returned dimension's members go to the
                    // right page-cache key.
                    Map<String, String> numberToSign = new HashMap<>(selDims.size());
                    for (Map<String, String> dimMap : selDims) {
                        // number->sign:用于缓存选择的维度成员
                        numberToSign.put(dimMap.get("number"), dimMap.get("sign"));
                    }
                    StringBuilder allMemberShow = new StringBuilder();
                    MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(this.getModelId());
                    for (Map.Entry<String, Object> dimEntry : dimReturnMap.entrySet()) {
                        String dimNum = dimEntry.getKey();
                        String sign = numberToSign.get(dimNum);
                        Object dimData = dimEntry.getValue();
                        //未返回选择的成员时跳过
                        if (!(dimData instanceof ListSelectedRowCollection)) {
                            continue;
                        }
                        ListSelectedRowCollection rows = (ListSelectedRowCollection) dimData;
                        List<MemberCondition> memberList = new ArrayList<>(rows.size());
                        StringBuilder sb = new StringBuilder();
                        for (ListSelectedRow row : rows) {
                            String number = getRowDataMapValue(row, "number");
                            String name = getRowDataMapValue(row, "name");
                            String range = getRowDataMapValue(row, "scope");
                            String viewIdStr = getRowDataMapValue(row, "viewid");
                            String excludeStr = getRowDataMapValue(row, "exclude");
                            // A row counts as excluded when its flag is "true" in any case or "1".
                            boolean exclude = "true".equalsIgnoreCase(excludeStr) || "1".equals(excludeStr);
                            MemberCondition memberCondition = new MemberCondition(number, name, "", range);
                            memberCondition.setViewId(viewIdStr); //视图
                            memberCondition.setId(getRowDataMapValue(row, "memberid"));
                            memberCondition.setRemoveBoolean(exclude);   // 剔除
                            String typeString = getRowDataMapValue(row, "type");
                            // Property-type rows store "property number!value number" as
                            // longnumber, e.g. property "P1" with value "V9" gives "P1!V9", using
                            // the cached property value for the row's member id.
                            if (RangeF7PropertyCataEnum.Property.getIndex().equals(typeString)) {
                                memberCondition.setProp(true);
                                Long mid = IDUtils.toLong(getRowDataMapValue(row, "memberid"));
                                CustomPropertyValue customPropertyValue = memberPropCache.getPropertyValue(mid);
                                memberCondition.setLongnumber(customPropertyValue.getProp().getNumber() + "!" + customPropertyValue.getNumber());
                            }

                            memberList.add(memberCondition);
                            sb.append(memberCondition).append(",");
                        }


                        // Chosen accounts are looked up with view 0. Accounts not found are
                        // ignored, and more than one distinct dataset throws. Dimensions handled
                        // earlier in this loop have already been written to the cache by then, but
                        // the display field is not updated.
                        if (SysDimensionEnum.Account.getNumber().equals(dimNum) && CollectionUtils.isNotEmpty(memberList)) {
                            // 一次选择的科目列表来自同一个数据集
                            Set<Long> dataSetIdLongSet = memberList.stream()
                                    .map(item -> modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), 0L, item.getNumber()))
                                    .filter(Objects::nonNull)
                                    .map(Member::getDatasetId)
                                    .collect(Collectors.toSet());
                            if (dataSetIdLongSet.size() > 1) {
                                throw new KDBizException(ResManager.loadResFormat("请检查所选择的科目成员是否属于同一数据集。", "BatchEditRulePlugin_1", "epm-eb-formplugin"));
                            }

                        }
                        // Drops the trailing comma left by the row loop.
                        if (sb.length() > 0) {
                            sb.setLength(sb.length() - 1);
                        }
                        if (allMemberShow.length() > 0) {
                            allMemberShow.append(",");
                        }
                        allMemberShow.append(sb);
                        // A returned dimension missing from SEL_DIMS has no sign; its members are
                        // shown but not cached, so they are not applied to any rule.
                        if (StringUtils.isNotEmpty(sign)) {
                            getPageCache().put(sign, JsonUtils.getJsonString(memberList));
                        }
                    }
                    getModel().setValue(DIM_MEM, allMemberShow.toString());
                }
            } else if (CLOSE_CHECK_RULE.equals(actionId)) {
                // Any return other than the string "ok" leaves the form open without updating.
                if (!(returnData instanceof String) || !"ok".equals(returnData)) {
                    return;
                }
                String updateRuleStr = this.getPageCache().get(CACHE_UPDATE_RULE);
                if (StringUtils.isNotEmpty(updateRuleStr)) {
                    List<Long> updateRuleIds = JsonUtils.readValue(updateRuleStr, new TypeReference<List<Long>>() {
                    });
                    if (CollectionUtils.isNotEmpty(updateRuleIds)) {
                        List<String> ruleNums = new ArrayList<>(16);
                        DynamicObjectCollection ruleDyns = getRuleDyns(updateRuleIds);
                        // Rows with status true go through the edit-copy path, and rows with
                        // status false are updated in place.
                        Map<Boolean, List<DynamicObject>> grpRuleDyns = ruleDyns.stream()
                                .collect(Collectors.groupingBy(k -> k.getBoolean("status")));
                        Map<String, List<MemberCondition>> selectRuleRange = this.getSelectRuleRange();
                        List<DynamicObject> releaseRuleDyns = grpRuleDyns.get(true);
                        if (CollectionUtils.isNotEmpty(releaseRuleDyns)) {
                            List<Long> ruleIds = releaseRuleDyns.stream().map(e -> e.getLong("id"))
                                    .collect(Collectors.toList());
                            List<RuleManageRowPojo> editRuleManageRowPojoList = RuleManageQueryOp
                                    .getEditRuleManageRowPojoList(ruleIds);
                            if (CollectionUtils.isNotEmpty(editRuleManageRowPojoList)) {
                                // Only rows of type EDIT are treated as the edit-state copies.
                                List<RuleManageRowPojo> editRules = editRuleManageRowPojoList.stream()
                                        .filter(e -> EbBizrulesetTypeEnum.EDIT.name().equals(e.getTypeString()))
                                        .collect(Collectors.toList());
                                //生成编辑态的数据集缓存
                                if (CollectionUtils.isNotEmpty(editRules)) {
                                    // Adds dataset entries under the edit-state numbers before
                                    // updateRuleSelRange looks datasets up by rule number; without
                                    // them it would throw for each edit copy.
                                    putEditRuleDatasetCache(editRules);
                                    List<Long> editRuleList = editRules.stream()
                                            .map(e -> IDUtils.toLong(e.getIdString()))
                                            .collect(Collectors.toList());
                                    DynamicObjectCollection existEditRuleDyns = getRuleDyns(editRuleList);
                                    if (CollectionUtils.isNotEmpty(existEditRuleDyns)) {
                                        Set<Long> existEditRuleIds = existEditRuleDyns.stream()
                                                .map(e -> e.getLong("id"))
                                                .collect(Collectors.toSet());
                                        // Edit copies already in the table are not generated
                                        // again, but editRuleList still holds all of them, so
                                        // existing copies are updated too.
                                        editRules.removeIf(e -> existEditRuleIds.contains(IDUtils.toLong(e.getIdString())));
                                    }
                                    if (CollectionUtils.isNotEmpty(editRules)) {
                                        //生成编辑态的规则
                                        RuleGatherPojo ruleGatherPojo = RuleUtils.getRuleGatherPojo(editRules);
                                        RuleUtils.saveRuleGatherPojo(ruleGatherPojo);
                                    }
                                    // Queried again after saving so newly generated copies are
                                    // included with their current usescope and ruleview.
                                    DynamicObjectCollection editRuleDyns = getRuleDyns(editRuleList);
                                    if (CollectionUtils.isNotEmpty(editRuleDyns)) {
                                        //更新维度成员范围
                                        ruleNums.addAll(editRuleDyns.stream().map(e -> e.getString("number"))
                                                .collect(Collectors.toList()));
                                        updateRuleSelRange(modelCacheHelper, selectRuleRange, editRuleDyns);
                                    }
                                }
                            }
                        }
                        List<DynamicObject> unReleaseRuleDyns = grpRuleDyns.get(false);
                        //更新维度成员范围
                        if (CollectionUtils.isNotEmpty(unReleaseRuleDyns)) {
                            ruleNums.addAll(unReleaseRuleDyns.stream().map(e -> e.getString("number"))
                                    .collect(Collectors.toList()));
                            updateRuleSelRange(modelCacheHelper, selectRuleRange, unReleaseRuleDyns);
                        }
                        MultiLangEnumBridge opDescription = new MultiLangEnumBridge("规则：%s批量修改适用范围成功", "BatchEditRulePlugin_10", "epm-eb-formplugin");
                        String ruleNumStr = StringUtils.join(ruleNums, ",");
                        this.writeLog(ruleNumStr, "batcheditscope",
                                new MultiLangEnumBridge("批量修改适用范围", "BatchEditRulePlugin_11", "epm-eb-formplugin"), opDescription, new String[]{ruleNumStr});

                    }
                }
                // Once confirmed, the form always reports success to the parent and closes, even
                // when no rule passed the check.
                this.getView().returnDataToParent(ReturnAndCloseEnum.SUCCESS.getNumber());
                this.getView().close();
            }
        } catch (Exception e) {
            CommonServiceHelper.dealException(this, "BatchEditRulePlugin#closedCallBack", e);
        }
    }

    /**
     * Gives each edit-state rule the dataset of the rule whose number it has once ".edit" is
     * removed, e.g. "R01.edit" copies the entry of "R01". A missing original stores null, which
     * later makes updateRuleSelRange throw for that rule.
     */
    private void putEditRuleDatasetCache(List<RuleManageRowPojo> editRules) {
        if (CollectionUtils.isEmpty(editRules)) {
            return;
        }
        Map<String, Long> ruleDatasetMap = getRuleDatasetMap();
        for (RuleManageRowPojo editRule : editRules) {
            String number = editRule.getNumberString();
            String _number = number.replace(".edit", "");
            Long datasetId = ruleDatasetMap.get(_number);
            ruleDatasetMap.put(number, datasetId);
        }
        this.getPageCache().put(CACHE_RULE_DATASET, JsonUtils.getJsonString(ruleDatasetMap));
    }

    /**
     * For each rule, updates the members of dimensions it already uses, then adds conditions for
     * chosen dimensions it lacks, and collects new usescope and ruleview JSON. All rows are
     * written in one batch at the end, so an exception for any rule means none of the rows in this
     * call are written.
     */
    private void updateRuleSelRange(IModelCacheHelper modelCacheHelper, Map<String, List<MemberCondition>> selectRuleRange, List<DynamicObject> ruleDyns) {
        Map<String, Long> ruleDatasetMap = getRuleDatasetMap();
        Map<String, String> selViewMap = getSelViewMap();
        String updateValue = (String) getModel().getValue(UPDATE_TYPE);
        List<Object[]> updateParams = new ArrayList<>(16);
        Long userId = getUserId();
        Date now = TimeServiceHelper.now();
        for (DynamicObject ruleDyn : ruleDyns) {
            long ruleId = ruleDyn.getLong("id");
            String ruleNumber = ruleDyn.getString("number");
            Long datasetId = ruleDatasetMap.get(ruleNumber);
            // Dimensions of the rule's dataset; only these can be added as new conditions further
            // down.
            if (IDUtils.isEmptyLong(datasetId)) {
                throw new KDBizException(ResManager.loadResFormat("规则%1数据集为空，请检查。", "BatchEditRulePlugin_8", "epm-eb-formplugin",
                        new Object[]{ruleNumber}));
            }
            Set<String> datasetDims = modelCacheHelper.getDimensionList(datasetId).stream().map(BaseCache::getNumber).collect(Collectors.toSet());
            String useScope = ruleDyn.getString("usescope");
            List<FormulaCondition> ruleFormulaConditions = RuleManageJsonUtil.getConditions2(useScope);
            Set<String> ruleSelDims = ruleFormulaConditions.stream().map(FormulaCondition::getDimensionNumber).collect(Collectors.toSet());
            String ruleView = ruleDyn.getString("ruleview");
            if (StringUtils.isEmpty(ruleView)) {
                throw new KDBizException(ResManager.loadResFormat("规则%1没有视图，请检查。", "BatchEditRulePlugin_9", "epm-eb-formplugin",
                        new Object[]{ruleNumber}));
            }
            Map<String, String> ruleViewMap = JsonUtils.readValue(ruleView, new TypeReference<Map<String, String>>() {
            });
            // Changes go into a copy so the loop keeps comparing against the rule's original
            // views.
            Map<String, String> newRuleViewMap = new HashMap<>(ruleDyns.size());
            newRuleViewMap.putAll(ruleViewMap);
            for (FormulaCondition ruleFormulaCondition : ruleFormulaConditions) {
                String dimensionNumber = ruleFormulaCondition.getDimensionNumber();
                List<MemberCondition> selMemberConditions = selectRuleRange.get(dimensionNumber);
                //当前这个规则，当前这个维度，根本就没选成员，不需要拿视图更新啥的
                if (CollectionUtils.isEmpty(selMemberConditions)) {
                    continue;
                }
                boolean changeView = false;
                String viewNum = selViewMap.get(dimensionNumber);
                //有视图的维度
                if (!View.NoViewDimNums.contains(dimensionNumber)) {
                    String ruleViewNum = ruleViewMap.get(dimensionNumber);
                    //当前这个规则，当前这个维度，维度关联的视图和我们当前选的视图不一致
                    if (!Objects.equals(ruleViewNum, viewNum)) {
                        newRuleViewMap.put(dimensionNumber, viewNum);
                        changeView = true;
                    }
                }
                //1.规则存量数据MemberCondition成员我们没选也要有，增量增加的MemberCondition成员是属于我们选择的且与存量数据不同的
                List<kd.epm.eb.common.f7.MemberCondition> ruleMemberList = ruleFormulaCondition.getMemberList();
                //选择追加更新同时视图未发生过变化
                if (ADD_UPDATE.equals(updateValue) && !changeView) {
                    Map<String, kd.epm.eb.common.f7.MemberCondition> existMemMap = new HashMap<>(ruleMemberList.size());
                    for (kd.epm.eb.common.f7.MemberCondition mem : ruleMemberList) {
                        existMemMap.putIfAbsent(mem.getNumber(), mem);
                    }
                    for (MemberCondition selMemberCondition : selMemberConditions) {
                        String selMemNum = selMemberCondition.getNumber();
                        kd.epm.eb.common.f7.MemberCondition existMem = existMemMap.get(selMemNum);
                        if (existMem == null) {
                            kd.epm.eb.common.f7.MemberCondition newMemberCondition = getNewMemberCondition(selMemberCondition, viewNum);
                            ruleMemberList.add(newMemberCondition);
                        } else {
                            //更新范围
                            String selRange = selMemberCondition.getRange();
                            if (selRange != null && !selRange.equals(existMem.getRange())) {
                                existMem.setRange(selRange);
                            }
                            //更新剔除
                            Boolean selRemove = selMemberCondition.getRemoveBoolean();
                            if (!Objects.equals(selRemove, existMem.getRemoveBoolean())) {
                                existMem.setRemoveBoolean(selRemove);
                            }
                        }
                    }
                } else if (COVER_UPDATE.equals(updateValue) || changeView) {
                    ruleMemberList.clear();
                    for (MemberCondition memberCondition : selMemberConditions) {
                        kd.epm.eb.common.f7.MemberCondition newMemberCondition = getNewMemberCondition(memberCondition, viewNum);
                        ruleMemberList.add(newMemberCondition);
                    }
                }
            }

            //2.增量添加的ruleMemberConditionList是规则存量里没有的，且是我们选择的
            Long mainDimId = ruleDyn.getLong("maindimension");
            Dimension mainDim = modelCacheHelper.getDimension(mainDimId);
            // Adds a condition for each chosen dimension that the rule lacks, is not its main
            // dimension and belongs to its dataset.
            for (Map.Entry<String, List<MemberCondition>> entry : selectRuleRange.entrySet()) {
                String selDimNum = entry.getKey();
                String viewNum = selViewMap.get(selDimNum);
                //主维度不放进去，只放规则中没有的当前选择的维度, 规则中的维度和当前选择的维度选成员是交集，以当前选择的为准
                if (!mainDim.getNumber().equals(selDimNum) && datasetDims.contains(selDimNum)
                        && !ruleSelDims.contains(selDimNum)) {
                    List<MemberCondition> otherSelMemConditions = entry.getValue();
                    FormulaCondition newFormulaCondition = new FormulaCondition();
                    List<kd.epm.eb.common.f7.MemberCondition> newMemberList = new ArrayList<>(16);
                    for (MemberCondition memberCondition : otherSelMemConditions) {
                        kd.epm.eb.common.f7.MemberCondition newMemberCondition = getNewMemberCondition(memberCondition, viewNum);
                        newMemberList.add(newMemberCondition);
                    }
                    newFormulaCondition.setMemberList(newMemberList);
                    newFormulaCondition.setDimensionNumber(selDimNum);
                    newFormulaCondition.setDimension(modelCacheHelper.getDimension(selDimNum).getId());
                    ruleFormulaConditions.add(newFormulaCondition);
                }
            }
            String newUseScope = JsonUtils.getJsonString(ruleFormulaConditions);
            String newRuleView = JsonUtils.getJsonString(newRuleViewMap);
            // Parameter order matches the placeholders in updateRows: usescope, ruleview,
            // modifier, modify date, id.
            updateParams.add(new Object[]{newUseScope, newRuleView, userId, now, ruleId});
        }
        updateRows("t_eb_bizruleset", updateParams);
    }

    /**
     * Copies a picker condition into the f7 MemberCondition stored in usescope. The view id and
     * number are set only when viewNum is non-empty, so dimensions without views carry neither.
     */
    private kd.epm.eb.common.f7.MemberCondition getNewMemberCondition(MemberCondition memberCondition, String viewNum) {
        kd.epm.eb.common.f7.MemberCondition newMemberCondition = new kd.epm.eb.common.f7.MemberCondition(
                memberCondition
                        .getNumber(), memberCondition
                .getName(), memberCondition
                .getRange(), memberCondition
                .getLongnumber(), IDUtils.toLong(memberCondition
                .getId()), memberCondition
                .isProp());
        newMemberCondition.setRemoveBoolean(memberCondition.getRemoveBoolean());
        //是否是变量自取
        newMemberCondition.setVariable(memberCondition.isVariable());
        //变量视图
        if (StringUtils.isNotEmpty(viewNum)) {
            newMemberCondition.setViewIdLong(IDUtils.toLong(memberCondition.getViewId()));
            newMemberCondition.setViewNumber(viewNum);
        }
        return newMemberCondition;
    }


    /**
     * An empty map is returned when nothing was cached, so every view lookup then gives null.
     */
    private Map<String, String> getSelViewMap() {
        Map<String, String> selViewMap = new HashMap<>(16);
        String selViewStr = this.getPageCache().get(CACHE_SEL_VIEW);
        if (StringUtils.isNotEmpty(selViewStr)) {
            selViewMap = JsonUtils.readValue(selViewStr, new TypeReference<Map<String, String>>() {
            });
        }
        return selViewMap;
    }

    private Map<String, Long> getRuleDatasetMap() {
        String ruleDatasetStr = this.getPageCache().get(CACHE_RULE_DATASET);
        Map<String, Long> ruleDatasetMap = new HashMap<>(16);
        if (StringUtils.isNotEmpty(ruleDatasetStr)) {
            ruleDatasetMap = JsonUtils.readValue(ruleDatasetStr, new TypeReference<Map<String, Long>>() {
            });
        }
        return ruleDatasetMap;
    }


    /**
     * Runs one batched statement on the "epm" route; a null or empty list does nothing.
     */
    private void updateRows(String ebTableName, List<Object[]> paramsList) {
        if (paramsList == null || paramsList.isEmpty()) {
            return;
        }

        String sql = "update " + ebTableName + " set fusescope = ?,fruleview = ?, fmodifier = ?,fmodifydate = ? where fid = ?;";
        DB.executeBatch(DBRoute.of("epm"), sql, paramsList);
    }

    /**
     * Parses the "ruleIds" JSON parameter. If parsing fails, the error is reported through
     * dealException and the empty list is returned instead.
     */
    public List<Long> getRuleIds() {
        List<Long> ruleIds = new ArrayList<>(16);
        try {
            String ruleCaseIdsStr = (String) this.getView().getFormShowParameter().getCustomParam("ruleIds");
            ruleIds = SerializationUtils.fromJsonString(ruleCaseIdsStr, List.class);
        } catch (Exception e) {
            CommonServiceHelper.dealException(this, "BatchEditRulePlugin#getRuleIds", e);
        }

        return ruleIds;
    }

    /**
     * Maps each selected dimension number to its cached members; dimensions without cached members
     * are absent from the result, not mapped to empty lists.
     */
    private Map<String, List<MemberCondition>> getSelectRuleRange() {
        List<Map<String, String>> list = getSelDims();
        Map<String, String> dimSignMap = new HashMap<>(list.size());
        for (Map<String, String> map : list) {
            dimSignMap.put(map.get("number"), map.get("sign"));
        }
        Map<String, List<MemberCondition>> memberListMap = new HashMap<>(list.size());
        IPageCache pageCache = this.getPageCache();
        dimSignMap.forEach((k, v) -> {
            String memStr = pageCache.get(v);
            if (StringUtils.isNotEmpty(memStr)) {
                memberListMap.put(k, JsonUtils.readValue(memStr, new TypeReference<List<MemberCondition>>() {
                }));
            }
        });
        return memberListMap;
    }

    @Override
    public Long getModelId() {
        return (Long) this.getView().getFormShowParameter().getCustomParam("modelId");
    }

    public Long getBIzModelId() {
        return (Long) this.getView().getFormShowParameter().getCustomParam("bizModelId");
    }

    /**
     * Never returns null: a missing data map or key gives "", and other values are turned into
     * strings with String.valueOf.
     */
    private String getRowDataMapValue(ListSelectedRow row, String key) {
        if (row.getDataMap() == null) {
            return "";
        }
        Object val = row.getDataMap().get(key);
        return val != null ? String.valueOf(val) : "";
    }

    /**
     * The dialog's close callback uses operationKey as its action id, which closedCallBack matches
     * against CLOSE_CHECK_RULE.
     */
    protected void showOperationResultMulti(OperationResult operationResult, String operateName, String operationKey, String title) {

        CloseCallBack closeCallBack = new CloseCallBack(this, operationKey);
        CustomConfirmUtils.showOperationResultMulti(getPageCache(), getView(), closeCallBack, operationResult, operateName, title);
    }

}
