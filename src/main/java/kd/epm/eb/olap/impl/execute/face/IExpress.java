/*
 * Contract for a parsed rule formula: render it in formula order as display panels, and report
 * whether it holds a literal number, which is false unless an implementation overrides it.
 */
package kd.epm.eb.olap.impl.execute.face;

import java.util.List;

import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;

/**
 * 解析后的规则公式。
 */
public interface IExpress {

    /**
     * 按公式顺序转为展示单元：成员、函数与其余文本。
     */
    List<ExprPanel> toPanel(PanelEnvironment env);

    /**
     * 公式中是否写有实数（成员引用、函数之外的数字）。
     */
    default boolean checkRightHasNumber() {
        return false;
    }
}
