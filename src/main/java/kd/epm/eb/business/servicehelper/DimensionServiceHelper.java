/*
 * Works out numbers for the dimensions of a model: the first free field mapping slot and the next
 * sort number for a new dimension. It also lists the custom dimensions with optional ordering and
 * builds a label map from them. The account numbers a data set can use are read from the model
 * cache rather than the store.
 */
package kd.epm.eb.business.servicehelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 体系维度（epm_dimension）的编号分配
 */
public class DimensionServiceHelper {

    private DimensionServiceHelper() {
    }

    /**
     * 数据集可用的科目编码：本数据集的科目及不属于任何数据集的科目
     */
    public static Set<String> getAccountByDataset(Long modelId, Long datasetId) {
        Set<String> numbers = new HashSet<>(16);
        kd.epm.eb.common.cache.impl.Dimension account = kd.epm.eb.common.cache.ModelCacheContext.getOrCreate(modelId)
                .getDimension(kd.epm.eb.common.enums.SysDimensionEnum.Account.getNumber());
        // A model without an account dimension in the cache gives an empty set.
        if (account != null) {
            account.getAllMembersByDataSetId(datasetId).forEach(m -> numbers.add(m.getNumber()));
        }
        return numbers;
    }

    /**
     * 新维度的映射序号（fieldmapped）：体系中未被其他维度占用的最小正整数
     */
    public static String getMappedSeq(Long modelId) {
        Set<String> used = new HashSet<>(16);
        for (DynamicObject dim : QueryServiceHelper.query("epm_dimension", "fieldmapped", new QFilter("model", "=", modelId).toArray())) {
            // Values are compared as strings, so a stored "01" does not count as slot 1.
            used.add(dim.getString("fieldmapped"));
        }
        int seq = 1;
        // Counts up from 1 to the first unused value; with used slots 1, 2 and 4 it returns "3",
        // and with no dimensions it returns "1".
        while (used.contains(String.valueOf(seq))) {
            seq++;
        }
        return String.valueOf(seq);
    }

    /**
     * 新维度的排序号：体系中维度的最大排序号加一
     */
    public static int getDimSeq(Long modelId) {
        int max = 0;
        for (DynamicObject dim : QueryServiceHelper.query("epm_dimension", "dseq", new QFilter("model", "=", modelId).toArray())) {
            max = Math.max(max, dim.getInt("dseq"));
        }
        // With no dimensions the maximum stays 0 and the result is 1; with seqs 2, 5 and 3 it is
        // 6.
        return max + 1;
    }

    /**
     * 体系的自定义维度（成员树为 epm_userdefinedmembertree）；orderBySeq 时按维度排序号排列
     */
    public static List<DynamicObject> getUserDefineDimensionList(Long modelId, boolean orderBySeq) {
        List<DynamicObject> dims = new ArrayList<>(16);
        QFilter filter = new QFilter("model", "=", modelId).and("membermodel", "=", "epm_userdefinedmembertree");
        dims.addAll(QueryServiceHelper.query("epm_dimension", "id,number,name,dseq", filter.toArray()));
        if (orderBySeq) {
            // Without orderBySeq the list keeps whatever order the query returns.
            dims.sort(Comparator.comparingInt(dim -> dim.getInt("dseq")));
        }
        return dims;
    }

    /**
     * 自定义维度编码到“名称.位次”：位次为维度在 getUserDefineDimensionList 中的位置，从 1 开始
     */
    public static Map<String, String> getUserDefineDimensionNumAndNameByModel(Long modelId, boolean orderBySeq) {
        Map<String, String> numAndName = new LinkedHashMap<>(16);
        int seq = 1;
        for (DynamicObject dim : getUserDefineDimensionList(modelId, orderBySeq)) {
            // seq counts positions in the list, not dseq; dimensions P and Q named Product and
            // Region give P to "Product.1" and Q to "Region.2".
            numAndName.put(dim.getString("number"), dim.getString("name") + "." + seq++);
        }
        return numAndName;
    }
}
