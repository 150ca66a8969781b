package kd.epm.eb.spread.template;

import kd.epm.eb.common.member.f7.MemberF7Parameter;

/**
 * 模板成员的排除设置
 */
public class TemplateRemoveHelper {

    private static final TemplateRemoveHelper INSTANCE = new TemplateRemoveHelper();

    public static TemplateRemoveHelper getInstance() {
        return INSTANCE;
    }

    /** 只有成员（类型 A）可以排除：属性值、变量等行的“排除”不可编辑 */
    public boolean needSetNotEnableBoolan(MemberF7Parameter f7Param, String memberType) {
        return !"A".equals(memberType);
    }
}
