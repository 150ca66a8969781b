/*
 * Backs the edit form for a version copy scheme, including its copy dimension rows
 * ("entryentity"), its difference dimension rows ("diffentity"), member pickers, date rules and
 * saving. The working set of member conditions is a list of VersionCopyConditionDto objects kept
 * as JSON in the page cache under "versionCopyCondition". Every handler reads that list, changes
 * it, writes it back through cacheVersionCopyConditions, and mirrors the change into the grid's
 * member text and view fields. Conditions are typed NORMAL for plain copy rows, and SRC or TAR for
 * the two sides of a difference row. A scheme loaded by the "pkid" parameter fills the cache and
 * the grids from its stored "dimmemberjson". Saving serialises the cached list into that same
 * field and writes the scheme and its member quotes in one transaction.
 */
package kd.epm.eb.formplugin.versioncopy;

import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.clr.DataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.business.quote.utils.VersionCopyQuoteUtils;
import kd.epm.eb.business.versioncopy.VersionCopyParamsValidate;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.enums.F7RangeTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SchemeTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.lazytree.versionCopy.VersionCopyUtils;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.versioncopy.CopyConditionTypeEnum;
import kd.epm.eb.common.versioncopy.VersionCopyConditionDto;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.model.utils.ModelUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 版本复制方案
 */
public class VersionCopySchemePlugin extends AbstractFormPlugin implements BeforeF7SelectListener, RowClickEventListener {

    /**
     * Logs missing row or dimension selections at info level and save failures at error level.
     */
    private static final Log log = LogFactory.getLog(VersionCopySchemePlugin.class);

    /**
     * Field list used by setSchemeDefaultValue to load an existing scheme, including its stored
     * condition JSON "dimmemberjson".
     */
    private final static String SELECT_FILEDS = "id,schemetype,schemename,effectivedate,"
            + "expirationdate,businessmodel,srcversion,tarversion,datalock,schemenum,"
            + "billstatus,model,ent_period,ent_period.period,ent_datatype,ent_datatype.datatype,"
            + "ent_srctrial,ent_srctrial.srctrial,ent_tartrial,ent_tartrial.tartrial,orgview,dimmemberjson";
    /**
     * Dimension numbers left out of the dimension picker when the scheme type is COPY_SCHEME.
     */
    private static final List<String> EXCLUDING_DIM = Collections.singletonList(SysDimensionEnum.Project.getNumber());
    /**
     * Dimension numbers left out of the dimension picker when the scheme type is DATA_VALIDATION;
     * Entity is excluded here as well as Project.
     */
    private static final List<String> EXCLUDING_DIM_VALIDATION = Arrays.asList(SysDimensionEnum.Project.getNumber(),
            SysDimensionEnum.Entity.getNumber());
    /**
     * Dimensions placed, in this order, in the two rows that fillEntryByScheme(null) creates in
     * "entryentity" for a new scheme.
     */
    private static final List<String> DEFAULT_DIM = Arrays.asList(SysDimensionEnum.DataType.getNumber(),
            SysDimensionEnum.BudgetPeriod.getNumber());

    /**
     * Dimensions placed, in this order, in the two rows that fillEntryByScheme(null) creates in
     * "diffentity" for a new scheme.
     */
    private static final List<String> DIFF_DEFAULT_DIM = Arrays.asList(SysDimensionEnum.Version.getNumber(),
            SysDimensionEnum.AuditTrail.getNumber());
    /**
     * Gates the save path in clickSave; while true, the save button is disabled during the save
     * and the scheme is written.
     */
    public boolean flag = true;
    /**
     * Set to false before each save attempt and set to true by buildUpdateData only after the
     * transaction finishes without an exception; clickSave reads it to decide whether to close the
     * form.
     */
    private boolean saved;

    /**
     * The business model field gets this plugin as its before-F7 listener directly, so
     * beforeF7Select can route it to bizmoelSelect. The row click listeners are attached only when
     * the grids exist in the view.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit bizmodel = (BasedataEdit) this.getControl("businessmodel");
        bizmodel.addBeforeF7SelectListener(this);
        addClickListeners("member", "src_member", "tar_member", "savebtn");
        addF7SelectListener(this, "orgview", "dim", "diff_dim");

        EntryGrid entryGrid = this.getView().getControl("entryentity");
        if (entryGrid != null) {
            entryGrid.addRowClickListener(this);
        }

        EntryGrid diffEntryGrid = this.getView().getControl("diffentity");
        if (diffEntryGrid != null) {
            diffEntryGrid.addRowClickListener(this);
        }
    }

    /**
     * Routes each F7 open by field key: the business model list is filtered to the current model,
     * the org view list is filtered to Entity views, and the dimension lists are filtered to
     * dimensions not yet used. Any exception is handed to dealException instead of propagating.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        try {

            String key = e.getProperty().getName();
            if ("businessmodel".equals(key)) {
                this.bizmoelSelect(e);
                return;
            } else if ("orgview".equals(key)) {
                if (openViewPage(e)) return;
            } else if ("dim".equals(key) || "diff_dim".equals(key)) {
                if (openDimSelect(e)) return;
            }
        } catch (Exception ex) {
            CommonServiceHelper.dealException(this, "VersionCopySchemePlugin#beforeF7Select", ex);
        }

    }

    /**
     * Builds the dimension list a row may still pick, starting from every dimension of the
     * selected business model. Rows in both grids remove their dimension whichever picker is open,
     * so a dimension appears at most once across the form. Returns true when the open has been
     * cancelled, either because a business model or scheme type is missing or because no dimension
     * is left; otherwise it installs an "in" filter on the remaining numbers plus the model id.
     */
    private boolean openDimSelect(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        DynamicObject businessModelDyn = (DynamicObject) this.getModel().getValue("businessmodel");
        if (businessModelDyn == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择业务模型。", "VersionCopySchemePlugin_15", "epm-eb-formplugin"));
            e.setCancel(true);
            return true;
        }
        List<Dimension> dimensionListByBusModel = this.getModelCacheHelper().getDimensionListByBusModel(this.getBizModel());
        List<String> allDimNumber = dimensionListByBusModel.stream().map(x -> x.getNumber()).collect(Collectors.toList());
        //过滤方案类型
        Object value = this.getModel().getValue("schemetype");
        if (value == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择方案类型。", "VersionCopySchemePlugin_19", "epm-eb-formplugin"));
            e.setCancel(true);
            return true;
        }
        String schemeType = (String) value;
        // Scheme types other than COPY_SCHEME and DATA_VALIDATION keep the full dimension list at
        // this point.
        if (SchemeTypeEnum.COPY_SCHEME.getValue().equals(schemeType)) {
            allDimNumber.removeAll(EXCLUDING_DIM);
        } else if (SchemeTypeEnum.DATA_VALIDATION.getValue().equals(schemeType)) {
            allDimNumber.removeAll(EXCLUDING_DIM_VALIDATION);
        }
        // Difference rows are read with get and an instanceof check, so an empty or non-object
        // cell is skipped without failing.
        DynamicObjectCollection diffEntity = this.getModel().getEntryEntity("diffentity");
        if (CollectionUtils.isNotEmpty(diffEntity)) {
            for (DynamicObject dynamicObject : diffEntity) {
                Object dimValue = dynamicObject.get("diff_dim");
                if (dimValue instanceof DynamicObject) {
                    allDimNumber.remove(((DynamicObject) dimValue).getString("number"));
                }
            }
        }

        if ("diff_dim".equals(key)) {
            //数据和公式过滤
            allDimNumber.remove(SysDimensionEnum.Metric.getNumber());
        }
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        if (CollectionUtils.isNotEmpty(entryEntity)) {
            for (DynamicObject dynamicObject : entryEntity) {
                DynamicObject dynamicObject1 = dynamicObject.getDynamicObject("dim");
                if (dynamicObject1 != null && StringUtils.isNotEmpty(dynamicObject1.getString("number"))) {
                    allDimNumber.remove(dynamicObject1.getString("number"));
                }

            }
        }
        // When every dimension is already used, for example a model with only DataType and
        // BudgetPeriod both taken, the picker is cancelled and does not open with an empty list.
        if (CollectionUtils.isEmpty(allDimNumber)) {
            e.setCancel(true);
            return true;
        }
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        QFilter qFilter = new QFilter("number", "in", allDimNumber);
        qFilter.and("model", "=", this.getModelId());
        showParameter.setListFilterParameter(new ListFilterParameter(Collections.singletonList(qFilter), null));
        return false;
    }

    /**
     * Limits the org view picker to views of the Entity dimension within the chosen business
     * model. If the business model has no Entity dimension, it returns true and the list opens
     * without these filters.
     */
    private boolean openViewPage(BeforeF7SelectEvent e) {
        //获取当前维度下过滤视图
        DynamicObject businessModelDyn = (DynamicObject) this.getModel().getValue("businessmodel");
        if (businessModelDyn == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择业务模型。", "VersionCopySchemePlugin_15", "epm-eb-formplugin"));
            e.setCancel(true);
        } else {
            // View ids grouped under the Entity dimension for this business model, which later
            // become the "id in" filter.
            List<Long> number = this.getIModelCacheHelper().getViewGroupViewsByBusModelAndDimNumber(businessModelDyn.getLong("id"), SysDimensionEnum.Entity.getNumber());
            ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
            List<QFilter> qFilterList = new ArrayList<>(16);

            List<Dimension> dimensionListByBusModel = this.getIModelCacheHelper().getDimensionListByBusModel(businessModelDyn.getLong("id"));
            Optional<Dimension> first = dimensionListByBusModel.stream().filter(x -> x.getNumber().equals(SysDimensionEnum.Entity.getNumber())).findFirst();
            if (!first.isPresent()) {
                return true;
            }
            Dimension dimension = first.get();

            qFilterList.add(new QFilter("model", "=", this.getModelId()));
            qFilterList.add(new QFilter("dimension", "=", dimension.getId()));
            qFilterList.add(new QFilter("id", "in", number));

            showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
        }
        return false;
    }

