/*
 * Collects, per bill type, the member combinations stored on a model's adjust bills for one
 * dataset, keeping only those that agree with the members being queried. Each entry's dimmembers
 * text is parsed into a dimension-to-member map, checked against dimMembers, and added to the set
 * for its bill type.
 */
package kd.epm.eb.common.utils.adjustdecompose;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;

/**
 * 预算调整：调整单（eb_adjustbill，分录 entryentity 的 dimmembers 为“维度:成员”以逗号分隔）涉及的成员组合
 */
public class AdjustServiceHelper {

    private AdjustServiceHelper() {
    }

    /**
     * The member combinations of the dataset's adjust bills whose members all lie in the query,
     * grouped by the bill's type.
     */
    public static Map<Integer, Set<Map<String, String>>> getAdjustMemberMap(IModelCacheHelper modelCacheHelper, Long bizModelId,
                                                                           long datasetId, Map<String, List<String>> dimMembers,
                                                                           Map<String, Long> viewMap) {
        Map<Integer, Set<Map<String, String>>> result = new HashMap<>(4);
        // Filters by the cache helper's model and by datasetId. Because entry fields are selected,
        // each entry comes back as its own row, so one bill can add several combinations.
        for (DynamicObject row : QueryServiceHelper.query("eb_adjustbill", "billtype,entryentity.dimmembers",
                new QFilter[]{new QFilter("model", "=", modelCacheHelper.getModelobj().getId()), new QFilter("dataset", "=", datasetId)})) {
            String combination = row.getString("entryentity.dimmembers");
            // Entries with no combination text are skipped.
            if (combination == null || combination.isEmpty()) {
                continue;
            }
            Map<String, String> members = new HashMap<>(16);
            boolean inQuery = true;
            // Example: "Account:A1,Entity:E1" against {Account:[A1,A2]} gives {Account=A1,
            // Entity=E1} and passes, because Entity is not constrained. Against {Account:[A2]} it
            // fails.
            for (String pair : combination.split(",")) {
                String[] dimMember = pair.split(":");
                members.put(dimMember[0], dimMember[1]);
                List<String> queried = dimMembers.get(dimMember[0]);
                // A dimension missing from dimMembers counts as a match. The loop continues after
                // a miss so the map is always fully built, but a single miss drops the
                // combination.
                inQuery &= queried == null || queried.contains(dimMember[1]);
            }
            if (inQuery) {
                // Sets of maps compare by content, so identical combinations from different
                // entries collapse into one.
                result.computeIfAbsent(row.getInt("billtype"), k -> new HashSet<>(16)).add(members);
            }
        }
        return result;
    }
}
