// Stand-in for the host platform's paddings of a control's style.
package kd.bos.metadata.form;

public class Padding extends Margin {
}
