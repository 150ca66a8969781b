/*
 * Tells the parent whether to show or hide an account-creating-organization column.
 */
package kd.epm.eb.formplugin.PCPage.event.dataintegration;

import kd.epm.eb.formplugin.PCPage.event.PCPageEvent;

/**
 * 子页面告知父页面：科目创建组织列（isRef 为辅助的）是否显示；isInit 为真时是页面初次加载
 */
public class UpdateAcctOrgShowEvent extends PCPageEvent {

    /**
     * showCol is the requested visibility; isRef picks which of the two columns it applies to.
     */
    private final boolean showCol;
    private final boolean isRef;
    /**
     * Marks the first load rather than a later user change.
     */
    private final boolean init;

    public UpdateAcctOrgShowEvent(boolean showCol, boolean isRef, boolean init) {
        this.showCol = showCol;
        this.isRef = isRef;
        this.init = init;
    }

    public boolean isShowCol() {
        return showCol;
    }

    public boolean isRef() {
        return isRef;
    }

    public boolean isInit() {
        return init;
    }
}
