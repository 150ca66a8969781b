/*
 * Prepares the template model when the dimension panel is loaded, with doExecute running its steps
 * in a fixed order. It checks the dimensions, lays out a new template, fills missing partition
 * numbers, repairs dimensions from the model cache and adds a missing metric dimension. It then
 * syncs the partition keys with the database and the page cache, records the header order, and
 * returns the rebuilt panel data. Steps that change the model set one of three instance flags,
 * which this class only ever sets to true, and needCacheAfterExecute returns true when any of them
 * is set. Partition numbers are filled before the keys are synced, so the sync works from the
 * numbers now stored on each partition.
 */
package kd.epm.eb.formplugin.template.dimpanel.handler;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.template.TemplateAreaEnum;
import kd.epm.eb.common.template.pojo.TemplatePartPojo;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.template.dimpanel.event.AbstractDimPanelEvt;
import kd.epm.eb.formplugin.template.dimpanel.helper.DimPanelDataBuilder;
import kd.epm.eb.formplugin.template.dimpanel.helper.DimPanelReq;
import kd.epm.eb.formplugin.template.dimpanel.helper.DimPanelResp;
import kd.epm.eb.formplugin.template.dimpanel.helper.DimPropOrderCache;
import kd.epm.eb.formplugin.template.dimpanel.helper.NewTemplateInitHelper;
import kd.epm.eb.formplugin.utils.TemplateHelper;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.arearangedim.IAreaRangeEntry;
import kd.epm.eb.spread.template.dimension.DefaultDimension;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.partition.IPartitionSetting;
import kd.epm.eb.spread.template.partition.RowColPartition;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 页面初始化
 * <p>
 * 1、新模板初始化默认布局.
 * 2、补全分区编码、修复维度信息及指标维度.
 * 3、缓存分区 TAB key 并与数据库同步，初始化维度顺序缓存.
 */
public class InitEvt extends AbstractDimPanelEvt {

    // 标记是否为新模板（用于 needCacheAfterExecute 判断）
    private boolean wasNewTemplate = false;

    // 标记是否补全了分区编码（用于 needCacheAfterExecute 判断）
    private boolean filledRowColNumber = false;

    // 标记是否修复了维度信息（用于 needCacheAfterExecute 判断）
    private boolean repairedDimensions = false;

    public InitEvt(String cmd, IFormView formView, IFormPlugin parentPlugin) {
        super(cmd, formView, parentPlugin);
    }

    // 模板初始化场景 / 维度修复场景 / 分区number补全场景需要回写模板
    @Override
    protected boolean needCacheAfterExecute() {
        return wasNewTemplate || filledRowColNumber || repairedDimensions;
    }

    @Override
    public DimPanelResp doExecute(DimPanelReq param) {
        ITemplateModel templateModel = getTemplateModel();

        AbstractReportPlugin.checkDimensionisAll(templateModel);

        // 1、新模板初始化默认布局
        if (NewTemplateInitHelper.isNewTemplate(templateModel)) {
            wasNewTemplate = true;
            // The flag above makes a new template's default layout count as a change. The steps
            // that follow run for new and existing templates alike.
            NewTemplateInitHelper.initDefaultLayout(templateModel, getPlugin().getModelCacheHelper());
        }

        // 1.5、补全分区编码：rowColNumber 为空的分区统一补默认编码并标记需回写
        fillRowColNumber(templateModel);

        // 2、判断模板维度是否存在，不存在进行处理
        repairDimensionsFromCache(templateModel, getPlugin().getModelCacheHelper());

        // 3、指标所在轴的维度中缺少指标维度、而分区中配置了指标成员时，补上指标维度
        repairMetricInAreaRange(templateModel);

        // 4、缓存分区 TAB key（rowpart1, colpart1 等）并与数据库同步
        cachePartTabKeys(templateModel, getPageCache());

        // 5、记录行列维度/成员的初始顺序
        initDimPropOrderCache(templateModel, getPageCache());

        // 返回新数据 - 返回新数据时表示需要刷新DimPanel
        return DimPanelDataBuilder.buildPanelData(templateModel, getPageCache(), getPlugin().getModelCacheHelper());
    }

