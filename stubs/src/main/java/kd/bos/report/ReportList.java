// Stand-in for the host platform's report list control: the report's rows are entry rows under the control's key.
package kd.bos.report;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.EntryGrid;

public class ReportList extends EntryGrid {

    public ReportListModel getReportModel() {
        return new ReportListModel();
    }

    /** The rows the report shows. */
    public class ReportListModel {
        public DynamicObject getRowData(int row) {
            return row < 0 || row >= model.getEntryRowCount(key) ? null : model.getEntryRowEntity(key, row);
        }
    }
}
