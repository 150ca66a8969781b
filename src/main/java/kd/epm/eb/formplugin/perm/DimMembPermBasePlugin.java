/*
 * Base form plugin for editing one user's member permissions. The model, user and dimension form
 * the condition, and each change goes through dealConditionChange. That method asks before unsaved
 * edits are discarded, then either applies the change or writes the old value back. The
 * noNeedResponseChange flag stops propertyChanged from reacting while the code itself sets
 * condition fields. Between requests, the page cache holds the last model, user, dimension and
 * business model, plus the recordChanged and delRows state. loadRecord reads rows from the
 * single-dimension or group entity, picker callbacks edit them, and save runs the checkers, lets
 * subclasses add rows, and then replaces the stored set.
 */
package kd.epm.eb.formplugin.perm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.permission.MembPermRecordUtil;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.permission.enums.PermConditionType;
import kd.epm.eb.common.permission.pojo.DimMembPermDetailRecord;
import kd.epm.eb.common.permission.pojo.DimMembPermRecord;
import kd.epm.eb.common.permission.pojo.PermSaveArgs;
import kd.epm.eb.common.permission.pojo.UserInfoOnPage;
import kd.epm.eb.common.permission.policyUtils.IMembPermSaveCheck;
import kd.epm.eb.common.pojo.BasedataPojo;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.model.utils.UserSelectUtil;

/**
 * 维度成员权限页面：选体系（预算管理体系还要选业务模型）、被授权用户与维度（或维度组合）后，
 * 表格 memberentry 一行为一个成员组合（第 i 个维度的列为 memberid{i}、viewid{i}、membername{i}、viewname{i}、ismember{i}、range{i}），
 * 勾选各权限类型（列为类型的 boxKey）。单维度的权限存于 eb_dimmembperm，维度组合的存于 eb_dimgroupperm。
 * 条件改变时若有未保存的修改先询问，放弃修改才切换，否则退回原条件。
 */
public abstract class DimMembPermBasePlugin extends AbstractFormPlugin {

    protected static final String ENTRY = "memberentry";
    private static final String ENTITY_PERM = "eb_dimmembperm";
    private static final String ENTITY_GROUP_PERM = "eb_dimgroupperm";
    /**
     * These are the callback id prefixes. The condition prefix is followed by a PermConditionType
     * name and the member prefix by the column index, an underscore and the row index.
     * confirmCallBack and closedCallBack parse these suffixes back.
     */
    private static final String CONDITION_CALLBACK = "permcondition_";
    private static final String MEMBER_CALLBACK = "permmember_";
    private static final String ADD_MEMBER_CALLBACK = "permaddmember";

