/*
 * Backs the execution-analysis grid, which sets budget, actual and occupation side by side. The
 * query parameters hold a list of member numbers per dimension, and the permission methods prune
 * these lists in place. getAnalyseData then expands each listed member to its leaves, reads the
 * dataset's cube once, and sums every cell into each row and column member it falls under.
 * convertMap lays those sums out by grid column and derives the rate and balance. The layout
 * helpers map row dimensions to grid columns and build option trees.
 */
package kd.epm.eb.business.executeanalyse;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.olap.dataSources.OlapConnection;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.FacTabFieldDefEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.execanalyse.AnalyseColTypeGroup;
import kd.epm.eb.common.execanalyse.AnalysePreColType;
import kd.epm.eb.common.execanalyse.AnalyseQueryParameter;

/**
 * 执行分析的查询：行列控件、权限过滤、分析数据的取数与整理
 */
public class AnalyseBudgetQueryService {

    private static final AnalyseBudgetQueryService INSTANCE = new AnalyseBudgetQueryService();

    /**
     * 立方体中的金额度量
     */
    private static final String MEASURE = FacTabFieldDefEnum.FIELD_MONEY.getField();

    /**
     * BUDGET, ACTUAL and OCCUPATION are the data type member numbers that typeIndex matches
     * against cube cells.
     */
    private static final String BUDGET = "Budget";

    private static final String ACTUAL = "Actual";

    private static final String OCCUPATION = "Occupation";

    private AnalyseBudgetQueryService() {
    }

    public static AnalyseBudgetQueryService getInstance() {
        return INSTANCE;
    }

    // region 行列

    /**
     * A grid column whose mapped value is a dimension number is a row dimension column.
     */
    public boolean isDimensionCol(String value, IModelCacheHelper modelCacheHelper) {
        // False for a null value or for one that is no dimension number of the model.
        return value != null && modelCacheHelper.getDimension(value) != null;
    }

    /**
     * The grid column of each row dimension, in row dimension order.
     */
    public List<String> getRowDimControlKeys(List<String> rowDimKeys, Map<String, String> colKeyMap) {
        return new ArrayList<>(getRowDimControlKeyMap(rowDimKeys, colKeyMap).values());
    }

    /**
     * For each row dimension, the first grid column in colKeyMap's order whose value is that
     * dimension. A row dimension without a column is left out, so getRowDimControlKeys can be
     * shorter than rowDimKeys.
     */
    public Map<String, String> getRowDimControlKeyMap(List<String> rowDimKeys, Map<String, String> colKeyMap) {
        Map<String, String> keys = new LinkedHashMap<>(16);
        for (String rowDimKey : rowDimKeys) {
            for (Map.Entry<String, String> entry : colKeyMap.entrySet()) {
                if (rowDimKey.equals(entry.getValue())) {
                    keys.put(rowDimKey, entry.getKey());
                    break;
                }
            }
        }
        return keys;
    }

    /**
     * The data columns grouped by their preset output column.
     */
    public AnalyseColTypeGroup classifyAnalyseColType(AnalyseQueryParameter queryParameter) {
        AnalyseColTypeGroup group = new AnalyseColTypeGroup();
        for (String colKey : queryParameter.getColKeyList()) {
            // Columns whose mapped value is no preset output number are not grouped.
            AnalysePreColType type = AnalysePreColType.getColByNumber(queryParameter.getColKeys().get(colKey));
            if (type != null) {
                group.add(type, colKey);
            }
        }
        return group;
    }

