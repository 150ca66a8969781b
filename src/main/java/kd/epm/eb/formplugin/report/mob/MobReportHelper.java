package kd.epm.eb.formplugin.report.mob;

import java.util.List;

import kd.epm.eb.formplugin.utils.TemplateHelper;

/**
 * 模板的手机端报表配置（eb_mobreportconfig：template、number、mobconfig）
 */
public class MobReportHelper {

    public static void deleteConfig(List<Long> templateIds) {
        TemplateHelper.deleteByTemplate("eb_mobreportconfig", "template", templateIds);
    }
}
