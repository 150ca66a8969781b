/*
 * Mixin for form plugins that assign organizations to control rules. It opens the organization
 * picker, validates the chosen rules, and then rewrites their assignment records. The implementing
 * class supplies the view, the model, the business model, the checked organizations, and checkSelf
 * for conflicts among the chosen rules. valideBeforeSave builds ControlRuleAllotOrgPojo objects
 * through ControlRuleHelper. It pairs each chosen rule with every other rule that already holds a
 * checked organization and has an overlapping effective period. For each such pair it calls
 * checkControlRuleAllotOrg, which uses checkControlRuleSameMembers and composeMembers to find a
 * shared account and member combination. setOrg is the save step after validation.
 */
package kd.epm.eb.formplugin.control;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.central.OrgMemberDto;
import kd.epm.eb.common.dao.rulecontrol.ControlRuleAllotOrgPojo;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.IDUtils;

/**
 * 控制方式分配组织：打开组织选择，校验所选控制方式之间、及与已分配相同组织的其他控制方式之间
 * 在重叠的生效期间内没有相同的科目与控制维度成员组合，再保存分配记录（eb_ocntrolrule_allotorg）。
 */
public interface AllotOrg {

    /**
     * Form id of the organization picker that showOrgAllotForm opens.
     */
    String ALLOT_ORG_FORM = "eb_ruleallotorgselect";

    IFormView getView();

    Long getModelId();

    Long getBussModelId();

    /** 已选（将分配）的组织 */
    List<OrgMemberDto> getCheckedOrg();

    /** 所选控制方式之间的冲突 */
    List<String> checkSelf(List<ControlRuleAllotOrgPojo> rules, IModelCacheHelper modelCache, Long accountId);

