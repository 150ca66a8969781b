/*
 * Serializable formula element that holds one symbol string; its constructor tags every instance
 * "operator", distinct from chips and parens.
 */
package kd.epm.eb.formplugin.datatrace.dto.formula;

import java.io.Serializable;

public class FormulaOperator extends FormulaElement implements Serializable {
    private static final long serialVersionUID = 1L;

    private String symbol;

    public FormulaOperator() {
        this.type = "operator";
    }

    public String getSymbol() { return symbol; }
    public void setSymbol(String symbol) { this.symbol = symbol; }
}
