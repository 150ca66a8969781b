/*
 * A dialog plugin that lets the user reorder a list of dimension column keys and hands the final
 * order back to the opening form. The list comes from the page cache, or on first load from the
 * "dimColOrders" show parameter, which is then cached. Each key becomes an entry row showing a
 * custom property name (keys starting "rowdimprop_") or a dimension name. The move operations edit
 * that list, rebuild the rows and write the list back to the cache. Clicking btn_ok returns the
 * cached JSON to the parent and closes the dialog.
 */
package kd.epm.eb.formplugin.executeanalyse;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.entity.property.CustomProperty;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;

public class ExecDimColOrderPlugin extends AbstractFormPlugin {

    private static Long model = 0L;
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btn_ok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The order list is checked before the model id, so a dialog missing both reports only the
        // missing dimension order.
        List<String> dimColOrders = getDimColOrders();
        if (dimColOrders.size() ==0) {
            throw new KDBizException(ResManager.loadKDString("维度顺序获取失败，请检查。"
                    ,"ExecDimColOrderPlugin_0", "epm-eb-formplugin", new Object[0]));
        }

        Long modelId = getModelId();
        if (modelId.longValue() == 0) {
            throw new KDBizException(ResManager.loadKDString("体系获取失败，请检查。"
                    ,"ExecDimColOrderPlugin_1", "epm-eb-formplugin", new Object[0]));
        }

