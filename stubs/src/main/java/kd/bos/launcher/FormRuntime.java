// Stand-in for the host platform's form runtime: opens forms from their metadata and fires the events that the
// host fires when the user acts on a view. The launcher and the tests run forms through it.
package kd.bos.launcher;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.filter.FilterContainer;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.BillList;
import kd.bos.mvc.cache.PageCache;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.store.EntityStore;

public final class FormRuntime {
    private static final Map<String, String> DOWNLOADS = new HashMap<>();

    private FormRuntime() {
    }

    /** Empties the entity store and the database, forgets every open view and page cache, and the user. */
    public static void reset() {
        EntityStore.reset();
        RequestContext.reset();
        PageCache.clearAll();
        FormView.clearAll();
    }

    public static IFormView open(String formId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        return open(parameter);
    }

    /** Opens a form as the host does: metadata, view, model and plug-ins, then the open events in order. */
    public static IFormView open(FormShowParameter parameter) {
        if (FormMetadata.find(parameter.getFormId()) == null) {
            throw new IllegalArgumentException("no metadata for form " + parameter.getFormId()
                    + " (src/main/resources/forms/" + parameter.getFormId() + ".json)");
        }
        FormView.newRequest();
        FormView view = new FormView();
        try {
            view.initialize(parameter);
            view.loadData();
        } finally {
            FormView.openShownForms();
        }
        return view;
    }

    private static FormView form(IFormView view) {
        return (FormView) view;
    }

    /** One request of the client to a view: its plug-ins anew, the event, then the forms that the event showed open. */
    private static void request(IFormView view, Runnable event) {
        requestOf(view, () -> {
            event.run();
            return null;
        });
    }

    private static <T> T requestOf(IFormView view, java.util.function.Supplier<T> event) {
        FormView.newRequest();
        form(view).ensurePlugins();
        try {
            return event.get();
        } finally {
            FormView.openShownForms();
        }
    }

    private static <T extends Control> T control(IFormView view, String key, Class<T> type) {
        Control control = view.getControl(key);
        if (!type.isInstance(control)) {
            throw new IllegalArgumentException("form " + view.getFormId() + " has no " + type.getSimpleName() + " " + key);
        }
        return type.cast(control);
    }

    /** The user sets a field; the plug-ins hear propertyChanged when the value changed. */
    public static void setValue(IFormView view, String key, Object value) {
        request(view, () -> view.getModel().setValue(key, value));
    }

    public static void setValue(IFormView view, String key, Object value, int row) {
        request(view, () -> view.getModel().setValue(key, value, row));
    }

    /** The user clicks a button or another control that the plug-ins listen to. */
    public static void click(IFormView view, String key) {
        request(view, () -> control(view, key, Control.class).click());
    }

    /** The user clicks an item of a toolbar: beforeItemClick, then itemClick. */
    public static void itemClick(IFormView view, String toolbarKey, String itemKey) {
        request(view, () -> control(view, toolbarKey, Toolbar.class).itemClick(itemKey, itemKey));
    }

    /** The user selects rows of an entry grid or a bill list; the last one gets the focus. */
    public static void selectRows(IFormView view, String entryKey, int... rows) {
        request(view, () -> {
            if (view.getControl(entryKey) instanceof BillList) {
                control(view, entryKey, BillList.class).selectRows(rows);
                return;
            }
            control(view, entryKey, EntryGrid.class).selectRows(rows, rows.length == 0 ? -1 : rows[rows.length - 1]);
        });
    }

    /** The user clicks a row of an entry grid or a bill list. */
    public static void rowClick(IFormView view, String entryKey, int row) {
        request(view, () -> {
            if (view.getControl(entryKey) instanceof BillList) {
                control(view, entryKey, BillList.class).listRowClick(row);
                return;
            }
            control(view, entryKey, EntryGrid.class).entryRowClick(row);
        });
    }

