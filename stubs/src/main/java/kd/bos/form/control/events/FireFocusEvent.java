// Stand-in for the host platform's input focus.
package kd.bos.form.control.events;

import java.util.EventObject;

public class FireFocusEvent extends EventObject {
    public FireFocusEvent(Object source) {
        super(source);
    }
}
