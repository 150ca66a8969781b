// Stand-in for the host platform's tab metadata.
package kd.bos.metadata.form.container;

import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.metadata.form.ContainerAp;

public class TabAp extends ContainerAp {
    public void setTabStyle(int tabStyle) {
        properties.put("tabStyle", tabStyle);
    }

    @Override
    protected Control newControl() {
        return new Tab();
    }
}
