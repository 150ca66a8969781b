/*
 * Validates the dimension panel settings of a template model and, if they pass, writes the
 * selected dimension properties and rebuilt header lists back into the model. fillBack is the
 * entry point and runs in a fixed order. First it checks that the row and column dimensions are
 * not empty or metric-only. Next it checks partition members, then page and viewpoint members.
 * Only then does it apply the properties cached under "CacheDimPropertySelected" to the area and
 * partition dimensions and rebuild the row and column headers from them. updateStartPosition is a
 * separate entry point that validates a cell coordinate and stores it on the partition info.
 */
package kd.epm.eb.formplugin.template.dimpanel.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.template.TemplateAreaEnum;
import kd.epm.eb.common.template.pojo.TemplatePartPojo;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.utils.TemplateHelper;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.arearangedim.IAreaRangeEntry;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.DefaultDimension;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.dimension.userdefinedproperty.PropertyEntry;
import kd.epm.eb.spread.template.headerarea.HeaderInfo;
import kd.epm.eb.spread.template.headerarea.IHeaderInfo;
import kd.epm.eb.spread.template.metric.IMetricDimMmeber;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.partition.IPartitionSetting;
import kd.epm.eb.spread.template.partition.RowColPartition;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;

/**
 * <h1>维度面板 - 回填辅助类</h1>
 * <p>校验维度面板的设置，并将维度属性与表头信息回填到模板模型中</p>
 */
public class DimPanelFillBackHelper {

    private static final Log log = LogFactory.getLog(DimPanelFillBackHelper.class);

    /**
     * All members are static, so the private constructor stops instances from being made.
     */
    private DimPanelFillBackHelper() {
    }

    /**
     * 回填所有 DimPanel 修改到 designModel（无错误提示）
     * 包括：校验行列维、分区成员、页面维/隐藏维成员，回填维度属性，按显示字段顺序重建表头
     *
     * @param templateModel  模板模型
     * @param pageCache 页面缓存（用于读取属性、排序等）
     * @return true=回填成功；false=校验不通过
     */
    public static boolean fillBack(ITemplateModel templateModel, IPageCache pageCache, IFormView formView) {
        // Passes needTip false, so a failed check only returns false and shows no notification.
        return fillBack(templateModel, pageCache, false, formView);
    }

    /**
     * 回填所有 DimPanel 修改到 designModel
     * 包括：校验行列维、分区成员、页面维/隐藏维成员，回填维度属性，按显示字段顺序重建表头
     *
     * @param templateModel  模板模型
     * @param pageCache 页面缓存（用于读取属性、排序等）
     * @param needTip   是否需要提示
     * @return true=回填成功；false=校验不通过
     */
    public static boolean fillBack(ITemplateModel templateModel, IPageCache pageCache,
                                    boolean needTip, IFormView formView) {
        // Every validation runs before any write, and each returns on its first failure. A
        // rejected panel therefore leaves the model's properties and headers unchanged.
        IAreaRangeEntry areaRange = templateModel.getAreaRangeEntry();
        if (!validateNonMetricDim(areaRange.getRowdimensions(), needTip, formView, true)) return false;
        if (!validateNonMetricDim(areaRange.getColdimensions(), needTip, formView, false)) return false;

        IPartitionSetting partitionSetting = templateModel.getPartitionSetting();

        // The boolean selects which area's dimensions are checked for the metric dimension and
        // which part type is used for tip labels: false means rows, true means columns.
        if (!validatePartitionMembers(templateModel, partitionSetting.getRowPartition(), false, needTip, formView)) return false;
        if (!validatePartitionMembers(templateModel, partitionSetting.getColPartition(),  true,  needTip,  formView)) return false;
        if (!validatePageDimMembers(templateModel, needTip, formView)) return false;

        // applyDimProperties reads the selection cache itself and clears the area dimension
        // properties when the cache is empty.
        applyDimProperties(templateModel.getAreaRangeEntry(), pageCache);

        // The same cache key is read again for the partitions. Only a null or empty string takes
        // the clearing branch. JSON that parses to an empty list reaches
        // applyDimPropertiesToPartitions, which returns early and leaves the partition properties
        // as they were.
        IPartitionSetting partitionSetting2 = templateModel.getPartitionSetting();
        String selectedJson = pageCache.get("CacheDimPropertySelected");
        if (StringUtils.isNotEmpty(selectedJson)) {
            List<Map<String, String>> selectedList = (List<Map<String, String>>) SerializationUtils
                    .fromJsonString(selectedJson, List.class);
            applyDimPropertiesToPartitions(partitionSetting2.getRowPartition(), selectedList);
            applyDimPropertiesToPartitions(partitionSetting2.getColPartition(), selectedList);
        } else {
            clearPartitionDimProperties(partitionSetting2.getRowPartition());
            clearPartitionDimProperties(partitionSetting2.getColPartition());
        }

        // Headers are rebuilt last because buildHeaders reads the property entries written in the
        // steps above.
        rebuildHeaders(templateModel.getAreaRangeEntry(), pageCache);

        return true;
    }

