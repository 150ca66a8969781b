/*
 * Immutable display unit of a formula: its kind, a lookup key, the text to show and the fetched
 * value, produced by ExpressionBridgeReflector.parseText.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.panel;

/**
 * 公式的一个展示单元：成员（key 为成员引用，value 为取到的值）、函数（showString 为函数名）或一段文本。
 */
public class ExprPanel {
    private final ExprPanelType type;
    /**
     * For members this is the member key (prefix plus index); for functions it is the function
     * name; for text panels it is null.
     */
    private final String key;
    private final String showString;
    /**
     * For members the string "NULL" when no value was found; for functions it may be null; for
     * text always null.
     */
    private final String value;

    public ExprPanel(ExprPanelType type, String key, String showString, String value) {
        this.type = type;
        this.key = key;
        this.showString = showString;
        this.value = value;
    }

    public ExprPanelType getType() { return type; }

    public String getKey() { return key; }

    public String getShowString() { return showString; }

    public String getValue() { return value; }

    /** 成员和函数可点开查看其来源，文本不可 */
    public boolean isCanClick() { return type != ExprPanelType.String; }
}
