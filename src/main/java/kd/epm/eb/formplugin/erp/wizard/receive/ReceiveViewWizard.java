/*
 * Receive wizard step at index 1, showing form eb_receive_view and allowing moves both back and
 * forward.
 */
package kd.epm.eb.formplugin.erp.wizard.receive;

public class ReceiveViewWizard implements IReceiveWizard {

    @Override
    public int getIndex() {
        return 1;
    }

    @Override
    public String getFormId() {
        return "eb_receive_view";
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
