/*
 * Exposes the business template service to the template design pages through one shared instance
 * returned by getInstance.
 */
package kd.epm.eb.formplugin.template.service;

/**
 * 模板设计页面使用的模板服务，即 kd.epm.eb.business.template.TemplateService
 */
public class TemplateService extends kd.epm.eb.business.template.TemplateService {

    private static final TemplateService INSTANCE = new TemplateService();

    public static TemplateService getInstance() {
        return INSTANCE;
    }
}
