/*
 * Reads the quote records that link a report process to the task or report scheme that released
 * it. One query fetches the quotes of many processes and groups them by process type. Another
 * returns only the newest quote of a single process, ordered by assignment time.
 */
package kd.epm.eb.common.reportprocess.service.impl;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.reportprocess.entity.dto.ReportProcessQuote;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 报表流程的引用（eb_reportprocessquote）：报表由哪个任务或报表方案下达
 */
public class ReportProcessQuoteService {
    private static final ReportProcessQuoteService instance = new ReportProcessQuoteService();

    public static ReportProcessQuoteService getInstance() {
        return instance;
    }

    /**
     * 按流程类型分组的引用
     *
     * @param onlyValid 只取未作废的引用
     */
    /** 未作废的引用 */
    public Map<ProcessTypeEnum, Set<ReportProcessQuote>> getReportProcessQuote(Collection<Long> reportProcessIds, Long modelId) {
        return getReportProcessQuote(reportProcessIds, modelId, true);
    }

    /**
     * onlyValid adds the enable = true condition; false returns enabled and disabled quotes alike.
     */
    public Map<ProcessTypeEnum, Set<ReportProcessQuote>> getReportProcessQuote(Collection<Long> reportProcessIds, Long modelId, boolean onlyValid) {
        QFilter filter = new QFilter("model", "=", modelId).and("reportprocess", "in", reportProcessIds);
        if (onlyValid) {
            filter.and("enable", "=", true);
        }
        // One query covers every requested process, and the grouping is done in memory.
        DynamicObjectCollection rows = QueryServiceHelper.query("eb_reportprocessquote", "reportprocess, processtype, sourceid, sourceid2, reportortask, assigntime", filter.toArray());
        Map<ProcessTypeEnum, Set<ReportProcessQuote>> result = new HashMap<>(4);
        for (DynamicObject row : rows) {
            ReportProcessQuote quote = new ReportProcessQuote();
            quote.setReportProcessId(row.getLong("reportprocess"));
            quote.setProcessTypeEnum(ProcessTypeEnum.getEnumByNumber(row.getString("processtype")));
            quote.setSourceId2(row.getLong("sourceid2"));
            quote.setSourceId(row.getLong("sourceid"));
            quote.setReportOrTaskIdLong(row.getLong("reportortask"));
            quote.setAssignTime(row.getDate("assigntime"));
            // Groups by the type resolved from the processtype code. Each group is a LinkedHashSet
            // in query order, and because ReportProcessQuote has no equals, every row is kept.
            result.computeIfAbsent(quote.getProcessTypeEnum(), k -> new LinkedHashSet<>(16)).add(quote);
        }
        return result;
    }

    /**
     * 报表流程最近一次的引用：流程类型与来源 id；没有引用时为 null
     */
    public Pair<ProcessTypeEnum, Long> getReportProcessTypeAndProcessId(Long reportProcessId, Long modelId) {
        // Sorted by assigntime descending, so row 0 is the newest quote: of two quotes assigned on
        // different days, the later one wins, while rows sharing a time have no fixed order.
        DynamicObjectCollection rows = QueryServiceHelper.query("eb_reportprocessquote", "processtype, sourceid2, assigntime",
                new QFilter("model", "=", modelId).and("reportprocess", "=", reportProcessId).toArray(), "assigntime desc");
        if (rows.isEmpty()) {
            return null;
        }
        DynamicObject row = rows.get(0);
        // Returns sourceid2 as the source id; sourceid is not read here.
        return Pair.of(ProcessTypeEnum.getEnumByNumber(row.getString("processtype")), row.getLong("sourceid2"));
    }
}
