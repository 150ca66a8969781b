/*
 * Drives the workbench main page. Any change to the model or a range field runs refreshRange. It
 * writes the selected ids to the page cache, rebuilds the organisation tree from the entity root
 * in the chosen organisation view, and reloads the report list. A tree click stores the node id
 * and reloads the list, which is queried from report processes and cached Base64-encoded. A report
 * link click copies the cached list and tree into a new page's cache before opening that page, so
 * it depends on refreshRange and fillReportList having run first.
 */
package kd.epm.eb.formplugin.workbench;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.id.ID;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.workbench.WorkbenchCacheHelper;
import kd.epm.eb.business.workbench.dto.ReportEntryDto;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.workbench.event.ClickEvtDispatcher;
import kd.epm.eb.formplugin.workbench.event.main.ItemEvtEnum;
import kd.epm.eb.formplugin.workbench.helper.WorkbenchListViewHelper;

/**
 * 工作台主界面：左侧为体系的组织树，右侧为所选组织在当前范围（期间、版本、数据类型）下的报表列表。
 * 体系与范围的 id、组织树、当前组织与报表列表记入页面缓存，供工具栏按钮的处理读取；点报表名称打开报表页。
 */
public class WorkbenchMainPlugin extends AbstractFormPlugin implements TreeNodeClickListener {

