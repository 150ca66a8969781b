/*
 * Gives template designer actions one base that reaches the designer plugin's view, data model,
 * page cache and template model, and builds the control keys of the style buttons. Subclasses pass
 * the plugin once through the constructor and then call these getters. The getters ask the plugin
 * each time, so they always see its current view and model.
 */
package kd.epm.eb.formplugin.template.action;

import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.epm.eb.common.helper.template.TemplateProcessHelper;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.template.ITemplateModel;

/**
 * 模板设计器上的动作：经由设计器插件操作其界面、数据模型、页面缓存和模板。
 * 样式按钮的控件标识为 一级_二级_三级（如 row_hori_left）加后缀：_btn 按钮值，_flex_t2 底板，_flex_icon 图标。
 */
public abstract class TemplateAction {

    private final AbstractReportPlugin plugin;

    protected TemplateAction(AbstractReportPlugin plugin) {
        this.plugin = plugin;
    }

    public AbstractReportPlugin getPlugin() {
        return plugin;
    }

    public IFormView getView() {
        return plugin.getView();
    }

    public IDataModel getModel() {
        return plugin.getModel();
    }

    public IPageCache getPageCache() {
        return plugin.getPageCache();
    }

    public ITemplateModel getTemplateModel() {
        return plugin.getTemplateModel();
    }

    protected CustomControl getCustomControl(String key) {
        return (CustomControl) getView().getControl(key);
    }

    /**
     * For first "row", second "hori" and third "left" this gives "row_hori_left_btn". The two
     * methods below differ only in the suffix, so all three controls of one button share the same
     * prefix.
     */
    protected String getBtnKeyString(String firstKeyString, String secondKeyString, String thirdKeyString) {
        return firstKeyString + "_" + secondKeyString + "_" + thirdKeyString + "_btn";
    }

    protected String getFlexT2KeyString(String firstKeyString, String secondKeyString, String thirdKeyString) {
        return firstKeyString + "_" + secondKeyString + "_" + thirdKeyString + "_flex_t2";
    }

    protected String getFlexIconKeyString(String firstKeyString, String secondKeyString, String thirdKeyString) {
        return firstKeyString + "_" + secondKeyString + "_" + thirdKeyString + "_flex_icon";
    }

    /**
     * Only the first-level key is used, so "row" gives "row_font_size".
     */
    protected String getFontSizeKeyString(String firstKeyString) {
        return firstKeyString + "_font_size";
    }

    /** 二级 key（hori、vert、font）→ 其三级 key */
    protected Map<String, List<String>> getAlignAndFontKeyMap() {
        return TemplateProcessHelper.getAlignAndFontKeyMap();
    }
}
