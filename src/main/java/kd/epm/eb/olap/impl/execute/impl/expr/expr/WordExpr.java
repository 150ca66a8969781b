/*
 * Expression for one side of a formula that is not a bare number; it renders through the generic
 * text parser and looks for numeric literals outside member references and function names.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import java.util.List;
import java.util.regex.Pattern;

import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;
import kd.epm.eb.olap.impl.utils.expr.ExpressionBridgeReflector;

/**
 * 文本：成员引用、函数、运算与关键字（如 NULL）
 */
public class WordExpr implements IExpress {

    /** 成员引用与函数名之外独立的数字 */
    private static final Pattern NUMBER = Pattern.compile("(?<![\\w.])\\d+(\\.\\d+)?(?![\\w.])");

    private final String text;

    public WordExpr(String text) {
        this.text = text;
    }

    public String toMdx() {
        return text;
    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        return ExpressionBridgeReflector.parseText(text).toPanel(env);
    }

    @Override
    public boolean checkRightHasNumber() {
        // References and function names are replaced with a space rather than removed so that text
        // on both sides cannot merge into one token; for "[Account.A2]*2" the text becomes " *2"
        // and the trailing 2 matches, while "@Sum2([Account.A2])" leaves only "(" ")" and does not
        // match.
        return NUMBER.matcher(text.replaceAll("\\[[^\\]]*\\]", " ").replaceAll("@\\w+", " ")).find();
    }
}
