/*
 * Adds a new row or column group to the template as a two-step interaction. doExecute creates a
 * template part record, picks the group it will be copied from, stores the new part's id and
 * number, the source key and the area in the page cache, and opens a modal edit form. When that
 * form closes, handleAddGroupCallback reads and clears those cache entries. On cancel it deletes
 * the record; otherwise it copies the source group's dimension settings into a new partition
 * placed right after the source. It then renumbers the indexed dimension-view keys and the tab
 * order, caches the model and pushes rebuilt panel data to the front end.
 */
package kd.epm.eb.formplugin.template.dimpanel.handler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.template.TemplateAreaEnum;
import kd.epm.eb.common.template.pojo.TemplatePartPojo;
import kd.epm.eb.formplugin.template.dimpanel.event.AbstractDimPanelEvt;
import kd.epm.eb.formplugin.template.dimpanel.helper.DimPanelDataBuilder;
import kd.epm.eb.formplugin.template.dimpanel.helper.DimPanelReq;
import kd.epm.eb.formplugin.template.dimpanel.helper.DimPanelResp;
import kd.epm.eb.formplugin.utils.TemplateHelper;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.arearangedim.DefaultRowColDimensionEntry;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.metric.IMetricDimMmeber;
import kd.epm.eb.spread.template.partition.IPartitionSetting;
import kd.epm.eb.spread.template.partition.RowColPartition;

/**
 * 添加维度面板——"新增"按钮事件处理器
 * <p>
 * 功能说明：<br>
 * 点击"新增"按钮后，创建一个新的 TemplatePart，
 * 并打开 eb_templatepart 表单让用户编辑分组属性。
 * </p>
 * <p>
 * 交互流程：<br>
 * 1. doExecute() - 在服务端创建新的 TemplatePart 实体，记录源分组并打开编辑表单<br>
 * 2. 表单关闭后回调 handleAddGroupCallback()：
 *    - 有返回数据：复制源分组的维度设置生成新分组，插入 templateModel 的 rowPartition/colPartition 并刷新前端面板<br>
 *    - 无返回数据：删除已创建的 TemplatePart，撤销操作<br>
 * </p>
 */
public class AddGroupEvt extends AbstractDimPanelEvt {

    /** 回调标识，用于分发到 handleAddGroupCallback */
    public static final String CALLBACK_KEY = "DIM_PANEL_ADD_GROUP";

    /** 缓存 key：新创建的 TemplatePart 的 ID */
    private static final String CACHE_NEW_PART_ID = "addGroup_newPartId";
    /** 缓存 key：新创建的 TemplatePart 的 number（即新分组的 rowColNumber） */
    private static final String CACHE_NEW_PART_KEY = "addGroup_newPartKey";
    /** 缓存 key：源分组的 rowColNumber（复制来源） */
    private static final String CACHE_SOURCE_PART_KEY = "addGroup_sourcePartKey";
    /** 缓存 key：是否为行区 */
    private static final String CACHE_IS_ROW = "addGroup_isRow";

    public AddGroupEvt(String evtName, IFormView view, IFormPlugin plugin) {
        super(evtName, view, plugin);
    }

    @Override
    protected boolean needRefreshSpread() {
        return true;
    }

    // ========= 首次点击：创建 TemplatePart 并打开表单 =========

