// Stand-in for the host platform's text field metadata.
package kd.bos.metadata.entity.commonfield;

public class TextField extends Field {
    public void setEditStyle(int editStyle) {
        properties.put("editStyle", editStyle);
    }

    public void setMaxLength(int maxLength) {
        properties.put("maxLength", maxLength);
    }
}
