// Stand-in for the host platform's page change of a list.
package kd.bos.form.events;

import java.util.EventObject;

public class PagerClickEvent extends EventObject {
    private final int pageIndex;

    public PagerClickEvent(Object source, int pageIndex) {
        super(source);
        this.pageIndex = pageIndex;
    }

    public int getPageIndex() {
        return pageIndex;
    }
}
