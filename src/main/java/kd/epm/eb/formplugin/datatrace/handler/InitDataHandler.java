/*
 * Builds the initial view of a traced cell from the base info stored in the event scope. It seeds
 * a DataTraceCurrentState with a copy of the member map and the data unit, stores that state under
 * "datatrace.currentState", then derives dimension items, drill dimensions, cell value, metric
 * data type, value type and indicator name through the helper classes. Dataset id and view map are
 * returned in string form.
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
import kd.epm.eb.formplugin.datatrace.enums.DataTraceValueType;
import kd.epm.eb.formplugin.datatrace.helper.DataTraceCellHelper;
import kd.epm.eb.formplugin.datatrace.helper.DataTraceValueTypeHelper;
import kd.epm.eb.formplugin.datatrace.scope.DataTraceBaseInfo;
import kd.epm.eb.formplugin.datatrace.scope.DataTraceCurrentState;

/**
 * 功能描述：数据钻透服务，获取初始维度组合信息
 */
public class InitDataHandler extends AbstractBizEvtHandler<Void, InitDataResp> {

    @Override
    protected BizEvtResp<InitDataResp> doHandle(BizEvtContext ctx, Void req) {
        // 从 scope 读取基础信息
        DataTraceBaseInfo baseInfo = ctx.scope().getBean(
                "datatrace.baseInfo", DataTraceBaseInfo.class);

        // 提取基础字段
        long modelId = baseInfo.getModelId();
        long datasetId = baseInfo.getDatasetId();
        Map<String, String> memInfoMap = baseInfo.getMemInfoMap();
        Map<String, Long> viewMap = baseInfo.getViewMap();

        // 初始化 currentState 并写回 scope
        DataTraceCurrentState currentState = new DataTraceCurrentState();
        // Copying the map keeps changes to the current state from touching baseInfo's map and
        // preserves insertion order; a null map becomes an empty map.
        currentState.setMemInfoMap(memInfoMap != null ? new LinkedHashMap<>(memInfoMap) : new LinkedHashMap<>());
        currentState.setDataUnit(baseInfo.getDataUnit());
        // Stored under its own key, separate from baseInfo. The value query below reads the data
        // unit from this state object, which holds the same unit as baseInfo at this point.
        ctx.scope().putBean("datatrace.currentState", currentState);

        // 获取模型缓存
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);

        // 构建维度信息
        List<DimensionItem> dimensions = DataTraceCellHelper.buildDimensions(
                memInfoMap, viewMap, modelCache, datasetId);

        // 构建钻透维度
        List<DrillDimension> drillDimensions = DataTraceCellHelper.buildDrillDimensions(dimensions);

        // 查询数值、数据类型
        Object value = DataTraceCellHelper.queryValue(modelId, datasetId, viewMap, memInfoMap,
                currentState.getDataUnit(), baseInfo.getUnitSetting());
        String metricDataType = DataTraceCellHelper.resolveMetricDataTypeFromMap(modelId, memInfoMap);
        DataTraceValueType valueType = DataTraceValueTypeHelper.resolveValueType(modelId, datasetId, viewMap, memInfoMap, modelCache);

        // 获取指标名称
        String indicatorName = DataTraceCellHelper.resolveIndicatorName(memInfoMap, viewMap, modelCache);

        // 构建InitDataResp
        InitDataResp resp = new InitDataResp();
        resp.setIndicatorName(indicatorName);
        resp.setValue(value);
        resp.setMetricDataType(metricDataType);
        resp.setValueType(valueType);
        resp.setDimensions(dimensions);
        resp.setDrillDimensions(drillDimensions);
        resp.setDatasetId(String.valueOf(datasetId));
        // Ids go out as strings: the dataset id through String.valueOf and the view map through
        // the helper.
        resp.setViewMap(DataTraceCellHelper.viewMapToString(viewMap));

        return BizEvtResp.success(ctx.cmd(), resp);
    }
}
