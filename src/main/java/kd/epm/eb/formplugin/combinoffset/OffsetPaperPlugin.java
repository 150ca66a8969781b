/*
 * Runs a list page of offset entries (eb_offsetentry) for one model and one business model, whose
 * ids live in the page cache under KEY_MODEL_ID and KEY_BUSMODEL_ID. Trace parameters,
 * filterContainerInit, search clicks and scheme searches write those keys, and setFilter, column
 * building, toolbar actions and the F7 filters read them back, so most handlers depend on
 * filterContainerInit having run first. Toolbar items open the entry, execute and log forms,
 * delete entries after writing their OLAP data back inside a new transaction, or recalculate every
 * entry of the model by deleting and re-saving its OLAP cells. The list provider splits each row's
 * amount into debit and credit columns, and self-defined dimension columns are renamed or hidden
 * from a cached field-to-name map.
 */
package kd.epm.eb.formplugin.combinoffset;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BaseDataColumnDependFieldSetEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.combinoffset.OffsetHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.elasticsearch.OlapDataAuditEventEnum;
import kd.epm.eb.common.enums.OffsetEntryStatusEnum;
import kd.epm.eb.common.enums.OffsetExecuteStatusEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.BgData;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.common.olapdao.OlapTraceServiceHelper;
import kd.epm.eb.common.olapdao.SaveDataContext;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.member.EntityServiceHelper;
import kd.epm.eb.common.xk.XKMerge;
import kd.epm.eb.formplugin.adminmode.utils.AdminModelUtil;
import kd.epm.eb.formplugin.filterContainerModelListPlugin;
import kd.epm.eb.model.utils.ModelUtil;
import kd.epm.eb.model.utils.UserSelectUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

public class OffsetPaperPlugin extends filterContainerModelListPlugin {

    /**
     * Used only to record the failure before recalculate rethrows it as a KDBizException.
     */
    private Log log = LogFactory.getLog(OffsetPaperPlugin.class);

    /**
     * Page-cache key holding the serialized model combo items, so later runs of
     * filterContainerInit reuse them instead of querying epm_model again.
     */
    public static final String MODEL_COMBOITEMS = "MODEL_COMBOITEMS";

    /**
     * Parsed from the KEY_MODEL_ID cache entry by filterContainerInit and modelChange; when
     * filterContainerInit finds it equal to 0, it stores only the filter properties and skips
     * building dimension and business-model options.
     */
    private Long modelID = null;

    //在filterContainerInit中赋值，体系下拉选项
    private List<ComboItem> model_comboItems;

    /**
     * Returned by getResetContainerFilterMap as the filter fields that belong to the model.id
     * filter.
     */
    private static final List<String> modelFilterList = Arrays.asList("busmodel.id", "datatype.id", "version.id", "cslorg.id",
            "period.id", "currency.id", "offsetcatalog");

    @Override
    public void initialize() {
        super.initialize();
    }

