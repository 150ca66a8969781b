/*
 * Base for list forms under main/sub models. It reports the app of the opened form and lets
 * subclasses opt into a model check. When the list is shown as a new budget form, it hides the
 * columns that subclasses name in a hook.
 */
package kd.epm.eb.formplugin.sonmodel;

import java.util.HashSet;
import java.util.Set;

import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.list.BillList;
import kd.epm.eb.formplugin.AbstractBaseListPlugin;

/**
 * 主子体系下的列表：子类可声明是否校验体系、新预算应用中隐藏哪些列
 */
public abstract class MainSubAbstractListPlugin extends AbstractBaseListPlugin {

    /**
     * 子类同时实现 EBPermission 时，取表单所在应用的实现在此确定
     */
    @Override
    public String getBizAppId() {
        // The app id comes from the parameters the form was opened with, not from a fixed value.
        return getView().getFormShowParameter().getAppId();
    }

    public boolean isCheckModel() {
        // The default is no model check; subclasses override this to enable it.
        return false;
    }

    /**
     * 新预算应用（isNewEbForm）的列表中要隐藏的列
     */
    protected void addColumnKeysToHide4NewEb(Set<String> colsToHide) {
    }

    /**
     * The parent builds its columns first. In a new budget form, columns whose list field key a
     * subclass added to the set are then hidden. Keys matching no column are ignored, and an empty
     * set hides nothing.
     */
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        if (!isNewEbForm()) {
            return;
        }
        Set<String> colsToHide = new HashSet<>(4);
        addColumnKeysToHide4NewEb(colsToHide);
        args.getListColumns().stream().filter(column -> colsToHide.contains(column.getListFieldKey()))
                .forEach(column -> column.setVisible(0));
    }

    /** 清除选择并重新加载列表 */
    protected void initBillList() {
        // Works on the list control keyed "billlistap"; the selection is cleared before the
        // reload.
        BillList billList = getView().getControl("billlistap");
        billList.clearSelection();
        billList.refresh();
    }
}
