/*
 * Per-TreeView registry that forwards fold and unfold changes to IMyTreeViewListener instances. A
 * tree must be switched on with setNotifyFoldingStatus(true) before addListener has any effect,
 * and switching it off drops all of its listeners at once.
 */
package kd.epm.eb.common.f7;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import kd.bos.form.control.TreeView;

/**
 * 把树控件的展开、折叠通知给 IMyTreeViewListener：先打开通知，再注册监听
 */
public class TreeViewListenerHelper {

    /**
     * Weak keys let an entry go away once its TreeView is no longer strongly held elsewhere. Every
     * read and write goes through the class lock.
     */
    private static final Map<TreeView, List<IMyTreeViewListener>> LISTENERS = new WeakHashMap<>();

    private TreeViewListenerHelper() {
    }

    public static synchronized void setNotifyFoldingStatus(TreeView treeView, boolean notify) {
        if (notify) {
            LISTENERS.computeIfAbsent(treeView, k -> new ArrayList<>(1));
        } else {
            LISTENERS.remove(treeView);
        }
    }

    public static synchronized void addListener(TreeView treeView, IMyTreeViewListener listener) {
        // Without a prior setNotifyFoldingStatus(true) there is no list, so the listener is
        // silently dropped. An equal listener is also skipped, so the same listener is never
        // called twice.
        List<IMyTreeViewListener> listeners = LISTENERS.get(treeView);
        if (listeners != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public static void notifyFoldingStatus(TreeView treeView, List<String> openIds, List<String> closeIds) {
        List<IMyTreeViewListener> listeners;
        synchronized (TreeViewListenerHelper.class) {
            // Copies the list while holding the lock and calls the listeners after releasing it,
            // so callbacks see a fixed snapshot and may register or remove listeners without
            // changing this loop.
            listeners = LISTENERS.get(treeView) == null ? new ArrayList<>(0) : new ArrayList<>(LISTENERS.get(treeView));
        }
        listeners.forEach(listener -> listener.changeFoldingStatus(openIds, closeIds));
    }
}
