// Stand-in for the host platform's event before a tree report list is shown.
package kd.bos.report.events;

import java.util.EventObject;

public class TreeReportListEvent extends EventObject {

    public TreeReportListEvent(Object source) {
        super(source);
    }
}
