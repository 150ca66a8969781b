// Stand-in for the host platform's container metadata: settings of a control that holds other controls.
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.container.Container;
import kd.bos.form.control.Control;

public class ContainerAp extends ControlAp {
    private final List<ControlAp<?>> items = new ArrayList<>();

    public List<ControlAp<?>> getItems() {
        return items;
    }

    public void setGrow(int grow) {
        properties.put("grow", grow);
    }

    public void setShrink(int shrink) {
        properties.put("shrink", shrink);
    }

    public void setWrap(boolean wrap) {
        properties.put("wrap", wrap);
    }

    public void setDirection(String direction) {
        properties.put("direction", direction);
    }

    public void setAlignItems(String alignItems) {
        properties.put("alignItems", alignItems);
    }

    public void setJustifyContent(String justifyContent) {
        properties.put("justifyContent", justifyContent);
    }

    public void setOverflow(String overflow) {
        properties.put("overflow", overflow);
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> map = super.createControl();
        List<Map<String, Object>> children = new ArrayList<>();
        items.forEach(item -> children.add(item.createControl()));
        map.put("items", children);
        return map;
    }

    @Override
    protected Control newControl() {
        return new Container();
    }

    @Override
    public Control buildRuntimeControl() {
        Control control = super.buildRuntimeControl();
        if (control instanceof Container) {
            items.forEach(item -> ((Container) control).getItems().add(item.buildRuntimeControl()));
        }
        return control;
    }
}
