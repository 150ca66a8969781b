/*
 * Options for the second Concat argument. Each pairs a radio button key with a FunctionItemEnum,
 * and the parameter key is derived from that item, not stored separately.
 */
package kd.epm.eb.common.enums.ruleFunctionEnums;

/**
 * Concat 第二个参数的取值方式（单选 singleselectmemfun2）及对应的参数项。顺序即取值的优先顺序。
 */
public enum DimGroup2ParamEnum {

    BTN_DIMGROUP2("btn_dimgroup2", FunctionItemEnum.DIMGROUP2),
    BTN_STRINGFUN2("btn_stringfun2", FunctionItemEnum.STRINGFUN2),
    BTN_FIXSTRING2("btn_fixstring2", FunctionItemEnum.FIXSTRING2);

    private final String key;
    private final FunctionItemEnum item;

    DimGroup2ParamEnum(String key, FunctionItemEnum item) {
        this.key = key;
        this.item = item;
    }

    public String getKey() {
        return key;
    }

    /**
     * The key comes from the item's lower-cased name; for example BTN_STRINGFUN2 gives
     * "stringfun2", and BTN_FIXSTRING2 gives "fixstring2".
     */
    public String getMemberKey() {
        return item.getKey();
    }
}
