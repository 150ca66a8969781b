// Stand-in for the host platform's bill list control: the stored objects of an entity that pass the list's
// filters, the selected and focused rows, and the list events it fires on the plug-ins.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.list.column.BaseDataColumnDesc;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryState;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.PagerClickEvent;
import kd.bos.form.events.PagerClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.launcher.FormMetadata;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.CreateListColumnsListener;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;

public class BillList extends Control {
    /** The rows of the first page that the list asks its data provider for. */
    private static final int PAGE_SIZE = 1000;
    private String billFormId;
    private String orderBy;
    private FilterParameter filterParameter = new FilterParameter();
    private final List<QFilter> filters = new ArrayList<>();
    private final List<SetFilterListener> setFilterListeners = new ArrayList<>();
    private final List<CreateListDataProviderListener> providerListeners = new ArrayList<>();
    private final List<CreateListColumnsListener> columnsListeners = new ArrayList<>();
    private final List<HyperLinkClickListener> hyperClickListeners = new ArrayList<>();
    private final List<ListRowClickListener> rowClickListeners = new ArrayList<>();
    private final List<PagerClickListener> pagerClickListeners = new ArrayList<>();
    private DynamicObjectCollection rows = new DynamicObjectCollection();
    private final List<Integer> selected = new ArrayList<>();
    private final List<List<Object>> shown = new ArrayList<>();
    private List<IListColumn> columns = new ArrayList<>();
    private int focusRow = -1;
    private boolean clearSelection = true;
    private final ListContext context = new ListContext();

    public ListContext getContext() {
        return context;
    }

