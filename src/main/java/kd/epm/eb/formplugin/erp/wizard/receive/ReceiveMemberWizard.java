/*
 * Receive step at index 2 showing form eb_receive_member; both previous and next are allowed, so
 * it sits inside the sequence.
 */
package kd.epm.eb.formplugin.erp.wizard.receive;

/**
 * 接收向导：维度成员
 */
public class ReceiveMemberWizard implements IReceiveWizard {

    @Override
    public int getIndex() {
        return 2;
    }

    @Override
    public String getFormId() {
        return "eb_receive_member";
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