    /**
     * 打开组织选择，已分配的组织预先勾选；关闭后以 orgSelect 回到插件
     */
    default void showOrgAllotForm(AllotOrg allotOrg) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(ALLOT_ORG_FORM);
        // The checked organizations are passed to the picker as a list of id strings under
        // checkedOrg.
        showParameter.setCustomParam("checkedOrg", allotOrg.getCheckedOrg().stream().map(org -> String.valueOf(org.getId())).collect(Collectors.toList()));
        showParameter.setCustomParam("modelId", allotOrg.getModelId());
        showParameter.setCustomParam("businessModel", allotOrg.getBussModelId());
        showParameter.setCaption(ResManager.loadKDString("分配组织", "AllotOrg_0", "epm-eb-formplugin"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The close callback names the implementing class with action id orgSelect, so that class
        // receives the picker's close event under that id.
        showParameter.setCloseCallBack(new CloseCallBack(allotOrg.getClass().getName(), "orgSelect"));
        allotOrg.getView().showForm(showParameter);
    }

    /** 成员在交叉分组中所在的行号；未交叉时为 null */
    default Set<Integer> getMemberIndexSet(Map<Long, Set<Integer>> membersIndexMap, Long memberId) {
        // A null index map means the rule has no cross-group rows for this dimension. The caller
        // then passes null row sets and compares whole member sets.
        return membersIndexMap == null ? null : membersIndexMap.get(memberId);
    }

    /**
     * 同一科目下两条控制方式是否有相同的控制维度成员组合。科目在交叉分组中时按其所在的每一行取组合，
     * 否则取各维度的全部成员；每个控制维度的成员都相交才算相同。先比较成员最多的维度，不相交即可结束。
     * 相同时记下两边相交的行号与组合（按控制维度位次的成员 id）。
     */
    default boolean checkControlRuleSameMembers(Map<Integer, Long> controlDimMap, Long maxCountControlDimId,
                                                Map<Long, Set<Integer>> maxUserDefineMembersIndexMap,
                                                Map<Long, Set<Integer>> oldMaxUserDefineMembersIndexMap,
                                                ControlRuleAllotOrgPojo rule1, ControlRuleAllotOrgPojo rule2,
                                                List<Long[]> retainRuleMembers, List<Long[]> oldRetainRuleMembers,
                                                Set<Integer> accountIndexSet, Set<Integer> oldAccountIndexSet,
                                                Set<Integer> accountMemberIndexSet, Set<Integer> oldAccountMemberIndexSet) {
        // Quick reject: when both rules have members on the dimension with the most plain members
        // and share none of them, no combination can match. Cross-group keys are used when
        // present. A null side means unrestricted and never rejects.
        Set<Long> maxMembers = maxUserDefineMembersIndexMap != null ? maxUserDefineMembersIndexMap.keySet() : rule1.getNoOblMembers().get(maxCountControlDimId);
        Set<Long> oldMaxMembers = oldMaxUserDefineMembersIndexMap != null ? oldMaxUserDefineMembersIndexMap.keySet() : rule2.getNoOblMembers().get(maxCountControlDimId);
        if (maxMembers != null && oldMaxMembers != null && maxMembers.stream().noneMatch(oldMaxMembers::contains)) {
            return false;
        }
        boolean same = false;
        // A null row stands for no cross group. The loop then runs once, and composeMembers takes
        // every member of each dimension.
        for (Integer row : accountMemberIndexSet == null ? java.util.Collections.singleton((Integer) null) : accountMemberIndexSet) {
            for (Integer oldRow : oldAccountMemberIndexSet == null ? java.util.Collections.singleton((Integer) null) : oldAccountMemberIndexSet) {
                // Combinations are positional over the controlDimMap values. A slot stays null
                // when either rule leaves that dimension open.
                Long[] compose = new Long[controlDimMap.size()];
                Long[] oldCompose = new Long[controlDimMap.size()];
                boolean allDims = true;
                int k = 0;
                for (Long dimId : controlDimMap.values()) {
                    Set<Long> members = composeMembers(rule1, dimId, row);
                    Set<Long> oldMembers = composeMembers(rule2, dimId, oldRow);
                    // A dimension matches when either side is unrestricted. Otherwise only the
                    // first common member is recorded. Example: {5,7} and {7,9} give 7, while {5}
                    // and {9} end this row pair.
                    if (members != null && oldMembers != null) {
                        Long common = members.stream().filter(oldMembers::contains).findFirst().orElse(null);
                        if (common == null) {
                            allDims = false;
                            break;
                        }
                        compose[k] = common;
                        oldCompose[k] = common;
                    }
                    k++;
                }
                // Every matching row pair is appended to the caller's lists, and its account rows
                // are added to the caller's index sets.
                if (allDims) {
                    same = true;
                    retainRuleMembers.add(compose);
                    oldRetainRuleMembers.add(oldCompose);
                    if (row != null) {
                        accountIndexSet.add(row);
                    }
                    if (oldRow != null) {
                        oldAccountIndexSet.add(oldRow);
                    }
                }
            }
        }
        return same;
    }

    /** 控制方式在某维度的成员：交叉分组行取该行的成员，否则取该维度的全部成员；没有成员时为 null（不限） */
    default Set<Long> composeMembers(ControlRuleAllotOrgPojo rule, Long dimId, Integer row) {
        // oblIndex maps a dimension id to member ids, and each member id to the cross-group rows
        // that hold that member.
        Map<Long, Set<Integer>> index = rule.getOblIndex().get(dimId);
        Set<Long> members = new HashSet<>(16);
        if (index != null) {
            // With a null row, every cross-group member counts. Otherwise only the members on that
            // row count.
            index.forEach((member, rows) -> {
                if (row == null || rows.contains(row)) {
                    members.add(member);
                }
            });
        }
        // Plain members are added only when no row is given or the dimension has no cross-group
        // index. With both a row and an index, only the row's own members are used.
        if (row == null || index == null) {
            members.addAll(rule.getNoOblMembers().getOrDefault(dimId, new HashSet<>()));
        }
        // An empty set becomes null, which callers treat as no restriction on that dimension.
        return members.isEmpty() ? null : members;
    }

    /**
     * 两条控制方式分配了相同的组织、且有相同科目与控制维度成员组合时记下错误；一个组织只报一次（propertyIds 记已报的组织）
     */
    default void checkControlRuleAllotOrg(List<String> errorList, IModelCacheHelper modelCache, Long accountId, Map<Integer, Long> controlDimMap,
                                          Set<Long> propertyIds, Map<Long, HashSet<Long>> orgPropretyIdMap,
                                          ControlRuleAllotOrgPojo rule1, ControlRuleAllotOrgPojo rule2, List<Map<String, String>> oldDocs) {
        // orgPropretyIdMap caches each rule's organization ids by rule id across the whole
        // pairwise loop. The intersection is taken on a copy, so retainAll does not change the
        // cache.
        Set<Long> sameOrgs = new HashSet<>(orgPropretyIdMap.computeIfAbsent(rule1.getId(), k -> new HashSet<>(rule1.getOrgIds())));
        sameOrgs.retainAll(orgPropretyIdMap.computeIfAbsent(rule2.getId(), k -> new HashSet<>(rule2.getOrgIds())));
        // Organizations already reported drop out, so each organization appears in at most one
        // error.
        sameOrgs.removeAll(propertyIds);
        // Rules that use different sets of control dimensions, e.g. compose "11,12" against "11",
        // are never reported.
        if (sameOrgs.isEmpty() || !rule1.getUserDefineDimCompose().equals(rule2.getUserDefineDimCompose())) {
            return;
        }
        Map<Long, Set<Integer>> accountIndex = rule1.getOblIndex().get(accountId);
        Map<Long, Set<Integer>> oldAccountIndex = rule2.getOblIndex().get(accountId);
        // Accounts come from the cross-group keys when the rule has them, otherwise from the plain
        // account entries.
        Set<Long> accounts = accountIndex == null ? rule1.getNoOblMembers().getOrDefault(accountId, new HashSet<>()) : accountIndex.keySet();
        Set<Long> oldAccounts = oldAccountIndex == null ? rule2.getNoOblMembers().getOrDefault(accountId, new HashSet<>()) : oldAccountIndex.keySet();
        // The quick-reject dimension is the one with more plain members. rule2's dimension is
        // taken only when its count is strictly larger.
        Long maxDimId = rule2.getMaxNoOblDimCount().compareTo(rule1.getMaxNoOblDimCount()) > 0 ? rule2.getMaxCountNoOblDimId() : rule1.getMaxCountNoOblDimId();
        List<String> sameAccounts = new ArrayList<>(16);
        for (Long account : accounts) {
            if (oldAccounts.contains(account) && checkControlRuleSameMembers(controlDimMap, maxDimId, rule1.getOblIndex().get(maxDimId),
                    rule2.getOblIndex().get(maxDimId), rule1, rule2, new ArrayList<>(), new ArrayList<>(), new HashSet<>(), new HashSet<>(),
                    getMemberIndexSet(accountIndex, account), getMemberIndexSet(oldAccountIndex, account))) {
                // Accounts are named through the account dimension with a null view. An account
                // missing from the cache is shown by its id.
                Member member = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null, account);
                sameAccounts.add(member == null ? String.valueOf(account) : member.getName());
            }
        }
        if (sameAccounts.isEmpty()) {
            return;
        }
        Map<String, String> orgNames = new HashMap<>(16);
        // Names of the checked organizations are put last, so they override stored names for the
        // same id.
        oldDocs.forEach(doc -> orgNames.put(doc.get("orgId"), doc.get("orgName")));
        getCheckedOrg().forEach(org -> orgNames.put(String.valueOf(org.getId()), org.getName()));
        // Unknown ids fall back to the id itself, and the names are sorted.
        String orgs = sameOrgs.stream().map(id -> orgNames.getOrDefault(String.valueOf(id), String.valueOf(id))).sorted().collect(Collectors.joining(","));
        // Organizations are marked as reported only when an error is actually added.
        propertyIds.addAll(sameOrgs);
        errorList.add(ResManager.loadResFormat("控制方式“%1”与“%2”包含相同科目和自定义维度的成员组合，不允许分配相同组织：%3。科目：%4",
                "AllotOrg_1", "epm-eb-formplugin", rule1.getNumber(), rule2.getNumber(), orgs, String.join(",", sameAccounts)));
    }

