/*
 * Queries permission records where the user holds the give flag, in both the single-dimension
 * table eb_dimmembperm and the dimension-group table eb_dimgroupperm. From them it reports the
 * models, the business models, or the dimension short numbers involved. Both tables are read with
 * the filter built by giveFilter, so any change there affects every method.
 */
package kd.epm.eb.common.permission;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.utils.IDUtils;

/**
 * 用户持有授权（give）权限的记录：单维度记录 eb_dimmembperm，维度组合记录 eb_dimgroupperm
 */
public class MembPermRecordUtil {

    private MembPermRecordUtil() {
    }

    /** 用户可授权的维度（组合），以逗号连接的维度简码表示 */
    public static Set<String> getDimShortNumStrOnGivePerm(Long userId, Long modelId, Long bizModelId) {
        Set<String> result = new HashSet<>(8);
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        // Records for business model 0 are always included, together with the given business model
        // when it is not empty.
        QFilter filter = giveFilter(userId).and(new QFilter("model", "=", modelId)).and(bizModelFilter(bizModelId));
        for (DynamicObject row : QueryServiceHelper.query("eb_dimmembperm", "dimension", filter.toArray())) {
            // Dimension ids that are no longer in the model cache are skipped.
            Dimension dimension = modelCache.getDimension(row.getLong("dimension"));
            if (dimension != null) {
                result.add(dimension.getShortNumber());
            }
        }
        for (DynamicObject row : QueryServiceHelper.query("eb_dimgroupperm", "dims", filter.toArray())) {
            List<String> shortNumbers = new ArrayList<>(4);
            // Numbers are looked up untrimmed, unknown ones are left out, and the rest keep their
            // stored order. For example, "Entity,Gone,Account" with Gone unknown yields the short
            // numbers of Entity and Account, joined by a comma.
            for (String number : row.getString("dims").split(",")) {
                Dimension dimension = modelCache.getDimension(number);
                if (dimension != null) {
                    shortNumbers.add(dimension.getShortNumber());
                }
            }
            // Because the result is a set, a group that reduces to the same string as a single
            // dimension or as another group appears only once.
            result.add(String.join(",", shortNumbers));
        }
        return result;
    }

    /** 用户持有授权权限的体系 */
    public static Set<Long> getModelIdsOnGivePerm(Long userId) {
        Set<Long> modelIds = new HashSet<>(8);
        for (String entity : new String[]{"eb_dimmembperm", "eb_dimgroupperm"}) {
            // There is no model filter here; model ids from both tables are merged into one set.
            QueryServiceHelper.query(entity, "model", giveFilter(userId).toArray()).forEach(row -> modelIds.add(row.getLong("model")));
        }
        return modelIds;
    }

    /** 用户持有授权权限的业务模型（0 为所有业务模型） */
    public static Set<Long> getBizModelIdsOnGivePerm(Long userId, Long modelId) {
        Set<Long> bizModelIds = new HashSet<>(8);
        for (String entity : new String[]{"eb_dimmembperm", "eb_dimgroupperm"}) {
            // The result can contain 0 for records that apply to every business model.
            QueryServiceHelper.query(entity, "bizmodel", giveFilter(userId).and(new QFilter("model", "=", modelId)).toArray())
                    .forEach(row -> bizModelIds.add(row.getLong("bizmodel")));
        }
        return bizModelIds;
    }

    private static QFilter giveFilter(Long userId) {
        return new QFilter("user", "=", userId).and(new QFilter("give", "=", true));
    }

    static QFilter bizModelFilter(Long bizModelId) {
        List<Long> ids = new ArrayList<>(2);
        // 0 is always in the list, so an empty id gives "in (0)" and an id of 5 gives "in (0, 5)".
        ids.add(0L);
        if (IDUtils.isNotEmptyLong(bizModelId)) {
            ids.add(bizModelId);
        }
        return new QFilter("bizmodel", "in", ids);
    }
}
