// Stand-in for the host platform's report form plug-in base: the hooks the report form calls around a query.
package kd.bos.report.plugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.ReportQueryParam;

public abstract class AbstractReportFormPlugin extends kd.bos.form.plugin.AbstractFormPlugin {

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
}
