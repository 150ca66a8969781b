/*
 * Makes the report scheme group tree list sort by the longnumber field.
 */
package kd.epm.eb.formplugin.reportscheme;

import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.mvc.list.TreeListModel;

/**
 * @Description : 报表方案分组管理列表界面
 */
public class ReportSchemeGroupListPlugin extends StandardTreeListPlugin {

    @Override
    public void buildTreeListFilter(BuildTreeListFilterEvent e)
    {
        super.buildTreeListFilter(e);
        Object source = e.getSource();
        // The order parameter is set only when the event source is a TreeListModel. Any other
        // source keeps the query parameters built by the superclass.
        if (source instanceof TreeListModel) {
            TreeListModel treeListModel = (TreeListModel) source;
            treeListModel.getQueryParas().put("order","longnumber");
        }
    }
}
