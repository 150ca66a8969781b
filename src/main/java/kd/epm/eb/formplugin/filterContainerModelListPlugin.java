/*
 * Base list plugin that filters by model in a filter container. On search it looks up the first
 * changed common filter field in getResetContainerFilterMap and removes the filters listed for it,
 * so dependent filters start empty. checkItemPermissionSet counts the granted permission items for
 * the current user, model, app and entity, and throws when the count falls short.
 */
package kd.epm.eb.formplugin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.filter.FilterContainer;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.epm.eb.common.permission.EBPermission;
import kd.epm.eb.common.utils.UserUtils;

/**
 * 带过滤容器、按体系过滤的列表插件基类：体系过滤字段、列表超链接、按功能权限项校验按钮
 */
public abstract class filterContainerModelListPlugin extends AbstractBaseListPlugin implements EBPermission, HyperLinkClickListener {

    /** 子类声明打开时是否校验体系 */
    public boolean isCheckModel() {
        return false;
    }

    /** 过滤容器中体系 id 的字段 */
    protected String getModelIDFilterKey() {
        return "model.id";
    }

    /** 过滤容器中体系名称的字段 */
    protected String getModelFilterKey() {
        return "model.name";
    }

    /** 过滤字段改变时要一并清空的过滤字段：字段 → 随之清空的字段；子类给出 */
    protected Map<String, List<String>> getResetContainerFilterMap() {
        return new HashMap<>(0);
    }

    /** 查询时，改变的过滤字段所牵连的过滤字段被清空 */
    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        // A null common filter or an empty FieldName list means no field changed, so nothing is
        // cleared.
        List<Object> fieldName = args.getCurrentCommonFilter() == null ? null : args.getCurrentCommonFilter().get("FieldName");
        List<String> resets = fieldName == null || fieldName.isEmpty() ? null
                : getResetContainerFilterMap().get(String.valueOf(fieldName.get(0)));
        if (resets != null && args.getSource() instanceof FilterContainer) {
            // Removal works on the filter container's live control filters, and only when the
            // event source really is a FilterContainer.
            resets.forEach(((FilterContainer) args.getSource()).getContext().getControlFilters().getFilters()::remove);
        }
    }

    @Override
    public String getBizAppId() {
        return getView().getFormShowParameter().getAppId();
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
    }

    /**
     * 按权限项校验当前体系中的功能权限：needAll 为 true 时每一项都须有权限，否则有其中一项即可；不满足时抛出无权限
     */
    protected void checkItemPermissionSet(Set<String> permItemIds, boolean needAll) {
        int permitted = 0;
        for (String permItemId : permItemIds) {
            // The results are added up, and the test below compares that sum with the number of
            // items.
            permitted += checkItemPermission(UserUtils.getUserId(), getModelId(), getBizAppId(), getView().getEntityId(), permItemId);
        }
        // Example with three items and a sum of 2: needAll throws because 2 < 3, while any-of
        // passes because 2 > 0. An empty set always throws for any-of and never throws for
        // needAll.
        if (needAll ? permitted < permItemIds.size() : permitted == 0) {
            throw new KDBizException(ResManager.loadKDString("你没有此操作权限。", "AbstractFormPlugin_3", "epm-eb-formplugin"));
        }
    }
}