    /** The user clicks a hyperlink cell of an entry grid or a bill list. */
    public static void hyperLinkClick(IFormView view, String entryKey, String fieldKey, int row) {
        request(view, () -> {
            if (view.getControl(entryKey) instanceof BillList) {
                control(view, entryKey, BillList.class).hyperLinkClick(row, fieldKey);
                return;
            }
            control(view, entryKey, EntryGrid.class).hyperLinkClick(row, fieldKey);
        });
    }

    /** The user searches with the filter container of a list, with these values by field. */
    public static void filterSearch(IFormView view, String filterKey, Map<String, List<Object>> values) {
        request(view, () -> control(view, filterKey, FilterContainer.class).search(values));
    }

    /** The user clicks a node of a tree view. */
    public static void treeNodeClick(IFormView view, String treeKey, String nodeId) {
        request(view, () -> {
            TreeView tree = control(view, treeKey, TreeView.class);
            kd.bos.entity.tree.TreeNode node = tree.findNode(nodeId);
            tree.treeNodeClick(node == null ? null : node.getParentid(), nodeId);
        });
    }

    /** The user picks a page of a tab control. */
    public static void tabSelect(IFormView view, String tabKey, String pageKey) {
        request(view, () -> control(view, tabKey, Tab.class).selectTab(pageKey));
    }

    /** The user enters a text into a search box, or presses the query button of a report's filter panel. */
    public static void search(IFormView view, String key, String text) {
        request(view, () -> {
            if (view.getControl(key) instanceof kd.bos.report.filter.ReportFilter) {
                // a report's filter panel: its query button
                ((kd.bos.report.filter.ReportFilter) view.getControl(key)).search();
                return;
            }
            control(view, key, Search.class).search(text);
        });
    }

    /** The user uploads files to an attachment panel. */
    public static void upload(IFormView view, String key, Object... urls) {
        request(view, () -> control(view, key, AttachmentPanel.class).upload(urls));
    }

    /** The user opens the F7 list of a base-data field. */
    public static void f7(IFormView view, String key) {
        request(view, () -> control(view, key, BasedataEdit.class).click());
    }

    /** The user opens the F7 list of a base-data field of an entry row: the row gets the focus first. */
    public static void f7(IFormView view, String key, int row) {
        request(view, () -> {
            focusRow(view, key, row);
            control(view, key, BasedataEdit.class).click(row);
        });
    }

    private static void focusRow(IFormView view, String key, int row) {
        String entry = FormMetadata.find(view.getFormId()).entryOf(key);
        if (entry != null) {
            view.getModel().setEntryCurrentRowIndex(entry, row);
        }
    }

    /** The user picks rows in the F7 list of a base-data field. */
    public static void f7Select(IFormView view, String key, ListSelectedRowCollection rows) {
        request(view, () -> control(view, key, BasedataEdit.class).afterF7Select(rows, -1));
    }

    /** The user picks rows in the F7 list of a base-data field of an entry row. */
    public static void f7Select(IFormView view, String key, ListSelectedRowCollection rows, int row) {
        request(view, () -> {
            focusRow(view, key, row);
            control(view, key, BasedataEdit.class).afterF7Select(rows, row);
        });
    }

    /** The client answers a request by calling the public plug-in method it names, with its answer when it takes one. */
    public static void callPluginMethod(IFormView view, String methodName, Object answer) {
        request(view, () -> {
            for (IFormPlugin plugin : form(view).getPlugins()) {
                for (Method method : plugin.getClass().getMethods()) {
                    if (method.getName().equals(methodName) && method.getParameterCount() <= 1) {
                        try {
                            method.invoke(plugin, method.getParameterCount() == 0 ? new Object[0] : new Object[]{answer});
                        } catch (InvocationTargetException e) {
                            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
                        } catch (IllegalAccessException e) {
                            throw new IllegalStateException(e);
                        }
                        return;
                    }
                }
            }
            throw new IllegalArgumentException("no plug-in of form " + view.getFormId() + " has a method " + methodName);
        });
    }

