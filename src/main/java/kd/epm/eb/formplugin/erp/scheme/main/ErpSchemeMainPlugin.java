/*
 * Hosts the edit page of a distribution scheme whose id arrives as the schemeId open parameter.
 * Toolbar items are dispatched to ErpSchemeMainHelper, which drives the wizard steps. Saving runs
 * as an asynchronous task that comes back through asyncTask, and the task window's close goes to
 * the shared async callback. The scheme context lives in the page cache as JSON: getSchemeContext
 * builds it once from the stored scheme details and parses a fresh copy on every later call, so a
 * caller that changes it must write it back with setSchemeContext. A second cached copy keeps the
 * state as first loaded.
 */
package kd.epm.eb.formplugin.erp.scheme.main;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.erp.dto.DisSchemeContext;
import kd.epm.eb.business.job.viewplugintask.IViewPluginAsyncTask;
import kd.epm.eb.business.job.viewplugintask.ViewPluginTaskHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.erp.helper.ErpSchemeMainHelper;
import kd.epm.epbs.business.erp.bean.McDisSchemeDetailSaveBean;
import kd.epm.epbs.business.erp.bean.McSchemeBean;
import kd.epm.epbs.business.erp.service.McDisSchemeDetailService;

/**
 * 分发方案的编辑页：向导的上一步/下一步、保存、执行分发、退出；方案由打开参数 schemeId 给出，
 * 编辑中的上下文与最近保存的上下文缓存在页面中
 */
public class ErpSchemeMainPlugin extends AbstractFormPlugin implements IViewPluginAsyncTask {

    /**
     * Entity numbers under which template and catalog details are stored; detail rows with any
     * other entity number are read as members.
     */
    public static final String TEMPLATE = "eb_templateentity";
    public static final String TEMPLATE_CATALOG = "eb_templatecatalog";

    private static final String SCHEME_CONTEXT = "schemeContext";
    private static final String OLD_SCHEME_CONTEXT = "oldSchemeContext";

    @Override
    public void registerListener(EventObject e) {
        // All toolbar buttons reach itemClick through this one listener.
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Snapshots the context as built from storage before the first step loads, keeping it
        // apart from later edits.
        cacheOldSchemeContext(getSchemeContext());
        ErpSchemeMainHelper.initStep(this);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        switch (evt.getItemKey()) {
            case "barprevious":
                ErpSchemeMainHelper.previous(this);
                break;
            case "barnext":
                ErpSchemeMainHelper.next(this);
                break;
            case "barsave":
                ErpSchemeMainHelper.asyncSave(this);
                break;
            case "barassign":
                ErpSchemeMainHelper.assign(this);
                break;
            case "barexit":
                ErpSchemeMainHelper.exit(this);
                break;
            case "barbaseinfo":
                ErpSchemeMainHelper.showBaseInfo(this);
                break;
            case "barcheck":
                ErpSchemeMainHelper.showCheckReport(this);
                break;
            default:
                break;
        }
    }

    @Override
    public void asyncTask(String actionId, Map<String, Object> paramMap) {
        if ("barsave".equals(actionId)) {
            // Only the barsave action is handled when the asynchronous task runs.
            ErpSchemeMainHelper.save(this, true);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        ViewPluginTaskHelper.defaultAsyncCallBack(e, this.getView());
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        // The page closes only when the prompt with callback id close is confirmed with OK.
        if ("close".equals(e.getCallBackId()) && e.getResult() == MessageBoxResult.OK) {
            this.getView().close();
        }
    }

    public Long getSchemeId() {
        return IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("schemeId"));
    }

    /**
     * 编辑中的方案上下文；首次取时由方案与其保存的模板、模板目录、成员建立
     */
    public DisSchemeContext getSchemeContext() {
        String context = this.getPageCache().get(SCHEME_CONTEXT);
        // A cached context is parsed into a new object on each call, so changes to it are lost
        // unless passed to setSchemeContext.
        if (StringUtils.isNotEmpty(context)) {
            return JSON.parseObject(context, DisSchemeContext.class);
        }
        DynamicObject scheme = QueryServiceHelper.queryOne("epbs_mc_disscheme", "id, model", new QFilter[]{new QFilter("id", "=", getSchemeId())});
        // With no scheme row nothing is cached, so the next call queries again.
        if (scheme == null) {
            return null;
        }
        McSchemeBean schemeBean = new McSchemeBean();
        schemeBean.setId(scheme.getLong("id"));
        schemeBean.setModelId(scheme.getLong("model"));
        DisSchemeContext schemeContext = new DisSchemeContext();
        schemeContext.setSchemeBean(schemeBean);
        List<Long> templateIds = new ArrayList<>(16);
        List<Long> catalogIds = new ArrayList<>(16);
        // TreeMap keeps dimensions ordered by number; the inner map goes from view id to member
        // ids.
        Map<String, Map<Long, List<Long>>> memberIds = new TreeMap<>();
        for (McDisSchemeDetailSaveBean detail : McDisSchemeDetailService.getInstance().queryList(schemeBean.getId())) {
            if (TEMPLATE.equals(detail.getEntityNumber())) {
                templateIds.add(detail.getBizId());
            } else if (TEMPLATE_CATALOG.equals(detail.getEntityNumber())) {
                catalogIds.add(detail.getBizId());
            } else {
                // 成员按其维度记下，视图为成员树（0）
                DynamicObject member = QueryServiceHelper.queryOne(detail.getEntityNumber(), "dimension.number as dimnumber",
                        new QFilter[]{new QFilter("id", "=", detail.getBizId())});
                // One query per member detail finds its dimension number, and a detail whose
                // member record no longer exists is left out of the context.
                if (member != null) {
                    memberIds.computeIfAbsent(member.getString("dimnumber"), key -> new HashMap<>(1))
                            .computeIfAbsent(0L, key -> new ArrayList<>(16)).add(detail.getBizId());
                }
            }
        }
        schemeContext.setSelectedTemplateIds(templateIds);
        schemeContext.setSelectedTemplateCataLogIds(catalogIds);
        schemeContext.setSelectedMemberIds(memberIds);
        // Caching here means later calls skip the queries and all start from the same state.
        setSchemeContext(schemeContext);
        return schemeContext;
    }

    public void setSchemeContext(DisSchemeContext schemeContext) {
        // Kept as fastjson text, so only what survives a JSON round trip of DisSchemeContext lasts
        // between requests.
        this.getPageCache().put(SCHEME_CONTEXT, JSON.toJSONString(schemeContext));
    }

    public DisSchemeContext getOldSchemeContext() {
        String context = this.getPageCache().get(OLD_SCHEME_CONTEXT);
        // Returns null until cacheOldSchemeContext has run.
        return StringUtils.isEmpty(context) ? null : JSON.parseObject(context, DisSchemeContext.class);
    }

    public void cacheOldSchemeContext(DisSchemeContext schemeContext) {
        this.getPageCache().put(OLD_SCHEME_CONTEXT, JSON.toJSONString(schemeContext));
    }
}
