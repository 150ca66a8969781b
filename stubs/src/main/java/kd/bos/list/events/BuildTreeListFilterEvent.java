// Stand-in for the host platform's event where plug-ins filter the tree of a tree list.
package kd.bos.list.events;

import java.util.EventObject;

public class BuildTreeListFilterEvent extends EventObject {
    public BuildTreeListFilterEvent(Object source) {
        super(source);
    }
}
