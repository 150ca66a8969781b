// Stand-in for the host platform's custom (front-end) control: it keeps the last data the server pushed to it.
package kd.bos.ext.form.control;

import kd.bos.form.control.Control;

public class CustomControl extends Control {
    private Object data;

    /** Pushes data to the front-end control. */
    public void setData(Object data) {
        this.data = data;
    }

    /** The last data pushed, or null. */
    public Object getData() {
        return data;
    }
}