    @Override
    public DimPanelResp doExecute(DimPanelReq param) {
        Boolean isRow = param.getIsRow();
        // A request without an area flag is handled as a row-area add.
        if (isRow == null) isRow = Boolean.TRUE;

        ITemplateModel templateModel = getTemplateModel();
        IPartitionSetting partitionSetting = templateModel.getPartitionSetting();
        IPageCache pageCache = getPageCache();

        List<RowColPartition> partitions = isRow
                ? partitionSetting.getRowPartition()
                : partitionSetting.getColPartition();
        // A missing list is created and attached to the partition setting here, so later reads
        // through the setting, including the callback, see the same list instance.
        if (partitions == null) {
            partitions = new ArrayList<>(4);
            if (isRow) partitionSetting.setRowPartition(partitions);
            else partitionSetting.setColPartition(partitions);
        }

        String templateArea = isRow ? TemplateAreaEnum.ROW.getNumber() : TemplateAreaEnum.COL.getNumber();

        // 创建新的 TemplatePart
        TemplatePartPojo newPart = TemplateHelper.addTemplatePart(
                getPlugin().getModelId(),
                templateModel.getTemplateBaseInfo().getId(),
                templateArea);
        String newPartKey = newPart.getNumber();

        // 查询新创建的 TemplatePart 的 ID
        Long newPartId = queryTemplatePartId(getPlugin().getModelId(),
                templateModel.getTemplateBaseInfo().getId(),
                newPartKey);
        // Without an id nothing is cached and no form is opened, so no close callback will follow
        // for this click.
        if (newPartId == null) {
            log.error("AddGroupEvt: queryTemplatePartId returned null, newPartKey=" + newPartKey);
            return null;
        }

        // 查找当前选中的源分组
        String currentPartKey = isRow ? param.getRowPartKey() : param.getColPartKey();
        RowColPartition sourcePartition = findPartition(partitions, currentPartKey);
        // Fallback example: with groups [A, B] and an unknown or empty selected key, B becomes the
        // source; with no groups at all the source stays null.
        if (sourcePartition == null && !partitions.isEmpty()) {
            // 未找到指定分组时，默认取最后一个分组
            sourcePartition = partitions.get(partitions.size() - 1);
        }
        String sourcePartKey = sourcePartition != null ? sourcePartition.getRowColNumber() : null;

        // ===== 缓存关键数据供回调使用 =====
        pageCache.put(CACHE_NEW_PART_ID, String.valueOf(newPartId));
        // These entries must be in place before the form opens, because the callback rebuilds
        // everything from them and not from the request.
        pageCache.put(CACHE_NEW_PART_KEY, newPartKey);
        // The page cache holds strings, so "no source" is stored as an empty string; findPartition
        // treats it like null, and the callback then appends an empty group at the end.
        pageCache.put(CACHE_SOURCE_PART_KEY, sourcePartKey != null ? sourcePartKey : "");
        pageCache.put(CACHE_IS_ROW, isRow.toString());

        // 打开 eb_templatepart 编辑表单
        showAddGroupForm(newPartId, isRow);

        // The panel result is not produced here; it is sent from handleAddGroupCallback once the
        // form closes.
        return null;
    }

    // ========= 表单关闭回调：将新分组插入 templateModel =========

    /**
     * 处理 eb_templatepart 表单关闭回调
     * - 有返回数据：生成新分组并刷新面板
     * - 无返回数据：删除数据库中已创建的 TemplatePart 记录
     */
    public void handleAddGroupCallback(ClosedCallBackEvent event) {
        IPageCache pageCache = getPageCache();
        Object returnData = event.getReturnData();

        // 从缓存恢复关键数据
        String newPartKey = pageCache.get(CACHE_NEW_PART_KEY);
        String newPartIdStr = pageCache.get(CACHE_NEW_PART_ID);
        String sourcePartKey = pageCache.get(CACHE_SOURCE_PART_KEY);
        String isRowStr = pageCache.get(CACHE_IS_ROW);

        // 清理缓存
        pageCache.remove(CACHE_NEW_PART_ID);
        // Keys are cleared before any branch runs, so a second callback for the same click finds
        // nulls and the cancel branch has no id to delete.
        pageCache.remove(CACHE_NEW_PART_KEY);
        pageCache.remove(CACHE_SOURCE_PART_KEY);
        pageCache.remove(CACHE_IS_ROW);

        // returnData 为 null 表示取消
        if (returnData == null) {
            // 取消操作：数据库中已创建的 TemplatePart 需要清理
            if (newPartIdStr != null) {
                // The id parse and the delete share one try block, so a malformed id or a failed
                // delete is only logged and the callback still ends.
                try {
                    TemplateHelper.deleteTemplatePartById(Long.parseLong(newPartIdStr));
                } catch (Exception e) {
                    log.error("AddGroupEvt: rollback new part failed, id=" + newPartIdStr, e);
                }
            }
            return;
        }

        boolean isRow = Boolean.parseBoolean(isRowStr);

        ITemplateModel templateModel = getTemplateModel();
        IPartitionSetting partitionSetting = templateModel.getPartitionSetting();

        List<RowColPartition> partitions = isRow
                ? partitionSetting.getRowPartition()
                : partitionSetting.getColPartition();
        if (partitions == null) {
            partitions = new ArrayList<>(4);
            if (isRow) partitionSetting.setRowPartition(partitions);
            else partitionSetting.setColPartition(partitions);
        }

        // 查找源分组
        RowColPartition sourcePartition = findPartition(partitions, sourcePartKey);

        // 创建新分组，复制源分组的维度设置
        RowColPartition newPartition = new RowColPartition();
        newPartition.setRowColNumber(newPartKey);

        // With no source the new partition carries only its rowColNumber and no dimension entries.
        if (sourcePartition != null) {
            // 深拷贝源分组的维度设置列表
            List<IRowColDimensionEntry> copiedEntries = copyDimEntries(sourcePartition.getRowColDimensionEntries());
            newPartition.setRowColDimensionEntries(copiedEntries);

            // 复制指标维度成员
            List<IMetricDimMmeber> sourceMetrics = sourcePartition.getMetricDimMmebers();
            if (sourceMetrics != null && !sourceMetrics.isEmpty()) {
                // The metric members go into a new list, but its elements are the same objects the
                // source holds; an empty or null source list leaves the new partition's value
                // unset.
                newPartition.setMetricDimMmebers(new ArrayList<>(sourceMetrics));
            }
        }

        // 插入到源分组位置之后
        int insertIndex = partitions.size();
        // Example: groups [A, B, C] with source B at index 1 give insertIndex 2, so the list
        // becomes [A, B, N, C]; without a source N goes to the end.
        if (sourcePartition != null) {
            int idx = partitions.indexOf(sourcePartition);
            if (idx >= 0) insertIndex = idx + 1;
        }
        partitions.add(insertIndex, newPartition);

        // 更新 dimemsionViews 中插入点之后的索引偏移
        shiftDimensionViewKeysAfterInsert(templateModel, isRow, insertIndex, sourcePartition, partitions);

        // 更新前端 Tab 顺序：在源分组 Tab 之后插入新标签
        List<String> tabKeys = getPartTabKeys(pageCache, isRow);
        // The tab order follows the same rule: the new key goes directly after the source's tab
        // key, or is appended when that key is absent.
        int tabInsertIndex = tabKeys.size();
        if (sourcePartition != null) {
            // 分组的 rowColNumber，即源分组在 tabKeys 中的 key
            int tabIdx = tabKeys.indexOf(sourcePartition.getRowColNumber());
            if (tabIdx >= 0) tabInsertIndex = tabIdx + 1;
        }
        tabKeys.add(tabInsertIndex, newPartKey);
        cachePartTabKeys(pageCache, isRow, tabKeys);
        // 标记分组变更
        pageCache.put("partChange", "true");

        // The model is stored before the panel data is rebuilt from it and sent to the front end.
        cacheTemplateModel();

        // 重新构建面板数据并发送前端刷新
        DimPanelResp resp = DimPanelDataBuilder.buildPanelData(templateModel, pageCache, getPlugin().getModelCacheHelper());
        resp.setRealtimePreview(DimPanelDataBuilder.isRealtimePreview(pageCache));

        getDimPanelEventHandler().sendUpdateData(
                Collections.singletonMap("panelData", resp));

        // 实时预览模式下刷新 Spread
        refreshSpreadIfRealtimePreview();
    }