    /**
     * The members before the dimension are those of the row the next page starts at.
     */
    public boolean isPreMemberSame(String[] curRange, String[] nextPageStartRowMembers, int dimSize) {
        // Compares only the first dimSize entries, and both arrays need at least that many; a null
        // in curRange counts as a difference. With dimSize 2, {E1,A1,X} and {E1,A1,Y} count as the
        // same.
        for (int i = 0; i < dimSize; i++) {
            if (curRange[i] == null || !curRange[i].equals(nextPageStartRowMembers[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * The options as a tree under the dimension: an option whose ancestor is no option hangs at
     * the top.
     */
    public TreeNode getDimMemberTree(IModelCacheHelper modelCacheHelper, String dimKey, Long viewId, List<String> options) {
        TreeNode root = new TreeNode(null, dimKey, dimKey);
        Set<String> optionSet = new LinkedHashSet<>(options);
        List<TreeNode> children = new ArrayList<>(16);
        Map<String, TreeNode> nodes = new HashMap<>(16);
        Map<String, List<TreeNode>> childrenOf = new HashMap<>(16);
        // Each option hangs under its nearest ancestor that is also an option. With options A and
        // A11, A11 sits under A; with A1 added, it sits under A1. A member the view does not know
        // goes to the top.
        for (String option : options) {
            Member member = modelCacheHelper.getMember(dimKey, viewId, option);
            String parentOption = null;
            for (Member parent = member == null ? null : member.getParent(); parent != null; parent = parent.getParent()) {
                if (optionSet.contains(parent.getNumber())) {
                    parentOption = parent.getNumber();
                    break;
                }
            }
            TreeNode node = new TreeNode(parentOption == null ? dimKey : parentOption, option, option);
            nodes.put(option, node);
            if (parentOption == null) {
                children.add(node);
            } else {
                childrenOf.computeIfAbsent(parentOption, k -> new ArrayList<>(16)).add(node);
            }
        }
        // Children are attached after the loop because a parent option may come later in the list
        // than its children.
        childrenOf.forEach((parentOption, list) -> nodes.get(parentOption).setChildren(list));
        root.setChildren(children);
        return root;
    }
    // endregion

    // region 期间

    /**
     * The first (isMin) or last detail period under the period given as a member, a base data
     * object or a number; null when it does not resolve.
     */
    public String getMinOrMaxPeriodNumber(Object period, IModelCacheHelper modelCacheHelper, boolean isMin) {
        String number;
        if (period instanceof Member) {
            number = ((Member) period).getNumber();
        } else if (period instanceof DynamicObject) {
            number = ((DynamicObject) period).getString("number");
        } else {
            // Any other object is read through toString as a number.
            number = period == null ? null : period.toString();
        }
        if (number == null || number.isEmpty()) {
            return null;
        }
        // Takes the period and everything below it; the loop then keeps leaves only.
        List<Member> details = modelCacheHelper.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), null, number,
                RangeEnum.ALL_DETAIL_INCLUDE.getIndex());
        String found = null;
        for (Member detail : details) {
            if (!detail.isLeaf()) {
                continue;
            }
            // Numbers compare as strings, so the order is character order: leaves P01, P02 and P12
            // give P01 as the minimum and P12 as the maximum.
            if (found == null || (isMin ? detail.getNumber().compareTo(found) < 0 : detail.getNumber().compareTo(found) > 0)) {
                found = detail.getNumber();
            }
        }
        return found;
    }
    // endregion

    // region 权限

    /**
     * The ancestors of the accounts with data: their rows carry the sums.
     */
    public Set<String> getExceptAccounts(Long modelId, Long bizModelId, Set<String> existDataMembers) {
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        Long viewId = modelCacheHelper.getViewByBusModelAndDimNumber(bizModelId, SysDimensionEnum.Account.getNumber());
        Set<String> accounts = new LinkedHashSet<>(16);
        // Every ancestor of a data account is collected, then the data accounts themselves are
        // removed. Data on A11 and A12, under A1 under A, gives {A1, A}; unknown numbers add
        // nothing.
        for (String number : existDataMembers) {
            Member member = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), viewId, number);
            for (Member parent = member == null ? null : member.getParent(); parent != null; parent = parent.getParent()) {
                accounts.add(parent.getNumber());
            }
        }
        accounts.removeAll(existDataMembers);
        return accounts;
    }

    /**
     * The audit trail, when the dataset has one and the query does not choose, is its root.
     */
    public void queryAuditTrail(AnalyseQueryParameter queryParameter) {
        String auditTrail = SysDimensionEnum.AuditTrail.getNumber();
        IModelCacheHelper modelCacheHelper = queryParameter.getModelCacheHelper();
        // Leaves the query alone when it already names audit trail members or when the dataset has
        // no audit trail dimension; otherwise the root member alone is queried.
        if (queryParameter.getQueryParam().containsKey(auditTrail)
                || !modelCacheHelper.getDimensionMap(queryParameter.getDatasetId()).containsKey(auditTrail)) {
            return;
        }
        Member root = modelCacheHelper.getRootMember(auditTrail, null);
        if (root != null) {
            List<String> members = new ArrayList<>(1);
            members.add(root.getNumber());
            queryParameter.getQueryParam().put(auditTrail, members);
        }
    }

    /**
     * With the dimension permission check on, every dimension keeps only the members the user
     * may read.
     */
    public void queryMemberPerms(AnalyseQueryParameter queryParameter) {
        // Only an explicit TRUE turns checking on; null counts as off.
        if (!Boolean.TRUE.equals(queryParameter.getCheckDimPerm())) {
            return;
        }
        for (String dimKey : new ArrayList<>(queryParameter.getQueryParam().keySet())) {
            filterDimPerm(queryParameter, dimKey);
        }
    }

    private void filterDimPerm(AnalyseQueryParameter queryParameter, String dimKey) {
        IModelCacheHelper modelCacheHelper = queryParameter.getModelCacheHelper();
        Long bizModelId = queryParameter.getBizModelId();
        Long viewId = modelCacheHelper.getViewByBusModelAndDimNumber(bizModelId, dimKey);
        // A null id set means no member restriction for this dimension, so its list stays as it
        // is.
        Set<Long> permIds = DimMembPermHelper.getReadPermMembIds(dimKey, queryParameter.getModelId(), bizModelId, viewId, true);
        if (permIds == null) {
            return;
        }
        // Removes in place from the query's own list; numbers the view cannot resolve are removed
        // too.
        queryParameter.getQueryParam().get(dimKey).removeIf(number -> {
            Member member = modelCacheHelper.getMember(dimKey, viewId, number);
            return member == null || !permIds.contains(member.getId());
        });
    }

    /**
     * Page dimensions keep the readable members; true when one is left with none.
     */
    public boolean filterPageDimPerm(AnalyseQueryParameter queryParameter) {
        boolean empty = false;
        for (String dimKey : queryParameter.getPageDimKeys()) {
            // This is the same list that filterDimPerm prunes, so the isEmpty check below sees the
            // pruned result; page dimensions absent from the query are skipped.
            List<String> members = queryParameter.getQueryParam().get(dimKey);
            if (members == null) {
                continue;
            }
            filterDimPerm(queryParameter, dimKey);
            // Keeps filtering the other page dimensions even after one comes out empty.
            empty |= members.isEmpty();
        }
        return empty;
    }

    /**
     * The column dimension keeps the readable members; the range total keeps its periods.
     */
    public void filterColDimPerm(AnalyseQueryParameter queryParameter, boolean showTotal) {
        String colDimKey = queryParameter.getColDimKey();
        // Filters only when the column dimension appears in the query.
        if (colDimKey != null && queryParameter.getQueryParam().containsKey(colDimKey)) {
            filterDimPerm(queryParameter, colDimKey);
        }
    }

    public boolean isAllColNotHasPerm(String separator, AnalyseQueryParameter queryParameter) {
        // True when the column dimension has no list or an empty one.
        List<String> colMembers = queryParameter.getQueryParam().get(queryParameter.getColDimKey());
        return colMembers == null || colMembers.isEmpty();
    }

    public boolean isAllDimExistMember(AnalyseQueryParameter queryParameter) {
        // False as soon as any dimension's list is null or empty.
        for (List<String> members : queryParameter.getQueryParam().values()) {
            if (members == null || members.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /**
     * The dimensions budget control checks for the dataset's business model, by number.
     */
    public List<String> getControlDimensions(Long modelId, Long dataSetId) {
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        // Resolves the dataset's business model first, then delegates.
        return getControlDimensions(modelId, modelCacheHelper.getBusModelByDataSet(dataSetId), dataSetId);
    }

    public List<String> getControlDimensions(Long modelId, Long bizModelId, Long dataSetId) {
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        List<String> numbers = new ArrayList<>(16);
        // Dimension ids the model cache cannot resolve are dropped; the order follows
        // getControlDimension.
        for (Long dimId : ExecuteAnalyseUtil.getInstance().getControlDimension(bizModelId)) {
            kd.epm.eb.common.cache.impl.Dimension dimension = modelCacheHelper.getDimension(dimId);
            if (dimension != null) {
                numbers.add(dimension.getNumber());
            }
        }
        return numbers;
    }
    // endregion

    // region 取数

    /**
     * One row a row-member combination and column member: the row key ("!" between members),
     * the column member, then budget, actual and occupation, summed from the dataset's cube over
     * the detail members below each member and over the page members.
     */
    public List<Object[]> getAnalyseData(AnalyseQueryParameter queryParameter) {
        IModelCacheHelper modelCacheHelper = queryParameter.getModelCacheHelper();
        Dataset dataset = modelCacheHelper.getDataSet(queryParameter.getDatasetId());
        // The cube number is the model number, an underscore, then the dataset number: model M1
        // and dataset DS give M1_DS. An unknown dataset leaves the part after the underscore
        // empty.
        String cube = modelCacheHelper.getModelobj().getNumber() + "_" + (dataset == null ? "" : dataset.getNumber());
        Map<String, List<String>> queryParam = queryParameter.getQueryParam();
        List<String> rowDimKeys = queryParameter.getRowDimKeys();
        String colDimKey = queryParameter.getColDimKey();
        // detail member → the queried members it sums into, a dimension
        Map<String, Map<String, List<String>>> owners = new HashMap<>(16);
        Map<String, String[]> filters = new LinkedHashMap<>(16);
        for (Map.Entry<String, List<String>> entry : queryParam.entrySet()) {
            String dimKey = entry.getKey();
            // the data types are the budget, actual and occupation figures themselves, whichever data type the page shows
            if (modelCacheHelper.getDimension(dimKey) == null || SysDimensionEnum.DataType.getNumber().equals(dimKey)) {
                continue;
            }
            Long viewId = modelCacheHelper.getViewByDataSetAndDimNumber(queryParameter.getDatasetId(), dimKey);
            Map<String, List<String>> dimOwners = new HashMap<>(16);
            for (String number : entry.getValue()) {
                // Each queried member expands to itself and everything below it, and only leaves
                // go into the filter. Each leaf records every queried member it sums into:
                // querying E and E1, with leaf E11 under E1 under E, gives E11 → [E, E1].
                for (Member detail : modelCacheHelper.getMember(dimKey, viewId, number, RangeEnum.ALL_DETAIL_INCLUDE.getIndex())) {
                    if (detail.isLeaf()) {
                        dimOwners.computeIfAbsent(detail.getNumber(), k -> new ArrayList<>(2)).add(number);
                    }
                }
            }
            owners.put(dimKey, dimOwners);
            // The cube is filtered on leaves only; the data type dimension gets no filter, so
            // cells of every data type come back.
            filters.put(dimKey, dimOwners.keySet().toArray(new String[0]));
        }
        Map<String, BigDecimal[]> sums = new LinkedHashMap<>(16);
        // try-with-resources closes the connection even when a read fails.
        try (OlapConnection connection = new OlapConnection(cube)) {
            for (OlapConnection.Cell cell : connection.select(filters)) {
                Object value = cell.getMeasure(MEASURE);
                // Cells without a numeric money value are skipped.
                if (!(value instanceof Number)) {
                    continue;
                }
                int type = typeIndex(cell.getMember(SysDimensionEnum.DataType.getNumber()));
                // Data types other than the three are ignored.
                if (type < 0) {
                    continue;
                }
                // A cell adds to every row key and column member it belongs to, so with the owners
                // above it counts in both the E rows and the E1 rows.
                for (String rowKey : rowKeys(cell, rowDimKeys, owners)) {
                    for (String colMember : owners.get(colDimKey).getOrDefault(cell.getMember(colDimKey), new ArrayList<>(0))) {
                        // The key is the row key, a tab, then the column member; each slot of the
                        // array stays null until a cell of that data type adds to it.
                        BigDecimal[] values = sums.computeIfAbsent(rowKey + "\t" + colMember, k -> new BigDecimal[3]);
                        // Going through the text keeps a double such as 0.1 as 0.1 instead of its
                        // binary expansion.
                        values[type] = (values[type] == null ? BigDecimal.ZERO : values[type]).add(new BigDecimal(value.toString()));
                    }
                }
            }
        }
        List<Object[]> rows = new ArrayList<>(sums.size());
        sums.forEach((key, values) -> {
            String[] parts = key.split("\t");
            rows.add(new Object[]{parts[0], parts[1], values[0], values[1], values[2]});
        });
        // Sorted by row key text; the sort is stable, so within a row the columns keep their
        // first-seen order.
        rows.sort(Comparator.comparing(row -> (String) row[0]));
        return rows;
    }

    private static int typeIndex(String dataType) {
        if (BUDGET.equals(dataType)) {
            return 0;
        }
        if (ACTUAL.equals(dataType)) {
            return 1;
        }
        return OCCUPATION.equals(dataType) ? 2 : -1;
    }

    private static List<String> rowKeys(OlapConnection.Cell cell, List<String> rowDimKeys, Map<String, Map<String, List<String>>> owners) {
        List<String> keys = new ArrayList<>(1);
        keys.add("");
        for (String rowDimKey : rowDimKeys) {
            // Builds the cross product of the owners of each row dimension: E11 → [E, E1] and A11
            // → [A1] give E!A1 and E1!A1. When any row dimension has no owner for the cell, the
            // list becomes empty and the cell is dropped.
            List<String> members = owners.getOrDefault(rowDimKey, new HashMap<>(0)).getOrDefault(cell.getMember(rowDimKey), new ArrayList<>(0));
            List<String> next = new ArrayList<>(keys.size() * members.size());
            for (String key : keys) {
                for (String member : members) {
                    next.add(key.isEmpty() ? member : key + "!" + member);
                }
            }
            keys = next;
        }
        return keys;
    }

    /**
     * The grid values a row key, in column key order: each data column takes the value of its
     * column member and output column; the execution rate is actual / budget in percent, the
     * balance budget - actual - occupation.
     */
    public Map<String, Object[]> convertMap(List<Object[]> analyseData, AnalyseQueryParameter queryParameter) {
        List<String> colKeyList = queryParameter.getColKeyList();
        Map<String, String> colKeys = queryParameter.getColKeys();
        Map<String, Object[]> result = new LinkedHashMap<>(16);
        for (Object[] row : analyseData) {
            String rowKey = (String) row[0];
            // The column member is matched to grid keys as entryentity_, then the member
            // lowercased with dots turned to underscores, an underscore, and the output type
            // number. Member P.01 gives entryentity_p_01_ followed by the type number.
            String colMemberKey = ((String) row[1]).replace(".", "_").toLowerCase();
            // One value array per row key, sized to the column list; columns that no sum reaches
            // stay null.
            Object[] values = result.computeIfAbsent(rowKey, k -> new Object[colKeyList.size()]);
            for (int i = 0; i < colKeyList.size(); i++) {
                String colKey = colKeyList.get(i);
                AnalysePreColType type = AnalysePreColType.getColByNumber(colKeys.get(colKey));
                if (type != null && colKey.equals("entryentity_" + colMemberKey + "_" + colKeys.get(colKey))) {
                    values[i] = value(type, (BigDecimal) row[2], (BigDecimal) row[3], (BigDecimal) row[4]);
                }
            }
        }
        return result;
    }

    private static Object value(AnalysePreColType type, BigDecimal budget, BigDecimal actual, BigDecimal occupation) {
        // A data type without any cell counts as zero here.
        BigDecimal b = budget == null ? BigDecimal.ZERO : budget;
        BigDecimal a = actual == null ? BigDecimal.ZERO : actual;
        BigDecimal o = occupation == null ? BigDecimal.ZERO : occupation;
        switch (type) {
            case BUDGET:
                return b;
            case ACTUAL:
                return a;
            case OCCUPATION:
                return o;
            case BUD_ACT_RATE:
                // The rate is actual × 100 / budget to two places, rounded half up, as text with
                // %: budget 200 and actual 50 give 25.00%. A zero budget gives null.
                return b.signum() == 0 ? null : a.multiply(BigDecimal.valueOf(100)).divide(b, 2, RoundingMode.HALF_UP) + "%";
            case CONTROL_BALANCE:
                // Budget 200, actual 50 and occupation 30 give a balance of 120.
                return b.subtract(a).subtract(o);
            default:
                return null;
        }
    }
    // endregion
}