    private static final String TREE = "treeviewap";
    /**
     * Range field keys. Each selected id is cached under its own key and passed to the report page
     * under the same key.
     */
    private static final String[] RANGES = {"rangebizmodel", "rangeperiod", "rangeversion", "rangedatatype", "rangeorgview"};

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Toolbar buttons go through itemClick, tree clicks through treeNodeClick, and report name
        // links through hyperLinkClick.
        this.addItemClickListeners("toolbarap");
        ((TreeView) getControl(TREE)).addTreeNodeClickListener(this);
        ((EntryGrid) getControl("billlist_entity")).addHyperClickListener(this);
    }

    /**
     * 体系取表单参数 model
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The model value is set inside beginInit/endInit, and refreshRange is then called
        // directly, so the tree is built once on creation.
        getModel().beginInit();
        getModel().setValue(MODEL, getModelId());
        getModel().endInit();
        refreshRange();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        // Every field whose key starts with "range" triggers a full rebuild, including
        // rangebizmodel and rangeorgview.
        if (MODEL.equals(key) || key.startsWith("range")) {
            refreshRange();
        }
    }

    /**
     * 体系与范围的 id 记入页面缓存，重建组织树与报表列表
     */
    private void refreshRange() {
        IPageCache pageCache = getPageCache();
        // Empty fields are cached as "0", because fieldId returns 0 for them.
        pageCache.put(MODEL, String.valueOf(fieldId(MODEL)));
        for (String range : RANGES) {
            pageCache.put(range, String.valueOf(fieldId(range)));
        }
        TreeView tree = getControl(TREE);
        // The tree and the cached root are cleared first. With no model or no root member, no
        // stale tree is shown or cached.
        tree.deleteAllNodes();
        pageCache.remove(WorkbenchCacheHelper.LEFT_ROOT_CACHE);
        Long modelId = fieldId(MODEL);
        if (IDUtils.isNotEmptyLong(modelId)) {
            // The root is looked up in the organisation view picked in rangeorgview.
            Member rootMember = getIModelCacheHelper().getRootMember(SysDimensionEnum.Entity.getNumber(), fieldId("rangeorgview"));
            if (rootMember != null) {
                // The whole member subtree is built at once, so every organisation is in the tree
                // and in the cached JSON.
                TreeNode root = treeNode(rootMember, "");
                tree.addNode(root);
                pageCache.put(WorkbenchCacheHelper.LEFT_ROOT_CACHE, SerializationUtils.toJsonString(root));
            }
        }
        // currentNodeIdCache is not reset here, so the previously clicked organisation stays
        // selected under the new range.
        fillReportList();
    }

    /**
     * Node ids come from member ids, and each child carries its parent's id. The method recurses
     * through the full depth of the member tree.
     */
    private static TreeNode treeNode(Member member, String parentId) {
        TreeNode node = new TreeNode(parentId, String.valueOf(member.getId()), member.getName());
        for (Member child : member.getChildren()) {
            node.addChild(treeNode(child, node.getId()));
        }
        return node;
    }

    private Long fieldId(String key) {
        Object value = getModel().getValue(key);
        // Anything other than a DynamicObject, including an empty field, gives 0.
        return value instanceof DynamicObject ? ((DynamicObject) value).getLong("id") : 0L;
    }

    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        // Read back by fillReportList as the entity filter.
        getPageCache().put("currentNodeIdCache", String.valueOf(e.getNodeId()));
        fillReportList();
    }

    /**
     * 当前组织在范围内的报表：列表缓存（Base64）并填入报表列表
     */
    private void fillReportList() {
        IPageCache pageCache = getPageCache();
        Long modelId = IDUtils.toLong(pageCache.get(MODEL));
        // Filters on model, organisation, period, version and data type only. The business model
        // and organisation view ranges do not filter the list.
        QFilter filter = new QFilter(MODEL, "=", modelId)
                .and("entity", "=", IDUtils.toLong(pageCache.get("currentNodeIdCache")))
                .and("period", "=", IDUtils.toLong(pageCache.get("rangeperiod")))
                .and("version", "=", IDUtils.toLong(pageCache.get("rangeversion")))
                .and("datatype", "=", IDUtils.toLong(pageCache.get("rangedatatype")));
        ArrayList<ReportEntryDto> reports = new ArrayList<>(16);
        // Sorted by id, so the list order is the same on every query.
        for (DynamicObject process : QueryServiceHelper.query("eb_reportprocess", ReportEntryDto.PROCESS_FIELDS, filter.toArray(), "id")) {
            ReportEntryDto report = ReportEntryDto.of(process);
            BgTaskStateEnum status = BgTaskStateEnum.getEnumByNumber(report.getStatus());
            // A state number unknown to BgTaskStateEnum leaves the status name null.
            report.setStatusName(status == null ? null : status.getName());
            reports.add(report);
        }
        // hyperLinkClick reads this list back by row index, so the cached list and the grid rows
        // must keep the same order.
        pageCache.put(WorkbenchCacheHelper.REPORT_LIST_CACHE, SerializationUtils.serializeToBase64(reports));
        WorkbenchListViewHelper.fillBillListEntry(getModel(), getView(), reports, null, modelId);
    }

    /**
     * 点报表名称：打开报表页，带上体系与范围，并把报表列表、组织树、当前报表与组织交给报表页的页面缓存
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        List<ReportEntryDto> reports = WorkbenchListViewHelper.getReportEntryList(getPageCache());
        // The row index is used as a position in the cached list.
        ReportEntryDto report = reports.get(evt.getRowIndex());
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("eb_workbenchreport");
        parameter.setCaption(report.getTemplateName());
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setCustomParam(MODEL, IDUtils.toLong(getPageCache().get(MODEL)));
        for (String range : RANGES) {
            parameter.setCustomParam(range, IDUtils.toLong(getPageCache().get(range)));
        }
        // The page id is fixed before showing, so the new page's cache can be filled under it
        // first.
        parameter.setPageId(ID.genStringId());
        // The report page reads the list, tree, current report and organisation from this cache
        // rather than from form parameters.
        IPageCache reportCache = new PageCache(parameter.getPageId());
        reportCache.put(WorkbenchCacheHelper.REPORT_LIST_CACHE, getPageCache().get(WorkbenchCacheHelper.REPORT_LIST_CACHE));
        reportCache.put(WorkbenchCacheHelper.LEFT_ROOT_CACHE, getPageCache().get(WorkbenchCacheHelper.LEFT_ROOT_CACHE));
        reportCache.put("current_report_id", String.valueOf(report.getReportProcessId()));
        reportCache.put("current_org", String.valueOf(report.getEntityId()));
        getView().showForm(parameter);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // Keys with no ItemEvtEnum entry are ignored. The rest are handled by the class the enum
        // names.
        ItemEvtEnum item = ItemEvtEnum.getEnumByCmd(evt.getItemKey());
        if (item != null) {
            ClickEvtDispatcher.dispatch(item.getCmd(), item.getClazz(), getView(), this);
        }
    }

    /**
     * 导入数据关闭后：给出导入结果，重新取报表列表
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // Only the import action with return data shows the result and reloads the list; other
        // closings do nothing here.
        if ("importData".equals(e.getActionId()) && e.getReturnData() != null) {
            getView().showTipNotification(String.valueOf(e.getReturnData()));
            fillReportList();
        }
    }
}
