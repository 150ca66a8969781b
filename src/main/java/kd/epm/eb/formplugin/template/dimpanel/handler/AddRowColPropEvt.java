/*
 * Lets the user choose member properties for the dimensions of the row or column area. doExecute
 * lists that area's dimensions, narrows the saved property selection in the page cache to those
 * dimensions, and opens a modal property dialog with both. When the dialog closes,
 * handlePropertyCallback merges the returned properties into the saved selection. It keeps the
 * entries of dimensions the dialog did not touch, syncs the property order cache, and sends
 * rebuilt panel data to the front end.
 */
package kd.epm.eb.formplugin.template.dimpanel.handler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.template.dimpanel.event.AbstractDimPanelEvt;
import kd.epm.eb.formplugin.template.dimpanel.helper.DimPanelDataBuilder;
import kd.epm.eb.formplugin.template.dimpanel.helper.DimPanelReq;
import kd.epm.eb.formplugin.template.dimpanel.helper.DimPanelResp;
import kd.epm.eb.formplugin.template.dimpanel.helper.DimPropOrderCache;
import kd.epm.eb.formplugin.utils.TemplateHelper;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.arearangedim.IAreaRangeEntry;
import kd.epm.eb.spread.template.dimension.IDimension;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 添加行列维度属性事件处理器
 * <p>
 * 功能说明：<br>
 * 打开属性设置弹窗 eb_dimpropertysetting，为行区或列区的维度选择属性，
 * 关闭后更新已选属性缓存并刷新面板。<br>
 * </p>
 */
public class AddRowColPropEvt extends AbstractDimPanelEvt {

    /** 回调标识，用于分发到 handlePropertyCallback */
    public static final String CALLBACK_KEY = "DIM_PANEL_MEMBER_PROP_CALLBACK";

    public AddRowColPropEvt(String evtName, IFormView view, IFormPlugin plugin) {
        super(evtName, view, plugin);
    }

    @Override
    protected boolean needRefreshSpread() {
        return true;
    }

    @Override
    protected boolean needCacheAfterExecute() {
        return false;
    }

    @Override
    public DimPanelResp doExecute(DimPanelReq param) {
        String dimension = param.getDimension();
        // Only the exact value "col" selects the column area; null or any other value means the
        // row area.
        boolean isRow = !"col".equals(dimension);

        ITemplateModel templateModel = getTemplateModel();
        IAreaRangeEntry areaRange = templateModel.getAreaRangeEntry();

        // 根据 isRow 确定来源面板（行区/列区）
        List<IDimension> dims = isRow ? areaRange.getRowdimensions() : areaRange.getColdimensions();

        // 构建 dimMaps：每个元素包含 id, number, name, panel, type, seq
        List<Map<String, String>> dimMaps = buildDimMaps(dims, isRow);
        // With no dimensions in the chosen area the dialog is not opened.
        if (dimMaps.isEmpty()) {
            return null;
        }

        // 读取已选属性缓存
        String propertyMapsCache = "";
        String existingJson = getPageCache().get("CacheDimPropertySelected");
        // The saved selection covers both areas, so it is filtered to the current area's
        // dimensions before being handed to the dialog.
        if (StringUtils.isNotEmpty(existingJson)) {
            // 过滤出属于当前面板行区/列区维度的已选属性
            List<Map<String, String>> selectedItems = (List<Map<String, String>>)
                    SerializationUtils.fromJsonString(existingJson, List.class);
            List<Map<String, String>> filteredItems = TemplateHelper.filterF7itemsByDim(
                    selectedItems, dimMaps, true);
            if (!filteredItems.isEmpty()) {
                propertyMapsCache = SerializationUtils.toJsonString(filteredItems);
            }
        }

        // 打开属性设置弹窗
        FormShowParameter showParam = new FormShowParameter();
        showParam.getOpenStyle().setShowType(ShowType.Modal);
        showParam.setFormId("eb_dimpropertysetting");

        Map<String, Object> params = new HashMap<>(8);
        params.put("model", getPlugin().getModelId());
        params.put("dimMaps", SerializationUtils.toJsonString(dimMaps));
        // An empty string is passed when nothing is saved or nothing matches this area.
        params.put("propertyMaps", propertyMapsCache);
        params.put("showMustInput", "false");
        showParam.setCustomParams(params);

        // The close event goes to the parent plugin with CALLBACK_KEY, which leads to
        // handlePropertyCallback.
        CloseCallBack closeCallBack = new CloseCallBack(parentPlugin, CALLBACK_KEY);
        showParam.setCloseCallBack(closeCallBack);

        formView.showForm(showParam);

        return null;
    }

