package kd.epm.eb.spread.utils.ReportVar;

import kd.epm.eb.spread.template.dimension.IDimensionMember;

/**
 * 模板中的变量成员：编码以 $ 开头，后接变量编码，如 $CurrentYear
 */
public class TemplateVarUtil {

    public static final String VAR_PREFIX = "$";

    private TemplateVarUtil() {
    }

    public static boolean checkIsVar(IDimensionMember member, String dimNumber) {
        return member != null && member.getNumber() != null && member.getNumber().startsWith(VAR_PREFIX)
                && member.getNumber().length() > VAR_PREFIX.length();
    }
}
