// Stand-in for the host platform's event before a form opens.
package kd.bos.form.events;

public class PreOpenFormEventArgs extends CancelEventArgs {
    private final kd.bos.form.FormShowParameter formShowParameter;
    private String cancelMessage;

    public PreOpenFormEventArgs(Object source, kd.bos.form.FormShowParameter formShowParameter) {
        super(source);
        this.formShowParameter = formShowParameter;
    }

    public kd.bos.form.FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    public String getCancelMessage() {
        return cancelMessage;
    }

    public void setCancelMessage(String cancelMessage) {
        this.cancelMessage = cancelMessage;
    }
}