    /**
     * 保存前校验：所选控制方式之间，以及与已分配了所选组织的其他控制方式之间，在重叠的生效期间内不能有相同成员组合
     */
    default List<String> valideBeforeSave(DynamicObject[] choosedObjs) {
        List<String> errors = new ArrayList<>(16);
        List<OrgMemberDto> checkedOrgs = getCheckedOrg();
        // With no organization checked there is nothing to compare, and an empty list is returned.
        if (checkedOrgs.isEmpty()) {
            return errors;
        }
        Long modelId = getModelId();
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Long accountId = modelCache.getDimension(SysDimensionEnum.Account.getNumber()).getId();
        Map<Integer, Long> controlDimMap = ControlRuleHelper.getControlDimMap(modelId, getBussModelId());
        Set<Long> checkedIds = checkedOrgs.stream().map(OrgMemberDto::getId).collect(Collectors.toSet());
        List<ControlRuleAllotOrgPojo> rules = ControlRuleHelper.getControlRuleAllotOrgPojos(choosedObjs, controlDimMap, accountId, modelCache, getBussModelId());
        // The chosen rules are checked as if already assigned to the checked organizations. This
        // replaces the ids loaded from their stored records.
        rules.forEach(rule -> rule.setOrgIds(checkedIds));
        errors.addAll(checkSelf(rules, modelCache, accountId));

        List<Long> choosedIds = rules.stream().map(ControlRuleAllotOrgPojo::getId).collect(Collectors.toList());
        // Finds other rules of the same model that already hold a checked organization, matched
        // either as an organization or as an organization property.
        QFilter filter = new QFilter("controlrulemainid.model.id", "=", modelId)
                .and(new QFilter("controlrulemainid", "not in", choosedIds))
                .and(new QFilter("allotedorg.id", "in", checkedIds).or(new QFilter("property.id", "in", checkedIds)));
        List<Map<String, String>> oldDocs = ControlRuleHelper.getAllotorgList(new QFilter[]{filter});
        Set<Long> otherIds = oldDocs.stream().map(doc -> IDUtils.toLong(doc.get("controlrulemainid"))).collect(Collectors.toSet());
        // When no other rule holds these organizations, only the self-check errors apply.
        if (otherIds.isEmpty()) {
            return errors;
        }
        // The other rules are loaded with the entity type of the first chosen object, so
        // choosedObjs must hold at least one object at this point.
        DynamicObject[] others = BusinessDataServiceHelper.load(otherIds.toArray(), choosedObjs[0].getDataEntityType());
        List<ControlRuleAllotOrgPojo> oldRules = ControlRuleHelper.getControlRuleAllotOrgPojos(others, controlDimMap, accountId, modelCache, getBussModelId());
        // A new formatter is created on each call. dateOverlap uses it to drop the time of day.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Set<Long> reported = new HashSet<>(16);
        Map<Long, HashSet<Long>> orgIdMap = new HashMap<>(16);
        for (ControlRuleAllotOrgPojo rule : rules) {
            for (ControlRuleAllotOrgPojo oldRule : oldRules) {
                // Only pairs whose effective periods overlap are compared. reported and orgIdMap
                // are shared across all pairs.
                if (ControlRuleHelper.dateOverlap(sdf, rule.getEffectiveDate(), rule.getInvalidDate(), oldRule.getEffectiveDate(), oldRule.getInvalidDate())) {
                    checkControlRuleAllotOrg(errors, modelCache, accountId, controlDimMap, reported, orgIdMap, rule, oldRule, oldDocs);
                }
            }
        }
        return errors;
    }

