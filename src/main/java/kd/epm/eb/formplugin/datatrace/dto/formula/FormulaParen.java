/*
 * Serializable formula element that holds one symbol string; its constructor tags every instance
 * "paren", distinct from chips and operators.
 */
package kd.epm.eb.formplugin.datatrace.dto.formula;

import java.io.Serializable;

public class FormulaParen extends FormulaElement implements Serializable {
    private static final long serialVersionUID = 1L;

    private String symbol;

    public FormulaParen() {
        this.type = "paren";
    }

    public String getSymbol() { return symbol; }
    public void setSymbol(String symbol) { this.symbol = symbol; }
}
