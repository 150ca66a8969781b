/*
 * Fixed negative node ids for the variable tree's folders and the current-member system variable
 * in the member picker.
 */
package kd.epm.eb.common.member.f7;

/**
 * 成员选择控件的固定节点 id：变量树的文件夹与系统变量
 */
public class F7Constant {

    private F7Constant() {
    }

    /** 变量类型文件夹 */
    public static final Long VAR_TYPE_ID = -100L;
    /** 多值变量文件夹 */
    public static final Long MULTI_VAR_ID = -101L;
    /** 单值变量文件夹 */
    public static final Long SINGLE_VAR_ID = -102L;
    /** 系统变量“当前成员” */
    public static final Long ENTITY_SYSTEM_VAR_ID = -200L;
}
