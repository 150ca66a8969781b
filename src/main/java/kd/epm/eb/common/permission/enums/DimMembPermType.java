package kd.epm.eb.common.permission.enums;

/**
 * 维度成员的数据权限类型；boxKey 为权限表格中该类型的勾选列，也是权限记录（eb_dimmembperm）的字段。
 */
public enum DimMembPermType {

    READ("read"),
    WRITE("write"),
    MANAGER("manager"),
    GIVE("give"),
    DATAPERMEXTENDS("datapermextends");

    private final String boxKey;

    DimMembPermType(String boxKey) {
        this.boxKey = boxKey;
    }

    public String getBoxKey() {
        return boxKey;
    }
}
