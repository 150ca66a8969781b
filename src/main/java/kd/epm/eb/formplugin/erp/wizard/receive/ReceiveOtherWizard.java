/*
 * Receive step at index 4 showing form eb_receive_other; hasNext returns false, so it ends the
 * sequence, while going back stays allowed.
 */
package kd.epm.eb.formplugin.erp.wizard.receive;

/**
 * 接收向导：其他
 */
public class ReceiveOtherWizard implements IReceiveWizard {

    @Override
    public int getIndex() {
        return 4;
    }

    @Override
    public String getFormId() {
        return "eb_receive_other";
    }

    @Override
    public boolean hasPrevious() {
        return true;
    }

    @Override
    public boolean hasNext() {
        return false;
    }
}
