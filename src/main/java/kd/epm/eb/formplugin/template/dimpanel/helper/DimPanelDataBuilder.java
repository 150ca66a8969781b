/*
 * Builds the DimPanelResp shown by the dimension panel from the template model, the page cache and
 * the model cache. buildPanelData combines four parts. The first is a realtime-preview flag read
 * from the cache. The second is the start position from the partition setting, defaulting to A1.
 * The third is a flat page list of page entries followed by viewpoint entries. The fourth is one
 * group per row or column partition. Each group lists the side's dimensions, adding the metric
 * when the area range places it there. Cached dimension properties are mixed in, following a
 * cached order when one exists. Labels join the cached dimension name with member names, capped at
 * 200 characters.
 */
package kd.epm.eb.formplugin.template.dimpanel.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IPageCache;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.template.pojo.TemplatePartPojo;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.template.dimpanel.event.AbstractDimPanelEvt;
import kd.epm.eb.formplugin.utils.TemplateHelper;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.arearangedim.IAreaRangeEntry;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.DefaultDimension;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.metric.IMetricDimMmeber;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.partition.IPartitionSetting;
import kd.epm.eb.spread.template.partition.RowColPartition;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;

/**
 * 维度面板数据构造器
 */
public class DimPanelDataBuilder {

    public static final String CACHE_ROW_DIM_PROP_ORDER = "row_dim_prop_order";
    public static final String CACHE_COL_DIM_PROP_ORDER = "col_dim_prop_order";

    /**
     * Private constructor; the class is used only through its static methods.
     */
    private DimPanelDataBuilder() {
    }

    /**
     * 从模板模型与缓存数据构建完整的面板响应数据
     */
    public static DimPanelResp buildPanelData(ITemplateModel templateModel, IPageCache pageCache, IModelCacheHelper modelCacheHelper) {
        // The response is filled in a fixed order, but each part is built independently from the
        // model and the cache.
        DimPanelResp result = new DimPanelResp();

        // 1. 读取实时预览开关
        result.setRealtimePreview(isRealtimePreview(pageCache));

        // 2. 构建起始位置（从 partitionSetting 读取，为空时默认 A1）
        result.setStartPosition(getStartPosition(templateModel));

        // 3. 构建页维度（含透视点维度）
        List<DimItem> pageList = buildPageDims(templateModel, modelCacheHelper);
        result.setPage(pageList);

        // 4. 构建行维度分组
        List<DimGroup> rowGroupsList = buildRowColGroups(templateModel, pageCache, modelCacheHelper, true);
        result.setRowGroups(rowGroupsList);

        // 5. 构建列维度分组
        List<DimGroup> colGroupsList = buildRowColGroups(templateModel, pageCache, modelCacheHelper, false);
        result.setColGroups(colGroupsList);

        return result;
    }

    /**
     * 读取实时预览开关缓存
     */
    public static boolean isRealtimePreview(IPageCache pageCache) {
        // A missing or empty value gives false. Otherwise Boolean.parseBoolean applies, so only a
        // case-insensitive "true" turns preview on.
        String previewValue = pageCache.get("dimPanel_realtimePreview");
        if (StringUtils.isEmpty(previewValue)) {
            return false;
        }
        return Boolean.parseBoolean(previewValue);
    }

    /**
     * 从 templateModel 的 partitionSetting.partitionInfo.startposition 读取展示位置，
     * 若为空则返回默认值 A1
     */
    private static String getStartPosition(ITemplateModel templateModel) {
        // Delegates to the public variant so event classes and this builder share one fallback
        // rule.
        return getCurrentStartPosition(templateModel);
    }

    /**
     * 获取当前展示位置（供 Evt 类调用）
     */
    public static String getCurrentStartPosition(ITemplateModel templateModel) {
        // 优先从 partitionSetting 读取（持久化值）
        IPartitionSetting partSetting = templateModel.getPartitionSetting();
        // Both the partition setting and its partition info may be null; either case, or an empty
        // stored position, falls back to A1.
        if (partSetting != null && partSetting.getPartitionInfo() != null) {
            String pos = partSetting.getPartitionInfo().getStartposition();
            if (StringUtils.isNotEmpty(pos)) {
                return pos;
            }
        }
        // fallback 默认值
        return "A1";
    }

