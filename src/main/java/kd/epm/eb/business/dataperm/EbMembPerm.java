package kd.epm.eb.business.dataperm;

/**
 * 按维度成员控制数据权限的表单
 */
public interface EbMembPerm {
}
