/*
 * A dimension group used in permission checks: its dimension numbers, and for configured groups
 * also a name and each dimension's id, name and number.
 */
package kd.epm.eb.common.permission.pojo;

import java.io.Serializable;
import java.util.List;
import java.util.stream.Collectors;

import kd.epm.eb.common.pojo.BasedataPojo;

/**
 * 维度组合权限的一个组合：参与组合的维度
 */
public class PermDimGroup implements Serializable {
    private static final long serialVersionUID = 1L;

    private final List<String> dimNumbers;
    private String name;
    private List<BasedataPojo> dimGroup;

    /**
     * Built from numbers alone, the group keeps name and dimGroup null.
     */
    public PermDimGroup(List<String> dimNumbers) {
        this.dimNumbers = dimNumbers;
    }

    /** 设置的授权维度组合：名称与其维度 */
    public PermDimGroup(String name, List<BasedataPojo> dimGroup) {
        // Numbers are taken in the same order as dimGroup, so getDimNumbers and getDimGroup line
        // up by index.
        this(dimGroup.stream().map(BasedataPojo::getNumber).collect(Collectors.toList()));
        this.name = name;
        this.dimGroup = dimGroup;
    }

    public String getName() {
        return name;
    }

    public List<BasedataPojo> getDimGroup() {
        return dimGroup;
    }

    public List<String> getDimNumbers() {
        return dimNumbers;
    }
}
