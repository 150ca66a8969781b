/*
 * Mutable bean for one permitted member, built by ExcelQueryValue.getUserPermissionMember. That
 * method fills every field and sets permission only to write or read; a member with no access
 * produces no instance.
 */
package kd.epm.eb.formplugin.excel.excelEntity;

/**
 * Excel 插件取数：用户有权限的维度成员：维度、成员及权限（读、写）
 */
public class ExcelPermissionEntity {

    private String dimensionNumber;
    private String memberNumber;
    /**
     * The view the member list was read from, copied from the request into every entity of one
     * call.
     */
    private Long viewId;
    private String permission;

    public String getDimensionNumber() {
        return dimensionNumber;
    }

    public void setDimensionNumber(String dimensionNumber) {
        this.dimensionNumber = dimensionNumber;
    }

    public String getMemberNumber() {
        return memberNumber;
    }

    public void setMemberNumber(String memberNumber) {
        this.memberNumber = memberNumber;
    }

    public Long getViewId() {
        return viewId;
    }

    public void setViewId(Long viewId) {
        this.viewId = viewId;
    }

    public String getPermission() {
        return permission;
    }

    public void setPermission(String permission) {
        this.permission = permission;
    }
}
