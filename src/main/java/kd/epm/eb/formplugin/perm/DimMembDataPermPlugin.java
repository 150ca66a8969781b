/*
 * Runs the data-permission page where dimension-member grants are edited for a model and, when
 * required, a business control range (the bizctrlrange field). It extends DimMembPermBasePlugin by
 * hooking its events: field changes, F7 selection, toolbar clicks, close callbacks and the save
 * pipeline. It narrows the dimensions, members and property values a user may pick to what that
 * user can grant (GIVE permission), unless the user has root permission on the model. It also
 * keeps the read/write/extend check boxes in each member row consistent with each other. On save
 * it merges back old rows the user could not see, and it opens the settings forms that define
 * which dimensions and dimension groups can be granted.
 */
package kd.epm.eb.formplugin.perm;

import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.utils.PermControlDimUtil;
import kd.epm.eb.common.applybill.Count;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.permission.DimMembPermUtil;
import kd.epm.eb.common.permission.MembPermRecordUtil;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.permission.enums.PermConditionType;
import kd.epm.eb.common.permission.enums.PermGroupEnum;
import kd.epm.eb.common.permission.membPerm.DimMemberPermChecker;
import kd.epm.eb.common.permission.membPerm.MemberItem;
import kd.epm.eb.common.permission.pojo.DimMembPermDetailRecord;
import kd.epm.eb.common.permission.pojo.DimMembPermRecord;
import kd.epm.eb.common.permission.pojo.PermSaveArgs;
import kd.epm.eb.common.permission.pojo.UserInfoOnPage;
import kd.epm.eb.common.permission.policyUtils.IMembPermSaveCheck;
import kd.epm.eb.common.permission.policyUtils.LevelBreakCheck;
import kd.epm.eb.common.permission.policyUtils.PermDimCheck;
import kd.epm.eb.common.pojo.BasedataPojo;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.xk.XKMerge;
import kd.epm.eb.model.utils.UserSelectUtil;

/**
 * 数据权限(维度成员权限设置)
 */

public class DimMembDataPermPlugin extends DimMembPermBasePlugin {

    /**
     * Field key of the business control range F7; selecting, clearing or rolling back this field
     * drives the range-change handling below.
     */
    private static final String bizCtrlRange_key = "bizctrlrange";

