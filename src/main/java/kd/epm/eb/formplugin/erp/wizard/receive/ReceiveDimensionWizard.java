/*
 * First receive step, at index 0, showing form eb_receive_dimension; moving forward is allowed but
 * going back is not, so it opens the sequence.
 */
package kd.epm.eb.formplugin.erp.wizard.receive;

/**
 * 接收向导：维度
 */
public class ReceiveDimensionWizard implements IReceiveWizard {

    @Override
    public int getIndex() {
        return 0;
    }

    @Override
    public String getFormId() {
        return "eb_receive_dimension";
    }

    @Override
    public boolean hasPrevious() {
        return false;
    }

    @Override
    public boolean hasNext() {
        return true;
    }
}
