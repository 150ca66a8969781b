/*
 * Shows a dialog listing report templates, restricted to the model and the template ids that the
 * opening form passes as custom parameters, and returns the chosen templates' ids to that form.
 * initialize hooks this plugin onto the list control as a filter listener, so setFilter adds the
 * restriction whenever the list queries. The confirm button reads the selected rows and hands back
 * their primary keys as a list of Long.
 */
package kd.epm.eb.formplugin.report.batchexport;

import java.util.EventObject;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;

/**
 * 添加模板弹窗
 *
 */
public class BgmReportBatchExportAddTemplatePlugin extends AbstractListPlugin implements SetFilterListener {

    @Override
    public void initialize() {
        super.initialize();
        BillList billList = this.getControl("billlistap");
        billList.addSetFilterListener(this);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btn_ok");
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // The restriction is appended to the existing filters rather than replacing them, so
        // filters set by the base class stay in force.
        e.getQFilters().add(this.getQFilter());
    }

    private QFilter getQFilter() {
        // templateIds arrives as a Base64-serialized collection and is decoded on every filter
        // call; its result becomes the value of the in condition, combined by AND with the model
        // match.
        return new QFilter("model", "=", this.getFormCustomParam("model"))
                .and("id", "in", SerializationUtils.deSerializeFromBase64((String) this.getFormCustomParam("templateIds")));
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String opKey = ((Control) evt.getSource()).getKey();
        if ("btn_ok".equals(opKey)) {
            clickConfirm();
        }
    }

    private void clickConfirm() {
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // With no selection the dialog stays open and nothing is returned, so the parent only ever
        // receives a non-empty list.
        if (selectedRows.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要添加的报表模板", "", ""));
            return;
        }
        // Each primary key is converted with IDUtils.toLong, so the parent receives a List of
        // Long, not the raw key objects.
        this.getView().returnDataToParent(selectedRows.stream().map(e -> IDUtils.toLong(e.getPrimaryKeyValue()))
                .collect(Collectors.toList()));
        this.getView().close();
    }
}