    /**
     * 构建页维度列表（pagemembentry + viewpointmembentry 展平）
     */
    private static List<DimItem> buildPageDims(ITemplateModel templateModel, IModelCacheHelper modelCacheHelper) {
        // Page entries are added before viewpoint entries. A dimension present in both lists
        // therefore appears twice, once with id page_X and once with id page_vp_X.
        List<DimItem> pageList = new ArrayList<>(16);
        List<String> hideDimList = templateModel.getHideDimStringList();
        List<String> filterDims = templateModel.getFilterDims();
        // pagemembentry
        List<IPageDimensionEntry> pageDims = templateModel.getPagemembentry();
        if (pageDims != null) {
            for (IPageDimensionEntry entry : pageDims) {
                IDimension dim = entry.getDimension();
                // Entries without a dimension are skipped instead of producing an item.
                if (dim == null) {
                    continue;
                }
                DimItem item = new DimItem();
                item.setId("page_" + dim.getNumber());
                item.setDimNum(dim.getNumber());
                item.setLabel(buildDimLabel(dim, entry.getMembers(), modelCacheHelper));
                // The visible flag is set when the dimension number is in the hide list; a null
                // hide list leaves it false for all dimensions.
                item.setVisible(isVisible(dim.getNumber(), hideDimList));
                item.setFiltered(isFiltered(dim.getNumber(), filterDims));
                item.setIsProp(false);
                pageList.add(item);
            }
        }
        // viewpointmembentry（透视点维度，摊平到页维度）
        List<IViewPointDimensionEntry> vpDims = templateModel.getViewpointmembentry();
        if (vpDims != null) {
            for (IViewPointDimensionEntry entry : vpDims) {
                IDimension dim = entry.getDimension();
                if (dim == null) {
                    continue;
                }
                // 透视点只有一个成员，构建简单的成员列表
                List<IDimensionMember> members = new ArrayList<>();
                if (entry.getMember() != null) {
                    members.add(entry.getMember());
                }
                DimItem item = new DimItem();
                item.setId("page_vp_" + dim.getNumber());
                item.setDimNum(dim.getNumber());
                item.setLabel(buildDimLabel(dim, members, modelCacheHelper));
                item.setVisible(isVisible(dim.getNumber(), hideDimList));
                item.setFiltered(isFiltered(dim.getNumber(), filterDims));
                item.setIsProp(false);
                pageList.add(item);
            }
        }
        return pageList;
    }


