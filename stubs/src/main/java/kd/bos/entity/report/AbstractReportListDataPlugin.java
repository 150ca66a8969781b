// Stand-in for the host platform's base of report data plug-ins: the report form asks it for the rows of a query.
package kd.bos.entity.report;

import kd.bos.algo.DataSet;

public abstract class AbstractReportListDataPlugin {

    /** The rows of the report for this query; the second argument is the report's selected object, if any. */
    public abstract DataSet query(ReportQueryParam reportQueryParam, Object selectedObj) throws Throwable;
}
