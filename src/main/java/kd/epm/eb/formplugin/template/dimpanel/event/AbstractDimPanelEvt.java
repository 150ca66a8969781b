/*
 * Base for the dimension panel commands. execute is a fixed template that runs beforeExecute, then
 * doExecute, then afterExecute, turns unexpected errors into KDBizException, and reaches
 * afterExecute on every path through its finally block. Subclasses reach the parent
 * DynamicTemplateProcess2 plugin, its template model and the page cache through the protected
 * helpers. They tune afterExecute with needCacheAfterExecute and needRefreshSpread. Static helpers
 * keep the row and column part tab keys as JSON lists in the page cache.
 */
package kd.epm.eb.formplugin.template.dimpanel.event;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.template.dimpanel.DimPanelEventHandler;
import kd.epm.eb.formplugin.template.dimpanel.helper.DimPanelFillBackHelper;
import kd.epm.eb.formplugin.template.dimpanel.helper.DimPanelReq;
import kd.epm.eb.formplugin.template.dimpanel.helper.DimPanelResp;
import kd.epm.eb.formplugin.template.templateview.DynamicTemplateProcess2;
import kd.epm.eb.spread.template.ITemplateModel;

public abstract class AbstractDimPanelEvt implements IDimPanelClickEvt {

    protected static final Log log = LogFactory.getLog(AbstractDimPanelEvt.class);

    /**
     * Passed in by the factory, so one class can serve several cmds and tell them apart through
     * getCmd.
     */
    private final String cmd;
    protected final IFormView formView;
    protected final IFormPlugin parentPlugin;

    public static final String CACHE_ALL_ROW_PART_KEYS = "all_row_part_keys";
    public static final String CACHE_ALL_COL_PART_KEYS = "all_col_part_keys";
    public static final String CACHE_REALTIME_PREVIEW = "dimPanel_realtimePreview";

    public AbstractDimPanelEvt(String cmd, IFormView formView, IFormPlugin parentPlugin) {
        this.cmd = cmd;
        this.formView = formView;
        this.parentPlugin = parentPlugin;
    }

    protected DynamicTemplateProcess2 getPlugin() {
        return (DynamicTemplateProcess2) this.parentPlugin;
    }

    protected ITemplateModel getTemplateModel() {
        return getPlugin().getTemplateModel();
    }

    protected IPageCache getPageCache() {
        return formView.getPageCache();
    }

    protected void cacheTemplateModel() {
        getPlugin().cacheTemplateModel();
    }

    /**
     * Default true: the template model is re-cached after every execution, including a refused or
     * failed one.
     */
    protected boolean needCacheAfterExecute() {
        return true;
    }

    /**
     * Default false, so neither afterExecute nor refreshSpreadIfRealtimePreview redraws the sheet
     * unless a subclass opts in.
     */
    protected boolean needRefreshSpread() {
        return false;
    }

    @Override
    public boolean beforeExecute(DimPanelReq param) {
        return true;
    }

    @Override
    public abstract DimPanelResp doExecute(DimPanelReq param);

    @Override
    public void afterExecute(DimPanelReq param, DimPanelResp resp) {
        if (needCacheAfterExecute()) {
            cacheTemplateModel();
        }
        // A redraw needs three things: a non-null response, the request's realtime preview flag,
        // and needRefreshSpread. When it happens, the model is filled back before the spread is
        // refreshed.
        if(resp != null) {
            boolean realtimePreview = param != null && param.isRealtimePreview();
            if (realtimePreview) {
                if (needRefreshSpread()) {
                    DimPanelFillBackHelper.fillBack(getTemplateModel(), getPageCache(), formView);
                    getPlugin().refreshSpread();
                }
            }
        }
    }

    @Override
    public final DimPanelResp execute(DimPanelReq param) {
        DimPanelResp resp = null;
        try {
            boolean proceed = beforeExecute(param);
            // Returning here still passes through finally, so afterExecute runs with a null
            // response.
            if (!proceed) {
                return null;
            }
            resp = doExecute(param);
        } catch (KDBizException e) {
            throw e;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            String errorMsg = ResManager.loadResFormat("执行出错: %1", "DimPanelEvt_Error", "epm-eb-formplugin",
                    new Object[]{e.getMessage()});
            throw new KDBizException(errorMsg);
        } finally {
            // Errors in afterExecute are only logged, so they never replace the result or an
            // exception from the earlier steps.
            try {
                afterExecute(param, resp);
            } catch (Exception e) {
                log.error("afterExecute error: " + e.getMessage(), e);
            }
        }

        return resp;
    }

    protected DimPanelEventHandler getDimPanelEventHandler(){
        // A new handler is built on each call from the same view and plugin.
        return new DimPanelEventHandler(this.formView, this.parentPlugin);
    }

    public String getCmd() {
        return cmd;
    }

    public static List<String> getPartTabKeys(IPageCache pageCache, boolean isRow) {
        String key = isRow ? CACHE_ALL_ROW_PART_KEYS : CACHE_ALL_COL_PART_KEYS;
        String val = pageCache.get(key);
        // With nothing cached, the single default tab rowpart1 or colpart1 is returned; this
        // default is not written to the cache here.
        if (StringUtils.isEmpty(val)) {
            List<String> defaults = new ArrayList<>();
            defaults.add(isRow ? "rowpart1" : "colpart1");
            return defaults;
        }
        // Returns a fresh ArrayList that callers may change; changes persist only if passed to
        // cachePartTabKeys.
        return new ArrayList<>((Collection<String>) SerializationUtils.fromJsonString(val, List.class));
    }

    public static void cachePartTabKeys(IPageCache pageCache, boolean isRow, List<String> tabKeys) {
        String key = isRow ? CACHE_ALL_ROW_PART_KEYS : CACHE_ALL_COL_PART_KEYS;
        pageCache.put(key, SerializationUtils.toJsonString(tabKeys));
    }

    protected void refreshSpreadIfRealtimePreview() {
        if (!needRefreshSpread()) {
            return;
        }
        // Unlike afterExecute, this reads the preview setting from the page cache, where only the
        // exact string "true" counts, rather than from the request.
        String val = getPageCache().get(CACHE_REALTIME_PREVIEW);
        if (!"true".equals(val)) {
            return;
        }
        DimPanelFillBackHelper.fillBack(getTemplateModel(), getPageCache(), formView);
        getPlugin().refreshSpread();
    }

}
