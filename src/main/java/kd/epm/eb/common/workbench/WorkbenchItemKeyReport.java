/*
 * Button keys are plain string constants; each key's display rule is the ShowItemAnnotation on its
 * field, which stays available at runtime through reflection.
 */
package kd.epm.eb.common.workbench;

import kd.epm.eb.common.workbench.annotation.ShowItemAnnotation;

/**
 * 报表页工具栏中按规则控制显示的按钮；没有注解的按钮隐藏
 */
public class WorkbenchItemKeyReport {

    @ShowItemAnnotation("always")
    public static final String BTN_BATCH_EXPORT = "btn_batch_export_rpt";

    @ShowItemAnnotation("isShowBtnReCalc")
    public static final String BTN_RECALC = "btn_recalc";

    public static final String BTN_CIRCULATION = "btn_circulation";

    private WorkbenchItemKeyReport() {
    }
}