    /**
     * 构建行/列维度分组列表
     */
    private static List<DimGroup> buildRowColGroups(ITemplateModel templateModel, IPageCache pageCache, IModelCacheHelper modelCacheHelper, boolean isRow) {
        // An empty group list is returned when there is no partition setting or no partitions on
        // the requested side.
        List<DimGroup> groupsList = new ArrayList<>(16);
        IPartitionSetting partSetting = templateModel.getPartitionSetting();
        if (partSetting == null) {
            return groupsList;
        }
        IAreaRangeEntry areaRange = templateModel.getAreaRangeEntry();
        List<String> hideDimList = templateModel.getHideDimStringList();
        List<String> filterDims = templateModel.getFilterDims();
        // isRow selects which side's partitions and area dimensions are read; the rest of the
        // method is shared.
        List<RowColPartition> partitions = isRow ? partSetting.getRowPartition() : partSetting.getColPartition();
        if (partitions == null) {
            return groupsList;
        }
        // 全局维度列表
        List<IDimension> globalDims = new ArrayList<>(16);
        // Every partition on the side is laid out against this same global dimension list, so its
        // order sets the default item order.
        if (areaRange != null) {
            List<IDimension> dims = isRow ? areaRange.getRowdimensions() : areaRange.getColdimensions();
            if (dims != null) {
                globalDims.addAll(dims);
            }
            Boolean metricInRow = areaRange.isMetricInRow();
            // isMetricInRow is a Boolean. True places the metric on the row side, false on the
            // column side, and null on neither.
            boolean metricBelongsHere = isRow ? Boolean.TRUE.equals(metricInRow) : Boolean.FALSE.equals(metricInRow);
            if (metricBelongsHere) {
                String metricNum = SysDimensionEnum.Metric.getNumber();
                boolean alreadyIn = false;
                for (IDimension d : globalDims) {
                    if (metricNum.equals(d.getNumber())) {
                        alreadyIn = true;
                        break;
                    }
                }
                // The metric is appended only when the area range does not already list it, using
                // a DefaultDimension that carries only the metric number.
                if (!alreadyIn) {
                    DefaultDimension metricDim = new DefaultDimension();
                    metricDim.setNumber(metricNum);
                    globalDims.add(metricDim);
                }
            }
        }
        // 属性列表
        List<Map<String, String>> propList = getDimPropertySelected(pageCache);
        String prefix = isRow ? "row" : "col";
        List<String> partKeys = AbstractDimPanelEvt.getPartTabKeys(pageCache, isRow);
        List<String> dimPropOrder = DimPropOrderCache.getOrder(pageCache, isRow);
        for (int i = 0; i < partitions.size(); i++) {
            RowColPartition partition = partitions.get(i);
            // Partitions beyond the cached keys get generated keys; for example, a third row
            // partition with only two cached keys becomes rowpart3.
            String partKey = i < partKeys.size() ? partKeys.get(i) : prefix + "part" + (i + 1);
            DimGroup group = new DimGroup();
            group.setId(partKey);
            group.setName(buildPartitionName(isRow, partKey, templateModel));
            List<DimItem> items = new ArrayList<>(16);
            List<IRowColDimensionEntry> partDimEntries = partition.getRowColDimensionEntries();
            String metricNum = SysDimensionEnum.Metric.getNumber();

            // 构建属性编码到其所属维度编码的映射，以及维度和属性的快速索引
            Map<String, String> propNumToDimNum = new HashMap<>(16);
            Set<String> globalDimNums = new HashSet<>(16);
            for (IDimension d : globalDims) {
                globalDimNums.add(d.getNumber());
            }
            Set<String> propNums = new HashSet<>(16);
            for (Map<String, String> prop : propList) {
                String pNum = prop.get("number");
                String dNum = prop.get("dimnum");
                propNums.add(pNum);
                propNumToDimNum.put(pNum, dNum);
            }

            // With a cached order, items follow it: numbers of selected properties become property
            // items, and other numbers are looked up as dimensions.
            if (!dimPropOrder.isEmpty()) {
                for (String num : dimPropOrder) {
                    if (propNums.contains(num)) {
                        // 校验：只有所属维度仍然存在时，才允许添加属性
                        String dimNumOfProp = propNumToDimNum.get(num);
                        // A property is added only while its owning dimension number is among this
                        // side's dimensions; otherwise it is dropped.
                        if (globalDimNums.contains(dimNumOfProp)) {
                            appendPropertyItemByNumber(items, propList, prefix, partKey, num);
                        }
                    } else {
                        IDimension globalDim = findDimByNum(globalDims, num);
                        if (globalDim == null) {
                            // Numbers that are neither a selected property nor a dimension on this
                            // side are ignored.
                            continue;
                        }
                        DimItem dimItem = buildDimItem(globalDim, partition, partDimEntries, metricNum, prefix, partKey, hideDimList, filterDims, modelCacheHelper);
                        if (dimItem != null) {
                            items.add(dimItem);
                        }
                    }
                }
                // Dimensions missing from the cached order are appended afterwards, each followed
                // by all of its selected properties. Dimensions named in the order get only the
                // properties the order lists.
                for (IDimension globalDim : globalDims) {
                    if (!dimPropOrder.contains(globalDim.getNumber())) {
                        DimItem dimItem = buildDimItem(globalDim, partition, partDimEntries, metricNum, prefix, partKey, hideDimList, filterDims, modelCacheHelper);
                        if (dimItem != null) {
                            items.add(dimItem);
                            appendPropertyItemsForDim(items, propList, prefix, partKey, globalDim.getNumber());
                        }
                    }
                }
            } else {
                // Without a cached order, each dimension is followed by its selected properties in
                // cache order.
                for (IDimension globalDim : globalDims) {
                    DimItem dimItem = buildDimItem(globalDim, partition, partDimEntries, metricNum, prefix, partKey, hideDimList, filterDims, modelCacheHelper);
                    if (dimItem != null) {
                        items.add(dimItem);
                        appendPropertyItemsForDim(items, propList, prefix, partKey, globalDim.getNumber());
                    }
                }
            }
            group.setItems(items);
            groupsList.add(group);
        }
        return groupsList;
    }

