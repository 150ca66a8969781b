/*
 * Bean holding the settings sent with a tree. defaultExpandAll is false and the other fields are
 * null until they are set.
 */
package kd.epm.eb.formplugin.customtree.model;

import java.util.Map;

/**
 * 自定义树的配置：是否全部展开、当前节点、各类节点的标签（图标与操作）
 */
public class TreeConfig {
    private boolean defaultExpandAll;
    private String currentNodeKey;
    /**
     * Null until setTag is called; nothing here fills it.
     */
    private Map<String, NodeTag> tag;

    public boolean isDefaultExpandAll() {
        return defaultExpandAll;
    }

    public void setDefaultExpandAll(boolean defaultExpandAll) {
        this.defaultExpandAll = defaultExpandAll;
    }

    public String getCurrentNodeKey() {
        return currentNodeKey;
    }

    public void setCurrentNodeKey(String currentNodeKey) {
        this.currentNodeKey = currentNodeKey;
    }

    public Map<String, NodeTag> getTag() {
        return tag;
    }

    public void setTag(Map<String, NodeTag> tag) {
        this.tag = tag;
    }
}
