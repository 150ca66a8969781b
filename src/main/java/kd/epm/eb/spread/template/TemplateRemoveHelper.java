/*
 * Decides which member types cannot be marked as excluded (types C and E) and collects the member
 * ids that were marked. The same fixed list feeds the per-row check and the exclusion parameter
 * built for the member selector, so the two always agree.
 */
package kd.epm.eb.spread.template;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.entity.memberF7.ExcludeItemParam;
import kd.epm.eb.common.entity.memberF7.ExcludeParam;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.IDUtils;

/**
 * 模板成员的排除设置：属性值（类型 C）与系统变量（类型 E）不能排除
 */
public class TemplateRemoveHelper {

    private static final TemplateRemoveHelper INSTANCE = new TemplateRemoveHelper();
    private static final List<String> NOT_ENABLE_TYPES = Arrays.asList("C", "E");

    public static TemplateRemoveHelper getInstance() {
        return INSTANCE;
    }

    /** 该类型的行“排除”不可编辑 */
    public boolean needSetNotEnableBoolan(MemberF7Parameter f7Param, String memberType) {
        // A null type gives false because the list holds no null.
        return NOT_ENABLE_TYPES.contains(memberType);
    }

    /** 设为排除的成员 */
    public Set<Long> getExcludeMemberIdSet(List<MemberCondition> conditions) {
        // Only a flag that is exactly TRUE counts, so a null flag keeps the member. Ids keep their
        // first-seen order and duplicates collapse.
        return conditions.stream().filter(condition -> Boolean.TRUE.equals(condition.getRemoveBoolean()))
                .map(condition -> IDUtils.toLong(condition.getId())).collect(Collectors.toCollection(LinkedHashSet::new));
    }

    /** 选择控件的排除参数：不能排除的类型 */
    public ExcludeParam getExcludeParam() {
        return new ExcludeParam().setExcludeItemParamList(NOT_ENABLE_TYPES.stream()
                .map(type -> new ExcludeItemParam().setNotEnableTypeString(type)).collect(Collectors.toList()));
    }
}
