/*
 * Serves budget-control events by handing the model info, dataset id and member map unchanged to
 * DataTraceControlHelper and returning its list as it comes.
 */
package kd.epm.eb.formplugin.datatrace.handler.sourcedoc;

import java.util.List;
import java.util.Map;

import kd.epm.eb.formplugin.datatrace.dto.shared.SourceDocItem;
import kd.epm.eb.formplugin.datatrace.helper.DataTraceControlHelper;
import kd.epm.eb.formplugin.datatrace.scope.DataTraceBaseInfo;

/**
 * 预算控制 SourceDocHandler.
 * <p>
 * 负责控制记录的查询与返回对象，查询逻辑委托给 {@link DataTraceControlHelper}。
 */
public class BudgetControlDocHandler implements ISourceDocHandler {

    @Override
    public List<SourceDocItem> querySourceDocs(DataTraceBaseInfo baseInfo, long datasetId,
                                               Map<String, String> memInfoMap) {
        return DataTraceControlHelper.queryControlRecords(baseInfo, datasetId, memInfoMap);
    }
}
