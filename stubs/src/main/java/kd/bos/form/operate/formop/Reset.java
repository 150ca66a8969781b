// Stand-in for the host platform's reset operation: the form's data is created anew.
package kd.bos.form.operate.formop;

import kd.bos.form.operate.FormOperate;

public class Reset extends FormOperate {
}