    /**
     * 校验单组维度（行维/列维）不为空，且不只包含度量维。
     *
     * @param dimensions 待校验的维度列表
     * @param needTip 是否需要弹出提示
     * @param formView 视图对象（用于弹出提示）
     * @param isRow true=行维校验，false=列维校验（仅用于提示文案）
     * @return true=校验通过；false=不通过
     */
    static boolean validateNonMetricDim(java.util.List<IDimension> dimensions,
                                         boolean needTip, IFormView formView, boolean isRow) {
        // A null or empty list fails the same way as a metric-only list and uses the same row or
        // column message.
        if (dimensions == null || dimensions.isEmpty()) {
            if (needTip && formView != null) {
                String msg = isRow
                        ? ResManager.loadKDString("请设置至少一个非度量维度作为行维度。", "ReportQueryDesigner_7", "epm-eb-formplugin")
                        : ResManager.loadKDString("请设置至少一个非度量维度作为列维度。", "ReportQueryDesigner_8", "epm-eb-formplugin");
                formView.showTipNotification(msg);
            }
            return false;
        }
        // Fails only when exactly one dimension is present and it is the metric dimension. For
        // example, [Metric] fails, while [Metric, Entity] passes.
        String metricNum = SysDimensionEnum.Metric.getNumber();
        boolean onlyMetric = dimensions.size() == 1
                && metricNum.equals(dimensions.get(0).getNumber());
        if (onlyMetric) {
            if (needTip && formView != null) {
                String msg = isRow
                        ? ResManager.loadKDString("请设置至少一个非度量维度作为行维度。", "ReportQueryDesigner_7", "epm-eb-formplugin")
                        : ResManager.loadKDString("请设置至少一个非度量维度作为列维度。", "ReportQueryDesigner_8", "epm-eb-formplugin");
                formView.showTipNotification(msg);
            }
            return false;
        }
        return true;
    }

    /**
     * 更新设计模型起始位置，起始位置无效时若有视图则弹出提示
     *
     * @param templateModel 模板模型
     * @param param  包含前端传来的起始位置字符串
     * @return true=更新成功或未设置起始位置；false=起始位置无效
     */
    public static boolean updateStartPosition(ITemplateModel templateModel, DimPanelReq param, IFormView formView) {
        // A null param is treated like an empty position, so the method returns true without
        // touching the model.
        String startPos = param != null ? param.getStartPosition() : "";

        if (StringUtils.isEmpty(startPos)) {
            return true;
        }

        boolean valid = false;
        try {
            // The first character must be a letter. pos2Point is called only for its exception,
            // and its result is discarded. For example, "1A" fails without parsing, and "b3"
            // passes and is stored as "B3".
            if (Character.isLetter(startPos.charAt(0))) {
                ExcelUtils.pos2Point(startPos);
                valid = true;
            }
        } catch (Exception e) {
            // valid 保持 false
        }

        // Any exception from parsing leaves valid false, which leads to the tip and a false
        // return.
        if (!valid) {
            if (formView != null) {
                String msg = ResManager.loadResFormat(
                        "起始位置\"%1\"无效，请输入正确的单元格坐标（如 A1）。",
                        "DimPanelFillBackHelper_StartPos",
                        "epm-eb-formplugin",
                        startPos);
                formView.showTipNotification(msg);
            }
            return false;
        }

        // The stored coordinate is upper-cased, so "a1" and "A1" are saved the same way.
        String normalizedStartPos = startPos.toUpperCase();
        IPartitionSetting partitionSetting = templateModel.getPartitionSetting();
        // If there is no partition setting or partition info, nothing is stored, but the position
        // still counts as valid and true is returned.
        if (partitionSetting != null && partitionSetting.getPartitionInfo() != null) {
            partitionSetting.getPartitionInfo().setStartposition(normalizedStartPos);
        }
        return true;
    }

