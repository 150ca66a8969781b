/*
 * Tells the parent which column group's members to clear after a system setting changed.
 */
package kd.epm.eb.formplugin.PCPage.event.dataintegration;

import kd.epm.eb.business.dataintegration.entity.EntryFieldType;

import kd.epm.eb.formplugin.PCPage.event.PCPageEvent;

/**
 * 子页面告知父页面：系统设置变了，该列组的成员须清空
 */
public class SysSettingChangeEvent extends PCPageEvent {

    /**
     * Selects the column group whose members are cleared; it is fixed at construction.
     */
    private final EntryFieldType fieldType;

    public SysSettingChangeEvent(EntryFieldType fieldType) {
        this.fieldType = fieldType;
    }

    public EntryFieldType getFieldType() {
        return fieldType;
    }
}