    // ===================== 通用方法 =====================

    /**
     * 构建维度显示标签：维度名称 + 成员（最多200字符）
     * @param members 可以是 IDimensionMember 或其子类型
     */
    private static String buildDimLabel(IDimension dim, List<? extends IDimensionMember> members, IModelCacheHelper modelCacheHelper) {
        // The display name comes from the model cache; when the cache has no such dimension, the
        // number is used instead.
        Dimension dimension = modelCacheHelper.getDimension(dim.getNumber());
        String dimName = dimension != null ? dimension.getName() : dim.getNumber();
        // No members means the label is just the name, without the colon.
        if (members == null || members.isEmpty()) {
            return dimName;
        }
        String labelPrefix = dimName + ": ";
        final int maxLength = 200;
        StringBuilder sb = new StringBuilder(labelPrefix);
        for (IDimensionMember member : members) {
            String name = member.getName();
            // The scope is looked up by its string value. A null lookup or ONLY shows the bare
            // member name; any other scope appends the scope's name.
            RangeEnum scope = RangeEnum.getRangeByVal(String.valueOf(member.getScope()));
            String desc = (scope == null || scope == RangeEnum.ONLY) ? name : name + scope.getName();
            // The comma goes only between members, never right after the colon.
            String separator = (sb.length() > labelPrefix.length()) ? "," : "";
            // A member that would push the label past 200 characters ends the loop, so later
            // members are dropped whole. For example, with a 190-character label, a 12-character
            // member needs 190 + 1 + 12 = 203 and is left out.
            if (sb.length() + separator.length() + desc.length() > maxLength) {
                break;
            }
            sb.append(separator).append(desc);
        }
        return sb.toString();
    }

    /**
     * True when the dimension number is listed in the hide list; this value becomes each item's
     * visible flag.
     */
    private static boolean isVisible(String dimNum, List<String> hideDimList) {
        return hideDimList != null && hideDimList.contains(dimNum);
    }

    /**
     * True when the dimension number is listed among the model's filter dimensions.
     */
    private static boolean isFiltered(String dimNum, List<String> filterDims) {
        return filterDims != null && filterDims.contains(dimNum);
    }

    private static String buildPartitionName(boolean isRow, String partKey, ITemplateModel templateModel) {
        String defaultPrefix = isRow
                ? ResManager.loadKDString("行区", "DimPanelDataBuilder_1", "epm-eb-formplugin")
                : ResManager.loadKDString("列区", "DimPanelDataBuilder_2", "epm-eb-formplugin");
        // A stored template part name is looked up only when the model has base info, and it takes
        // priority when non-empty.
        if (templateModel != null && templateModel.getTemplateBaseInfo() != null) {
            TemplatePartPojo pojo = TemplateHelper.queryTemplatePartByNumber(
                    templateModel.getModelId(), templateModel.getTemplateBaseInfo().getId(), partKey);
            if (pojo != null && StringUtils.isNotEmpty(pojo.getName())) {
                return pojo.getName();
            }
        }
        String keyPrefix = isRow ? "rowpart" : "colpart";
        // Otherwise the text after rowpart or colpart is appended to the localized prefix, so key
        // rowpart2 gives the row-area prefix followed by 2.
        if (partKey != null && partKey.startsWith(keyPrefix)) {
            return defaultPrefix + partKey.substring(keyPrefix.length());
        }
        // Keys without the expected prefix get the bare localized prefix.
        return defaultPrefix;
    }

    /**
     * Returns the first dimension whose number matches; a null list gives null.
     */
    private static IDimension findDimByNum(List<IDimension> dims, String num) {
        if (dims == null) {
            return null;
        }
        for (IDimension dim : dims) {
            if (num.equals(dim.getNumber())) {
                return dim;
            }
        }
        return null;
    }

