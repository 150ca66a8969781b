/*
 * Looks up data sets by id, business model, model or dimension. Small queries find ids, business
 * models and owning models; the owning model's cache (ModelCacheContext) supplies Dataset and
 * dimension objects. Most list results are ordered by data set number. Missing records give null
 * or empty results rather than exceptions.
 */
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
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.Dimension;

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
        // Sorting by number keeps the id order stable across calls.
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
        // A business model matches if any of its viewentry rows uses the dimension. Data sets are
        // then collected from all matching models, so each id appears once.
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
     * 数据集（取自所属体系的缓存）；没有该数据集时为 null。
     */
    public Dataset getDataSet(Long datasetId) {
        // Only the owning model id is read here, because the cache for that model holds the full
        // data set.
        DynamicObject dataset = QueryServiceHelper.queryOne("eb_dataset", "model", new QFilter("id", "=", datasetId).toArray());
        return dataset == null ? null : ModelCacheContext.getOrCreate(dataset.getLong("model")).getDataSet(datasetId);
    }

    /**
     * 体系下的全部数据集。
     */
    public static List<Dataset> getAllDatasets(Long modelId) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        List<Dataset> datasets = new ArrayList<>(16);
        for (DynamicObject dataset : QueryServiceHelper.query("eb_dataset", "id", new QFilter("model", "=", modelId).toArray(), "number")) {
            // Ids come in number order, but data sets that the cache does not return are left out,
            // so the list can be shorter than the query result.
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

    /**
     * 数据集的维度（科目除外，调用方按需加上），按维度顺序；数据集不存在时为空列表。
     */
    public List<Dimension> listDimensionByDatasetId(Long datasetId) {
        List<Dimension> dims = new ArrayList<>(16);
        DynamicObject dataset = datasetId == null ? null : QueryServiceHelper.queryOne("eb_dataset", "model", new QFilter("id", "=", datasetId).toArray());
        if (dataset == null) {
            return dims;
        }
        for (kd.epm.eb.common.cache.impl.Dimension cached : ModelCacheContext.getOrCreate(dataset.getLong("model")).getDimensionList(datasetId)) {
            // The account dimension is dropped here. Other dimensions keep the cache's order.
            if (SysDimensionEnum.Account.getNumber().equals(cached.getNumber())) {
                continue;
            }
            Dimension dim = new Dimension(cached.getId(), cached.getName(), cached.getNumber());
            // The cached sequence is narrowed to int by a plain cast.
            dim.setSeq((int) cached.getSeq());
            dims.add(dim);
        }
        return dims;
    }

    /**
     * 科目成员所在数据集的维度。
     */
    public List<Dimension> listDimensionByAccountId(Long accountId, Long modelId) {
        Member account = ModelCacheContext.getOrCreate(modelId).getMember(SysDimensionEnum.Account.getNumber(), null, accountId);
        // An account that is not in the model cache passes a null id, which yields an empty list
        // without querying.
        return listDimensionByDatasetId(account == null ? null : account.getDatasetId());
    }

    /**
     * 数据集对象（id、编码、名称、业务模型、体系），不存在时为 null。
     */
    public static DynamicObject loadDatasets(Long datasetId) {
        return QueryServiceHelper.queryOne("eb_dataset", "id,number,name,businessmodel,model", new QFilter("id", "=", datasetId).toArray());
    }

    public static DynamicObject[] loadDatasets(Long[] datasetIds) {
        // The order follows data set number, not the order of datasetIds, and unknown ids are
        // simply absent.
        return QueryServiceHelper.query("eb_dataset", "id,number,name,businessmodel,model",
                new QFilter("id", "in", datasetIds).toArray(), "number").toArray(new DynamicObject[0]);
    }

    /**
     * 各业务模型下的数据集id，按编码排序。
     */
    public static List<Long> getDataSetIdByBusModelIds(Set<Long> bizModelIds) {
        List<Long> ids = new ArrayList<>(16);
        // Ids from all the given business models are merged into one list sorted by number, not
        // grouped by model.
        QueryServiceHelper.query("eb_dataset", "id", new QFilter("businessmodel", "in", bizModelIds).toArray(), "number")
                .forEach(d -> ids.add(d.getLong("id")));
        return ids;
    }

    /**
     * 体系下的全部数据集id，按编码排序。
     */
    public static Long[] queryDatasetIds(long modelId) {
        return QueryServiceHelper.query("eb_dataset", "id", new QFilter("model", "=", modelId).toArray(), "number")
                .stream().map(d -> d.getLong("id")).toArray(Long[]::new);
    }

    /**
     * 执行分析用的数据集维度：带维度在业务模型中的视图、成员树实体与是否预置。
     */
    public List<Dimension> listDimensionByDatasetId_Exec(Long datasetId) {
        // Dimensions are built first and then enriched in place, so the returned objects are the
        // same ones listed. A missing data set gives an empty list before the second lookup.
        List<Dimension> dims = listDimensionByDatasetId(datasetId);
        DynamicObject dataset = loadDatasets(datasetId);
        if (dataset == null) {
            return dims;
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(dataset.getLong("model"));
        for (Dimension dim : dims) {
            kd.epm.eb.common.cache.impl.Dimension cached = modelCache.getDimension(dim.getNumber());
            // The view is resolved per dimension number within the data set's business model.
            dim.setViewId(modelCache.getViewByBusModelAndDimNumber(dataset.getLong("businessmodel"), dim.getNumber()));
            dim.setMemberModel(cached.getMemberModel());
            dim.setPreset(cached.isPreset());
        }
        return dims;
    }

    /**
     * 数据集所属的业务模型id，数据集不存在时为 null。
     */
    public Long queryBizmodelByDatasetId(Long datasetId) {
        return getBusModelIdByDataset(datasetId);
    }

    /**
     * 体系下含该维度的数据集。
     */
    public static List<Dataset> getAllDatasets(Long modelId, String dimNumber) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        List<Dataset> datasets = new ArrayList<>(16);
        for (Dataset dataset : getAllDatasets(modelId)) {
            // The model cache is obtained once and reused for every data set's dimension map. The
            // number order from getAllDatasets is kept.
            if (modelCache.getDimensionMap(dataset.getId()).containsKey(dimNumber)) {
                datasets.add(dataset);
            }
        }
        return datasets;
    }
}
