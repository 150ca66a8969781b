/*
 * Each step supplies only its index, form id and navigation flags. The default load, validate and
 * store methods all call back into ErpSchemeReceiveMainPlugin, and loading passes it this step's
 * form id.
 */
package kd.epm.eb.formplugin.erp.wizard.receive;

import kd.epm.eb.formplugin.erp.receive.ErpSchemeReceiveMainPlugin;

/**
 * 接收向导的一个步骤：序号、步骤界面、能否上一步/下一步；在接收主界面中载入、校验与保存本步骤界面
 */
public interface IReceiveWizard {

    int getIndex();

    String getFormId();

    boolean hasPrevious();

    boolean hasNext();

    /**
     * 在主界面中打开本步骤的界面
     */
    default boolean loadData(ErpSchemeReceiveMainPlugin plugin) {
        return plugin.showStep(getFormId());
    }

    default boolean validate(ErpSchemeReceiveMainPlugin plugin) {
        return plugin.validateStep();
    }

    default boolean storeData(ErpSchemeReceiveMainPlugin plugin) {
        return plugin.storeStep();
    }
}
