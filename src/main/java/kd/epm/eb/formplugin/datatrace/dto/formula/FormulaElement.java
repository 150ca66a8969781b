/*
 * Serializable base of formula elements. type has no setter, so each subclass fixes it in its
 * constructor.
 */
package kd.epm.eb.formplugin.datatrace.dto.formula;

import java.io.Serializable;

/**
 * 公式元素基类：type 标明元素种类（chip、operator、paren、function、text）。
 */
public abstract class FormulaElement implements Serializable {
    private static final long serialVersionUID = 1L;

    protected String type;

    public String getType() { return type; }
}
