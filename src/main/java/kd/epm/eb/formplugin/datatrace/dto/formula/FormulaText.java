/*
 * A plain text element of a formula. The constructor fixes type to text, and content stays null
 * until set.
 */
package kd.epm.eb.formplugin.datatrace.dto.formula;

import java.io.Serializable;

public class FormulaText extends FormulaElement implements Serializable {
    private static final long serialVersionUID = 1L;

    private String content;

    public FormulaText() {
        this.type = "text";
    }

    public String getContent() { return content; }
    public void setContent(String content) { this.content = content; }
}