    /**
     * 初始化 DimPropOrderCache，记录 AreaRangeEntry 行列表头的加载顺序。
     */
    private void initDimPropOrderCache(ITemplateModel templateModel, IPageCache pageCache) {
        IAreaRangeEntry areaRange = templateModel.getAreaRangeEntry();
        if (areaRange == null) {
            return;
        }
        // true records the row headers and false the column headers. A template with no area range
        // records nothing.
        DimPropOrderCache.initFromHeaders(pageCache, true, areaRange.getRowHeaders());
        DimPropOrderCache.initFromHeaders(pageCache, false, areaRange.getColHeaders());
    }

    /**
     * 缓存模板的分区 TAB key（rowpart1, rowpart2 / colpart1, colpart2 ...），
     * 并与数据库中的分区记录同步。
     */
    private void cachePartTabKeys(ITemplateModel templateModel, IPageCache pageCache) {
        IPartitionSetting partSetting = templateModel.getPartitionSetting();
        // Without a partition setting, neither the database nor the page cache is touched.
        if (partSetting == null) {
            return;
        }
        // Example: row partitions numbered "A" and empty give [A, rowpart2].
        List<String> rowKeys = resolvePartKeys("rowpart", partSetting.getRowPartition());
        List<String> colKeys = resolvePartKeys("colpart", partSetting.getColPartition());

        // The database is synced before the keys are cached, so a failing sync leaves the cached
        // tab keys as they were.
        syncPartKeysWithDb(templateModel, rowKeys, TemplateAreaEnum.ROW.getNumber());
        syncPartKeysWithDb(templateModel, colKeys, TemplateAreaEnum.COL.getNumber());

        // Each axis's key list goes to the inherited cachePartTabKeys, with true for rows and
        // false for columns.
        cachePartTabKeys(pageCache, true, rowKeys);
        cachePartTabKeys(pageCache, false, colKeys);
    }

    /**
     * 同步模板缓存中的分区 key 与数据库记录：
     * - 缓存有而数据库没有的分区，补充到数据库
     * - 数据库有而缓存没有的分区，从数据库删除
     */
    private void syncPartKeysWithDb(ITemplateModel templateModel, List<String> templateKeys, String areaType) {
        long modelId = templateModel.getModelId();
        long templateId = templateModel.getTemplateBaseInfo().getId();

        // Each call covers one area type, so row and column records are compared separately.
        List<TemplatePartPojo> dbParts = TemplateHelper.queryTemplatePartByTemplateId(modelId, templateId, areaType);
        Set<String> dbNumbers = dbParts.stream()
                .map(TemplatePartPojo::getNumber)
                .collect(Collectors.toCollection(HashSet::new));

        Set<String> templateNumbers = new HashSet<>(templateKeys);

        // 数据库有而缓存没有的 → 删除
        Set<String> toDelete = new HashSet<>(dbNumbers);
        // Example: database {rowpart1, rowpart3} and template [rowpart1, rowpart2] delete rowpart3
        // and add rowpart2. An empty template list, as from a null partition list, deletes every
        // record of that area.
        toDelete.removeAll(templateNumbers);
        if (!toDelete.isEmpty()) {
            TemplateHelper.deleteTemplatePartByNumbers(modelId, templateId, toDelete);
        }

        // 缓存有而数据库没有的 → 补充
        List<String> toAdd = new ArrayList<>(16);
        // toAdd keeps the template's order, and keys already in the database are not written
        // again.
        for (String key : templateKeys) {
            if (!dbNumbers.contains(key)) {
                toAdd.add(key);
            }
        }
        if (!toAdd.isEmpty()) {
            TemplateHelper.addTemplateParts(modelId, templateId, areaType, toAdd);
        }
    }