        initEntryData(dimColOrders);
    }

    /**
     * Rebuilds every entry row from the given keys, using the model's dimension cache and member
     * property cache; keys with no matching dimension or property get no row but are kept in the
     * list.
     */
    private void initEntryData(List<String> dimColOrders) {
        Long modelId = getModelId();
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelId);
        // Clearing the rows first lets this run again after every move without appending duplicate
        // rows.
        this.getModel().deleteEntryData("entryentity");
        for (String dimColOrder : dimColOrders) {
            boolean isProp = dimColOrder.startsWith("rowdimprop_");
            if (isProp) {
                // The property id is the second "_" segment, e.g. "rowdimprop_123" gives 123.
                Long propId = IDUtils.toLong(dimColOrder.split("_")[1]);
                CustomProperty property = memberPropCache.getProperty(propId);
                if (property !=null) {
                    int newEntryRow = this.getModel().createNewEntryRow("entryentity");
                    this.getModel().setValue("dimkey",dimColOrder,newEntryRow);
                    this.getModel().setValue("dimension",property.getName(),newEntryRow);
                }
                // Property keys never fall through to the dimension lookup, even when no property
                // is found.
                continue;
            }

            Dimension dimension = modelCacheHelper.getDimension(dimColOrder);
            if (dimension !=null) {
                int newEntryRow = this.getModel().createNewEntryRow("entryentity");
                this.getModel().setValue("dimkey",dimColOrder,newEntryRow);
                this.getModel().setValue("dimension",dimension.getName(),newEntryRow);
            }
        }
    }

    /**
     * The cache wins over the show parameter, so orders saved by earlier moves survive later
     * calls; with neither present an empty list is returned, which afterCreateNewData rejects.
     */
    private List<String> getDimColOrders() {
        List<String> dimColOrders = new ArrayList<>(16);
        // 原始的维度顺序,要么从缓存取，要么从传入参数来取
        String dimColOrderCache = this.getPageCache().get("dimColOrders");
        if (StringUtils.isNotEmpty(dimColOrderCache)) {
            dimColOrders = SerializationUtils.fromJsonString(dimColOrderCache, ArrayList.class);
        } else {
            String dimColOrderJson = (String) this.getView().getFormShowParameter().getCustomParam("dimColOrders");
            if (StringUtils.isNotEmpty(dimColOrderJson)) {
                dimColOrders = SerializationUtils.fromJsonString(dimColOrderJson, ArrayList.class);
                // 只有第一次进来缓存
                cacheDimOrders(dimColOrders);
            } else {
                dimColOrders = new ArrayList<>(16);
            }
        }
        return dimColOrders;
    }

    private void cacheDimOrders(List<String> dimColOrders) {
        this.getPageCache().put("dimColOrders", SerializationUtils.toJsonString(dimColOrders));
    }

    @Override
    public Long getModelId() {
        // Returns 0 when the "model" parameter is absent; afterCreateNewData treats 0 as a
        // failure.
        Long model = 0L;
        Object modelObj = this.getView().getFormShowParameter().getCustomParam("model");
        if (modelObj != null) {
            model = ConvertUtils.toLong(modelObj);
        }
        return model;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        String operateKey = formOperate.getOperateKey();
        // Only these four operation keys are handled; any other operation passes through
        // unchanged, and the operation itself is not cancelled.
        switch (operateKey) {
            // 上升一层
            case "moveentryup":
            // 下降一层
            case "moveentrydown":
            // 置顶
            case "settop":
            // 置底
            case "setbottom":
                movePosition(operateKey);
                break;
            default:break;
        }
    }

    private void movePosition(String operateKey) {
        // The focused entry row is used directly as the index into the cached order list.
        int selectRow = getSelectRow();
        List<String> dimColOrders = getDimColOrders();
        if ("moveentryup".equals(operateKey) || "moveentrydown".equals(operateKey)) {
            int exchangeRow;
            if ("moveentryup".equals(operateKey)) {
                exchangeRow = selectRow - 1;
            } else {
                exchangeRow = selectRow + 1;
            }
            // E.g. with [A,B,C] and focus on row 0, "moveentryup" gives -1 and only shows a tip,
            // while "moveentrydown" swaps to [B,A,C].
            if (exchangeRow < 0 || exchangeRow >= dimColOrders.size()) {
                this.getView().showTipNotification(ResManager.loadKDString("当前为第一行或最后一行，无法移动。"
                        ,"ExecDimColOrderPlugin_2", "epm-eb-formplugin", new Object[0]));
                return;
            }
            // 进行位置互换
            exchangePosition(dimColOrders, selectRow, exchangeRow);
        } else if ("settop".equals(operateKey)) {
            if (selectRow == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("当前为第一行，无法移动。"
                        ,"ExecDimColOrderPlugin_3", "epm-eb-formplugin", new Object[0]));
                return;
            }
            // 移至第一行
            dimColOrders = changeToTop(dimColOrders, selectRow);
        } else {
            if (selectRow == (dimColOrders.size() - 1)) {
                this.getView().showTipNotification(ResManager.loadKDString("当前为最后一行，无法移动。"
                        ,"ExecDimColOrderPlugin_4", "epm-eb-formplugin", new Object[0]));
                return;
            }
            // 移至最后一行
            dimColOrders = changeToBottom(dimColOrders, selectRow);
        }
        // Rows are rebuilt and the cache updated; the cache is what btn_ok returns, so skipping it
        // would lose the move.
        initEntryData(dimColOrders);
        // 移动位置后结果缓存
        cacheDimOrders(dimColOrders);
    }

    /**
     * Swaps in place, so movePosition keeps using the same list, unlike the top and bottom moves,
     * which return new lists.
     */
    private void exchangePosition(List<String> dimColOrders, int selectRow, int exchangeRow) {
        String selectOrder = dimColOrders.get(selectRow);
        String exchangeOrder = dimColOrders.get(exchangeRow);
        dimColOrders.set(selectRow, exchangeOrder);
        dimColOrders.set(exchangeRow, selectOrder);

    }

    /**
     * E.g. [A,B,C] with row 2 selected gives [C,A,B].
     */
    private List<String> changeToTop(List<String> dimColOrders, int selectRow) {
        List<String> retOrder = new ArrayList<>(16);
        retOrder.add(dimColOrders.get(selectRow));
        for (int i = 0;i < dimColOrders.size();i ++) {
            if (i != selectRow) {
                retOrder.add(dimColOrders.get(i));
            }
        }
        return retOrder;
    }

    /**
     * E.g. [A,B,C] with row 0 selected gives [B,C,A].
     */
    private List<String> changeToBottom(List<String> dimColOrders, int selectRow) {
        List<String> retOrder = new ArrayList<>(16);
        for (int i = 0;i < dimColOrders.size();i ++) {
            if (i != selectRow) {
                retOrder.add(dimColOrders.get(i));
            }
        }
        retOrder.add(dimColOrders.get(selectRow));
        return retOrder;
    }

    private int getSelectRow() {
        EntryGrid entryGrid = this.getControl("entryentity");
        return entryGrid.getEntryState().getFocusRow();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Returns the JSON string as stored, not the parsed list.
        String dimColOrdersCache = this.getPageCache().get("dimColOrders");
        this.getView().returnDataToParent(dimColOrdersCache);
        this.getView().close();
    }
}
