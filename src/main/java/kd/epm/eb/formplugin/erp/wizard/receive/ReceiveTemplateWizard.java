/*
 * Receive step at index 3 showing form eb_receive_template, between the member step and the other
 * step by index; both directions are allowed.
 */
package kd.epm.eb.formplugin.erp.wizard.receive;

/**
 * 接收向导：模板
 */
public class ReceiveTemplateWizard implements IReceiveWizard {

    @Override
    public int getIndex() {
        return 3;
    }

    @Override
    public String getFormId() {
        return "eb_receive_template";
    }

    @Override
    public boolean hasPrevious() {
        return true;
    }

    @Override
    public boolean hasNext() {
        return true;
    }
}
