/*
 * The two groups that DimMembPermType uses to split the permission types.
 */
package kd.epm.eb.common.permission.enums;

/**
 * 权限类型的分组：数据权限页面设读、写、授权与权限延伸；管理权限页面设管理
 */
public enum PermGroupEnum {
    DATA,
    MANAGE
}
