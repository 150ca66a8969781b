// Stand-in for the host platform's event where a base-data filter column names the field it depends on.
package kd.bos.form.control.events;

import java.util.EventObject;

public class BaseDataColumnDependFieldSetEvent extends EventObject {
    private final String fieldName;
    private String dependField;

    public BaseDataColumnDependFieldSetEvent(Object source, String fieldName) {
        super(source);
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getDependField() {
        return dependField;
    }

    public void setDependField(String dependField) {
        this.dependField = dependField;
    }
}
