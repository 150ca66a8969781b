// Stand-in for the host platform's field editor: the control of a field of the data model.
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.Tips;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {
    private boolean mustInput;
    private Tips tips;
    private String fieldKey;
    private LocaleString caption;

    public String getFieldKey() {
        return fieldKey == null ? key : fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public Tips getTips() {
        return tips;
    }

    public void addTips(Tips tips) {
        this.tips = tips;
    }
}