    /**
     * This flag is true while the plugin itself writes a condition field, so propertyChanged skips
     * the change handling. Each place that sets it to true sets it back to false right after the
     * write.
     */
    private boolean noNeedResponseChange;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("toolbarap");
        addF7SelectListener(this, "model");
        addF7SelectListener(this, "user");
        // One listener is added for every possible dimension column, membername0 to membername2 by
        // default, whether or not the column is currently shown.
        for (int seq = 0; seq < getMaxDimCount(); seq++) {
            addF7SelectListener(this, "membername" + seq);
        }
    }

    protected void addF7SelectListener(BeforeF7SelectListener listener, String key) {
        BasedataEdit edit = getControl(key);
        // A key with no control on the form is skipped.
        if (edit != null) {
            edit.addBeforeF7SelectListener(listener);
        }
    }

    /** 表格中可放的维度列数 */
    protected int getMaxDimCount() {
        return 3;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // A model passed in the open parameters takes priority; otherwise the user's last
        // selection is looked up.
        Long modelId = IDUtils.toLong(getView().getFormShowParameter().getCustomParam(MODEL));
        if (IDUtils.isEmptyLong(modelId)) {
            modelId = UserSelectUtil.getModelIdAfterCreateNewData(getView(), MODEL, true);
        }
        if (IDUtils.isNotEmptyLong(modelId)) {
            // The model is set with change handling off, and dealModelChange then runs directly,
            // so a freshly created page never shows the unsaved-change prompt.
            setNoNeedResponseChange(true);
            getModel().setValue(MODEL, modelId);
            setNoNeedResponseChange(false);
            dealModelChange();
        }
        update4NewEb();
    }

    protected void update4NewEb() {
        if (isNewEbForm()) {
            getView().setVisible(false, MODEL);
        }
    }

    /** 新预算应用中业务模型取体系的第一个；fireChange 时按业务模型改变处理 */
    protected void setBgDefaultBCR(String key, boolean fireChange) {
        DynamicObject bizModel = NewEbAppUtil.getDefaultObj("eb_businessmodel", getModelId());
        // Nothing happens when the model has no default business model.
        if (bizModel == null) {
            return;
        }
        // When fireChange is false, propertyChanged ignores this one write; when it is true, the
        // usual condition handling runs.
        setNoNeedResponseChange(!fireChange);
        getModel().setValue(key, bizModel.getLong("id"));
        setNoNeedResponseChange(false);
    }

    // ---------------------------------------------------------------- 条件

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if (!noNeedResponseChange) {
            dealPropChanged(e);
        }
    }

    public void dealPropChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Only the model, user and dimension fields are routed. Changes to any other property do
        // nothing here.
        for (PermConditionType type : new PermConditionType[]{PermConditionType.MODEL, PermConditionType.USER, PermConditionType.DIMENSION}) {
            if (type.getKey().equals(name)) {
                dealConditionChange(type);
            }
        }
    }

    /** 有未保存的修改时询问是否放弃 */
    protected void dealConditionChange(PermConditionType conditionType) {
        if (isRecordChanged()) {
            // The new value is already in the model at this point. The answer, handled in
            // confirmCallBack, decides whether it stays or is rolled back; the callback id carries
            // the type, for example permcondition_USER.
            getView().showConfirm(ResManager.loadKDString("权限有修改未保存，是否放弃修改？", "DimMembPermBasePlugin_0", "epm-eb-formplugin"),
                    MessageBoxOptions.YesNo, new ConfirmCallBackListener(CONDITION_CALLBACK + conditionType.name(), this));
            return;
        }
        handleConditionChanged(conditionType);
    }

    protected void handleConditionChanged(PermConditionType conditionType) {
        // Edits are treated as discarded before the new condition loads, so it starts unchanged.
        markRecordChanged(false);
        callConditionHandle(conditionType);
    }

    protected void callConditionHandle(PermConditionType conditionType) {
        switch (conditionType) {
            case MODEL:
                dealModelChange();
                break;
            case USER:
                // The user id is cached so that a later rollback can restore it.
                cacheCondition(PermConditionType.USER, getValue(PermConditionType.USER.getKey(), "id"));
                loadRecord();
                break;
            case DIMENSION:
                dealDimensionChange();
                break;
            default:
                break;
        }
    }

    /** 退回原条件（不再触发改变处理） */
    protected void rollbackCondition(PermConditionType conditionType) {
        // The previous value is written back from the page cache with change handling off, so the
        // rollback itself does not trigger another prompt.
        setNoNeedResponseChange(true);
        switch (conditionType) {
            case MODEL:
                getModel().setValue(MODEL, getLastModelId());
                break;
            case USER:
                getModel().setValue(PermConditionType.USER.getKey(), IDUtils.toLong(getPageCache().get(PermConditionType.USER.name())));
                break;
            case DIMENSION:
                getModel().setValue(PermConditionType.DIMENSION.getKey(), getLastDimNum());
                break;
            default:
                break;
        }
        setNoNeedResponseChange(false);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        boolean yes = messageBoxClosedEvent.getResult() == MessageBoxResult.Yes;
        if (callBackId.startsWith(CONDITION_CALLBACK)) {
            // The suffix after the prefix is the enum name; for example, permcondition_DIMENSION
            // gives DIMENSION.
            PermConditionType type = PermConditionType.valueOf(callBackId.substring(CONDITION_CALLBACK.length()));
            if (yes) {
                handleConditionChanged(type);
            } else {
                rollbackCondition(type);
            }
        } else if (yes) {
            dealCallBackAfterCheck(callBackId);
        }
    }

    /** 保存检查的询问得到确认后 */
    protected void dealCallBackAfterCheck(String actionKey) {
    }

    protected void dealModelChange() {
        // The model is cached first so that a later rollback of a model change has a value to
        // return to.
        getPageCache().put(MODEL, String.valueOf(getModelId()));
        // The rows and the dimension list belong to the old model. Both are reset, and the reset
        // also clears the chosen dimension and its cached value.
        cleanMembEntry();
        updateDimList(true);
        if (IDUtils.isNotEmptyLong(getModelId())) {
            UserSelectUtil.saveUserSelectWhenModelChange(getView(), getModelId());
        }
    }

    protected void dealDimensionChange() {
        // For a dimension group, the value holds several dimension numbers joined by commas.
        String dimNum = (String) getModel().getValue(PermConditionType.DIMENSION.getKey());
        cacheCondition(PermConditionType.DIMENSION, dimNum);
        EntryGrid grid = getControl(ENTRY);
        List<String> dimNums = getCurrentDimNums();
        // Columns beyond the chosen dimensions are hidden; for example, a two-dimension group
        // shows membername0 and membername1 and hides membername2.
        for (int seq = 0; seq < getMaxDimCount(); seq++) {
            Dimension dimension = seq < dimNums.size() ? getIModelCacheHelper().getDimension(dimNums.get(seq)) : null;
            getView().setVisible(dimension != null, "membername" + seq, "viewname" + seq);
            if (dimension != null) {
                grid.setColumnProperty("membername" + seq, "header", new LocaleString(dimension.getName()));
                dealDimCol(grid, dimension, seq);
            }
        }
        // The rows load after the headers are set. The table stays empty if the condition is still
        // incomplete.
        loadRecord();
    }

    protected void dealDimCol(EntryGrid entryGrid, Dimension dimension, int dimSeq) {
    }

    /** 维度下拉：可设权限的维度与维度组合；reset 时清空所选维度 */
    protected Set<String> updateDimList(boolean reset) {
        // Numbers are returned in list order, so callers can check whether a dimension is still
        // offered.
        Set<String> numbers = new LinkedHashSet<>(16);
        List<ComboItem> items = new ArrayList<>(16);
        if (IDUtils.isNotEmptyLong(getModelId())) {
            for (BasedataPojo dim : getDimListToShow()) {
                numbers.add(dim.getNumber());
                items.add(new ComboItem(new LocaleString(dim.getName()), dim.getNumber()));
            }
        }
        ComboEdit combo = getControl(PermConditionType.DIMENSION.getKey());
        combo.setComboItems(items);
        // A reset clears the dimension without triggering change handling, drops its cached value
        // and empties the rows, because the old rows refer to the previous list.
        if (reset) {
            setNoNeedResponseChange(true);
            getModel().setValue(PermConditionType.DIMENSION.getKey(), null);
            setNoNeedResponseChange(false);
            getPageCache().remove(PermConditionType.DIMENSION.name());
            cleanMembEntry();
        }
        return numbers;
    }

    protected List<BasedataPojo> getDimListToShow() {
        List<BasedataPojo> dims = new ArrayList<>(16);
        // By default every dimension in the model cache is offered; subclasses can narrow the
        // list.
        for (Dimension dimension : getIModelCacheHelper().getDimensionList()) {
            dims.add(new BasedataPojo(dimension.getId(), dimension.getName(), dimension.getNumber()));
        }
        return dims;
    }

    protected void selectDim(String dimNum) {
        // Sets the dimension without going through the confirm path, then runs the dimension
        // handling directly.
        setNoNeedResponseChange(true);
        getModel().setValue(PermConditionType.DIMENSION.getKey(), dimNum);
        setNoNeedResponseChange(false);
        dealDimensionChange();
    }

    protected boolean selectedAllCondition() {
        // All three conditions are required: a non-empty model id, a selected user with an id, and
        // at least one dimension number.
        return IDUtils.isNotEmptyLong(getModelId()) && notEmpty(getValue(PermConditionType.USER.getKey(), "id"))
                && !getCurrentDimNums().isEmpty();
    }

    protected boolean checkModel() {
        if (IDUtils.isEmptyLong(getModelId())) {
            getView().showTipNotification(ResManager.loadKDString("请先选择体系", "DimMembPermBasePlugin_18", "epm-eb-formplugin"));
            return false;
        }
        return true;
    }

    /** 预算管理体系的权限按业务模型设置 */
    protected boolean needCheckBCR() {
        // When this is true, reads and saves use getBizCtrlRangeId; otherwise the business model
        // id is always 0.
        return currentModelIsBGMD();
    }

    protected boolean currentModelIsBGMD() {
        return CommonUtils.isBgmdModel(getModelId());
    }

    protected Long getBizCtrlRangeId() {
        // 0 stands for no business model here; subclasses that use business models override this.
        return 0L;
    }

    // ---------------------------------------------------------------- 记录

    /** 按当前条件读出并显示权限记录 */
    protected void loadRecord() {
        // The table is emptied first, so an incomplete condition shows an empty table rather than
        // stale rows.
        cleanMembEntry();
        if (!selectedAllCondition()) {
            return;
        }
        DynamicObject user = (DynamicObject) getModel().getValue(PermConditionType.USER.getKey());
        UserInfoOnPage userInfo = new UserInfoOnPage(user.getLong("id"));
        DimMembPermRecord record = getPermRecord(userInfo);
        // Subclasses may remove rows from the record before they are shown.
        filterMembPermRecord(record, userInfo);
        int dimSize = record.getDimNums().size();
        // Each record entry becomes one table row. A group row holds one detail per dimension, in
        // the order of the dimension numbers.
        for (DimMembPermDetailRecord[] details : record.getAllDetailRecords().values()) {
            int index = getModel().createNewEntryRow(ENTRY);
            DynamicObject row = getModel().getEntryRowEntity(ENTRY, index);
            for (int seq = 0; seq < details.length; seq++) {
                fillMemberCell(row, seq, record.getDimNums().get(seq), details[seq].isMember(), details[seq].getMemberId(),
                        details[seq].getViewId(), details[seq].getRange());
            }
            for (DimMembPermType type : getPermTypeList()) {
                // The permission boxes come from the first detail only. For loaded groups, every
                // detail has the same flags because all were read from one stored row.
                row.set(type.getBoxKey(), details[0].getPerms().contains(type));
            }
            onFillBackMemberRow(row, checkRowHasRealMember(row, dimSize), true);
        }
        getView().updateView(ENTRY);
        // Freshly loaded rows count as unchanged.
        markRecordChanged(false);
    }

    private void fillMemberCell(DynamicObject row, int seq, String dimNum, boolean isMember, Long memberId, Long viewId, String range) {
        row.set("memberid" + seq, memberId);
        row.set("viewid" + seq, viewId);
        row.set("ismember" + seq, isMember);
        row.set("range" + seq, range);
        // Only real members get a name from the model cache, and an empty view id is passed as
        // null. Property values, and members the cache cannot find, show their id as text.
        Member member = isMember ? getIModelCacheHelper().getMember(dimNum, IDUtils.isEmptyLong(viewId) ? null : viewId, memberId) : null;
        row.set("membername" + seq, member == null ? String.valueOf(memberId) : member.getName());
    }

    /** 用户在当前体系、业务模型下对当前维度（组合）的权限记录 */
    protected DimMembPermRecord getPermRecord(UserInfoOnPage userInfo) {
        List<String> dimNums = getCurrentDimNums();
        // Without business models, the records are stored under business model 0.
        Long bizModelId = needCheckBCR() ? getBizCtrlRangeId() : 0L;
        DimMembPermRecord record = new DimMembPermRecord(getModelId(), bizModelId, userInfo.getUserId(), dimNums);
        QFilter filter = new QFilter(MODEL, "=", getModelId()).and(new QFilter("bizmodel", "=", bizModelId))
                .and(new QFilter("user", "=", userInfo.getUserId()));
        String fields = "seq,read,write,manager,give,datapermextends";
        // Rows are read ordered by seq and renumbered 0, 1, 2 and so on, so gaps in the stored seq
        // values disappear.
        int seq = 0;
        if (dimNums.size() == 1) {
            // With a single dimension, rows come from the per-dimension entity filtered by the
            // dimension id.
            filter.and(new QFilter("dimension", "=", getIModelCacheHelper().getDimension(dimNums.get(0)).getId()));
            for (DynamicObject row : QueryServiceHelper.query(ENTITY_PERM, "member,view,ismember,range," + fields, filter.toArray(), "seq")) {
                // Any stored ismember value other than "0" counts as a real member.
                DimMembPermDetailRecord detail = new DimMembPermDetailRecord(!"0".equals(row.getString("ismember")), row.getLong("member"),
                        row.getLong("view"), row.getString("range"), seq);
                readPerms(row, detail);
                record.getAllDetailRecords().put(seq++, new DimMembPermDetailRecord[]{detail});
            }
        } else {
            // A group is matched by its dimension numbers joined with commas, so the same
            // dimensions in a different order form a different group.
            filter.and(new QFilter("dims", "=", String.join(",", dimNums)));
            for (DynamicObject row : QueryServiceHelper.query(ENTITY_GROUP_PERM, "members,views," + fields, filter.toArray(), "seq")) {
                // members and views are JSON maps from dimension number to id. When views is
                // absent, an empty map is used for the lookups.
                Map<String, Object> members = SerializationUtils.fromJsonString(row.getString("members"), Map.class);
                Map<String, Object> views = row.getString("views") == null ? new HashMap<>(0) : SerializationUtils.fromJsonString(row.getString("views"), Map.class);
                DimMembPermDetailRecord[] details = new DimMembPermDetailRecord[dimNums.size()];
                for (int i = 0; i < details.length; i++) {
                    // Group details are always marked as members and never have a range.
                    details[i] = new DimMembPermDetailRecord(true, IDUtils.toLong(members.get(dimNums.get(i))),
                            IDUtils.toLong(views.get(dimNums.get(i))), null, seq);
                    readPerms(row, details[i]);
                }
                record.getAllDetailRecords().put(seq++, details);
            }
        }
        return record;
    }

    private void readPerms(DynamicObject row, DimMembPermDetailRecord detail) {
        for (DimMembPermType type : DimMembPermType.values()) {
            if (row.getBoolean(type.getNumber())) {
                detail.getPerms().add(type);
            }
        }
    }

    /** 显示前筛去当前用户不可见的行 */
    protected void filterMembPermRecord(DimMembPermRecord permRecord, UserInfoOnPage userInfo) {
    }

    /** 保存前补入原记录中不应丢失的行 */
    protected void fillOldRecord(PermSaveArgs args, DimMembPermRecord toSavePermRecrod, UserInfoOnPage currentUserInfo) {
    }

    protected void onFillBackMemberRow(DynamicObject newRow, boolean hasRealMember, boolean isInit) {
    }

    /** 行中有真实成员（不只是属性值） */
    protected boolean checkRowHasRealMember(DynamicObject rowObj, int dimSize) {
        // Only the first dimSize columns are checked; for example, a one-dimension row holding a
        // property value returns false.
        for (int seq = 0; seq < dimSize; seq++) {
            if (rowObj.getBoolean("ismember" + seq) && IDUtils.isNotEmptyLong(rowObj.getLong("memberid" + seq))) {
                return true;
            }
        }
        return false;
    }

    protected List<IMembPermSaveCheck> getChecktorList() {
        return new ArrayList<>(4);
    }

    /** 检查通过后按表格保存；当前维度（组合）下被授权用户原有的记录被替换 */
    protected void save() {
        if (!selectedAllCondition()) {
            getView().showTipNotification(ResManager.loadKDString("请选择体系、用户和维度。", "DimMembPermBasePlugin_1", "epm-eb-formplugin"));
            return;
        }
        Long bizModelId = needCheckBCR() ? getBizCtrlRangeId() : 0L;
        PermSaveArgs args = new PermSaveArgs(getUserId(), getModelId());
        DynamicObject user = (DynamicObject) getModel().getValue(PermConditionType.USER.getKey());
        UserInfoOnPage userInfo = new UserInfoOnPage(user.getLong("id"));
        List<String> dimNums = getCurrentDimNums();
        DimMembPermRecord record = new DimMembPermRecord(getModelId(), bizModelId, userInfo.getUserId(), dimNums);
        int rowCount = getModel().getEntryRowCount(ENTRY);
        // The row index becomes the saved seq, so the table order is what gets stored.
        for (int index = 0; index < rowCount; index++) {
            DynamicObject row = getModel().getEntryRowEntity(ENTRY, index);
            DimMembPermDetailRecord[] details = new DimMembPermDetailRecord[dimNums.size()];
            for (int seq = 0; seq < details.length; seq++) {
                // An empty member in any column stops the save and reports the row number counted
                // from 1, before any checker runs.
                if (IDUtils.isEmptyLong(row.getLong("memberid" + seq))) {
                    getView().showTipNotification(ResManager.loadResFormat("第%1行未选择成员。", "DimMembPermBasePlugin_2", "epm-eb-formplugin", index + 1));
                    return;
                }
                details[seq] = new DimMembPermDetailRecord(row.getBoolean("ismember" + seq), row.getLong("memberid" + seq),
                        row.getLong("viewid" + seq), row.getString("range" + seq), index);
                // Every detail of a row gets the same permission set, because savePermRecord reads
                // only the first detail.
                for (DimMembPermType type : getPermTypeList()) {
                    if (row.getBoolean(type.getBoxKey())) {
                        details[seq].getPerms().add(type);
                    }
                }
            }
            record.getAllDetailRecords().put(index, details);
        }
        // Checkers run in list order, and the first one that returns false stops the save before
        // anything is written.
        for (IMembPermSaveCheck checker : getChecktorList()) {
            if (!checker.check(getView(), this, args, record)) {
                return;
            }
        }
        // Subclasses may add rows here that must survive the replacement of the stored set.
        fillOldRecord(args, record, userInfo);
        savePermRecord(record);
        getOrCacheDelRows(null).clear();
        // Deleted-row tracking only lasts until the next save, so the cache entry is dropped.
        getPageCache().remove("delRows");
        markRecordChanged(false);
        getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "DimMembPermBasePlugin_3", "epm-eb-formplugin"));
    }

    private void savePermRecord(DimMembPermRecord record) {
        boolean single = record.getDimNums().size() == 1;
        QFilter filter = new QFilter(MODEL, "=", record.getModelId()).and(new QFilter("bizmodel", "=", record.getBizModelId()))
                .and(new QFilter("user", "=", record.getUserId()));
        Long dimId = single ? getIModelCacheHelper().getDimension(record.getDimNums().get(0)).getId() : null;
        filter.and(single ? new QFilter("dimension", "=", dimId) : new QFilter("dims", "=", String.join(",", record.getDimNums())));
        // Everything stored for this model, business model, user and dimension or group is deleted
        // before the new rows are saved, so rows missing from the table are removed.
        DeleteServiceHelper.delete(single ? ENTITY_PERM : ENTITY_GROUP_PERM, filter.toArray());
        List<DynamicObject> rows = new ArrayList<>(16);
        for (Map.Entry<Integer, DimMembPermDetailRecord[]> entry : record.getAllDetailRecords().entrySet()) {
            DimMembPermDetailRecord[] details = entry.getValue();
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject(single ? ENTITY_PERM : ENTITY_GROUP_PERM);
            row.set(MODEL, record.getModelId());
            row.set("bizmodel", record.getBizModelId());
            row.set("user", record.getUserId());
            row.set("seq", entry.getKey());
            if (single) {
                row.set("dimension", dimId);
                row.set("member", details[0].getMemberId());
                row.set("view", details[0].getViewId());
                // ismember is written as "1" or "0", the form that getPermRecord reads back.
                row.set("ismember", details[0].isMember() ? "1" : "0");
                row.set("range", details[0].getRange());
            } else {
                // LinkedHashMap keeps the JSON in the same order as the dimension numbers.
                Map<String, Long> members = new LinkedHashMap<>(4);
                Map<String, Long> views = new LinkedHashMap<>(4);
                for (int seq = 0; seq < details.length; seq++) {
                    members.put(record.getDimNums().get(seq), details[seq].getMemberId());
                    views.put(record.getDimNums().get(seq), details[seq].getViewId());
                }
                row.set("dims", String.join(",", record.getDimNums()));
                row.set("members", SerializationUtils.toJsonString(members));
                row.set("views", SerializationUtils.toJsonString(views));
            }
            for (DimMembPermType type : DimMembPermType.values()) {
                // Each permission type is saved as a boolean column named by its number, set to
                // true when the first detail holds that type.
                row.set(type.getNumber(), details[0].getPerms().contains(type));
            }
            rows.add(row);
        }
        // When the record is empty, nothing is saved after the delete, which leaves the user with
        // no permissions for this selection.
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
    }

    protected void markRecordChanged(boolean changed) {
        // The flag is stored as text in the page cache so it lasts across requests, and a missing
        // value reads as false.
        getPageCache().put("recordChanged", String.valueOf(changed));
    }

    private boolean isRecordChanged() {
        return Boolean.parseBoolean(getPageCache().get("recordChanged"));
    }

    protected void setNoNeedResponseChange(boolean noNeedResponseChange) {
        this.noNeedResponseChange = noNeedResponseChange;
    }

    protected void cleanMembEntry() {
        getModel().deleteEntryData(ENTRY);
        // Removing all rows also forgets which rows were deleted.
        getPageCache().remove("delRows");
    }

    /** 删除过的行（成员 id 逗号连接，各以逗号结尾）；给出时并入 */
    @SuppressWarnings("unchecked")
    protected Set<String> getOrCacheDelRows(Set<String> delRows) {
        String cache = getPageCache().get("delRows");
        // The set is kept serialized in Base64, and a missing cache entry starts an empty set. For
        // example, a two-dimension row with members 11 and 22 is keyed "11,22,".
        Set<String> rows = cache == null ? new HashSet<>(16) : (Set<String>) SerializationUtils.deSerializeFromBase64(cache);
        // With null, the cached set is only read, and nothing is written back.
        if (delRows != null) {
            rows.addAll(delRows);
            getPageCache().put("delRows", SerializationUtils.serializeToBase64((java.io.Serializable) rows));
        }
        return rows;
    }

    // ---------------------------------------------------------------- 成员

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        switch (evt.getItemKey()) {
            case "btn_save":
                save();
                break;
            case "btn_addmember":
                addMembers();
                break;
            case "btn_delrow":
                deleteRows();
                break;
            default:
                break;
        }
    }

    /** 多维度成员选择（eb_mutildimf7），返回 [{维度: 成员 id}] */
    private void addMembers() {
        if (!selectedAllCondition()) {
            getView().showTipNotification(ResManager.loadKDString("请选择体系、用户和维度。", "DimMembPermBasePlugin_1", "epm-eb-formplugin"));
            return;
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("eb_mutildimf7");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        Map<String, Object> formParams = new HashMap<>(8);
        formParams.put(MODEL, getModelId());
        formParams.put("dimnums", String.join(",", getCurrentDimNums()));
        addBatMemberFilter(formParams, getModelId(), getBizCtrlRangeId(), getCurrentDimNums());
        parameter.setCustomParams(formParams);
        parameter.setCloseCallBack(new CloseCallBack(this, ADD_MEMBER_CALLBACK));
        getView().showForm(parameter);
    }

    protected void addBatMemberFilter(Map<String, Object> formParams, Long modelId, Long bizModelId, List<String> currentDimNums) {
    }

    protected void addClickMemberFilter(Long modelId, Long bizModelId, List<String> currentDimNums, String currentDimNum, int rowIndex,
                                        MemberF7Parameter f7Param) {
    }

    private void deleteRows() {
        // When the grid control is missing, nothing counts as selected. The selected rows are
        // recorded before they are removed from the model.
        int[] rows = getControl(ENTRY) == null ? new int[0] : ((EntryGrid) getControl(ENTRY)).getSelectRows();
        Set<String> delRows = new HashSet<>(rows.length);
        for (int index : rows) {
            DynamicObject row = getModel().getEntryRowEntity(ENTRY, index);
            StringBuilder key = new StringBuilder();
            for (int seq = 0; seq < getCurrentDimNums().size(); seq++) {
                key.append(row.getLong("memberid" + seq)).append(',');
            }
            delRows.add(key.toString());
        }
        getOrCacheDelRows(delRows);
        getModel().deleteEntryRows(ENTRY, rows);
        // Deleting counts as an unsaved edit, so the next condition change asks for confirmation
        // first.
        markRecordChanged(true);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        super.beforeF7Select(evt);
        String key = evt.getProperty().getName();
        // The model picker lists only the models returned by getFilterModelIds.
        if (MODEL.equals(key)) {
            ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter().getQFilters()
                    .add(new QFilter("id", "in", getFilterModelIds()));
        } else if (key.startsWith("membername")) {
            // The column index is the suffix of the field key; for example, membername1 is the
            // second dimension of the current selection.
            int seq = Integer.parseInt(key.substring("membername".length()));
            List<String> dimNums = getCurrentDimNums();
            MemberF7Parameter param = NewF7Utils.singleF7(getModelId(), dimNums.get(seq));
            addClickMemberFilter(getModelId(), getBizCtrlRangeId(), dimNums, dimNums.get(seq), evt.getRow(), param);
            // The callback id carries the column and the row, for example permmember_1_4 for
            // column 1 of row 4, and closedCallBack parses them back.
            NewF7Utils.openF7(evt, param, new CloseCallBack(this, MEMBER_CALLBACK + seq + "_" + evt.getRow()));
        }
    }

    /** 可选的体系：用户管理的体系 */
    protected Set<Long> getFilterModelIds() {
        Set<Long> modelIds = new HashSet<>(8);
        // Every model is queried, and each one is kept only if the current user has root
        // permission on it.
        for (DynamicObject model : QueryServiceHelper.query("epm_model", "id", null)) {
            if (ModelServiceHelper.isUserHasRootPermByModel(getUserId(), model.getLong("id"))) {
                modelIds.add(model.getLong("id"));
            }
        }
        return modelIds;
    }

    /** 当前用户持有授权权限的业务模型 */
    protected Collection<Long> getBCRIdsOnGivePerm(Long modelId) {
        return MembPermRecordUtil.getBizModelIdsOnGivePerm(getUserId(), modelId);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        Object returnData = event.getReturnData();
        // When a picker closes without returned data, nothing changes.
        if (returnData == null) {
            return;
        }
        List<String> dimNums = getCurrentDimNums();
        if (ADD_MEMBER_CALLBACK.equals(actionId)) {
            // Each returned map becomes one new row, with member ids read per dimension number,
            // view 0 and no range.
            for (Map<String, Object> members : (List<Map<String, Object>>) returnData) {
                int index = getModel().createNewEntryRow(ENTRY);
                DynamicObject row = getModel().getEntryRowEntity(ENTRY, index);
                for (int seq = 0; seq < dimNums.size(); seq++) {
                    fillMemberCell(row, seq, dimNums.get(seq), true, IDUtils.toLong(members.get(dimNums.get(seq))), 0L, null);
                }
                afterAddMember(row, index, dimNums.size());
            }
            getView().updateView(ENTRY);
            markRecordChanged(true);
        } else if (actionId.startsWith(MEMBER_CALLBACK)) {
            // Parses the column and row that beforeF7Select encoded into the callback id.
            String[] seqAndRow = actionId.substring(MEMBER_CALLBACK.length()).split("_");
            int seq = Integer.parseInt(seqAndRow[0]);
            int index = Integer.parseInt(seqAndRow[1]);
            // Only the first selected member is used.
            Member member = ((List<Member>) returnData).get(0);
            DynamicObject row = getModel().getEntryRowEntity(ENTRY, index);
            fillMemberCell(row, seq, dimNums.get(seq), true, member.getId(), member.getViewId(), null);
            afterAddMember(row, index, dimNums.size());
            getView().updateView(ENTRY);
            markRecordChanged(true);
        }
    }

    /** 新加的行默认有读权限 */
    protected void afterAddMember(DynamicObject currentRowObj, int rowIndex, int dimSize) {
        // Only the read box is set, and the other permission boxes keep their current values.
        getModel().setValue(DimMembPermType.READ.getBoxKey(), true, rowIndex);
    }

    // ---------------------------------------------------------------- 取值

    /** 基础资料字段的属性值，未选时为 null */
    protected Object getValue(String key, String property) {
        Object value = getModel().getValue(key);
        // A field that holds no data object, for example one with nothing selected, gives null.
        return value instanceof DynamicObject ? ((DynamicObject) value).get(property) : null;
    }

    protected List<String> getCurrentDimNums() {
        Object dimNum = getModel().getValue(PermConditionType.DIMENSION.getKey());
        // An empty value gives an empty list, and "a,b" gives [a, b]. Arrays.asList returns a
        // fixed-size list.
        return isEmpty(dimNum) ? new ArrayList<>(0) : Arrays.asList(dimNum.toString().split(","));
    }

    protected String getLastDimNum() {
        // This is the dimension last stored by cacheCondition, which rollbackCondition writes
        // back.
        return getPageCache().get(PermConditionType.DIMENSION.name());
    }

    protected List<String> getLastDimNums() {
        String dimNum = getLastDimNum();
        return isEmpty(dimNum) ? new ArrayList<>(0) : Arrays.asList(dimNum.split(","));
    }

    protected Long getLastModelId() {
        return IDUtils.toLong(getPageCache().get(MODEL));
    }

    protected Long getLastBCRId() {
        // A missing cache value gives 0, the same id that stands for no business model.
        Long bcrId = IDUtils.toLong(getPageCache().get(PermConditionType.BIZCTRLRANGE.name()));
        return bcrId == null ? 0L : bcrId;
    }

    /** 记下业务模型（给出时），返回记下的 */
    protected Long getOrCacheLastBCRId(Long bizCtrlRangeId) {
        if (bizCtrlRangeId != null) {
            cacheCondition(PermConditionType.BIZCTRLRANGE, bizCtrlRangeId);
        }
        return getLastBCRId();
    }

    private void cacheCondition(PermConditionType type, Object value) {
        // A null value removes the key, so later reads find nothing rather than the text "null".
        if (value == null) {
            getPageCache().remove(type.name());
        } else {
            getPageCache().put(type.name(), value.toString());
        }
    }

    protected abstract boolean isManageForm();

    /**
     * These permission types are the box columns, and both loading and saving map boxes to types
     * through this list.
     */
    public abstract List<DimMembPermType> getPermTypeList();

    /** 页面种类：按成员设权限为 member */
    public abstract String getFormType();
}
