// Stand-in for the host platform's listener of input focus.
package kd.bos.form.control.events;

public interface InputFocusListener {
    void inputFocus(FireFocusEvent e);
}
