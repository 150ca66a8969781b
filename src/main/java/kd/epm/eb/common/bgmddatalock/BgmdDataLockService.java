/*
 * Loads the lock ranges of a business model once and returns a checker that tests data ranges
 * against them in memory. Each lock is kept as a parsed JSON object mapping dimension codes to
 * member code lists. The checker answers true when any lock intersects the given range.
 */
package kd.epm.eb.common.bgmddatalock;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 数据锁定（eb_bgmddatalock：model、businessmodel、lockrange 为维度到成员编码列表的 JSON）。
 * 一个锁定范围与数据范围相交：锁定范围的每个维度，数据范围不限该维度或与其成员有交集。
 */
public class BgmdDataLockService {

    private static final BgmdDataLockService INSTANCE = new BgmdDataLockService();

    public static BgmdDataLockService getInstance() {
        return INSTANCE;
    }

    /** 业务模型的锁定范围；没有锁定时为 null */
    public IBgmdDataLockCache getDataLockCache(Long modelId, Long businessModelId) {
        List<JSONObject> locks = new ArrayList<>(16);
        for (DynamicObject lock : QueryServiceHelper.query("eb_bgmddatalock", "lockrange",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("businessmodel", "=", businessModelId)})) {
            locks.add(JSON.parseObject(lock.getString("lockrange")));
        }
        // When there are no rows it returns null rather than a checker, so callers must test for
        // null before calling isDataLockScope. The returned lambda keeps the parsed locks and runs
        // no further queries.
        return locks.isEmpty() ? null : range -> locks.stream().anyMatch(lock -> intersects(lock, range));
    }

    /**
     * Example: lock {Entity:[A,B], Account:[X]} and range {Entity:{B,C}} intersect, because Entity
     * shares B and Account is absent from the range. Range {Entity:{C}} does not intersect. A lock
     * with no dimensions intersects every range.
     */
    private static boolean intersects(JSONObject lock, Map<String, Set<String>> range) {
        for (Map.Entry<String, Object> dim : lock.entrySet()) {
            Set<String> members = range.get(dim.getKey());
            if (members != null && ((Collection<?>) dim.getValue()).stream().noneMatch(members::contains)) {
                return false;
            }
        }
        return true;
    }
}