    /** The user answers the message box shown with this callback id. */
    public static void confirm(IFormView view, String callBackId, MessageBoxResult result) {
        request(view, () -> form(view).answerConfirm(callBackId, result));
    }

    /**
     * A child form shown with a close callback of this action id closes with this data: the child view when it
     * was opened, else the form shown, hands it to the plug-in of the callback.
     */
    public static void closeChild(IFormView view, String actionId, Object returnData) {
        request(view, () -> {
            FormShowParameter shown = shown(view, actionId);
            IFormView child = view.getView(shown.getPageId());
            if (child instanceof FormView && !((FormView) child).isClosed()) {
                child.returnDataToParent(returnData);
                ((FormView) child).release();
            } else {
                form(view).closedCallBack(shown.getCloseCallBack(), returnData);
            }
        });
    }

    /** The form that this view showed last with a close callback of this action id. */
    public static FormShowParameter shown(IFormView view, String actionId) {
        List<FormShowParameter> shown = form(view).getShownForms();
        for (int i = shown.size() - 1; i >= 0; i--) {
            CloseCallBack callBack = shown.get(i).getCloseCallBack();
            if (callBack != null && actionId.equals(callBack.getActionId())) {
                return shown.get(i);
            }
        }
        throw new IllegalArgumentException("form " + view.getFormId() + " showed no form with close callback " + actionId);
    }

    /** The user starts an operation: beforeDoOperation, the operation, afterDoOperation. */
    public static OperationResult invokeOperation(IFormView view, String operateKey) {
        return requestOf(view, () -> view.invokeOperation(operateKey));
    }

    /** A client control sends a custom event. */
    public static void customEvent(IFormView view, String key, String eventName, String eventArgs) {
        request(view, () -> {
            CustomEventArgs args = new CustomEventArgs(view.getControl(key) == null ? view : view.getControl(key),
                    key, eventName, eventArgs);
            form(view).fire(plugin -> plugin.customEvent(args));
        });
    }

    /** The user closes the form: beforeClosed may keep it open. */
    public static boolean close(IFormView view) {
        return requestOf(view, () -> form(view).requestClose());
    }

    /** The last child view opened from this view for a form id, or null. */
    public static IFormView child(IFormView view, String formId) {
        FormView.openShownForms();
        List<IFormView> children = form(view).getChildren();
        for (int i = children.size() - 1; i >= 0; i--) {
            if (children.get(i).getFormId().equals(formId)) {
                return children.get(i);
            }
        }
        return null;
    }

