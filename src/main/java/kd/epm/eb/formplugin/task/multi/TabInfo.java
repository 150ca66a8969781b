/*
 * Serializable, mutable bean for one tab of a multi-tab page: the key that identifies it and the
 * name that is shown.
 */
package kd.epm.eb.formplugin.task.multi;

import java.io.Serializable;

/**
 * 多页签中的一个页签
 */
public class TabInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String tabKey;
    private String tabName;

    public String getTabKey() {
        return tabKey;
    }

    public void setTabKey(String tabKey) {
        this.tabKey = tabKey;
    }

    public String getTabName() {
        return tabName;
    }

    public void setTabName(String tabName) {
        this.tabName = tabName;
    }
}
