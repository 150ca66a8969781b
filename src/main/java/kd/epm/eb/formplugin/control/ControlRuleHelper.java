/*
 * Reads and builds the data used when assigning organizations to control rules. getAllotorgList
 * flattens assignment records into string maps, and getOrgList turns those into OrgMemberDto.
 * getControlDimMap lists the control dimensions in order. getControlRuleAllotOrgPojos turns rule
 * documents into the member-combination objects that AllotOrg compares, and dateOverlap decides
 * which rule pairs are compared at all. ruleNumberUpgrade is a separate pass that fills missing
 * dimension ids on stored rules. All methods are static and keep no state.
 */
package kd.epm.eb.formplugin.control;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.servicehelper.DimensionServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.central.OrgMemberDto;
import kd.epm.eb.common.dao.rulecontrol.ControlRuleAllotOrgPojo;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.control.utils.BgControlRuleUtils;
import kd.epm.eb.model.utils.ModelUtil;

/**
 * 控制方式的分配组织（eb_ocntrolrule_allotorg：controlrulemainid、allotedorg 或 property、view）
 * 与分配组织校验所需的控制维度、成员组合。
 */
public class ControlRuleHelper {

    private static final String ALLOT_ORG = "eb_ocntrolrule_allotorg";

    private ControlRuleHelper() {
    }

    /**
     * 分配记录：controlrulemainid、orgId、orgNumber、orgName、type（组织属性为 property，组织为 org）、view
     */
    public static List<Map<String, String>> getAllotorgList(QFilter[] filters) {
        List<Map<String, String>> records = new ArrayList<>(16);
        for (DynamicObject row : QueryServiceHelper.query(ALLOT_ORG, "controlrulemainid,allotedorg.id,allotedorg.number,allotedorg.name,"
                + "property.id,property.number,property.name,view", filters)) {
            // A record is an organization property when property.id is non-empty. Its id, number
            // and name are then read from property, otherwise from allotedorg.
            boolean property = IDUtils.isNotEmptyLong(row.getLong("property.id"));
            String prefix = property ? "property." : "allotedorg.";
            Map<String, String> record = new HashMap<>(8);
            record.put("controlrulemainid", row.getString("controlrulemainid"));
            record.put("orgId", row.getString(prefix + "id"));
            record.put("orgNumber", row.getString(prefix + "number"));
            record.put("orgName", row.getString(prefix + "name"));
            // type is either property or org. AllotOrg.setOrg writes the property field only for
            // type property.
            record.put("type", property ? "property" : "org");
            record.put("view", row.getString("view"));
            records.add(record);
        }
        return records;
    }

    public static List<OrgMemberDto> getOrgList(QFilter[] filters) {
        List<OrgMemberDto> orgs = new ArrayList<>(16);
        for (Map<String, String> record : getAllotorgList(filters)) {
            orgs.add(new OrgMemberDto(IDUtils.toLong(record.get("orgId")), record.get("orgNumber"), record.get("orgName"), record.get("type")));
        }
        return orgs;
    }

    /**
     * 控制维度的位次（从 1 起，即维度分录的 userdefined 序号）到维度 id：预算管理与 BG 体系取业务模型的控制维度，
     * 其他体系取体系的自定义维度
     */
    public static Map<Integer, Long> getControlDimMap(Long modelId, Long bussModelId) {
        Map<Integer, Long> controlDimMap = new LinkedHashMap<>(8);
        if (CommonUtils.isBgmdModel(modelId) || ModelUtil.isBGModel(modelId)) {
            for (Dimension dimension : BgControlRuleUtils.getBusinessModelList(modelId, bussModelId)) {
                // Positions are 1-based and follow list order, e.g. three dimensions map 1, 2 and
                // 3 to their ids.
                controlDimMap.put(controlDimMap.size() + 1, dimension.getId());
            }
        } else {
            for (DynamicObject dimension : DimensionServiceHelper.getUserDefineDimensionList(modelId, true)) {
                controlDimMap.put(controlDimMap.size() + 1, dimension.getLong("id"));
            }
        }
        return controlDimMap;
    }

