/*
 * Rebuilds the trace view's initial data from a chosen member map. For the eb_datatrace_edit_dim
 * command, the map is taken from the raw data. For any other command, it goes back to baseInfo's
 * map and data unit. The map is stored in the current state bean, which is written back to the
 * scope for later handlers such as the child loader. Dimensions, drill dimensions, the value,
 * metric type, value type and indicator name are then rebuilt from that map into an InitDataResp.
 */
package kd.epm.eb.formplugin.datatrace.handler;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.framework.bizevt.AbstractBizEvtHandler;
import kd.epm.eb.common.framework.bizevt.BizEvtContext;
import kd.epm.eb.common.framework.bizevt.dto.BizEvtResp;
import kd.epm.eb.formplugin.datatrace.dto.response.InitDataResp;
import kd.epm.eb.formplugin.datatrace.dto.shared.DimensionItem;
import kd.epm.eb.formplugin.datatrace.dto.shared.DrillDimension;
import kd.epm.eb.formplugin.datatrace.enums.DataTraceEvtCmd;
import kd.epm.eb.formplugin.datatrace.enums.DataTraceValueType;
import kd.epm.eb.formplugin.datatrace.helper.DataTraceCellHelper;
import kd.epm.eb.formplugin.datatrace.helper.DataTraceValueTypeHelper;
import kd.epm.eb.formplugin.datatrace.scope.DataTraceBaseInfo;
import kd.epm.eb.formplugin.datatrace.scope.DataTraceCurrentState;

/**
 * 重置数据 Handler，重置所有维度为初始状态并刷新数据。
 */
public class ResetDataHandler extends AbstractBizEvtHandler<Void, InitDataResp> {

    @Override
    protected BizEvtResp<InitDataResp> doHandle(BizEvtContext ctx, Void req) {
        DataTraceBaseInfo baseInfo = ctx.scope().getBean("datatrace.baseInfo", DataTraceBaseInfo.class);
        DataTraceCurrentState currentState = ctx.scope().getBean("datatrace.currentState", DataTraceCurrentState.class);
        // A missing state gets a new one so the chosen map and unit can still be stored.
        if (currentState == null) {
            currentState = new DataTraceCurrentState();
        }

        // baseInfo must be present with non-null model and dataset ids, because they are unboxed
        // to long here.
        long modelId = baseInfo.getModelId();
        long datasetId = baseInfo.getDatasetId();
        Map<String, Long> viewMap = baseInfo.getViewMap();

        // eb_datatrace_edit_dim：使用传入的 memInfoMap 刷新；
        // 其他动作：回到 baseInfo 的原始 memInfoMap。
        final java.util.LinkedHashMap<String, String> memInfoMap;
        if ("eb_datatrace_edit_dim".equals(ctx.cmd())) {
            Object rawData = ctx.rawData();
            // The raw data is copied into a LinkedHashMap, so any Map type is accepted and its
            // iteration order is kept.
            if (rawData instanceof Map) {
                @SuppressWarnings("unchecked")
                java.util.LinkedHashMap<String, String> modifiedMemInfoMap =
                        new java.util.LinkedHashMap<String, String>((Map<String, String>) rawData);
                memInfoMap = modifiedMemInfoMap;
            } else {
                // When the raw data is not a map, the current members are kept, and baseInfo's map
                // is used if none exist yet.
                memInfoMap = currentState.getMemInfoMap() != null ?
                        currentState.getMemInfoMap() : baseInfo.getMemInfoMap();
            }
        } else {
            // A copy of baseInfo's map is used so later edits to the current state do not change
            // it; a missing base map gives an empty one.
            memInfoMap = baseInfo.getMemInfoMap() != null ?
                    new java.util.LinkedHashMap<String, String>(baseInfo.getMemInfoMap()) : new java.util.LinkedHashMap<String, String>();
        }

        currentState.setMemInfoMap(memInfoMap);
        // eb_datatrace_edit_dim 动作不重置数据单位，保留用户选择的单位再刷新数值；其他动作（如重置数据）回初始单位。
        if (!"eb_datatrace_edit_dim".equals(ctx.cmd())) {
            currentState.setDataUnit(baseInfo.getDataUnit());
        }
        // Writing the bean back lets later handlers read the new members and unit from the scope.
        ctx.scope().putBean("datatrace.currentState", currentState);

        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(Long.valueOf(modelId));
        List<DimensionItem> dimensions = DataTraceCellHelper.buildDimensions(memInfoMap, viewMap, modelCache, datasetId);
        List<DrillDimension> drillDimensions = DataTraceCellHelper.buildDrillDimensions(dimensions);

        // The unit comes from the current state, so an edit-dim refresh keeps the user's unit
        // while a reset uses baseInfo's.
        Object value = DataTraceCellHelper.queryValue(modelId, datasetId, viewMap, memInfoMap, currentState.getDataUnit(), baseInfo.getUnitSetting());
        String metricDataType = DataTraceCellHelper.resolveMetricDataTypeFromMap(modelId, memInfoMap);
        DataTraceValueType valueType = DataTraceValueTypeHelper.resolveValueType(modelId, datasetId, viewMap, memInfoMap, modelCache);
        String indicatorName = DataTraceCellHelper.resolveIndicatorName(memInfoMap, viewMap, modelCache);

        InitDataResp resp = new InitDataResp();
        resp.setIndicatorName(indicatorName);
        resp.setValue(value);
        resp.setMetricDataType(metricDataType);
        resp.setValueType(valueType);
        resp.setDimensions(dimensions);
        resp.setDrillDimensions(drillDimensions);
        // The dataset id and view map go out as strings; the child loader turns the view map back
        // into Long values.
        resp.setDatasetId(String.valueOf(datasetId));
        resp.setViewMap(DataTraceCellHelper.viewMapToString(viewMap));

        // The response is always tagged with the RESET_DATA command, even when
        // eb_datatrace_edit_dim triggered it.
        return BizEvtResp.success(DataTraceEvtCmd.RESET_DATA.cmd(), resp);
    }
}
