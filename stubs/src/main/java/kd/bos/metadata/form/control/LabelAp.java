// Stand-in for the host platform's label metadata: its text is its name.
package kd.bos.metadata.form.control;

import kd.bos.entity.Tips;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.metadata.form.ControlAp;

public class LabelAp extends ControlAp<Label> {
    public void setAutoTextWrap(boolean autoTextWrap) {
        properties.put("autoTextWrap", autoTextWrap);
    }

    public void setClickable(boolean clickable) {
        properties.put("clickable", clickable);
    }

    public void setFontSize(int fontSize) {
        properties.put("fs", fontSize);
    }

    public void setCtlTips(Tips tips) {
        properties.put("tips", tips);
    }

    @Override
    protected Control newControl() {
        Label label = new Label();
        label.setText(getName() == null ? null : getName().toString());
        return label;
    }
}
