/*
 * Options for the first argument of member and string functions. Each pairs a radio button key
 * with the FunctionItemEnum whose lower-cased name becomes the parameter key. The lookup by button
 * key never fails: it falls back to the first option.
 */
package kd.epm.eb.common.enums.ruleFunctionEnums;

/**
 * 成员、字符串函数第一个参数的取值方式（单选 singleselectmemfun）及对应的参数项。
 * 顺序即取值的优先顺序。
 */
public enum MemberFunctionParamEnum {

    BTN_DIMGROUP("btn_dimgroup", FunctionItemEnum.DIMGROUP),
    BTN_STRINGFUN("btn_stringfun", FunctionItemEnum.STRINGFUN),
    BTN_FIXSTRING("btn_fixstring", FunctionItemEnum.FIXSTRING);

    private final String key;
    private final FunctionItemEnum item;

    MemberFunctionParamEnum(String key, FunctionItemEnum item) {
        this.key = key;
        this.item = item;
    }

    public String getKey() {
        return key;
    }

    /**
     * For example BTN_FIXSTRING gives "fixstring", the key of FunctionItemEnum.FIXSTRING.
     */
    public String getMemberKey() {
        return item.getKey();
    }

    public static MemberFunctionParamEnum getEnumByKey(String key) {
        for (MemberFunctionParamEnum paramEnum : values()) {
            if (paramEnum.key.equals(key)) {
                return paramEnum;
            }
        }
        // An unknown or null key falls back to BTN_DIMGROUP, so callers always get a non-null
        // option.
        return BTN_DIMGROUP;
    }
}