    /**
     * The item id joins prefix, partition key and dimension number; for example, row, rowpart1 and
     * X give row_rowpart1_X.
     */
    private static DimItem buildDimItem(IDimension globalDim, RowColPartition partition,
            List<IRowColDimensionEntry> partDimEntries, String metricNum,
            String prefix, String partKey,
            List<String> hideDimList, List<String> filterDims, IModelCacheHelper modelCacheHelper) {
        DimItem dimItem = new DimItem();
        dimItem.setId(prefix + "_" + partKey + "_" + globalDim.getNumber());
        dimItem.setDimNum(globalDim.getNumber());
        dimItem.setVisible(isVisible(globalDim.getNumber(), hideDimList));
        dimItem.setFiltered(isFiltered(globalDim.getNumber(), filterDims));
        dimItem.setIsProp(false);
        // Metric members come from the partition itself, not from its dimension entries; a null
        // member list gives a name-only label.
        if (metricNum.equals(globalDim.getNumber())) {
            List<IMetricDimMmeber> metricMembers = partition.getMetricDimMmebers();
            List<IDimensionMember> members = metricMembers == null ? null : new ArrayList<IDimensionMember>(metricMembers);
            dimItem.setLabel(buildDimLabel(globalDim, members, modelCacheHelper));
        } else {
            IRowColDimensionEntry matchEntry = findEntryByDimNum(partDimEntries, globalDim.getNumber());
            // A non-metric dimension that has no entry in this partition yields null, and callers
            // omit it.
            if (matchEntry == null) {
                return null;
            }
            dimItem.setLabel(buildDimLabel(globalDim, matchEntry.getMembers(), modelCacheHelper));
        }
        return dimItem;
    }

    /**
     * Adds at most one property item, the first whose number matches.
     */
    private static void appendPropertyItemByNumber(List<DimItem> items, List<Map<String, String>> propList,
                                                   String prefix, String partKey, String propNumber) {
        for (Map<String, String> prop : propList) {
            if (!propNumber.equals(prop.get("number"))) {
                continue;
            }
            // Property items are always marked visible, not filtered and as properties, whatever
            // the hide and filter lists hold.
            DimItem propItem = new DimItem();
            propItem.setId(prefix + "_" + partKey + "_prop_" + prop.get("number"));
            propItem.setDimNum(prop.get("number"));
            propItem.setLabel(prop.get("name"));
            propItem.setVisible(true);
            propItem.setFiltered(false);
            propItem.setIsProp(true);
            items.add(propItem);
            break;
        }
    }

    private static List<Map<String, String>> getDimPropertySelected(IPageCache pageCache) {
        // Selected properties are stored as JSON; an empty value gives Collections.emptyList,
        // which is immutable.
        String json = pageCache.get("CacheDimPropertySelected");
        if (StringUtils.isEmpty(json)) {
            return Collections.emptyList();
        }
        @SuppressWarnings("unchecked")
        List<Map<String, String>> result = (List<Map<String, String>>) SerializationUtils.fromJsonString(json, List.class);
        return result;
    }

    /**
     * Returns the first entry whose dimension number matches; entries without a dimension are
     * skipped, and a null list gives null.
     */
    private static IRowColDimensionEntry findEntryByDimNum(List<IRowColDimensionEntry> entries, String dimNum) {
        if (entries == null) {
            return null;
        }
        for (IRowColDimensionEntry entry : entries) {
            if (entry.getDimension() != null && dimNum.equals(entry.getDimension().getNumber())) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Unlike appendPropertyItemByNumber, this adds every property whose dimnum matches, in cache
     * order.
     */
    private static void appendPropertyItemsForDim(List<DimItem> items, List<Map<String, String>> propList,
            String prefix, String partKey, String dimNum) {
        // A null property list adds nothing.
        if (propList == null) {
            return;
        }
        for (Map<String, String> prop : propList) {
            if (!dimNum.equals(prop.get("dimnum"))) {
                continue;
            }
            DimItem propItem = new DimItem();
            propItem.setId(prefix + "_" + partKey + "_prop_" + prop.get("number"));
            propItem.setDimNum(prop.get("number"));
            propItem.setLabel(prop.get("name"));
            propItem.setVisible(true);
            propItem.setFiltered(false);
            propItem.setIsProp(true);
            items.add(propItem);
        }
    }
}
