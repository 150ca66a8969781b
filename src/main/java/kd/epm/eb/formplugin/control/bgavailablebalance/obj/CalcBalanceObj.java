/*
 * Wraps the attribute map of one balance so the available-balance panel can read it. The
 * constructor takes members, model, control type and coefficient from the map, and files budget,
 * occupation and actual under the combination's budget period. Display helpers resolve period,
 * entity and account names through the model cache, expand a period to the months of its quarter
 * or year, and parse group keys. The extension getters return empty maps and hasGrpData is false,
 * so callers see a single combination with one period.
 */
package kd.epm.eb.formplugin.control.bgavailablebalance.obj;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.BgControlSettingTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.IDUtils;

/**
 * 一个控制维度组合的可用余额及其计算数据，取自余额的属性（budget、actual、occupation、balance、members、modelId、definedDimMem，
 * 可选 controlType、coefficient）：控制期间为组合的预算期间，预算数、占用数与执行数（实际数）记在该期间上。
 */
public class CalcBalanceObj {

    /**
     * Dimension number of the budget period; it is both the key into members and the dimension for
     * every period lookup in the model cache.
     */
    private static final String PERIOD = SysDimensionEnum.BudgetPeriod.getNumber();

    /**
     * The map exactly as passed in; after construction only getCalObj and getUserDefinedDimStr
     * read it.
     */
    private final Map<String, Object> calObj;
    private final Map<String, String> members;
    private final IModelCacheHelper modelCacheHelper;
    private final String controlType;
    private final BigDecimal coefficient;
    private final String currPeriod;
    /**
     * Keyed by period number in insertion order; after construction each of the three maps holds
     * only the current period, but the getters hand out these live maps, so anything a caller adds
     * shows up in getPeriod and getHasActualPeriods.
     */
    private final Map<String, BigDecimal> budgetMap = new LinkedHashMap<>(4);
    private final Map<String, BigDecimal> occupationMap = new LinkedHashMap<>(4);
    private final Map<String, BigDecimal> executeMap = new LinkedHashMap<>(4);

    /**
     * The map must hold members with a budget period entry and a modelId that IDUtils can convert;
     * budget, occupation and actual must be BigDecimal or null, since any other type fails the
     * casts below.
     */
    public CalcBalanceObj(Map<String, Object> paramMap) {
        this.calObj = paramMap;
        this.members = (Map<String, String>) paramMap.get("members");
        this.modelCacheHelper = ModelCacheContext.getOrCreate(IDUtils.toLong(paramMap.get("modelId")));
        // A missing controlType falls back to monthly control and a missing coefficient to one, so
        // a bare balance reads as the month's budget times 1.
        this.controlType = paramMap.get("controlType") == null ? BgControlSettingTypeEnum.MONTH.getNumber() : (String) paramMap.get("controlType");
        this.coefficient = paramMap.get("coefficient") == null ? BigDecimal.ONE : (BigDecimal) paramMap.get("coefficient");
        this.currPeriod = members.get(PERIOD);
        budgetMap.put(currPeriod, (BigDecimal) paramMap.get("budget"));
        occupationMap.put(currPeriod, (BigDecimal) paramMap.get("occupation"));
        executeMap.put(currPeriod, (BigDecimal) paramMap.get("actual"));
    }

    public Map<String, Object> getCalObj() {
        return calObj;
    }

    public IModelCacheHelper getModelCacheHelper() {
        return modelCacheHelper;
    }

    public String getModelType() {
        return modelCacheHelper.getModelobj().getReportType();
    }

    public String getControlType() {
        return controlType;
    }

    public BigDecimal getCoefficient() {
        return coefficient;
    }

    public String getCurrPeriod() {
        return currPeriod;
    }

    /**
     * A fresh list on each call, so changing it leaves budgetMap untouched.
     */
    public List<String> getPeriod() {
        return new ArrayList<>(budgetMap.keySet());
    }

    /** 体系预算期间维度的全部成员编码 */
    public Set<String> getAllPeriod() {
        Set<String> all = new LinkedHashSet<>(64);
        modelCacheHelper.getMembers(null, PERIOD).forEach(member -> all.add(member.getNumber()));
        return all;
    }

    public Map<String, BigDecimal> getBudgetMap() {
        return budgetMap;
    }

    public Map<String, BigDecimal> getOccupationMap() {
        return occupationMap;
    }

    public Map<String, BigDecimal> getExecuteMap() {
        return executeMap;
    }

    /** 预算占用与实际变动：余额属性中没有，为空 */
    public Map<String, BigDecimal> getBudgetOccupation() {
        return Collections.emptyMap();
    }

    public Map<String, BigDecimal> getActualChanges() {
        return Collections.emptyMap();
    }

    /** 组合控制中其它组合（键为“维度:成员”以逗号连接）的数据：单个组合的余额没有 */
    public Map<String, Map<String, BigDecimal>> getExtBgMap() {
        return Collections.emptyMap();
    }

    public Map<String, Map<String, BigDecimal>> getExtOccupationMap() {
        return Collections.emptyMap();
    }

