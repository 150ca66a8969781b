/*
 * Returns a fresh TemplateModel with empty collections and no partition setting.
 */
package kd.epm.eb.spread.template;

/**
 * 新建模板模型：尚无分区设置，首次打开设计器时按数据集的维度生成默认布局
 */
public class TemplateFactory {

    private TemplateFactory() {
    }

    public static ITemplateModel buildTemplateModel() {
        return new TemplateModel();
    }
}
