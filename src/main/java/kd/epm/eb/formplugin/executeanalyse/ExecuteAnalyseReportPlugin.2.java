package kd.epm.eb.formplugin.executeanalyse;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.filter.FilterScheme;
import kd.bos.entity.report.FilterInfo;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.TextEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.executeanalyse.ExecuteAnalyseUtil;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.execanalyse.AnalysePreColType;
import kd.epm.eb.common.execanalyse.DynamicKeyMapping;
import kd.epm.eb.common.execanalyse.SchemeColSetting;
import kd.epm.eb.common.execanalyse.SchemeDimension;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;

/**
 * 执行分析分析报表插件
 */
public class ExecuteAnalyseReportPlugin extends ReportFormPlugin implements HyperLinkClickListener {

    private static final ExecuteAnalyseUtil executeAnalyseUtil = ExecuteAnalyseUtil.getInstance();

    /**
     * 用隐藏维度设置的成员替换页面维度的成员
     * @param schemeDimension
     */
    private void replaceHideDimensionMembers(SchemeDimension schemeDimension) {
        Map<String, String> hideDimToMemNumMap = getShowSetting().getHideDimToMemNumMap();
        if (CollectionUtils.isEmpty(hideDimToMemNumMap)) {
            return;
        }
        IModelCacheHelper cacheHelper = getIModelCacheHelper();
        List<Dimension> pageDimensions = schemeDimension.getPageDimensions();
        Map<String, Long> viewMap = cacheHelper.getViewsByBusModel(getBizModelId());
        for (Dimension pageDimension : pageDimensions) {
            String dimensionNumber = pageDimension.getNumber();
            List<Member> members = pageDimension.getMembers();
            // The member is only replaced when the page dimension already has members. If the
            // hidden member is not in the cache, the existing members stay.
            if (CollectionUtils.isNotEmpty(members) && hideDimToMemNumMap.containsKey(dimensionNumber)) {
                kd.epm.eb.common.cache.impl.Member cacheMember = cacheHelper.getMember(dimensionNumber, viewMap.get(dimensionNumber), hideDimToMemNumMap.get(dimensionNumber));
                if (cacheMember != null) {
                    members = new ArrayList<>(1);
                    members.add(Member.loadFormCache(cacheMember));
                    pageDimension.setMembers(members);
                }
            }
        }
    }

    /**
     * The first default scheme wins; without one, null is returned.
     */
    private FilterScheme getDefaultFilterScheme(List<FilterScheme> initFilterScheme) {
        FilterScheme scheme=null;
        for(FilterScheme filterScheme :initFilterScheme ){
            if(filterScheme.isDefault()){
                scheme=filterScheme;
                break;
            }
        }

        return scheme;
    }

    /**
     * Matches on a substring, not on equality. An empty collection gives false.
     */
    private boolean contains(String key,Collection<String>  specKeys) {
        for(String specKey:specKeys){
            if(key.contains(specKey)){
                return true;
            }
        }
        return false;
    }

    /**
     * 设置方案筛选条件
    * @param memberConditions
     * @param filterInfo
    */
    private void setSchemeFilterJson( Map<String, List<MemberCondition>> memberConditions,FilterInfo filterInfo) {
        // An empty or null map falls back to the scheme filter.
        if (CollectionUtils.isEmpty(memberConditions)) {
            memberConditions = getSchemeFilterMap();
        }
        // Totals are only refreshed when values go to the model and not into a FilterInfo.
        if (filterInfo == null) {
            //add更新汇总信息
            addTotalInfos(memberConditions);
        }
        // pkId is added to the map before serialising, so the JSON carries the scheme id. A map
        // passed in by the caller is changed too.
        addSchemeId(memberConditions);
        setValue(filterInfo, "schemefilter_tag", SerializationUtils.toJsonString(memberConditions));
        // 第1步：设置指标缓存
        List<MemberCondition> metricMembers = memberConditions.get(SysDimensionEnum.Metric.getNumber());
        if (CollectionUtils.isNotEmpty(metricMembers)) {
            IModelCacheHelper cacheHelper = getIModelCacheHelper();
            // Only the first metric condition decides the cached metric.
            kd.epm.eb.common.cache.impl.Member member = cacheHelper.getMember(SysDimensionEnum.Metric.getNumber(), IDUtils.toLong(metricMembers.get(0).getId()));
            if (member != null) {
                getOrCacheMetricMember(member.getNumber());
            }

        }

    }
    /**
     * Dual purpose. A null argument reads the cached metric number and falls back to "Money" when
     * none is cached. A non-null argument stores it and returns null.
     */
    private String getOrCacheMetricMember(String metricDimMemNum) {
        if (metricDimMemNum == null) {
            String curQueryMetricDimMemNum = getPageCache().get("curQueryMetricDimMemNum");
            if (curQueryMetricDimMemNum == null) {
                return "Money";
            }
            return curQueryMetricDimMemNum;
        } else {
            getPageCache().put("curQueryMetricDimMemNum", metricDimMemNum);
            return null;
        }
    }