    /**
     * 更新设计模型起始位置（无错误提示，供非 FormView 调用场景使用）
     */
    public static void updateStartPosition(ITemplateModel templateModel, DimPanelReq param) {
        // Passes a null view, so an invalid position shows no tip, and the boolean result is
        // dropped.
        updateStartPosition(templateModel, param, null);
    }

    // ==================== 私有合并方法 ====================

    /**
     * 校验页面维/隐藏维成员。
     * <ul>
     *   <li>页面维成员：实体维跳过，其余页面维必须选择成员。</li>
     *   <li>隐藏维成员：必须选择成员。</li>
     * </ul>
     */
    private static boolean validatePageDimMembers(ITemplateModel templateModel,
                                                   boolean needTip, IFormView formView) {
        // The entity dimension is exempt on the page area. Every other page dimension with a
        // dimension set must have at least one member.
        String entityNum = SysDimensionEnum.Entity.getNumber();
        List<IPageDimensionEntry> pageDims = templateModel.getPagemembentry();
        if (pageDims != null) {
            for (IPageDimensionEntry pageDimEntry : pageDims) {
                // Entries without a dimension are skipped rather than treated as errors.
                if (pageDimEntry.getDimension() == null) {
                    continue;
                }
                String dimNum = pageDimEntry.getDimension().getNumber();

                // 实体维跳过校验
                if (entityNum.equals(dimNum)) {
                    continue;
                }

                List<IDimensionMember> memList = pageDimEntry.getMembers();
                if (memList != null && !memList.isEmpty()) {
                    continue;
                }
                if (needTip && formView != null) {
                    String msg = ResManager.loadResFormat("请选择页面维[%1]成员。",
                            "DimPanelFillBackHelper_4", "epm-eb-formplugin",
                            getDimName(templateModel.getModelId(), dimNum));
                    formView.showTipNotification(msg);
                }
                // Validation stops at the first missing member, so at most one tip is shown per
                // call.
                return false;
            }
        }
        // Each viewpoint dimension holds a single member, and only a null member fails.
        List<IViewPointDimensionEntry> pointDims = templateModel.getViewpointmembentry();
        if (pointDims != null) {
            for (IViewPointDimensionEntry pointDimEntry : pointDims) {
                if (pointDimEntry.getDimension() == null) {
                    continue;
                }
                String dimNum = pointDimEntry.getDimension().getNumber();
                if (pointDimEntry.getMember() == null) {
                    if (needTip && formView != null) {
                        String msg = ResManager.loadResFormat("请选择隐藏维[%1]成员。",
                                "DimPanelFillBackHelper_3", "epm-eb-formplugin",
                                getDimName(templateModel.getModelId(), dimNum));
                        formView.showTipNotification(msg);
                    }
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 校验分区的成员配置完整性。
     * <ul>
     *   <li>若行/列维中包含度量维，每个分区必须选择度量维成员。</li>
     *   <li>分区中的非度量维度必须选择成员。</li>
     * </ul>
     */
    private static boolean validatePartitionMembers(ITemplateModel templateModel,
                                        java.util.List<RowColPartition> partitions,
                                        boolean isColPartition,
                                        boolean needTip, IFormView formView) {
        // A null or empty partition list has nothing to check and passes.
        if (partitions == null || partitions.isEmpty()) {
            return true;
        }

        // 展示帮助：按 partKey 查询名称，找不到时回退 "行区N/列区N"
        List<TemplatePartPojo> templatePartPojoList = null;
        // Part names are queried only when a tip may be shown, because they are used only in
        // messages.
        if (needTip && templateModel.getTemplateBaseInfo() != null) {
            String partType = isColPartition? TemplateAreaEnum.COL.getNumber() : TemplateAreaEnum.ROW.getNumber();
            templatePartPojoList = TemplateHelper.queryTemplatePartByTemplateId(templateModel.getModelId(),
                    templateModel.getTemplateBaseInfo().getId(), partType);
        }
        // 行/列维中包含度量维时，度量维成员必须指定到分区上
        String metricNumber = SysDimensionEnum.Metric.getNumber();
        // Column partitions are checked against the column dimensions and row partitions against
        // the row dimensions. A null list is treated as empty, which turns off the metric
        // requirement.
        List<IDimension> sourceDimensions = isColPartition
                ? templateModel.getAreaRangeEntry().getColdimensions()
                : templateModel.getAreaRangeEntry().getRowdimensions();
        if (sourceDimensions == null) {
            sourceDimensions = Collections.emptyList();
        }
        boolean containsMetricNum = sourceDimensions.stream()
                .anyMatch(d -> d != null && metricNumber.equals(d.getNumber()));

        for (int i = 0; i < partitions.size(); i++) {
            RowColPartition partition = partitions.get(i);
            List<IRowColDimensionEntry> entries = partition.getRowColDimensionEntries();
            // A partition with null entries is skipped entirely, including the metric-member
            // check.
            if (entries == null) {
                continue;
            }
            String partKey = partition.getRowColNumber();
            // When there is only one partition the index is blank, so the fallback label is just
            // the prefix. For example, the second of three column partitions gets index "2",
            // giving "列区2".
            String partIndex = partitions.size() == 1 ? "" : String.valueOf(i + 1);

            List<IMetricDimMmeber> metricDimMmebers = partition.getMetricDimMmebers();
            // When the source area contains the metric dimension, each partition must list metric
            // members, no matter what its own entries hold.
            if (containsMetricNum && (metricDimMmebers == null || metricDimMmebers.isEmpty())) {
                if (needTip && formView != null) {
                    String partName = getPartName(templatePartPojoList, partKey, isColPartition, partIndex);
                    String msg = ResManager.loadResFormat("请选择[%1]的度量成员。",
                            "DimPanelFillBackHelper_1", "epm-eb-formplugin",
                            partName);
                    formView.showTipNotification(msg);
                }
                return false;
            }

            // The metric entry is skipped here because its members are checked through
            // getMetricDimMmebers above. Every other entry with a dimension needs a non-empty
            // member list.
            for (IRowColDimensionEntry entry : entries) {
                if (entry.getDimension() == null) {
                    continue;
                }
                String dimNum = entry.getDimension().getNumber();
                if (metricNumber.equals(dimNum)) {
                    continue;
                }
                List<IDimensionMember> memList = entry.getMembers();
                if (memList != null && !memList.isEmpty()) {
                    continue;
                }
                if (needTip && formView != null) {
                    String partName = getPartName(templatePartPojoList, partKey, isColPartition, partIndex);
                    String msg = ResManager.loadResFormat("请选择[%1]的[%2]成员。",
                            "DimPanelFillBackHelper_2", "epm-eb-formplugin",
                            partName, getDimName(templateModel.getModelId(), dimNum));
                    formView.showTipNotification(msg);
                }
                return false;
            }
        }
        return true;
    }

    /**
     * Resolves the display name from the model cache and falls back to the raw dimension number
     * when the cache has no such dimension.
     */
    private static String getDimName(long modelId, String dimNum) {
        Dimension dim = getModelCache(modelId).getDimension(dimNum);
        return dim == null ? dimNum : dim.getName();
    }

    /**
     * 获取模型缓存
     */
    private static IModelCacheHelper getModelCache(long modelId) {
        return ModelCacheContext.getOrCreate(modelId);
    }

    /**
     * 将维度属性写入 designModel（行/列维度属性）
     */
    private static void applyDimProperties(IAreaRangeEntry areaRange, IPageCache pageCache) {
        // The cache holds a JSON list of maps. The keys read by this class are dimid, dimnum, id,
        // name, number and dseq.
        String selectedJson = pageCache.get("CacheDimPropertySelected");
        List<Map<String, String>> selectedList = null;
        if (StringUtils.isNotEmpty(selectedJson)) {
            selectedList = (List<Map<String, String>>) SerializationUtils.fromJsonString(selectedJson, List.class);
        }
        // A null or empty selection clears the properties of every row and column dimension
        // instead of leaving the old ones in place.
        if (selectedList == null || selectedList.isEmpty()) {
            clearDimProperties(areaRange.getRowdimensions());
            clearDimProperties(areaRange.getColdimensions());
            return;
        }
        applyDimPropertiesToList(areaRange.getRowdimensions(), selectedList);
        applyDimPropertiesToList(areaRange.getColdimensions(), selectedList);
    }

    /**
     * 清空维度上的所有自定义属性
     */
    private static void clearDimProperties(List<IDimension> dims) {
        if (dims == null) return;
        for (IDimension d : dims) {
            // Only DefaultDimension carries property entries. Other IDimension types are left
            // untouched.
            if (d instanceof DefaultDimension) {
                ((DefaultDimension) d).setPropertyEntries(new ArrayList<>());
            }
        }
    }

    /**
     * 清空各分区维度上的所有自定义属性
     */
    private static void clearPartitionDimProperties(List<RowColPartition> partitions) {
        if (partitions == null) return;
        for (RowColPartition partition : partitions) {
            List<IRowColDimensionEntry> entries = partition.getRowColDimensionEntries();
            if (entries == null) continue;
            for (IRowColDimensionEntry entry : entries) {
                // Each entry's dimension gets its own new empty list. Entries whose dimension is
                // not a DefaultDimension keep their properties.
                if (entry.getDimension() instanceof DefaultDimension) {
                    ((DefaultDimension) entry.getDimension()).setPropertyEntries(new ArrayList<>());
                }
            }
        }
    }

    /**
     * 将缓存中已选的维度属性应用到各分区的维度
     */
    static void applyDimPropertiesToPartitions(List<RowColPartition> partitions,
                                     List<Map<String, String>> selectedList) {
        // Nothing is changed when there are no partitions or no selection.
        if (partitions == null || selectedList == null || selectedList.isEmpty()) {
            return;
        }
        for (RowColPartition partition : partitions) {
            List<IRowColDimensionEntry> entries = partition.getRowColDimensionEntries();
            if (entries == null) continue;
            // Non-null dimensions are gathered for each partition separately so that
            // applyDimPropertiesToList can be reused on them.
            List<IDimension> dimList = new ArrayList<>();
            for (IRowColDimensionEntry entry : entries) {
                if (entry.getDimension() != null) {
                    dimList.add(entry.getDimension());
                }
            }
            applyDimPropertiesToList(dimList, selectedList);
        }
    }

    /**
     * 将缓存中已选的维度属性应用到给定维度列表
     */
    private static void applyDimPropertiesToList(List<IDimension> dims,
                                                  List<Map<String, String>> selectedList) {
        // For each DefaultDimension, a new list replaces the old one. Any earlier property that is
        // missing from the selection is dropped, and a dimension with no match ends up with an
        // empty list.
        if (dims == null) return;
        for (IDimension dim : dims) {
            if (!(dim instanceof DefaultDimension)) continue;
            DefaultDimension defaultDim = (DefaultDimension) dim;
            Long dimId = defaultDim.getId();
            String dimNum = defaultDim.getNumber();
            List<PropertyEntry> selectedProps = new ArrayList<>(16);
            for (Map<String, String> propMap : selectedList) {
                boolean match = false;
                // Matching uses the id when it is non-null and non-zero, and otherwise uses the
                // number. For example, a dimension with id 0 and number "Entity" picks up every
                // map whose dimnum is "Entity".
                if (dimId != null && dimId != 0L) {
                    match = dimId.equals(IDUtils.toLong(propMap.get("dimid")));
                } else if (dimNum != null) {
                    match = dimNum.equals(propMap.get("dimnum"));
                }
                if (match) {
                    PropertyEntry pe = new PropertyEntry(
                            IDUtils.toLong(propMap.get("id")),
                            propMap.get("name"),
                            propMap.get("number"));
                    String dseq = propMap.get("dseq");
                    if (dseq != null && !dseq.isEmpty()) {
                        // dseq is set only when present. A non-numeric value throws
                        // NumberFormatException, which propagates out of fillBack.
                        pe.setDseq(Integer.parseInt(dseq));
                    }
                    selectedProps.add(pe);
                }
            }
            defaultDim.setPropertyEntries(selectedProps);
        }
    }

    /**
     * 根据 designModel 重新构建表头信息
     */
    private static void rebuildHeaders(IAreaRangeEntry areaRange, IPageCache pageCache) {
        // Row and column headers are built independently, each with its own display order read
        // from the page cache.
        List<IHeaderInfo> rowHeaders = buildHeaders(areaRange.getRowdimensions(), pageCache, true);
        List<IHeaderInfo> colHeaders = buildHeaders(areaRange.getColdimensions(), pageCache, false);
        areaRange.setRowHeaders(rowHeaders);
        areaRange.setColHeaders(colHeaders);
    }

    /**
     * 根据维度和属性构建表头列表
     */
    private static List<IHeaderInfo> buildHeaders(List<IDimension> dims, IPageCache pageCache,
                                                   boolean isRow) {
        List<IHeaderInfo> headers = new ArrayList<>();
        if (dims == null) return headers;

        // 从 pageCache 读取显示字段顺序（numbers 列表）
        List<String> dimPropOrder = DimPropOrderCache.getOrder(pageCache, isRow);

        // 收集所有属性
        Map<String, PropertyEntry> propNumMap = new LinkedHashMap<>(16);
        Map<String, String> propDimMap = new HashMap<>(16);
        for (IDimension dim : dims) {
            if (dim instanceof DefaultDimension) {
                List<PropertyEntry> props = ((DefaultDimension) dim).getPropertyEntries();
                if (props != null) {
                    for (PropertyEntry prop : props) {
                        propNumMap.put(prop.getNumber(), prop);
                        propDimMap.put(prop.getNumber(), dim.getNumber());
                    }
                }
            }
        }

        // 使用维度编码集合（不依赖 ID 是否为 null）来判断编码类型
        Set<String> dimNumbers = new HashSet<>(16);
        for (IDimension dim : dims) {
            dimNumbers.add(dim.getNumber());
        }

        // With a non-empty order, headers follow that order first, and anything left out is
        // appended afterwards.
        if (!dimPropOrder.isEmpty()) {
            // 按 dimPropOrder 顺序排列维度和属性
            Set<String> addedDims  = new HashSet<>(16);
            Set<String> addedProps = new HashSet<>(16);

            for (String num : dimPropOrder) {
                // Dimension numbers are checked before property numbers, so a property whose
                // number equals a dimension number is placed as that dimension.
                if (dimNumbers.contains(num)) {
                    IDimension dim = findDim(dims, num);
                    if (dim != null) {
                        headers.add(new HeaderInfo(dim.getId(), dim.getNumber(), dim.getName(),
                                "Dimension", null, null));
                        addedDims.add(num);
                    }
                } else if (propNumMap.containsKey(num)) {
                    PropertyEntry prop = propNumMap.get(num);
                    String parentDimNum = propDimMap.get(num);
                    headers.add(new HeaderInfo(prop.getId(), prop.getNumber(), prop.getName(),
                            "Property", parentDimNum, null));
                    addedProps.add(num);
                }
                // 未知 number 跳过（不抛异常）
            }

            // 追加 dimPropOrder 未覆盖的维度/属性（兜底）
            for (IDimension dim : dims) {
                if (!addedDims.contains(dim.getNumber())) {
                    headers.add(new HeaderInfo(dim.getId(), dim.getNumber(), dim.getName(),
                            "Dimension", null, null));
                    if (dim instanceof DefaultDimension) {
                        List<PropertyEntry> props = ((DefaultDimension) dim).getPropertyEntries();
                        if (props != null) {
                            for (PropertyEntry prop : props) {
                                if (!addedProps.contains(prop.getNumber())) {
                                    headers.add(new HeaderInfo(prop.getId(), prop.getNumber(), prop.getName(),
                                            "Property", dim.getNumber(), null));
                                }
                            }
                        }
                    }
                }
            }
        } else {
            // 无显示顺序：每个维度后紧跟其属性
            for (IDimension dim : dims) {
                headers.add(new HeaderInfo(dim.getId(), dim.getNumber(), dim.getName(),
                        "Dimension", null, null));
                if (dim instanceof DefaultDimension) {
                    List<PropertyEntry> props = ((DefaultDimension) dim).getPropertyEntries();
                    if (props != null) {
                        for (PropertyEntry prop : props) {
                            headers.add(new HeaderInfo(prop.getId(), prop.getNumber(), prop.getName(),
                                    "Property", dim.getNumber(), null));
                        }
                    }
                }
            }
        }

        return headers;
    }

    /**
     * Returns the first dimension whose number equals num, or null when none does.
     */
    private static IDimension findDim(List<IDimension> dims, String num) {
        for (IDimension dim : dims) {
            if (num.equals(dim.getNumber())) return dim;
        }
        return null;
    }

    /**
     * 从 partPojoList 中按 partKey 查询分区名称，找不到则回退到 "行区N/列区N"
     */
    private static String getPartName(List<TemplatePartPojo> partPojoList, String partKey,
                                       boolean isColPartition, String partIndex) {
        // Matches a part by number. A null partKey or a null list goes straight to the fallback
        // label.
        if (partPojoList != null) {
            for (TemplatePartPojo pojo : partPojoList) {
                if (partKey != null && partKey.equals(pojo.getNumber())) {
                    return pojo.getName();
                }
            }
        }
        // The fallback is the localized row or column prefix joined with the index, which is blank
        // for a single partition.
        String prefix = isColPartition
                ? ResManager.loadKDString("列区", "DimPanelDataBuilder_2", "epm-eb-formplugin")
                : ResManager.loadKDString("行区", "DimPanelDataBuilder_1", "epm-eb-formplugin");
        return prefix + partIndex;
    }
}
