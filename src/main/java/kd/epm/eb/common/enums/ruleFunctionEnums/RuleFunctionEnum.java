/*
 * Rule functions usable in formulas. Each carries a short name, a function type, explain text
 * localized per constant, and a flag for whether its data shares the view of the rule scope. Name
 * lookups match the constant name exactly and are case-sensitive. The throwing lookup wraps the
 * null-returning one, and the boolean helpers build on the null-returning one. Type queries scan
 * values() in declaration order.
 */
package kd.epm.eb.common.enums.ruleFunctionEnums;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * 规则函数。名称即函数在公式中的写法；短名用来找函数的编辑类（短名 + FunctionEdit）和转换类（短名 + FunctionConvert）。
 */
public enum RuleFunctionEnum {

    Ancestor("ANC", RuleFunctionTypeEnum.Relation, "返回成员指定层级的祖先成员。", true),
    Children("CHI", RuleFunctionTypeEnum.Relation, "返回成员的直接下级成员。", true),
    Parent("PAR", RuleFunctionTypeEnum.Relation, "返回成员的父成员。", true),
    Relative("REL", RuleFunctionTypeEnum.Relation, "返回成员下指定层级的后代成员。", true),
    Sibling("SIB", RuleFunctionTypeEnum.Relation, "返回成员的同级成员。", true),
    IsChild("ISC", RuleFunctionTypeEnum.Relation, "判断成员是否为指定成员的下级。", true),
    CurrMBR("CUR", RuleFunctionTypeEnum.Relation, "返回维度的当前成员。", true),
    /**
     * Prior is the only relation function whose withScopeSameView flag is false.
     */
    Prior("PRI", RuleFunctionTypeEnum.Relation, "返回成员范围中按偏移量取得的前期成员。", false),
    List("LIS", RuleFunctionTypeEnum.Relation, "返回成员范围。", true),
    XRange("XR", RuleFunctionTypeEnum.Relation, "返回两个维度成员组成的交叉范围。", true),
    Member("MEM", RuleFunctionTypeEnum.Relation, "返回维度组合、字符串函数或固定字符串对应的成员。", true),
    Attribute("ATT", RuleFunctionTypeEnum.Attribute, "返回成员范围中属性值为指定值的成员。", false),
    GetAttribute("GAT", RuleFunctionTypeEnum.Attribute, "返回成员的属性值。", false),
    IsAttribute("IAT", RuleFunctionTypeEnum.Attribute, "判断当前成员的属性值是否为指定值。", false),
    Date("DAT", RuleFunctionTypeEnum.Date, "返回期间或期间成员函数对应的日期。", false),
    YearValue("YV", RuleFunctionTypeEnum.Date, "返回维度组合在指定年份的取值。", false),
    GetName("GNA", RuleFunctionTypeEnum.String, "返回成员的名称。", false),
    GetNumber("GNU", RuleFunctionTypeEnum.String, "返回成员的编码。", false),
    Left("LEF", RuleFunctionTypeEnum.String, "返回字符串左起指定长度的字符。", false),
    Right("RIG", RuleFunctionTypeEnum.String, "返回字符串右起指定长度的字符。", false),
    Concat("CC", RuleFunctionTypeEnum.String, "连接两个字符串。", false),
    RecognitionP("RP", RuleFunctionTypeEnum.Finance, "按回款期数和确认期数确认收入。", false),
    RecognitionPC("RPC", RuleFunctionTypeEnum.Finance, "按回款期间和确认期数确认收入。", false),
    RecognitionSP("RSP", RuleFunctionTypeEnum.Finance, "按各回款周期的回款比率确认收入。", false);

    private final String shortName;
    private final RuleFunctionTypeEnum functionType;
    private final String explain;
    /** 函数取数与规则适用范围同视图 */
    private final boolean withScopeSameView;

    RuleFunctionEnum(String shortName, RuleFunctionTypeEnum functionType, String explain, boolean withScopeSameView) {
        this.shortName = shortName;
        this.functionType = functionType;
        this.explain = explain;
        this.withScopeSameView = withScopeSameView;
    }

    public String getName() {
        return name();
    }

    public String getShortName() {
        return shortName;
    }

    public RuleFunctionTypeEnum getFunctionType() {
        return functionType;
    }

    public String getExplain() {
        // The key is built from the constant name, for example "RuleFunctionEnum_Ancestor", so it
        // stays distinct from the message key "RuleFunctionEnum_0" used below.
        return ResManager.loadKDString(explain, "RuleFunctionEnum_" + name(), "epm-eb-common");
    }

    public static RuleFunctionEnum getFunctionEnumByName(String name) {
        RuleFunctionEnum functionEnum = getFunctionEnumByNameNoError(name);
        if (functionEnum == null) {
            // The name is substituted for %1, so an unknown name such as "Sum" throws a
            // KDBizException with a message that names "Sum".
            throw new KDBizException(ResManager.loadResFormat("函数%1不存在。", "RuleFunctionEnum_0", "epm-eb-common", name));
        }
        return functionEnum;
    }

    public static RuleFunctionEnum getFunctionEnumByNameNoError(String name) {
        for (RuleFunctionEnum functionEnum : values()) {
            // The comparison is exact: "ancestor" or null returns null.
            if (functionEnum.name().equals(name)) {
                return functionEnum;
            }
        }
        return null;
    }

    /**
     * 该类型的函数，All 为全部函数。返回的列表可修改。
     */
    public static java.util.List<RuleFunctionEnum> getFunctionsByType(RuleFunctionTypeEnum type) {
        java.util.List<RuleFunctionEnum> functions = new ArrayList<>(values().length);
        for (RuleFunctionEnum functionEnum : values()) {
            // All matches every function, so passing All returns all 24 constants in order. A null
            // type returns an empty list, because no function's type is null.
            if (type == RuleFunctionTypeEnum.All || functionEnum.functionType == type) {
                functions.add(functionEnum);
            }
        }
        return functions;
    }

    public static boolean isRelationFunction(String name) {
        RuleFunctionEnum functionEnum = getFunctionEnumByNameNoError(name);
        // For example "Member" is true, while "GetName" and unknown names are false.
        return functionEnum != null && functionEnum.functionType == RuleFunctionTypeEnum.Relation;
    }

    public static boolean isWithScopeSameViewFunction(String name) {
        RuleFunctionEnum functionEnum = getFunctionEnumByNameNoError(name);
        // True only for relation functions other than Prior; every attribute, date, string and
        // finance function gives false.
        return functionEnum != null && functionEnum.withScopeSameView;
    }
}
