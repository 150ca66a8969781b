package kd.epm.eb.spread.template.dimension;

/**
 * 模板中的维度
 */
public interface IDimension {

    String getNumber();

    String getName();
}
