package kd.epm.eb.formplugin.template.dimpanel.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.RangeF7PropertyCataEnum;
import kd.epm.eb.formplugin.template.helper.DynamicTemplateDesignerHelper;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.arearangedim.DefaultRowColDimensionEntry;
import kd.epm.eb.spread.template.arearangedim.IAreaRangeEntry;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.DefaultDimMember;
import kd.epm.eb.spread.template.dimension.DefaultDimension;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.pagedim.DefaultPageDimensionEntry;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.partition.DefaultPartitionSetting;
import kd.epm.eb.spread.template.partition.IPartitionSetting;
import kd.epm.eb.spread.template.partition.PartitionInfo;
import kd.epm.eb.spread.template.partition.RowColPartition;
import kd.epm.eb.spread.template.viewpointdim.DefaultViewPointDimensionEntry;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;

/**
 * New template initial dimension layout helper
 *
 * Detect new template and auto-arrange dimension layout based on dataset dimensions
 */
public class NewTemplateInitHelper {

    /** Fixed row area dimensions */
    private static final Set<String> DEFAULT_ROW_DIMS = new HashSet<>(Arrays.asList(
            SysDimensionEnum.Account.getNumber(),
            SysDimensionEnum.Metric.getNumber()
    ));

    /** Fixed col area dimension */
    private static final Set<String> DEFAULT_COL_DIMS = new HashSet<>(
            Collections.singletonList(SysDimensionEnum.BudgetPeriod.getNumber())
    );

    private NewTemplateInitHelper() {
        // utility class
    }

    /**
     * Detect if it's a new template (PartitionSetting is null)
     *
     * @param templateModel template model
     * @return whether it's a new template
     */
    public static boolean isNewTemplate(ITemplateModel templateModel) {
        // A null model counts as not new. Once initDefaultLayout has run, the partition setting is
        // set and this returns false.
        return templateModel != null && templateModel.getPartitionSetting() == null;
    }

    /**
     * Initialize default dimension layout (and build default partition structure)
     *
     * <p>Allocate dimensions to areas based on the dataset dimension list:
     * <ul>
     *   <li>Row dims → Account + Metric</li>
     *   <li>Col dim → BudgetPeriod</li>
     *   <li>Entity → Page dimension</li>
     *   <li>Version + DataType → Page dimension</li>
     *   <li>Other dimensions → ViewPoint dimension with default member, hidden</li>
     * </ul>
     *
     * @param templateModel  template model
     * @param modelCacheHelper model cache helper
     */
    public static void initDefaultLayout(ITemplateModel templateModel,
                                          IModelCacheHelper modelCacheHelper) {
        // With either argument null, the template is left completely unchanged.
        if (templateModel == null || modelCacheHelper == null) {
            return;
        }

        // 1. Get all dimensions from dataset
        Long dataSetId = templateModel.getTemplateBaseInfo() != null
                ? templateModel.getTemplateBaseInfo().getDatasetID() : 0L;
        List<Dimension> dims = modelCacheHelper.getDimensionList(dataSetId);
        // A null list is treated as empty. The layout is still cleared and a partition with no row
        // or col dimensions is written.
        if (dims == null) {
            dims = Collections.emptyList();
        }

        // 2. Clear existing dimension layout data
        IAreaRangeEntry areaRange = templateModel.getAreaRangeEntry();
        // The lists are cleared in place, and then replaced below by new lists through the
        // setters.
        if (areaRange != null) {
            if (areaRange.getRowdimensions() != null) {
                areaRange.getRowdimensions().clear();
            }
            if (areaRange.getColdimensions() != null) {
                areaRange.getColdimensions().clear();
            }
        }
        List<IPageDimensionEntry> pageDims = templateModel.getPagemembentry();
        if (pageDims != null) {
            pageDims.clear();
        }
        List<IViewPointDimensionEntry> vpDims = templateModel.getViewpointmembentry();
        if (vpDims != null) {
            vpDims.clear();
        }
        List<String> hideDimList = new ArrayList<>(16);
        // A new hide list replaces any earlier one. It is filled in the loop for every dimension
        // sent to the viewpoint.
        templateModel.setHideDimStringList(hideDimList);

        // 3. Build temporary dimension lists (used for both row/col area and partition building)
        List<IDimension> rowDimList = new ArrayList<>(16);
        List<IDimension> colDimList = new ArrayList<>(16);

        String entityNum = SysDimensionEnum.Entity.getNumber();
        String metricNum = SysDimensionEnum.Metric.getNumber();
        String versionNum = SysDimensionEnum.Version.getNumber();
        String dataTypeNum = SysDimensionEnum.DataType.getNumber();

        // Dimensions are placed in the order the dataset returns them. For example, the row list
        // holds Account and Metric in dataset order, not a fixed order.
        for (Dimension d : dims) {
            String dimNum = d.getNumber();
            IDimension dim = buildDimension(d);

            if (DEFAULT_ROW_DIMS.contains(dimNum)) {
                // Account / Metric → Row dims
                rowDimList.add(dim);
                // The Metric-in-row flag is only ever set to TRUE here. It is never reset when
                // Metric is missing.
                if (metricNum.equals(dimNum) && areaRange != null) {
                    areaRange.setMetricInRow(Boolean.TRUE);
                }
            } else if (DEFAULT_COL_DIMS.contains(dimNum)) {
                // BudgetPeriod → Col dim
                colDimList.add(dim);
            } else if (entityNum.equals(dimNum)) {
                // Entity → Page dim
                if (pageDims != null) {
                    // When the page list is null, Entity, Version and DataType are dropped and are
                    // not added to the hide list.
                    DefaultPageDimensionEntry pageEntry = new DefaultPageDimensionEntry();
                    pageEntry.setDimension(dim);
                    pageDims.add(pageEntry);
                }
            } else if (versionNum.equals(dimNum) || dataTypeNum.equals(dimNum)) {
                // Version / DataType → Page dimension
                if (pageDims != null) {
                    DefaultPageDimensionEntry pageEntry = new DefaultPageDimensionEntry();
                    pageEntry.setDimension(dim);
                    pageDims.add(pageEntry);
                }
            } else {
                // Other dimensions → ViewPoint dimension + Add to hideDimStringList
                addToViewpointWithDefaultMember(dim, d, modelCacheHelper, vpDims);
                // The dimension is hidden even when vpDims is null and no viewpoint entry was
                // added.
                hideDimList.add(dimNum);
            }
        }

        // 4. Set row/col dims to areaRangeEntry
        if (areaRange != null) {
            areaRange.setRowdimensions(rowDimList);
            areaRange.setColdimensions(colDimList);
        }

        // 5. Build default partition structure (1 position partition + 1 row partition + 1 col partition)
        //    From dimension info (rowDimList/colDimList), not reading from existing partition structure
        IPartitionSetting partSetting = new DefaultPartitionSetting();

        // 5a. Position partition
        PartitionInfo partitionInfo = new PartitionInfo("A1", null);
        partSetting.setPartitionInfo(partitionInfo);

        // 5b. Row partition (group row dims)
        RowColPartition rowPart = new RowColPartition();
        rowPart.setRowColNumber("rowpart1");
        // Metric stays in rowDimList for the area range but is left out of the partition entries.
        rowPart.setRowColDimensionEntries(buildPartEntries(rowDimList, metricNum));
        partSetting.setRowPartition(new ArrayList<>(Collections.singletonList(rowPart)));

        // 5c. Col partition (group col dims)
        RowColPartition colPart = new RowColPartition();
        colPart.setRowColNumber("colpart1");
        colPart.setRowColDimensionEntries(buildPartEntries(colDimList, metricNum));
        partSetting.setColPartition(new ArrayList<>(Collections.singletonList(colPart)));

        // 5d. Write back to templateModel
        templateModel.setPartitionSetting(partSetting);
    }

