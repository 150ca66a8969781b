// Stand-in for the host platform's operation of a form.
package kd.bos.form.operate;

public class FormOperate extends AbstractOperate {
}
