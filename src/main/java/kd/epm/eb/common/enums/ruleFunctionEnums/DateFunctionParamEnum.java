/*
 * Options of the Date function radio group. Each pairs a button key with the key of the parameter
 * field that the button enables: the period field, or the member function field.
 */
package kd.epm.eb.common.enums.ruleFunctionEnums;

/**
 * Date 函数参数的取值方式（单选 singleselect）：指定期间，或期间成员函数。
 */
public enum DateFunctionParamEnum {

    BTN_PERIOD("btn_period", "period"),
    BTN_MEMBERFUN("btn_memberfun", "memberfun");

    private final String key;
    private final String memberKey;

    DateFunctionParamEnum(String key, String memberKey) {
        this.key = key;
        this.memberKey = memberKey;
    }

    public String getKey() {
        return key;
    }

    public String getMemberKey() {
        return memberKey;
    }
}