    public Map<String, Map<String, BigDecimal>> getExtExecuteMap() {
        return Collections.emptyMap();
    }

    public Map<String, Map<String, BigDecimal>> getExtBudgetOccupation() {
        return Collections.emptyMap();
    }

    public Map<String, Map<String, BigDecimal>> getExtActualChanges() {
        return Collections.emptyMap();
    }

    public boolean hasGrpData() {
        return false;
    }

    /** 组合键（维度:成员,维度:成员）中维度的成员编码 */
    public String getMemberByDimNumber(String groupKey, String dimNumber) {
        return parseGroupKey(groupKey).get(dimNumber);
    }

    /** 组合键中自定义维度的成员，以 ! 连接 */
    public String userDefinedDim(String groupKey) {
        List<String> userDefined = new ArrayList<>(4);
        parseGroupKey(groupKey).forEach((dim, member) -> {
            // A dimension counts as user-defined when SysDimensionEnum has no entry for its
            // number; members are joined in HashMap iteration order, which need not follow their
            // order in the key, and no such dimension yields an empty string.
            if (SysDimensionEnum.getEnumByNumber(dim) == null) {
                userDefined.add(member);
            }
        });
        return String.join("!", userDefined);
    }

    private static Map<String, String> parseGroupKey(String groupKey) {
        Map<String, String> parsed = new HashMap<>(8);
        // Each comma part is split at its first colon, so a member may itself contain colons;
        // parts with no colon or a leading colon are skipped, and a repeated dimension keeps its
        // last member. Example: "A:1,B:x:y,C" gives A=1 and B=x:y.
        for (String part : groupKey.split(",")) {
            int colon = part.indexOf(':');
            if (colon > 0) {
                parsed.put(part.substring(0, colon), part.substring(colon + 1));
            }
        }
        return parsed;
    }

    public List<String> getHasActualPeriods() {
        List<String> periods = new ArrayList<>(4);
        executeMap.forEach((period, actual) -> {
            // Null and zero actuals are left out, and a value such as 0.00 counts as zero because
            // signum ignores scale.
            if (actual != null && actual.signum() != 0) {
                periods.add(period);
            }
        });
        return periods;
    }

    public boolean hasActual(String period) {
        return getHasActualPeriods().contains(period);
    }

    public boolean hasActual(List<String> periods) {
        // True if any listed period has a non-zero actual; an empty list gives false.
        return periods.stream().anyMatch(this::hasActual);
    }

    /** 期间所在季（quarter）或年（year）的各月，按顺序 */
    public List<String> getPeriodListByCurPeriod(String period, String range) {
        Member member = modelCacheHelper.getMember(PERIOD, null, period);
        Member parent = member == null ? null : member.getParent();
        // Quarter uses the period's parent; year climbs one level more, but only when that
        // grandparent itself has a parent, otherwise it stays at the parent. Any other range
        // behaves like quarter, and a period unknown to the cache gives an empty list.
        if ("year".equals(range) && parent != null && parent.getParent() != null && parent.getParent().getParent() != null) {
            parent = parent.getParent();
        }
        List<String> months = new ArrayList<>(12);
        collectLeaves(parent, months);
        return months;
    }

    private static void collectLeaves(Member member, List<String> months) {
        if (member == null) {
            return;
        }
        if (member.isLeaf()) {
            months.add(member.getNumber());
            return;
        }
        // Leaves are gathered depth-first in child order, so months come out in the order the
        // cache keeps children.
        member.getChildren(true).forEach(child -> collectLeaves(child, months));
    }

    public String getPeriodName(String period) {
        Member member = modelCacheHelper.getMember(PERIOD, null, period);
        // Falls back to the number itself when the model has no such period member.
        return member == null ? period : member.getName();
    }

    public List<String> getTitle() {
        List<String> title = new ArrayList<>(8);
        title.add(PanelUtils.getTitleEntity());
        title.add(PanelUtils.getTitleAccount());
        title.add(PanelUtils.getTitleDimension());
        title.add(PanelUtils.getTitlePeriod());
        title.add(PanelUtils.getTitleBudget());
        title.add(PanelUtils.getTitleCoefficient());
        title.add(PanelUtils.getTitleOccupation());
        title.add(PanelUtils.getTitleExecute());
        return title;
    }

    public String getUserDefinedDimStr() {
        return (String) calObj.get("definedDimMem");
    }

    public String getEntity() {
        String number = members.get(SysDimensionEnum.Entity.getNumber());
        Member entity = number == null ? null : modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), null, number);
        // Empty string when members has no entity or the cache cannot find it; otherwise name and
        // number, e.g. Sales and E01 give Sales(E01).
        return entity == null ? "" : showEntity(entity.getName(), number);
    }

    public String getAccount() {
        String number = members.get(SysDimensionEnum.Account.getNumber());
        Member account = number == null ? null : modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null, number);
        return account == null ? "" : showAccount(account.getName(), number);
    }

    public String showAccount(String name, String number) {
        return name + "(" + number + ")";
    }

    public String showEntity(String name, String number) {
        return name + "(" + number + ")";
    }
}