    /**
     * Close-callback action ids for the two settings forms; closedCallBack refreshes the dimension
     * list only for these ids and only when the form returns data.
     */
    private static final String PermDimSetting_back = "PermDimSetting_back";
    private static final String PermDimGroupSetting_back = "PermDimGroupSetting_back";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addF7SelectListener(this, bizCtrlRange_key);
    }


    /**
     * Adds one more requirement to the base conditions: when needCheckBCR() holds, a range must be
     * chosen, and an id of 0 counts as none.
     */
    @Override
    protected boolean selectedAllCondition() {
        boolean allSelected = super.selectedAllCondition();
        if (allSelected && needCheckBCR()){
            Long currentBusModelId = getBizCtrlRangeId();
            allSelected = (currentBusModelId!=0);
        }
        return allSelected;
    }

    /**
     * A change to the range field is routed as a BIZCTRLRANGE condition change; any other field
     * ending in "_box" is one of the permission check boxes of a member row.
     */
    @Override
    public void dealPropChanged(PropertyChangedArgs e) {
        super.dealPropChanged(e);
        String propName = e.getProperty().getName();
        if(bizCtrlRange_key.equals(propName)){
            dealConditionChange(PermConditionType.BIZCTRLRANGE);
        }else if(propName.endsWith("_box")){
            dealPermValChange(e);
        }
    }

    /**
     * PermDimCheck is inserted at the head of the base list and a GIVE-type LevelBreakCheck is
     * appended at its tail; dealCallBackAfterCheck reacts to PermDimCheck by its simple class
     * name.
     */
    @Override
    protected List<IMembPermSaveCheck> getChecktorList() {
        List<IMembPermSaveCheck> checktorList = super.getChecktorList();
        checktorList.add(0, new PermDimCheck());
        checktorList.add(new LevelBreakCheck(DimMembPermType.GIVE));
        return checktorList;
    }

    /**
     * Keeps each row's boxes consistent: read cannot be cleared while write is set, setting write
     * also sets read, and data-permission extension may only be set on rows that hold a real
     * member. Only the first change in the change set is read. When a change is reverted (cancel),
     * the record is not marked as changed.
     */
    private void dealPermValChange(PropertyChangedArgs changedArgs){
        String propName = changedArgs.getProperty().getName();
        ChangeData changeData = changedArgs.getChangeSet()[0];
        boolean newPerm = (boolean)changeData.getNewValue();
        int index = changeData.getRowIndex();
        boolean cancel = false;
        // Example: with write checked on row 2, unchecking read on row 2 sets read back to true,
        // and nothing is marked as changed.
        if(DimMembPermType.READ.getBoxKey().equals(propName) && !newPerm){
            boolean writePerm = (boolean)getModel().getValue(DimMembPermType.WRITE.getBoxKey(), index);
            if(writePerm) {
                setHasReadPerm(index);
                cancel = true;
            }
        }else if(DimMembPermType.WRITE.getBoxKey().equals(propName) && newPerm){
            setHasReadPerm(index);
        }else if(DimMembPermType.DATAPERMEXTENDS.getBoxKey().equals(propName) && newPerm){
            DynamicObject rowObj = getModel().getEntryRowEntity("memberentry", index);
            if (!checkRowHasRealMember(rowObj, getCurrentDimNums().size())){
                setCheckBoxVal(propName, index,false);
                cancel = true;
            }
        }
        if(!cancel) {
            markRecordChanged(true);
        }
    }

    /**
     * A row added without any real member cannot keep data-permission extension, so the box is
     * forced off after the base handling.
     */
    @Override
    protected void afterAddMember(DynamicObject currentRowObj, int rowIndex, int dimSize){
        super.afterAddMember(currentRowObj, rowIndex, dimSize);
        if(!checkRowHasRealMember(currentRowObj, dimSize)){
            getModel().setValue(DimMembPermType.DATAPERMEXTENDS.getBoxKey(), false, rowIndex);
        }
    }

    private void setHasReadPerm(int rowIndex){
        setCheckBoxVal(DimMembPermType.READ.getBoxKey(),rowIndex, true);
    }

    /**
     * The no-response flag is raised only around this one model write and lowered right after, so
     * later user edits are handled as usual.
     */
    private void setCheckBoxVal(String boxKey, int rowIndex, boolean check){
        setNoNeedResponseChange(true);
        getModel().setValue(boxKey, check, rowIndex);
        setNoNeedResponseChange(false);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent){
        super.beforeF7Select(beforeF7SelectEvent);
        String f7Key = beforeF7SelectEvent.getProperty().getName();
        switch (f7Key){
            case bizCtrlRange_key:
                b4SelectBCR(beforeF7SelectEvent);
                break;
        }
    }

    /**
     * The range F7 opens only when checkModel() passes. Otherwise the selection is cancelled. When
     * it does open, its list is restricted by the filters below.
     */
    private void b4SelectBCR(BeforeF7SelectEvent beforeF7SelectEvent){
        if(!checkModel()){
            beforeF7SelectEvent.setCancel(true);
        }else {
            ((ListShowParameter)beforeF7SelectEvent.getFormShowParameter())
                    .getListFilterParameter().getQFilters().addAll(getBizCtrlRanegFilter());
        }
    }

    /**
     * Always limits ranges to the current model. A user who is not a model manager is further
     * limited to range ids returned by getBCRIdsOnGivePerm for that model.
     */
    private List<QFilter> getBizCtrlRanegFilter(){
        Long modelId = getModelId();
        QFBuilder qb = new QFBuilder("model", "=", modelId);
        if(!ModelServiceHelper.isModelManager(modelId)){
            qb.add("id", "in", getBCRIdsOnGivePerm(modelId));
        }
        return qb.toList();
    }

    /**
     * After the base rollback, the range field is reset to the last cached range id with responses
     * suppressed, so the reset does not fire another range change.
     */
    @Override
    protected void rollbackCondition(PermConditionType conditionType){
        super.rollbackCondition(conditionType);
        setNoNeedResponseChange(true);
        switch (conditionType){
            case BIZCTRLRANGE:
                Long lastBCRId = getLastBCRId();
                getModel().setValue(bizCtrlRange_key, lastBCRId);
                break;
        }
        setNoNeedResponseChange(false);
    }

    /**
     * Caches the newly chosen id as the last range, clears the member entry, rebuilds the
     * dimension list for the new range, and then stores the user's model and range selection.
     */
    protected void dealBizCtrlRangeChange(){
        Long bizCtrlRangeId = getBizCtrlRangeId();
        getOrCacheLastBCRId(bizCtrlRangeId);
        cleanMembEntry();
        updateDimList(true);
        UserSelectUtil.saveUserSelectWhenBizModelChange(this.getView(), getLastModelId(), getLastBCRId());
    }

    /**
     * When the finished check is PermDimCheck, the member rows no longer fit the dimension list,
     * so the entry is cleared, the list rebuilt and the record marked unchanged.
     */
    @Override
    protected void dealCallBackAfterCheck(String actionKey){
        super.dealCallBackAfterCheck(actionKey);
        if(PermDimCheck.class.getSimpleName().equals(actionKey)){
            cleanMembEntry();
            updateDimList(true);
            markRecordChanged(false);
        }
    }

    /**
     * Builds the dimension choices in stages: start from the base list, clear it if a required
     * range is missing, keep only permission-control dimensions, then append dimension groups. For
     * non-root users, it finally keeps only what they may grant.
     */
    @Override
    protected List<BasedataPojo> getDimListToShow(){
        List<BasedataPojo> dimListToShow = super.getDimListToShow();
        if(dimListToShow.size()>0){
            // Captured before any filtering, so a group is judged against every dimension the base
            // list offered, not just the ones left after the control-dimension filter.
            Set<String> allDimNums = dimListToShow.stream().map(BasedataPojo::getNumber).collect(Collectors.toSet());
            Long bizCtrlRangeId = getBizCtrlRangeId();
            Long modelId = getModelId();
            Long userId = getUserId();
            if(needCheckBCR() && bizCtrlRangeId == 0){
                dimListToShow.clear();
            }
            if(dimListToShow.size()>0) {
                List<Dimension> permControlDim = PermControlDimUtil.getPermControlDim(modelId);
                Set<String> dimNums = permControlDim.stream()
                        .map(BaseCache::getNumber)
                        .collect(Collectors.toSet());

                dimListToShow.removeIf(dim -> !dimNums.contains(dim.getNumber()));
                // Each group becomes one entry with id 0, the group name, and its member numbers
                // joined by commas. For example, a group of Entity and Account gets the number
                // "Entity,Account". The return inside the lambda skips only a group that has a
                // dimension outside allDimNums.
                DimMembPermUtil.getPermControlDimGroup(getModelId(), bizCtrlRangeId).forEach(group-> {
                    for (BasedataPojo basedataPojo : group.getDimGroup()) {
                        if (!allDimNums.contains(basedataPojo.getNumber())) {
                            return;
                        }
                    }
                    String numStr = group.getDimGroup().stream().map(BasedataPojo::getNumber).collect(Collectors.joining(","));
                    dimListToShow.add(new BasedataPojo(0L, group.getName(), numStr));
                });

                //防止普通用户展示可授权的维度成员
                if(!ModelServiceHelper.isUserHasRootPermByModel(userId, modelId)) {
                    IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
                    // Each short-number string the user may grant is expanded to comma-joined
                    // dimension numbers, so it compares directly with both single-dimension
                    // numbers and the group numbers built above.
                    Set<String> dimShortNumStr = MembPermRecordUtil.getDimShortNumStrOnGivePerm(userId, modelId, bizCtrlRangeId);
                    Set<String> dimNumStrs = new HashSet<>(dimShortNumStr.size());
                    for (String shortNumStr : dimShortNumStr) {
                        List<String> dimNumsByShortStr = DimMembPermUtil.getDimNumsByShortStr(shortNumStr, modelCacheHelper);
                        dimNumStrs.add(String.join(",", dimNumsByShortStr));
                    }
                    dimListToShow.removeIf(dim-> !dimNumStrs.contains(dim.getNumber()));
                }
            }
        }
        return dimListToShow;
    }

    /**
     * 获取行中选择的的维度成员
     * @param currentDimNum 本行维度
     * @param rowIndex 本行
     * @return  获取行中已选择的成员，key:维度，value：视图和对应的{成员}
     */
    protected Map<String, Map<Long, Set<Long>>> getRowSelMember(String currentDimNum, int rowIndex){
        // Returns null for users with root permission on the model or for an unknown dimension.
        // Otherwise it reads the row's other dimension columns memberid<seq> and viewid<seq>. For
        // example, with dimensions [Entity, Account], current Account, memberid0=11 and viewid0=5,
        // the result is {Entity:{5:{11}}}.
        Long modelId = getModelId();
        IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
        Dimension dimension = modelCacheHelper.getDimension(currentDimNum);
        if(dimension != null && !ModelServiceHelper.isUserHasRootPermByModel(getUserId(), modelId)){
            DynamicObject row = getModel().getEntryRowEntity("memberentry", rowIndex);
            Map<String, Map<Long, Set<Long>>> memberFilter = new HashMap<>();
            List<String> currentDimNums = getCurrentDimNums();
            for (int dimSeq = 0; dimSeq < currentDimNums.size(); dimSeq++) {
                String dimNum = currentDimNums.get(dimSeq);
                if(!dimNum.equals(currentDimNum)){
                    Long memberId = row.getLong("memberid" + dimSeq);
                    // Columns without a chosen member are left out, so only dimensions already
                    // filled in the row restrict the choice.
                    if(notEmpty(memberId)){
                        Long viewId = row.getLong("viewid" + dimSeq);
                        Map<Long, Set<Long>> _member = new HashMap<>(1);
                        _member.put(viewId, Sets.newHashSet(memberId));
                        memberFilter.put(dimNum, _member);
                    }
                }
            }
            return memberFilter;
        }
        return null;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent){
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        // A settings form closed without return data changes nothing, so the dimension list is
        // left as it is.
        if ((PermDimSetting_back.equals(actionId) || PermDimGroupSetting_back.equals(actionId)) && returnData != null) {
            upDimListAfterPermDimSet();
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
    }

    /**
     * For non-root users, drops loaded rows that the user could not grant. The checker is built
     * for the last range and last dimension list with GIVE type. If it reports full permission,
     * nothing is removed.
     */
    @Override
    protected void filterMembPermRecord(DimMembPermRecord permRecord, UserInfoOnPage userInfo) {
        Long modelId = permRecord.getModelId();
        Long userId = this.getUserId();
        if (!ModelServiceHelper.isUserHasRootPermByModel(userId, modelId)){
            Long lastBCRId = getLastBCRId();
            List<String> dimNums = getLastDimNums();
            DimMemberPermChecker permChecker = DimMembPermHelper.getPermChecker(modelId, lastBCRId, dimNums, true, userId, DimMembPermType.GIVE);
            if(!permChecker.hasAllPerm()){
                Iterator<Map.Entry<Integer,DimMembPermDetailRecord[]>> iterator = permRecord.getAllDetailRecords().entrySet().iterator();
                // The map is reused across rows; each row puts one item per dimension position, so
                // it overwrites the previous row's items under the same dimension keys.
                Map<String, MemberItem> memberItemMap = new HashMap<>();
                while (iterator.hasNext()) {
                    Map.Entry<Integer,DimMembPermDetailRecord[]> next = iterator.next();
                    DimMembPermDetailRecord[] rowData = next.getValue();
                    // Detail position i is matched to dimNums.get(i), so each row's detail array
                    // is read in the same order as the last dimension list.
                    for (int i = 0; i < rowData.length; i++) {
                        DimMembPermDetailRecord membObj = rowData[i];
                        memberItemMap.put(dimNums.get(i), new MemberItem(membObj.isMember(), membObj.getMemberId(), membObj.getViewId(), membObj.getSeq()));
                    }
                    if(!permChecker.check(memberItemMap)){
                        iterator.remove();
                    }
                }
            }
        }
    }

    /**
     * For non-root users, adds back to the record being saved any old row that the edited record
     * lacks and that was not deleted on the page. This keeps rows hidden from this user by
     * filterMembPermRecord. Rows are compared by their member ids joined with trailing commas, for
     * example "101,202,".
     */
    @Override
    protected void fillOldRecord(PermSaveArgs args, DimMembPermRecord toSavePermRecrod, UserInfoOnPage currentUserInfo){
        if(!ModelServiceHelper.isUserHasRootPermByModel(args.getCurrentUserId(), args.getModelId())){
            Set<String> delRows = getOrCacheDelRows(null);
            DimMembPermRecord permRecord = this.getPermRecord(currentUserInfo);
            if(permRecord != null && !permRecord.getAllDetailRecords().isEmpty()){
                Map<Integer, DimMembPermDetailRecord[]> newDetailRecords = toSavePermRecrod.getAllDetailRecords();
                // New keys continue after the existing ones. For example, with 3 rows saved under
                // keys 0 to 2, the first kept old row becomes key 3 with seq 3, and the next
                // becomes 4.
                Count seq = new Count(newDetailRecords.size());
                Set<String> newRecordMembIdStrs = new HashSet<>(newDetailRecords.size());
                // One builder serves both passes and is reset after every row, so each key string
                // holds a single row's member ids.
                StringBuilder sb = new StringBuilder();
                newDetailRecords.values().forEach(members->{
                    for (DimMembPermDetailRecord detailRecord : members) {
                        sb.append(detailRecord.getMemberId()).append(',');
                    }
                    newRecordMembIdStrs.add(sb.toString());
                    sb.setLength(0);
                });

                Map<Integer, DimMembPermDetailRecord[]> oldDetailRecords = permRecord.getAllDetailRecords();
                oldDetailRecords.values().forEach(members->{
                    for (DimMembPermDetailRecord detailRecord : members) {
                        sb.append(detailRecord.getMemberId()).append(',');
                    }
                    String memberIdStr = sb.toString();
                    if(!newRecordMembIdStrs.contains(memberIdStr)
                            && !delRows.contains(memberIdStr)
                    ){
                        for (DimMembPermDetailRecord detailRecord : members) {
                            detailRecord.setSeq(seq.getCount());
                        }
                        newDetailRecords.put(seq.getCount(), members);
                        seq.addOne();
                    }
                    sb.setLength(0);
                });
            }
        }
    }

    /**
     * Rebuilds the dimension list after a settings form changes it. The last dimension stays
     * selected if it is still allowed. Otherwise, provided one was selected, the dimension
     * condition is handled as changed and a tip names the removed dimension or group.
     */
    private void upDimListAfterPermDimSet(){
        String lastDimNum = this.getLastDimNum();
        Set<String> newPermDimList = updateDimList(false);
        if(newPermDimList.contains(lastDimNum)){
            selectDim(lastDimNum);
        }else if(notEmpty(lastDimNum)){
            handleConditionChanged(PermConditionType.DIMENSION);
            getView().showTipNotification(ResManager.loadResFormat("维度/维度组合" +
                    "“%1”已不属于授权维度/维度组合。","DimMembDataPermPlugin_1","epm-eb-formplugin", lastDimNum));
        }
    }

    /**
     * Reads the id of the selected range; selectedAllCondition and getDimListToShow treat 0 as no
     * range chosen.
     */
    @Override
    protected Long getBizCtrlRangeId() {
        Object busModelId = getValue(bizCtrlRange_key, "id");
        return ConvertUtils.toLong(busModelId);
    }

    @Override
    public void itemClick(ItemClickEvent evt){
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "btn_permdimsetting":
                showPermDimSetting(false);
                break;
            case "btn_permdimgroupsetting":
                showPermDimSetting(true);
                break;
            case "btn_searchbymember":
                openMemberSearchForm();
                break;
        }
    }

    /**
     * Opens eb_datapermbymember as a new main tab, but only after three guards pass: a model is
     * chosen, the user has root permission on it, and a range is chosen when one is required. The
     * ids are passed as string custom params.
     */
    private void openMemberSearchForm(){
        Long modelId = getModelId();
        if(isEmpty(modelId)) {
            getView().showTipNotification(ResManager.loadKDString("请先选择体系","DimMembDataPermPlugin_2","epm-eb-formplugin"));
            return;
        }
        if(!ModelServiceHelper.isUserHasRootPermByModel(getUserId(), modelId)){
            getView().showTipNotification(ResManager.loadKDString("仅体系管理员允许执行该操作。",
                    "DimMembPermBasePlugin_40","epm-eb-formplugin"));
            return;
        }
        Long bizCtrlRangeId = getBizCtrlRangeId();
        if(needCheckBCR() && isEmpty(bizCtrlRangeId)){
            getView().showTipNotification(ResManager.loadKDString("请选择业务模型。",
                    "DimMembPermBasePlugin_41","epm-eb-formplugin"));
            return;
        }

        FormShowParameter formShowParameter=new FormShowParameter();
        formShowParameter.setFormId("eb_datapermbymember");
        XKMerge.setMainNewTabPage(getView(), formShowParameter, getBizAppId());
        formShowParameter.setCustomParam("modelId", String.valueOf(modelId));
        formShowParameter.setCustomParam("bizModelId", String.valueOf((bizCtrlRangeId)));
        getView().showForm(formShowParameter);
    }

    /**
     * Only users with root permission on the model may open either settings form. The tip names
     * which setting was refused. Both forms open modally, with the model id as a custom param.
     */
    private void showPermDimSetting(boolean isDimGroup){
        Long modelId = getModelId();
        if(isEmpty(modelId)) {
            getView().showTipNotification(ResManager.loadKDString("请先选择体系","DimMembDataPermPlugin_2","epm-eb-formplugin"));
            return;
        }
        if(!ModelServiceHelper.isUserHasRootPermByModel(getUserId(), modelId)){
            String info = isDimGroup ? ResManager.loadKDString("授权维度组合", "DimMembDataPermPlugin_4", "epm-eb-formplugin")
                    : ResManager.loadKDString("授权维度", "DimMembDataPermPlugin_5", "epm-eb-formplugin");
            getView().showTipNotification(ResManager.loadResFormat("当前用户所选体系没有管理权，不能进行%1设置。",
                    "DimMembDataPermPlugin_3", "epm-eb-formplugin", info));
            return;
        }
        FormShowParameter formShowParameter;
        if(isDimGroup){
            // At most one dimension-group record is loaded per model. Its id becomes the pkId of
            // the form to open, or null when the model has none yet.
            DynamicObject permDimGroupObj = BusinessDataServiceHelper.loadSingle("eb_permdimgroup", "id", new QFilter("model", "=", modelId).toArray());
            Map<String, Object> openParameter = new HashMap<>(4);
            openParameter.put("formId", "eb_permdimgroup");
            openParameter.put("pkId", permDimGroupObj == null ? null : permDimGroupObj.getString("id"));
            formShowParameter = FormShowParameter.createFormShowParameter(openParameter);
            formShowParameter.setCloseCallBack(new CloseCallBack(this, PermDimGroupSetting_back));
        }else {
            formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("eb_permdimsetting");
            formShowParameter.setCloseCallBack(new CloseCallBack(this, PermDimSetting_back));
        }
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        if (notEmpty(modelId)){
            formShowParameter.setCustomParam("modelId",modelId);
            getView().showForm(formShowParameter);
        }else {
            getView().showTipNotification(ResManager.loadKDString("请先选择体系","DimMembPermBasePlugin_18","epm-eb-formplugin"));
        }
    }

    @Override
    protected boolean isManageForm() {
        return false;
    }

    /**
     * Only BIZCTRLRANGE gets extra handling here, after the base handling; other condition types
     * return at once.
     */
    @Override
    protected void callConditionHandle(PermConditionType conditionType) {
        super.callConditionHandle(conditionType);
        switch (conditionType){
            case BIZCTRLRANGE:
                dealBizCtrlRangeChange();
                break;
            default:
                return;
        }
    }

    /**
     * The range is cleared with responses suppressed before the base model handling runs, so a
     * range from the previous model is never carried over. The field is shown only when
     * currentModelIsBGMD() is true.
     */
    @Override
    protected void dealModelChange() {
        cleanBizCtrlRange();
        getView().setVisible(currentModelIsBGMD(), bizCtrlRange_key);
        super.dealModelChange();
    }

    private void cleanBizCtrlRange(){
        setNoNeedResponseChange(true);
        getModel().setValue(bizCtrlRange_key, null);
        setNoNeedResponseChange(false);
    }

    /**
     * Adds the models where the user holds give permission to the base model filter, so such users
     * can open those models here.
     */
    @Override
    protected Set<Long> getFilterModelIds(){
        Set<Long> filterModelIds = super.getFilterModelIds();
        Set<Long> modelIdsOnGivePerm = MembPermRecordUtil.getModelIdsOnGivePerm(this.getUserId());
        filterModelIds.addAll(modelIdsOnGivePerm);
        return filterModelIds;
    }

    @Override
    public List<DimMembPermType> getPermTypeList() {
        return DimMembPermType.getPermTypeListByGroup(PermGroupEnum.DATA);
    }

    @Override
    public String getFormType() {
        return "member";
    }

    /**
     * When isNewEbForm() holds, a default range is set through setBgDefaultBCR after the base
     * update.
     */
    @Override
    protected void update4NewEb() {
        super.update4NewEb();
        if (isNewEbForm()){
            setBgDefaultBCR(bizCtrlRange_key, true);
        }
    }

    @Override
    protected void dealDimensionChange() {
        super.dealDimensionChange();
    }

    /**
     * A number containing a comma is a dimension-group number, in the format built by
     * getDimListToShow.
     */
    private boolean isDimGroup(String number){
        return notEmpty(number) && number.contains(",");
    }

    /**
     * Used for batch member selection, with no row-based restriction. Each filter map is
     * serialized to Base64 and added under its own form param. When the user has full permission,
     * the consumer receives nulls and neither param is added.
     */
    @Override
    protected void addBatMemberFilter(Map<String, Object> formParams, Long modelId, Long bizModelId, List<String> currentDimNums){
        selectMemberFilter(null, modelId, bizModelId, currentDimNums,
                (memberFilter, propFilter) -> {
                    if (memberFilter != null){
                        formParams.put("mutildimf7_memberfilter", SerializationUtils.serializeToBase64(memberFilter));
                    }
                    if(propFilter != null){
                        formParams.put("mutildimf7_propvalfilter", SerializationUtils.serializeToBase64(propFilter));
                    }
                });
    }

    /**
     * For a single cell, the row's other chosen members become the F7's combination map. Only the
     * property-value filter of the F7's own dimension is passed on. For root users rowSelMember is
     * null, so only permission verification is switched on.
     */
    @Override
    protected void addClickMemberFilter(Long modelId, Long bizModelId, List<String> currentDimNums, String currentDimNum, int rowIndex, MemberF7Parameter f7Param){
        if(f7Param != null) {
            Map<String, Map<Long, Set<Long>>> rowSelMember = getRowSelMember(currentDimNum, rowIndex);
            f7Param.setVerifyPermission(true);
            if(notEmpty(rowSelMember)){
                f7Param.setCombPermMap(rowSelMember);
            }

            selectMemberFilter(
                    rowSelMember,
                    modelId, bizModelId, currentDimNums,
                    (memberFilter, propFilter) -> {
                        if(propFilter != null) {
                            Set<Long> propValIds = propFilter.get(f7Param.getDimensionNumber());
                            if (propValIds != null) {
                                f7Param.setPropValIdFilter(propValIds);
                            }
                        }
                    });
        }
    }

    /**
     *  被行维度必选限制，限制弹窗选择的维度成员范围，主要是去掉行维度选择的成员
     *
     *  注意：rowMemberFilter如果为空，不进行此项过滤
     * @param rowMemberFilter   被行维度必选限制的maps。key：维度，value：视图下的成员;为空时表示不进行过滤
     * @param filterConsumer 返回消费的维度成员，如果为null，表示无限制
     *                       返回两个过滤map，第一个是成员过滤，第二个为成员属性
     */
    protected void selectMemberFilter(Map<String, Map<Long, Set<Long>>> rowMemberFilter,
                                        Long modelId, Long bizModelId, List<String> currentDimNums,
                                        BiConsumer<Map<String, Map<Long, Set<Long>>>, Map<String, Set<Long>>> filterConsumer){
        // Collects GIVE permissions over the current dimensions into a member filter (dimension,
        // view, member ids) and a property-value filter (dimension, ids). It then hands both to
        // the consumer, or two nulls when the user has full permission.
        Map<String, Map<Long, Set<Long>>> memberFilters = new HashMap<>();
        Map<String, Set<Long>> propFilters = new HashMap<>();
        List<DimMembPermType> permTypes = Collections.singletonList(DimMembPermType.GIVE);
        boolean hasAllPerm = DimMembPermHelper.readMemberPerm(modelId, bizModelId, new HashSet<>(currentDimNums),
                getUserId(), permTypes, false, true, null, permInfo -> {
                    boolean pass = false;
                    // Only the first dimension of the permission group that has a row filter is
                    // tested. The permission is skipped (pass) when a matching view's row member
                    // set does not contain its member; without view control, any view of that
                    // dimension matches.
                    if(rowMemberFilter != null){
                        for (Map.Entry<String, MemberItem> entry : permInfo.getMemberGroup().entrySet()) {
                            boolean isViewControl = DimMembPermUtil.isViewControl(modelId, entry.getKey());
                            Map<Long, Set<Long>> memberIds = rowMemberFilter.get(entry.getKey());
                            if(memberIds == null){
                                continue;
                            }
                            boolean isMatch = false;
                            for (Map.Entry<Long, Set<Long>> entry1 : memberIds.entrySet()) {
                                if((!isViewControl || IDUtils.equals(entry1.getKey(), entry.getValue().getViewId()) )
                                        &&  entry1.getValue() != null && !entry1.getValue().contains(entry.getValue().getMemberId())){
                                    isMatch = true;
                                    break;
                                }
                            }
                            if(isMatch) {
                                pass = true;
                            }
                            break;
                        }
                    }
                    // A non-skipped permission item that is a real member goes under its dimension
                    // and view; any other item counts as a property value of that dimension.
                    if(!pass) {
                        permInfo.getMemberGroup().forEach((dimNum, member) -> {
                            if(member.isMember()){
                                Long viewId = DimMembPermUtil.getViewId(DimMembPermUtil.isViewControl(modelId, dimNum), member);
                                memberFilters
                                        .computeIfAbsent(dimNum, f -> new HashMap<>(16))
                                        .computeIfAbsent(viewId, f -> new HashSet<>(16))
                                        .add(member.getMemberId());
                            }else {
                                propFilters.computeIfAbsent(dimNum, key -> new HashSet<>(16)).add(member.getMemberId());
                            }
                        });
                    }
                });
        // 当是多维度时，但是没有维度组合，防止过了组合策略导致漏的维度成员过滤条件,
        if(!hasAllPerm && currentDimNums.size() > 1){
            Map<String, Map<Long, Set<Long>>> singleDimPermMembIds = new HashMap<>(currentDimNums.size());
            Map<String, Set<Long>> singleDimPermPropValIds = new HashMap<>(currentDimNums.size());
            for (String dimNun : currentDimNums) {
                Map<Long, Set<Long>> membIds = new HashMap<>(16);
                Set<Long> propValIds = new HashSet<>(16);
                DimMembPermHelper.readMemberPerm(modelId, bizModelId, Sets.newHashSet(dimNun), getUserId(), permTypes, false, true, null, permInfo -> {
                    MemberItem memberItem = permInfo.getMemberGroup().get(dimNun);
                    if (memberItem != null) {
                        if (memberItem.isMember()) {
                            Long viewId = DimMembPermUtil.getViewId(DimMembPermUtil.isViewControl(modelId, dimNun), memberItem);
                            membIds.computeIfAbsent(viewId, f -> new HashSet<>(16)).add(memberItem.getMemberId());
                        } else {
                            propValIds.add(memberItem.getMemberId());
                        }
                    }
                });
                if (membIds.isEmpty() && propValIds.isEmpty()) {
                    singleDimPermMembIds.clear();
                    singleDimPermPropValIds.clear();
                    break;
                }
                singleDimPermMembIds.put(dimNun, membIds);
                singleDimPermPropValIds.put(dimNun, propValIds);
            }
            for (String dimNun : currentDimNums) {
                Map<Long, Set<Long>> membIds = singleDimPermMembIds.getOrDefault(dimNun, new HashMap<>(16));
                Set<Long> propValIds = singleDimPermPropValIds.getOrDefault(dimNun, new HashSet<>(16));
                Map<Long, Set<Long>> dimMembers = memberFilters
                        .computeIfAbsent(dimNun, f -> new HashMap<>(16));
                membIds.forEach((viewId, _membIds)->{
                    dimMembers.computeIfAbsent(viewId, f -> new HashSet<>(16)).addAll(_membIds);
                });
                propFilters.computeIfAbsent(dimNun, key -> new HashSet<>(16)).addAll(propValIds);
            }
        }
        if(hasAllPerm){
            filterConsumer.accept(null, null);
        }else {
            // When nothing was collected, every current dimension gets an empty entry, so the
            // consumer always receives non-null maps that have a key for each dimension.
            if(memberFilters.isEmpty()) {
                currentDimNums.forEach(dim-> {
                    Map<Long, Set<Long>> map = memberFilters.put(dim, new HashMap<>(16));
                });
            }
            if(propFilters.isEmpty()){
                currentDimNums.forEach(dim-> {
                    Set<Long> set = propFilters.put(dim, new HashSet<>(16));
                });
            }
            filterConsumer.accept(memberFilters, propFilters);
        }
    }

    /**
     * Rows filled back without a real member have data-permission extension switched off, the same
     * rule afterAddMember applies to newly added rows.
     */
    @Override
    protected void onFillBackMemberRow(DynamicObject newRow, boolean hasRealMember, boolean isInit) {
        if(!hasRealMember) {
            newRow.set(DimMembPermType.DATAPERMEXTENDS.getBoxKey(), false);
        }
    }

    /**
     * Only the view column header of each dimension is set here, using the dimension's name.
     */
    @Override
    protected void dealDimCol(EntryGrid entryGrid, Dimension dimension, int dimSeq){
        entryGrid.setColumnProperty("viewname"+dimSeq, "header", new LocaleString(dimension.getName()));
    }
}
