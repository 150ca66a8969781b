/*
 * Drives the member mapping page of an ERP receive scheme. Members received in a batch are shown
 * one per row of the tree entry, each with its matching dimension and member in the receiving
 * model and a status code in the tips column. afterBindData fills the rows and is run again on the
 * refresh operation, the async preview and the default async close callback. propertyChanged and
 * hyperLinkClick edit a row's receiving member, and validate and storeData check and save the
 * result. Edits set an isChanged flag in the page cache; storeData writes to the database only
 * while it is set, but always records every row's mapping in the scheme context.
 */
package kd.epm.eb.formplugin.erp.receive.dimension;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.erp.dto.ReceiveSchemeContext;
import kd.epm.eb.business.erp.enums.BizEntityLoadProperty;
import kd.epm.eb.business.erp.enums.ReceiveTypeEnum;
import kd.epm.eb.business.erp.receive.EbReceiveDataService;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.orm.erp.EbReceiveData;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.epbs.common.bean.IContext;

/**
 * 成员映射界面：分发来的维度成员（eb_viewmember 的接收数据）映射到接收模型中同维度的成员，与视图映射界面相同
 */
public class ErpReceiveMemberHelper {

    private static final String ENTRY_treeentryentity = "treeentryentity";
    private static final String COL_disid = "disid";
    private static final String COL_disname = "disname";
    private static final String COL_disnumber = "disnumber";
    private static final String COL_disdimnumber = "disdimnumber";
    private static final String COL_receivedimnumber = "receivedimnumber";
    private static final String COL_receivename = "receivename";
    private static final String COL_receivenumber = "receivenumber";
    private static final String COL_receiveid = "receiveid";
    private static final String COL_tips = "tips";

    public static EntryGrid getEntryGrid(ErpReceiveMemberPlugin plugin) {
        return (EntryGrid) plugin.getView().getControl(ENTRY_treeentryentity);
    }

    /**
     * The barok button reaches click, and hyperlink cells of the grid reach hyperLinkClick through
     * the plugin.
     */
    public static void registerListener(ErpReceiveMemberPlugin plugin) {
        plugin.addClickListeners("barok");
        getEntryGrid(plugin).addHyperClickListener(plugin);
    }

    /**
     * Target model of the scheme notice; every member lookup on this page uses this model's cache.
     */
    public static Long getReceiveModelId(ErpReceiveMemberPlugin plugin) {
        return plugin.getSchemeContext().getMcSchemeNoticeBean().getTarModelId();
    }

    public static Long getReceiveBizModelId(ErpReceiveMemberPlugin plugin) {
        return plugin.getSchemeContext().getMcSchemeNoticeBean().getTarBizModelId();
    }

