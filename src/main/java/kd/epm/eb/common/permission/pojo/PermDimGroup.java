package kd.epm.eb.common.permission.pojo;

import java.io.Serializable;
import java.util.List;

/**
 * 维度组合权限的一个组合：参与组合的维度
 */
public class PermDimGroup implements Serializable {
    private static final long serialVersionUID = 1L;

    private final List<String> dimNumbers;

    public PermDimGroup(List<String> dimNumbers) {
        this.dimNumbers = dimNumbers;
    }

    public List<String> getDimNumbers() {
        return dimNumbers;
    }
}
