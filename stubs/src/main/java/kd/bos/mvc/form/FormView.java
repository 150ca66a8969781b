// Stand-in for the host platform's form view: holds a form's model, plug-ins and controls, and records what
// it shows (notifications, messages, confirmations, forms shown, visibility, enablement, client actions).
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IDataModelChangeListener;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.AfterMoveEntryEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormConfig;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.formop.Reset;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.launcher.FormMetadata;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.store.EntityStore;

public class FormView implements IFormView, IDataModelChangeListener {
    private static final Map<String, FormView> VIEWS = new ConcurrentHashMap<>();
    /** The forms shown in this request, by the view that showed them: the client opens them once it is answered. */
    private static final List<Map.Entry<FormView, FormShowParameter>> SHOWN = new ArrayList<>();
    private static final int NOT_OPENED = Integer.MIN_VALUE;
    /** The client's requests so far: each view that a request reaches runs it on plug-ins of its own. */
    private static int request;

    private final Map<Class<?>, Object> services = new HashMap<>();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final java.util.Set<String> pluginControls = new java.util.HashSet<>();
    private int pluginRequest = NOT_OPENED;
    private final Map<String, Boolean> visible = new LinkedHashMap<>();
    private final Map<String, Boolean> enabled = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> controlMetadata = new LinkedHashMap<>();
    private final List<String> notifications = new ArrayList<>();
    private final List<String> messages = new ArrayList<>();
    private final Map<String, ConfirmCallBackListener> confirms = new LinkedHashMap<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<IFormView> children = new ArrayList<>();
    private FormShowParameter parameter;
    private FormMetadata metadata;
    private FormDataModel model;
    private Object returnData;
    private boolean returnDataSet;
    private boolean closed;

    /** Forgets every open view. */
    public static void clearAll() {
        VIEWS.clear();
        SHOWN.clear();
    }

    /** A new request of the client, with its own trace id: the host creates anew the plug-ins of each view that the request reaches. */
    public static void newRequest() {
        request++;
        kd.bos.context.RequestContext.get().setTraceId(UUID.randomUUID().toString());
    }

    /** This view's plug-ins for this request: created, initialized and listening, as the host makes them for each request. */
    public void ensurePlugins() {
        if (pluginRequest == NOT_OPENED || pluginRequest == request) {
            return;
        }
        pluginRequest = request;
        createPlugins();
        // the controls are the host's for one request too: the listeners of the last request's plug-ins are gone
        pluginControls.forEach(controls::remove);
        pluginControls.clear();
        controls.values().forEach(Control::clearListeners);
        getPlugins().forEach(plugin -> plugin.setView(this));
        fire(IFormPlugin::initialize);
        fire(plugin -> plugin.registerListener(new java.util.EventObject(this)));
    }

    /**
     * The client opens the forms shown in the request it sent, each in a request of its own, after the request is done;
     * a form that fails to open shows its error over the page that showed it.
     */
    public static void openShownForms() {
        while (!SHOWN.isEmpty()) {
            Map.Entry<FormView, FormShowParameter> shown = SHOWN.remove(0);
            newRequest();
            FormView childView = new FormView();
            try {
                childView.initialize(shown.getValue());
                childView.loadData();
                shown.getKey().children.add(childView);
            } catch (RuntimeException e) {
                kd.bos.logging.LogFactory.getLog(FormView.class).error(shown.getValue().getFormId() + " did not open", e);
                shown.getKey().showMessage(String.valueOf(e.getMessage()));
            }
        }
    }

    @Override
    public void initialize(FormShowParameter parameter) {
        this.parameter = parameter;
        if (parameter.getPageId() == null) {
            parameter.setPageId(UUID.randomUUID().toString().replace("-", ""));
        }
        VIEWS.put(parameter.getPageId(), this);
        metadata = FormMetadata.find(parameter.getFormId());
        if (parameter.getAppId() == null && metadata != null) {
            parameter.setAppId(metadata.getAppId());
        }
        if (parameter.getFormConfig() == null) {
            // the form's configuration names the plug-ins it runs: its metadata's, unless the caller gives another
            FormConfig config = metadata != null ? kd.bos.form.FormMetadataCache.getFormConfig(parameter.getFormId()) : new FormConfig();
            config.setAppId(parameter.getAppId());
            parameter.setFormConfig(config);
        }
        String entity = metadata != null ? metadata.getEntity()
                : parameter.getFormConfig() != null && parameter.getFormConfig().getEntityTypeId() != null
                ? parameter.getFormConfig().getEntityTypeId() : parameter.getFormId();
        model = new FormDataModel(entity, metadata);
        model.addDataModelChangeListener(this);
        services.putIfAbsent(IPageCache.class, new PageCache(parameter.getPageId()));
        services.put(IClientViewProxy.class, new ClientViewProxy());
        createPlugins();
        services.put(IFormController.class, (IFormController) this::loadData);
    }

