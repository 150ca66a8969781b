// Stand-in for the host platform's base of tree list plug-ins: a list with a tree of groups beside it.
package kd.bos.list.plugin;

import kd.bos.list.events.BuildTreeListFilterEvent;

public abstract class StandardTreeListPlugin extends AbstractListPlugin {
    public void buildTreeListFilter(BuildTreeListFilterEvent e) {
    }
}
