// Stand-in for the host platform's text property of an entity: a named text field with a maximum length.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class TextProp extends DynamicProperty {
    private static final long serialVersionUID = 1L;

    private int maxLenth = 255;

    public TextProp() {
        super(null, String.class);
    }

    public int getMaxLenth() {
        return maxLenth;
    }

    public void setMaxLenth(int maxLenth) {
        this.maxLenth = maxLenth;
    }
}
