// Stand-in for the host platform's entry grid metadata: its columns.
package kd.bos.metadata.form.control;

import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.metadata.form.ContainerAp;

public class EntryAp extends ContainerAp {
    public void setPageRow(int pageRow) {
        properties.put("pageRow", pageRow);
    }

    public void setShowSeq(boolean showSeq) {
        properties.put("showSeq", showSeq);
    }

    @Override
    protected Control newControl() {
        return new EntryGrid();
    }
}
