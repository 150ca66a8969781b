/*
 * Reads the workbench page's cached data back out of the page cache: the left-hand org tree root
 * and the report list. The two keys are public so that other code writing the cache uses the same
 * names. The two readers handle a missing value differently, one returning null and the other an
 * empty list.
 */
package kd.epm.eb.business.workbench;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.epm.eb.business.workbench.dto.ReportEntryDto;
import kd.epm.eb.common.utils.StringUtils;

/**
 * 工作台页面缓存：左侧组织树与报表列表
 */
public class WorkbenchCacheHelper {

    public static final String LEFT_ROOT_CACHE = "leftRootCache";
    public static final String REPORT_LIST_CACHE = "reportListCache";

    private WorkbenchCacheHelper() {
    }

    /**
     * 左侧组织树的根节点（JSON），没有时为 null
     */
    public static TreeNode getLeftRootCache(IPageCache pageCache) {
        String json = pageCache.get(LEFT_ROOT_CACHE);
        // A missing or empty entry returns null, so callers must build the tree themselves in that
        // case.
        if (StringUtils.isEmpty(json)) {
            return null;
        }
        return SerializationUtils.fromJsonString(json, TreeNode.class);
    }

    /**
     * 报表列表（Base64 序列化），没有时为空列表
     */
    @SuppressWarnings("unchecked")
    public static List<ReportEntryDto> getReportListCache(IPageCache pageCache) {
        String cache = pageCache.get(REPORT_LIST_CACHE);
        if (StringUtils.isEmpty(cache)) {
            // The empty list returned here and below is immutable, so callers must copy it before
            // adding rows.
            return Collections.emptyList();
        }
        List<ReportEntryDto> list = (List<ReportEntryDto>) SerializationUtils.deSerializeFromBase64(cache);
        // A payload that deserializes to null is treated the same as no cache.
        return list == null ? Collections.emptyList() : list;
    }
}