    private void createPlugins() {
        FormViewPluginProxy proxy = new FormViewPluginProxy();
        services.put(FormViewPluginProxy.class, proxy);
        List<String> pluginClasses = new ArrayList<>();
        parameter.getFormConfig().getPlugins().forEach(plugin -> pluginClasses.add(plugin.getClassName()));
        pluginClasses.addAll(parameter.getCustPlugins());
        for (String className : pluginClasses) {
            proxy.registerPlugIn(newPlugin(className));
        }
    }

    private static IFormPlugin newPlugin(String className) {
        try {
            return (IFormPlugin) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create plug-in " + className, e);
        }
    }

    /** What the host does to open a form: the plug-ins' open events in the host's order. */
    public void loadData() {
        pluginRequest = request;
        getPlugins().forEach(plugin -> plugin.setView(this));
        // The host asks the plug-ins whether the form may open before it builds the page.
        kd.bos.form.events.PreOpenFormEventArgs preOpen = new kd.bos.form.events.PreOpenFormEventArgs(this, parameter);
        for (IFormPlugin plugin : getPlugins()) {
            plugin.preOpenForm(preOpen);
            if (preOpen.isCancel()) {
                if (preOpen.getCancelMessage() != null) {
                    showTipNotification(preOpen.getCancelMessage());
                }
                release();
                return;
            }
        }
        openPage();
    }

    /**
     * The host's open steps once preOpenForm let the form open: the controls that plug-ins add at run time, initialize,
     * registerListener, the entity type that plug-ins may extend, the data, its binding. A test that begins behind a
     * refused preOpenForm (a licence check) calls it in place of loadData.
     */
    public void openPage() {
        pluginRequest = request;
        getPlugins().forEach(plugin -> plugin.setView(this));
        kd.bos.form.events.LoadCustomControlMetasArgs metas = new kd.bos.form.events.LoadCustomControlMetasArgs(parameter);
        fire(plugin -> plugin.loadCustomControlMetas(metas));
        metas.getItems().forEach(item -> updateControlMetadata(String.valueOf(item.get("id")), item));
        fire(IFormPlugin::initialize);
        fire(plugin -> plugin.registerListener(new java.util.EventObject(this)));
        kd.bos.entity.datamodel.events.GetEntityTypeEventArgs entityType =
                new kd.bos.entity.datamodel.events.GetEntityTypeEventArgs(this, model.getDataEntityType());
        fire(plugin -> plugin.getEntityType(entityType));
        if (entityType.getNewEntityType() != null) {
            model.setDataEntityType(entityType.getNewEntityType());
        }
        Object pkId = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
        model.beginInit();
        if (pkId != null && !"".equals(pkId)) {
            model.loadData(pkId);
            model.endInit();
            fire(plugin -> plugin.afterLoadData(new java.util.EventObject(this)));
        } else {
            model.createNewData();
            kd.bos.entity.datamodel.events.BizDataEventArgs created = new kd.bos.entity.datamodel.events.BizDataEventArgs(this);
            fire(plugin -> plugin.createNewData(created));
            if (created.getDataEntity() != null) {
                created.getDataEntity().getValues().forEach(model.getDataEntity()::set);
            }
            model.endInit();
            fire(plugin -> plugin.afterCreateNewData(new java.util.EventObject(this)));
        }
        model.setDataChanged(false);
        fire(plugin -> plugin.beforeBindData(new java.util.EventObject(this)));
        fire(plugin -> plugin.afterBindData(new java.util.EventObject(this)));
        if (metadata != null) {
            for (String key : metadata.getControls().keySet()) {
                Control control = getControl(key);
                if (control != null) {
                    control.bindData();
                }
            }
        }
    }

    public List<IFormPlugin> getPlugins() {
        return getService(FormViewPluginProxy.class).getPlugIns();
    }

    /** Fires an event on each plug-in, in the order the metadata names them. */
    public void fire(Consumer<IFormPlugin> event) {
        new ArrayList<>(getPlugins()).forEach(event);
    }