    /**初始化第一次进页面的初始化*/
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The single amount column stays hidden because the data provider below copies each row's
        // amount into amountd or amountc.
        getView().setVisible(false, "amount");//隐藏金额列
        //处理数据追溯带进来的参数
        receiveDataTraceParams();
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // Wraps the default provider so every page of rows is post-processed before display.
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                // Rows come from the standard provider; an empty page is returned untouched.
                DynamicObjectCollection rows = super.getData(start, limit);
                if (rows.isEmpty()) return rows;
                Iterator<DynamicObject> iterator = rows.iterator();
                while (iterator.hasNext()) {
                    try {
                        DynamicObject row = iterator.next();
                        // The account's drcrdirect value picks the column: "5" copies amount into
                        // amountd and clears amountc, "6" does the reverse, and any other value or
                        // null leaves both as loaded. For example, a row with amount 100 on a "6"
                        // account shows amountc 100 and an empty amountd.
                        Object d = ((DynamicObject) row.get("entryentity.account")).get("drcrdirect");
                        if (d != null && "5".equals(d)) {
                            row.set("entryentity.amountd", row.get("entryentity.amount"));
                            row.set("entryentity.amountc", null);
                        } else if (d!= null && "6".equals(d)) {
                            row.set("entryentity.amountc", row.get("entryentity.amount"));
                            row.set("entryentity.amountd", null);
                        }
                    } catch (Exception ignored) {
                        // If reading a row throws, the loop stops there; that row and the rows
                        // after it are returned without the debit and credit split.
                        break;
                    }
                }
                return rows;
            }
        });
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);

        List<IListColumn> listColumns = args.getListColumns();
        //显示单据中维度名称,而不是数据库字段名称
        Map<String, String> fildMapped2Name = getFildMapped2Name();
        // With no self-defined dimensions mapped for the current business model, every selfdim
        // column is hidden so raw field names never appear.
        if (fildMapped2Name == null || fildMapped2Name.isEmpty()) {
            listColumns.forEach(e -> {
                if (e.getListFieldKey().startsWith("selfdim")) {
                    e.setVisible(0);
                }
            });
            return;
        }
        // Each selfdim column with a mapping is shown and captioned with the dimension name, for
        // example selfdim1.name showing the first non-system assist dimension; a selfdim column
        // with no mapping is hidden, and other columns are left as they are.
        listColumns.forEach(e -> {
            String key = e.getListFieldKey();
            if (key.startsWith("selfdim")) {
                if (fildMapped2Name.containsKey(key)) {
                    e.setVisible(11);
                    e.setCaption(new LocaleString(fildMapped2Name.get(key)));
                } else {
                    e.setVisible(0);
                }
            }
        });
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        /** 权限相关 条件过滤 */
        Set<Long> permissions = EntityServiceHelper.getOffsetEntityId(getIModelCacheHelper(), getBusModelId());
        // EntityServiceHelper returns the entity ids allowed for this business model; a non-null
        // set also limits cslorg to those ids, while null leaves only the model filter.
        if (permissions != null) {
            e.getQFilters().add(new QFilter("model.id", QCP.equals, getModelId()).and("cslorg", QCP.in, permissions));
        } else {
            e.getQFilters().add(new QFilter("model.id", QCP.equals, getModelId()));
        }
        // Rows are sorted by modification time, then number, consolidation org number and period
        // number.
        e.setOrderBy("modifytime,number,cslorg.number,period.number");
    }

    @Override
    protected String getModelIDFilterKey() {
        // Field the base list plugin uses as the model id filter.
        return "model.id";
    }

    @Override
    protected String getModelFilterKey() {
        // Field the base list plugin uses as the model name filter.
        return "model.name";
    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Acts only on a Yes result and dispatches on the callback id set when itemClick showed
        // the confirmation.
        if (MessageBoxResult.Yes.getValue() == messageBoxClosedEvent.getResult().getValue()) {
            if ("deleteOffsetEntry".equals(messageBoxClosedEvent.getCallBackId())) {
                deleteOffsetEntry();
            } else if ("recalculate".equals(messageBoxClosedEvent.getCallBackId())) {
                recalculate();
            }
        }
    }

    /**
     * 重计算
     */
    private void recalculate() {
        // Both ids are read from the page cache, so this works on the model and business model
        // last chosen in the filter, not on the selected rows.
        Long modelId = IDUtils.toLong(getPageCache().get("KEY_MODEL_ID")),
                busmodelId = IDUtils.toLong(getPageCache().get("KEY_BUSMODEL_ID"));
        // Loads every offset entry of the model and business model; with none found, nothing is
        // recalculated but the success notice is still shown.
        Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache("eb_offsetentry", new QFilter[]{
                new QFilter("model", QCP.equals, modelId),
                new QFilter("busmodel", QCP.equals, busmodelId)
        });
        if (dynamicObjectMap != null && !dynamicObjectMap.isEmpty()) {

            Collection<DynamicObject> offsetEntryObjects = dynamicObjectMap.values();
            List<DynamicObject> repairedObjects = new LinkedList<>();
            for (DynamicObject dynamicObject : offsetEntryObjects) {
                //修复 offsetorg 数据
                if (dynamicObject.getDynamicObject("offsetorg") == null && dynamicObject.getDynamicObject("cslorg") != null) {
                    DynamicObject offsetOrg = BusinessDataServiceHelper.loadSingleFromCache(SysDimensionEnum.Entity.getMemberTreemodel(), new QFilter[]{
                            new QFilter("model", QCP.equals, modelId),
                            new QFilter("number", QCP.equals, dynamicObject.getString("cslorg.number") + "offsetentry")
                    });
                    if (offsetOrg != null) {
                        dynamicObject.set("offsetorg", offsetOrg);
                        repairedObjects.add(dynamicObject);
                    }
                }
            }
            // Only the entries actually repaired are saved, and this happens before the OLAP data
            // is rebuilt from the same in-memory objects.
            if (repairedObjects.size() > 0) {
                SaveServiceHelper.save(repairedObjects.toArray(new DynamicObject[0]));
            }

            // The entries are converted into BgData cells using the model's cached dimension data.
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
            List<BgData> bgdatas = OffsetHelper.getBgDataFromOffsetEntryObjects(offsetEntryObjects, modelCacheHelper);

            //批量删除旧数据
            if (bgdatas != null && bgdatas.size() > 0) {
                // Old OLAP data is cleared per dataset and metric before saving; the grouping key
                // joins the dataset id and metric number with a comma, e.g. "1001,M01", and is
                // split back apart below.
                try {
                    //按 dataSetId + metric 分组
                    Map<String, List<BgData>> stringBgDataMap = bgdatas.stream()
                            .collect(Collectors.groupingBy(e -> e.getDatasetId() + "," + e.getMemberMap().get(SysDimensionEnum.Metric.getNumber())));
                    for (Map.Entry<String, List<BgData>> entry : stringBgDataMap.entrySet()) {
                        String[] keySplit = null;
                        // A key that does not split into at least two parts is skipped, so no data
                        // is deleted for it.
                        if (entry.getKey() != null && entry.getValue() != null && (keySplit = entry.getKey().split(",")).length > 1) {
                            Long dataSetId = IDUtils.toLong(keySplit[0]);
                            String metricNumber = keySplit[1];
                            // The delete range covers only the Entity dimension, holding the
                            // entity member numbers of every BgData in the group; other dimensions
                            // are not narrowed.
                            Map<String, Set<String>> deleteRange = new HashMap<>(16);
                            deleteRange.put(SysDimensionEnum.Entity.getNumber(),
                                    entry.getValue().stream().map(e -> e.getMemberNumber(SysDimensionEnum.Entity.getNumber())).collect(Collectors.toSet())
                            );
                            ShrekOlapServiceHelper.deleteData(modelId, dataSetId, deleteRange, metricNumber);
                        }
                    }
                } catch (Exception e) {
                    // Any failure while deleting old data is logged and rethrown as a business
                    // exception, which stops the new data from being saved.
                    log.error(e);
                    throw new KDBizException(e, new ErrorCode("recalculate", e.getMessage()));
                }
            }

            // Comma-joined numbers of all reloaded entries are passed along with the merged data
            // to the OLAP save.
            String numberStr = offsetEntryObjects.stream().map(e -> e.getString("number")).collect(Collectors.joining(","));

            // Merges the rebuilt cells and writes them to OLAP after the old cells for the same
            // entities and metrics have been removed.
            OffsetHelper.mergeBgdatasAndSaveToOlap(bgdatas, modelCacheHelper, numberStr);
        }

        getView().showSuccessNotification(ResManager.loadKDString("重计算成功。", "OffsetPaperPlugin_20", "epm-eb-formplugin", new Object[0]));
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // Without a cached model id none of the toolbar actions below run, because each one needs
        // it as a parameter or filter.
        if (getPageCache().get("KEY_MODEL_ID") == null) return;
        String itemKey = evt.getItemKey();
        // Opens the execute form modally with both cached ids; its close callback is handled in
        // closedCallBack.
        if ("execute".equals(itemKey)) {
            FormShowParameter param = new FormShowParameter();
            param.setFormId("eb_offsetexecute");
            param.setCloseCallBack(new CloseCallBack(this, "eb_offsetexecute_closecallback"));
            param.getOpenStyle().setShowType(ShowType.Modal);
            param.setCustomParam("KEY_MODEL_ID", getPageCache().get("KEY_MODEL_ID"));
            param.setCustomParam("KEY_BUSMODEL_ID", getPageCache().get("KEY_BUSMODEL_ID"));
            getView().showForm(param);
        } else if ("executelog".equals(itemKey)) {
            ListShowParameter param = new ListShowParameter();
            param.setFormId("bos_list");
            param.setBillFormId("eb_offsetexecutelog");
            XKMerge.setMainNewTabPage(getView(), param, getBizAppId());
            param.setCustomParam("KEY_MODEL_ID", getPageCache().get("KEY_MODEL_ID"));
            param.setCustomParam("KEY_BUSMODEL_ID", getPageCache().get("KEY_BUSMODEL_ID"));
            getView().showForm(param);
        } else if ("refresh".equals(itemKey)) {
            refreshBillList();
        } else if ("addnew".equals(itemKey)) {
            // Looks up offset entries that the current user created in INPUT status for this model
            // and business model, ordered by newest creation time first.
            Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache("eb_offsetentry", "id",
                    new QFilter[]{
                            new QFilter("model", QCP.equals, IDUtils.toLong(getPageCache().get("KEY_MODEL_ID"))),
                            new QFilter("busmodel", QCP.equals, IDUtils.toLong(getPageCache().get("KEY_BUSMODEL_ID"))),
                            new QFilter("creator", QCP.equals, UserUtils.getUserId()),
                            new QFilter("status", QCP.equals, OffsetEntryStatusEnum.INPUT.getIndex())
                    }, "createtime desc");

            FormShowParameter param = new FormShowParameter();
            param.setFormId("eb_offsetentry_addnew");
            param.setCloseCallBack(new CloseCallBack(this, "eb_offsetentry_addnew_closecallback"));
            XKMerge.setMainNewTabPage(getView(), param, getBizAppId());
            // When such an entry exists, the new form opens as a copy of the first one the map
            // yields; otherwise it receives the filter properties that filterContainerInit stored
            // as JSON under "filter".
            if (dynamicObjectMap != null && !dynamicObjectMap.isEmpty()) {
                //取最新流水的copy
                param.setCustomParam("id", dynamicObjectMap.entrySet().iterator().next().getValue().getString("id"));
                param.setCustomParam("copytag", "1");
            } else {
                //携带filter参数
                param.setCustomParams(SerializationUtils.fromJsonString(getPageCache().get("filter"), Map.class));
            }
            getView().showForm(param);
        } else if ("modify".equals(itemKey)) {
            BillList bl = getControl("billlistap");
            ListSelectedRowCollection selectedRows = bl.getSelectedRows();
            // Modify needs exactly one selected primary key; none or several show a tip and stop.
            if (selectedRows == null || selectedRows.size() == 0) {
                getView().showTipNotification(ResManager.loadKDString("请选择要修改的数据。", "OffsetPaperPlugin_0", "epm-eb-formplugin", new Object[0]));
                return;
            } else if (selectedRows.getPrimaryKeyValues().length > 1) {
                getView().showTipNotification(ResManager.loadKDString("只能选择一组数据进行修改。", "OffsetPaperPlugin_1", "epm-eb-formplugin", new Object[0]));
                return;
            }
            // Only the status field is loaded, because it is all that is needed to refuse editing
            // of system-generated entries.
            DynamicObject object = BusinessDataServiceHelper.loadSingleFromCache(selectedRows.get(0).getPrimaryKeyValue(), "eb_offsetentry", "status");
            if (object == null) return;
            if (OffsetEntryStatusEnum.SYSGEN.getIndex().equals(object.getString("status"))) {
                getView().showTipNotification(ResManager.loadKDString("不允许修改系统生成数据。", "OffsetPaperPlugin_17", "epm-eb-formplugin", new Object[0]));
                return;
            }

            FormShowParameter param = new FormShowParameter();
            param.setFormId("eb_offsetentry_addnew");
            param.setCloseCallBack(new CloseCallBack(this, "eb_offsetentry_addnew_closecallback"));
            XKMerge.setMainNewTabPage(getView(), param, getBizAppId());
            param.setCaption(ResManager.loadKDString("抵销分录—编辑", "OffsetPaperPlugin_2", "epm-eb-formplugin", new Object[0]));
            // The entry form is opened in edit mode with the selected id and the cached model id,
            // and it refreshes the list on close.
            param.setCustomParam("id", selectedRows.getPrimaryKeyValues()[0].toString());
            param.setCustomParam("model", getPageCache().get("KEY_MODEL_ID"));
            getView().showForm(param);
        } else if ("delete".equals(itemKey)) {
            BillList bl = getControl("billlistap");
            ListSelectedRowCollection selectedRows = bl.getSelectedRows();
            // Delete needs at least one selected row; the real work runs in deleteOffsetEntry
            // after the user confirms with callback id deleteOffsetEntry.
            if (selectedRows == null || selectedRows.size() == 0) {
                getView().showTipNotification(ResManager.loadKDString("请选择要删除的数据。", "OffsetPaperPlugin_3", "epm-eb-formplugin", new Object[0]));
                return;
            }
            getView().showConfirm(ResManager.loadKDString("确认删除选择的记录？", "OffsetPaperPlugin_15", "epm-eb-formplugin", new Object[0]),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener("deleteOffsetEntry", this));

        } else if ("btn_copy".equals(itemKey)) {
            BillList bl = getControl("billlistap");
            ListSelectedRowCollection selectedRows = bl.getSelectedRows();
            // Copy needs exactly one selected primary key; a null selection is rejected here as
            // well.
            if (selectedRows == null || selectedRows.getPrimaryKeyValues().length != 1) {
                getView().showTipNotification(ResManager.loadKDString("请选择一条数据。", "OffsetPaperPlugin_18", "epm-eb-formplugin", new Object[0]));
                return;
            }
            // If the entry cannot be loaded the copy is abandoned; its status is not checked, so
            // system-generated entries can also be copied.
            DynamicObject object = BusinessDataServiceHelper.loadSingleFromCache(selectedRows.get(0).getPrimaryKeyValue(), "eb_offsetentry", "status");
            if (object == null) return;

            FormShowParameter param = new FormShowParameter();
            param.setFormId("eb_offsetentry_addnew");
            param.setCloseCallBack(new CloseCallBack(this, "eb_offsetentry_addnew_closecallback"));
            XKMerge.setMainNewTabPage(getView(), param, getBizAppId());
            param.setCustomParam("id", selectedRows.getPrimaryKeyValues()[0].toString());
            param.setCustomParam("copytag", "1");
            getView().showForm(param);
        } else if ("recalculate".equals(itemKey)) {
            // Asks whether to recalculate; the confirmCallBack with callback id recalculate runs
            // the actual work.
            getView().showConfirm(ResManager.loadKDString("是否根据当前抵销分录重新计算抵销数据？", "OffsetPaperPlugin_19", "epm-eb-formplugin", new Object[0]),
                    MessageBoxOptions.YesNo, new ConfirmCallBackListener("recalculate"));
        }

    }

    /**
     * Deletes the selected entries: for each one it writes its data back to OLAP, then deletes the
     * entry records, all inside a new transaction that is marked for rollback on any failure.
     */
    public void deleteOffsetEntry() {
        BillList bl = getControl("billlistap");
        // Only id, number, status and busmodel are loaded; selected ids that no longer exist
        // simply drop out of the map.
        Map<Object, DynamicObject> datas = BusinessDataServiceHelper.loadFromCache("eb_offsetentry", "id,number,status,busmodel",
                new QFilter("id", QCP.in, bl.getSelectedRows().getPrimaryKeyValues()).toArray());
        if (MapUtils.isEmpty(datas)) {
            getView().showTipNotification(ResManager.loadKDString("请选择抵销分录进行删除。", "OffsetPaperPlugin_8", "epm-eb-formplugin", new Object[0]));
            return;
        }
        // A separate new transaction keeps the OLAP work and record deletes for this batch apart
        // from any surrounding transaction.
        try (TXHandle tx = TX.requiresNew("deleteOffset")) {
            try {
                String tip = ResManager.loadKDString("删除成功。", "OffsetPaperPlugin_7", "epm-eb-formplugin", new Object[0]);
                OffsetEntryService service = OffsetEntryService.getInstance();
                IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getModelId());
                List<Long> ids = new ArrayList<>(datas.size());
                // Per entry, the trace info and an OffsetExecute save context are set before
                // conversion, then the entry's data is converted with a fresh view map, the
                // existing cells are fetched with the false flag, and saveOlap is called with the
                // deleteOffsetEntry tag.
                datas.values().forEach(d -> {
                    OlapTraceServiceHelper.setTraceOpInfo(d.getString("number"));
                    OlapContext.setSaveDataContext(new SaveDataContext(OlapDataAuditEventEnum.OffsetExecute));
                    Map<String, Long> viewMap = new HashMap<>(16);
                    List<Map<String, String>> dataList = service.convertOlapData(d.getLong("id"), modelCache, viewMap);
                    Map<Long, List<BGCell>> originalData = service.handleOlapData(dataList, modelCache, viewMap, false);

                    service.saveOlap(dataList, modelCache, originalData, "deleteOffsetEntry");

                    ids.add(d.getLong("id"));
                });
                // Records are deleted only after every entry's OLAP save has succeeded, using the
                // list's own entity type.
                DeleteServiceHelper.delete(bl.getEntityType(), ids.toArray());

                this.writeLog("delete", new MultiLangEnumBridge("删除", "OffsetPaperPlugin_5", "epm-eb-formplugin"),
                        new MultiLangEnumBridge("抵销分录删除成功。", "OffsetPaperPlugin_6", "epm-eb-formplugin"));

                getView().showSuccessNotification(tip);
            } catch (Exception e) {
                // Any exception marks the transaction for rollback and is rethrown, so the refresh
                // below runs only when the delete succeeds.
                tx.markRollback();
                throw new KDBizException(e, new ErrorCode("delete", e.getMessage()));
            }
        }
        refreshBillList();
    }


    /**
     * Reloads the list and clears entry state and selection, so ids from before the change are no
     * longer selected.
     */
    public void refreshBillList() {
        BillList bl = getControl("billlistap");
        bl.refresh();
        bl.clearEntryState();
        bl.clearSelection();
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // After the execute form closes, its message is shown only when it returns SUCCESS status
        // with a non-empty msg; the list is refreshed in every case.
        if (e.getActionId().equals("eb_offsetexecute_closecallback")) {
            Map<String, String> backData = (Map<String, String>) e.getReturnData();
            if (backData != null && OffsetExecuteStatusEnum.SUCCESS.getIndex().equals(backData.get("status")) && !StringUtils.isEmpty(backData.get("msg"))) {
                getView().showMessage(backData.get("msg"));
            }
            refreshBillList();
        } else if (e.getActionId().equals("eb_offsetentry_addnew_closecallback")) {
            // Closing the entry form, whether opened for add, edit, copy or view, always refreshes
            // the list.
            refreshBillList();
        }
    }

    /**
     * Builds the filter panel: it resolves the model id into the cache, fills model, dimension,
     * cslorg and business model drop-downs, applies cached or traced defaults, and stores the
     * filter properties used by addnew.
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {

        // The panel must contain model.name and busmodel.name columns; get(0) throws if either one
        // is missing.
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        List<FilterColumn> filterCol = commonFilterColumns.stream().filter(e -> e.getFieldName().equals("model.name")).collect(Collectors.toList());
        List<FilterColumn> busfilterCol = commonFilterColumns.stream().filter(e -> e.getFieldName().equals("busmodel.name")).collect(Collectors.toList());
        CommonFilterColumn cfc = (CommonFilterColumn) filterCol.get(0);
        CommonFilterColumn buscfc = (CommonFilterColumn) busfilterCol.get(0);

        /*将锁定的模型值作为点了查询后过滤条件的值*/
        ControlFilters filters = cfc.getContext().getControlFilters();

        // A model.id filter set on the list context takes priority; its first value is cached
        // unless it is an empty string.
        if (filters != null && filters.getFilter("model.id") != null && filters.getFilter("model.id").size() > 0) {
            String selectModelFilterId = filters.getFilter("model.id").get(0).toString();
            if (!"".equals(selectModelFilterId)) {
                getPageCache().put("KEY_MODEL_ID", selectModelFilterId);
            }
        }

        // Model options are queried only once per page; later runs deserialize the cached list.
        if (getPageCache().get(MODEL_COMBOITEMS) == null) {//为了刷新过滤条件内容时不需要重新查询
            List<QFilter> modelQFilters = new ArrayList<>(16);

            modelQFilters.addAll(ModelUtil.getModelFilter(getView()));

            // Only models allowed by ModelUtil's filters are offered, each as a name and id pair.
            DynamicObjectCollection col = QueryServiceHelper.query("model", "epm_model", "id,name", modelQFilters.toArray(new QFilter[]{}), null);
            cfc.getComboItems().clear();
            List<ComboItem> comboItems = new ArrayList<>(16);
            col.forEach(e -> comboItems.add(new ComboItem(new LocaleString(e.getString("name")), e.getString("id"))));
            model_comboItems = comboItems;
            getPageCache().put(MODEL_COMBOITEMS, ObjectSerialUtil.toByteSerialized(model_comboItems));
        } else model_comboItems = (List<ComboItem>) ObjectSerialUtil.deSerializedBytes(getPageCache().get(MODEL_COMBOITEMS));

        // Having no model at all is treated as an error, and the page cannot build its filter.
        if (model_comboItems == null || model_comboItems.isEmpty()) throw new KDBizException(ResManager.loadKDString("当前无任何体系。", "OffsetPaperPlugin_12", "epm-eb-formplugin", new Object[0]));
        cfc.setComboItems(model_comboItems);
        // Default model order: the id already in cache, then the user's saved choice from
        // UserSelectUtil, then the first option; the chosen id is written back to the cache.
        String cachedModelId = getPageCache().get("KEY_MODEL_ID");
        if (StringUtils.isNotEmpty(cachedModelId)) {
            cfc.setDefaultValue(cachedModelId);
        } else {
            Long modelId = UserSelectUtil.getModelIdAfterCreateNewData(getView(), "model", false);
            if (IDUtils.isNotNull(modelId)) {
                cfc.setDefaultValue(modelId.toString());
                getPageCache().put("KEY_MODEL_ID", modelId.toString());
            } else {
                cfc.setDefaultValue(model_comboItems.get(0).getValue());
                getPageCache().put("KEY_MODEL_ID", model_comboItems.get(0).getValue());
            }
        }


        modelID = IDUtils.toLong(getPageCache().get("KEY_MODEL_ID"));
        // With model id 0 no model cache can be built, so only the filter properties are stored
        // and the dimension options are skipped.
        if (modelID == 0) {
            //初始化过滤条件
            getPageCache().put("filter", SerializationUtils.toJsonString(getQfilterProperty(filters)));
            return;
        }
        // Each model dimension becomes a drop-down keyed by its filter field name.
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelID);
        Model model = modelCache.getModelobj();
        Map<Long, Dimension> dims = model.getDimensions();
        Map<String, List<ComboItem>> dimNum2Combitems = new HashMap<>(16);
        dims.values().forEach(d -> {
            String dimNumber = d.getNumber();
            // The BudgetPeriod dimension is keyed as period so it matches the period.name filter
            // column.
            if (SysDimensionEnum.BudgetPeriod.getNumber().equals(d.getNumber())) dimNumber = "period";

            String dimNum = dimNumber + ".name";
            List<Member> mems = d.getAllMembers();
            List<ComboItem> comboItems = new ArrayList<>(16);
            mems.forEach(m -> {
                // Non-Entity dimensions offer only their leaf members; for Entity this loop adds
                // nothing and merger nodes are added below instead.
                if (!dimNum.equals("Entity.name") && m.isLeaf()) {
                    //只取维度的明细成员
                    comboItems.add(new ComboItem(new LocaleString(m.getName()), m.getId().toString()));
                }
            });
            // The Entity key is matched case-sensitively as Entity.name and is stored under
            // cslorg.name; other keys are lower-cased, for example a dimension numbered Version
            // becomes version.name.
            if (dimNum.equals("Entity.name")) {
                //实体维度取合并节点成员
                Long modelId = Long.valueOf(getPageCache().get("KEY_MODEL_ID"));
                List<DynamicObject> list = queryEntityMember(modelId);
                for (DynamicObject dynamicObject : list) {
                    comboItems.add(new ComboItem(new LocaleString(dynamicObject.getString("name")), dynamicObject.get("id").toString()));
                }
                dimNum2Combitems.put("cslorg.name", comboItems);
            } else dimNum2Combitems.put(dimNum.toLowerCase(), comboItems);
        });

        //处理业务体系初始化
        DynamicObjectCollection busmodels =
                QueryServiceHelper.query("eb_businessmodel", "id, name, number", new QFilter[]{
                        new QFilter("model.id", QCP.equals, modelID)
                });
        // The business model list is added to the map before it is filled, so the same list object
        // receives the items.
        List<ComboItem> busmodel_comboItems = new ArrayList<>(16);
        dimNum2Combitems.put("busmodel.name", busmodel_comboItems);
        busmodels.forEach(dynamicObject -> busmodel_comboItems.add(new ComboItem(new LocaleString(dynamicObject.getString("name")),
                dynamicObject.getString("id"))));
        // The default business model is the last searched or traced one, otherwise the first
        // option; it is cached for setFilter and the toolbar actions. With no business models the
        // cached id is left unchanged.
        if (!busmodel_comboItems.isEmpty()) {
            String busmodelid = getPageCache().get("filterContainerSearchClickKEY_BUSMODEL_ID");
            if (StringUtils.isEmpty(busmodelid)) busmodelid = busmodel_comboItems.get(0).getValue();
            buscfc.setDefaultValue(busmodelid);
            getPageCache().put("KEY_BUSMODEL_ID", busmodelid);
        }


        // Options are assigned only to common filter columns whose field name has an entry in the
        // map; cached period, version, data type, currency and cslorg defaults are then applied
        // before the filter properties are stored.
        commonFilterColumns.forEach(e -> {
            //只处理有下拉选项的过滤列
            if (e instanceof CommonFilterColumn && dimNum2Combitems.containsKey(e.getFieldName())) {

                ((CommonFilterColumn) e).setComboItems(dimNum2Combitems.get(e.getFieldName()));

                setFilterDefaultFromCache((CommonFilterColumn) e);
                setCslorgDefaultFromCache((CommonFilterColumn) e);
            }
        });

        //初始化过滤条件
        getPageCache().put("filter", SerializationUtils.toJsonString(getQfilterProperty(filters)));
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        // The model selector itself is left unfiltered; every other F7 is limited to the cached
        // model.
        if ("model.id".equals(fieldName)) return;
        //添加model过滤条件
        List<QFilter> qFilters = args.getQfilters();
        if (qFilters == null) {
            qFilters = new ArrayList<>(16);
            args.setQfilters(qFilters);
        }
        qFilters.add(new QFilter("model.id", QCP.equals, IDUtils.toLong(getPageCache().get("KEY_MODEL_ID"))));
        switch (fieldName) {
            case "cslorg.id":
                // The entity view comes from the entityViewId form parameter, otherwise from the
                // business model's Entity view; it stays null when neither gives one.
                Long entityViewId = IDUtils.toLong(getView().getFormShowParameter().getCustomParam("entityViewId"));
                Long viewId = null;
                if (IDUtils.isNotNull(entityViewId)) {
                    viewId = entityViewId;
                } else {
                    Map<String, Long> dimViews = getIModelCacheHelper().getViewsByBusModel(getBusModelId());
                    if (dimViews != null) {
                        viewId = dimViews.get(SysDimensionEnum.Entity.getNumber());
                    }
                }
                // RatePreset is always excluded; a base view restricts to merger nodes directly,
                // while another view restricts to the numbers of that view's merger-node members.
                QFilter filter1 = new QFilter("number", QCP.not_equals, "RatePreset");
                if (DimensionViewServiceHelper.getInstance().isBaseView(viewId)) {
                    filter1.and("mergernode", QCP.equals, true);
                } else {
                    DynamicObjectCollection clsOrgs = QueryServiceHelper.query("eb_viewmember", "id, number, name", new QFilter[]{
                            new QFilter("model.id", QCP.equals, getModelId()),
                            new QFilter("mergernode", QCP.equals, Boolean.TRUE),
                            new QFilter("view", QCP.equals, viewId)
                    });
                    filter1.and(new QFilter("number", QCP.in,
                            clsOrgs.stream().map(d -> d.getString("number")).collect(Collectors.toSet())
                    ));
                }
                qFilters.add(filter1);
                break;
            case "period.id":
                // Only leaf periods can be picked, which matches the leaf-only period drop-down
                // built in filterContainerInit.
                qFilters.add(new QFilter("isLeaf", QCP.equals, Boolean.TRUE));
                break;
            case "datatype.id":
                // Excludes the member whose number equals the dimension number DataType.
                QFilter dataTypeFilter = new QFilter("number", QCP.not_equals, "DataType");
                qFilters.add(dataTypeFilter);
                break;
            case "currency.id":
                // Excludes the member whose number equals the dimension number Currency.
                QFilter currentFilter = new QFilter("number", QCP.not_equals, "Currency");
                qFilters.add(currentFilter);
                break;
            case "version.id":
                //剔除版本维度
                QFilter versionFilter = new QFilter("number", QCP.not_equals, "Version");
                qFilters.add(versionFilter);
                break;
            default:
                break;
        }

        // Preselected ids are cleared when none of them satisfy the filters above, or when there
        // is no preselection at all.
        if (!this.checkSelectedIsCurModel(args.getRefEntityId(), qFilters, args.getSelectedIds())) args.setSelectedIds(new Object[0]);

    }

    /**
     * Returns true when at least one selected id matches the given filters in the referenced
     * entity, and false for a null selection.
     */
    private Boolean checkSelectedIsCurModel(String entityId, List<QFilter> qFilters, Object[] selectedIds) {
        if (selectedIds != null) {
            QFBuilder qFilter = new QFBuilder("id", QCP.in, IDUtils.toLongs(selectedIds));
            qFilter.add(qFilters);
            return QueryServiceHelper.exists(entityId, qFilter.toArrays());
        }
        return false;
    }

    /**
     * Returns the model's merger-node entity members except RatePreset; these are the cslorg
     * options, unlike the leaf-only lists of the other dimensions.
     */
    private List<DynamicObject> queryEntityMember(Long modelId) {
        //查询合并节点实体成员
        String entityName = "epm_entitymembertree";
        String selectField = "id,number,name,parent,mergernode,dseq,isleaf,level";
        QFilter filter1 = new QFilter("model", QCP.equals, modelId);
        QFilter filter2 = new QFilter("mergernode", QCP.equals, true);
        QFilter filter3 = new QFilter("number", QCP.not_equals, "RatePreset");
        QFilter[] filters = {filter1, filter2, filter3};
        List<DynamicObject> list = QueryServiceHelper.query(entityName, selectField, filters);
        return list;
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);

        Map<String, List<Object>> currentCommonFilter = args.getCurrentCommonFilter();
        if (currentCommonFilter != null) {
            // Only the first field name of the current common filter is checked; model.id and
            // busmodel.id changes update the cache and clear the cached column mapping.
            if ("model.id".equals(currentCommonFilter.get("FieldName").get(0))) {
                getPageCache().put("KEY_MODEL_ID", String.valueOf(currentCommonFilter.get("Value").get(0)));
                modelChange();
                UserSelectUtil.saveUserSelectWhenModelChange(getView(), IDUtils.toLong(currentCommonFilter.get("Value").get(0)));
            } else if ("busmodel.id".equals(currentCommonFilter.get("FieldName").get(0))) {
                getPageCache().put("KEY_BUSMODEL_ID", String.valueOf(currentCommonFilter.get("Value").get(0)));
                // The extra busmodel key lets filterContainerInit keep this choice as the default
                // instead of falling back to the first business model.
                getPageCache().put("filterContainerSearchClickKEY_BUSMODEL_ID", String.valueOf(currentCommonFilter.get("Value").get(0)));
                modelChange();
            }

        }

        // Scheme searches are handled after common filters and can overwrite the ids cached above.
        dealSchemeSearchMem(args);

    }

    @Override
    protected Map<String, List<String>> getResetContainerFilterMap() {
        // Ties every field in modelFilterList to the model.id filter for the base class.
        Map<String, List<String>> resetContainerFilterMap = new HashMap<>(16);
        resetContainerFilterMap.put("model.id", modelFilterList);
        return resetContainerFilterMap;
    }

    @Override
    public void baseDataColumnDependFieldSet(BaseDataColumnDependFieldSetEvent args) {
        super.baseDataColumnDependFieldSet(args);
    }

    public void modelChange() {
        // A valid model id clears the cached column mapping so getFildMapped2Name rebuilds it for
        // the new model or business model on the next column build.
        modelID = IDUtils.toLong(getPageCache().get("KEY_MODEL_ID"));
        if (modelID == null || modelID == 0) return;
        getPageCache().put("fildMapped2Name", null);
    }

    public Map<String, String> getFildMapped2Name() {
        // A cached mapping is reused as is; modelChange clears it when the model or business model
        // changes.
        if (getPageCache().get("fildMapped2Name") != null) {
            Map<String, String> fildMapped2Name = (Map<String, String>) ObjectSerialUtil.deSerializedBytes(getPageCache().get("fildMapped2Name"));
            return fildMapped2Name;
        }
        Map<String, String> fildMapped2Name = new HashMap<>(),
                fildMapped2Number = new HashMap<>(),
                fildMapped2ShortNumber = new HashMap<>();
        Long busmodel = IDUtils.toLong(getPageCache().get("KEY_BUSMODEL_ID"));
        // Assist dimensions depend on both the model and the business model; an empty or null
        // result caches empty maps, and then every selfdim column is hidden.
        List<String> assistDims = OffsetHelper.getAssistDims(getModelId(), busmodel);
        if (assistDims != null && !assistDims.isEmpty()) {
            Long model = IDUtils.toLong(getPageCache().get("KEY_MODEL_ID"));
            QFilter modelFilter = new QFilter("model", QCP.equals, model),
                    numberFilter = new QFilter("number", QCP.in, assistDims.toArray());
            QFilter[] udqf = {modelFilter, numberFilter};
            // The dimensions are sorted by dseq so that numbering is stable; system dimensions are
            // skipped without taking a number. For example, with a system dimension followed by
            // custom dimensions B and C, B maps to selfdim1 and C to selfdim2.
            DynamicObjectCollection dims = QueryServiceHelper.query("epm_dimension", "id, number, shortnumber, name, fieldmapped, issysdimension", udqf, "dseq");
            int i = 1;
            for (DynamicObject d : dims) {
                if (!d.getBoolean("issysdimension")) {
                    fildMapped2Name.put("selfdim" + i + ".name", d.getString("name"));
                    fildMapped2Number.put("selfdim" + i + ".number", d.getString("number"));
                    fildMapped2ShortNumber.put("selfdim" + i + ".shortnumber", d.getString("shortnumber"));
                    i++;
                }
            }
        }

        // Name, number and short number maps are cached together under separate keys; this class
        // reads only the name map back.
        getPageCache().put("fildMapped2Name", ObjectSerialUtil.toByteSerialized(fildMapped2Name));
        getPageCache().put("fildMapped2Number", ObjectSerialUtil.toByteSerialized(fildMapped2Number));
        getPageCache().put("fildMapped2ShortNumber", ObjectSerialUtil.toByteSerialized(fildMapped2ShortNumber));

        return fildMapped2Name;
    }

    private Map<String, Object> getQfilterProperty(ControlFilters filters) {
        // Builds the parameters handed to a new entry: the cached model id, plus the first
        // version.id and datatype.id control filter values, or empty strings when those are
        // absent.
        Map<String, Object> map = new HashMap<>(16);
        //model
        String model = getPageCache().get("KEY_MODEL_ID");
        map.put("model", model);
        //datatype
        map.put("datatype", "");
        //version
        map.put("version", "");

        if (filters != null) {
            if (filters.getFilter("version.id") != null && filters.getFilter("version.id").size() > 0) {
                map.put("version", filters.getFilter("version.id").get(0));
            }

            if (filters.getFilter("datatype.id") != null && filters.getFilter("datatype.id").size() > 0) {
                map.put("datatype", filters.getFilter("datatype.id").get(0));
            }

        }
        return map;
    }

    @Override
    public Long getModelId() {
        // Returns 0 when nothing is cached; a non-numeric cached value makes Long.valueOf throw.
        String strModelId = getPageCache().get("KEY_MODEL_ID");
        if (StringUtils.isNotEmpty(strModelId)) {
            return Long.valueOf(strModelId);
        }
        return 0l;
    }

    public Long getBusModelId() {
        // Returns 0 when no business model is cached; a non-numeric value makes Long.valueOf
        // throw.
        String strBusModelId = getPageCache().get("KEY_BUSMODEL_ID");
        if (StringUtils.isNotEmpty(strBusModelId)) {
            return Long.valueOf(strBusModelId);
        }
        return 0l;
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {

        // In admin mode the helper's check can cancel the hyperlink before any form opens.
        if (AdminModelUtil.checkAdminModeNeedResult(getModelId(), getView())) {
            args.setCancel(true);
            return;
        }
        super.billListHyperLinkClick(args);
        BillList bl = (BillList) this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = bl.getSelectedRows();
        FormShowParameter param = new FormShowParameter();
        param.setFormId("eb_offsetentry_addnew");
        param.setCloseCallBack(new CloseCallBack(this, "eb_offsetentry_addnew_closecallback"));
        XKMerge.setMainNewTabPage(getView(), param, getBizAppId());
        param.setCaption(ResManager.loadKDString("抵销分录—查看", "OffsetPaperPlugin_23", "epm-eb-formplugin", new Object[0]));
        // Opens the first selected row's entry read-only, with review set to 1, then cancels the
        // default hyperlink handling so only this form is shown.
        param.setCustomParam("id", selectedRows.getPrimaryKeyValues()[0].toString());
        param.setCustomParam("model", getPageCache().get("KEY_MODEL_ID"));
        param.setCustomParam("review", "1");
        this.getView().showForm(param);
        args.setCancel(true);
    }

    private void dealSchemeSearchMem(FilterContainerSearchClickArgs args) {
        // Handles saved scheme filters: for each entry with a non-empty Id list, the first id
        // updates the cached model or business model, and the cached mapping is cleared.
        List<Map<String, List<Object>>> schemeFilter = (List<Map<String, List<Object>>>) args.getFilterValues().get("schemefilter");
        if (CollectionUtils.isEmpty(schemeFilter)) return;
        for (Map<String, List<Object>> map : schemeFilter) {
            Object FieldName = map.get("FieldName").get(0);
            List<Object> ids = map.get("Id");
            if (CollectionUtils.isEmpty(ids)) continue;
            String id = String.valueOf(ids.get(0));
            if ("model.name".equals(FieldName)) {
                getPageCache().put("KEY_MODEL_ID", id);
                UserSelectUtil.saveUserSelectWhenModelChange(getView(), IDUtils.toLong(id));
            } else if ("busmodel.name".equals(FieldName)) {
                getPageCache().put("KEY_BUSMODEL_ID", String.valueOf(id));
                getPageCache().put("filterContainerSearchClickKEY_BUSMODEL_ID", String.valueOf(id));
            }
            // modelChange runs for every entry that has ids, including fields other than
            // model.name and busmodel.name.
            modelChange();
        }
    }

    /* 管理模式下的按钮事件拦截 */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // Passes the click, the current model and a set holding only "close" to AdminModelUtil for
        // its admin-mode check.
        super.beforeItemClick(evt);
        AdminModelUtil.checkAdminModeBeforeItemClick(evt, getModelId(), getView(), Sets.newHashSet("close"));

    }

    /**
     * 处理数据追溯带进来的参数
     */
    private void receiveDataTraceParams() {
        // Copies ids passed in by a data trace into page-cache keys, which filterContainerInit
        // later uses as filter defaults through the two setters below.
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        if (customParams == null) return;
        Object modelId = customParams.get("KEY_MODEL_ID");
        if (modelId != null) getPageCache().put("KEY_MODEL_ID", String.valueOf(modelId));
        Object busModelId = customParams.get("KEY_BUSMODEL_ID");
        if (busModelId != null) {
            getPageCache().put("KEY_BUSMODEL_ID", String.valueOf(busModelId));
            // The busmodel id is also stored under the search-click key, so filterContainerInit
            // picks it over the first business model.
            getPageCache().put("filterContainerSearchClickKEY_BUSMODEL_ID", String.valueOf(busModelId));
        }
        Object periodId = customParams.get("KEY_PERIOD_ID");
        if (periodId != null) {
            getPageCache().put("filterContainerSearchClick_period", String.valueOf(periodId));
        }
        Object versionId = customParams.get("KEY_VERSION_ID");
        if (versionId != null) {
            getPageCache().put("filterContainerSearchClick_version", String.valueOf(versionId));
        }
        Object dataTypeId = customParams.get("KEY_DATATYPE_ID");
        if (dataTypeId != null) {
            getPageCache().put("filterContainerSearchClick_datatype", String.valueOf(dataTypeId));
        }
        Object currencyId = customParams.get("KEY_CURRENCY_ID");
        if (currencyId != null) {
            getPageCache().put("filterContainerSearchClick_currency", String.valueOf(currencyId));
        }
        //处理数据追溯带进来的公司的信息 形态是数组
        Object mergerOrgIds = customParams.get("mergerOrgIds");
        // Merger org ids are kept only when passed as a List and are stored as JSON so that
        // setCslorgDefaultFromCache can select several orgs.
        if(mergerOrgIds instanceof List){
            getPageCache().put("filterContainerSearchClick_cslorg", SerializationUtils.toJsonString(mergerOrgIds));
        }
    }

    /**
     * 设置过滤条件的值 从缓存取
     * @param cfc 过滤框
     */
    private void setFilterDefaultFromCache(CommonFilterColumn cfc) {
        // Maps the period, version, data type and currency name columns to their cache keys; other
        // columns get no default from here.
        String fieldName = cfc.getFieldName();
        String cacheKey = null;
        if ("period.name".equals(fieldName)) {
            cacheKey = "filterContainerSearchClick_period";
        } else if ("version.name".equals(fieldName)) {
            cacheKey = "filterContainerSearchClick_version";
        } else if ("datatype.name".equals(fieldName)) {
            cacheKey = "filterContainerSearchClick_datatype";
        } else if ("currency.name".equals(fieldName)) {
            cacheKey = "filterContainerSearchClick_currency";
        }
        if (cacheKey != null) {
            String cachedValue = getPageCache().get(cacheKey);
            if (StringUtils.isNotEmpty(cachedValue)) {
                cfc.setDefaultValue(cachedValue);
            }
        }
    }

    /**
     * 设置公司过滤选项 如有传递过来的实体 默认值仅选中传递过来的实体
     */
    private void setCslorgDefaultFromCache(CommonFilterColumn cfc){
        // Only the cslorg.name column is affected; an absent, empty or empty-list cache value
        // leaves its default untouched.
        if(!"cslorg.name".equals(cfc.getFieldName())){  //是不是公司的字段
            return;
        }
        String cachedValue = getPageCache().get("filterContainerSearchClick_cslorg");
        if (StringUtils.isEmpty(cachedValue)) {
            return;
        }
        List<Long> mergerOrgIds = (List<Long>) SerializationUtils.fromJsonString(cachedValue,List.class);
        if(CollectionUtils.isEmpty(mergerOrgIds)){
            return;
        }
        // The JSON list is turned into strings so the ids match the string values of the cslorg
        // combo items.
        cfc.setDefaultValues(mergerOrgIds.stream().map(String::valueOf).collect(Collectors.toList()));
    }
}