    // ========= 内部辅助方法 =========

    /**
     * 在 dimemsionViews 中修正插入点之后的索引偏移
     * <p>
     * key 格式为 {维度编码}_{r|c}{分组索引}。插入点之后的分组索引需要 +1，
     * 源分组的视图同时复制一份给新分组。
     * </p>
     */
    private void shiftDimensionViewKeysAfterInsert(ITemplateModel templateModel,
                                                   boolean isRow,
                                                   int insertIndex,
                                                   RowColPartition sourcePartition,
                                                   List<RowColPartition> partitions) {
        Map<String, Long> dimViews = templateModel.getDimemsionViews();
        if (dimViews == null || dimViews.isEmpty()) {
            return;
        }

        // Example with insertIndex 2 in the row area: "Entity_r1" (the source) is kept and also
        // copied to "Entity_r2", the old "Entity_r2" moves to "Entity_r3", and any "_c" keys are
        // untouched.
        char areaChar = isRow ? 'r' : 'c';
        // srcOldIndex is the source's position, which sits just before the insertion point when
        // the source was found in the list.
        int srcOldIndex = insertIndex - 1;

        Map<String, Long> toAdd = new HashMap<>(16);
        Set<String> toRemove = new HashSet<>(16);

        for (Map.Entry<String, Long> entry : dimViews.entrySet()) {
            String key = entry.getKey();
            int lastUnderscore = key.lastIndexOf('_');
            // A key needs a non-empty dimension part before its last underscore to be treated as
            // indexed.
            if (lastUnderscore <= 0) {
                continue;
            }

            String suffix = key.substring(lastUnderscore + 1);
            // Only suffixes of the current area letter followed by at least one character qualify;
            // the digit check below rejects forms such as "r1a".
            if (suffix.length() < 2 || suffix.charAt(0) != areaChar) {
                continue;
            }

            String indexStr = suffix.substring(1);
            if (!indexStr.chars().allMatch(Character::isDigit)) {
                continue;
            }

            int keyIdx = Integer.parseInt(indexStr);

            // Indices below the insertion point keep their key; only the source's own index also
            // yields a copy for the new group.
            if (keyIdx < insertIndex) {
                if (sourcePartition != null && keyIdx == srcOldIndex) {
                    String dimNum = key.substring(0, lastUnderscore);
                    toAdd.put(dimNum + "_" + areaChar + insertIndex, entry.getValue());
                }
                continue;
            }

            String dimNum = key.substring(0, lastUnderscore);
            toRemove.add(key);
            toAdd.put(dimNum + "_" + areaChar + (keyIdx + 1), entry.getValue());
        }

        // Removal has to run before putAll: the shifted key set can contain a key that is also
        // being removed (e.g. "Entity_r2" above), and the reverse order would drop the new value.
        toRemove.forEach(dimViews::remove);
        dimViews.putAll(toAdd);
    }

