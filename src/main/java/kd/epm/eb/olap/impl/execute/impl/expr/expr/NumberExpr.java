/*
 * Expression for one side of a formula that is just a number, such as the 2 in "[Account.A1] = 2".
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import java.util.List;

import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;
import kd.epm.eb.olap.impl.utils.expr.ExpressionBridgeReflector;

/**
 * 数字
 */
public class NumberExpr implements IExpress {

    private final String text;

    public NumberExpr(String text) {
        this.text = text;
    }

    public String toMdx() {
        return text;
    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        // Parsing text with no brackets or '@' yields a single String panel, so "2" renders as one
        // unclickable text panel.
        return ExpressionBridgeReflector.parseText(text).toPanel(env);
    }

    @Override
    public boolean checkRightHasNumber() {
        // The whole side is a number, so the answer is always true.
        return true;
    }
}
