package kd.epm.eb.common.utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;

/**
 * 数据集（eb_dataset）查询。数据集属于一个业务模型（businessmodel），其维度是业务模型分录（viewentry）中的维度。
 */
public class DatasetServiceHelper {

    private static final DatasetServiceHelper INSTANCE = new DatasetServiceHelper();

    public static DatasetServiceHelper getInstance() {
        return INSTANCE;
    }

    private DatasetServiceHelper() {
    }

    /**
     * 业务模型下的数据集id，可修改的列表。
     */
    public List<Long> getDataSetIdByBizModelId(Long bizModelId) {
        List<Long> ids = new ArrayList<>(16);
        for (DynamicObject dataset : QueryServiceHelper.query("eb_dataset", "id", new QFilter("businessmodel", "=", bizModelId).toArray(), "number")) {
            ids.add(dataset.getLong("id"));
        }
        return ids;
    }

    /**
     * 含该维度的数据集id。
     */
    public Set<Long> queryDataSetsByDimId(Long dimId) {
        Set<Long> bizModelIds = new HashSet<>(16);
        for (DynamicObject bizModel : QueryServiceHelper.query("eb_businessmodel", "id", new QFilter("viewentry.dimension", "=", dimId).toArray())) {
            bizModelIds.add(bizModel.getLong("id"));
        }
        Set<Long> ids = new HashSet<>(16);
        for (DynamicObject dataset : QueryServiceHelper.query("eb_dataset", "id", new QFilter("businessmodel", "in", bizModelIds).toArray())) {
            ids.add(dataset.getLong("id"));
        }
        return ids;
    }

    /**
     * 体系下的全部数据集。
     */
    public static List<Dataset> getAllDatasets(Long modelId) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        List<Dataset> datasets = new ArrayList<>(16);
        for (DynamicObject dataset : QueryServiceHelper.query("eb_dataset", "id", new QFilter("model", "=", modelId).toArray(), "number")) {
            Dataset cached = modelCache.getDataSet(dataset.getLong("id"));
            if (cached != null) {
                datasets.add(cached);
            }
        }
        return datasets;
    }

    /**
     * 业务模型中该维度所用的视图id。
     */
    public static Long getViewIdByBusModelIdOfDim(Long bizModelId, String dimNumber) {
        DynamicObject bizModel = QueryServiceHelper.queryOne("eb_businessmodel", "model", new QFilter("id", "=", bizModelId).toArray());
        return bizModel == null ? null : ModelCacheContext.getOrCreate(bizModel.getLong("model")).getViewByBusModelAndDimNumber(bizModelId, dimNumber);
    }

    /**
     * 数据集所属的业务模型id，数据集不存在时为 null。
     */
    public Long getBizModelIdByDataSetId(Long datasetId) {
        return getBusModelIdByDataset(datasetId);
    }

    /**
     * 数据集所属的业务模型id，数据集不存在时为 null。
     */
    public static Long getBusModelIdByDataset(Long datasetId) {
        DynamicObject dataset = QueryServiceHelper.queryOne("eb_dataset", "businessmodel", new QFilter("id", "=", datasetId).toArray());
        return dataset == null ? null : dataset.getLong("businessmodel");
    }
}
