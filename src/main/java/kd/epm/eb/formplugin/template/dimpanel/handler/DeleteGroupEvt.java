/*
 * Removes one row or column partition, chosen by its number, from the template model and updates
 * each place that refers to it. doExecute refuses when the chosen list is null, holds one
 * partition or fewer, or has no partition with that number. Otherwise it removes the partition
 * from the list and clears its page-cache entries. It then drops the key from the cached tab keys,
 * shifts the index-suffixed dimension-view keys down, deletes the database record by number and
 * sets "partChange" in the page cache. The tab key's index is read before the key is removed,
 * because the renumbering needs it. needRefreshSpread returns true, and the rebuilt panel data is
 * returned.
 */
package kd.epm.eb.formplugin.template.dimpanel.handler;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.formplugin.template.dimpanel.event.AbstractDimPanelEvt;
import kd.epm.eb.formplugin.template.dimpanel.helper.DimPanelDataBuilder;
import kd.epm.eb.formplugin.template.dimpanel.helper.DimPanelReq;
import kd.epm.eb.formplugin.template.dimpanel.helper.DimPanelResp;
import kd.epm.eb.formplugin.utils.TemplateHelper;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateRowColReadOnlyHelper;
import kd.epm.eb.spread.template.partition.IPartitionSetting;
import kd.epm.eb.spread.template.partition.RowColPartition;

/**
 * 删除分组（单个关闭）。
 * 从行/列分区列表中删除指定 key 的分区，至少保留一个分区。
 */
public class DeleteGroupEvt extends AbstractDimPanelEvt {

    public DeleteGroupEvt(String cmd, IFormView formView, IFormPlugin parentPlugin) {
        super(cmd, formView, parentPlugin);
    }

    @Override
    protected boolean needRefreshSpread() {
        return true;
    }

    @Override
    public DimPanelResp doExecute(DimPanelReq param) {
        Boolean isRow = param.getIsRow();

        // isRow未传时默认为行分区
        if (isRow == null) {
            isRow = Boolean.TRUE;
        }

        String partKey = param.getPartKey(); // 分区key
        ITemplateModel templateModel = getTemplateModel();
        IPartitionSetting partSetting = templateModel.getPartitionSetting();

        IPageCache pageCache = getPageCache();

        // 直接从缓存列表中删除对应key
        List<RowColPartition> partitions = isRow ? partSetting.getRowPartition() : partSetting.getColPartition();

        // 至少保留一个分区
        if (partitions == null || partitions.size() <= 1) {
            // A null list fails this check too, so the call stops here before anything is changed;
            // the minimum count 1 fills the message's placeholder.
            String errorMsg = ResManager.loadResFormat("请保留至少%1个分区，无法继续关闭。", "ReportQueryDesigner_16", "epm-eb-formplugin", 1);
            throw new KDBizException(errorMsg);
        }

        // 从分区列表中删除对应的分区
        boolean removed = false;
        // Only the first partition whose rowColNumber equals partKey is removed. A null partKey
        // never matches and ends in the not-found error below.
        Iterator<RowColPartition> it = partitions.iterator();
        while (it.hasNext()) {
            RowColPartition p = it.next();
            if (partKey != null && partKey.equals(p.getRowColNumber())) {
                it.remove();
                removed = true;
                break;
            }
        }

        if (!removed) {
            // 未找到对应分区
            throw new KDBizException(
                    ResManager.loadResFormat("分区不存在：%1", "DeleteGroupEvt_1", "epm-eb-formplugin", partKey));
        }

        // 清理该分区的 PageCache（原 key + 只读快照 key）
        clearPartCache(pageCache, partKey);

        // 同步 rowPartTabKeys / colPartTabKeys
        List<String> tabKeys = getPartTabKeys(pageCache, isRow);
        // 找到被删除key的索引，调整其后续key
        int deletedIndex = tabKeys.indexOf(partKey);
        // deletedIndex was taken before this removal. If partKey is not among the cached tab keys,
        // it is -1 and the dimension views are left as they are. Example: tab keys [rowpart1,
        // rowpart2, rowpart3] and partKey rowpart2 give index 1.
        tabKeys.remove(partKey);
        cachePartTabKeys(pageCache, isRow, tabKeys);

        // 同步维度面板映射表 dimemsionViews：删除被删分区的key，后续分组key前移一位
        rebuildDimensionViewKeys(templateModel, partitions, isRow, deletedIndex);

        // 同步删除数据库中的分区记录
        TemplateHelper.deleteTemplatePartByNumber(getPlugin().getModelId(), templateModel.getTemplateBaseInfo().getId(), partKey);

        // 标记分区发生变化
        pageCache.put("partChange", "true");

        // 构建新数据 - 返回新数据时表示需要刷新DimPanel
        return DimPanelDataBuilder.buildPanelData(templateModel, pageCache, getPlugin().getModelCacheHelper());
    }

