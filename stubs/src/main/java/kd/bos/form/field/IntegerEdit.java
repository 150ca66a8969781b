// Stand-in for the host platform's integer field editor: the field holds an Integer.
package kd.bos.form.field;

public class IntegerEdit extends FieldEdit {
}
