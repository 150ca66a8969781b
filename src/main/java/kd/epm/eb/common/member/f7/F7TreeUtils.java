/*
 * Stores and restores member picker data in the page cache. Tree nodes are kept as JSON, and bulky
 * strings are gzip-compressed to Base64, with their sizes recorded in LogStats.
 */
package kd.epm.eb.common.member.f7;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.compress.NewGzipUtils;

/**
 * 页面缓存中的树：树节点以 JSON 缓存；大的树数据压缩后缓存
 */
public class F7TreeUtils {

    public static TreeNode getCacheTreeNodeData(String treeNodeJson) {
        // Null or empty JSON, such as a missing cache entry, yields null rather than a parse
        // error.
        if (treeNodeJson == null || treeNodeJson.isEmpty()) {
            return null;
        }
        return SerializationUtils.fromJsonString(treeNodeJson, TreeNode.class);
    }

    public static TreeNode getCacheTreeNodeData(IPageCache pageCache, String key) {
        // A null key returns null without reading the cache.
        return key == null ? null : getCacheTreeNodeData(pageCache.get(key));
    }

    /**
     * 压缩后放入页面缓存
     */
    public static void cacheData(IPageCache pageCache, String key, String data, LogStats stats) {
        String packed = NewGzipUtils.compressToBase64(data);
        // Records the compressed Base64 length, not the raw length.
        stats.add("cacheData.size=" + packed.length());
        pageCache.put(key, packed);
    }

    /**
     * cacheData 放入的数据还原
     */
    public static String getCacheData(String cached, LogStats stats) {
        // Expects a value written by cacheData. A null result is logged as size 0.
        String data = (String) NewGzipUtils.unCompressFormBase64(cached);
        stats.add("getCacheData.size=" + (data == null ? 0 : data.length()));
        return data;
    }
}
