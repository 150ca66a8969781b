/*
 * A function element of a formula. The constructor fixes type to function; name and depth are
 * plain fields, and depth is 0 until set.
 */
package kd.epm.eb.formplugin.datatrace.dto.formula;

import java.io.Serializable;

public class FormulaFunction extends FormulaElement implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name;
    private int depth;

    public FormulaFunction() {
        this.type = "function";
    }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public int getDepth() { return depth; }
    public void setDepth(int depth) { this.depth = depth; }
}
