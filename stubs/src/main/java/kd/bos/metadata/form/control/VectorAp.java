// Stand-in for the host platform's vector icon metadata.
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

public class VectorAp extends ControlAp {
    public void setfontClass(String fontClass) {
        properties.put("fontClass", fontClass);
    }
}
