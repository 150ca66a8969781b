/*
 * Keeps a rolling-budget roll-range entry grid in step with a list of member conditions held as
 * JSON in the page cache, one NORMAL VersionCopyConditionDto per dimension. The owning form plugin
 * forwards its events to the instance methods: dimension F7 opening, the member F8 and its close
 * callback, property changes, row deletion and business-model change. Each of these reads the
 * cached list, edits it, writes it back, and updates the member and dimview cells of the first
 * selected row. The static methods turn a condition list into member numbers per dimension through
 * the model cache, or into readable text. beforeDeleteEntry must run before afterDeleteEntry,
 * because the deleted dimension numbers pass between them through the page cache.
 */
package kd.epm.eb.formplugin.rollingbudget;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.enums.F7RangeTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.versioncopy.CopyConditionTypeEnum;
import kd.epm.eb.common.versioncopy.VersionCopyConditionDto;
import kd.epm.eb.formplugin.AbstractFormPlugin;

/**
 * 滚动预算 滚动范围 分录辅助封装类
 */
public class RollRangeHelper {

    /**
     * Used only to log a cached JSON list that cannot be parsed.
     */
    private static final Log log = LogFactory.getLog(RollRangeHelper.class);

    /**
     * Key of the entry entity, and also of the EntryGrid control whose selected rows decide which
     * row the handlers act on.
     */
    public static final String ENTRYENTITY = "entryentity";
    public static final String DIM = "dim";
    public static final String MEMBER = "member";
    /**
     * Holds the view id that came back with the latest member selection for the row.
     */
    public static final String DIMVIEW = "dimview";
    public static final String BUSMODEL = "busmodel";

    /**
     * Page-cache key for the whole condition list. Every instance method reads and writes it only
     * through getCachedConditions and cacheConditions.
     */
    private static final String CACHE_ROLL_RANGE = "cache_rollRange";

    /**
     * Dimension numbers that the dimension F7 never offers, even when the business model contains
     * them.
     */
    private static final Set<String> EXCLUDING_DIMS =
            Sets.newHashSet(SysDimensionEnum.DataType.getNumber(),
                    SysDimensionEnum.Version.getNumber(),
                    SysDimensionEnum.AuditTrail.getNumber());

    /**
     * The plugin is the target of the member selector close callbacks. The view supplies the page
     * cache and controls, and modelId keys the model cache and the dimension filter.
     */
    private final AbstractFormPlugin plugin;
    private final IFormView view;
    private final IDataModel model;
    private final Long modelId;

    public RollRangeHelper(AbstractFormPlugin plugin, IFormView view, IDataModel model, Long modelId) {
        this.plugin = plugin;
        this.view = view;
        this.model = model;
        this.modelId = modelId;
    }

    // ========================== 事件分发方法 ==========================

    /**
     * 默认增加一行科目维度
     */
    public void initDefaultEntry() {
        // A row is created only when the model has an Account dimension. Its value is written at
        // index 0, so the entry is expected to be empty, as it is after onBizModelChanged deletes
        // the entry data.
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Dimension entityDim = modelCache.getDimension(SysDimensionEnum.Account.getNumber());
        if (entityDim != null) {
            model.batchCreateNewEntryRow(ENTRYENTITY, 1);
            model.setValue(DIM, entityDim.getId(), 0);
        }
    }

