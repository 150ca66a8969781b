/*
 * Opens the member-setting dialog so the user can configure read-only members for the row or
 * column partitions, then stores what the dialog returns. doExecute gathers every non-empty
 * partition of one direction into a nested map (part key to dimension number to member
 * conditions), serializes it, and passes it to the dialog with the first part key as the starting
 * tab. The dialog's result is not handled in doExecute. It arrives later through a close callback
 * tagged with CALLBACK_KEY on the parent plugin. handleReadOnlyCallback writes the returned string
 * into the page cache and refreshes the dimension panel.
 */
package kd.epm.eb.formplugin.template.dimpanel.handler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.RangeF7PropertyCataEnum;
import kd.epm.eb.common.f7.MemberCondition;
import kd.epm.eb.common.helper.template.TemplateProcessHelper;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.template.dimpanel.event.AbstractDimPanelEvt;
import kd.epm.eb.formplugin.template.dimpanel.helper.DimPanelReq;
import kd.epm.eb.formplugin.template.dimpanel.helper.DimPanelResp;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.metric.IMetricDimMmeber;
import kd.epm.eb.spread.template.partition.IPartitionSetting;
import kd.epm.eb.spread.template.partition.RowColPartition;

/**
 * 只读维度配置
 * 入参：dimension
 */
public class ReadOnlySettingEvt extends AbstractDimPanelEvt {

    /**
     * Tag on the close callback that links the member-setting dialog's return to this event's
     * read-only handling.
     */
    public static final String CALLBACK_KEY = "DIM_PANEL_READONLY_CALLBACK";

    public ReadOnlySettingEvt(String cmd, IFormView formView, IFormPlugin parentPlugin) {
        super(cmd, formView, parentPlugin);
    }

    /**
     * Opts out of caching the template model after execution, because opening the dialog leaves
     * the model unchanged.
     */
    @Override
    protected boolean needCacheAfterExecute() { return false; }

    @Override
    public DimPanelResp doExecute(DimPanelReq param) {
        String dimension = param.getDimension();
        // Only the exact value "col" selects the column direction; null or any other value is
        // treated as row.
        boolean isRow = !"col".equals(dimension);

        Map<String, Object> params = new HashMap<>(4);
        params.put("isRow", isRow);

        Map<String, Map<String, List<MemberCondition>>> partDimMemMap = buildPartDimMemMap(isRow);
        // The nested map is sent as one Base64 string, so the dialog must deserialize it with the
        // same serialization utility.
        params.put("partDimMemMap", SerializationUtils.serializeToBase64(partDimMemMap));

        String currentTab = getFirstPartKey(isRow);
        params.put("currentTab", currentTab);

        CloseCallBack closeCallBack = new CloseCallBack(parentPlugin, CALLBACK_KEY);
        TemplateProcessHelper.openMemberSetting(formView, closeCallBack, isRow, params);
        return null; // 结果在回调中处理
    }

