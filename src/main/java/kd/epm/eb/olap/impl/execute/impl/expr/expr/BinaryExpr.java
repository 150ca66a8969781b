/*
 * Parsed formula split at its equals sign, keeping each side for checks and the whole text for
 * display. ExpressionBridgeReflector.parse builds it only when the equals sign lies outside every
 * member reference.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import java.util.List;

import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;

/**
 * 二元表达式，如规则公式的 左边 = 右边；展示时按整条公式的顺序切分
 */
public class BinaryExpr implements IExpress {

    private final String operator;
    private final IExpress left;
    private final IExpress right;
    /**
     * Parse of the full formula text, kept so display can number members across both sides in one
     * pass.
     */
    private final IExpress whole;

    public BinaryExpr(String operator, IExpress left, IExpress right, IExpress whole) {
        this.operator = operator;
        this.left = left;
        this.right = right;
        this.whole = whole;
    }

    public String getOperator() {
        return operator;
    }

    public IExpress getLeft() {
        return left;
    }

    public IExpress getRight() {
        return right;
    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        // Rendering the whole text instead of the two sides keeps the '=' panel and a single
        // member-key counter, so the left member gets index 0 and right members follow from 1.
        return whole.toPanel(env);
    }

    @Override
    public boolean checkRightHasNumber() {
        // True when either side holds a number, so a numeric literal on the left side also counts.
        return left.checkRightHasNumber() || right.checkRightHasNumber();
    }
}
