// Stand-in for the host platform's column group metadata of an entry grid.
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ContainerAp;

public class EntryFieldGroupAp extends ContainerAp {
    public void setFreeze(boolean freeze) {
        properties.put("freeze", freeze);
    }
}
