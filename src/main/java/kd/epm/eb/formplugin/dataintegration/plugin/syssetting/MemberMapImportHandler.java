package kd.epm.eb.formplugin.dataintegration.plugin.syssetting;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.business.billimpexp.ImportContext;
import kd.epm.eb.business.dataintegration.entity.syssetting.GlSysSetting;
import kd.epm.eb.formplugin.dataintegration.plugin.syssetting.validate.GlMemberMapImpValidator;

/**
 * 维度成员映射的导入：列同导出，源系统为账务时按账务成员校验导入的行
 */
public class MemberMapImportHandler extends MemberMapExportHandler {

    @Override
    public void validRows(Map<Integer, DynamicObject> rows, ImportContext context) {
        if (getSourceSysSetting() instanceof GlSysSetting) {
            new GlMemberMapImpValidator(getSourceSysSetting(), context, true).validRow(rows);
        }
    }
}
