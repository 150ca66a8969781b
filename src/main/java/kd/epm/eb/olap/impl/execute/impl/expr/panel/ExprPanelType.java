/*
 * Kinds of formula display panels; the names are stored as token type strings.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.panel;

/**
 * 公式展示单元的种类。
 */
public enum ExprPanelType {
    Member,
    Function,
    String
}
