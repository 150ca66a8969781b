/*
 * Runs the task monitoring report by forwarding each form, report, tree, tab, F7 and async event
 * to static methods of BgTaskMonitoringReportPluginHelper, passing itself so the helper can work
 * on this plugin's view and model. Most handlers run the inherited ReportFormPlugin behaviour
 * first and the helper second. afterDoOperation reverses that order, and several handlers call
 * only the helper. The data-bind and query-finished events both end in the same helper afterQuery
 * step, and verifyQuery lets the helper veto a query before the inherited checks run.
 */
package kd.epm.eb.formplugin.task;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.RowCellStyle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.report.events.CellStyleRule;
import kd.bos.report.events.TreeReportListEvent;
import kd.epm.eb.business.job.viewplugintask.IViewPluginAsyncTask;
import kd.epm.eb.formplugin.executeanalyse.ReportFormPlugin;
import kd.epm.eb.formplugin.task.helper.BgTaskMonitoringReportPluginHelper;

public class BgTaskMonitoringReportPlugin extends ReportFormPlugin implements BeforeF7SelectListener, TreeNodeQueryListener, TabSelectListener, IViewPluginAsyncTask {

    /**
     * Kept as a plain pass-through to the inherited tree report setup.
     */
    @Override
    public void setTreeReportList(TreeReportListEvent treeReportListEvent) {
        super.setTreeReportList(treeReportListEvent);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        BgTaskMonitoringReportPluginHelper.afterCreateNewData(this);
    }

    @Override
    public void initDefaultQueryParam(ReportQueryParam queryParam) {
        super.initDefaultQueryParam(queryParam);
        BgTaskMonitoringReportPluginHelper.initDefaultQueryParam(this, queryParam);
    }


    /**
     * Runs the helper's afterQuery step after every data bind, not only after a query, so whatever
     * it applies is also in place when the form first binds.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        BgTaskMonitoringReportPluginHelper.afterQuery(this);
    }

    @Override
    public void afterQuery(ReportQueryParam queryParam) {
        super.afterQuery(queryParam);
        // A null query parameter skips the helper step; the inherited afterQuery has already run
        // by then.
        if (queryParam == null) {
            return;
        }
        BgTaskMonitoringReportPluginHelper.afterQuery(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        BgTaskMonitoringReportPluginHelper.beforeF7Select(this, beforeF7SelectEvent);
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        // The helper is asked first, and the inherited verifyQuery decides only when the helper
        // returns true, so either check can block the query.
        boolean canQuery = BgTaskMonitoringReportPluginHelper.verifyQuery(this, queryParam);
        if (canQuery) {
            return super.verifyQuery(queryParam);
        }
        return false;
    }


    @Override
    public void afterSetModelValue(DynamicObject scheme) {
        super.afterSetModelValue(scheme);
        BgTaskMonitoringReportPluginHelper.afterSetModelValue(this, scheme);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        // The helper handles the finished operation before the inherited handler runs, the reverse
        // of the order used in beforeDoOperation.
        BgTaskMonitoringReportPluginHelper.afterDoOperation(this, e);
        super.afterDoOperation(e);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        BgTaskMonitoringReportPluginHelper.beforeDoOperation(this, args);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BgTaskMonitoringReportPluginHelper.registerListener(this, e);
    }

    /**
     * Only the helper handles closed callbacks; the inherited closedCallBack is not invoked.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        BgTaskMonitoringReportPluginHelper.closedCallBack(this, closedCallBackEvent);
    }

    /**
     * Property changes go to the helper alone, without the inherited propertyChanged.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        BgTaskMonitoringReportPluginHelper.propertyChanged(this, e);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        BgTaskMonitoringReportPluginHelper.itemClick(this, evt);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        BgTaskMonitoringReportPluginHelper.click(this, evt);
    }

    @Override
    public void queryTreeNodeChildren(TreeNodeEvent evt) {
        BgTaskMonitoringReportPluginHelper.queryTreeNodeChildren(this, evt);
    }

    /**
     * Declared public and returning the inherited model unchanged.
     */
    @Override
    public IDataModel getModel() {
        return super.getModel();
    }

    @Override
    public void setRowCellStyleEvent(List<RowCellStyle> rowCellStyles) {
        super.setRowCellStyleEvent(rowCellStyles);
    }

    @Override
    public void setCellStyleRules(List<CellStyleRule> cellStyleRules) {
        super.setCellStyleRules(cellStyleRules);
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        BgTaskMonitoringReportPluginHelper.tabSelected(this, tabSelectEvent);
    }
    /**
     * Entry point for background work: the action id and parameter map go unchanged to the helper.
     */
    public void asyncTask(String actionIdString, Map<String, Object> paramMap) {
        BgTaskMonitoringReportPluginHelper.asyncTask(this, actionIdString, paramMap);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent e) {
        BgTaskMonitoringReportPluginHelper.hyperLinkClick(this, e);
    }

}
