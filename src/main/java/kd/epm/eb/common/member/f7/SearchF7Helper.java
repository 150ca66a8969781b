/*
 * Finds the next or previous member of a dimension view whose number or name contains the search
 * text, ignoring case. Matches are ordered by long number and the search wraps around at either
 * end. The result is copied out of the model cache as a Member.
 */
package kd.epm.eb.common.member.f7;

import java.util.List;
import java.util.stream.Collectors;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.model.Member;

/**
 * 成员树的查找：维度（视图）中编码或名称含查找文本的成员，按长编码排序，从当前成员起向下（或向上）找下一个，到头后从另一端继续。
 * 参数的 showLeaf 为 false 时不找明细成员。
 */
public class SearchF7Helper {

    private SearchF7Helper() {
    }

    public static Member searchMember(String entityNumber, String searchText, boolean searchDown, MemberF7Parameter param, String currentLongNumber) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(param.getModelId());
        // A null or blank text becomes "", which every number contains, so every member in the
        // view matches.
        String text = searchText == null ? "" : searchText.trim().toLowerCase();
        // Only an explicit FALSE hides leaf members; a null showLeaf still searches them.
        boolean showLeaf = !Boolean.FALSE.equals(param.getShowLeaf());
        List<kd.epm.eb.common.cache.impl.Member> found = modelCache.getMembers(param.getViewId(), param.getDimensionNumber()).stream()
                .filter(member -> showLeaf || !member.isLeaf())
                .filter(member -> member.getNumber().toLowerCase().contains(text) || (member.getName() != null && member.getName().toLowerCase().contains(text)))
                .sorted((a, b) -> a.getLongNumber().compareTo(b.getLongNumber()))
                .collect(Collectors.toList());
        if (found.isEmpty()) {
            return null;
        }
        String current = currentLongNumber == null ? "" : currentLongNumber;
        if (searchDown) {
            // Down returns the first match whose long number sorts after the current one, else
            // wraps to the first match; matches 01, 02, 03 with current 03 give 01.
            return Member.loadFormCache(found.stream().filter(member -> member.getLongNumber().compareTo(current) > 0).findFirst().orElse(found.get(0)));
        }
        // Up keeps the last match that sorts before the current one. If none does, or the current
        // is empty, it stays at the last match, so current 01 gives 03.
        kd.epm.eb.common.cache.impl.Member previous = found.get(found.size() - 1);
        for (kd.epm.eb.common.cache.impl.Member member : found) {
            if (!current.isEmpty() && member.getLongNumber().compareTo(current) < 0) {
                previous = member;
            }
        }
        return Member.loadFormCache(previous);
    }
}
