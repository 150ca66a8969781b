/*
 * Turns template member numbers into cached members, keeping a number that is a variable rather
 * than a real member as a Member built from the variable's number and name. addVar2DimLst goes the
 * other way. It resolves a variable member to the member its value names and adds that member,
 * expanded by the variable member's scope, to the caller's two sets.
 */
package kd.epm.eb.spread.utils.ReportVar;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;

/**
 * 模板中的变量成员：编码以 $ 开头，后接变量编码，如 $CurrentYear
 */
public class TemplateVarUtil {

    public static final String VAR_PREFIX = "$";

    private TemplateVarUtil() {
    }

    public static boolean checkIsVar(IDimensionMember member, String dimNumber) {
        return member != null && member.getNumber() != null && member.getNumber().startsWith(VAR_PREFIX)
                && member.getNumber().length() > VAR_PREFIX.length();
    }

    /**
     * 维度 dimNumber 下编码为 numbers 的成员（按视图取），其中的变量（varNumberNameMap：维度编码 → 变量编码 → 名称）以变量的编码与名称给出；
     * 既不是成员也不是变量的编码略去。
     */
    public static List<Member> getMemberVar(IModelCacheHelper modelCacheHelper, List<String> numbers, String dimNumber,
                                            Map<String, Map<String, String>> varNumberNameMap, Long viewId) {
        List<Member> members = new ArrayList<>(numbers.size());
        Map<String, String> vars = varNumberNameMap == null ? null : varNumberNameMap.get(dimNumber);
        for (String number : numbers) {
            // Real members are looked up first, so a number found in the dimension under that view
            // wins over a variable with the same number.
            Member member = modelCacheHelper.getMember(dimNumber, viewId, number);
            if (member == null && vars != null && vars.containsKey(number)) {
                // A variable gets a Member with a null id that holds only its number and name.
                member = new Member(null, number, vars.get(number));
            }
            // Numbers that are neither a member nor a variable of this dimension are dropped, so
            // the list can be shorter than numbers but keeps their order.
            if (member != null) {
                members.add(member);
            }
        }
        return members;
    }

    /**
     * 变量成员（按变量编码取值）换成它取值的成员，按成员的范围展开后放入 members，取值的成员编码放入 numbers；
     * varValues（维度编码 → 变量编码 → 成员编码）为 null 时取体系的变量取值
     */
    public static void addVar2DimLst(Long modelId, IDimension dimension, IDimensionMember member, Set<Member> members,
                                     Set<String> numbers, Map<String, Map<String, String>> varValues) {
        Map<String, Map<String, String>> values = varValues == null ? ReportVarUtil.getVarValues(null, modelId, null, null) : varValues;
        // The resolved number goes into numbers even before its members are read, and those
        // members come from the model cache with a null view.
        String number = ReportVarUtil.getRealDimByVar(modelId, member.getNumber(), dimension.getNumber(), values);
        numbers.add(number);
        members.addAll(ModelCacheContext.getOrCreate(modelId).getMember(dimension.getNumber(), null, number, member.getScope()));
    }
}
