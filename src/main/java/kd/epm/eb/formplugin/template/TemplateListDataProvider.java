package kd.epm.eb.formplugin.template;

import kd.bos.mvc.list.ListDataProvider;

/**
 * 模板列表的数据：按列表的过滤条件读取模板（eb_templateentity）
 */
public class TemplateListDataProvider extends ListDataProvider {
}
