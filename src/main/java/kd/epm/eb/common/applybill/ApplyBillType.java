/*
 * Lists the three rejection bill types. Each constant pairs its billtype value with a default
 * name, a resource key and the fully qualified class name of its bill plugin. getName resolves the
 * display name through ResManager, so callers get text localized from the epm-eb-formplugin
 * resource rather than the raw name.
 */
package kd.epm.eb.common.applybill;

import kd.bos.dataentity.resource.ResManager;

/**
 * 驳回单的类型：number 为申报单（eb_bgapplybill）billtype 字段的值，打开单据时加上对应的单据插件
 */
public enum ApplyBillType {
    APPLYREJECT("applyreject", "申报驳回单", "ApplyBillType_0", "kd.epm.eb.formplugin.applybill.ApplyRejectBillPlugin"),
    COLLECTREJECT("collectreject", "汇总驳回单", "ApplyBillType_1", "kd.epm.eb.formplugin.applybill.CollectRejectBillPlugin"),
    REJECT("reject", "驳回单", "ApplyBillType_2", "kd.epm.eb.formplugin.applybill.RejectBillPlugin");

    private final String number;
    private final String name;
    private final String nameKey;
    /**
     * Class name kept as a string. It is not checked here that the class exists.
     */
    private final String billPlugin;

    ApplyBillType(String number, String name, String nameKey, String billPlugin) {
        this.number = number;
        this.name = name;
        this.nameKey = nameKey;
        this.billPlugin = billPlugin;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        // The resource key and default text are passed together, so changing either changes what
        // users see.
        return ResManager.loadKDString(name, nameKey, "epm-eb-formplugin");
    }

    public String getBillPlugin() {
        return billPlugin;
    }
}