    /**
     * 设置过滤条件
     *
     * @param key
     * @param dimNumber
     * @param f7Param
     */
    private void addCustomFilter(String key, String dimNumber, MemberF7Parameter f7Param) {
        // Hides from the source or target member picker every member already chosen on the
        // opposite side of the same difference row, so both sides cannot hold the same member. The
        // type starts as TAR and flips to SRC for "tar_member". Opening "src_member" therefore
        // excludes the cached TAR members of this dimension, and opening "tar_member" excludes the
        // SRC members. For ChangeType targets, the ControlChanges detail members of every view are
        // excluded as well. For Account, the picker is restricted to the dataset that holds an
        // excluded member.
        Set<Long> srcOrTarId = new HashSet<>(16);
        String type = CopyConditionTypeEnum.TAR.getCode();
        if (key.equals("tar_member")) {
            type = CopyConditionTypeEnum.SRC.getCode();
        }
        String finalType = type;
        List<VersionCopyConditionDto> versionCopyConditionDtos = this.getVersionCopyConditionDtos();
        if (!CollectionUtils.isEmpty(versionCopyConditionDtos)) {
            // Only the first cached condition matching dimension and type is used; its member ids
            // go into the exclusion set.
            Optional<VersionCopyConditionDto> first = versionCopyConditionDtos.stream().filter(x -> x.getDimNumber().equals(dimNumber) && finalType.equals(x.getType()))
                    .findFirst();
            if (first.isPresent()) {
                List<MemberCondition> conditions = first.get().getConditions();
                for (MemberCondition condition : conditions) {
                    srcOrTarId.add(IDUtils.toLong(condition.getId()));
                }
            }
        }
        //变化类型下过滤录入
        if (SysDimensionEnum.ChangeType.getNumber().equals(dimNumber) && key.startsWith("tar_")) {
            // Each view of the ChangeType dimension in this business model adds all detail members
            // under ControlChanges to the exclusion set.
            List<Long> viewGroupViewsByBusModelAndDimNumber = this.getModelCacheHelper().getViewGroupViewsByBusModelAndDimNumber(getBizModel(), dimNumber);
            for (Long aLong : viewGroupViewsByBusModelAndDimNumber) {
                List<Member> ebChanges = this.getModelCacheHelper().getMember(SysDimensionEnum.ChangeType.getNumber(), aLong, "ControlChanges", RangeEnum.ALL_DETAIL.getIndex());
                srcOrTarId.addAll(ebChanges.stream().map(BaseCache::getId).collect(Collectors.toSet()));
            }
        }
        // The id column depends on whether the dimension has views. Dimensions listed in
        // View.NoViewDimNums are matched on "id", and all others on "memberid".
        if (CollectionUtils.isNotEmpty(srcOrTarId)) {
            //无视图维度
            if (View.NoViewDimNums.contains(dimNumber)) {
                f7Param.addCustomCommFilter(new QFilter("id", "not in", srcOrTarId));
            }
            //其它维度
            else {
                f7Param.addCustomCommFilter(new QFilter("memberid", "not in", srcOrTarId));
            }
        }
        //此处保证科目数据集方案的唯一性
        if (SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
            // For Account, each dataset of the business model is checked in turn. The first
            // dataset that holds any excluded member becomes the picker's dataset, so the other
            // side's member and the new choice come from the same dataset. If no dataset matches,
            // no dataset is set.
            DynamicObject businessModelDyn = (DynamicObject) this.getModel().getValue("businessmodel");
            List<Long> dataSetIdByBusModelIds = DatasetServiceHelper.getDataSetIdByBusModelIds(Collections.singleton(businessModelDyn.getLong("id")));
            if (CollectionUtils.isNotEmpty(srcOrTarId)) {
                Dimension dimension = this.getModelCacheHelper().getDimension(SysDimensionEnum.Account.getNumber());
                for (Long dataSetIdByBusModelId : dataSetIdByBusModelIds) {
                    List<Member> allMembersByDataSetId = dimension.getAllMembersByDataSetId(dataSetIdByBusModelId);
                    if (allMembersByDataSetId != null) {
                        Optional<Member> includeDataSet = allMembersByDataSetId.stream()
                                .filter(x -> srcOrTarId.contains(x.getId())).findFirst();
                        if (includeDataSet.isPresent()) {
                            f7Param.setDatasetId(dataSetIdByBusModelId);
                            return;
                        }
                    }
                }
                return;
            }
        }
    }

    /**
     * Returns the dimension number of the first selected row in the given grid, or null when
     * nothing is selected, the index is past the end, or the row has no dimension. "diffentity"
     * rows read "diff_dim" and every other grid reads "dim".
     */
    @Override
    public String getCurrentDimNumber(String controlKey) {
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(controlKey);
        int currentIndex = getCurrentIndex(controlKey);
        if (currentIndex < 0) {
            return null;
        }
        if (entryEntity != null && entryEntity.size() > currentIndex) {
            DynamicObject dynamicObject = entryEntity.get(currentIndex);
            String dim = "dim";
            if ("diffentity".equals(controlKey)) {
                dim = "diff_dim";
            }
            Object dimObj = dynamicObject.get(dim);
            if (dimObj != null) {
                return ((DynamicObject) dimObj).getString("number");
            }
        }
        return null;
    }

    /**
     * Dispatches button clicks. "member" opens the multi-select picker for the selected copy row,
     * "src_member" and "tar_member" open the single-select picker for the selected difference row,
     * and "savebtn" runs clickSave. Exceptions are reported through dealException.
     */
    @Override
    public void click(EventObject evt) {
        try {
            super.click(evt);
            Control source = (Control) evt.getSource();
            String key = source.getKey();
            switch (key) {
                case "member": {
                    String dimNumber = this.getCurrentDimNumberByEntryKey("entryentity");
                    if (dimNumber == null) {
                        return;
                    }
                    this.openMulSelectPage(dimNumber);
                }
                break;
                case "src_member":
                case "tar_member":
                    this.openF7Page(key);
                    break;
                case "savebtn": {
                    boolean b = clickSave();
                    if (!b) return;
                }
                default:
                    break;
            }
        } catch (Exception ex) {
            CommonServiceHelper.dealException(this, "VersionCopySchemePlugin#click", ex);
        }
    }

