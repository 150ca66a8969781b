package kd.epm.eb.business.reportscheme.service;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;

/**
 * 报表方案中模板的排序（eb_schemetemplatesort：方案、模板、序号）
 */
public class ReportSchemeTemplateSortService {
    private static final ReportSchemeTemplateSortService instance = new ReportSchemeTemplateSortService();

    public static ReportSchemeTemplateSortService getInstance() {
        return instance;
    }

    /**
     * 方案中按序号排好的模板 id，只含给定的模板
     */
    public List<Long> getTemplateIdsBySort(Long schemeId, Set<Long> templateIds) {
        List<Long> ids = new ArrayList<>(16);
        for (DynamicObject row : QueryServiceHelper.query("eb_schemetemplatesort", "template, seq",
                new QFilter("scheme", "=", schemeId).and("template", "in", templateIds).toArray(), "seq")) {
            ids.add(row.getLong("template"));
        }
        return ids;
    }

    /**
     * 按方案中的模板顺序排列报表；不在排序中的模板排在后面，保持原顺序
     */
    public void sortTemplateForExport(List<ReportProcess> reportProcesses, Set<Long> templateIds, Long schemeId) {
        List<Long> sorted = getTemplateIdsBySort(schemeId, templateIds);
        Map<Long, Integer> order = new HashMap<>(sorted.size() * 2);
        for (int i = 0; i < sorted.size(); i++) {
            order.putIfAbsent(sorted.get(i), i);
        }
        reportProcesses.sort(Comparator.comparing(p -> order.getOrDefault(p.getTemplateId(), Integer.MAX_VALUE)));
    }
}
