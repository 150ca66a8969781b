/*
 * Removes one property dimension from the panel's selected-property list, which is kept as JSON in
 * the page cache. It keeps the property order cache in step with the change, flags the partition
 * as changed, and returns freshly built panel data. A spread refresh is requested after execution.
 */
package kd.epm.eb.formplugin.template.dimpanel.handler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.template.dimpanel.event.AbstractDimPanelEvt;
import kd.epm.eb.formplugin.template.dimpanel.helper.DimPanelDataBuilder;
import kd.epm.eb.formplugin.template.dimpanel.helper.DimPanelReq;
import kd.epm.eb.formplugin.template.dimpanel.helper.DimPanelResp;
import kd.epm.eb.formplugin.template.dimpanel.helper.DimPropOrderCache;

/**
 * 删除属性（维度面板内删除）
 * 入参：dimNum（属性维度编码）
 */
public class RemovePropEvt extends AbstractDimPanelEvt {

    public RemovePropEvt(String cmd, IFormView formView, IFormPlugin parentPlugin) {
        super(cmd, formView, parentPlugin);
    }

    @Override
    protected boolean needRefreshSpread() { return true; }

    @Override
    public DimPanelResp doExecute(DimPanelReq param) {
        String dimNum = param.getDimNum();
        IPageCache pageCache = getPageCache();

        // Starts from an empty list, so a missing or empty cache entry behaves like no selected
        // properties.
        List<Map<String, String>> oldF7items = new ArrayList<>(16);
        String existingJson = pageCache.get("CacheDimPropertySelected");
        if (StringUtils.isNotEmpty(existingJson)) {
            List<Map<String, String>> existing = SerializationUtils.fromJsonString(existingJson, List.class);
            if (existing != null) {
                oldF7items.addAll(existing);
            }
        }

        // 构建新数据（移除目标属性）
        List<Map<String, String>> newF7items = new ArrayList<>(oldF7items);
        // Matches on each entry's "number" value. For example, [A, B] with dimNum "B" becomes [A];
        // a null dimNum removes nothing.
        newF7items.removeIf(prop -> dimNum != null && dimNum.equals(prop.get("number")));

        // An emptied list deletes the cache key rather than storing "[]", so later readers see the
        // same state as before any property was selected.
        if (newF7items.isEmpty()) {
            pageCache.remove("CacheDimPropertySelected");
        } else {
            pageCache.put("CacheDimPropertySelected", SerializationUtils.toJsonString(newF7items));
        }

        // Receives both the before and after lists so the property order cache can drop the
        // removed entry.
        DimPropOrderCache.syncProps(pageCache, oldF7items, newF7items);

        // Marks the partition layout as changed; UpdatePreviewEvt clears this flag after a
        // successful fill-back.
        pageCache.put("partChange", "true");
        return DimPanelDataBuilder.buildPanelData(getTemplateModel(), pageCache, getPlugin().getModelCacheHelper());
    }
}