    /**
     * 清理指定分区的 PageCache（原数据 + 只读快照）
     */
    private void clearPartCache(IPageCache pageCache, String partKey) {
        // A null key leaves the page cache untouched.
        if (partKey == null) {
            return;
        }
        // 清理模型中的原始数据
        pageCache.remove(partKey);
        // 清理对应的只读数据
        TemplateRowColReadOnlyHelper.clearPartReadOnlyCache(pageCache, partKey);
    }

    /**
     * 重建 dimemsionViews：清除被删分区的key，并将后续分区的key前移一位。
     * 例如删除索引为1的行分区：
     * - 删除 维度编码_r1
     * - 维度编码_r2 → 维度编码_r1
     * - 维度编码_r3 → 维度编码_r2，依次类推
     *
     * @param templateModel 模板模型
     * @param partitions 删除后的分区列表
     * @param isRow 是否行分区
     * @param deletedIndex 被删除分区的索引
     */
    private void rebuildDimensionViewKeys(ITemplateModel templateModel,
                                          List<RowColPartition> partitions,
                                          boolean isRow,
                                          int deletedIndex) {
        // -1 means the key was not among the tab keys, so there is no index to shift from.
        if (deletedIndex < 0) {
            return;
        }
        // The renaming below works directly on the map that getDimemsionViews returns.
        Map<String, Long> dimViews = templateModel.getDimemsionViews();
        if (dimViews == null || dimViews.isEmpty()) {
            return;
        }

        // 确定分区类型字符
        char areaChar = isRow ? 'r' : 'c';
        // oldTotal rebuilds the pre-deletion count. Example: two partitions left in the list give
        // oldTotal 3, so suffixes from deletedIndex up to 2 are handled.
        String prefix = isRow ? "r" : "c";
        // 删除前的分区总数（删除后总数 + 1）
        int oldTotal = partitions.size() + 1;

        // 收集所有需要处理的维度编码前缀
        Set<String> dimNumbers = new HashSet<>(16);
        // Dimension numbers are collected first and the map is changed afterwards, because
        // removing entries while iterating keySet would throw ConcurrentModificationException.
        // Example: "Entity_r2" has suffix "r2", so "Entity" is collected for rows. "Entity_c2",
        // keys with no underscore or with one at index 0, and a bare "r" suffix are all skipped.
        for (String key : dimViews.keySet()) {
            int lastUnderscore = key.lastIndexOf('_');
            if (lastUnderscore <= 0) {
                continue;
            }
            String suffix = key.substring(lastUnderscore + 1);
            // 检查后缀是否匹配该分区类型（如 r1, c2）
            if (suffix.length() >= 2 && suffix.charAt(0) == areaChar) {
                String indexStr = suffix.substring(1);
                if (indexStr.chars().allMatch(Character::isDigit)) {
                    dimNumbers.add(key.substring(0, lastUnderscore));
                }
            }
        }

        // 对每个维度编码，执行删除和重命名
        for (String dimNumber : dimNumbers) {
            // 删除被删分区的key
            dimViews.remove(dimNumber + "_" + prefix + deletedIndex);

            // 将后续分区的key前移一位
            for (int i = deletedIndex; i < oldTotal - 1; i++) {
                // Trace with deletedIndex 1 and oldTotal 3: _r1 was removed above, then i = 1
                // moves _r2 to _r1. A missing old key is skipped, so no entry is created for its
                // new name.
                String oldKey = dimNumber + "_" + prefix + (i + 1);
                String newKey = dimNumber + "_" + prefix + i;
                Long viewId = dimViews.remove(oldKey);
                if (viewId != null) {
                    dimViews.put(newKey, viewId);
                }
            }
        }
    }
}
