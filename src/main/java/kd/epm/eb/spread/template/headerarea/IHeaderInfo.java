package kd.epm.eb.spread.template.headerarea;

/**
 * 模板行区或列区的一个表头：维度或维度属性
 */
public interface IHeaderInfo {

    String getNumber();
}
