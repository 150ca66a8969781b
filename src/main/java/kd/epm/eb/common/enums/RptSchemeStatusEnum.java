/*
 * Report scheme statuses, each pairing the status code stored on the scheme with a display name
 * that is localized on every read.
 */
package kd.epm.eb.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 报表方案状态（eb_rptscheme.status）：启用、禁用、关闭
 */
public enum RptSchemeStatusEnum {

    /**
     * Codes do not follow declaration order: close is "0" and comes last, so compare by getNumber
     * and never by ordinal.
     */
    ENABLE("1", "启用", "RptSchemeStatusEnum_0"),
    DISABLE("2", "禁用", "RptSchemeStatusEnum_1"),
    CLOSE("0", "关闭", "RptSchemeStatusEnum_2");

    private final String number;
    private final String name;
    private final String resKey;

    RptSchemeStatusEnum(String number, String name, String resKey) {
        this.number = number;
        this.name = name;
        this.resKey = resKey;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        // The Chinese text is the fallback; the resource key finds its translation in the
        // epm-eb-common bundle.
        return ResManager.loadKDString(name, resKey, "epm-eb-common");
    }
}
