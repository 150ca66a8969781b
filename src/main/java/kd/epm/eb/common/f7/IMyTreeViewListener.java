/*
 * Contract for a tree owner that records which nodes are open, so an expand state survives node
 * redraws and round trips through the page cache.
 */
package kd.epm.eb.common.f7;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;

/**
 * 树控件展开、折叠状态的监听：展开的节点 id 记在页面缓存 openIds 中，节点重绘时据此保持展开
 */
public interface IMyTreeViewListener {

    void changeFoldingStatus(List<String> changeOpenIds, List<String> changeCloseIds);

    Set<String> getOpenIds();

    /**
     * Adds first and removes second, so an id that appears in both lists ends up closed. The set
     * passed in is changed in place, and the whole set is then written back as Base64.
     */
    default void changeFoldingStatusCache(IPageCache pageCache, List<String> changeOpenIds, List<String> changeCloseIds, Set<String> openIds) {
        openIds.addAll(changeOpenIds);
        changeCloseIds.forEach(openIds::remove);
        pageCache.put("openIds", SerializationUtils.serializeToBase64(openIds));
    }

    /** 节点本身展开，其下已记录为展开的节点也展开 */
    default void synOpenIds(IPageCache pageCache, TreeNode node) {
        // Recursion only enters children whose id is in getOpenIds, so a closed child stops the
        // walk even when its own descendants are recorded as open.
        node.setIsOpened(true);
        if (node.getChildren() != null) {
            for (TreeNode child : node.getChildren()) {
                if (getOpenIds().contains(child.getId())) {
                    synOpenIds(pageCache, child);
                }
            }
        }
    }
}
