/*
 * Holds where a context menu item applies. SpreadContainer reads only isViewport when adding menu
 * items.
 */
package kd.epm.eb.spread.command.style;

import java.io.Serializable;

/**
 * 右键菜单生效的区域：viewport 为表格数据区
 */
public class ContextMenuWorkArea implements Serializable {
    private static final long serialVersionUID = 1L;

    private boolean viewport;

    public boolean isViewport() {
        return viewport;
    }

    /**
     * Returns this so calls can be chained.
     */
    public ContextMenuWorkArea setViewport(boolean viewport) {
        this.viewport = viewport;
        return this;
    }
}
