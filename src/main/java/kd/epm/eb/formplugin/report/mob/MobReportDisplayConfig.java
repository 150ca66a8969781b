/*
 * Holds a template's serializable mobile display settings and can gather, per dimension, every
 * member the cells refer to.
 */
package kd.epm.eb.formplugin.report.mob;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * 模板的手机端显示设置：手机端显示的各单元格，每格是一组维度成员（维度编码 → 成员编码）
 */
public class MobReportDisplayConfig implements Serializable {
    private static final long serialVersionUID = 1L;

    private List<Map<String, String>> cellMembers = new ArrayList<>();

    public List<Map<String, String>> getCellMembers() {
        return cellMembers;
    }

    public void setCellMembers(List<Map<String, String>> cellMembers) {
        this.cellMembers = cellMembers;
    }

    /**
     * 设置中用到的成员，按维度汇总
     */
    public Map<String, Collection<String>> retrieveQuoteMembers() {
        Map<String, Collection<String>> members = new LinkedHashMap<>(8);
        for (Map<String, String> cell : cellMembers) {
            // Keeps first-seen order and drops repeats: cells {A:a1,B:b1} and {A:a2,B:b1} give A →
            // [a1, a2] and B → [b1].
            cell.forEach((dim, member) -> members.computeIfAbsent(dim, k -> new LinkedHashSet<>(4)).add(member));
        }
        return members;
    }
}
