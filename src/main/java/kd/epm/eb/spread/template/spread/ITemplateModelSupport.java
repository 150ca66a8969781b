/*
 * Lets a page expose the template model it works on.
 */
package kd.epm.eb.spread.template.spread;

import kd.epm.eb.spread.template.ITemplateModel;

/**
 * 持有模板模型的页面
 */
public interface ITemplateModelSupport {

    ITemplateModel getTemplateModel();
}
