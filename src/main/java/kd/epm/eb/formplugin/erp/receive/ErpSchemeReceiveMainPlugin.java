/*
 * Drives the receive wizard for one notice. The receive context lives only as JSON in the page
 * cache: getSchemeContext builds it from noticeId and the dimension mapping rows on first use, and
 * every later call parses a fresh copy, so changes persist only through setSchemeContext. Toolbar
 * clicks move between steps or start background tasks whose action ids come back to asyncTask.
 * Each step form opens in contentpanel with the context as JSON, and its page id is cached so
 * validateStep and storeStep can reach the step's plugin.
 */
package kd.epm.eb.formplugin.erp.receive;

import com.alibaba.fastjson.JSON;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.erp.dto.ReceiveSchemeContext;
import kd.epm.eb.business.erp.enums.BizEntityLoadProperty;
import kd.epm.eb.business.erp.receive.EbReceiveDataService;
import kd.epm.eb.business.job.viewplugintask.IViewPluginAsyncTask;
import kd.epm.eb.business.job.viewplugintask.ViewPluginTaskHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.epbs.business.erp.bean.McSchemeNoticeBean;
import kd.epm.epbs.business.erp.service.McSchemeNoticeService;
import kd.epm.epbs.common.bean.IContext;

/**
 * 接收分发方案的主界面：打开参数 noticeId 给出通知；首次打开时在后台解析批次的待办为接收数据，
 * 向导各步骤的界面开在容器 contentpanel 中；保存、接收都在后台任务中回到本插件执行
 */
public class ErpSchemeReceiveMainPlugin extends AbstractFormPlugin implements IContext, IViewPluginAsyncTask {

    private static final String SCHEME_CONTEXT = "schemeContext";
    private static final String STEP_PAGE_ID = "stepPageId";

