/*
 * Update states of a rule execution scheme, each carrying a localized display name.
 */
package kd.epm.eb.formplugin.ruleexec.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 规则执行方案的更新状态：方案更新中不允许执行
 */
public enum CaseUpdateStatusEnum {
    NONE(ResManager.loadKDString("无", "CaseUpdateStatusEnum_0", "epm-eb-formplugin")),
    UPDATE_ING(ResManager.loadKDString("更新中", "CaseUpdateStatusEnum_1", "epm-eb-formplugin")),
    UPDATE_END(ResManager.loadKDString("更新完成", "CaseUpdateStatusEnum_2", "epm-eb-formplugin"));

    /**
     * Loaded through ResManager when the enum class initializes.
     */
    private final String name;

    CaseUpdateStatusEnum(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