    /**
     * Copies only id, number, name, seq, member model and short number into a new
     * DefaultDimension. No members are copied.
     */
    private static IDimension buildDimension(Dimension d) {
        DefaultDimension dim = new DefaultDimension();
        dim.setId(d.getId());
        dim.setNumber(d.getNumber());
        dim.setName(d.getName());
        dim.setDSeq(d.getSeq());
        dim.setMemberModel(d.getMemberModel());
        dim.setShortNumber(d.getShortNumber());
        return dim;
    }

    /**
     * Add dimension to ViewPoint list with its default member, if one is found
     */
    private static void addToViewpointWithDefaultMember(IDimension dim, Dimension d,
                                                         IModelCacheHelper modelCacheHelper,
                                                         List<IViewPointDimensionEntry> vpDims) {
        if (vpDims == null) {
            return;
        }
        // Get default member from DynamicTemplateDesignerHelper
        String dimNum = d.getNumber();
        // May be null. The entry is then added without a member.
        String defaultMemberNum = DynamicTemplateDesignerHelper.getInstance().getDefaultDimMember(dim, dimNum);

        DefaultViewPointDimensionEntry vpEntry = new DefaultViewPointDimensionEntry();
        vpEntry.setDimension(dim);

        if (defaultMemberNum != null) {
            Member member = modelCacheHelper.getMember(dimNum, 0L, defaultMemberNum);
            // An entry whose member lookup fails is still added, just without a member.
            if (member != null) {
                DefaultDimMember dimMember = new DefaultDimMember(
                        member.getId(), member.getName(), member.getNumber(),
                        RangeEnum.ONLY.getIndex());
                dimMember.setType(RangeF7PropertyCataEnum.Member.getIndex());
                vpEntry.setMember(dimMember);
            }
        }

        vpDims.add(vpEntry);
    }

    /**
     * Build row/col partition dimension entry list (exclude Metric)
     */
    private static List<IRowColDimensionEntry> buildPartEntries(List<IDimension> dims, String metricNum) {
        // Order follows the input list, minus Metric.
        List<IRowColDimensionEntry> entries = new ArrayList<>(16);
        for (IDimension dim : dims) {
            if (metricNum.equals(dim.getNumber())) {
                continue;
            }
            DefaultRowColDimensionEntry entry = new DefaultRowColDimensionEntry();
            entry.setDimension(dim);
            entries.add(entry);
        }
        return entries;
    }
}
