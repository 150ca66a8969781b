/*
 * Lets the user choose the entity, budget period, version and data type members that bound an ERP
 * cost data pull, then hands the finished configuration back to the parent view. The configuration
 * lives in a field and, in compressed form, in the page cache under "mrsconfig". getConfig
 * rebuilds it from that cache entry or, the first time, from the scheme named by the "schemeId"
 * parameter. A click on a dimension field opens a member F7, and the callback writes the chosen
 * members into the configuration and shows them in the field. Clearing a field drops that
 * dimension's selection, and OK validates all four fields before returning the cached string.
 */
package kd.epm.eb.formplugin.erp.datareport;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.epm.eb.business.erp.datareport.ErpDataReportMemberHelper;
import kd.epm.eb.business.erp.datareport.ErpDataReportServiceHelper;
import kd.epm.eb.business.erp.dto.datareport.ErpDataReportConfig;
import kd.epm.eb.business.erp.dto.datareport.ErpMemberMap;
import kd.epm.eb.business.erp.enums.BizEntityLoadProperty;
import kd.epm.eb.business.erp.helper.ErpCommonHelper;
import kd.epm.eb.business.erp.receive.ErpMappingRelationService;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.business.utils.BusinessTipUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.enums.F7RangeTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.epbs.business.erp.report.bean.McRptSchemeBean;
import kd.epm.epbs.business.erp.report.service.McRptSchemeService;

/**
 * ERP成本数据集拉取 数据范围
 */
public class ErpDataReportRangePlugin extends AbstractFormPlugin {

    /**
     * Prefix of the F7 close-callback action id. showF7 appends '_' plus the dimension number, and
     * closedCallBack strips length + 1 characters to recover it, so "afterMemberF7Select_X" yields
     * "X".
     */
    private static final String afterMemberF7Select = "afterMemberF7Select";
    /**
     * These keys are matched case-insensitively to SysDimensionEnum numbers to get the dimension,
     * and checkAndSave requires each field to be non-empty.
     */
    private static List<String> memberFields = Lists.newArrayList(
            "entity", "budgetperiod", "version",
            "datatype");