    /**
     * 控制方式的成员组合：交叉分组的维度分录按行记入 oblIndex，其余分录、科目分录与逐一成员范围记入 noOblMembers；
     * 组织取其已分配的组织
     */
    public static List<ControlRuleAllotOrgPojo> getControlRuleAllotOrgPojos(DynamicObject[] mainObjs, Map<Integer, Long> controlDimMap,
                                                                             Long accountId, IModelCacheHelper modelCache, Long bussModelId) {
        List<ControlRuleAllotOrgPojo> rules = new ArrayList<>(mainObjs.length);
        for (DynamicObject main : mainObjs) {
            ControlRuleAllotOrgPojo rule = new ControlRuleAllotOrgPojo(main.getLong("id"), main.getString("number"),
                    main.getDate("effectivedate"), main.getDate("invaliddate"));
            Map<Long, Map<Long, Set<Integer>>> oblIndex = rule.getOblIndex();
            Map<Long, Set<Long>> noObl = rule.getNoOblMembers();
            // Account entries without an account are skipped. Accounts are stored as plain members
            // under the account dimension id.
            for (DynamicObject account : main.getDynamicObjectCollection("accounts")) {
                if (account.getDynamicObject("account") != null) {
                    noObl.computeIfAbsent(accountId, k -> new HashSet<>(16)).add(account.getDynamicObject("account").getLong("id"));
                }
            }
            DynamicObjectCollection dims = main.getDynamicObjectCollection("dimentions");
            for (int i = 0; i < dims.size(); i++) {
                DynamicObject row = dims.get(i);
                // A dimension row counts as cross-grouped only when the rule has a group and the
                // row has a group account. The row's account and members are then indexed by the
                // row position i, so members on the same row belong together.
                boolean cross = main.getDynamicObject("group") != null && row.getDynamicObject("groupaccount") != null;
                if (cross) {
                    oblIndex.computeIfAbsent(accountId, k -> new HashMap<>(16))
                            .computeIfAbsent(row.getDynamicObject("groupaccount").getLong("id"), k -> new HashSet<>(8)).add(i);
                }
                // A row holds up to seven member slots, userdefined1 to userdefined7, each with
                // its dimension id in the matching userdefineddimid field. Slots missing either
                // value are ignored.
                for (int j = 1; j <= 7; j++) {
                    DynamicObject member = row.getDynamicObject("userdefined" + j);
                    Long dimId = row.getLong("userdefineddimid" + j);
                    if (member == null || IDUtils.isEmptyLong(dimId)) {
                        continue;
                    }
                    if (cross) {
                        oblIndex.computeIfAbsent(dimId, k -> new HashMap<>(16)).computeIfAbsent(member.getLong("id"), k -> new HashSet<>(8)).add(i);
                    } else {
                        noObl.computeIfAbsent(dimId, k -> new HashSet<>(16)).add(member.getLong("id"));
                    }
                }
            }
            // Each member range is expanded through the model cache, using the business model's
            // view of that dimension. Ranges whose dimension is not in the cache, or that have no
            // member, are skipped.
            for (DynamicObject range : main.getDynamicObjectCollection("obomemranges")) {
                DynamicObject oboDim = range.getDynamicObject("obodim");
                DynamicObject oboMember = range.getDynamicObject("obomember");
                Dimension dimension = oboDim == null ? null : modelCache.getDimension(oboDim.getLong("id"));
                if (dimension == null || oboMember == null) {
                    continue;
                }
                Long view = modelCache.getViewByBusModelAndDimNumber(bussModelId, dimension.getNumber());
                // memrange is parsed as an integer, so a non-numeric value throws here.
                int scope = RangeEnum.getRangeByVal(Integer.parseInt(range.getString("memrange"))).getValue();
                for (Member member : modelCache.getMember(dimension.getNumber(), view, oboMember.getString("number"), scope)) {
                    noObl.computeIfAbsent(dimension.getId(), k -> new HashSet<>(16)).add(member.getId());
                }
            }
            StringJoiner compose = new StringJoiner(",");
            // compose lists the control dimensions the rule uses, in controlDimMap order, e.g.
            // "11,13". AllotOrg compares these strings for equality.
            for (Long dimId : controlDimMap.values()) {
                if (oblIndex.containsKey(dimId) || noObl.containsKey(dimId)) {
                    compose.add(String.valueOf(dimId));
                }
                // Tracks the dimension with the most plain members. A later dimension replaces it
                // only when its count is strictly larger, so ties keep the earlier one.
                int count = noObl.getOrDefault(dimId, new HashSet<>()).size();
                if (count > rule.getMaxNoOblDimCount()) {
                    rule.setMaxNoOblDim(dimId, count);
                }
            }
            rule.setUserDefineDimCompose(compose.toString());
            Set<Long> orgIds = new HashSet<>(16);
            // Organization ids are read from the stored assignment records, with one query per
            // rule.
            getOrgList(new QFilter[]{new QFilter("controlrulemainid", "=", rule.getId())}).forEach(org -> orgIds.add(org.getId()));
            rule.setOrgIds(orgIds);
            rules.add(rule);
        }
        return rules;
    }

