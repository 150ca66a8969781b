/*
 * Serializable, read-only holder for one dimension relation: its id, its number and its dimension
 * numbers in column order. The list is kept as passed, not copied, so changes to it show through
 * getDimNumbers.
 */
package kd.epm.eb.common.dimension.dimensionrelation;

import java.io.Serializable;
import java.util.List;

/**
 * 一个维度成员关系（eb_dimensionrelation）：关系的维度，按列的顺序
 */
public class DimRelation implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private List<String> dimNumbers;

    public DimRelation(Long id, String number, List<String> dimNumbers) {
        this.id = id;
        this.number = number;
        this.dimNumbers = dimNumbers;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public List<String> getDimNumbers() {
        return dimNumbers;
    }
}
