/*
 * Builds the user-facing tip texts shared by the form plugins through ResManager, each with its
 * own resource key in epm-eb-formplugin. Most tips are one ERP-control message: the action name,
 * loaded under its own key, is inserted into the shared format stored under FormPluginTipUtils_0.
 * The rest are fixed sentences.
 */
package kd.epm.eb.formplugin.utils;

import kd.bos.dataentity.resource.ResManager;

/**
 * 插件共用的提示文本
 */
public class FormPluginTipUtils {

    /**
     * The what argument is the action text already loaded, and key is the resource key of the
     * format. Every caller passes FormPluginTipUtils_0, so all ERP-control tips share one sentence
     * pattern.
     */
    private static String erpControl(String what, String key) {
        return ResManager.loadResFormat("所选数据受ERP管控，不允许%1。", key, "epm-eb-formplugin", what);
    }

    /**
     * Action keys run from FormPluginTipUtils_1 upward, and _7 holds the fixed scheme-reference
     * sentence, so a new tip needs a key that is not yet used.
     */
    public static String erpControlTemplateEdit() {
        return erpControl(ResManager.loadKDString("修改模板", "FormPluginTipUtils_1", "epm-eb-formplugin"), "FormPluginTipUtils_0");
    }

    public static String erpControlTemplateDelete() {
        return erpControl(ResManager.loadKDString("删除模板", "FormPluginTipUtils_2", "epm-eb-formplugin"), "FormPluginTipUtils_0");
    }

    public static String erpControlTemplateMove() {
        return erpControl(ResManager.loadKDString("移动模板", "FormPluginTipUtils_3", "epm-eb-formplugin"), "FormPluginTipUtils_0");
    }

    public static String erpControlTemplateCatalogAdd() {
        return erpControl(ResManager.loadKDString("新增模板分类", "FormPluginTipUtils_4", "epm-eb-formplugin"), "FormPluginTipUtils_0");
    }

    public static String erpControlTemplateCatalogEdit() {
        return erpControl(ResManager.loadKDString("修改模板分类", "FormPluginTipUtils_5", "epm-eb-formplugin"), "FormPluginTipUtils_0");
    }

    public static String erpControlTemplateCatalogDelete() {
        return erpControl(ResManager.loadKDString("删除模板分类", "FormPluginTipUtils_6", "epm-eb-formplugin"), "FormPluginTipUtils_0");
    }

    public static String erpControlDimensionEdit() {
        return erpControl(ResManager.loadKDString("修改维度", "FormPluginTipUtils_8", "epm-eb-formplugin"), "FormPluginTipUtils_0");
    }

    public static String erpControlPropVal_forBiModify() {
        return erpControl(ResManager.loadKDString("修改属性值名称", "FormPluginTipUtils_9", "epm-eb-formplugin"), "FormPluginTipUtils_0");
    }

    /**
     * This is a plain sentence, not an ERP-control message, even though its key sits among theirs.
     */
    public static String deleteTemplateRefDisScheme() {
        return ResManager.loadKDString("所选模板已被分配方案引用，不允许删除。", "FormPluginTipUtils_7", "epm-eb-formplugin");
    }

    /**
     * The rule tips keyed _10 to _15 follow the same pattern for the enable or disable, delete,
     * move and group actions.
     */
    public static String erpControlExamineEnableOrDisable() {
        return erpControl(ResManager.loadKDString("启用或禁用勾稽关系", "FormPluginTipUtils_10", "epm-eb-formplugin"), "FormPluginTipUtils_0");
    }

    public static String erpControlExamineDelete() {
        return erpControl(ResManager.loadKDString("删除勾稽关系", "FormPluginTipUtils_11", "epm-eb-formplugin"), "FormPluginTipUtils_0");
    }

    public static String erpControlExamineMove() {
        return erpControl(ResManager.loadKDString("移动勾稽关系", "FormPluginTipUtils_12", "epm-eb-formplugin"), "FormPluginTipUtils_0");
    }

    public static String erpControlExamineCatalogAdd() {
        return erpControl(ResManager.loadKDString("新增勾稽关系分组", "FormPluginTipUtils_13", "epm-eb-formplugin"), "FormPluginTipUtils_0");
    }

    public static String erpControlExamineCatalogEdit() {
        return erpControl(ResManager.loadKDString("修改勾稽关系分组", "FormPluginTipUtils_14", "epm-eb-formplugin"), "FormPluginTipUtils_0");
    }

    public static String erpControlExamineCatalogDelete() {
        return erpControl(ResManager.loadKDString("删除勾稽关系分组", "FormPluginTipUtils_15", "epm-eb-formplugin"), "FormPluginTipUtils_0");
    }

    /**
     * The last three are fixed sentences: one for a successful save and two for notices that are
     * no longer awaiting confirmation or have already been received.
     */
    public static String saveSuccess() {
        return ResManager.loadKDString("保存成功。", "FormPluginTipUtils_16", "epm-eb-formplugin");
    }

    public static String cannotModify() {
        return ResManager.loadKDString("通知已不在待确认状态，不能修改。", "FormPluginTipUtils_17", "epm-eb-formplugin");
    }

    public static String cannotReceiveTwice() {
        return ResManager.loadKDString("通知已接收，不能再次接收。", "FormPluginTipUtils_18", "epm-eb-formplugin");
    }
}