    public FormMetadata getMetadata() {
        return metadata;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        if (type == FormViewPluginProxy.class) {
            ensurePlugins();
        }
        return (T) services.get(type);
    }

    @Override
    public <T> void addService(Class<T> type, T service) {
        services.put(type, service);
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return getService(IPageCache.class);
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public String getPageId() {
        return parameter.getPageId();
    }

    @Override
    public String getFormId() {
        return parameter.getFormId();
    }

    @Override
    public String getEntityId() {
        return metadata != null ? metadata.getEntity() : parameter.getFormId();
    }

    /**
     * The control of this key: as the metadata builds it (an entry without a control of its own gets an entry
     * grid), else as a plug-in builds it in onGetControl, else null.
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        ensurePlugins();
        Control control = controls.get(key);
        if (control == null) {
            control = buildControl(key);
            if (control != null) {
                controls.put(key, control);
                fillContainer(control);
            }
        }
        return (T) control;
    }

    private Control buildControl(String key) {
        String className = metadata == null ? null : metadata.getControls().get(key);
        if (className == null && metadata != null && metadata.getEntries().containsKey(key)) {
            className = "kd.bos.form.control.EntryGrid";
        }
        Control control = null;
        if (className != null) {
            try {
                control = (Control) Class.forName(className).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create control " + key + " of " + className, e);
            }
        } else {
            OnGetControlArgs args = new OnGetControlArgs(this, key);
            fire(plugin -> plugin.onGetControl(args));
            control = args.getControl();
            if (control != null) {
                pluginControls.add(key);
            }
        }
        if (control != null) {
            control.setKey(key);
            control.setView(this);
            control.setModel(model);
            if (control instanceof BasedataEdit && metadata != null) {
                ((BasedataEdit) control).setBaseEntityId(metadata.getBasedata().get(key));
            }
        }
        return control;
    }

    private void fillContainer(Control control) {
        if (control instanceof Container && metadata != null) {
            for (String child : metadata.getItems().getOrDefault(control.getKey(), Collections.emptyList())) {
                Control item = getControl(child);
                if (item != null) {
                    ((Container) control).getItems().add(item);
                }
            }
        }
    }

    /** The controls built so far, by key. */
    public Map<String, Control> getControls() {
        return Collections.unmodifiableMap(controls);
    }

    @Override
    public IFormView getParentView() {
        return parameter.getParentPageId() == null ? null : VIEWS.get(parameter.getParentPageId());
    }

    @Override
    public IFormView getMainView() {
        IFormView view = this;
        while (view.getParentView() != null) {
            view = view.getParentView();
        }
        return view;
    }

    @Override
    public IFormView getView(String pageId) {
        // a closed page is gone from the session
        FormView view = pageId == null ? null : VIEWS.get(pageId);
        return view == null || view.closed ? null : view;
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return getView(pageId);
    }

    /** Records the form shown; when its metadata exists, it is opened as a child of this view once the request is done. */
    @Override
    public void showForm(FormShowParameter child) {
        child.setParentPageId(getPageId());
        child.setParentFormId(getFormId());
        child.setRootPageId(getMainView().getPageId());
        if (child.getAppId() == null) {
            child.setAppId(parameter.getAppId());
        }
        if (child.getPageId() == null) {
            child.setPageId(UUID.randomUUID().toString().replace("-", ""));
        }
        if (child instanceof kd.bos.list.ListShowParameter && FormMetadata.find(child.getFormId()) == null) {
            // the host's list of a bill (bos_list, a base-data field's bos_listf7) runs the list form of that bill
            String listForm = listFormOf(((kd.bos.list.ListShowParameter) child).getBillFormId());
            if (listForm != null) {
                child.setFormId(listForm);
            }
        }
        shownForms.add(child);
        if (FormMetadata.find(child.getFormId()) != null) {
            SHOWN.add(Map.entry(this, child));
        }
    }

    /** The list form of a bill or base-data entity: the form {@code <bill>list}, else the bill's own form when it is a list. */
    private static String listFormOf(String billFormId) {
        if (billFormId == null) {
            return null;
        }
        if (FormMetadata.find(billFormId + "list") != null) {
            return billFormId + "list";
        }
        FormMetadata own = FormMetadata.find(billFormId);
        return own != null && own.getControls().containsValue("kd.bos.list.BillList") ? billFormId : null;
    }

    public List<FormShowParameter> getShownForms() {
        return Collections.unmodifiableList(shownForms);
    }

    public List<IFormView> getChildren() {
        return Collections.unmodifiableList(children);
    }

    @Override
    public void showMessage(String message) {
        messages.add(message);
    }

    @Override
    public void showMessage(String message, String detail, MessageTypes type) {
        messages.add(detail == null || detail.isEmpty() ? message : message + ": " + detail);
    }

    @Override
    public void showTipNotification(String message) {
        notifications.add("tip: " + message);
    }

    @Override
    public void showTipNotification(String message, Integer delay) {
        showTipNotification(message);
    }

    @Override
    public void showSuccessNotification(String message) {
        notifications.add("success: " + message);
    }

    @Override
    public void showSuccessNotification(String message, Integer delay) {
        showSuccessNotification(message);
    }

    @Override
    public void showErrorNotification(String message) {
        notifications.add("error: " + message);
    }

    public List<String> getNotifications() {
        return Collections.unmodifiableList(notifications);
    }

    public List<String> getMessages() {
        return Collections.unmodifiableList(messages);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(message, "", options, ConfirmTypes.Default, listener);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        showConfirm(message, "", options, type, listener);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener) {
        messages.add("confirm " + listener.getCallBackId() + " (" + options + "): " + message
                + (detail == null || detail.isEmpty() ? "" : ": " + detail));
        confirms.put(listener.getCallBackId(), listener);
    }

    /** The pending confirmations, by callback id. */
    public Map<String, ConfirmCallBackListener> getConfirms() {
        return Collections.unmodifiableMap(confirms);
    }

    /** What the host does when a message box is answered: its listener's plug-in, else every plug-in, hears it. */
    public void answerConfirm(String callBackId, MessageBoxResult result) {
        ConfirmCallBackListener listener = confirms.remove(callBackId);
        if (listener == null) {
            throw new IllegalArgumentException("no confirmation " + callBackId + " is shown on " + getFormId());
        }
        MessageBoxClosedEvent event = new MessageBoxClosedEvent(this, callBackId, result);
        if (listener.getPlugin() != null) {
            current(listener.getPlugin()).confirmCallBack(event);
        } else {
            fire(plugin -> plugin.confirmCallBack(event));
        }
    }

    /** What the host does when a child form closes: the plug-in of its close callback hears the returned data. */
    public void closedCallBack(CloseCallBack callBack, Object data) {
        ClosedCallBackEvent event = new ClosedCallBackEvent(this, callBack.getActionId(), data);
        if (callBack.getPlugin() != null) {
            current(callBack.getPlugin()).closedCallBack(event);
            return;
        }
        for (IFormPlugin plugin : new ArrayList<>(getPlugins())) {
            if (plugin.getPluginName().equals(callBack.getClassName())) {
                plugin.closedCallBack(event);
            }
        }
    }

    /** The plug-in of this request that stands for one of an earlier request: the one of its class, else itself. */
    private IFormPlugin current(IFormPlugin plugin) {
        for (IFormPlugin each : getPlugins()) {
            if (each.getClass() == plugin.getClass()) {
                return each;
            }
        }
        return plugin;
    }

    @Override
    public void showLoading(LocaleString text) {
    }

    @Override
    public void hideLoading() {
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            this.visible.put(key, Boolean.TRUE.equals(visible));
        }
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            enabled.put(key, Boolean.TRUE.equals(enable));
        }
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        for (String key : keys) {
            enabled.put(key + "[" + row + "]", Boolean.TRUE.equals(enable));
        }
    }

    /** Whether a control is shown: as last set, shown when never set. */
    public boolean isVisible(String key) {
        return visible.getOrDefault(key, Boolean.TRUE);
    }

    public boolean isEnable(String key) {
        return enabled.getOrDefault(key, Boolean.TRUE);
    }

    public Map<String, Boolean> getVisibility() {
        return Collections.unmodifiableMap(visible);
    }

    public Map<String, Boolean> getEnablement() {
        return Collections.unmodifiableMap(enabled);
    }

    /** The host sends the model's values to the client; here the model is read directly. */
    @Override
    public void updateView() {
    }

    @Override
    public void updateView(String key) {
    }

    @Override
    public void updateView(String key, int row) {
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        controlMetadata.computeIfAbsent(key, k -> new LinkedHashMap<>()).putAll(metadata);
    }

    public Map<String, Map<String, Object>> getControlMetadata() {
        return Collections.unmodifiableMap(controlMetadata);
    }

    @Override
    public void addCustomControls(String... keys) {
    }

    /**
     * What the host does for an operation: beforeDoOperation (which may cancel it), the operation's work for the
     * types the host does itself (save stores the form's data, delete removes it, reset creates new data, newentry
     * adds an entry row, deleteentry, moveentryup and moveentrydown delete or move the rows selected), then
     * afterDoOperation.
     */
    @Override
    public OperationResult invokeOperation(String operateKey) {
        String type = metadata == null ? operateKey : metadata.getOperationType(operateKey);
        String entry = metadata == null ? null : metadata.getOperationEntry(operateKey);
        FormOperate operate = "reset".equals(type) ? new Reset() : "save".equals(type) ? new Save() : new FormOperate();
        operate.setOperateKey(operateKey);
        operate.setType(type);
        operate.setView(this);
        DynamicObject data = model.getDataEntity();
        OperationResult result = new OperationResult();
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate, data);
        for (IFormPlugin plugin : new ArrayList<>(getPlugins())) {
            plugin.beforeDoOperation(before);
            if (before.isCancel()) {
                result.setSuccess(false);
                return result;
            }
        }
        if ("save".equals(type)) {
            EntityStore.save(data);
            result.addSuccessPkId(data.getPkValue());
            model.setDataChanged(false);
        } else if ("delete".equals(type)) {
            EntityStore.delete(model.getDataEntityType().getName(), data.getPkValue());
            result.addSuccessPkId(data.getPkValue());
        } else if ("reset".equals(type)) {
            model.createNewData();
        } else if (entry != null && "newentry".equals(type)) {
            model.createNewEntryRow(entry);
        } else if (entry != null && type.matches("deleteentry|moveentryup|moveentrydown")) {
            // the entry row operations act on the rows selected in the entry's grid
            int[] rows = ((kd.bos.form.control.EntryGrid) getControl(entry)).getSelectRows();
            if ("deleteentry".equals(type)) {
                model.deleteEntryRows(entry, rows);
            } else if ("moveentryup".equals(type)) {
                model.moveEntryRowUp(entry, rows);
            } else {
                model.moveEntryRowDown(entry, rows);
            }
        }
        result.setBillCount(1);
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operateKey, result);
        fire(plugin -> plugin.afterDoOperation(after));
        return result;
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
        returnDataSet = true;
    }

    @Override
    public void setReturnData(Object data) {
        returnDataToParent(data);
    }

    public Object getReturnData() {
        return returnData;
    }

    public boolean isReturnDataSet() {
        return returnDataSet;
    }

    /** The user closes the form: as a plug-in's own close. */
    public boolean requestClose() {
        close();
        return closed;
    }

    /**
     * What the host does to close a form, the user's close or a plug-in's own: beforeClosed (which may cancel it),
     * then the parent's close callback hears the data returned.
     */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        BeforeClosedEvent event = new BeforeClosedEvent(this);
        for (IFormPlugin plugin : new ArrayList<>(getPlugins())) {
            plugin.beforeClosed(event);
            if (event.isCancel()) {
                return;
            }
        }
        release();
    }

    /**
     * The page goes without asking its plug-ins (a form kept from opening, a dialog that hands back its data):
     * pageRelease, then the parent's close callback.
     */
    public void release() {
        closed = true;
        fire(plugin -> plugin.pageRelease(new java.util.EventObject(this)));
        IFormView parent = getParentView();
        if (parent instanceof FormView && parameter.getCloseCallBack() != null) {
            ((FormView) parent).closedCallBack(parameter.getCloseCallBack(), returnData);
        }
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void activate() {
    }

    /** The host sends another view's pending changes to the client with this one's; here views change at once. */
    @Override
    public void sendFormAction(IFormView view) {
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        fire(plugin -> plugin.propertyChanged(e));
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        fire(plugin -> plugin.afterAddRow(e));
    }

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        for (IFormPlugin plugin : new ArrayList<>(getPlugins())) {
            plugin.beforeDeleteRow(e);
            if (e.isCancel()) {
                return;
            }
        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        fire(plugin -> plugin.afterDeleteRow(e));
    }

    @Override
    public void afterMoveEntryUp(AfterMoveEntryEventArgs e) {
        fire(plugin -> plugin.afterMoveEntryUp(e));
    }

    @Override
    public void afterMoveEntryDown(AfterMoveEntryEventArgs e) {
        fire(plugin -> plugin.afterMoveEntryDown(e));
    }
}
