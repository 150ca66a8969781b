/*
 * Adds row validation to the export handler for imports. The runtime type of the source setting
 * picks a ledger or EB validator, built with the source flag true. The target side is checked only
 * when its setting is an EB one, with the flag false, and any other setting type goes unchecked.
 * Both validators share the row map and the import context, so errors from both sides collect per
 * row.
 */
package kd.epm.eb.formplugin.dataintegration.plugin.syssetting;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.business.billimpexp.ImportContext;
import kd.epm.eb.business.dataintegration.entity.syssetting.EbSysSetting;
import kd.epm.eb.business.dataintegration.entity.syssetting.GlSysSetting;
import kd.epm.eb.formplugin.dataintegration.plugin.syssetting.validate.EbMemberMapImpValidator;
import kd.epm.eb.formplugin.dataintegration.plugin.syssetting.validate.GlMemberMapImpValidator;

/**
 * 维度成员映射的导入：列同导出，两侧系统的成员按其设置校验导入的行（账务成员、EB维度成员）
 */
public class MemberMapImportHandler extends MemberMapExportHandler {

    @Override
    public void validRows(Map<Integer, DynamicObject> rows, ImportContext context) {
        if (getSourceSysSetting() instanceof GlSysSetting) {
            new GlMemberMapImpValidator(getSourceSysSetting(), context, true).validRow(rows);
        } else if (getSourceSysSetting() instanceof EbSysSetting) {
            new EbMemberMapImpValidator(getSourceSysSetting(), context, true).validRow(rows);
        }
        if (getTargetSysSetting() instanceof EbSysSetting) {
            new EbMemberMapImpValidator(getTargetSysSetting(), context, false).validRow(rows);
        }
    }
}