    /**
     * 两段生效期间是否重叠（含首尾当天）：日期为空时生效取 1970-01-01、失效取 2300-01-01，只比较日期
     */
    public static boolean dateOverlap(SimpleDateFormat sdf, Date newEffectiveDate, Date newInvalidDate, Date oldEffectiveDate, Date oldInvalidDate) {
        try {
            // Formatting and parsing back drops the time of day, so only calendar dates are
            // compared.
            Date newStart = sdf.parse(newEffectiveDate == null ? "1970-01-01" : sdf.format(newEffectiveDate));
            Date newEnd = sdf.parse(newInvalidDate == null ? "2300-01-01" : sdf.format(newInvalidDate));
            Date oldStart = sdf.parse(oldEffectiveDate == null ? "1970-01-01" : sdf.format(oldEffectiveDate));
            Date oldEnd = sdf.parse(oldInvalidDate == null ? "2300-01-01" : sdf.format(oldInvalidDate));
            // Both ends are inclusive: a period that ends on the day another starts counts as
            // overlapping. Two periods with no dates at all always overlap.
            return newStart.compareTo(oldEnd) <= 0 && oldStart.compareTo(newEnd) <= 0;
        } catch (ParseException e) {
            // An unparsable date counts as no overlap, so that pair is not checked.
            return false;
        }
    }

    /**
     * 历史数据升级：维度分录中有成员而未记维度的位次，补记成员所属维度，列表才能按维度显示成员
     */
    public static void ruleNumberUpgrade(Long modelId) {
        List<DynamicObject> changed = new ArrayList<>(16);
        // Loads every rule of the model with only its id and dimension entries.
        for (DynamicObject main : BusinessDataServiceHelper.load("eb_bgcontrolrulemain", "id,dimentions", new QFilter("model", "=", modelId).toArray())) {
            boolean upgraded = false;
            for (DynamicObject row : main.getDynamicObjectCollection("dimentions")) {
                for (int j = 1; j <= 7; j++) {
                    DynamicObject member = row.getDynamicObject("userdefined" + j);
                    if (member != null && IDUtils.isEmptyLong(row.getLong("userdefineddimid" + j))) {
                        Object dimension = member.get("dimension");
                        // The member's dimension may be an object or a raw id; in both cases its
                        // id is written.
                        row.set("userdefineddimid" + j, dimension instanceof DynamicObject ? ((DynamicObject) dimension).getLong("id") : IDUtils.toLong(dimension));
                        upgraded = true;
                    }
                }
            }
            // Only rules that changed are collected, and they are saved in one batch at the end.
            if (upgraded) {
                changed.add(main);
            }
        }
        if (!changed.isEmpty()) {
            SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        }
    }
}