    /**
     * 打开 eb_templatepart 编辑表单
     */
    private void showAddGroupForm(Long partId, boolean isRow) {
        // The form is opened in edit status on the record just created, not as a blank new record.
        BaseShowParameter param = new BaseShowParameter();
        param.setPkId(partId);
        param.setFormId("eb_templatepart");
        param.setStatus(OperationStatus.EDIT);

        // 自定义标题：行区 - 新增 / 列区 - 新增
        String caption = isRow
                ? ResManager.loadKDString("行区 - 新增", "AddGroupEvt_1", "epm-eb-formplugin")
                : ResManager.loadKDString("列区 - 新增", "AddGroupEvt_2", "epm-eb-formplugin");
        param.setCaption(caption);

        param.getOpenStyle().setShowType(ShowType.Modal);
        // The close event goes to the parent plugin with CALLBACK_KEY, which is how
        // handleAddGroupCallback is reached.
        param.setCloseCallBack(new CloseCallBack(parentPlugin, CALLBACK_KEY));
        formView.showForm(param);
    }

    /**
     * 按模型、模板和编码查询 TemplatePart 的 ID，未找到返回 null
     */
    private Long queryTemplatePartId(Long modelId, Long templateId, String number) {
        QFilter[] filters = {
                new QFilter("model", "=", modelId),
                new QFilter("template", "=", templateId),
                new QFilter("number", "=", number)};
        DynamicObject result = QueryServiceHelper.queryOne("eb_templatepart", "id", filters);
        // queryOne returns a single row from eb_templatepart matching model, template and number,
        // or null when none matches.
        return result != null ? Long.valueOf(result.getLong("id")) : null;
    }

    /**
     * 在 partition 列表中查找指定 key 的分组
     */
    private RowColPartition findPartition(List<RowColPartition> partitions, String sourceKey) {
        // A null list, null key or empty key all mean "no match"; otherwise the first partition
        // with an equal rowColNumber wins.
        if (sourceKey == null || partitions == null || sourceKey.isEmpty()) {
            return null;
        }
        for (RowColPartition p : partitions) {
            if (sourceKey.equals(p.getRowColNumber())) {
                return p;
            }
        }
        return null;
    }

    /**
     * 深拷贝维度设置列表
     * 新分组需要独立的 DefaultRowColDimensionEntry 实例（不修改源分组的设置）
     */
    private List<IRowColDimensionEntry> copyDimEntries(List<IRowColDimensionEntry> source) {
        // A null source gives an empty list, so the new partition never gets a null entry list
        // from this method.
        if (source == null) {
            return new ArrayList<>();
        }

        List<IRowColDimensionEntry> copies = new ArrayList<>(source.size());
        for (IRowColDimensionEntry sourceEntry : source) {
            // Each entry is a new object, but dimension, property string, members and extra
            // properties are set from the source getters' return values, not from copies made
            // here.
            DefaultRowColDimensionEntry copy = new DefaultRowColDimensionEntry();
            copy.setDimension(sourceEntry.getDimension());
            copy.setPropSettingString(sourceEntry.getPropSettingString());
            copy.setMembers(sourceEntry.getMembers());
            copy.setExProp(sourceEntry.getExProp());
            // 复制视图引用（如果是 DefaultRowColDimensionEntry 类型）
            if (sourceEntry instanceof DefaultRowColDimensionEntry) {
                // View id and number are copied only when the source entry is of this concrete
                // type; other implementations leave them unset on the copy.
                DefaultRowColDimensionEntry src = (DefaultRowColDimensionEntry) sourceEntry;
                copy.setViewId(src.getViewId());
                copy.setViewNumber(src.getViewNumber());
            }
            copies.add(copy);
        }
        return copies;
    }
}