    /**
     * 属性设置弹窗关闭回调
     * <p>
     * 弹窗确认后返回 f7items（已选属性）和 dims（涉及的维度），此处更新 pageCache 并刷新面板。
     * </p>
     */
    public void handlePropertyCallback(ClosedCallBackEvent event) {
        if (event.getReturnData() == null) {
            return;
        }
        // A null or non-map result, as on cancel, leaves the cache and panel unchanged.
        if (!(event.getReturnData() instanceof Map)) {
            return;
        }
        Map<String, Object> returnData = (Map<String, Object>) event.getReturnData();
        List<Map<String, String>> returnF7items = (List<Map<String, String>>) returnData.get("f7items");
        List<Map<String, String>> dims = (List<Map<String, String>>) returnData.get("dims");
        // 构建新的 f7items 列表：保留不在 dims 范围内的旧属性，替换在 dims 范围内的属性
        List<Map<String, String>> oldF7items = new ArrayList<>(16);
        String existingJson = getPageCache().get("CacheDimPropertySelected");
        if (StringUtils.isNotEmpty(existingJson)) {
            List<Map<String, String>> existing = (List<Map<String, String>>)
                    SerializationUtils.fromJsonString(existingJson, List.class);
            if (existing != null) {
                oldF7items.addAll(existing);
            }
        }
        // Merge example: saved [Entity.p1, Account.p2], returned dims [Entity] and f7items
        // [Entity.p3] give [Account.p2, Entity.p3]; only the returned dims' entries are replaced.
        Set<String> dimNumbers = new HashSet<>(16);
        if (dims != null) {
            for (Map<String, String> dim : dims) {
                String num = dim.get("number");
                if (num != null) {
                    dimNumbers.add(num);
                }
            }
        }
        List<Map<String, String>> allF7items = new ArrayList<>(16);
        for (Map<String, String> old : oldF7items) {
            String dimnum = old.get("dimnum");
            // dimNumbers never holds null, so saved items without a dimnum are always kept.
            if (!dimNumbers.contains(dimnum)) {
                allF7items.add(old);
            }
        }
        if (!CollectionUtils.isEmpty(returnF7items)) {
            allF7items.addAll(returnF7items);
        }

        // The method stops early only when both lists are empty; if the dialog clears every saved
        // item, an empty list is still written, which removes the old selection.
        if (allF7items.isEmpty() && oldF7items.isEmpty()) {
            return;
        }

        // 存入 pageCache
        getPageCache().put("CacheDimPropertySelected", SerializationUtils.toJsonString(allF7items));

        // 同步属性顺序缓存，并标记分组变更
        DimPropOrderCache.syncProps(getPageCache(), oldF7items, allF7items);
        getPageCache().put("partChange", "true");

        // 重新构建面板数据并发送前端刷新
        ITemplateModel templateModel = getTemplateModel();
        // The panel is rebuilt from the model and the updated page cache, so the new selection
        // shows up in the returned data.
        DimPanelResp panelResp = DimPanelDataBuilder.buildPanelData(
                templateModel, getPageCache(), getPlugin().getModelCacheHelper());
        getDimPanelEventHandler().sendUpdateData(
                Collections.singletonMap("panelData", panelResp));

        // 实时预览模式下刷新 Spread
        refreshSpreadIfRealtimePreview();
    }

    /**
     * 构建 dimMaps，来源为行区或列区的维度列表
     */
    private List<Map<String, String>> buildDimMaps(List<IDimension> dims, boolean isRow) {
        List<Map<String, String>> result = new ArrayList<>(16);
        if (dims == null) {
            return result;
        }
        // The panel value tells the dialog which area each dimension came from.
        String panel = isRow ? "rowdimpanel" : "coldimpanel";
        for (IDimension dim : dims) {
            Map<String, String> m = new HashMap<>(8);
            // Null ids and sequence numbers become empty strings, and a missing name falls back to
            // the dimension number, so no map value in the JSON is null except a null number.
            m.put("id", dim.getId() != null ? String.valueOf(dim.getId()) : "");
            m.put("number", dim.getNumber());
            m.put("name", dim.getName() != null ? dim.getName() : dim.getNumber());
            m.put("panel", panel);
            m.put("type", "Dimension");
            m.put("seq", dim.getDSeq() != null ? String.valueOf(dim.getDSeq()) : "");
            result.add(m);
        }
        return result;
    }
}
