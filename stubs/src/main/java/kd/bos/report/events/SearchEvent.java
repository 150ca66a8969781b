// Stand-in for the host platform's event of a report search: the filter panel's query button was pressed.
package kd.bos.report.events;

import java.util.EventObject;

public class SearchEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    public SearchEvent(Object source) {
        super(source);
    }
}