    /**
     * 构建partDimMemMap
     * Map[partKey, Map[dimNum, List[MemberCondition]]]
     *
     * @param isRow 是否行方向
     * @return partDimMemMap
     */
    private Map<String, Map<String, List<MemberCondition>>> buildPartDimMemMap(boolean isRow) {
        // LinkedHashMap keeps part keys in partition order; an empty map is returned when there is
        // no partition setting or no partitions in this direction.
        Map<String, Map<String, List<MemberCondition>>> result = new LinkedHashMap<>();
        ITemplateModel templateModel = getTemplateModel();
        IPartitionSetting partSetting = templateModel.getPartitionSetting();
        if (partSetting == null) {
            return result;
        }
        List<RowColPartition> partitions = isRow ? partSetting.getRowPartition() : partSetting.getColPartition();
        if (partitions == null || partitions.isEmpty()) {
            return result;
        }

        // 从多页签控件Keys获取分区标识
        List<String> partKeys = getPartTabKeys(getPageCache(), isRow);
        // 获取维度视图映射
        Map<String, Long> dimensionViews = templateModel.getDimemsionViews();

        for (int i = 0; i < partitions.size(); i++) {
            RowColPartition partition = partitions.get(i);
            // 优先使用多页签控件Key作为分区标识，否则根据方向和序号构建
            String partKey = i < partKeys.size() ? partKeys.get(i) : (isRow ? "rowpart" : "colpart") + (i + 1);
            // 分区唯一标识，用于获取视图ID
            String partitionSuffix = (isRow ? "r" : "c") + i;

            List<IRowColDimensionEntry> entries = partition.getRowColDimensionEntries();
            if (entries == null) {
                // A partition with no row/col entries still sends its metric members.
                entries = new ArrayList<>();
            }

            Map<String, List<MemberCondition>> dimMemMap = new LinkedHashMap<>(16);
            // 转换维度条目为Map[dimNum, List[MemberCondition]]
            for (IRowColDimensionEntry entry : entries) {
                // Entries without a dimension or without members add nothing to the map.
                if (entry.getDimension() == null) {
                    continue;
                }
                String dimNum = entry.getDimension().getNumber();
                List<IDimensionMember> members = entry.getMembers();
                if (members == null || members.isEmpty()) {
                    continue;
                }

                // 获取该维度在此分区的视图ID
                Long viewId = DimensionViewServiceHelper.getViewId(dimensionViews, dimNum, partitionSuffix);
                // A missing view mapping is sent as view id 0.
                long viewIdLong = viewId != null ? viewId.longValue() : 0L;

                List<MemberCondition> conditions = new ArrayList<>(members.size());
                for (IDimensionMember member : members) {
                    MemberCondition condition = new MemberCondition(
                            member.getNumber(),
                            member.getName(),
                            String.valueOf(member.getScope()),
                            member.getLongNumber()
                    );
                    condition.setViewIdLong(viewIdLong);
                    // 属性成员需要设置属性标识和成员ID
                    if (RangeF7PropertyCataEnum.Property.getIndex().equals(member.getType())) {
                        condition.setProp(true);
                        condition.setId(member.getId());
                    }
                    conditions.add(condition);
                }
                // If two entries share a dimension number, the later entry's conditions replace
                // the earlier ones.
                dimMemMap.put(dimNum, conditions);
            }

            // 处理度量维
            List<IMetricDimMmeber> metricMembers = partition.getMetricDimMmebers();
            if (metricMembers != null && !metricMembers.isEmpty()) {
                // Metric members are stored under the metric dimension's number, after the row/col
                // entries. A row/col entry with that same number would therefore be overwritten.
                String metricNum = SysDimensionEnum.Metric.getNumber();
                Long viewId = DimensionViewServiceHelper.getViewId(dimensionViews, metricNum, partitionSuffix);
                long viewIdLong = viewId != null ? viewId.longValue() : 0L;

                List<MemberCondition> metricConditions = new ArrayList<>(metricMembers.size());
                for (IMetricDimMmeber metricMember : metricMembers) {
                    MemberCondition condition = new MemberCondition(
                            metricMember.getNumber(),
                            metricMember.getName(),
                            String.valueOf(metricMember.getScope()),
                            metricMember.getLongNumber()
                    );
                    condition.setViewIdLong(viewIdLong);
                    metricConditions.add(condition);
                }
                dimMemMap.put(metricNum, metricConditions);
            }

            // Partitions that produced no conditions are left out, so the result's keys can skip
            // partition positions.
            if (!dimMemMap.isEmpty()) {
                result.put(partKey, dimMemMap);
            }
        }
        return result;
    }

    /**
     * 获取第一个分区的Key
     *
     * @param isRow 是否行方向
     * @return 第一个分区Key
     */
    private String getFirstPartKey(boolean isRow) {
        List<String> keys = getPartTabKeys(getPageCache(), isRow);
        // The fallback matches the generated key for the first partition in buildPartDimMemMap
        // ("rowpart1"/"colpart1"), so the starting tab names the same partition.
        return keys.isEmpty() ? (isRow ? "rowpart1" : "colpart1") : keys.get(0);
    }

    /**
     * 处理只读设置回调
     * 成员管理面板关闭后的回调方法
     *
     * @param event 回调事件
     */
    public void handleReadOnlyCallback(ClosedCallBackEvent event) {
        // A dialog closed without data leaves the cache and the panel untouched; a non-String or
        // empty return is ignored as well.
        if (event.getReturnData() == null) {
            return;
        }

        // 处理返回数据
        if (event.getReturnData() instanceof String && StringUtils.isNotEmpty((String) event.getReturnData())) {
            String returnData = (String) event.getReturnData();
            // 保存成员管理面板返回的只读配置数据到PageCache
            getPageCache().put("readonly_member_map", returnData);
            // Both cache keys receive the same returned string.
            getPageCache().put("member_setting_map", returnData);
            // 刷新维度面板
            getDimPanelEventHandler().refreshDimPanel();
        }
    }
}
