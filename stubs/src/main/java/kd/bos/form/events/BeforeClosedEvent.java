// Stand-in for the host platform's event before a form closes.
package kd.bos.form.events;

public class BeforeClosedEvent extends CancelEventArgs {
    private boolean checkDataChange = true;

    public BeforeClosedEvent(Object source) {
        super(source);
    }

    public boolean isCheckDataChange() {
        return checkDataChange;
    }

    public void setCheckDataChange(Boolean checkDataChange) {
        this.checkDataChange = Boolean.TRUE.equals(checkDataChange);
    }
}