    /** 从 partition 列表解析出每个分区的 TAB key */
    private List<String> resolvePartKeys(String prefix, List<RowColPartition> partitions) {
        List<String> keys = new ArrayList<>(16);
        if (partitions == null) {
            return keys;
        }
        for (int i = 0; i < partitions.size(); i++) {
            String number = partitions.get(i).getRowColNumber();
            // An empty number falls back to the prefix plus the 1-based position, the same name
            // fillEmptyRowColNumber would give.
            keys.add(StringUtils.isNotEmpty(number) ? number : prefix + (i + 1));
        }
        return keys;
    }

    /**
     * 补全行/列分区的 rowColNumber 编码。
     * 为空的分区统一补默认编码：rowpart1、rowpart2 / colpart1、colpart2……
     * 并置 needCacheAfterExecute，确保补全后的模板被回写。
     */
    private void fillRowColNumber(ITemplateModel templateModel) {
        if (templateModel == null || templateModel.getPartitionSetting() == null) {
            return;
        }
        IPartitionSetting partSetting = templateModel.getPartitionSetting();
        fillEmptyRowColNumber("rowpart", partSetting.getRowPartition());
        fillEmptyRowColNumber("colpart", partSetting.getColPartition());
    }

    /**
     * Names each partition with an empty number by its 1-based position, so an empty third
     * partition becomes rowpart3 whatever the others are called. Each such naming sets
     * filledRowColNumber.
     */
    private void fillEmptyRowColNumber(String prefix, List<RowColPartition> partitions) {
        if (CollectionUtils.isEmpty(partitions)) {
            return;
        }
        for (int i = 0; i < partitions.size(); i++) {
            RowColPartition partition = partitions.get(i);
            if (StringUtils.isEmpty(partition.getRowColNumber())) {
                partition.setRowColNumber(prefix + (i + 1));
                filledRowColNumber = true;
            }
        }
    }

    /**
     * 使用模型缓存修复维度信息
     * 页维度、视点维度、行列维度缺少id时补全
     */
    private void repairDimensionsFromCache(ITemplateModel templateModel, IModelCacheHelper modelCache) {
        // If either argument is missing, the repair is skipped and repairedDimensions is left
        // unchanged.
        if (templateModel == null || modelCache == null) {
            return;
        }
        // 页维度
        List<IPageDimensionEntry> pageDims = templateModel.getPagemembentry();
        if (pageDims != null) {
            for (IPageDimensionEntry e : pageDims) {
                repairOneDimension(e.getDimension(), modelCache);
            }
        }
        // 视点维度
        List<IViewPointDimensionEntry> vpDims = templateModel.getViewpointmembentry();
        if (vpDims != null) {
            for (IViewPointDimensionEntry e : vpDims) {
                repairOneDimension(e.getDimension(), modelCache);
            }
        }
        // 区域维度（行维度、列维度）
        IAreaRangeEntry areaRange = templateModel.getAreaRangeEntry();
        if (areaRange != null) {
            repairDimList(areaRange.getRowdimensions(), modelCache);
            repairDimList(areaRange.getColdimensions(), modelCache);
        }
    }

    /**
     * Null entries are passed on and ignored by repairOneDimension.
     */
    private void repairDimList(List<IDimension> dims, IModelCacheHelper modelCache) {
        if (dims == null) {
            return;
        }
        for (IDimension dim : dims) {
            repairOneDimension(dim, modelCache);
        }
    }

