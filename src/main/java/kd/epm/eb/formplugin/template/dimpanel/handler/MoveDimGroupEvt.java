/*
 * Applies a drag-and-drop reorder of the row or column dimensions in the dimension panel.
 * doExecute takes the new number order from the request and picks the row or column side from the
 * command name. It applies that order to the area-range dimension list, to the dimension entries
 * of every partition on that side, and to the cached selected-property list. It then saves the
 * order through DimPropOrderCache and rebuilds panel data. All three reorders share one rule:
 * items named in the new order come first in that order, and the rest follow in their original
 * order.
 */
package kd.epm.eb.formplugin.template.dimpanel.handler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.template.dimpanel.event.AbstractDimPanelEvt;
import kd.epm.eb.formplugin.template.dimpanel.helper.DimPanelDataBuilder;
import kd.epm.eb.formplugin.template.dimpanel.helper.DimPanelReq;
import kd.epm.eb.formplugin.template.dimpanel.helper.DimPanelResp;
import kd.epm.eb.formplugin.template.dimpanel.helper.DimPropOrderCache;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.arearangedim.IAreaRangeEntry;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.partition.IPartitionSetting;
import kd.epm.eb.spread.template.partition.RowColPartition;

/**
 * 维度拖拽排序事件处理器（移动行区域维度和移动列区域维度）
 * <p>
 * 命令为 moveRowGroup 时处理行区域，否则处理列区域。
 * 前端拖拽后发送新的维度顺序列表，此处依次：
 * <ol>
 *   <li>调整 {@link ITemplateModel} 中 {@link IAreaRangeEntry} 的行/列维度顺序；</li>
 *   <li>同步调整 {@link IPartitionSetting} 中对应行/列分区内 {@link IRowColDimensionEntry} 的顺序；</li>
 *   <li>重排 {@link IPageCache} 中已保存的维度属性选择缓存；</li>
 *   <li>将新顺序持久化到页面缓存 {@link DimPropOrderCache}；</li>
 *   <li>构建最新面板数据返回前端。</li>
 * </ol>
 *
 */
public class MoveDimGroupEvt extends AbstractDimPanelEvt {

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
    public MoveDimGroupEvt(String cmd, IFormView formView, IFormPlugin parentPlugin) {
        super(cmd, formView, parentPlugin);
    }

    @Override
    public DimPanelResp doExecute(DimPanelReq param) {
        // 1. 获取新的维度顺序
        List<String> newOrder = param.getDimNums();
        ITemplateModel templateModel = getTemplateModel();

        // 2. 获取模型和分区设置
        IAreaRangeEntry areaRange = templateModel.getAreaRangeEntry();
        IPartitionSetting partSetting = templateModel.getPartitionSetting();

        // A missing or empty order changes nothing and just returns fresh panel data.
        if (newOrder == null || newOrder.isEmpty()) {
            return DimPanelDataBuilder.buildPanelData(templateModel, getPageCache(), getPlugin().getModelCacheHelper());
        }

        // Any command other than moveRowGroup is treated as a column move.
        boolean isRow="moveRowGroup".equals(getCmd());
        // 3. 根据命令类型调整行或列维度顺序
        if (isRow) {
            // 调整行维度顺序（AreaRangeEntry + 所有行分区的 RowColDimensionEntry）
            areaRange.setRowdimensions(reorderDimensions(areaRange.getRowdimensions(), newOrder));
            // Every row partition receives the same order, so each partition's entry list follows
            // the area-level row order; a null partition list is skipped.
            List<RowColPartition> rowPartitions = partSetting.getRowPartition();
            if (rowPartitions != null) {
                for (RowColPartition partition : rowPartitions) {
                    //指标维度的顺序在 reorderDimEntries 中特殊处理
                    partition.setRowColDimensionEntries(reorderDimEntries(partition.getRowColDimensionEntries(), newOrder));
                }
            }
        } else {
            // 调整列维度顺序（AreaRangeEntry + 所有列分区的 RowColDimensionEntry）
            areaRange.setColdimensions(reorderDimensions(areaRange.getColdimensions(), newOrder));
            List<RowColPartition> colPartitions = partSetting.getColPartition();
            if (colPartitions != null) {
                for (RowColPartition partition : colPartitions) {
                    partition.setRowColDimensionEntries(reorderDimEntries(partition.getRowColDimensionEntries(), newOrder));
                }
            }
        }

        // 4. 重排pageCache中的维度属性
        reorderPropCache(getPageCache(), newOrder);

        // 5. 持久化维度顺序到页面缓存
        DimPropOrderCache.saveOrder(getPageCache(), isRow, newOrder);

        // 6. 构建面板数据
        return DimPanelDataBuilder.buildPanelData(templateModel, getPageCache(), getPlugin().getModelCacheHelper());
    }

