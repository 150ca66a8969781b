// Stand-in for the host platform's base of list plug-ins: the events a list fires on its plug-ins.
package kd.bos.list.plugin;

import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.control.events.BaseDataColumnDependFieldSetEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.list.BillList;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.ListRowClickEvent;

public abstract class AbstractListPlugin extends AbstractFormPlugin {
    /** The host's list view binds its main toolbar (toolbarap): the list's plug-ins hear its item clicks. */
    @Override
    public void registerListener(java.util.EventObject e) {
        super.registerListener(e);
        addItemClickListeners("toolbarap");
    }

    public void setFilter(SetFilterEvent e) {
    }

    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
    }

    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
    }

    public void billListHyperLinkClick(HyperLinkClickArgs args) {
    }

    public void listRowClick(ListRowClickEvent evt) {
    }

    public void beforeShowBill(BeforeShowBillFormEvent e) {
    }

    @Override
    public void packageData(PackageDataEvent e) {
    }

    public void filterContainerInit(FilterContainerInitArgs args) {
    }

    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
    }

    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
    }

    public void baseDataColumnDependFieldSet(BaseDataColumnDependFieldSetEvent args) {
    }

    /** The rows selected in the list control (billlistap); none when the form has no list. */
    public ListSelectedRowCollection getSelectedRows() {
        BillList list = getView().getControl("billlistap");
        return list == null ? new ListSelectedRowCollection() : list.getSelectedRows();
    }

    /** The primary key of the focused row of the list control (billlistap); null when there is none. */
    public Object getFocusRowPkId() {
        BillList list = getView().getControl("billlistap");
        return list == null ? null : list.getFocusRowPkId();
    }
}
