/*
 * Serializable settings of one output column, read-only after construction: id, number, display
 * name, visibility flag and formula.
 */
package kd.epm.eb.common.execanalyse;

import java.io.Serializable;

/**
 * 执行分析方案的输出栏目：栏目编码（预置栏目为 AnalysePreColType 的编码）、显示名称、是否显示、公式
 */
public class SchemeColSetting implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;

    private String number;

    private String showName;

    /**
     * The constructor always overwrites the TRUE default, so a null passed in leaves show null and
     * unboxing it fails.
     */
    private Boolean show = Boolean.TRUE;

    private String formula;

    public SchemeColSetting(Long id, String number, String showName, Boolean show, String formula) {
        this.id = id;
        this.number = number;
        this.showName = showName;
        this.show = show;
        this.formula = formula;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getShowName() {
        return showName;
    }

    public Boolean getShow() {
        return show;
    }

    public String getFormula() {
        return formula;
    }
}