    /**
     * 以已选组织替换控制方式的分配记录；记录所在的组织视图取业务模型的组织视图
     */
    default void setOrg(DynamicObject mainDynamic) {
        Long mainId = mainDynamic.getLong("id");
        // All existing records of the rule are deleted first, so the checked list fully replaces
        // them. An empty list leaves the rule with no records.
        DeleteServiceHelper.delete("eb_ocntrolrule_allotorg", new QFilter[]{new QFilter("controlrulemainid", "=", mainId)});
        // Every record gets the business model's view of the Entity dimension.
        Long view = ModelCacheContext.getOrCreate(getModelId()).getViewByBusModelAndDimNumber(getBussModelId(), SysDimensionEnum.Entity.getNumber());
        List<DynamicObject> records = new ArrayList<>(16);
        for (OrgMemberDto org : getCheckedOrg()) {
            DynamicObject record = BusinessDataServiceHelper.newDynamicObject("eb_ocntrolrule_allotorg");
            record.set("controlrulemainid", mainId);
            // Organization properties go to the property field and everything else goes to
            // allotedorg. This matches how getAllotorgList reads the records back.
            record.set("property".equals(org.getType()) ? "property" : "allotedorg", org.getId());
            record.set("view", view);
            records.add(record);
        }
        // modifydate is set only on mainDynamic, which this method does not save. Only the new
        // records are saved here.
        mainDynamic.set("modifydate", new Date());
        SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
    }
}
