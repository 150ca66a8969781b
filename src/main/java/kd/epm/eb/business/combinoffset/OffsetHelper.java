/*
 * Turns offset entry objects into cube data and writes it. getBgDataFromOffsetEntryObjects builds
 * one BgData per entry row. Its dataset comes from the account member or the business model's
 * first dataset, and its members are filled for every dimension of that dataset.
 * mergeBgdatasAndSaveToOlap then drops data with any missing member, sums data that share dataset
 * and members, and saves each sum through its own OLAP connection.
 */
package kd.epm.eb.business.combinoffset;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.olap.dataSources.OlapConnection;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.FacTabFieldDefEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.BgData;
import kd.epm.eb.common.olapdao.OlapTraceServiceHelper;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.olap.service.AlgoCalcUtils;

/**
 * 抵销分录与多维数据：分录的每一行是抵销组织（offsetorg）上的一个数据——科目、期间、版本、数据类型、币种取自分录，
 * 度量为金额，辅助维度取 selfdim1..N（业务模型中的非系统辅助维度，按维度顺序），数据集的其它维度取其"无"成员
 */
public class OffsetHelper {

    /** 分录本身给出成员的维度；业务模型的其余维度是辅助维度 */
    private static final List<String> ENTRY_DIMS = Arrays.asList(SysDimensionEnum.Entity.getNumber(),
            SysDimensionEnum.Account.getNumber(), SysDimensionEnum.BudgetPeriod.getNumber(), SysDimensionEnum.Version.getNumber(),
            SysDimensionEnum.DataType.getNumber(), SysDimensionEnum.Currency.getNumber(), SysDimensionEnum.Metric.getNumber());
    /**
     * Member used for the Metric dimension of every row.
     */
    private static final String MONEY = "Money";

    private OffsetHelper() {
    }

    /** 业务模型的辅助维度编码 */
    public static List<String> getAssistDims(Long modelId, Long busModelId) {
        // Keeps the business model's dimensions in model order, minus the entry dimensions.
        return ModelCacheContext.getOrCreate(modelId).getDimensionListByBusModel(busModelId).stream()
                .map(Dimension::getNumber).filter(number -> !ENTRY_DIMS.contains(number)).collect(Collectors.toList());
    }

    /**
     * Returns null when the reference field is empty, which later makes mergeBgdatasAndSaveToOlap
     * skip the data.
     */
    private static String number(DynamicObject obj, String field) {
        DynamicObject ref = obj.getDynamicObject(field);
        return ref == null ? null : ref.getString("number");
    }

    /** 分录各行的数据 */
    public static List<BgData> getBgDataFromOffsetEntryObjects(Collection<DynamicObject> entries, IModelCacheHelper modelCache) {
        List<BgData> datas = new ArrayList<>(16);
        for (DynamicObject entry : entries) {
            Long busModelId = entry.getDynamicObject("busmodel").getLong("id");
            // Only non-preset assist dimensions map to the selfdim fields, and their order fixes
            // the field numbers.
            List<String> selfDims = getAssistDims(modelCache.getModelobj().getId(), busModelId).stream()
                    .filter(number -> !modelCache.getDimension(number).isPreset()).collect(Collectors.toList());
            List<Long> busModelDatasets = DatasetServiceHelper.getInstance().getDataSetIdByBizModelId(busModelId);
            for (DynamicObject row : entry.getDynamicObjectCollection("entryentity")) {
                String account = number(row, "account");
                Member accountMember = modelCache.getMember(SysDimensionEnum.Account.getNumber(), account);
                // The account member's own dataset wins. Otherwise the first dataset of the
                // business model is used. A row with neither is skipped.
                Long datasetId = accountMember != null && accountMember.getDatasetId() != null ? accountMember.getDatasetId()
                        : busModelDatasets.isEmpty() ? null : busModelDatasets.get(0);
                if (datasetId == null) {
                    continue;
                }
                Map<String, String> members = new LinkedHashMap<>(16);
                for (Dimension dimension : modelCache.getDimensionList(datasetId)) {
                    String dim = dimension.getNumber();
                    String member;
                    if (SysDimensionEnum.Entity.getNumber().equals(dim)) {
                        member = number(entry, "offsetorg");
                    } else if (SysDimensionEnum.Account.getNumber().equals(dim)) {
                        member = account;
                    } else if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dim)) {
                        member = number(entry, "period");
                    } else if (SysDimensionEnum.Metric.getNumber().equals(dim)) {
                        member = MONEY;
                    } else if (ENTRY_DIMS.contains(dim)) {
                        // For the remaining entry dimensions, the lower-cased dimension number
                        // names the entry field, so a dimension numbered Version is read from
                        // field version.
                        member = number(entry, dim.toLowerCase());
                    } else if (selfDims.contains(dim)) {
                        // Position in selfDims plus one picks the field, so the third non-preset
                        // assist dimension reads selfdim3.
                        member = number(entry, "selfdim" + (selfDims.indexOf(dim) + 1));
                    } else {
                        // Any other dimension of the dataset gets its none member.
                        member = dimension.getNoneNumber();
                    }
                    members.put(dim, member);
                }
                // A missing amount is stored as zero, so the row still produces data.
                BigDecimal amount = row.getBigDecimal("amount");
                datas.add(new BgData(datasetId, members, amount == null ? BigDecimal.ZERO : amount));
            }
        }
        return datas;
    }

    /** 相同数据集与成员的数据合计后写入多维库（覆盖原值）；traceInfo 记为这次写入所属的分录编码 */
    public static void mergeBgdatasAndSaveToOlap(List<BgData> bgdatas, IModelCacheHelper modelCache, String traceInfo) {
        // Nothing is written, and no trace info is set, for a null or empty list.
        if (bgdatas == null || bgdatas.isEmpty()) {
            return;
        }
        OlapTraceServiceHelper.setTraceOpInfo(traceInfo);
        // The key list compares by dataset id and by member map content. For example, two rows
        // with amounts 100 and 50 and identical members give one datum of 150.
        Map<List<Object>, BgData> merged = new LinkedHashMap<>(bgdatas.size());
        for (BgData data : bgdatas) {
            // One null member, for example an empty offset organization, drops that datum
            // entirely.
            if (data.getMemberMap().values().stream().anyMatch(Objects::isNull)) {
                continue;
            }
            BgData sum = merged.computeIfAbsent(Arrays.asList(data.getDatasetId(), data.getMemberMap()),
                    k -> new BgData(data.getDatasetId(), data.getMemberMap(), BigDecimal.ZERO));
            sum.setValue(sum.getValue().add(data.getValue()));
        }
        for (BgData data : merged.values()) {
            // A new connection is opened per merged datum for its dataset's cube and closed by
            // try-with-resources after the single save.
            try (OlapConnection connection = new OlapConnection(AlgoCalcUtils.getCubeNumber(data.getDatasetId()))) {
                connection.save(data.getMemberMap(), FacTabFieldDefEnum.FIELD_MONEY.getField(), data.getValue());
            }
        }
    }
}
