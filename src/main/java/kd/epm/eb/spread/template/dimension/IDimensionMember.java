package kd.epm.eb.spread.template.dimension;

/**
 * 模板中的维度成员：编码（可为变量）与取数范围（RangeEnum 的值，如 10 为本身）
 */
public interface IDimensionMember {

    String getNumber();

    void setNumber(String number);

    String getName();

    int getScope();
}