    /**
     * 保存方案
     *
     * @return
     */
    private boolean clickSave() {
        // Validates the form and the cached conditions through VersionCopyParamsValidate first; a
        // non-empty message is shown for 3000 ms and nothing is saved. Saving happens only when a
        // scheme type is set and flag is true. The button is disabled for the attempt and
        // re-enabled when buildUpdateData leaves saved false. On success, the parent view gets the
        // notice, an operation log entry is written, and this form closes.
        Object value = this.getModel().getValue("schemetype");
        // "pkid" is the id of the scheme being edited; when it is null, buildUpdateData creates a
        // new scheme.
        Object fid = this.getView().getFormShowParameter().getCustomParam("pkid");
        VersionCopyParamsValidate.Builder validate = new VersionCopyParamsValidate.Builder();
        validate.dataModel(this.getModel())
                .versionCopyConditionDtoList(this.getVersionCopyConditionDtos());
        VersionCopyParamsValidate build = validate.build();
        String validateMsg = build.validate();
        if (StringUtils.isNotEmpty(validateMsg)) {
            this.getView().showTipNotification(validateMsg + '。', 3000);
            return true;
        }

        if (value != null) {
            String schemeTypeValue = (String) value;
            this.getView().setEnable(!flag, "savebtn");
            if (flag) {
                // Reset before every attempt so a success left over from an earlier call cannot
                // make this attempt look saved.
                this.saved = false;
                this.buildUpdateData(fid, schemeTypeValue);
                if (!this.saved) {
                    this.getView().setEnable(true, "savebtn");
                    return true;
                }
                this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("保存成功。", "VersionCopySchemePlugin_10", "epm-eb-formplugin"));
                this.writeLog();
                this.getView().close();
            }
        }
        return false;
    }

    /**
     * 通过分录key获取当前维度编码
     *
     * @param entryKey
     * @return
     */
    private String getCurrentDimNumberByEntryKey(String entryKey) {
        // Reads the selected row of the given grid and returns its dimension number, or null when
        // no row is selected or the row's dimension cell is empty. "entryentity" reads "dim" and
        // any other key reads "diff_dim".
        int currentIndex = getCurrentIndex(entryKey);
        if (currentIndex < 0) {
            log.info("currentIndexRow is null");
            return null;
        }
        DynamicObject dynamicObject = (DynamicObject) this.getModel().getValue("entryentity".equals(entryKey) ? "dim" : "diff_dim", currentIndex);
        if (dynamicObject == null) {
            log.info("dimNumber is null");
            return null;
        }
        return dynamicObject.getString("number");
    }

    /**
     * 打开多选界面
     *
     * @param dimNumber
     */
    private void openMulSelectPage(String dimNumber) {
        // Opens the member picker for a copy row. Members of the row's cached NORMAL condition are
        // pre-selected, each with its stored range, and that condition's view is pre-set. Example:
        // a condition holding member 101 with range "1" yields selectIds {101=1}. The picker's
        // close callback carries action id "member", which leads to memberCloseCallBack.
        List<VersionCopyConditionDto> versionCopyConditionDtos = this.getVersionCopyConditionDtos();
        Map<Long, Integer> selectIds = new HashMap<>(16);
        // Stays 0 when the dimension has no cached NORMAL condition.
        Long viewId = 0L;
        if (versionCopyConditionDtos != null && !versionCopyConditionDtos.isEmpty()) {
            Optional<VersionCopyConditionDto> first = versionCopyConditionDtos.stream()
                    .filter(x -> x.getDimNumber().equals(dimNumber) && CopyConditionTypeEnum.NORMAL.getCode().equals(x.getType()))
                    .findFirst();
            if (first.isPresent()) {
                VersionCopyConditionDto versionCopyConditionDto = first.get();
                viewId = versionCopyConditionDto.getViewId();
                List<MemberCondition> conditions = versionCopyConditionDto.getConditions();
                if (CollectionUtils.isNotEmpty(conditions)) {
                    for (MemberCondition condition : conditions) {
                        selectIds.put(IDUtils.toLong(condition.getId()), Integer.parseInt(condition.getRange()));
                    }
                }
            }
        }
        Long modelId = this.getModelId();

        /**** 使用新F7*/
        MemberF7Parameter f7Param = NewF7Utils.multipleF8(modelId, NewF7Utils.getDimension(modelId, dimNumber),
                ListSelectedRow.class.getName());
        // AuditTrail uses the F7-style multi-select and is opened with openF7; every other
        // dimension uses the F8 style and openF8.
        if (SysDimensionEnum.AuditTrail.getNumber().equals(dimNumber)) {
            f7Param = NewF7Utils.multipleF7(modelId, NewF7Utils.getDimension(modelId, dimNumber),
                    ListSelectedRow.class.getName());
        }
        DynamicObject businessModelDyn = (DynamicObject) this.getModel().getValue("businessmodel");
        if (businessModelDyn == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择业务模型。", "VersionCopySchemePlugin_15", "epm-eb-formplugin"));
            return;
        }
        // The business model is reloaded by id, and the picker's business model id is read from
        // the loaded record.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(businessModelDyn.getLong("id"), "eb_businessmodel");
        f7Param.setBusModelId(dynamicObject.getLong("id"));
        // AuditTrail shows disabled members and keeps decomposed ones, but never offers
        // BudgetOccupation in this picker.
        if (dimNumber.equals(SysDimensionEnum.AuditTrail.getNumber())) {
            f7Param.setShowNotEnable(true);
            f7Param.setHideDecompose(false);
            f7Param.addCustomFilter(new QFilter("number", "!=", "BudgetOccupation"));
        }
        // ChangeType hides, by number, the detail members under ControlChanges of every view of
        // this business model.
        if (SysDimensionEnum.ChangeType.getNumber().equals(dimNumber)) {
            Set<String> numbers = new HashSet<>(16);
            List<Long> viewGroupViewsByBusModelAndDimNumber = this.getModelCacheHelper().getViewGroupViewsByBusModelAndDimNumber(getBizModel(), dimNumber);
            for (Long aLong : viewGroupViewsByBusModelAndDimNumber) {
                List<Member> ebChanges = this.getModelCacheHelper().getMember(SysDimensionEnum.ChangeType.getNumber(), aLong, "ControlChanges", RangeEnum.ALL_DETAIL.getIndex());
                numbers.addAll(ebChanges.stream().map(BaseCache::getNumber).collect(Collectors.toSet()));
            }
            if (CollectionUtils.isNotEmpty(numbers)) {
                f7Param.addCustomCommFilter(new QFilter("number", "not in", numbers));
            }
        }
        f7Param.setSelectIds(selectIds);
        f7Param.setCanSelectRoot(false);
        f7Param.setReturnAllData(true);
        f7Param.setMustSelected(true);
        f7Param.setCanSelectBudgetPeriodRoot(false);
        f7Param.setVerifyPermission(true);
        f7Param.setEnableView(true);
        f7Param.setViewId(viewId);
        f7Param.setRangeType(F7RangeTypeEnum.ALL);

        if (SysDimensionEnum.AuditTrail.getNumber().equals(dimNumber)) {
            NewF7Utils.openF7(this.getView(), f7Param, new CloseCallBack(this, "member"));
        } else {
            NewF7Utils.openF8(this.getView(), f7Param, new CloseCallBack(this, "member"));
        }
        /*** 使用新F7结束*/
    }

    /**
     * 打开F7界面
     *
     * @param key
     */
    private void openF7Page(String key) {
        // Opens a single-select picker for the source or target side of the selected difference
        // row, with the action id equal to the clicked key so diffMemberCloseCallBack knows the
        // side. Members of the cached condition for that dimension and side are pre-selected, and
        // its view is pre-set. addCustomFilter then hides the opposite side's members.
        Long modelId = this.getModelId();
        String dimNumber = this.getCurrentDimNumberByEntryKey("diffentity");
        if (dimNumber == null) {
            log.info("openF7Page dimnumber null");
            return;
        }
        Set<Long> echoIds = new HashSet<>(16);
        Long viewId = 0L;
        List<VersionCopyConditionDto> versionCopyConditionDtos = this.getVersionCopyConditionDtos();
        if (versionCopyConditionDtos != null && !versionCopyConditionDtos.isEmpty()) {
            String type = CopyConditionTypeEnum.TAR.getCode();
            if (key.equals("src_member")) {
                type = CopyConditionTypeEnum.SRC.getCode();
            }
            String finalType = type;
            Optional<VersionCopyConditionDto> first = versionCopyConditionDtos.stream()
                    .filter(x -> x.getDimNumber().equals(dimNumber) && finalType.equals(x.getType()))
                    .findFirst();
            if (first.isPresent()) {
                VersionCopyConditionDto versionCopyConditionDto = first.get();
                viewId = versionCopyConditionDto.getViewId();
                List<MemberCondition> conditions = versionCopyConditionDto.getConditions();
                if (CollectionUtils.isNotEmpty(conditions)) {
                    for (MemberCondition condition : conditions) {
                        echoIds.add(IDUtils.toLong(condition.getId()));
                    }
                }
            }
        }
        MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId, NewF7Utils.getDimension(modelId, dimNumber),
                ListSelectedRow.class.getName());
        DynamicObject businessModelDyn = (DynamicObject) this.getModel().getValue("businessmodel");
        if (businessModelDyn == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择业务模型。", "VersionCopySchemePlugin_15", "epm-eb-formplugin"));
            return;
        }
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(businessModelDyn.getLong("id"), "eb_businessmodel");
        f7Param.setBusModelId(dynamicObject.getLong("id"));
        addCustomFilter(key, dimNumber, f7Param);
        f7Param.setViewId(viewId);
        f7Param.setEnableView(true);
        f7Param.setSelectIds(echoIds);
        f7Param.setCanSelectRoot(false);
        f7Param.setReturnAllData(true);
        f7Param.setCanSelectBudgetPeriodRoot(false);
        // AuditTrail target pickers offer BudgetOccupation only when the target already holds it.
        // No pre-selection hides it, and a pre-selection without it hides it. If BudgetOccupation
        // is not found and something is pre-selected, no filter is added. Source pickers never get
        // this filter.
        if (dimNumber.equals(SysDimensionEnum.AuditTrail.getNumber())) {
            f7Param.setShowNotEnable(true);
            f7Param.setHideDecompose(false);
            Member budgetOccupation = this.getModelCacheHelper().getMember(SysDimensionEnum.AuditTrail.getNumber(), 0L, "BudgetOccupation");
            //回显id为空，或回显id中不包含预算占用时，目标成员不能选预算占用
            if ("tar_member".equals(key)) {
                if (CollectionUtils.isNotEmpty(echoIds)
                        && (budgetOccupation != null && !echoIds.contains(budgetOccupation.getId()))) {
                    f7Param.addCustomFilter(new QFilter("number", "!=", "BudgetOccupation"));
                } else if (CollectionUtils.isEmpty(echoIds)) {
                    f7Param.addCustomFilter(new QFilter("number", "!=", "BudgetOccupation"));
                }
            }
        }
        NewF7Utils.openF7(this.getView(), f7Param, new CloseCallBack(this, key));
    }

    /**
     * 选择数据验证
     *
     * @param list
     * @return
     */
    private boolean checkReturnData(ListSelectedRowCollection list) {
        for (ListSelectedRow listSelectedRow : list) {
            Map<String, Object> dataMap = listSelectedRow.getDataMap();
            if (dataMap == null || (dataMap.get("isleaf") == null)) {
                return false;
            }
            boolean isleaf = (boolean) dataMap.get("isleaf");
            if (!isleaf) {
                return false;
            }
        }
        return true;
    }

    /**
     * 设置默认值
     *
     * @param dynamicObject
     */
    private void setDefaultValue(DynamicObject dynamicObject) {
        // Copies a loaded scheme into the form, or builds the default rows when given null.
        // Entries are filled after businessmodel is set, and the businessmodel branch of
        // propertyChanged clears entries and the condition cache. A DATA_VALIDATION scheme saved
        // without an org view gets the business model's Entity view. A bill status of 1 locks the
        // org view. Editing an existing scheme ("pkid" present) locks business model and scheme
        // type. Exceptions go to dealException.
        try {
            if (dynamicObject != null) {
                this.getModel().setValue("model", dynamicObject.getDynamicObject("model").getLong("id"));
                this.getModel().setValue("businessmodel", dynamicObject.getDynamicObject("businessmodel").getLong("id"));
                this.getModel().setValue("schemename", dynamicObject.getLocaleString("schemename"));
                this.getModel().setValue("schemenum", dynamicObject.getString("schemenum"));
                this.getModel().setValue("schemetype", dynamicObject.getInt("schemetype"));
                this.getModel().setValue("datalock", dynamicObject.getBoolean("datalock"));
                this.fillEntryByScheme(dynamicObject);
                this.getModel().setValue("effectivedate", dynamicObject.getDate("effectivedate"));
                this.getModel().setValue("expirationdate", dynamicObject.getDate("expirationdate"));
                this.getModel().setValue("billstatus", dynamicObject.getInt("billstatus"));
                DynamicObject orgViewDyn = dynamicObject.getDynamicObject("orgview");
                if (orgViewDyn != null) {
                    this.getModel().setValue("orgview", dynamicObject.getDynamicObject("orgview").getLong("id"));
                } else if (orgViewDyn == null && SchemeTypeEnum.DATA_VALIDATION.getValue().equals(dynamicObject.getString("schemetype"))) {
                    IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(dynamicObject.getDynamicObject("model").getLong("id"));
                    Long id = modelCacheHelper.getViewByBusModelAndDimNumber(dynamicObject.getDynamicObject("businessmodel").getLong("id"), SysDimensionEnum.Entity.getNumber());
                    this.getModel().setValue("orgview", id);
                }

                int billStatus = dynamicObject.getInt("billstatus");
                if (1 == billStatus) {
                    this.setViewEnable("orgview");
                }
                Object fid = this.getView().getFormShowParameter().getCustomParam("pkid");
                if (fid != null) {
                    this.setViewEnable("businessmodel");
                    this.setViewEnable("schemetype");
                }
            } else {
                this.fillEntryByScheme(null);
            }
        } catch (Exception ex) {
            CommonServiceHelper.dealException(this, "VersionCopySchemePlugin#setDefaultValue", ex);
        }
    }

    /**
     * 填充分录
     *
     * @param dynamicObject
     */
    private void fillEntryByScheme(DynamicObject dynamicObject) {
        // Clears both grids and rebuilds them. With no scheme, it builds the two default rows in
        // each grid. With a scheme, it parses the scheme's condition JSON, caches the result, puts
        // NORMAL conditions into "entryentity" (one row each) and SRC/TAR conditions into
        // "diffentity". The whole method is skipped when the view has no "entryentity" grid.
        try {
            EntryGrid entryGrid = (EntryGrid) this.getControl("entryentity");
            if (entryGrid == null) {
                return;
            }
            IDataModel dataModel = this.getModel();
            dataModel.deleteEntryData("entryentity");
            dataModel.deleteEntryData("diffentity");
            IModelCacheHelper modelCacheHelper = this.getModelCacheHelper();
            //填充预制维度
            int index = 0;
            if (dynamicObject == null) {
                //普通维度
                dataModel.batchCreateNewEntryRow("entryentity", 2);
                for (String dimNumber : DEFAULT_DIM) {
                    Dimension dimension = modelCacheHelper.getDimension(dimNumber);
                    this.getModel().setValue("dim", dimension.getId(), index);
                    index++;
                }
                //差异维度
                index = 0;
                dataModel.batchCreateNewEntryRow("diffentity", 2);
                for (String dimNumber : DIFF_DEFAULT_DIM) {
                    Dimension dimension = modelCacheHelper.getDimension(dimNumber);
                    this.getModel().setValue("diff_dim", dimension.getId(), index);
                    index++;
                }

            } else {
                String dimJson = dynamicObject.getString("dimmemberjson");
                List<VersionCopyConditionDto> versionCopyConditionDtos = VersionCopyUtils.buildVersionCopyConditionDtos(dynamicObject, modelCacheHelper, dimJson);
                //刷新快照
                if (CollectionUtils.isNotEmpty(versionCopyConditionDtos)) {
                    this.cacheVersionCopyConditions(versionCopyConditionDtos);
                    //普通条件
                    List<VersionCopyConditionDto> copyConditionDtos = versionCopyConditionDtos.stream()
                            .filter(x -> !CopyConditionTypeEnum.TAR.getCode().equals(x.getType()) && !CopyConditionTypeEnum.SRC.getCode().equals(x.getType()))
                            .collect(Collectors.toList());
                    if (CollectionUtils.isNotEmpty(copyConditionDtos)) {
                        dataModel.batchCreateNewEntryRow("entryentity", copyConditionDtos.size());
                        VersionCopyUtils.buildNormalConditon(modelCacheHelper, index, copyConditionDtos, this.getModel());
                    }
                    //差异条件
                    List<VersionCopyConditionDto> viritionCondition = versionCopyConditionDtos.stream()
                            .filter(x -> !CopyConditionTypeEnum.NORMAL.getCode().equals(x.getType()))
                            .collect(Collectors.toList());
                    if (CollectionUtils.isNotEmpty(viritionCondition)) {
                        dataModel.batchCreateNewEntryRow("diffentity", viritionCondition.size() / 2);
                        this.fillCondition(viritionCondition, modelCacheHelper);
                    }
                }
            }
        } catch (Exception ex) {
            CommonServiceHelper.dealException(this, "VersionCopySchemePlugin#fillEntryByScheme", ex);
        }
    }

    /**
     * 填充页面成员
     *
     * @param viritionCondition
     */
    private void fillCondition(List<VersionCopyConditionDto> viritionCondition, IModelCacheHelper modelCacheHelper) {
        // Writes SRC/TAR conditions into difference rows, with one row per dimension. dimIndexMap
        // remembers the row given to each dimension, so the second side of a pair lands on the
        // first side's row. Example: [Version SRC, Version TAR, AuditTrail SRC, AuditTrail TAR].
        // Version is mapped to row 0 and SRC is filled there, then index becomes 1. TAR finds 0
        // and fills row 0, then index becomes 1. AuditTrail maps to row 1 and fills SRC, then
        // index becomes 2. TAR reuses row 1. Conditions whose dimension is not in the model cache
        // are skipped.
        int index = 0;
        Map<String, Integer> dimIndexMap = new HashMap<>(16);
        for (VersionCopyConditionDto versionCopyConditionDto : viritionCondition) {
            Dimension dimension = modelCacheHelper.getDimension(versionCopyConditionDto.getDimNumber());
            if (dimension == null) {
                continue;
            }
            Integer integer = dimIndexMap.get(dimension.getNumber());
            if (integer == null) {
                dimIndexMap.put(dimension.getNumber(), index);
                this.getModel().setValue("diff_dim", dimension.getId(), index);
            } else {
                index = integer;
            }
            List<MemberCondition> conditions = versionCopyConditionDto.getConditions();
            List<String> names = new ArrayList<>(16);
            Long viewId = versionCopyConditionDto.getViewId();
            VersionCopyUtils.buildConditionName(modelCacheHelper, dimension, conditions, names, viewId);
            // Each side writes its own view field. The member text, built by buildConditionName
            // and joined with ";", is set only when at least one name was built.
            this.getModel().setValue(CopyConditionTypeEnum.TAR.getCode().equals(versionCopyConditionDto.getType()) ? "tar_dimview" : "src_dimview", viewId, index);
            if (CollectionUtils.isNotEmpty(names)) {
                this.getModel().setValue(CopyConditionTypeEnum.TAR.getCode().equals(versionCopyConditionDto.getType()) ? "tar_member" : "src_member", String.join(";", names), index);
            }
            index++;
        }
    }

    /**
     * 缓存条件
     *
     * @param versionCopyConditionDtos
     */
    private void cacheVersionCopyConditions(List<VersionCopyConditionDto> versionCopyConditionDtos) {
        // The single writer of the condition cache. An empty or null list removes the entry, and
        // getVersionCopyConditionDtos then returns an empty list.
        if (CollectionUtils.isEmpty(versionCopyConditionDtos)) {
            this.getPageCache().remove("versionCopyCondition");
            return;
        }
        this.getPageCache().put("versionCopyCondition", SerializationUtils.toJsonString(versionCopyConditionDtos));
    }

    /**
     * 获取页面缓存用户设置条件对象
     *
     * @return
     */
    private List<VersionCopyConditionDto> getVersionCopyConditionDtos() {
        // Reads the condition cache. It always returns a mutable list, so callers can add or
        // remove items and write the list back. A missing entry or JSON that fails to parse gives
        // an empty list, and the parse failure is logged.
        String versionCopyCondition = this.getPageCache().get("versionCopyCondition");
        if (StringUtils.isNotEmpty(versionCopyCondition)) {
            try {
                return SerializationUtils.fromJsonStringToList(versionCopyCondition, VersionCopyConditionDto.class);
            } catch (Exception e) {
                log.error("VersionCopySchemePlugin#getVersionCopyConditionDtos", e);
                return new ArrayList<>(16);
            }
        }
        return new ArrayList<>(16);
    }

    /**
     * 获取页面缓存用户设置条件对象
     *
     * @return
     */
    private List<VersionCopyConditionDto> getVersionCopyConditionDtos(IDataModel dataModel) {
        // Returns the cached conditions plus one variation condition per dynamic field pair, for
        // saving. "cache_dimWithF7Key" maps a dimension number to a field suffix, and both the
        // "src_" and "tar_" fields with that suffix are read. "cacheMemberView" maps full field
        // keys to view ids. The added conditions are not written back to the page cache.
        List<VersionCopyConditionDto> versionCopyConditionDtos = this.getVersionCopyConditionDtos();
        String f7KeyCacheInfo = this.getPageCache().get("cache_dimWithF7Key");
        String viewCacheInfo = this.getPageCache().get("cacheMemberView");
        IModelCacheHelper modelCacheHelper = this.getModelCacheHelper();
        Map<String, Long> viewMap = new HashMap<>(16);
        if (StringUtils.isNotEmpty(viewCacheInfo)) {
            viewMap = JSONUtils.parse(viewCacheInfo, Map.class);
        }
        if (StringUtils.isNotEmpty(f7KeyCacheInfo)) {
            Map<String, String> f7Key = JSONUtils.parse(f7KeyCacheInfo, Map.class);
            for (Map.Entry<String, String> entry : f7Key.entrySet()) {
                this.buildVirditionCondition(dataModel, versionCopyConditionDtos, modelCacheHelper, viewMap, entry, "src_", CopyConditionTypeEnum.SRC);
                this.buildVirditionCondition(dataModel, versionCopyConditionDtos, modelCacheHelper, viewMap, entry, "tar_", CopyConditionTypeEnum.TAR);
            }
        }
        return versionCopyConditionDtos;
    }

    /**
     * 构建差异数据
     *
     * @param dataModel
     * @param versionCopyConditionDtos
     * @param modelCacheHelper
     * @param viewMap
     * @param entry
     * @param srcPrefix
     * @param copyType
     */
    private void buildVirditionCondition(IDataModel dataModel, List<VersionCopyConditionDto> versionCopyConditionDtos,
                                         IModelCacheHelper modelCacheHelper, Map<String, Long> viewMap, Map.Entry<String, String> entry, String srcPrefix, CopyConditionTypeEnum copyType) {
        // Adds a condition only when the prefixed field holds a selected object. It has one member
        // with range ONLY, is flagged as a variation, and takes its view from viewMap under the
        // same field key or 0 when absent. The dimension id is set only when the model cache knows
        // the dimension.
        Object value = dataModel.getValue(srcPrefix + entry.getValue());
        if (value instanceof DynamicObject) {
            DynamicObject dyn = (DynamicObject) value;
            VersionCopyConditionDto versionCopyConditionDto = new VersionCopyConditionDto();
            versionCopyConditionDto.setType(copyType.getCode());
            versionCopyConditionDto.setVariation(true);
            versionCopyConditionDto.setDimNumber(entry.getKey());
            if (modelCacheHelper != null) {
                Dimension d = modelCacheHelper.getDimension(entry.getKey());
                if (d != null) {
                    versionCopyConditionDto.setDimId(d.getId());
                }
            }
            versionCopyConditionDto.setViewId(IDUtils.toLong(viewMap.getOrDefault(srcPrefix + entry.getValue(), 0L)));
            versionCopyConditionDto.getConditions().add(new MemberCondition(dyn.getLong("id"), dyn.getString("number"),
                    dyn.getString("name"),
                    null, RangeEnum.ONLY.getIndStr()));
            versionCopyConditionDtos.add(versionCopyConditionDto);
        }
    }

    /**
     * 设置是否可以修改
     *
     * @param propertyName
     */
    private void setViewEnable(String propertyName) {
        // Disables the given field in the view; it is used to lock fields once a scheme is loaded.
        this.getView().setEnable(false, propertyName);
    }

    /**
     * 校验结束时间和开始日期关系
     *
     * @param fid
     * @return
     */
    private boolean checkDateRule(Object fid) {
        Date expriationDate = (Date) this.getModel().getValue("expirationdate");
        Date effectiveDate = (Date) this.getModel().getValue("effectivedate");
        if (effectiveDate != null && expriationDate != null && effectiveDate.compareTo(expriationDate) > 0) {
            this.getView().showTipNotification(ResManager.loadKDString("失效日期需大于等于生效日期。", "VersionCopySchemePlugin_11", "epm-eb-formplugin"));
            return false;
        }
        return true;
    }

    /**
     * After a list pick, copies the "viewid" of the first selected row into the view field of the
     * current row. "member" writes "dimview" on "entryentity", "src_member" writes "src_dimview"
     * on "diffentity", and "tar_member" writes "tar_dimview" on "diffentity". An empty selection
     * or an empty data map changes nothing, and nothing is written when no row is selected.
     */
    @Override
    public void afterF7Select(AfterF7SelectEvent afterF7SelectEvent) {
        super.afterF7Select(afterF7SelectEvent);
        Control source = (Control)afterF7SelectEvent.getSource();
        String controlKey = source.getKey();
        ListSelectedRowCollection listSelectedRowCollection = afterF7SelectEvent.getListSelectedRowCollection();
        if (CollectionUtils.isEmpty(listSelectedRowCollection)) {
            return;
        }
        //获取源成员的视图
        ListSelectedRow listSelectedRow = listSelectedRowCollection.get(0);
        Map<String, Object> dataMap = listSelectedRow.getDataMap();
        if (dataMap.isEmpty()) {
            return;
        }
        Object viewid = dataMap.get("viewid");
        String entityKey = "diffentity";
        String viewKey = "dimview";
        if (controlKey.equals("member")) {
            entityKey = "entryentity";
        }
        if (controlKey.equals("src_member")) {
            viewKey = "src_dimview";
        } else if (controlKey.equals("tar_member")) {
            viewKey = "tar_dimview";
        }
        int currentIndex = this.getCurrentIndex(entityKey);
        if (currentIndex >= 0) {
            this.getModel().setValue(viewKey, viewid, currentIndex);
        }
    }

    /**
     * The model id comes from the form's "model" custom parameter as a string. When it is missing
     * or empty, a KDBizException is thrown instead of returning null, so every caller (model cache
     * lookups, filters) fails the same way without a model.
     */
    @Override
    public Long getModelId() {
        String modelId = (String) this.getView().getFormShowParameter().getCustomParam("model");
        if (StringUtils.isNotEmpty(modelId)) {
            return Long.valueOf(modelId);
        }
        throw new KDBizException(ResManager.loadKDString("请先选择体系。",
                "VersionCopySchemePlugin_0", "epm-eb-formplugin"));
    }

    /**
     * Sends picker results to the matching handler by action id: "member" for copy rows, and
     * "src_member" or "tar_member" for difference rows. Exceptions go to dealException.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        try {
            super.closedCallBack(evt);
            String key = evt.getActionId();
            switch (key) {
                case "member":
                    if (memberCloseCallBack(evt)) return;
                    break;
                case "src_member":
                case "tar_member":
                    diffMemberCloseCallBack(evt);
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
            CommonServiceHelper.dealException(this, "VersionCopySchemePlugin#closedCallBack", ex);
        }
    }

    /**
     * 差异成员选择回调
     *
     * @param evt
     */
    private void diffMemberCloseCallBack(ClosedCallBackEvent evt) {
        // Applies a source or target pick to the selected difference row and to the cached
        // condition of that dimension and side. An empty result removes that condition and clears
        // the row's member text and view, but only when the cache holds conditions. Otherwise the
        // existing condition is reused, or a new one is created with the dimension number from the
        // first returned row. Its members are then replaced by the whole selection.
        String key = evt.getActionId();
        Object returnData = evt.getReturnData();
        String currentDimNumber = this.getCurrentDimNumber("diffentity");
        if (StringUtils.isEmpty(currentDimNumber)) {
            return;
        }
        if (returnData instanceof ListSelectedRowCollection) {
            ListSelectedRowCollection result = (ListSelectedRowCollection) returnData;
            int currentIndex = this.getCurrentIndex("diffentity");
            if (currentIndex < 0) {
                log.info("index is null");
                return;
            }
            String type = CopyConditionTypeEnum.SRC.getCode();
            if ("tar_member".equals(key)) {
                type = CopyConditionTypeEnum.TAR.getCode();
            }
            //列表没有选择值，视图设置为空
            if (CollectionUtils.isEmpty(result)) {
                List<VersionCopyConditionDto> versionCopyConditionDtos = this.getVersionCopyConditionDtos();
                String dimNumber = this.getCurrentDimNumber("diffentity");
                if (versionCopyConditionDtos != null && !versionCopyConditionDtos.isEmpty() && StringUtils.isNotEmpty(dimNumber)) {
                    VersionCopyConditionDto needRemove = null;
                    for (VersionCopyConditionDto versionCopyConditionDto : versionCopyConditionDtos) {
                        if (versionCopyConditionDto.getDimNumber().equals(dimNumber) && type.equals(versionCopyConditionDto.getType())) {
                            needRemove = versionCopyConditionDto;
                            break;
                        }
                    }
                    if (needRemove != null) {
                        versionCopyConditionDtos.remove(needRemove);
                        this.cacheVersionCopyConditions(versionCopyConditionDtos);
                    }
                    this.getModel().setValue(key, null, currentIndex);
                    this.getModel().setValue("src_member".equals(key) ? "src_dimview" : "tar_dimview", null, currentIndex);

                    return;
                }
            } else {
                StringBuilder stringBuilder = new StringBuilder();
                Long viewId = 0L;
                List<VersionCopyConditionDto> versionCopyConditionDtos = this.getVersionCopyConditionDtos();
                String dimNumber = this.getCurrentDimNumber("diffentity");
                VersionCopyConditionDto history = null;
                if (CollectionUtils.isNotEmpty(versionCopyConditionDtos) && StringUtils.isNotEmpty(dimNumber)) {
                    for (VersionCopyConditionDto versionCopyConditionDto : versionCopyConditionDtos) {
                        if (versionCopyConditionDto.getDimNumber().equals(dimNumber) && type.equals(versionCopyConditionDto.getType())) {
                            history = versionCopyConditionDto;
                            break;
                        }
                    }

                }
                // Builds the display text as name plus range name (omitted for ONLY), each
                // followed by ";". Example: member A with ONLY and member B with another range
                // gives "A;B<range name>;". The view id kept is the one from the last returned
                // row.
                List<MemberCondition> conditions = new ArrayList<>(result.size());
                IModelCacheHelper modelCacheHelper = this.getModelCacheHelper();
                for (ListSelectedRow listSelectedRow : result) {
                    Map<String, Object> dataMap = listSelectedRow.getDataMap();
                    RangeEnum scope = RangeEnum.getRangeByVal((String) dataMap.get("scope"));
                    stringBuilder.append(dataMap.get("name"));
                    if (scope != null && RangeEnum.ONLY != scope) {
                        stringBuilder.append(scope.getName());
                    }
                    stringBuilder.append(";");
                    viewId = IDUtils.toLong(dataMap.get("viewid"));
                    if (history == null) {
                        history = new VersionCopyConditionDto();
                        history.setDimNumber((String) dataMap.get("dimNumber"));
                        if (modelCacheHelper != null) {
                            Dimension d = modelCacheHelper.getDimension(history.getDimNumber());
                            if (d != null) {
                                history.setDimId(d.getId());
                            }
                        }
                        history.setType("src_member".equals(key) ? CopyConditionTypeEnum.SRC.getCode() : CopyConditionTypeEnum.TAR.getCode());
                        versionCopyConditionDtos.add(history);
                    }
                    history.setViewId(viewId);
                    conditions.add(new MemberCondition(IDUtils.toLong(dataMap.get("memberid")),
                            String.valueOf(dataMap.get("number")), String.valueOf(dataMap.get("name")),
                            null, (String) dataMap.get("scope")));
                }
                if (history != null) {
                    history.setConditions(conditions);
                }
                this.cacheVersionCopyConditions(versionCopyConditionDtos);
                String string = stringBuilder.toString();
                // Drops the trailing ";" added after the last name; the result is non-empty here,
                // so the text always ends in at least one ";".
                String substring = string.substring(0, string.length() - 1);

                this.getModel().setValue(key, substring, currentIndex);
                this.getModel().setValue("src_member".equals(key) ? "src_dimview" : "tar_dimview", viewId, currentIndex);
            }
        }
    }

    /**
     * Runs once for a new form. It locks the model field, stores the model id in the form and in
     * the page cache under "model", and then loads the scheme named by "pkid" or builds defaults.
     * For a model ModelUtil.isBGModel reports as BG, the business model field is hidden.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.setViewEnable("model");
        Long modelId = this.getModelId();
        if (IDUtils.isNull(modelId)) {
            this.getView().showTipNotification(ResManager.loadKDString("体系不存在。", "VersionCopySchemePlugin_6", "epm-eb-formplugin"));
            return;
        }
        this.getModel().setValue("model", modelId);
        this.getPageCache().put("model", modelId.toString());
        this.setSchemeDefaultValue();
        //处理财报版本复制
        boolean isBGModel = ModelUtil.isBGModel(this.getModelId());
        if (isBGModel) {
            this.getView().setVisible(false, "businessmodel");
        }
    }

    /**
     * Applies a copy row pick to the cached NORMAL condition of the row's dimension, matched on
     * dimension number alone. It returns true only when there is no dimension or no selected row;
     * closedCallBack exits after the call either way. An empty result removes the first condition
     * of that dimension and clears "member" and "dimview". A non-empty result replaces that
     * condition's members with the selection and writes the joined names and the last row's view
     * id.
     */
    private boolean memberCloseCallBack(ClosedCallBackEvent evt) {
        Object returnData = evt.getReturnData();
        String currentDimNumber = this.getCurrentDimNumber("entryentity");
        if (StringUtils.isEmpty(currentDimNumber)) {
            return true;
        }
        if (returnData instanceof ListSelectedRowCollection) {
            ListSelectedRowCollection result = (ListSelectedRowCollection) returnData;
            int currentIndex = this.getCurrentIndex("entryentity");
            if (currentIndex < 0) {
                log.info("index is null");
                return true;
            }
            String dimNumber = this.getCurrentDimNumber("entryentity");
            //列表没有选择值，视图设置为空
            if (CollectionUtils.isEmpty(result)) {
                List<VersionCopyConditionDto> versionCopyConditionDtos = this.getVersionCopyConditionDtos();
                if (versionCopyConditionDtos != null && !versionCopyConditionDtos.isEmpty() && StringUtils.isNotEmpty(dimNumber)) {
                    VersionCopyConditionDto needRemove = null;
                    for (VersionCopyConditionDto versionCopyConditionDto : versionCopyConditionDtos) {
                        if (versionCopyConditionDto.getDimNumber().equals(dimNumber)) {
                            needRemove = versionCopyConditionDto;
                            break;
                        }
                    }
                    if (needRemove != null) {
                        versionCopyConditionDtos.remove(needRemove);
                        this.cacheVersionCopyConditions(versionCopyConditionDtos);
                    }
                    this.getModel().setValue("member", null, currentIndex);
                    this.getModel().setValue("dimview", null, currentIndex);
                    return false;
                }
            } else {
                StringBuilder stringBuilder = new StringBuilder();
                Long viewId = 0L;
                List<VersionCopyConditionDto> versionCopyConditionDtos = this.getVersionCopyConditionDtos();
                VersionCopyConditionDto history = null;
                if (CollectionUtils.isNotEmpty(versionCopyConditionDtos) && StringUtils.isNotEmpty(dimNumber)) {
                    for (VersionCopyConditionDto versionCopyConditionDto : versionCopyConditionDtos) {
                        if (versionCopyConditionDto.getDimNumber().equals(dimNumber)) {
                            history = versionCopyConditionDto;
                            break;
                        }
                    }

                }
                List<MemberCondition> conditions = new ArrayList<>(result.size());
                IModelCacheHelper modelCacheHelper = this.getModelCacheHelper();
                for (ListSelectedRow listSelectedRow : result) {
                    Map<String, Object> dataMap = listSelectedRow.getDataMap();
                    RangeEnum scope = RangeEnum.getRangeByVal((String) dataMap.get("scope"));
                    stringBuilder.append(dataMap.get("name"));
                    if (scope != null && RangeEnum.ONLY != scope) {
                        stringBuilder.append(scope.getName());
                    }
                    stringBuilder.append(";");
                    viewId = IDUtils.toLong(dataMap.get("viewid"));
                    if (history == null) {
                        history = new VersionCopyConditionDto();
                        history.setDimNumber((String) dataMap.get("dimNumber"));
                        Dimension d = modelCacheHelper.getDimension(history.getDimNumber());
                        if (d != null) {
                            history.setDimId(d.getId());
                        }
                        history.setType(CopyConditionTypeEnum.NORMAL.getCode());
                        versionCopyConditionDtos.add(history);
                    }
                    history.setViewId(viewId);
                    conditions.add(new MemberCondition(IDUtils.toLong(dataMap.get("memberid")),
                            String.valueOf(dataMap.get("number")), String.valueOf(dataMap.get("name")),
                            null, (String) dataMap.get("scope")));
                }
                if (history != null) {
                    history.setConditions(conditions);
                }
                this.cacheVersionCopyConditions(versionCopyConditionDtos);
                String string = stringBuilder.toString();
                // As for difference rows, this drops the single trailing ";" left after the last
                // selected name.
                String substring = string.substring(0, string.length() - 1);

                this.getModel().setValue("member", substring, currentIndex);
                this.getModel().setValue("dimview", viewId, currentIndex);
            }
        }
        return false;
    }

    /**
     * Loads the scheme named by the "pkid" parameter with the fields in SELECT_FILEDS. When the
     * parameter is absent or no record matches, the form gets the default rows.
     */
    private void setSchemeDefaultValue() {
        Object fid = this.getView().getFormShowParameter().getCustomParam("pkid");
        if (fid != null) {
            String filedsName = SELECT_FILEDS;
            QFilter qFilter = new QFilter("id", "=", IDUtils.toLong(fid));
            DynamicObject[] dynamicObject = BusinessDataServiceHelper.load("eb_versioncopyscheme", filedsName, qFilter.toArray());
            if (dynamicObject != null && dynamicObject.length > 0) {
                this.setDefaultValue(dynamicObject[0]);
            } else {
                this.setDefaultValue(null);
            }
        } else {
            this.setDefaultValue(null);
        }
    }

    /**
     * 获取模型
     *
     * @return
     */
    private IModelCacheHelper getModelCacheHelper() {
        // Looks up the model cache for the current model id on each call, so a missing model
        // raises the same exception as getModelId.
        IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(getModelId());
        return orCreate;
    }

    /**
     * 获取业务模型
     *
     * @return
     */
    private Long getBizModel() {
        // Returns the selected business model id, or 0 when none is chosen; the model cache view
        // lookups receive that value unchanged.
        DynamicObject dynamicObject = (DynamicObject) this.getModel().getValue("businessmodel");
        if (dynamicObject != null) {
            return dynamicObject.getLong("id");
        }
        return 0L;
    }

    /**
     * Reacts to field edits. Dates are snapped to day boundaries, a scheme type change clears
     * dates or Entity rows, a business model change resets the form, and clearing a name field
     * deletes its hidden entry. Member and dimension edits keep the condition cache in step with
     * the grid. All branches report exceptions through dealException.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        try {
            String name = e.getProperty().getName();
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
            if ("effectivedate".equals(name) || "expirationdate".equals(name)) {
                // A set expiration date is moved to 23:59:59 of its day. The effective date is
                // moved to 00:00:00 only while no expiration date is set, so editing it with an
                // expiration present leaves its time unchanged.
                if (this.getModel().getValue("expirationdate") != null) {
                    Calendar endTime = Calendar.getInstance();
                    endTime.setTime((Date) this.getModel().getValue("expirationdate"));
                    endTime.set(Calendar.HOUR_OF_DAY, 23);
                    endTime.set(Calendar.MINUTE, 59);
                    endTime.set(Calendar.SECOND, 59);
                    this.getModel().setValue("expirationdate", endTime.getTime());
                    return;
                } else if (this.getModel().getValue("effectivedate") != null) {
                    //生效日期初始化为0时
                    Calendar endTime = Calendar.getInstance();
                    endTime.setTime((Date) this.getModel().getValue("effectivedate"));
                    endTime.set(Calendar.HOUR_OF_DAY, 0);
                    endTime.set(Calendar.MINUTE, 0);
                    endTime.set(Calendar.SECOND, 0);
                    this.getModel().setValue("effectivedate", endTime.getTime());
                }
                return;
            } else if ("schemetype".equals(name)) {
                String newValue = (String) e.getChangeSet()[0].getNewValue();
                //删除生效期间
                if ("0".equals(newValue)) {
                    this.getModel().setValue("effectivedate", null);
                    this.getModel().setValue("expirationdate", null);
                    this.getView().updateView("effectivedate");
                }
                //删除复制维度下组织
                if ("1".equals(newValue)) {
                    List<VersionCopyConditionDto> versionCopyConditionDtos = getVersionCopyConditionDtos();

                    if (CollectionUtils.isNotEmpty(entryEntity)) {
                        int index = 0;
                        // Only the first Entity row is deleted. The loop stops right after
                        // deleteEntryRow, so it never continues over the changed collection.
                        for (DynamicObject dynamicObject : entryEntity) {
                            DynamicObject dimDyn = dynamicObject.getDynamicObject("dim");
                            if (dimDyn != null && SysDimensionEnum.Entity.getNumber().equals(dimDyn.getString("number"))) {
                                this.getModel().deleteEntryRow("entryentity", index);

                                new PropertyChangedArgs(new DataEntityProperty(new PropertyDescriptor("chkaddnew", null,
                                        null), 0),
                                        new ChangeData[]{
                                                new ChangeData(0, new DynamicObject(), true, false)
                                        });
                                break;
                            }
                            index++;
                        }
                    }
                    DynamicObjectCollection diffEntity = this.getModel().getEntryEntity("diffentity");
                    if (CollectionUtils.isNotEmpty(diffEntity)) {
                        int i = 0;
                        for (DynamicObject dynamicObject : diffEntity) {
                            DynamicObject diffDimDyn = dynamicObject.getDynamicObject("diff_dim");
                            if (diffDimDyn != null && SysDimensionEnum.Entity.getNumber().equals(diffDimDyn.getString("number"))) {
                                this.getModel().deleteEntryRow("diffentity", i);
                                break;
                            }
                            i++;
                        }
                    }
                    // Entity conditions of every type are dropped from the cache along with the
                    // rows.
                    if (versionCopyConditionDtos != null && !versionCopyConditionDtos.isEmpty()) {
                        versionCopyConditionDtos.removeIf(x -> x.getDimNumber().equals(SysDimensionEnum.Entity.getNumber()));
                        this.cacheVersionCopyConditions(versionCopyConditionDtos);
                    }
                }
            } else if ("businessmodel".equals(name)) {
                //切换业务模型，清除复制维度下组织
                this.getModel().setValue("orgview", null);
                this.getView().updateView("orgview");
                // A new business model resets both grids to the default dimensions and empties the
                // condition cache, because conditions built for the previous model no longer
                // apply. The dynamic "src_"/"tar_" fields listed in "cache_dimWithF7Key" are
                // cleared and hidden.
                this.fillEntryByScheme(null);
                this.getModel().setValue("srcversion", null);
                this.getModel().setValue("tarversion", null);
                this.cacheVersionCopyConditions(null);
                String cacheInfo = this.getPageCache().get("cache_dimWithF7Key");
                if (StringUtils.isNotEmpty(cacheInfo)) {
                    Map<String, String> cacheInfoMap = JSONUtils.parse(cacheInfo, Map.class);
                    for (String value : cacheInfoMap.values()) {
                        this.getModel().setValue("src_" + value, null);
                        this.getModel().setValue("tar_" + value, null);
                        this.getView().setVisible(false, "src_" + value, "tar_" + value);
                    }
                }
            } else if (name.equals("datatypename")
                    || name.equals("periodname")
                    || name.equals("tartrialname")
                    || name.equals("srctrialname")) {
                Object newValue = e.getChangeSet()[0].getNewValue();
                //新选择F7字段为空/“”时 删除多选值
                if (newValue == null || "".equals(newValue)) {
                    this.getModel().setValue(name, null);
                    String entKey = "ent_srctrial";
                    if (name.equals("datatypename")) {
                        entKey = "ent_datatype";
                    } else if (name.equals("periodname")) {
                        entKey = "ent_period";
                    } else if (name.equals("tartrialname")) {
                        entKey = "ent_tartrial";
                    }
                    this.getModel().deleteEntryData(entKey);
                }
            } else if ("member".equals(name)) {

                if (memberValueChange(e)) return;
            } else if ("dim".equals(name)) {
                this.dimValueChange(e);
            } else if ("src_member".equals(name) || "tar_member".equals(name)) {
                this.diffMemberValueChange(e);
            }

        } catch (Exception ex) {
            CommonServiceHelper.dealException(this, "VersionCopySchemePlugin#propertyChanged", ex);
        }
    }

    /**
     * 源成员为空，成员及视图清空
     *
     * @param e
     * @return
     */
    private boolean diffMemberValueChange(PropertyChangedArgs e) {
        // When a difference row's source or target text is cleared by hand, the cached condition
        // for that dimension and side keeps its place but loses its view and members, and the
        // row's view field is cleared. A non-empty new value, a row without a dimension, or an
        // empty cache leaves everything unchanged.
        String name = e.getProperty().getName();
        String dimNumber = this.getCurrentDimNumber("diffentity");
        if (StringUtils.isNotEmpty(dimNumber)) {
            String newValue = (String) e.getChangeSet()[0].getNewValue();
            if (StringUtils.isNotEmpty(newValue)) {
                return true;
            }
            List<VersionCopyConditionDto> versionCopyConditionDtos = this.getVersionCopyConditionDtos();
            if (CollectionUtils.isEmpty(versionCopyConditionDtos)) {
                return true;
            }
            String type = CopyConditionTypeEnum.SRC.getCode();
            if (name.equals("tar_member")) {
                type = CopyConditionTypeEnum.TAR.getCode();
            }
            String finalType = type;
            Optional<VersionCopyConditionDto> first = versionCopyConditionDtos.stream().filter(x -> x.getDimNumber().equals(dimNumber) && x.getType().equals(finalType)).findFirst();
            if (first.isPresent()) {
                VersionCopyConditionDto versionCopyConditionDto = first.get();
                versionCopyConditionDto.setViewId(null);
                versionCopyConditionDto.setConditions(null);
                this.cacheVersionCopyConditions(versionCopyConditionDtos);
                this.getModel().setValue("src_member".equals(name) ? "src_dimview" : "tar_dimview", null,
                        this.getCurrentIndex("diffentity"));
            }
        }
        return false;
    }

    private void dimValueChange(PropertyChangedArgs e) {
        // When a copy row switches to a different dimension, the first cached condition of the old
        // dimension (of any type) is removed, and the row's member text and view are cleared at
        // the changed row's index. Setting a dimension on an empty row, or clearing one, does
        // nothing here.
        ChangeData changeData = e.getChangeSet()[0];
        DynamicObject newValue = (DynamicObject) changeData.getNewValue();
        DynamicObject oldValue = (DynamicObject) changeData.getOldValue();
        if (newValue == null || oldValue == null) {
            return;
        }
        if (newValue.getString("number").equals(oldValue.getString("number"))) {
            return;
        }
        List<VersionCopyConditionDto> versionCopyConditionDtos = this.getVersionCopyConditionDtos();
        if (CollectionUtils.isNotEmpty(versionCopyConditionDtos)) {
            Optional<VersionCopyConditionDto> first = versionCopyConditionDtos.stream()
                    .filter(x -> x.getDimNumber().equals(oldValue.getString("number")))
                    .findFirst();
            if (first.isPresent()) {
                VersionCopyConditionDto versionCopyConditionDto = first.get();
                versionCopyConditionDtos.remove(versionCopyConditionDto);
                this.cacheVersionCopyConditions(versionCopyConditionDtos);
                this.getModel().setValue("member", null, changeData.getRowIndex());
                this.getModel().setValue("dimview", null, changeData.getRowIndex());
            }
        }

    }

    /**
     * 复制普通条件成员为空，视图也要移除
     *
     * @param e
     * @return
     */
    private boolean memberValueChange(PropertyChangedArgs e) {
        // Clearing a copy row's member text empties the view and members of the first cached
        // condition for the row's dimension and clears "dimview". The condition stays in the list,
        // and a non-empty new value changes nothing.
        String dimNumber = this.getCurrentDimNumber("entryentity");
        if (StringUtils.isNotEmpty(dimNumber)) {
            String newValue = (String) e.getChangeSet()[0].getNewValue();
            if (StringUtils.isNotEmpty(newValue)) {
                return true;
            }
            List<VersionCopyConditionDto> versionCopyConditionDtos = this.getVersionCopyConditionDtos();
            if (CollectionUtils.isEmpty(versionCopyConditionDtos)) {
                return true;
            }
            Optional<VersionCopyConditionDto> first = versionCopyConditionDtos.stream().filter(x -> x.getDimNumber().equals(dimNumber)).findFirst();
            if (first.isPresent()) {
                VersionCopyConditionDto versionCopyConditionDto = first.get();
                versionCopyConditionDto.setViewId(null);
                versionCopyConditionDto.setConditions(null);
                this.cacheVersionCopyConditions(versionCopyConditionDtos);
                this.getModel().setValue("dimview", null, this.getCurrentIndex("entryentity"));
            }
        }
        return false;
    }

    /**
     * 获取当前行
     *
     * @param entryKey
     * @return
     */
    private int getCurrentIndex(String entryKey) {
        // Uses the first selected row of the grid; -1 means no grid or no selection, and every
        // caller checks for it before indexing.
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl(entryKey);
        if (entryGrid != null) {
            int[] selectRows = entryGrid.getSelectRows();
            if (selectRows != null && selectRows.length > 0) {
                return selectRows[0];
            }
        }
        log.info("currentIndexRow is null");
        return -1;
    }

    /**
     * Adds a "model.id equals current model" filter to the business model list, together with any
     * filters the field itself defines. The filters are appended to the list parameter's existing
     * filter list instead of replacing it.
     */
    public void bizmoelSelect(BeforeF7SelectEvent e) {
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        List<QFilter> filters = ((BasedataEdit) this.getControl("businessmodel")).getQFilters();
        if (filters == null) {
            filters = new ArrayList<>(16);
        }
        filters.add(new QFilter("model.id", "=", this.getModelId()));
        showParameter.getListFilterParameter().getQFilters().addAll(filters);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Row deletions record the dimension numbers of the selected rows in the page cache under
        // "deleteDim", for afterDoOperation to use.
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        if ("deleteentry".equals(operateKey)) {
            String dimNumbers = this.getSelectedDimNumbers("entryentity");
            // The dimensions are captured before the rows are deleted, because afterwards the
            // selected rows no longer point at them. afterDoOperation reads them back and always
            // removes them.
            getPageCache().put("deleteDim", dimNumbers);
        } else if ("deleteentrydiff".equals(operateKey)) {
            String dimNumbers = this.getSelectedDimNumbers("diffentity");
            this.getPageCache().put("deleteDim", dimNumbers);
        }
    }

    /**
     * 所有选中行的维度编码，JSON 列表
     */
    private String getSelectedDimNumbers(String entryKey) {
        // Collects the dimension numbers of every selected row that is in range and has a
        // dimension, returned as a JSON array. Example: rows 0 and 2 selected with DataType and
        // Version give ["DataType","Version"].
        List<String> dimNumbers = new ArrayList<>(16);
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl(entryKey);
        int[] selectRows = entryGrid != null ? entryGrid.getSelectRows() : null;
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(entryKey);
        if (selectRows != null && entryEntity != null) {
            for (int row : selectRows) {
                if (row >= 0 && row < entryEntity.size()) {
                    DynamicObject dimObj = entryEntity.get(row).getDynamicObject("diffentity".equals(entryKey) ? "diff_dim" : "dim");
                    if (dimObj != null) {
                        dimNumbers.add(dimObj.getString("number"));
                    }
                }
            }
        }
        return SerializationUtils.toJsonString(dimNumbers);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // Uses the dimensions saved by beforeDoOperation to trim the condition cache after a row
        // deletion, then always removes "deleteDim".
        super.afterDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        String deleteDim = this.getPageCache().get("deleteDim");
        List<String> deleteDims = deleteDim == null ? null : SerializationUtils.fromJsonStringToList(deleteDim, String.class);
        if ("deleteentry".equals(operateKey)) {
            List<VersionCopyConditionDto> versionCopyConditionDtos = this.getVersionCopyConditionDtos();
            if (versionCopyConditionDtos != null && !versionCopyConditionDtos.isEmpty()) {
                // Deleting normal rows removes only those dimensions' NORMAL conditions.
                if (versionCopyConditionDtos.removeIf(x -> deleteDims.contains(x.getDimNumber()) && CopyConditionTypeEnum.NORMAL.getCode().equals(x.getType()))) {
                    this.cacheVersionCopyConditions(versionCopyConditionDtos);
                }
            }
        } else if ("deleteentrydiff".equals(operateKey)) {
            List<VersionCopyConditionDto> versionCopyConditionDtos = this.getVersionCopyConditionDtos();
            if (versionCopyConditionDtos != null && !versionCopyConditionDtos.isEmpty()) {
                // Deleting difference rows removes both the SRC and the TAR conditions of those
                // dimensions. The findFirst check only skips the cache rewrite when nothing
                // matches.
                Optional<VersionCopyConditionDto> first = versionCopyConditionDtos.stream()
                        .filter(x -> deleteDims.contains(x.getDimNumber()) && !CopyConditionTypeEnum.NORMAL.getCode().equals(x.getType())).findFirst();
                if (first.isPresent()) {
                    versionCopyConditionDtos.removeIf(x -> deleteDims.contains(x.getDimNumber()) && !CopyConditionTypeEnum.NORMAL.getCode().equals(x.getType()));
                    this.cacheVersionCopyConditions(versionCopyConditionDtos);
                }
            }
        }
        this.getPageCache().remove("deleteDim");
    }

    private void writeLog() {
        // Writes a "save" operation log entry for this form and app, with the scheme name in the
        // current locale filled into the description template.
        MultiLangEnumBridge opName = new MultiLangEnumBridge("保存",
                "VersionCopySchemePlugin_17", "epm-eb-formplugin");
        MultiLangEnumBridge opDescription = new MultiLangEnumBridge("方案名称：%1$s已保存。"
                , "VersionCopySchemePlugin_18", "epm-eb-formplugin");
        OrmLocaleValue value = (OrmLocaleValue) this.getModel().getValue("schemename");
        OperationLogUtil.log(this.getView().getFormShowParameter().getAppId(),
                this.getView().getFormShowParameter().getFormId(), null, "save", opName, opDescription, value.getLocaleValue());
    }

    /**
     * 保存数据
     *
     * @param fid
     * @param schemeType
     */
    private void buildUpdateData(Object fid, String schemeType) {
        try {
            // Builds the scheme record and saves it. The cached conditions plus the dynamic field
            // conditions become "dimmemberjson". A scheme needs at least one difference row;
            // otherwise a tip is shown and saved stays false. A new scheme gets its number from
            // the first difference row's dimension and the conditions. An existing one is reloaded
            // by id so the save updates it.
            List<VersionCopyConditionDto> versionCopyConditionDtos = this.getVersionCopyConditionDtos(this.getModel());
            DynamicObjectCollection diffEntryEntity = this.getModel().getEntryEntity("diffentity");
            if (diffEntryEntity == null || diffEntryEntity.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("复制维度不能为空。", "VersionCopySchemePlugin_23", "epm-eb-formplugin"));
                return;
            }

            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_versioncopyscheme");
            if (fid != null) {
                dynamicObject = BusinessDataServiceHelper.loadSingle(fid, "eb_versioncopyscheme");
            } else {
                dynamicObject.set("businessmodel", this.getModel().getValue("businessmodel"));
                DynamicObject firstDiffRow = (DynamicObject) diffEntryEntity.get(0);
                Object diffDimValue = firstDiffRow.get("diff_dim");
                DynamicObject diffDim = (DynamicObject) diffDimValue;
                dynamicObject.set("schemenum", VersionCopyUtils.getOnlyNumber(diffDim.getString("number"), versionCopyConditionDtos));
            }
            dynamicObject.set("businessmodel", this.getModel().getValue("businessmodel"));
            dynamicObject.set("model", this.getModel().getValue("model"));
            dynamicObject.set("schemename", this.getModel().getValue("schemename"));
            dynamicObject.set("schemetype", this.getModel().getValue("schemetype"));
            dynamicObject.set("effectivedate", this.getModel().getValue("effectivedate"));
            dynamicObject.set("expirationdate", this.getModel().getValue("expirationdate"));
            dynamicObject.set("datalock", this.getModel().getValue("datalock"));

            dynamicObject.set("modifier", UserUtils.getUserId());
            dynamicObject.set("modifytime", new Date());
            dynamicObject.set("orgview", this.getModel().getValue("orgview"));
            // COPY_SCHEME schemes store no validity dates and no org view, whatever the form
            // holds.
            if (SchemeTypeEnum.COPY_SCHEME.getValue().equals(schemeType)) {
                dynamicObject.set("effectivedate", null);
                dynamicObject.set("expirationdate", null);
                dynamicObject.set("orgview", null);
            }

            // With no conditions, "dimmemberjson" is left unset, so an existing scheme keeps its
            // stored value.
            if (CollectionUtils.isNotEmpty(versionCopyConditionDtos)) {
                dynamicObject.set("dimmemberjson", SerializationUtils.toJsonString(versionCopyConditionDtos));
            }
            // The scheme save and the member quote update share one transaction. A failure in
            // either marks it for rollback and is rethrown to the outer catch, so saved is set
            // only when both succeed.
            try (TXHandle txHandle = TX.required()) {
                try {
                    SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
                    //保存数据时处理占用
                    this.saveMemberQuote(dynamicObject);
                } catch (Exception e) {
                    txHandle.markRollback();
                    log.error("save error", e);
                    throw e;
                }
            }
            this.saved = true;
        } catch (Exception ex) {
            log.error("save error", ex);
            CommonServiceHelper.dealException(this, "VersionCopySchemePlugin#buildUpdateData", ex);
        }
    }

    /**
     * 保存数据时调用接口处理占用
     *
     * @param versionCopy
     */
    private void saveMemberQuote(DynamicObject versionCopy) {
        // Passes the saved scheme to VersionCopyQuoteUtils so its member references are recorded
        // inside the caller's transaction.
        VersionCopyQuoteUtils.get().saveMemberQuote(new DynamicObject[]{versionCopy});
    }

    /**
     * Returns "businessmodel" as the field key for the business control range.
     */
    public String getBizCtrlRangeKey() {
        return "businessmodel";
    }

}
