/*
 * Keeps the order of templates within a report scheme as rows of scheme, template and seq.
 * getTemplateIdsBySort reads that order for a subset of templates, and sortTemplateForExport uses
 * it to reorder report processes. copyTemplateSort duplicates one scheme's rows onto another
 * scheme, and deleteTemplateSortByRelation removes rows by scheme.
 */
package kd.epm.eb.business.reportscheme.service;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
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
        // Rows come back ordered by seq, so the list keeps the scheme's order; templates with no
        // sort row are left out.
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
            // putIfAbsent keeps the first position when a template appears twice, so its earliest
            // seq wins.
            order.putIfAbsent(sorted.get(i), i);
        }
        // Templates without a position sort last through Integer.MAX_VALUE, and List.sort is
        // stable, so they keep their original relative order; with sort order 7, 3 and processes
        // for templates 3, 9, 7, 5 the result is 7, 3, 9, 5.
        reportProcesses.sort(Comparator.comparing(p -> order.getOrDefault(p.getTemplateId(), Integer.MAX_VALUE)));
    }
    /**
     * 方案的模板顺序复制给另一方案
     */
    public void copyTemplateSort(Long fromSchemeId, Long toSchemeId) {
        DynamicObjectCollection rows = QueryServiceHelper.query("eb_schemetemplatesort", "template, seq",
                new QFilter("scheme", "=", fromSchemeId).toArray(), "seq");
        List<DynamicObject> copies = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            // Each copy is a new row pointing at the target scheme with the source template and
            // seq; an empty source saves an empty array.
            DynamicObject copy = BusinessDataServiceHelper.newDynamicObject("eb_schemetemplatesort");
            copy.set("scheme", toSchemeId);
            copy.set("template", row.getLong("template"));
            copy.set("seq", row.getInt("seq"));
            copies.add(copy);
        }
        SaveServiceHelper.save(copies.toArray(new DynamicObject[0]));
    }

    /**
     * 删除方案的模板顺序
     */
    public void deleteTemplateSortByRelation(Set<Long> schemeIds) {
        DeleteServiceHelper.delete("eb_schemetemplatesort", new QFilter("scheme", "in", schemeIds).toArray());
    }
}