    /**
     * 加载成员映射数据到分录：维度按其顺序，维度内按成员顺序
     */
    public static void afterBindData(ErpReceiveMemberPlugin plugin) {
        ReceiveSchemeContext scheme = plugin.getSchemeContext();
        String batchId = scheme.getMcSchemeNoticeBean().getBatchId();
        String tenant = scheme.getTenant();
        // Reads this batch's received member rows, with their source dimension id, source
        // sequence, tips and stored mapping.
        DynamicObjectCollection members = EbReceiveDataService.getInstance().queryDynamicObjectCollection(batchId, tenant,
                BizEntityLoadProperty.MEMBER_VIEWMEMBER.getEntityNumber(),
                "id,tips,origindatanumber,origindataname,originbizid,originseq,mappingrelation,origindimensionnid");
        Map<Long, EbReceiveData> dimMap = new HashMap<>(16);
        // Received dimensions of the same batch, keyed by source id, give each member row its
        // dimension number and its dimension order.
        EbReceiveDataService.getInstance().queryEbReceiveDataList(batchId, tenant, BizEntityLoadProperty.EB_DIMENSION.getEntityNumber(),
                "originbizid,origindataname,origindatanumber,originseq").forEach(d -> dimMap.put(d.getOriginbizidLong(), d));
        List<DynamicObject> rows = new ArrayList<>(members);
        // Sorts by the dimension's source sequence, then by the member's own. A row whose
        // dimension is missing from the batch counts as sequence 0. Example: dimensions A (seq 2)
        // and B (seq 1) put all B members first, and inside B member seq 1 comes before seq 3.
        rows.sort((o1, o2) -> {
            EbReceiveData d1 = dimMap.get(o1.getLong("origindimensionnid"));
            EbReceiveData d2 = dimMap.get(o2.getLong("origindimensionnid"));
            int r = Long.compare(d1 == null ? 0L : d1.getOriginseqLong(), d2 == null ? 0L : d2.getOriginseqLong());
            return r != 0 ? r : Integer.compare(o1.getInt("originseq"), o2.getInt("originseq"));
        });

        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getReceiveModelId(plugin));
        // Rows are cleared and recreated in one batch between beginInit and endInit, so every
        // reload rebuilds the grid from scratch.
        plugin.getModel().beginInit();
        plugin.getModel().deleteEntryData(ENTRY_treeentryentity);
        if (!rows.isEmpty()) {
            plugin.getModel().batchCreateNewEntryRow(ENTRY_treeentryentity, rows.size());
        }
        // Entry row i receives sorted row i, so the sort above is the display order.
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            DynamicObject entry = plugin.getModel().getEntryRowEntity(ENTRY_treeentryentity, i);
            entry.set("id", row.get("id"));
            entry.set(COL_disid, row.get("originbizid"));
            entry.set(COL_disname, row.get("origindataname"));
            entry.set(COL_disnumber, row.get("origindatanumber"));
            Dimension recDim = null;
            EbReceiveData dimension = dimMap.get(row.getLong("origindimensionnid"));
            if (dimension != null) {
                entry.set(COL_disdimnumber, dimension.getOrigindatanumberString());
                // 预置维度按编码取接收模型中的维度，自定义维度取维度映射
                Long recDimId = scheme.getMapping(BizEntityLoadProperty.EB_DIMENSION.getEntityNumber(), dimension.getOriginbizidLong());
                // When a user-defined dimension has no mapped id, recDim stays null and the
                // receiving dimension and member columns stay blank.
                if (!"epm_userdefinedmembertree".equals(SysDimensionEnum.getMemberTreemodelByNumber(dimension.getOrigindatanumberString()))) {
                    recDim = modelCache.getDimension(dimension.getOrigindatanumberString());
                } else if (IDUtils.isNotNull(recDimId)) {
                    recDim = modelCache.getDimension(recDimId);
                }
            }
            if (recDim != null) {
                entry.set(COL_receivedimnumber, recDim.getNumber());
                Long memberId = row.getLong("mappingrelation");
                // The stored mapping is looked up inside the receiving dimension. An empty id, or
                // a member the cache no longer has, leaves the receiving columns blank.
                Member member = IDUtils.isNotNull(memberId) ? modelCache.getMember(recDim.getNumber(), null, memberId) : null;
                if (member != null) {
                    entry.set(COL_receiveid, member.getId());
                    entry.set(COL_receivenumber, member.getNumber());
                    entry.set(COL_receivename, member.getName());
                }
            }
            // Empty tips mean the member is marked new. A non-empty value that ReceiveTypeEnum
            // does not know is shown as needing new.
            ReceiveTypeEnum type = StringUtils.isEmpty(row.getString("tips")) ? ReceiveTypeEnum.MARKEDNEW : ReceiveTypeEnum.getByValue(row.getString("tips"));
            entry.set(COL_tips, (type == null ? ReceiveTypeEnum.NEEDNEW : type).getValue());
        }
        plugin.getModel().endInit();
        plugin.getView().updateView(ENTRY_treeentryentity);
        ErpReceiveViewHelper.setLock(getEntryGrid(plugin), COL_tips, COL_receivename, COL_receivenumber, COL_tips);
        // Loading must not count as an edit, so the change flag is cleared after the rows are
        // filled.
        setChanged(plugin, false);
    }

    /**
     * 填写接收成员编码时按接收维度找成员；找不到时清空并提示
     */
    public static void propertyChanged(ErpReceiveMemberPlugin plugin, PropertyChangedArgs e) {
        // Only edits of the receiving member number are handled; every other property returns at
        // once.
        if (e.getProperty() == null || !COL_receivenumber.equals(e.getProperty().getName())) {
            return;
        }
        // Only the first change in the set is read, so the row index and both values come from it.
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        String newValue = StringUtils.toNoEmptyString(e.getChangeSet()[0].getNewValue());
        // Values are compared as non-null strings, so a change from null to empty counts as no
        // change and nothing is cleared or flagged.
        if (StringUtils.equals(newValue, StringUtils.toNoEmptyString(e.getChangeSet()[0].getOldValue()))) {
            return;
        }
        DynamicObject entry = plugin.getModel().getEntryRowEntity(ENTRY_treeentryentity, rowIndex);
        Member member = null;
        // A lookup runs only when there is both a number and a receiving dimension. A number on a
        // row without a receiving dimension is cleared with no tip.
        if (StringUtils.isNotEmpty(newValue) && StringUtils.isNotEmpty(entry.getString(COL_receivedimnumber))) {
            member = ModelCacheContext.getOrCreate(getReceiveModelId(plugin)).getMember(entry.getString(COL_receivedimnumber), null, newValue);
            if (member == null) {
                plugin.getView().showTipNotification(ResManager.loadResFormat("接收模型中不存在成员“%1”。", "ErpReceiveMemberHelper_0", "epm-eb-formplugin", newValue));
            }
        }
        // On no match the receiving id becomes 0 and the name and number are emptied, leaving the
        // row unmapped.
        entry.set(COL_receiveid, member == null ? 0L : member.getId());
        entry.set(COL_receivename, member == null ? null : member.getName());
        if (member == null) {
            entry.set(COL_receivenumber, null);
        }
        setChanged(plugin, true);
        plugin.getView().updateView(ENTRY_treeentryentity, rowIndex);
    }

    public static void click(ErpReceiveMemberPlugin plugin, EventObject evt) {
        if ("barok".equals(((Control) evt.getSource()).getKey())) {
            plugin.getView().close();
        }
    }

    /**
     * 提示列显示其含义
     */
    public static void packageData(ErpReceiveMemberPlugin plugin, PackageDataEvent e) {
        // Only the tips column is reformatted. The stored code is unchanged, and a value that
        // matches none of the three listed types keeps its raw text.
        if (e.getSource() instanceof Control && COL_tips.equals(((Control) e.getSource()).getKey())) {
            ReceiveTypeEnum type = ReceiveTypeEnum.getByValue(StringUtils.toNoEmptyString(e.getFormatValue()));
            if (type == ReceiveTypeEnum.RECEIVED) {
                e.setFormatValue(ResManager.loadKDString("已接收", "ErpReceiveMemberHelper_1", "epm-eb-formplugin"));
            } else if (type == ReceiveTypeEnum.MARKEDNEW) {
                e.setFormatValue(ResManager.loadKDString("标记新增", "ErpReceiveMemberHelper_2", "epm-eb-formplugin"));
            } else if (type == ReceiveTypeEnum.NEEDNEW) {
                e.setFormatValue(ResManager.loadKDString("需新增", "ErpReceiveMemberHelper_3", "epm-eb-formplugin"));
            }
        }
    }

    /**
     * 点击树形分录的节点（源成员id）时选中该行
     */
    public static void treeNodeClick(ErpReceiveMemberPlugin plugin, TreeNodeEvent evt) {
        // Node ids and source member ids are compared as strings. The first matching row is
        // selected, and an unknown id selects nothing.
        DynamicObjectCollection entries = plugin.getModel().getEntryEntity(ENTRY_treeentryentity);
        for (int i = 0; i < entries.size(); i++) {
            if (StringUtils.equals(String.valueOf(entries.get(i).get(COL_disid)), String.valueOf(evt.getNodeId()))) {
                getEntryGrid(plugin).selectRows(i);
                return;
            }
        }
    }

    /**
     * 成员在打开界面时已全部加载，展开节点不再取数
     */
    public static void queryTreeNodeChildren(ErpReceiveMemberPlugin plugin, TreeNodeEvent evt) {
    }

    /**
     * 点击接收成员名称时清除该行的映射
     */
    public static void hyperLinkClick(ErpReceiveMemberPlugin plugin, HyperLinkClickEvent evt) {
        // Clearing goes through the model's setValue on the receiving number, the field
        // propertyChanged watches, rather than setting the id and name directly.
        if (COL_receivename.equals(evt.getFieldName())) {
            plugin.getModel().setValue(COL_receivenumber, null, evt.getRowIndex());
        }
    }

    /**
     * 异步预览结束后重新加载分录
     */
    public static void closedCallBack(ErpReceiveMemberPlugin plugin, ClosedCallBackEvent evt) {
        // Only the platform's default async close action reloads; other child forms closing leave
        // the rows as they are.
        if ("DEFAULT_ASYNC_CLOSE_CALLBACK".equals(evt.getActionId())) {
            afterBindData(plugin);
        }
    }

    public static void afterDoOperation(ErpReceiveMemberPlugin plugin, AfterDoOperationEventArgs args) {
        if ("refresh".equals(args.getOperateKey())) {
            afterBindData(plugin);
        }
    }

    public static void taskAsyncPreviewTree(ErpReceiveMemberPlugin plugin) {
        afterBindData(plugin);
    }

    public static boolean validate(ErpReceiveMemberPlugin plugin, IContext iContext) {
        DynamicObjectCollection entries = plugin.getModel().getEntryEntity(ENTRY_treeentryentity);
        for (int i = 0; i < entries.size(); i++) {
            DynamicObject entry = entries.get(i);
            // 需新增的成员要选接收成员；标记新增的在接收时新建，但须有接收维度
            if (!IDUtils.isNotNull(entry.getLong(COL_receiveid)) && (ReceiveTypeEnum.NEEDNEW.getValue().equals(entry.getString(COL_tips))
                    || StringUtils.isEmpty(entry.getString(COL_receivedimnumber)))) {
                plugin.getView().showTipNotification(ResManager.loadResFormat("第%1行的成员“%2”未选择接收成员。", "ErpReceiveMemberHelper_4",
                        "epm-eb-formplugin", i + 1, entry.getString(COL_disnumber)));
                return false;
            }
        }
        return true;
    }

    /**
     * 保存修改过的映射，并把源成员到接收成员的映射记入上下文
     */
    public static ReceiveSchemeContext storeData(ErpReceiveMemberPlugin plugin, IContext iContext) {
        ReceiveSchemeContext context = plugin.getSchemeContext();
        List<DynamicObject> storeData = new ArrayList<>(16);
        // The member mapping map in the scheme context is created on first use and then extended,
        // so later stores overwrite entries under the same source id.
        Map<Long, Long> mapping = context.getMappings().computeIfAbsent(BizEntityLoadProperty.MEMBER_VIEWMEMBER.getEntityNumber(), k -> new HashMap<>(16));
        for (DynamicObject entry : plugin.getModel().getEntryEntity(ENTRY_treeentryentity)) {
            // Each entry row becomes an eb_receive_data object carrying only id, source id, tips
            // and mapping.
            DynamicObject data = BusinessDataServiceHelper.newDynamicObject("eb_receive_data");
            data.set("id", entry.get("id"));
            data.set("originbizid", entry.get(COL_disid));
            data.set("tips", entry.get(COL_tips));
            data.set("mappingrelation", entry.get(COL_receiveid));
            storeData.add(data);
            // The mapping is recorded for every row, including rows whose receiving id is 0,
            // whether or not anything changed.
            mapping.put(entry.getLong(COL_disid), entry.getLong(COL_receiveid));
        }
        // Only a page with pending edits is written. The flag is then cleared, so a second store
        // without edits writes nothing.
        if (isChanged(plugin)) {
            SaveServiceHelper.update(storeData.toArray(new DynamicObject[0]));
            setChanged(plugin, false);
        }
        return context;
    }

    private static boolean isChanged(ErpReceiveMemberPlugin plugin) {
        // Any non-empty cached value counts as changed; setChanged stores true or removes the key.
        return StringUtils.isNotEmpty(plugin.getPageCache().get("isChanged"));
    }

    private static void setChanged(ErpReceiveMemberPlugin plugin, boolean isChanged) {
        if (isChanged) {
            plugin.getPageCache().put("isChanged", "true");
        } else {
            plugin.getPageCache().remove("isChanged");
        }
    }
}