    /**
     * 维度F7选择前，按业务模型过滤可选维度
     */
    public boolean beforeDimF7Select(BeforeF7SelectEvent e, Long bizModelId) {
        // A true return means the F7 was cancelled, either because no business model is chosen yet
        // or because no dimension is left to pick.
        if (bizModelId == null || bizModelId == 0L) {
            view.showTipNotification(ResManager.loadKDString("请先选择业务模型。", "RollRangeHelper_1", "epm-eb-formplugin"));
            e.setCancel(true);
            return true;
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        // The candidates are the business model's dimensions minus EXCLUDING_DIMS. For example,
        // Account, Entity and Version become Account and Entity.
        List<Dimension> bizModelDims = modelCache.getDimensionListByBusModel(bizModelId);
        List<String> availableDimNumbers = bizModelDims.stream()
                .map(BaseCache::getNumber)
                .filter(num -> !EXCLUDING_DIMS.contains(num))
                .collect(Collectors.toList());
        // 排除已选的维度
        DynamicObjectCollection entryEntity = model.getEntryEntity(ENTRYENTITY);
        // Dimensions already set on any row are removed, so each dimension can appear on only one
        // row. Continuing the example, a row holding Account leaves only Entity.
        if (CollectionUtils.isNotEmpty(entryEntity)) {
            for (DynamicObject row : entryEntity) {
                DynamicObject dimObj = row.getDynamicObject(DIM);
                if (dimObj != null && StringUtils.isNotEmpty(dimObj.getString("number"))) {
                    availableDimNumbers.remove(dimObj.getString("number"));
                }
            }
        }
        if (CollectionUtils.isEmpty(availableDimNumbers)) {
            view.showTipNotification(ResManager.loadKDString("没有可选的维度。", "RollRangeHelper_2", "epm-eb-formplugin"));
            e.setCancel(true);
            return true;
        }
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        // Limits the F7 list to the remaining numbers within this model's dimension records.
        QFilter qFilter = new QFilter("number", "in", availableDimNumbers)
                .and("model", "=", modelId);
        showParameter.setListFilterParameter(new ListFilterParameter(Collections.singletonList(qFilter), null));
        return false;
    }

    /**
     * 点击F8按钮，打开维度成员选择窗口
     */
    public void openMemberSelector(Long bizModelId) {
        // The dimension comes from the first selected row; without one, nothing opens.
        String dimNumber = getCurrentDimNumber();
        if (StringUtils.isEmpty(dimNumber)) {
            return;
        }
        if (bizModelId == null || bizModelId == 0L) {
            view.showTipNotification(ResManager.loadKDString("请先选择业务模型。", "RollRangeHelper_1", "epm-eb-formplugin"));
            return;
        }
        // 获取已有选中成员
        List<VersionCopyConditionDto> conditionDtos = getCachedConditions();
        // Maps member id to range index, parsed from the stored range string, so the selector
        // opens with the earlier picks and their ranges already selected.
        Map<Long, Integer> selectIds = new HashMap<>(16);
        Long viewId = 0L;
        if (CollectionUtils.isNotEmpty(conditionDtos)) {
            Optional<VersionCopyConditionDto> first = conditionDtos.stream()
                    .filter(x -> dimNumber.equals(x.getDimNumber()) && CopyConditionTypeEnum.NORMAL.getCode().equals(x.getType()))
                    .findFirst();
            if (first.isPresent()) {
                VersionCopyConditionDto dto = first.get();
                // 0 stands for no view when the stored condition has none.
                viewId = dto.getViewId() != null ? dto.getViewId() : 0L;
                List<MemberCondition> conditions = dto.getConditions();
                if (CollectionUtils.isNotEmpty(conditions)) {
                    for (MemberCondition mc : conditions) {
                        selectIds.put(IDUtils.toLong(mc.getId()), Integer.parseInt(mc.getRange()));
                    }
                }
            }
        }
        MemberF7Parameter f7Param = NewF7Utils.multipleF8(modelId,
                NewF7Utils.getDimension(modelId, dimNumber),
                ListSelectedRow.class.getName());
        // The business model record is loaded by id, and its id is passed to the selector only if
        // the record exists.
        DynamicObject bizModelDyn = BusinessDataServiceHelper
                .loadSingle(bizModelId, "eb_businessmodel");
        if (bizModelDyn != null) {
            f7Param.setBusModelId(bizModelDyn.getLong("id"));
        }
        f7Param.setSelectIds(selectIds);
        f7Param.setCanSelectRoot(false);
        f7Param.setReturnAllData(true);
        f7Param.setMustSelected(true);
        f7Param.setCanSelectBudgetPeriodRoot(false);
        f7Param.setVerifyPermission(true);
        f7Param.setEnableView(true);
        f7Param.setViewId(viewId);
        // With CUSTOMIZE, the selector offers only the range options listed below.
        f7Param.setRangeType(F7RangeTypeEnum.CUSTOMIZE);
        f7Param.setCusRange(Arrays.asList(
                RangeEnum.ONLY.getIndStr(),
                RangeEnum.DIRECTSUB_EXCLUDE.getIndStr(),
                RangeEnum.DIRECTSUB_DETAIL_EXCLUDE.getIndStr(),
                RangeEnum.DIRECTSUB_NODETAIL_EXCLUDE.getIndStr(),
                RangeEnum.DIRECTSUB_NODETAIL.getIndStr(),
                RangeEnum.DIRECTSUB.getIndStr(),
                RangeEnum.ALL_EXCLUDE.getIndStr(),
                RangeEnum.ALL.getIndStr(),
                RangeEnum.ALL_DETAIL.getIndStr(),
                RangeEnum.ALL_DETAIL_INCLUDE.getIndStr(),
                RangeEnum.ALL_NOTDETAIL.getIndStr()
        ));
        // For ChangeType, members whose long number begins with the EBChanges branch are hidden.
        if (SysDimensionEnum.ChangeType.getNumber().equals(dimNumber)) {
            f7Param.addCustomCommFilter(new QFilter("longnumber", "not like", "ChangeType!EBChanges%"));
        }
        // AuditTrail opens the F7 variant and shows disabled members; every other dimension opens
        // the F8. Both use the MEMBER callback key, so the plugin can route either result to
        // onMemberCallBack.
        if (SysDimensionEnum.AuditTrail.getNumber().equals(dimNumber)) {
            f7Param.setShowNotEnable(true);
            f7Param.setHideDecompose(false);
            NewF7Utils.openF7(view, f7Param, new CloseCallBack(plugin, MEMBER));
        } else {
            NewF7Utils.openF8(view, f7Param, new CloseCallBack(plugin, MEMBER));
        }
    }

    /**
     * F8成员选择后回调，记录选择的成员条件
     *
     * @param result F8选择成员返回的数据
     */
    public void onMemberCallBack(ListSelectedRowCollection result) {
        String dimNumber = getCurrentDimNumber();
        if (StringUtils.isEmpty(dimNumber)) {
            return;
        }
        // Writes go to the first selected row; with no selection the result is dropped.
        int currentIndex = getCurrentIndex();
        if (currentIndex < 0) {
            return;
        }
        List<VersionCopyConditionDto> conditionDtos = getCachedConditions();
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        // An empty result means the user cleared the selection. The dimension's NORMAL condition
        // is removed, and both cells of the row are emptied.
        if (CollectionUtils.isEmpty(result)) {
            // 清空选择
            if (CollectionUtils.isNotEmpty(conditionDtos)) {
                conditionDtos.removeIf(x -> dimNumber.equals(x.getDimNumber())
                        && CopyConditionTypeEnum.NORMAL.getCode().equals(x.getType()));
                cacheConditions(conditionDtos);
            }
            model.setValue(MEMBER, null, currentIndex);
            model.setValue(DIMVIEW, null, currentIndex);
            return;
        }
        // The dimension's existing NORMAL condition is reused and overwritten. If there is none,
        // one is created while the first returned row is handled.
        VersionCopyConditionDto history = null;
        if (CollectionUtils.isNotEmpty(conditionDtos)) {
            Optional<VersionCopyConditionDto> first = conditionDtos.stream()
                    .filter(x -> dimNumber.equals(x.getDimNumber()) && CopyConditionTypeEnum.NORMAL.getCode().equals(x.getType()))
                    .findFirst();
            if (first.isPresent()) {
                history = first.get();
            }
        }
        StringBuilder displayText = new StringBuilder();
        Long viewId = 0L;
        List<MemberCondition> conditions = new ArrayList<>(result.size());
        for (ListSelectedRow row : result) {
            Map<String, Object> dataMap = row.getDataMap();
            // Builds the cell text as name plus range name, skipping ONLY. Rows A (ONLY) and B
            // (ALL) give "A;B" followed by the ALL name and ";", and the trailing ";" is cut off
            // later.
            RangeEnum scope = RangeEnum.getRangeByVal((String) dataMap.get("scope"));
            displayText.append(dataMap.get("name"));
            if (scope != null && RangeEnum.ONLY != scope) {
                displayText.append(scope.getName());
            }
            displayText.append(";");
            // Overwritten for each row, so the view id of the last returned row is the one stored.
            viewId = IDUtils.toLong(dataMap.get("viewid"));
            if (history == null) {
                history = new VersionCopyConditionDto();
                // A new condition takes its dimension number from the returned row data, and its
                // dimension id from the model cache when that dimension is found.
                history.setDimNumber((String) dataMap.get("dimNumber"));
                Dimension dimension = modelCache.getDimension(history.getDimNumber());
                if (dimension != null) {
                    history.setDimId(dimension.getId());
                }
                history.setType(CopyConditionTypeEnum.NORMAL.getCode());
                conditionDtos.add(history);
            }
            // The scope string is kept as the range. openMemberSelector and expandConditions later
            // parse it as an integer index.
            conditions.add(new MemberCondition(IDUtils.toLong(dataMap.get("memberid")),
                    String.valueOf(dataMap.get("number")),
                    String.valueOf(dataMap.get("name")),
                    null,
                    (String) dataMap.get("scope")));
        }
        // history is non-null here because the result had at least one row.
        history.setViewId(viewId);
        history.setConditions(conditions);
        // Written back so that the next handler, which deserializes again, sees the change.
        cacheConditions(conditionDtos);
        String text = displayText.toString();
        if (text.endsWith(";")) {
            text = text.substring(0, text.length() - 1);
        }
        model.setValue(MEMBER, text, currentIndex);
        model.setValue(DIMVIEW, viewId, currentIndex);
    }

    /**
     * 维度切换时的处理，清除旧维度的缓存范围
     */
    public void onDimChanged(PropertyChangedArgs e) {
        // Only the first change in the set is handled.
        ChangeData changeData = e.getChangeSet()[0];
        DynamicObject newValue = (DynamicObject) changeData.getNewValue();
        DynamicObject oldValue = (DynamicObject) changeData.getOldValue();
        int rowIndex = changeData.getRowIndex();
        String oldNumber = oldValue != null ? oldValue.getString("number") : null;
        String newNumber = newValue != null ? newValue.getString("number") : null;
        // Acts only when a previous dimension existed and differs from the new one. A first pick,
        // where the old value is null, leaves the cache as it is.
        if (oldNumber != null && !oldNumber.equals(newNumber)) {
            // 旧维度的缓存条件全部清除（每个维度只有一个NORMAL条件）
            List<VersionCopyConditionDto> conditionDtos = getCachedConditions();
            if (CollectionUtils.isNotEmpty(conditionDtos)) {
                conditionDtos.removeIf(x -> oldNumber.equals(x.getDimNumber())
                        && CopyConditionTypeEnum.NORMAL.getCode().equals(x.getType()));
                cacheConditions(conditionDtos);
            }
            // Member text and view belonged to the old dimension, so they are cleared on the
            // changed row.
            model.setValue(MEMBER, null, rowIndex);
            model.setValue(DIMVIEW, null, rowIndex);
        }
    }

    /**
     * 成员清空时清除对应缓存
     */
    public void onMemberChanged(PropertyChangedArgs e) {
        String dimNumber = getCurrentDimNumber();
        if (StringUtils.isEmpty(dimNumber)) {
            return;
        }
        // Only a change to an empty member text is handled; a non-empty value returns at once.
        String newValue = (String) e.getChangeSet()[0].getNewValue();
        if (StringUtils.isNotEmpty(newValue)) {
            return;
        }
        List<VersionCopyConditionDto> conditionDtos = getCachedConditions();
        if (CollectionUtils.isEmpty(conditionDtos)) {
            return;
        }
        Optional<VersionCopyConditionDto> first = conditionDtos.stream()
                .filter(x -> dimNumber.equals(x.getDimNumber()) && CopyConditionTypeEnum.NORMAL.getCode().equals(x.getType()))
                .findFirst();
        if (first.isPresent()) {
            // The condition object stays in the list with its view and conditions set to null.
            // expandConditions and buildRangeDesc skip it because its conditions are empty.
            first.get().setViewId(null);
            first.get().setConditions(null);
            cacheConditions(conditionDtos);
            model.setValue(DIMVIEW, null, getCurrentIndex());
        }
    }

    /**
     * 删除行前缓存当前维度编码
     */
    public void beforeDeleteEntry() {
        // Every selected row's dimension is recorded, and afterDeleteEntry clears cached
        // conditions for each of them.
        EntryGrid entryGrid = (EntryGrid) this.view.getControl(ENTRYENTITY);
        // Rows whose index is out of range or that have no dimension are skipped.
        int[] selectRows = entryGrid != null ? entryGrid.getSelectRows() : null;
        DynamicObjectCollection entryEntity = model.getEntryEntity(ENTRYENTITY);
        List<String> dimNumbers = new ArrayList<>();
        if (selectRows != null && entryEntity != null) {
            for (int idx : selectRows) {
                if (idx >= 0 && idx < entryEntity.size()) {
                    DynamicObject dimObj = entryEntity.get(idx).getDynamicObject(DIM);
                    if (dimObj != null && StringUtils.isNotEmpty(dimObj.getString("number"))) {
                        dimNumbers.add(dimObj.getString("number"));
                    }
                }
            }
        }
        // null is stored when there is nothing to remove, so afterDeleteEntry returns early.
        view.getPageCache().put("deleteRollDim", dimNumbers.isEmpty() ? null : SerializationUtils.toJsonString(dimNumbers));
    }

    /**
     * 删除行后清除缓存中对应维度的条件
     */
    public void afterDeleteEntry() {
        // Reads the list that beforeDeleteEntry saved.
        String deleteDim = view.getPageCache().get("deleteRollDim");
        if (StringUtils.isEmpty(deleteDim)) {
            return;
        }
        List<String> deleteDims = SerializationUtils.fromJsonStringToList(deleteDim, String.class);
        List<VersionCopyConditionDto> conditionDtos = getCachedConditions();
        if (CollectionUtils.isNotEmpty(conditionDtos)) {
            // Removes the NORMAL condition of every deleted dimension.
            conditionDtos.removeIf(x -> deleteDims.contains(x.getDimNumber())
                    && CopyConditionTypeEnum.NORMAL.getCode().equals(x.getType()));
            cacheConditions(conditionDtos);
        }
        // The key is cleared so a later delete cannot reuse stale numbers.
        view.getPageCache().remove("deleteRollDim");
    }

    /**
     * 业务模型变更后，清空所有分录和缓存，重新初始化
     */
    public void onBizModelChanged() {
        // The entry is emptied before the cache is dropped and the default Account row is added,
        // so that the new row lands at index 0.
        model.deleteEntryData(ENTRYENTITY);
        cacheConditions(null);
        initDefaultEntry();
    }

    // ========================== 公共工具方法 ==========================

    /**
     * 获取自定义维度范围
     *
     * @return key: 维度编码, value: 展开后的成员编码集合
     */
    public Map<String, Set<String>> getCustomDimRange() {
        // No cached conditions yields an empty map, not null.
        List<VersionCopyConditionDto> conditionDtos = getCachedConditions();
        if (CollectionUtils.isEmpty(conditionDtos)) {
            return Collections.emptyMap();
        }
        return expandConditions(modelId, conditionDtos);
    }

    /**
     * 获取用户原始选择的滚动范围条件（未展开）
     *
     * @return 缓存中的条件列表
     */
    public List<VersionCopyConditionDto> getRawConditions() {
        // The list is deserialized afresh on each call, so editing it does not change the page
        // cache.
        return getCachedConditions();
    }

    /**
     * 将滚动范围条件展开为各维度可用成员集合
     *
     * @param modelId       模型ID
     * @param conditionDtos 滚动范围条件列表
     * @return key: 维度编码, value: 展开后的成员编码集合
     */
    public static Map<String, Set<String>> expandConditions(Long modelId, List<VersionCopyConditionDto> conditionDtos) {
        // Null or empty input returns an immutable empty map.
        if (CollectionUtils.isEmpty(conditionDtos)) {
            return Collections.emptyMap();
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Map<String, Set<String>> result = new LinkedHashMap<>();
        for (VersionCopyConditionDto dto : conditionDtos) {
            // Only NORMAL conditions with at least one member are expanded.
            if (!CopyConditionTypeEnum.NORMAL.getCode().equals(dto.getType())) {
                continue;
            }
            List<MemberCondition> conditions = dto.getConditions();
            if (CollectionUtils.isEmpty(conditions)) {
                continue;
            }
            Set<String> expanded = new LinkedHashSet<>();
            Long viewId = dto.getViewId();
            for (MemberCondition mc : conditions) {
                if (StringUtils.isEmpty(mc.getNumber())) {
                    continue;
                }
                // A range that cannot be parsed falls back to ONLY, so the member alone is taken.
                int rangeIdx;
                try {
                    rangeIdx = Integer.parseInt(mc.getRange());
                } catch (Exception ex) {
                    rangeIdx = RangeEnum.ONLY.getIndex();
                }
                // Resolves the member number under the chosen view and range into its member list.
                // For example, member X with an ALL range would return X's members as given by the
                // model cache, and their numbers are added in order without duplicates.
                List<Member> members = modelCache.getMember(dto.getDimNumber(), viewId, mc.getNumber(), rangeIdx);
                if (members != null) {
                    for (Member m : members) {
                        expanded.add(m.getNumber());
                    }
                }
            }
            // A dimension whose conditions resolve to no members is left out of the map.
            if (!expanded.isEmpty()) {
                result.put(dto.getDimNumber(), expanded);
            }
        }
        return result;
    }

    /**
     * 将滚动范围条件描述为可读文本
     *
     * @param modelId       模型ID
     * @param conditionDtos 滚动范围条件列表
     * @return 可读描述字符串
     */
    public static String buildRangeDesc(Long modelId, List<VersionCopyConditionDto> conditionDtos) {
        // Empty input gives the localized text for all.
        if (CollectionUtils.isEmpty(conditionDtos)) {
            return ResManager.loadKDString("全部", "RollRangeHelper_3", "epm-eb-formplugin");
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        StringBuilder sb = new StringBuilder();
        for (VersionCopyConditionDto dto : conditionDtos) {
            if (!CopyConditionTypeEnum.NORMAL.getCode().equals(dto.getType())) {
                continue;
            }
            List<MemberCondition> conditions = dto.getConditions();
            if (CollectionUtils.isEmpty(conditions)) {
                continue;
            }
            // Falls back to the dimension number when the model cache does not know it.
            Dimension dim = modelCache.getDimension(dto.getDimNumber());
            String dimName = dim != null ? dim.getName() : dto.getDimNumber();
            StringBuilder memberPart = new StringBuilder();
            for (MemberCondition mc : conditions) {
                if (memberPart.length() > 0) {
                    memberPart.append(",");
                }
                memberPart.append(mc.getName());
                try {
                    // A range lookup that fails is ignored, and the name is written without a
                    // range label.
                    RangeEnum scope = RangeEnum.getRangeByVal(mc.getRange());
                    if (scope != null && scope != RangeEnum.ONLY) {
                        memberPart.append("(").append(scope.getName()).append(")");
                    }
                } catch (Exception ignored) {
                }
            }
            String members = memberPart.toString();
            if (sb.length() > 0) {
                sb.append("; ");
            }
            // The result reads like "Account:A,B(range); Entity:C", with the dimension name and
            // members separated by a colon.
            sb.append(dimName).append(":").append(members);
        }
        // If every condition was skipped, the localized all text is returned as well.
        return sb.length() > 0 ? sb.toString() : ResManager.loadKDString("全部", "RollRangeHelper_3", "epm-eb-formplugin");
    }

    // ========================== 内部方法 ==========================

    private String getCurrentDimNumber() {
        // Returns null when no row is selected, when the selected index lies beyond the entry, or
        // when the row has no dimension.
        int currentIndex = getCurrentIndex();
        if (currentIndex < 0) {
            return null;
        }
        DynamicObjectCollection entryEntity = model.getEntryEntity(ENTRYENTITY);
        if (entryEntity != null && entryEntity.size() > currentIndex) {
            DynamicObject dimObj = entryEntity.get(currentIndex).getDynamicObject(DIM);
            if (dimObj != null) {
                return dimObj.getString("number");
            }
        }
        return null;
    }

    /**
     * Only the first selected grid row counts. -1 means no control or no selection, and callers
     * treat that as nothing to do.
     */
    private int getCurrentIndex() {
        EntryGrid entryGrid = (EntryGrid) this.view.getControl(ENTRYENTITY);
        if (entryGrid != null) {
            int[] selectRows = entryGrid.getSelectRows();
            if (selectRows != null && selectRows.length > 0) {
                return selectRows[0];
            }
        }
        return -1;
    }

    /**
     * Null or empty input removes the key instead of storing an empty array, so readers get a new
     * empty list.
     */
    private void cacheConditions(List<VersionCopyConditionDto> conditionDtos) {
        if (CollectionUtils.isEmpty(conditionDtos)) {
            this.view.getPageCache().remove(CACHE_ROLL_RANGE);
            return;
        }
        this.view.getPageCache().put(CACHE_ROLL_RANGE, SerializationUtils.toJsonString(conditionDtos));
    }

    /**
     * Missing or unparseable JSON yields a new empty mutable list, so callers can add to it
     * directly. A parse error is logged, not thrown.
     */
    private List<VersionCopyConditionDto> getCachedConditions() {
        String json = this.view.getPageCache().get(CACHE_ROLL_RANGE);
        if (StringUtils.isNotEmpty(json)) {
            try {
                return SerializationUtils.fromJsonStringToList(json, VersionCopyConditionDto.class);
            } catch (Exception e) {
                log.error("RollRangeHelper#getCachedConditions parse error", e);
            }
        }
        return new ArrayList<>(16);
    }

    /**
     * 校验滚动范围：每个维度行必须有对应的成员选择
     * @return 返回错误信息，null表示校验通过
     */
    public String validate() {
        // An empty entry passes. Rows without a dimension are skipped.
        DynamicObjectCollection entryEntity = model.getEntryEntity(ENTRYENTITY);
        if (entryEntity == null || entryEntity.isEmpty()) {
            return null;
        }
        for (DynamicObject row : entryEntity) {
            DynamicObject dimObj = row.getDynamicObject(DIM);
            if (dimObj == null || StringUtils.isEmpty(dimObj.getString("number"))) {
                continue;
            }
            String memberText = row.getString(MEMBER);
            // The first row with a dimension but no member text fails, and the returned message
            // names that dimension.
            if (StringUtils.isEmpty(memberText)) {
                String dimName = dimObj.getString("name");
                return ResManager.loadResFormat("维度[%1]未选择成员，请选择后再执行。", "RollRangeHelper_4", "epm-eb-formplugin", dimName);
            }
        }
        return null;
    }
}