    /**
     * In-memory copy of the configuration; setConfig keeps it and the cached "mrsconfig" string in
     * step.
     */
    private ErpDataReportConfig config;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("entity", "budgetperiod", "version",
                "datatype",
                "btncancel", "btnok");
    }


    public boolean isMemberFields(String key) {
        return memberFields.contains(key);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    private Long getSchemeId() {
        return IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("schemeId"));
    }

    public void setConfig(ErpDataReportConfig config) {
        this.config = config;
        // Every change must pass through here, because checkAndSave returns the cached string
        // rather than this field.
        this.getPageCache().put("mrsconfig", ErpDataReportServiceHelper.compressConfig(config));
    }

    /**
     * 从缓存获取配置参数，没有则按照方案Id重新加载
     */
    public ErpDataReportConfig getConfig() {
        // Lookup order is the field, then the page cache, then a fresh build from the scheme
        // record.
        if (this.config == null) {
            String configjson = this.getPageCache().get("mrsconfig");
            if (StringUtils.isEmpty(configjson)) {
                this.config = new ErpDataReportConfig();
                Long schemeid = getSchemeId();
                McRptSchemeBean bean = McRptSchemeService.getInstance().query(IDUtils.toLong(schemeid));
                // If no scheme is found, the empty config is still cached, so later calls skip
                // this query and see no model ids.
                if (bean != null) {
                    this.config.setChildBizModelId(bean.getBizModelId());
                    this.config.setChildModelId(bean.getModelId());
                    this.config.setMainModelId(bean.getTargetModelId());
                    this.config.setMainBizModelId(bean.getTargetBizModelId());
                }
                this.setConfig(this.config);
            } else {
                this.config = ErpDataReportServiceHelper.parseConfig(configjson);
            }
        }
        return this.config;
    }

    /**
     * 页面点击事件
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String ck = ((Control) evt.getSource()).getKey();
        // Dimension fields open the member F7 and return before the button switch.
        if (isMemberFields(ck)) {    //如果是维度字段
            this.showF7(ck);
            return;
        }
        switch (ck) {
            case "btncancel":
                this.getView().close();
                return;
            case "btnok":
                this.checkAndSave();
                return;
            default:
                break;
        }
    }


    /**
     * 显示成员选择F7界面
     */
    public void showF7(String dimkey) {
        ErpDataReportConfig config = getConfig();
        // A field key such as "entity" is resolved ignoring case; the enum's number is then used
        // for model lookups and for the callback id.
        SysDimensionEnum dimEnum = SysDimensionEnum.getEnumByNumberIgnoreCase(dimkey);
        String dimNumber = dimEnum.getNumber();
        MemberF7Parameter f7Parameter = NewF7Utils.multipleF8(config.getChildModelId(), dimNumber);
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(config.getChildModelId());
        String entitynumber = dimEnum.getMemberTreemodel() + '_' + dimNumber;
        // Member numbers that the mapping relation controls for this dimension's member entity in
        // the child model; these stay selectable.
        Set<String> targetnumbers = ErpMappingRelationService.getInstance().getControlledNumbers(entitynumber, config.getChildModelId(), null);

        // Starts as every candidate member; mapped and preset numbers are removed below, so only
        // unmapped members end up disabled.
        Set<String> disnableNumbers = new HashSet<>(16);
        // For dimensions that use views, candidates come from the child business model's views,
        // narrowed to views under mapping control, and the first one becomes the default view.
        if (!View.NoViewDimNums.contains(dimNumber)) {
            Set<Long> viewIds = ErpCommonHelper.getViews(config.getChildBizModelId(), dimNumber, modelCacheHelper);
            viewIds = ErpMappingRelationService.getInstance().getControlledIds(config.getChildModelId(), BizEntityLoadProperty.EB_DIMENSION_VIEW.getEntityNumber(), viewIds);
            if (!viewIds.isEmpty()) {
                f7Parameter.setViewId(viewIds.iterator().next());
            }
            f7Parameter.setViewIds(new ArrayList<>(viewIds));
            f7Parameter.setEnableView(true);
            for (Long viewId : viewIds) {
                List<Member> members = modelCacheHelper.getDimension(dimNumber).getAllMembers(viewId);//获取视图下全部成员
                if (members != null) {
                    members.forEach(f -> disnableNumbers.add(f.getNumber()));//未映射的成员在F7中禁用
                }
            }
        } else if(!SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber)) {//预算期间非视图，全部可选
            List<Member> members = modelCacheHelper.getDimension(dimNumber).getAllMembers();//获取全部成员
            if (members != null) {
                members.forEach(f -> disnableNumbers.add(f.getNumber()));//未映射的成员在F7中禁用
            }
        }
        if (targetnumbers != null) {
            // Example: candidates {A, B, C}, mapped {A} and preset {C} leave only B disabled.
            disnableNumbers.removeAll(targetnumbers);
        }

        Set<String> presetNumbers = ErpCommonHelper.getPersetNumbers(dimNumber);
        if (presetNumbers != null) {
            disnableNumbers.removeAll(presetNumbers);
        }

        f7Parameter.setDisableNumbers(disnableNumbers);
        f7Parameter.setCanSelectBudgetPeriodRoot(false);
        // Data type and version may only be picked as leaf members with the single-member range.
        if (SysDimensionEnum.DataType.getNumber().equals(dimNumber) ||
                SysDimensionEnum.Version.getNumber().equals(dimNumber)
        ) {
            f7Parameter.setOnlySelLeaf(true);
            f7Parameter.setRangeType(F7RangeTypeEnum.CUSTOMIZE);
            f7Parameter.setCusRange(Lists.newArrayList(RangeEnum.ONLY.getIndStr()));
        }

        List<ErpMemberMap> selectedMembers = config.getSelectedMembers().get(dimNumber);
        // Reopening shows the earlier selection: the first selected member's view, if set,
        // replaces the default view, and each member id is preselected with its stored scope.
        if (selectedMembers != null && !selectedMembers.isEmpty()) {
            Long viewId = selectedMembers.get(0).getViewid();
            if (IDUtils.isNotNull(viewId)) {
                f7Parameter.setViewId(viewId);
            }
            Map<Long, Integer> selectedRanges = new HashMap<>(selectedMembers.size());
            selectedMembers.forEach(f -> selectedRanges.put(f.getId(), f.getScope()));
            f7Parameter.setSelectIds(selectedRanges);
        }
        // The action id carries the dimension number so closedCallBack knows which selection to
        // update.
        NewF7Utils.openF8(getView(), f7Parameter, new CloseCallBack(this, afterMemberF7Select + '_' + dimNumber));
    }

    /**
     * 窗口关闭后处理，将所选成员写回配置
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Only callbacks from the member F7 are handled here.
        if (closedCallBackEvent.getActionId() != null && closedCallBackEvent.getActionId().startsWith(afterMemberF7Select)) {
            ErpDataReportConfig config = getConfig();
            String dimNumber = closedCallBackEvent.getActionId().substring(afterMemberF7Select.length() + 1);
            // A non-empty list replaces the dimension's whole selection, so members dropped in the
            // F7 are not kept.
            if (closedCallBackEvent.getReturnData() instanceof List && !((List<?>) closedCallBackEvent.getReturnData()).isEmpty()) {
                @SuppressWarnings("unchecked")
                List<kd.epm.eb.common.model.Member> returnData = (List<kd.epm.eb.common.model.Member>) closedCallBackEvent.getReturnData();
                List<ErpMemberMap> selectMembers = new ArrayList<>(returnData.size());
                for (kd.epm.eb.common.model.Member member : returnData) {
                    ErpMemberMap map = new ErpMemberMap();
                    map.setId(member.getId());
                    map.setNumber(member.getNumber());
                    map.setScope(member.getRange());
                    map.setViewid(member.getViewId());
                    selectMembers.add(map);
                }
                config.getSelectedMembers().put(dimNumber, selectMembers);
            } else if (closedCallBackEvent.getReturnData() != null && config.getSelectedMembers() != null) {
                config.getSelectedMembers().remove(dimNumber);
            }
            // The configuration is cached before the display text is built, because
            // setSelectedMemberShow reads it back through getConfig.
            this.setConfig(config);
            this.setSelectedMemberShow(dimNumber);
        }
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Guards against events that carry no property or no changes before the first change is
        // read.
        if (e == null || e.getChangeSet() == null || e.getChangeSet().length == 0 || e.getProperty() == null) {
            return;
        }
        if (isMemberFields(e.getProperty().getName()) &&
                StringUtils.isEmpty(StringUtils.toNoEmptyString(e.getChangeSet()[0].getNewValue())
                )) {    //如果是维度字段且清空了
            ErpDataReportConfig config = getConfig();
            // The key is removed by the enum number so it matches the key closedCallBack stored.
            config.getSelectedMembers().remove(SysDimensionEnum.getEnumByNumberIgnoreCase(e.getProperty().getName()).getNumber());//从配置中移除
            this.setConfig(config);
        }
    }

    /**
     * 设置维度选择后显示值
     */
    private void setSelectedMemberShow(String dimNumber) {
        ErpDataReportConfig config = this.getConfig();
        String showName = ErpCommonHelper.parseMemberShow(config, dimNumber, false, true);
        // The field key is the lower-cased dimension number, which relies on the enum number
        // matching the field key apart from case.
        this.getModel().setValue(dimNumber.toLowerCase(), showName);
    }

    /**
     * 检查并保存内容，然后返回给父级
     */
    public void checkAndSave() {
        // The first empty field stops the save with a tip that names that dimension.
        for (String memberField : memberFields) {
            if (StringUtils.isEmpty(
                    (String) this.getModel().getValue(memberField))
            ) {
                this.getView().showTipNotification(BusinessTipUtils.checkSelect(SysDimensionEnum.getEnumByNumberIgnoreCase(memberField).getChineseName()));
                return;
            }
        }
        ErpDataReportConfig config = this.getConfig();
        // Dimensions are parsed before members, and the result is cached before the string is read
        // for the parent.
        ErpDataReportMemberHelper.parseDimensions(config);
        ErpDataReportMemberHelper.parseMembers(config);
        this.setConfig(config);
        // The parent receives the compressed configuration string, not the object.
        this.getView().returnDataToParent(this.getPageCache().get("mrsconfig"));
        this.getView().close();
    }
}