    /** The bill listed: as set, else the entity of the form's metadata. */
    public String getBillFormId() {
        if (billFormId == null) {
            FormMetadata metadata = FormMetadata.find(view.getFormId());
            return metadata == null ? null : metadata.getEntity();
        }
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public void setEntityId(String entityId) {
        this.billFormId = entityId;
    }

    /** The list shows the rows of this entity's main table (the stand-in lists whole entities). */
    public void setEntryEntity(String entryEntity) {
        this.billFormId = entryEntity;
    }

    public MainEntityType getEntityType() {
        return EntityMetadataCache.getDataEntityType(getBillFormId());
    }

    public void setFilter(QFilter filter) {
        filters.clear();
        if (filter != null) {
            filters.add(filter);
        }
    }

    /** A filter as SQL text; the stand-in takes a comparison of two constants, such as "1=0" for no rows. */
    public void setFilter(String where) {
        String[] sides = where.split("=");
        setFilter(sides[0].trim().equals(sides[1].trim()) ? null : new QFilter("id", "in", new ArrayList<>()));
    }

    public void setFilterParameter(FilterParameter filterParameter) {
        this.filterParameter = filterParameter;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    public void setClearSelection(boolean clearSelection) {
        this.clearSelection = clearSelection;
    }

    public void addSetFilterListener(SetFilterListener listener) {
        setFilterListeners.add(listener);
    }

    public void addCreateListDataProviderListener(CreateListDataProviderListener listener) {
        providerListeners.add(listener);
    }

    public void addCreateListColumnsListener(CreateListColumnsListener listener) {
        columnsListeners.add(listener);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperClickListeners.add(listener);
    }

    public void addListRowClickListener(ListRowClickListener listener) {
        rowClickListeners.add(listener);
    }

    public void addPagerClickListener(PagerClickListener listener) {
        pagerClickListeners.add(listener);
    }

    private List<AbstractListPlugin> listPlugins() {
        List<AbstractListPlugin> plugins = new ArrayList<>();
        for (IFormPlugin plugin : view.getService(FormViewPluginProxy.class).getPlugIns()) {
            if (plugin instanceof AbstractListPlugin) {
                plugins.add((AbstractListPlugin) plugin);
            }
        }
        return plugins;
    }

    @Override
    public void bindData() {
        refresh();
    }

    /**
     * What the host does to show the list: the columns of the metadata through beforeCreateListColumns, the
     * filters through setFilter, the data provider through beforeCreateListDataProvider, then each cell through
     * packageData.
     */
    public void refresh() {
        FormMetadata metadata = FormMetadata.find(view.getFormId());
        List<IListColumn> created = new ArrayList<>();
        for (String field : metadata == null ? new ArrayList<String>() : metadata.getColumns()) {
            ListColumn column = new ListColumn();
            column.setKey(field);
            column.setListFieldKey(field);
            created.add(column);
        }
        BeforeCreateListColumnsArgs columnsArgs = new BeforeCreateListColumnsArgs(this, created);
        listPlugins().forEach(plugin -> plugin.beforeCreateListColumns(columnsArgs));
        new ArrayList<>(columnsListeners).forEach(listener -> listener.createListColumns(columnsArgs));
        columns = columnsArgs.getListColumns();

        List<QFilter> qFilters = new ArrayList<>(filters);
        qFilters.addAll(filterParameter.getQFilters());
        SetFilterEvent filterEvent = new SetFilterEvent(this, qFilters,
                orderBy != null ? orderBy : filterParameter.getOrderBy());
        listPlugins().forEach(plugin -> plugin.setFilter(filterEvent));
        new ArrayList<>(setFilterListeners).forEach(listener -> listener.setFilter(filterEvent));

        BeforeCreateListDataProviderArgs providerArgs = new BeforeCreateListDataProviderArgs(this);
        listPlugins().forEach(plugin -> plugin.beforeCreateListDataProvider(providerArgs));
        new ArrayList<>(providerListeners).forEach(listener -> listener.createListDataProvider(providerArgs));
        ListDataProvider provider = providerArgs.getListDataProvider() != null ? providerArgs.getListDataProvider()
                : new ListDataProvider();
        provider.setEntityId(getBillFormId());
        List<QFilter> all = new ArrayList<>(filterEvent.getQFilters());
        all.addAll(filterEvent.getCustomQFilters());
        provider.setQFilters(all);
        provider.setOrderBy(filterEvent.getOrderBy());
        List<ListField> fields = new ArrayList<>();
        columns.forEach(column -> fields.add(new ListField(column.getListFieldKey())));
        provider.setListFields(fields);
        // Only this first page is ever loaded in this stub; the host's list can move on to later
        // pages of the rows that pass its filters.
        rows = provider.getData(0, PAGE_SIZE);
        if (clearSelection) {
            selected.clear();
            focusRow = -1;
        }
        packageData(metadata);
    }

    private void packageData(FormMetadata metadata) {
        shown.clear();
        for (DynamicObject row : rows) {
            List<Object> cells = new ArrayList<>();
            for (IListColumn column : columns) {
                String key = column.getListFieldKey();
                String root = key.split("\\.")[0];
                ColumnDesc desc = metadata != null && metadata.getBasedata().containsKey(root)
                        ? new BaseDataColumnDesc(key) : new ColumnDesc(key);
                // the cell starts as the row's value; the plug-ins may format it
                PackageDataEvent event = new PackageDataEvent(desc, row, row.get(key));
                for (IFormPlugin plugin : view.getService(FormViewPluginProxy.class).getPlugIns()) {
                    plugin.packageData(event);
                }
                cells.add(event.getFormatValue());
            }
            shown.add(cells);
        }
    }

    /** The cells the list shows, a row a list, in the order of its columns. */
    public List<List<Object>> getShownRows() {
        return shown;
    }

    public List<IListColumn> getColumns() {
        return columns;
    }

    public void refreshData() {
        refresh();
    }

    public void clearData() {
        rows = new DynamicObjectCollection();
        shown.clear();
        clearSelection();
    }

    private ListSelectedRow selectedRow(int index) {
        DynamicObject row = rows.get(index);
        ListSelectedRow selectedRow = new ListSelectedRow(row.getPkValue(),
                row.getValues().containsKey("number") ? row.getString("number") : null,
                row.getValues().containsKey("name") ? row.getString("name") : null);
        selectedRow.setRowKey(index);
        return selectedRow;
    }

    public ListSelectedRowCollection getCurrentListAllRowCollection() {
        ListSelectedRowCollection all = new ListSelectedRowCollection();
        for (int i = 0; i < rows.size(); i++) {
            all.add(selectedRow(i));
        }
        return all;
    }

    public ListSelectedRowCollection getSelectedRows() {
        ListSelectedRowCollection rowsSelected = new ListSelectedRowCollection();
        selected.forEach(index -> rowsSelected.add(selectedRow(index)));
        return rowsSelected;
    }

    public void selectRows(int... indexes) {
        selected.clear();
        for (int index : indexes) {
            if (index >= 0 && index < rows.size()) {
                selected.add(index);
                focusRow = index;
            }
        }
    }

    public void selectRows(Integer index) {
        selectRows(new int[]{index});
    }

    public void selectAllRows() {
        selected.clear();
        for (int i = 0; i < rows.size(); i++) {
            selected.add(i);
        }
    }

    public void clearSelection() {
        selected.clear();
        focusRow = -1;
    }

    public void clearEntryState() {
        clearSelection();
    }

    public EntryState getEntryState() {
        return new EntryState(focusRow, selected.stream().mapToInt(Integer::intValue).toArray());
    }

    public Object getFocusRowPkId() {
        return focusRow < 0 || focusRow >= rows.size() ? null : rows.get(focusRow).getPkValue();
    }

    /** What the host does when a row is clicked: it is selected and focused, then the listeners hear it. */
    public void listRowClick(int index) {
        selectRows(index);
        ListRowClickEvent event = new ListRowClickEvent(this, index, selectedRow(index));
        listPlugins().forEach(plugin -> plugin.listRowClick(event));
        new ArrayList<>(rowClickListeners).forEach(listener -> listener.listRowClick(event));
    }

    /**
     * What the host does when a hyperlink cell is clicked: the row gets the focus, the plug-ins hear
     * billListHyperLinkClick and the listeners hyperLinkClick; unless cancelled, the bill of the row opens
     * after beforeShowBill.
     */
    public void hyperLinkClick(int index, String fieldName) {
        selectRows(index);
        HyperLinkClickEvent event = new BillListHyperLinkClickEvent(this, fieldName, index, selectedRow(index));
        HyperLinkClickArgs args = new HyperLinkClickArgs(event);
        listPlugins().forEach(plugin -> plugin.billListHyperLinkClick(args));
        new ArrayList<>(hyperClickListeners).forEach(listener -> listener.hyperLinkClick(event));
        if (args.isCancel()) {
            return;
        }
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(getBillFormId());
        parameter.setPkId(getFocusRowPkId());
        parameter.setStatus(OperationStatus.EDIT);
        BeforeShowBillFormEvent before = new BeforeShowBillFormEvent(this, parameter);
        listPlugins().forEach(plugin -> plugin.beforeShowBill(before));
        if (!before.isCancel()) {
            view.showForm(parameter);
        }
    }

    /**
     * In this stub only the pager listeners hear the click and the rows stay the first page that
     * refresh loaded, whereas the host's list loads the page asked for.
     */
    public void pagerClick(int pageIndex) {
        PagerClickEvent event = new PagerClickEvent(this, pageIndex);
        new ArrayList<>(pagerClickListeners).forEach(listener -> listener.pagerClick(event));
    }

    public kd.bos.entity.datamodel.IDataModel getModel() {
        return model;
    }
}