    private void addSchemeId(Map<String, List<MemberCondition>> queryDimRange) {
        DynamicObject curScheme = getCurScheme(null);
        // An immutable one-element list; setSavedMembers skips pkId, so the list is never changed
        // there.
        queryDimRange.put("pkId", Collections.singletonList(new MemberCondition(Long.valueOf(curScheme.getLong("id")))));
    }


    private Map<String, List<MemberCondition>> getEnjoyDimRange() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String data = (String) formShowParameter.getCustomParam("data");
        String shareId = (String) formShowParameter.getCustomParam("shareId");
        // A share record overrides the data parameter. If the record is not found, the data
        // parameter is kept.
        if (StringUtils.isNotEmpty(shareId)) {
            Long recordId = ConvertUtils.toLong(shareId);
            DynamicObject query = QueryServiceHelper.queryOne("eb_reportshare", "data",
                    new QFilter[]{new QFilter("id", "=", recordId)});
            if (query != null) {
                data = query.getString("data");
            }
        }
        if (StringUtils.isEmpty(data)) {
            return new HashMap<>(16);
        } else {
            return executeAnalyseUtil.upgradeCurScheme(data);
        }
    }

    private void setSavedMembers(Map<String, List<MemberCondition>> dimRanges,FilterInfo filterInfo) {

        //获取业务模型ID
        Long bizModelId = getBizModelId();
        Long modelId = getModelId();
        IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
        SchemeDimension schemeDimension = getSchemeDimension();
        // Only the first column dimension is used. Later, only that dimension refreshes
        // colMembers_change.
        Dimension colDimension = (Dimension) schemeDimension.getColDimensions().get(0);
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelId);
        Map<String, Long> viewMap = modelCacheHelper.getViewsByBusModel(bizModelId);
        for (Map.Entry<String, List<MemberCondition>> dimRange : dimRanges.entrySet()) {
            String key = dimRange.getKey();
            List<MemberCondition> memberList = dimRange.getValue();
            String fieldKey = "panel_" + key.toLowerCase();
            if ("pkId".equals(key) || CollectionUtils.isEmpty(memberList)) {
                // pkId and the three range keys are not cleared here; the range keys are written
                // after the loop.
                if(StringUtils.notEquals("pkId",key)&& !"range_pre".equals(key) && !"range_after".equals(key) && !"amountrange".equals(key)){
                    setValue(null, fieldKey, null);
                }
            } else {

                Long viewId = viewMap.get(key);
                // 处理预算周期维度【预置期间】【调整期间】【金额范围】
                if ("range_pre".equals(key) || "range_after".equals(key) || "amountrange".equals(key)) {
                    continue;
                }
                // 查询用户的维度成员权限
                Set<Long> permIds = DimMembPermHelper.getReadPermMembIds(key, modelId, bizModelId, viewId, Boolean.TRUE);
                boolean notEmptyView = IDUtils.isNotEmptyLong(viewId);
                Set<Long> allDetailMemberIds = null;
                //主列包含所有后需要过滤得的值
                Dimension dimension=schemeDimension.getDimension(key);
                if(dimension!=null&& CollectionUtils.isNotEmpty(dimension.getMembers())){
                    List<Member> members =dimension.getMembers();
                    List<kd.epm.eb.common.cache.impl.Member> allDetailMemberList = new ArrayList<>(10);
                    List<kd.epm.eb.common.cache.impl.Member> excludeMemberList = new ArrayList<>(10);
                    for(Member member:members){
                        if(member.isExclude()){
                             excludeMemberList.addAll(modelCacheHelper.getMember(key, viewId,member.getNumber(),member.getRange()));
                        }else{
                            allDetailMemberList.addAll(modelCacheHelper.getMember(key, viewId,member.getNumber(),member.getRange()));
                        }

                    }
                    // removeAll relies on equals of the cache members, and every copy of a
                    // matching member is removed.
                    if(!excludeMemberList.isEmpty()){
                        allDetailMemberList.removeAll(excludeMemberList);
                    }

                    allDetailMemberIds = allDetailMemberList.stream().map(kd.epm.eb.common.cache.impl.Member::getId).collect(Collectors.toSet());
                }
                // 无权限的移除
                Set<MemberCondition> needRemoveSet = new HashSet<>(16);
                for (MemberCondition condition : memberList) {
                    // Property conditions skip all three removal checks.
                    if(condition.isProp()){
                        continue;
                    }
                    Long memId = IDUtils.toLong(condition.getId());
                    // The checks run in order: permission, then presence in the view, then the
                    // scheme dimension's member range. A null permIds means no permission limit.
                    if (permIds != null && !permIds.contains(memId)) {
                        needRemoveSet.add(condition);
                    } else if (notEmptyView && modelCacheHelper.getMember(key, viewId, memId) == null) {
                        // 视图中没有的成员
                        needRemoveSet.add(condition);
                    } else if(allDetailMemberIds != null&&!allDetailMemberIds.contains(memId)){
                        needRemoveSet.add(condition);
                    }
                }

                if (!needRemoveSet.isEmpty()) {
                    // 直接删除无权限以及视图不具备的
                    memberList.removeAll(needRemoveSet);
                }

                // When every condition was removed, the panel field is cleared and the rest of
                // this dimension is skipped.
                if(memberList.isEmpty()){
                    setValue(null, fieldKey, null);
                    continue;
                }
                // 特殊处理预算周期维度
                if (SysDimensionEnum.BudgetPeriod.getNumber().equals(key)) {
                    colDimOtherDeal(fieldKey, bizModelId, SysDimensionEnum.BudgetPeriod.getNumber(), modelCacheHelper, memberPropCache, memberList);
                }

                //组成控件字符串，
                Control control = this.getControl(fieldKey);
                // 1.区间
                if (control instanceof TextEdit) {
                    setValue(filterInfo, fieldKey, memberConditionToString(memberList,modelCacheHelper,memberPropCache,key));
                    if (key.equals(colDimension.getNumber())) {
                        putBase64CacheByBigObject("colMembers_change", getColMembers(memberList, modelCacheHelper, memberPropCache, key, bizModelId));
                    }
                } else {// 2.单选
                    // Single-select controls take only the first remaining condition.
                    setValue(filterInfo, fieldKey, IDUtils.toLong(memberList.get(0).getId()));
                }
            }
        }
        // 处理预算周期维度【预置期间】【调整期间】【金额范围】
        List<MemberCondition> periodAmountRangeConditions = dimRanges.get("amountrange");
        List<MemberCondition> periodPreConditions = dimRanges.get("range_pre");
        List<MemberCondition> periodAfterConditions = dimRanges.get("range_after");

        if(CollectionUtils.isNotEmpty(periodAmountRangeConditions)) {
            setValue(filterInfo, "amountrange", IDUtils.toLong(periodAmountRangeConditions.get(0).getId()));
        }else {
            setValue(filterInfo, "amountrange", null);
        }

        if (CollectionUtils.isNotEmpty(periodPreConditions)) {
            setValue(filterInfo, "range_pre", IDUtils.toLong(periodPreConditions.get(0).getId()));
        }else {
            setValue(filterInfo, "range_pre", null);
        }

        if (CollectionUtils.isNotEmpty(periodAfterConditions)) {
            setValue(filterInfo, "range_after", IDUtils.toLong(periodAfterConditions.get(0).getId()));
        }else {
            setValue(filterInfo, "range_after", null);
        }
        //汇总
        Boolean showTotal=true;
        String totalShowName=null;
        // If several settings match, the last one wins. With no amount-total setting, the total
        // stays shown unless the period check below hides it.
        for(SchemeColSetting schemeColSetting:getSchemeColSettings(null)){
            if(AnalysePreColType.AMOUNT_TOTAL.getNumber().equals(schemeColSetting.getNumber())){
                showTotal =  schemeColSetting.getShow();
                totalShowName = schemeColSetting.getShowName();
                if(StringUtils.isNotEmpty(totalShowName)){
                    // The configured show name is passed as the default text for the resource key.
                    totalShowName = ResManager.loadKDString(totalShowName,"amount_total_name","epm-eb-formplugin");
                }
            }
        }
        //其他预算周期 不显示汇总
        showTotal = showTotal(dimRanges.get(SysDimensionEnum.BudgetPeriod.getNumber()))&&showTotal;
        getView().setVisible(showTotal,"totalpanel");
        if(showTotal&&StringUtils.isNotEmpty(totalShowName)){
            Label comboItem = (Label)getControl("amountlabel");
            comboItem.setText(totalShowName);
        }

    }

    /**
     * With a FilterInfo the value becomes a filter item; otherwise it is written to the form
     * model.
     */
    private void setValue(FilterInfo filterInfo, String property, Object value) {
        if (filterInfo != null) {
            filterInfo.addFilterItem(property, value);
        } else {
            this.getModel().setValue(property, value);
        }
    }

    private List<Member> getColMembers(List<MemberCondition> memberConditions, IModelCacheHelper modelCacheHelper, MemberPropCache memberPropCache, String number, Long bizModelId) {
        List<kd.epm.eb.common.cache.impl.Member> finalFilterMembers = getFinalFilterMembers(memberConditions,modelCacheHelper,memberPropCache,number, bizModelId);
        // Members missing from the dimension's view are dropped.
        Long viewId = modelCacheHelper.getViewByBusModelAndDimNumber(bizModelId, number);
        List<Member> tmp = new ArrayList<>(16);
        for(kd.epm.eb.common.cache.impl.Member fMember : finalFilterMembers) {
            kd.epm.eb.common.cache.impl.Member cacheMember = modelCacheHelper.getMember(number, viewId, fMember.getId());
            if(cacheMember != null) {
                Member member = Member.loadFormCache(cacheMember,false);
                tmp.add(member);
            }
        }
        return tmp;
    }

    protected Long getBizModelId() {
        return getIModelCacheHelper().getBusModelByDataSet(getDataSetId());
    }


    private void setDefaultValue(List<Dimension> dimensions,FilterInfo filterInfo,Map<String, List<String>> specialMemberMap, Long dataSetId, boolean isCol,int amount, Map<String, List<MemberCondition>> dimMemberQueryFilter) {

        DynamicKeyMapping dynamicKeyMapping = getDynamicKeyMapping();
        Map<String, String> queryParam=dynamicKeyMapping.getPanelKeyMapping();
        IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(getModelId());
        for(Dimension dimension:dimensions){
            List<Member> members =dimension.getMembers();
            String dimNumber = dimension.getNumber();
            //长编码去重。排序处理
            //兼容旧数据，新增排除成员做过滤
            List<Member> mergeMembers = this.mergeMembers(members,specialMemberMap,dimNumber,dataSetId);
            //获取控件的key
            String controlKey = executeAnalyseUtil.getControlKey(dimNumber,queryParam);
            Member minPeriodMember = null;
            if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber)) {
                // 获取预置年度集合
                List<String> preSetYears = getPreSetYears();
                List<Member> filteredMembers = filterMembersByYear(mergeMembers, preSetYears);
                // If no member falls in a preset year, the earliest member from the full list is
                // used instead.
                if (filteredMembers.size() == 0) {
                   minPeriodMember = getMinPeriodMember(mergeMembers);
                } else {
                    minPeriodMember = getMinPeriodMember(filteredMembers);
                }
                // Stores the chosen minimum period for later reads from the page cache. The value
                // is only set for the budget period dimension.
                getPageCache().put("minPeriodMember", SerializationUtils.serializeToBase64(minPeriodMember));
            }

            // With no members, nothing is written for this dimension and no query filter is added.
            if(amount==1){ //单选
                if(mergeMembers.size() != 0){
                    //默认值取每个每个维度的第一个成员。
                    Member member=mergeMembers.get(0);
                    Long memberId = member.getId(); // 预算周期维度取最小期间成员
                    // The earliest period replaces the first member. It is only non-null for the
                    // budget period dimension.
                    if (minPeriodMember != null) {
                        memberId = minPeriodMember.getId();
                    }
                    // With exactly one member that member is kept, even if it is "Actual". If
                    // every member is "Actual", memberId keeps its earlier value.
                    if (SysDimensionEnum.DataType.getNumber().equals(dimNumber)&&mergeMembers.size()!=1) {
                        //默认数据类型，取第一个非实际的成员
                        for(Member mergeMember:mergeMembers){
                            if(!"Actual".equals(mergeMember.getNumber())){
                                memberId = mergeMember.getId();
                                break;
                            }
                        }
                    }
                    setValue(filterInfo, controlKey,memberId);
                    dimMemberQueryFilter.put(dimNumber,Collections.singletonList(new MemberCondition(memberId)));
                }

            }else{//多选
                int size=mergeMembers.size();
                List<MemberCondition>  memberConditions=new ArrayList<>(16);
                // amount 0 means no limit; any other value takes at most the first amount members.
                for(int i=0;i<size&&(i<amount||amount==0);i++){
                    Member member=mergeMembers.get(i);
                    memberConditions.add(new MemberCondition(member.getId(),"10",false));
                }
                setValue(filterInfo, controlKey,memberConditionToString(memberConditions,modelCacheHelper,memberPropCache,dimNumber));
                dimMemberQueryFilter.put(dimNumber,memberConditions);

                if(isCol){
                    List<Member> members_col= new ArrayList<>(16);
                    for(int i=0;i<size&&(i<amount||amount==0);i++){
                        Member member=mergeMembers.get(i);
                        members_col.add(member);
                    }
                    putBase64CacheByBigObject("colMembers", members_col);
                }

            }
        }
    }

    private List<String> getPreSetYears() {
        List<String> preSetYears = new ArrayList<>(16);
        DynamicObject model = QueryServiceHelper.queryOne("epm_model","startfy, presetyear",
                new QFilter[]{new QFilter("id", "=", getModelId())});
        String startYearSeq = model.getString("startfy");
        int firstYear = 1997;
        // startfy is a 1-based year sequence. Example: startfy "5" gives 5 + 1997 - 1 = 2001, and
        // presetyear 3 then gives FY2001, FY2002, FY2003. parseInt throws if startfy is not
        // numeric.
        int startYear = Integer.parseInt(startYearSeq) + firstYear -1;
        int presetYear = model.getInt("presetyear");
        for (int i=0;i<presetYear;i++) {
            preSetYears.add("FY" + (startYear + i));
        }
        return preSetYears;
    }

    private List<Member> filterMembersByYear(List<Member> mergeMembers,List<String> preSetYears) {
        List<Member> filterMembers = new ArrayList<>(16);
        for (Member mergeMember : mergeMembers) {
            String number = mergeMember.getNumber();
            // The part of the number before the first dot is taken as the year. A number with no
            // dot is compared whole.
            String[] split = number.split("\\.");
            if (preSetYears.contains(split[0])) {
                filterMembers.add(mergeMember);
            }
        }
        return filterMembers;
    }

    /**
     * Compares member numbers as strings, not as numbers. On a tie the first member is kept, and
     * an empty list gives null. Example: "FY2020.P01" sorts before "FY2021".
     */
    private Member getMinPeriodMember(List<Member> filteredMembers) {
        String minMemberNumber = null;
        Member minMember = null;
        for (Member filteredMember : filteredMembers) {
            String number = filteredMember.getNumber();
           if (minMemberNumber == null) {
               minMemberNumber = number;
               minMember = filteredMember;
               continue;
           }
           if (minMemberNumber.compareTo(number) > 0) {
               minMemberNumber = number;
               minMember = filteredMember;
           }
        }
        return minMember;
    }

    /**
     * 合并的同时排序
     *
     * @param members
     * @param specialMemberMap
     * @param number
     * @param dataSetId
     * @return
     */
    private List<Member> mergeMembers(List<Member> members, Map<String, List<String>> specialMemberMap, String number, Long dataSetId) {
        List<Member> memberList = new ArrayList<>(16);
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
        Long bizModelId = getBizModelId();
        Long viewIdByDim = modelCacheHelper.getViewByBusModelAndDimNumber(bizModelId, number);
        Long modelId = getModelId();
        Set<Long> permIds = DimMembPermHelper.getReadPermMembIds(number, modelId, bizModelId, viewIdByDim, Boolean.TRUE);
        List<String> specMemberList = null;
        if (specialMemberMap != null) {
            specMemberList = specialMemberMap.get(number);
        }
        Set<Long> excludeIds = new HashSet<>(16);
        List<kd.epm.eb.common.cache.impl.Member> memberCache = new ArrayList<>(16);
        for(Member e:members){
            boolean isExclude = e.isExclude();
            if(isExclude){//如果是排除
                List<kd.epm.eb.common.cache.impl.Member>  excludeMemberList= modelCacheHelper.getMember(number, viewIdByDim,e.getNumber(), e.getRange());
                if(CollectionUtils.isNotEmpty(excludeMemberList)){
                    excludeIds.addAll(excludeMemberList.stream().map(kd.epm.eb.common.cache.impl.Member::getId).collect(Collectors.toSet()));
                }
            }
            // Excluded entries still add their own range here; the removeIf below takes them out
            // again.
            memberCache.addAll(modelCacheHelper.getMemberSort(number,viewIdByDim,e.getNumber(), e.getRange()));
        }
        //去排除成员
        memberCache.removeIf(member -> excludeIds.contains(member.getId()));

        if (SysDimensionEnum.Account.getNumber().equals(number)) {
            //根据数据集过滤
            this.filterByDataSet(memberCache, dataSetId);
        }


        //去除无权限、非指定以及上级已在范围内的成员
        Set<String> parentNumbers =new HashSet<>(16);
        // && binds tighter than ||, so each line is its own test. Because of short-circuiting,
        // isParentInRange only runs for members that pass the permission and specified-member
        // tests. A member without permission is never recorded as a parent, so its permitted
        // children are still kept.
        for (kd.epm.eb.common.cache.impl.Member member : memberCache) {
            if (permIds != null && !permIds.contains(member.getId())
                    || specMemberList != null && !specMemberList.contains(member.getNumber())
                    || isParentInRange(parentNumbers,member.getLongNumber(),"!")) {
                continue;
            }
            memberList.add(Member.loadFormCache(member,false));
        }


        return memberList;
    }


    /**
     * Walks the prefixes of curLongNumber from the whole string down, cutting at the last
     * splitSign each time. It returns true if any prefix, including the full string, was recorded
     * earlier. Otherwise it records curLongNumber. Example: with {"A"} recorded and "A!B!C"
     * passed, it checks "A!B!C", then "A!B", then "A", and returns true. A parent is only found if
     * it was passed in before its children, and passing the same long number twice returns true.
     */
    public boolean isParentInRange(Set<String> parentLongNumbers, String curLongNumber, String splitSign) {
        String pLongNumber = curLongNumber;
        int lastIndexOf = curLongNumber.length();
        boolean parentInRange =false;
        // After the shortest prefix has been checked, lastIndexOf finds no splitSign and returns
        // -1, which ends the loop.
        while (lastIndexOf != -1) {
            pLongNumber = pLongNumber.substring(0, lastIndexOf);
            if (parentLongNumbers.contains(pLongNumber)) {
                parentInRange =true;
                break;
            }
            lastIndexOf = pLongNumber.lastIndexOf(splitSign);
        }
        if(!parentInRange){
            parentLongNumbers.add(curLongNumber);

        }
        return parentInRange;
    }

}
