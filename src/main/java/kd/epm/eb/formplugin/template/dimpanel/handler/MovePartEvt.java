/*
 * Applies a drag reorder of the row or column partition tabs. doExecute passes the request's side
 * flag and new key order to reorderRowColPartitions. That method records each partition's old
 * position, reorders the partition list and stores it back, renames the dimension-view keys whose
 * r/c index suffix moved, and caches the new tab key order. Every path ends by rebuilding panel
 * data. The old-position map must be taken before the list is replaced, because the renaming is
 * computed from old and new positions.
 */
package kd.epm.eb.formplugin.template.dimpanel.handler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.formplugin.template.dimpanel.event.AbstractDimPanelEvt;
import kd.epm.eb.formplugin.template.dimpanel.helper.DimPanelDataBuilder;
import kd.epm.eb.formplugin.template.dimpanel.helper.DimPanelReq;
import kd.epm.eb.formplugin.template.dimpanel.helper.DimPanelResp;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.partition.IPartitionSetting;
import kd.epm.eb.spread.template.partition.RowColPartition;

/**
 * 分区拖拽排序事件处理器
 * <p>
 * 维度面板中分区 Tab 拖拽排序时：
 * <ul>
 *   <li>重置 {@link IPartitionSetting} 中行/列分区的顺序；</li>
 *   <li>维护 {@link ITemplateModel#getDimemsionViews()} 中维度与视图的绑定关系，
 *       即同步重排绑定编号的索引，避免导航数据错位；</li>
 *   <li>更新 {@link IPageCache} 中的分区 Tab 顺序缓存；</li>
 *   <li>返回最新的面板数据供前端重渲染。</li>
 * </ul>
 *
 */
public class MovePartEvt extends AbstractDimPanelEvt {

    /** 保存模板后是否需要主动拉取并刷新 Spread：需要刷新 */
    @Override
    protected boolean needRefreshSpread() {
        return true;
    }

    /**
     * 构造方法
     *
     * @param cmd              命令标识符
     * @param formView        表单视图
     * @param parentPlugin    父插件
     */
    public MovePartEvt(String cmd, IFormView formView, IFormPlugin parentPlugin) {
        super(cmd, formView, parentPlugin);
    }

    @Override
    public DimPanelResp doExecute(DimPanelReq param) {
        Boolean isRow = param.getIsRow();
        List<String> newOrder = param.getPartKeys();
        ITemplateModel templateModel = getTemplateModel();
        IPageCache pageCache = getPageCache();

        // A missing or empty order skips all changes.
        if (newOrder == null || newOrder.isEmpty()) {
            return buildResult(templateModel, pageCache);
        }

        // 1. 重排行/列分区顺序，并维护维度绑定索引
        reorderRowColPartitions(templateModel, pageCache, isRow, newOrder);

        // 2. 构建面板数据
        return buildResult(templateModel, pageCache);
    }

    /**
     * 构建面板数据返回值
     */
    private DimPanelResp buildResult(ITemplateModel templateModel, IPageCache pageCache) {
        return DimPanelDataBuilder.buildPanelData(templateModel, pageCache, getPlugin().getModelCacheHelper());
    }

    /**
     * 重排行分区或列分区的顺序。
     * <p>
     * 步骤：
     * <ol>
     *   <li>记录旧分区顺序（partKey → 旧索引）；</li>
     *   <li>重排分区列表；</li>
     *   <li>维护 TemplateModel 中维度绑定编号的索引，确保导航数据不错位；</li>
     *   <li>更新 pageCache 中 Tab 顺序缓存。</li>
     * </ol>
     *
     * @param templateModel 模板模型
     * @param pageCache   页面缓存
     * @param isRow         true-行分区, false-列分区
     * @param newOrder      新的顺序（partKey列表）
     */
    private void reorderRowColPartitions(ITemplateModel templateModel, IPageCache pageCache, boolean isRow, List<String> newOrder) {
        IPartitionSetting partSetting = templateModel.getPartitionSetting();
        List<RowColPartition> partitions = isRow ? partSetting.getRowPartition() : partSetting.getColPartition();
        // When that side has no partition list, nothing changes, including the tab cache.
        if (partitions == null) {
            return;
        }

        // 1. 记录旧顺序映射：partKey → 旧索引
        Map<String, Integer> oldIndexMap = new HashMap<>(partitions.size());
        for (int i = 0; i < partitions.size(); i++) {
            // Keyed by partition number, holding each partition's position before the move, e.g.
            // [A, B, C] gives A→0, B→1, C→2.
            oldIndexMap.put(partitions.get(i).getRowColNumber(), i);
        }

        // 2. 重排分区列表
        List<RowColPartition> reordered = reorderPartitions(partitions, newOrder);
        if (isRow) {
            partSetting.setRowPartition(reordered);
        } else {
            partSetting.setColPartition(reordered);
        }

        // 3. 维护维度与分区视图的绑定关系
        List<String> reorderedKeys = new ArrayList<>(reordered.size());
        // The keys come from the reordered list rather than newOrder, so partitions the request
        // did not name still get their appended positions.
        for (RowColPartition p : reordered) {
            reorderedKeys.add(p.getRowColNumber());
        }
        reorderDimensionViewKeys(templateModel, isRow, reorderedKeys, oldIndexMap);

        // 4. 缓存新的 Tab key 顺序
        cachePartTabKeys(pageCache, isRow, newOrder);
    }