    @Override
    public void registerListener(EventObject e) {
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        McSchemeNoticeBean notice = getMcSchemeNoticeBean();
        // Counts as parsed when any eb_receive_data row exists for this batch and tenant.
        boolean parsed = QueryServiceHelper.exists("eb_receive_data", new QFilter[]{new QFilter("batchid", "=", notice.getBatchId()),
                new QFilter("tenant", "=", getSchemeContext().getTenant())});
        // Only an editable, not yet parsed notice runs the background open; a notice that
        // checkFailBoolean flags is not editable, so it goes straight to initStep even when no
        // rows are parsed.
        if (getSchemeContext().isEdit() && !parsed) {
            ErpSchemeReceiveMainHelper.asyncOpen(this);
        } else {
            ErpSchemeReceiveMainHelper.initStep(this);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        switch (evt.getItemKey()) {
            case "barprevious":
                ErpSchemeReceiveMainHelper.previous(this);
                break;
            case "barnext":
                ErpSchemeReceiveMainHelper.next(this);
                break;
            // Save and receive only start background tasks here; the work runs later in asyncTask
            // under the same keys.
            case "barsave":
                ErpSchemeReceiveMainHelper.asyncSave(this);
                break;
            case "barreceive":
                ErpSchemeReceiveMainHelper.asyncReceive(this);
                break;
            case "barassign":
                ErpSchemeReceiveMainHelper.assign(this);
                break;
            case "barexit":
                ErpSchemeReceiveMainHelper.exit(this);
                break;
            case "barbaseinfo":
                ErpSchemeReceiveMainHelper.showBaseInfo(this);
                break;
            default:
                break;
        }
    }

    @Override
    public void asyncTask(String actionId, Map<String, Object> paramMap) {
        // barsave and barreceive reuse the toolbar item keys as action ids; any other id does
        // nothing.
        switch (actionId) {
            case "async_open":
                ErpSchemeReceiveMainHelper.taskAsyncOpen(getSchemeContext());
                // 解析出的维度映射由接收数据重建上下文时带上
                this.getPageCache().remove(SCHEME_CONTEXT);
                ErpSchemeReceiveMainHelper.initStep(this);
                break;
            case "barsave":
                ErpSchemeReceiveMainHelper.taskAsyncSave(this);
                break;
            case "barreceive":
                ErpSchemeReceiveMainHelper.taskAsyncReceive(this);
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // Every close callback goes to the shared async helper; no closed form is handled here in
        // any other way.
        ViewPluginTaskHelper.defaultAsyncCallBack(e, this.getView());
    }

    /**
     * 接收的上下文；首次取时由通知建立，通知已不能修改时只能查看
     */
    public ReceiveSchemeContext getSchemeContext() {
        // Each call with a cached value parses a new object, so changes to the returned context
        // are lost unless passed to setSchemeContext.
        String context = this.getPageCache().get(SCHEME_CONTEXT);
        if (StringUtils.isNotEmpty(context)) {
            return JSON.parseObject(context, ReceiveSchemeContext.class);
        }
        // Reached only when nothing is cached: the notice id comes from the show parameter and is
        // converted with IDUtils.toLong.
        McSchemeNoticeBean notice = McSchemeNoticeService.getInstance()
                .get(IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("noticeId")));
        ReceiveSchemeContext schemeContext = new ReceiveSchemeContext();
        schemeContext.setMcSchemeNoticeBean(notice);
        schemeContext.setTenant(EbReceiveDataService.getInstance().getTenantString(notice.getTenantinfo()));
        // Editability is the negation of checkFailBoolean and is fixed when the context is built;
        // it is recomputed only after the cache is cleared.
        schemeContext.setEdit(!ErpSchemeReceiveMainHelper.checkFailBoolean(notice));
        // 向导各步骤按维度映射找接收维度（自定义维度只能由此得到）
        String dimension = BizEntityLoadProperty.EB_DIMENSION.getEntityNumber();
        for (DynamicObject row : EbReceiveDataService.getInstance().queryDynamicObjectCollection(notice.getBatchId(),
                schemeContext.getTenant(), dimension, "originbizid,mappingrelation")) {
            // Rows whose mappingrelation IDUtils.isNotNull rejects add no mapping, so that
            // dimension member simply has no entry.
            if (IDUtils.isNotNull(row.getLong("mappingrelation"))) {
                schemeContext.addMapping(dimension, row.getLong("originbizid"), row.getLong("mappingrelation"));
            }
        }
        // Caching here means the notice lookup and the row query run once per page until the cache
        // is removed.
        setSchemeContext(schemeContext);
        return schemeContext;
    }

    public void setSchemeContext(ReceiveSchemeContext schemeContext) {
        // The page cache is the only store of the context, so this call is what makes changes
        // stick; it replaces the previous JSON whole.
        this.getPageCache().put(SCHEME_CONTEXT, JSON.toJSONString(schemeContext));
    }

    public McSchemeNoticeBean getMcSchemeNoticeBean() {
        return getSchemeContext().getMcSchemeNoticeBean();
    }

    public Long getSchemeId() {
        return getMcSchemeNoticeBean().getSchemeId();
    }

    /**
     * 在容器中打开步骤的界面，带上接收的上下文
     */
    public boolean showStep(String formId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey("contentpanel");
        // The step reads this under the same key when its own page cache is empty; it gets a
        // snapshot, so later changes here reach a step only when it is shown anew.
        parameter.setCustomParam(SCHEME_CONTEXT, JSON.toJSONString(getSchemeContext()));
        this.getView().showForm(parameter);
        // Overwrites the previous step's id, so getStepPlugin finds only the latest shown step.
        this.getPageCache().put(STEP_PAGE_ID, parameter.getPageId());
        return true;
    }

    private AbstractErpReceiveBaseFormPlugin getStepPlugin() {
        String pageId = this.getPageCache().get(STEP_PAGE_ID);
        // A missing id or a view that can no longer be found gives null, which callers treat as
        // nothing to validate or store.
        IFormView stepView = pageId == null ? null : this.getView().getView(pageId);
        if (stepView == null) {
            return null;
        }
        // Returns the first step plugin in the view's plugin list; any later plugin of the same
        // base type is not consulted.
        for (IFormPlugin plugin : stepView.getService(FormViewPluginProxy.class).getPlugIns()) {
            if (plugin instanceof AbstractErpReceiveBaseFormPlugin) {
                return (AbstractErpReceiveBaseFormPlugin) plugin;
            }
        }
        return null;
    }

    /**
     * 当前步骤的界面能否离开；步骤界面没有校验时可以
     */
    public boolean validateStep() {
        AbstractErpReceiveBaseFormPlugin step = getStepPlugin();
        return step == null || step.validate(this);
    }

    /**
     * 当前步骤界面的修改记入接收的上下文
     */
    public boolean storeStep() {
        AbstractErpReceiveBaseFormPlugin step = getStepPlugin();
        if (step == null) {
            return true;
        }
        // A null result leaves the cached context unchanged; this method returns true in every
        // case.
        ReceiveSchemeContext stored = step.storeData(this);
        if (stored != null) {
            setSchemeContext(stored);
        }
        return true;
    }
}
