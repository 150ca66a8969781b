/*
 * Holds a list of script strings for the front end; the setter stores the list reference and
 * returns this, so it can be chained.
 */
package kd.epm.eb.common.pojo;

import java.io.Serializable;
import java.util.List;

/**
 * 前端执行的脚本
 */
public class EvalPojo implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<String> evalStringList;

    public List<String> getEvalStringList() {
        return evalStringList;
    }

    public EvalPojo setEvalStringList(List<String> evalStringList) {
        this.evalStringList = evalStringList;
        return this;
    }
}
