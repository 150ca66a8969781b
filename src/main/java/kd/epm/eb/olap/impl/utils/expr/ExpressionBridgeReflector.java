/*
 * Parses rule formulas into IExpress objects in two modes: parse splits at an equals sign that is
 * outside member references, and parseText tokenizes the text in order into members, functions and
 * plain text. Tokenizing happens once; the returned lambda is the IExpress and builds panels on
 * each call from the given PanelEnvironment. Member keys come from a counter over the whole
 * formula, which ShowBizRuleUtils reproduces when it builds member values, so both must number
 * members the same way.
 */
package kd.epm.eb.olap.impl.utils.expr;

import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.common.rule.showbizrule.ReportShowBizRuleMemberBo;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.BinaryExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.NumberExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.WordExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanelType;

/**
 * 规则公式解析。公式中成员引用写作 [维度.成员,维度.成员]，函数写作 @函数名(...)，
 * 其余为运算符、括号、数字与文本。例如 [Account.A1] = [Account.A2] + [Account.A3] * 2。
 */
public class ExpressionBridgeReflector {

    /** 公式中第 n 个成员引用（从 0 数起，左边的成员为 0）的成员键为此前缀加 n，报表上的规则按它找成员 */
    public static final String MEMBER_KEY_PREFIX = "formult`";

    private ExpressionBridgeReflector() {
    }

    public static IExpress parse(String formula) {
        // Only the first '=' is considered; a formula that starts with '=' has equals at 0 and is
        // parsed as plain text.
        int equals = formula.indexOf('=');
        // The '=' is outside a reference when the last ']' before it is at or after the last '[';
        // with no brackets both are -1 and the test passes, while "[Dim.a=b]" finds '[' later than
        // ']' and falls back to parseText.
        if (equals > 0 && formula.lastIndexOf(']', equals) >= formula.lastIndexOf('[', equals)) {
            return new BinaryExpr("=", parseSide(formula.substring(0, equals)), parseSide(formula.substring(equals + 1)),
                    parseText(formula));
        }
        return parseText(formula);
    }

    /** 等号一边：数字为 NumberExpr，其余为 WordExpr */
    private static IExpress parseSide(String side) {
        String text = side.trim();
        // An optional minus sign, digits and an optional fraction make a NumberExpr, so " -2.5 "
        // is a number but "[Account.A2]*2" is a WordExpr.
        return text.matches("-?\\d+(\\.\\d+)?") ? new NumberExpr(text) : new WordExpr(text);
    }

    /** 不分左右，按顺序切分为成员、函数与其余文本 */
    public static IExpress parseText(String formula) {
        List<String[]> tokens = new ArrayList<>(16);
        StringBuilder text = new StringBuilder();
        // Counts member references across the whole text, so "[Account.A1] = [Account.A2] * 2"
        // gives the keys prefix plus 0 and prefix plus 1.
        int members = 0;
        int i = 0;
        while (i < formula.length()) {
            char c = formula.charAt(i);
            if (c == '[') {
                int end = formula.indexOf(']', i);
                if (end < 0) {
                    // A '[' without a later ']' anywhere fails the whole parse rather than being
                    // read as text.
                    throw new IllegalArgumentException("unclosed member reference: " + formula);
                }
                // Pending text is flushed before each member or function so that panels keep the
                // order they had in the formula.
                flush(text, tokens);
                // Member tokens hold type, key and the trimmed text inside the brackets; function
                // and text tokens hold only type and text.
                tokens.add(new String[]{ExprPanelType.Member.name(), MEMBER_KEY_PREFIX + members++, formula.substring(i + 1, end).trim()});
                i = end + 1;
            } else if (c == '@') {
                int end = i + 1;
                // The function name is the run of letters and digits after '@'; a lone '@' gives
                // an empty name, and the following '(' stays in the text.
                while (end < formula.length() && Character.isLetterOrDigit(formula.charAt(end))) {
                    end++;
                }
                flush(text, tokens);
                tokens.add(new String[]{ExprPanelType.Function.name(), formula.substring(i + 1, end)});
                i = end;
            } else {
                text.append(c);
                i++;
            }
        }
        // The final flush keeps trailing text such as " * 2" at the end of the formula.
        flush(text, tokens);
        // The lambda stands for IExpress because the interface has one abstract method; it
        // captures the token list, so the same parse can be rendered against different
        // environments.
        return env -> {
            List<ExprPanel> panels = new ArrayList<>(tokens.size());
            for (String[] token : tokens) {
                ExprPanelType type = ExprPanelType.valueOf(token[0]);
                if (type == ExprPanelType.Member) {
                    ReportShowBizRuleMemberBo member = env.getRuleMemberMap() != null ? env.getRuleMemberMap().get(token[1]) : null;
                    // Falls back to the raw reference text, for example "Account.A2", when the
                    // environment has no member or no name for the key.
                    String show = member != null && member.getName() != null ? member.getName() : token[2];
                    String value = member != null && member.getValue() != null ? member.getValue().toString() : "NULL";
                    panels.add(new ExprPanel(type, token[1], show, value));
                } else if (type == ExprPanelType.Function) {
                    String value = env.getFuncValueMap() != null ? env.getFuncValueMap().get(token[1]) : null;
                    panels.add(new ExprPanel(type, token[1], token[1], value));
                } else {
                    panels.add(new ExprPanel(type, null, token[1], null));
                }
            }
            return panels;
        };
    }

    /**
     * Adds the buffered text as a String token and clears the buffer; it does nothing when the
     * buffer is empty, so adjacent members produce no empty panels.
     */
    private static void flush(StringBuilder text, List<String[]> tokens) {
        if (text.length() > 0) {
            tokens.add(new String[]{ExprPanelType.String.name(), text.toString()});
            text.setLength(0);
        }
    }
}
