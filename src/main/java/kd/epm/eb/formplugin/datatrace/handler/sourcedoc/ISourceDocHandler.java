package kd.epm.eb.formplugin.datatrace.handler.sourcedoc;

import java.util.List;
import java.util.Map;

import kd.epm.eb.formplugin.datatrace.dto.shared.SourceDocItem;
import kd.epm.eb.formplugin.datatrace.scope.DataTraceBaseInfo;

/**
 * 溯源单据处理器接口.
 * <p>
 * 用于在数据溯源页面的单据 Tab 中，根据当前选中的审计事件类型（op），
 * 查询对应的单据数据并返回 {@link SourceDocItem} 列表。
 * <p>
 * 每种审计事件类型（调整、预算控制、数据采集等）由独立的 Handler 实现，
 * 通过 {@link SourceDocHandlerRegistry} 统一注册和调度。
 */
public interface ISourceDocHandler {

    /**
     * 查询溯源单据
     *
     * @param baseInfo     模型基础信息（含 modelId、viewMap 等）
     * @param dataSetId    查询的数据集 ID
     * @param memInfoMap   维度成员信息映射（dimNumber → memberNumber）
     *                     key：维度 number
     *                     value：成员编码
     * @return 溯源单据列表（已转换为 SourceDocItem）
     */
    List<SourceDocItem> querySourceDocs(DataTraceBaseInfo baseInfo, long dataSetId,
                                         Map<String, String> memInfoMap);
}
