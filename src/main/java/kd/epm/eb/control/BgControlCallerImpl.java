/*
 * Computes budget balances for member combinations by reading cells straight from the OLAP cubes
 * behind a business model's datasets. queryBalance resolves the cube names once. For each
 * combination, it builds a filter of detail members, sums the money measure per data type across
 * all cubes, and wraps the sums in a BudgetBalance. Dimensions the model does not know, and null
 * members, are left unfiltered.
 */
package kd.epm.eb.control;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.FacTabFieldDefEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.control.face.IBudgetBalance;

/**
 * 预算控制的余额查询：按控制维度组合汇总业务模型各数据集的预算数、实际数与占用数
 */
public class BgControlCallerImpl {

    /**
     * Name of the money field read from every cell as its amount.
     */
    private static final String MEASURE = FacTabFieldDefEnum.FIELD_MONEY.getField();

    /**
     * One balance a member combination (dimension number → member number): the amounts of the
     * cells at the detail members below each member, over the business model's datasets.
     */
    public Collection<IBudgetBalance> queryBalance(Long modelId, List<Map<String, String>> dimMemberMaps, List<String> settingTypes,
                                                   boolean withOccupation, boolean withActual, Long bizModelId) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        List<String> cubes = new ArrayList<>(4);
        // Cube names join the model number and the dataset number with an underscore, so model M1
        // and dataset DS01 give M1_DS01.
        for (DynamicObject dataset : QueryServiceHelper.query("eb_dataset", "number", new QFilter[]{new QFilter("businessmodel", "=", bizModelId)})) {
            cubes.add(modelCache.getModelobj().getNumber() + "_" + dataset.getString("number"));
        }
        List<IBudgetBalance> balances = new ArrayList<>(dimMemberMaps.size());
        for (Map<String, String> dimMembers : dimMemberMaps) {
            Map<String, String[]> filters = new LinkedHashMap<>(16);
            Map<String, Member> members = new LinkedHashMap<>(16);
            for (Map.Entry<String, String> entry : dimMembers.entrySet()) {
                // A skipped dimension adds no filter, so the cells of all its members are summed,
                // and getMember later returns null for it.
                if (entry.getValue() == null || modelCache.getDimension(entry.getKey()) == null) {
                    continue;
                }
                // The member is recorded even for DataType, so the balance reports the data type
                // the caller named.
                members.put(entry.getKey(), Member.loadFormCache(modelCache.getMember(entry.getKey(), entry.getValue())));
                if (SysDimensionEnum.DataType.getNumber().equals(entry.getKey())) {
                    // budget, actual and occupation are data types themselves, whichever one the caller names
                    continue;
                }
                List<String> details = new ArrayList<>(16);
                // The filter lists the detail members found under the named member with
                // RangeEnum.ALL_DETAIL_INCLUDE, so the sum covers the cells below it.
                for (kd.epm.eb.common.cache.impl.Member detail : modelCache.getMember(entry.getKey(), null, entry.getValue(),
                        RangeEnum.ALL_DETAIL_INCLUDE.getIndex())) {
                    details.add(detail.getNumber());
                }
                filters.put(entry.getKey(), details.toArray(new String[0]));
            }
            // Amounts are keyed by each cell's DataType member number, so budget, actual and
            // occupation amounts accumulate separately.
            Map<String, BigDecimal> amounts = new HashMap<>(4);
            for (String cube : cubes) {
                // Try-with-resources closes each cube connection even if select or a cell read
                // throws.
                try (OlapConnection connection = new OlapConnection(cube)) {
                    for (OlapConnection.Cell cell : connection.select(filters)) {
                        Object value = cell.getMeasure(MEASURE);
                        // Cells whose measure is null or not a Number are skipped. The rest are
                        // converted through their text form, so a double 0.1 becomes exactly 0.1
                        // in the sum.
                        if (value instanceof Number) {
                            amounts.merge(String.valueOf(cell.getMember(SysDimensionEnum.DataType.getNumber())),
                                    new BigDecimal(value.toString()), BigDecimal::add);
                        }
                    }
                }
            }
            // Only the members named Budget, Actual and Occupation are read. A missing one counts
            // as zero, and actual or occupation is zero whenever its flag is false, even if cells
            // were found.
            balances.add(new BudgetBalance(members, amounts.getOrDefault("Budget", BigDecimal.ZERO),
                    withActual ? amounts.getOrDefault("Actual", BigDecimal.ZERO) : BigDecimal.ZERO,
                    withOccupation ? amounts.getOrDefault("Occupation", BigDecimal.ZERO) : BigDecimal.ZERO,
                    userDefinedDimensions(modelCache, bizModelId), modelId));
        }
        return balances;
    }

    /**
     * Keeps the business model's dimensions that are not system dimensions, copied into the
     * model-layer Dimension type.
     */
    private static Collection<Dimension> userDefinedDimensions(IModelCacheHelper modelCache, Long bizModelId) {
        List<Dimension> dims = new ArrayList<>(4);
        for (kd.epm.eb.common.cache.impl.Dimension dim : modelCache.getDimensionListByBusModel(bizModelId)) {
            if (SysDimensionEnum.getEnumByNumber(dim.getNumber()) == null) {
                dims.add(new Dimension(dim.getId(), dim.getName(), dim.getNumber()));
            }
        }
        return dims;
    }

    /**
     * 一个组合的余额：余额 = 预算数 - 实际数 - 占用数
     */
    private static final class BudgetBalance implements IBudgetBalance {

        private final Map<String, Member> members;

        private final BigDecimal budget;

        private final BigDecimal actual;

        private final BigDecimal occupation;

        private final Collection<Dimension> userDefinedDimensions;

        private final Long modelId;

        BudgetBalance(Map<String, Member> members, BigDecimal budget, BigDecimal actual, BigDecimal occupation,
                      Collection<Dimension> userDefinedDimensions, Long modelId) {
            this.members = members;
            this.budget = budget;
            this.actual = actual;
            this.occupation = occupation;
            this.userDefinedDimensions = userDefinedDimensions;
            this.modelId = modelId;
        }

        @Override
        public BizModel getBizModel() {
            // A lambda serves as the BizModel, exposing only the user-defined dimensions.
            return () -> userDefinedDimensions;
        }

        @Override
        public Member getMember(boolean budgetSide, String dimNumber) {
            // The member is looked up by dimension number alone; a dimension skipped in
            // queryBalance gives null.
            return members.get(dimNumber);
        }

        @Override
        public BigDecimal getBalance() {
            // Example: budget 100, actual 30 and occupation 20 give a balance of 50; the result is
            // negative when actual plus occupation exceeds budget.
            return budget.subtract(actual).subtract(occupation);
        }

        @Override
        public Map<String, Object> toMap() {
            // Insertion order fixes the key order: the four amounts first, then members, then
            // modelId.
            Map<String, Object> map = new LinkedHashMap<>(8);
            map.put("budget", budget);
            map.put("actual", actual);
            map.put("occupation", occupation);
            map.put("balance", getBalance());
            Map<String, String> numbers = new LinkedHashMap<>(16);
            // Members are reduced to their numbers; a null member maps to null instead of
            // throwing.
            members.forEach((dim, member) -> numbers.put(dim, member == null ? null : member.getNumber()));
            map.put("members", numbers);
            map.put("modelId", modelId);
            return map;
        }
    }
}
