/*
 * Reads one central range record by id and exposes its parts. Every public getter loads the record
 * again through loadRange, so several getters on one range mean several loads. Missing references
 * are reported as 0 instead of null.
 */
package kd.epm.eb.business.centralrelation;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 归口管理范围（eb_centralrange）：业务模型（bizmodel）、归口组织所用的组织视图（entityview）、启用状态（enable），
 * 分录 entryentity 按顺序列出归口的维度（dimension）及其视图（view）
 */
public class CentralRelationService {

    private static final String CENTRAL_RANGE = "eb_centralrange";

    private static final CentralRelationService INSTANCE = new CentralRelationService();

    public static CentralRelationService getInstance() {
        return INSTANCE;
    }

    private DynamicObject loadRange(Long centralRangeId) {
        return BusinessDataServiceHelper.loadSingle(centralRangeId, CENTRAL_RANGE);
    }

    /**
     * 归口维度编码，按范围中的顺序
     */
    public Set<String> getCentralRangeDim(Long centralRangeId) {
        // The key set of the ordered map, so dimension order follows the entry rows.
        return getCentralRangeDimView(centralRangeId).keySet();
    }

    /**
     * 归口维度编码 → 视图 id（没有视图为 0），按范围中的顺序
     */
    public Map<String, Long> getCentralRangeDimView(Long centralRangeId) {
        Map<String, Long> result = new LinkedHashMap<>(4);
        // Each row's dimension reference must be set, because its number is read without a null
        // check.
        DynamicObjectCollection rows = loadRange(centralRangeId).getDynamicObjectCollection("entryentity");
        for (DynamicObject row : rows) {
            DynamicObject dimension = row.getDynamicObject("dimension");
            DynamicObject view = row.getDynamicObject("view");
            // If two rows name the same dimension, the later view id wins, while the dimension
            // keeps the position of its first row.
            result.put(dimension.getString("number"), view == null ? 0L : view.getLong("id"));
        }
        return result;
    }

    /**
     * Returns the range's own organization view id, or 0 when none is set.
     */
    public Long getCentralRangeDimViewId(Long centralRangeId) {
        DynamicObject view = loadRange(centralRangeId).getDynamicObject("entityview");
        return view == null ? 0L : view.getLong("id");
    }

    public Long getCentralRangeBizModelId(Long centralRangeId) {
        DynamicObject bizModel = loadRange(centralRangeId).getDynamicObject("bizmodel");
        return bizModel == null ? 0L : bizModel.getLong("id");
    }

    public boolean getCentralRangeStatus(Long centralRangeId) {
        return loadRange(centralRangeId).getBoolean("enable");
    }
}