    /**
     * 补全单个维度的 id/name/DSeq 等信息
     * 当 dimension 有 number 但无 id 时生效
     */
    private void repairOneDimension(IDimension dim, IModelCacheHelper modelCache) {
        // Only a dimension with a number and no id is repaired. One that already has an id is left
        // as is, even if its other fields are empty.
        if (dim == null || dim.getId() != null || dim.getNumber() == null) {
            return;
        }
        // A number unknown to the cache leaves the dimension unrepaired and the flag unset.
        Dimension cacheDim = modelCache.getDimension(dim.getNumber());
        if (cacheDim == null) {
            return;
        }
        // id, name and sequence are overwritten from the cache, while shortNumber and memberModel
        // are filled only when null.
        dim.setId(cacheDim.getId());
        dim.setName(cacheDim.getName());
        dim.setDSeq(cacheDim.getSeq());
        // shortNumber 为空时一并补全
        if (dim.getShortNumber() == null) {
            dim.setShortNumber(cacheDim.getShortNumber());
        }
        // memberModel 同理
        if (dim.getMemberModel() == null) {
            dim.setMemberModel(cacheDim.getMemberModel());
        }
        repairedDimensions = true;
    }

    /**
     * 按 areaRangeEntry.isMetricInRow 确定指标所在轴；
     * 若该轴的维度中没有指标维度，而该轴的分区中配置了指标成员，则把指标维度补到该轴的维度中。
     */
    private void repairMetricInAreaRange(ITemplateModel templateModel) {
        if (templateModel == null) {
            return;
        }
        IAreaRangeEntry areaRange = templateModel.getAreaRangeEntry();
        IPartitionSetting partSetting = templateModel.getPartitionSetting();
        // A null isMetricInRow means the metric axis is unknown, so no dimension is added.
        if (areaRange == null || partSetting == null || areaRange.isMetricInRow() == null) {
            return;
        }
        String metricNum = SysDimensionEnum.Metric.getNumber();
        // The same flag picks both the dimension list and the partition list, so both checks below
        // look at one axis.
        boolean metricInRow = Boolean.TRUE.equals(areaRange.isMetricInRow());

        // 指标维度应在哪条轴
        List<IDimension> dims = metricInRow ? areaRange.getRowdimensions() : areaRange.getColdimensions();
        // 指标分区应在哪条轴
        List<RowColPartition> partitions = metricInRow ? partSetting.getRowPartition() : partSetting.getColPartition();

        // 该轴维度中已有指标维度，无需处理
        if (dims != null) {
            for (IDimension d : dims) {
                if (metricNum.equals(d.getNumber())) {
                    return;
                }
            }
        }
        // 该轴分区中没有指标成员，无需处理
        if (!hasMetricInPartitions(partitions)) {
            return;
        }
        // 补齐 dims 中的 metricDimension, 并且补全关键值
        DefaultDimension metricDim = new DefaultDimension();
        // The new dimension always carries the metric number. The cache values are added only when
        // the helper and the cached dimension both exist; otherwise the number is all it has.
        metricDim.setNumber(metricNum);
        // 从缓存补全 id / name / shortNumber / memberModel 等关键值
        IModelCacheHelper cacheHelper = getPlugin().getModelCacheHelper();
        if (cacheHelper != null) {
            Dimension cacheDim = cacheHelper.getDimension(metricNum);
            if (cacheDim != null) {
                metricDim.setId(cacheDim.getId());
                metricDim.setName(cacheDim.getName());
                metricDim.setDSeq(cacheDim.getSeq());
                metricDim.setShortNumber(cacheDim.getShortNumber());
                metricDim.setMemberModel(cacheDim.getMemberModel());
            }
        }
        // The dimension goes to the same axis whose partitions held metric members.
        if (metricInRow) {
            areaRange.addRowdimension(metricDim);
        } else {
            areaRange.addColdimension(metricDim);
        }
        // Setting the flag makes needCacheAfterExecute account for the added dimension.
        repairedDimensions = true;
    }

    /** 检查分区列表中是否存在指标分区（metricDimMmebers 非空） */
    private boolean hasMetricInPartitions(List<RowColPartition> partitions) {
        if (partitions == null) {
            return false;
        }
        for (RowColPartition p : partitions) {
            // One partition with a non-empty metric member list is enough to return true.
            if (p.getMetricDimMmebers() != null && !p.getMetricDimMmebers().isEmpty()) {
                return true;
            }
        }
        return false;
    }

}
