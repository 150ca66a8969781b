/*
 * Opens child forms inside containers and passes PCPageEvent objects between parent and child
 * pages. loadChildForm stores a JSON map from container key to child page id in the page cache,
 * and callChildes reads that map back to find its targets. Both directions end in deliver, which
 * calls onCall synchronously, so a sender can read fields that a handler filled in as soon as the
 * call returns.
 */
package kd.epm.eb.formplugin.PCPage;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.epm.eb.formplugin.PCPage.event.PCPageEvent;

/**
 * 父页面：在容器中加载子页面，并把事件发给子页面的插件；子页面的事件经 callParent 发回父页面
 */
public interface ParentPageHandler extends PCPageHandler {

    String CHILD_PAGES_CACHE = "PCPage_childPages";

    IFormView getView();

    IPageCache getPageCache();

    /**
     * 在容器 containerKey 中打开表单 formKey，记下子页面
     */
    default void loadChildForm(String formKey, String containerKey, Consumer<FormShowParameter> paramSetter) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId(formKey);
        fsp.getOpenStyle().setShowType(ShowType.InContainer);
        fsp.getOpenStyle().setTargetKey(containerKey);
        // Runs before showForm so the caller's settings reach the opened form; the page id is read
        // only after the form is shown.
        paramSetter.accept(fsp);
        getView().showForm(fsp);
        Map<String, String> childPages = getChildPages();
        // There is one entry per container, so loading another form into the same container
        // replaces the earlier page id.
        childPages.put(containerKey, fsp.getPageId());
        // getChildPages returns a fresh map, so the change is lost unless it is written back here.
        getPageCache().put(CHILD_PAGES_CACHE, SerializationUtils.toJsonString(childPages));
    }

    /**
     * 事件发给目标容器中的子页面，未指定容器时发给所有子页面
     */
    default void callChildes(PCPageEvent event) {
        getChildPages().forEach((containerKey, pageId) -> {
            if (event.getTargetContainerKey() != null && !event.getTargetContainerKey().equals(containerKey)) {
                return;
            }
            deliver(getView().getView(pageId), event);
        });
    }

    /**
     * 子页面把事件发给所在父页面的插件
     */
    static void callParent(IFormView child, PCPageEvent event) {
        deliver(child.getParentView(), event);
    }

    /**
     * 事件发给页面上的各页面插件
     */
    static void deliver(IFormView view, PCPageEvent event) {
        // A missing view or plugin proxy drops the event silently.
        FormViewPluginProxy proxy = view == null ? null : view.getService(FormViewPluginProxy.class);
        if (proxy == null) {
            return;
        }
        for (IFormPlugin plugin : proxy.getPlugIns()) {
            if (plugin instanceof PCPageHandler) {
                ((PCPageHandler) plugin).onCall(event);
            }
        }
    }

    @SuppressWarnings("unchecked")
    default Map<String, String> getChildPages() {
        String cache = getPageCache().get(CHILD_PAGES_CACHE);
        return cache == null ? new HashMap<>(4) : SerializationUtils.fromJsonString(cache, Map.class);
    }
}