    /**
     * 维护 {@link ITemplateModel#getDimemsionViews()} 中分区索引与维度的绑定关系。
     *
     * @param templateModel 模板模型
     * @param isRow         是否为行分区
     * @param newOrder      新的分区顺序（partKey列表）
     * @param oldIndexMap   旧顺序索引：partKey → 旧索引
     */
    private void reorderDimensionViewKeys(ITemplateModel templateModel, boolean isRow, List<String> newOrder, Map<String, Integer> oldIndexMap) {
        Map<String, Long> dimViews = templateModel.getDimemsionViews();
        if (dimViews == null || dimViews.isEmpty()) {
            return;
        }

        // 构建 旧索引 → 新索引 映射
        Map<Integer, Integer> oldToNew = new HashMap<>(newOrder.size());
        // Maps old position to new position. For example, old [A, B, C] reordered to [C, A, B]
        // gives 2→0, 0→1, 1→2; keys missing from the old map are skipped.
        for (int newIdx = 0; newIdx < newOrder.size(); newIdx++) {
            String partKey = newOrder.get(newIdx);
            Integer oldIdx = oldIndexMap.get(partKey);
            if (oldIdx != null) {
                oldToNew.put(oldIdx, newIdx);
            }
        }

        // 确定前缀字符：行分区用 'r'，列分区用 'c'
        char areaChar = isRow ? 'r' : 'c';
        // Renames are collected here and applied after the loop, with removals before additions.
        // Otherwise a shifted key such as Entity_r0 becoming Entity_r1 could be deleted when the
        // old Entity_r1 is removed.
        Map<String, Long> toAdd = new HashMap<>(16);
        Set<String> toRemove = new HashSet<>(16);

        for (Map.Entry<String, Long> entry : dimViews.entrySet()) {
            String key = entry.getKey();
            int lastUnderscore = key.lastIndexOf('_');
            // A key needs an underscore after at least one character. The text before the last
            // underscore is the dimension number and the text after it is the view suffix.
            if (lastUnderscore <= 0) {
                continue;
            }
            // Only suffixes of the moved side are handled, so a row move never renames c-suffixed
            // keys, and a column move never renames r-suffixed ones.
            String suffix = key.substring(lastUnderscore + 1);
            // suffix 必须是 {areaChar}{index} 的形式，如 "r0"、"c2"
            if (suffix.length() < 2 || suffix.charAt(0) != areaChar) {
                continue;
            }
            String indexStr = suffix.substring(1);
            // Suffixes such as r1a are rejected here, so parseInt only sees digits. The length
            // check above guarantees the digit string is never empty.
            if (!indexStr.chars().allMatch(Character::isDigit)) {
                continue;
            }
            int oldIdx = Integer.parseInt(indexStr);
            Integer newIdx = oldToNew.get(oldIdx);
            // Keys whose index did not change, or whose old index has no entry in the new order,
            // keep their name and value.
            if (newIdx != null && newIdx != oldIdx) {
                // 索引需要变更
                String dimNum = key.substring(0, lastUnderscore);
                toRemove.add(key);
                toAdd.put(dimNum + "_" + areaChar + newIdx, entry.getValue());
            }
        }

        toRemove.forEach(dimViews::remove);
        dimViews.putAll(toAdd);
    }

    /**
     * 按新分区顺序（partKey 列表）重排 {@link RowColPartition} 列表
     */
    private List<RowColPartition> reorderPartitions(List<RowColPartition> partitions, List<String> newOrder) {
        // Partitions named in newOrder come first in that order, and the rest are appended in
        // their original order; unknown keys are ignored. For example, [A, B, C] with order [C, X]
        // gives [C, A, B].
        List<RowColPartition> reordered = new ArrayList<>(partitions.size());

        // 先按新顺序添加
        for (String key : newOrder) {
            for (RowColPartition p : partitions) {
                if (key.equals(p.getRowColNumber())) {
                    reordered.add(p);
                    break;
                }
            }
        }

        // 再拼入新顺序列表中不存在的分区
        for (RowColPartition p : partitions) {
            if (!newOrder.contains(p.getRowColNumber())) {
                reordered.add(p);
            }
        }

        return reordered;
    }
}
