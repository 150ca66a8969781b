// Stand-in for the host platform's report form plug-in base: the hooks the report form calls around a query.
package kd.bos.report.plugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.RowCellStyle;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.report.events.CellStyleRule;
import kd.bos.report.events.TreeReportListEvent;

public abstract class AbstractReportFormPlugin extends kd.bos.form.plugin.AbstractFormPlugin implements CellClickListener {

    /** Before the first query: the plug-in fills the default filter. */
    public void initDefaultQueryParam(ReportQueryParam queryParam) {
    }

    /** Before a query runs; false stops it. */
    public boolean verifyQuery(ReportQueryParam queryParam) {
        return true;
    }

    /** After the values of a filter scheme were set on the model. */
    public void afterSetModelValue(DynamicObject scheme) {
    }

    /** After a query ran and the report list got its rows. */
    public void afterQuery(ReportQueryParam queryParam) {
    }

    /** Before a tree report list is shown: the plug-in may name its tree columns. */
    public void setTreeReportList(TreeReportListEvent event) {
    }

    /** Before the rows are shown: the plug-in may add row and cell styles. */
    public void setRowCellStyleEvent(List<RowCellStyle> rowCellStyles) {
    }

    /** Before the rows are shown: the plug-in may add conditional cell style rules. */
    public void setCellStyleRules(List<CellStyleRule> cellStyleRules) {
    }
}
