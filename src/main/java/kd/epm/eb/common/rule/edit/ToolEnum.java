/*
 * Enum whose constants each carry a code taken from RuleFunctionTypeEnum or RuleFunctionEnum when
 * the enum loads, plus three static checks that test a function name against fixed lists of
 * function names. The lists overlap, so one name may pass several checks.
 */
package kd.epm.eb.common.rule.edit;

import java.util.Arrays;
import java.util.List;

import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionTypeEnum;

/**
 * 规则公式编辑器的工具项：code 为打开函数编辑界面时传入的函数类型或函数名。
 */
public enum ToolEnum {

    /**
     * FINANCE takes a function type key while the other three take a single function's name, so
     * the one code field holds both kinds of value.
     */
    FINANCE(RuleFunctionTypeEnum.Finance.getKey()),
    RecognitionP(RuleFunctionEnum.RecognitionP.getName()),
    RecognitionPC(RuleFunctionEnum.RecognitionPC.getName()),
    RecognitionSP(RuleFunctionEnum.RecognitionSP.getName());

    /** 第一个参数可选维度组合、字符串函数或固定字符串的字符串函数 */
    private static final List<String> DIM_GROUP_STRING_FUNCS = Arrays.asList(
            RuleFunctionEnum.Left.getName(), RuleFunctionEnum.Right.getName());
    /** 成员以维度组合选取的函数 */
    private static final List<String> DIM_GROUP_FUNCS = Arrays.asList(
            RuleFunctionEnum.Member.getName(), RuleFunctionEnum.Left.getName(), RuleFunctionEnum.Right.getName(),
            RuleFunctionEnum.Concat.getName(), RuleFunctionEnum.YearValue.getName());
    /** 可选度量维度的函数 */
    private static final List<String> METRIC_DIM_FUNCS = Arrays.asList(
            RuleFunctionEnum.Member.getName(), RuleFunctionEnum.GetName.getName(), RuleFunctionEnum.GetNumber.getName(),
            RuleFunctionEnum.Left.getName(), RuleFunctionEnum.Right.getName(), RuleFunctionEnum.Concat.getName());

    private final String code;

    ToolEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * Exact, case-sensitive match through List.contains; a null name returns false because none of
     * the lists holds a null element.
     */
    public static boolean isDisPlayDimGroupStringFunc(String functionName) {
        return DIM_GROUP_STRING_FUNCS.contains(functionName);
    }

    /**
     * Left and Right are in this list and in the one above, so those names pass both checks.
     */
    public static boolean isSelDimGroupFunc(String functionName) {
        return DIM_GROUP_FUNCS.contains(functionName);
    }

    /**
     * Member, Left, Right and Concat are shared with the dim-group list, while GetName and
     * GetNumber appear only here and YearValue does not appear here.
     */
    public static boolean canSelMetDimStrFunc(String functionName) {
        return METRIC_DIM_FUNCS.contains(functionName);
    }
}
