package kd.epm.eb.spread.template.afix;

import kd.epm.eb.spread.template.TemplateModel;

/**
 * 固定模板的模板模型
 */
public class FixTemplateModel extends TemplateModel {

    private static final long serialVersionUID = 1L;
}