    /** What the view shows: notifications, messages, field values, visibility, forms shown, files written. */
    public static String describe(IFormView view) {
        FormView form = form(view);
        StringBuilder out = new StringBuilder("form " + view.getFormId() + (form.isClosed() ? " (closed)" : "") + "\n");
        form.getNotifications().forEach(text -> out.append("  notification ").append(text).append('\n'));
        form.getMessages().forEach(text -> out.append("  message ").append(text).append('\n'));
        DynamicObject data = view.getModel().getDataEntity();
        data.getValues().forEach((key, value) -> {
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) value;
                for (int row = 0; row < rows.size(); row++) {
                    int index = row;
                    rows.get(row).getValues().forEach((field, cell) -> out.append("  value ").append(key).append('[')
                            .append(index).append("].").append(field).append(" = ").append(text(cell)).append('\n'));
                }
            } else {
                out.append("  value ").append(key).append(" = ").append(text(value)).append('\n');
            }
        });
        form.getControls().forEach((key, control) -> {
            if (control instanceof Label && ((Label) control).getText() != null) {
                out.append("  label ").append(key).append(" = ").append(((Label) control).getText()).append('\n');
            }
            if (control instanceof BillList) {
                BillList list = (BillList) control;
                StringJoiner heads = new StringJoiner(", ");
                list.getColumns().forEach(column -> heads.add(column.getListFieldKey()));
                out.append("  list ").append(key).append(" (").append(heads).append("): ")
                        .append(list.getShownRows().size()).append(" rows\n");
                for (List<Object> cells : list.getShownRows()) {
                    StringJoiner row = new StringJoiner(" | ");
                    cells.forEach(cell -> row.add(text(cell)));
                    out.append("    ").append(row).append('\n');
                }
            }
            if (control instanceof TreeView && !((TreeView) control).getRoots().isEmpty()) {
                String focus = ((TreeView) control).getTreeState().getFocusNodeId();
                out.append("  tree ").append(key).append(focus == null ? "" : " (focus " + focus + ")").append('\n');
                ((TreeView) control).getRoots().forEach(node -> node(out, node, "    "));
            }
            if (control instanceof CustomControl && ((CustomControl) control).getData() != null) {
                out.append("  control ").append(key).append(" = ")
                        .append(com.alibaba.fastjson.JSON.toJSONString(((CustomControl) control).getData())).append('\n');
            }
        });
        joined(out, "hidden", form.getVisibility(), false);
        joined(out, "shown", form.getVisibility(), true);
        joined(out, "disabled", form.getEnablement(), false);
        joined(out, "enabled", form.getEnablement(), true);
        for (FormShowParameter shown : form.getShownForms()) {
            out.append("  form shown ").append(shown.getFormId()).append(" (").append(shown.getOpenStyle().getShowType());
            if (shown.getCaption() != null) {
                out.append(", ").append(shown.getCaption());
            }
            if (shown.getCloseCallBack() != null) {
                out.append(", callback ").append(shown.getCloseCallBack().getActionId());
            }
            out.append(") ").append(shown.getCustomParams()).append('\n');
        }
        IClientViewProxy client = view.getService(IClientViewProxy.class);
        client.getActions().forEach(action -> {
            if ("download".equals(action.get("action"))) {
                out.append("  file ").append(download(String.valueOf(action.get("param")))).append('\n');
            }
            out.append("  client ").append(action.get("action")).append(' ').append(action.get("param")).append('\n');
        });
        if (form.isReturnDataSet()) {
            out.append("  returned ").append(text(form.getReturnData())).append('\n');
        }
        return out.toString();
    }

    private static void node(StringBuilder out, kd.bos.entity.tree.TreeNode node, String indent) {
        out.append(indent).append(node.getId()).append(' ').append(node.getText()).append('\n');
        if (node.getChildren() != null) {
            node.getChildren().forEach(child -> node(out, child, indent + "  "));
        }
    }

    /** The file that the browser saves for a download URL of the temporary-file cache: its path, written once. */
    private static String download(String url) {
        return DOWNLOADS.computeIfAbsent(url, key -> {
            String id = key.replaceAll(".*[?&]id=([^&]*).*", "$1");
            TempFileCacheDownloadable.Content content = ((TempFileCacheDownloadable) CacheFactory.getCommonCacheFactory()
                    .getTempFileCache()).get(null, id);
            if (content == null) {
                return "(not in the temporary-file cache) " + key;
            }
            try {
                Path file = Files.createDirectories(Path.of(System.getProperty("java.io.tmpdir"), "downloads", id))
                        .resolve(content.getFilename());
                Files.write(file, content.getData());
                return file.toString();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }

    private static void joined(StringBuilder out, String label, Map<String, Boolean> states, boolean state) {
        StringJoiner keys = new StringJoiner(", ");
        states.forEach((key, value) -> {
            if (value == state) {
                keys.add(key);
            }
        });
        if (keys.length() > 0) {
            out.append("  ").append(label).append(' ').append(keys).append('\n');
        }
    }

    private static String text(Object value) {
        if (value instanceof DynamicObject) {
            DynamicObject object = (DynamicObject) value;
            StringBuilder text = new StringBuilder("#").append(object.getPkValue());
            for (String field : new String[]{"number", "name"}) {
                if (object.getValues().containsKey(field)) {
                    text.append(' ').append(object.get(field));
                }
            }
            return text.toString();
        }
        return String.valueOf(value);
    }
}