    /**
     * 根据新维度顺序重新排列已保存的维度属性缓存。
     * <p>
     * 从 pageCache 中读取已选维度属性列表，按新顺序重新排列后写回。
     *
     * @param pageCache  页面缓存对象
     * @param newOrder   新的维度拖拽顺序
     */
    private void reorderPropCache(IPageCache pageCache, List<String> newOrder) {
        // The selection cache is a JSON list of maps that each carry a number. When it is absent,
        // empty or deserialises to nothing, there is nothing to reorder and the cache is left
        // untouched.
        String json = pageCache.get("CacheDimPropertySelected");
        if(StringUtils.isEmpty(json)) {
            return;
        }

        @SuppressWarnings("unchecked")
        List<Map<String, String>> propList = (List<Map<String, String>>) SerializationUtils.fromJsonString(json, List.class);
        if (propList == null || propList.isEmpty()) {
            return;
        }

        // Example: cached numbers [A, B, C] with new order [C, X, A] give [C, A, B]. X has no
        // cached property so it adds nothing, and B, which the order does not name, is appended at
        // the end.
        List<Map<String, String>> reordered = new ArrayList<>(propList.size());
        for (String num : newOrder) {
            for (Map<String, String> prop : propList) {
                if (num.equals(prop.get("number"))) {
                    reordered.add(prop);
                    break;
                }
            }
        }
        // 拼接新顺序中不存在的属性
        for (Map<String, String> prop : propList) {
            if (!newOrder.contains(prop.get("number"))) {
                reordered.add(prop);
            }
        }

        pageCache.put("CacheDimPropertySelected", SerializationUtils.toJsonString(reordered));
    }

    /**
     * 按新顺序重排维度列表
     */
   static List<IDimension> reorderDimensions(List<IDimension> dims, List<String> newOrder) {
        // A null input becomes a new empty list, so the setter never receives null.
        if (dims == null) {
            return new ArrayList<>();
        }

        List<IDimension> reordered = new ArrayList<>(dims.size());

        // 先按新顺序添加
        for (String num : newOrder) {
            // For each number in newOrder only the first dimension with that number is taken, and
            // numbers absent from dims are ignored. For example, dims [A, B, C] with order [C, Z,
            // A] give [C, A, B].
            for (IDimension dim : dims) {
                if (num.equals(dim.getNumber())) {
                    reordered.add(dim);
                    break;
                }
            }
        }

        // 再拼入新顺序列表中不存在的维度
        for (IDimension dim : dims) {
            if (!newOrder.contains(dim.getNumber())) {
                reordered.add(dim);
            }
        }


        return reordered;
    }

    /**
     * 按新顺序重排行/列分区内的维度条目
     */
    static List<IRowColDimensionEntry> reorderDimEntries(List<IRowColDimensionEntry> entries, List<String> newOrder) {
        if (entries == null) {
            return new ArrayList<>();
        }
        // The metric number is skipped by the first pass, so the new order never places the metric
        // entry.
        String metricNum = SysDimensionEnum.Metric.getNumber();
        List<IRowColDimensionEntry> reordered = new ArrayList<>(entries.size());
        // 先按新顺序添加

        for (String num : newOrder) {
            //指标维度不参与按新顺序添加
            if (metricNum.equals(num)) {
                continue;
            }
            for (IRowColDimensionEntry entry : entries) {
                // Entries with a null dimension can't match any number, so the second pass keeps
                // them in their original relative order.
                if (entry.getDimension() != null && num.equals(entry.getDimension().getNumber())) {
                    reordered.add(entry);
                    break;
                }
            }
        }

        // 再拼入新顺序列表中不存在的维度
        for (IRowColDimensionEntry entry : entries) {
            if (entry.getDimension() != null && newOrder.contains(entry.getDimension().getNumber())) {
                continue;
            }
            reordered.add(entry);
        }


        return reordered;
    }
}
