/*
 * Lists the permission columns of a member permission record, each with its field name and the
 * page group it appears on.
 */
package kd.epm.eb.common.permission.enums;

import java.util.ArrayList;
import java.util.List;

/**
 * 维度成员的数据权限类型；number 为权限记录（eb_dimmembperm）的字段，权限表格中该类型的勾选列为 number_box。
 */
public enum DimMembPermType {

    READ("read", PermGroupEnum.DATA),
    WRITE("write", PermGroupEnum.DATA),
    MANAGER("manager", PermGroupEnum.MANAGE),
    GIVE("give", PermGroupEnum.DATA),
    /**
     * Declaration order fixes the order in which getPermTypeListByGroup returns the types.
     */
    DATAPERMEXTENDS("datapermextends", PermGroupEnum.DATA);

    private final String number;
    private final PermGroupEnum group;

    DimMembPermType(String number, PermGroupEnum group) {
        this.number = number;
        this.group = group;
    }

    public String getNumber() {
        return number;
    }

    public String getBoxKey() {
        // For example, WRITE gives "write_box".
        return number + "_box";
    }

    /**
     * DATA yields READ, WRITE, GIVE and DATAPERMEXTENDS in that order; MANAGE yields only MANAGER.
     */
    public static List<DimMembPermType> getPermTypeListByGroup(PermGroupEnum group) {
        List<DimMembPermType> types = new ArrayList<>(4);
        for (DimMembPermType type : values()) {
            if (type.group == group) {
                types.add(type);
            }
        }
        return types;
    }
}
