// Stand-in for the host platform's borders of a control's style.
package kd.bos.metadata.form;

public class Border extends Margin {
}
