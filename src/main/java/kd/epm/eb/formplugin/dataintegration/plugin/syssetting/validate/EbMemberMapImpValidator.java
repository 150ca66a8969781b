/*
 * Checks the EB member columns of imported mapping rows against the model named by the import
 * context's model param. validRow checks the main column and, on the source side with the
 * reference field on, the assist column too, both in the setting's single view. validMember
 * collects the column's codes, fetches the matching members in one batch and passes code-to-name
 * and code-to-id maps to the base class, which flags or fills each row.
 */
package kd.epm.eb.formplugin.dataintegration.plugin.syssetting.validate;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.business.billimpexp.ImportContext;
import kd.epm.eb.business.dataintegration.entity.syssetting.EbSysSetting;
import kd.epm.eb.business.dataintegration.entity.syssetting.SysSettingInfo;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.utils.IDUtils;

/**
 * EB的维度成员：编码须是设置的维度（视图）中的成员，名称按编码回填；体系取自导入参数 model
 */
public class EbMemberMapImpValidator extends MemberMapImpValidator {

    private final Long modelId;

    private final boolean isSourceSystem;

    public EbMemberMapImpValidator(SysSettingInfo sysSettingInfo, ImportContext importContext, boolean isSourceSystem) {
        super(sysSettingInfo, importContext, isSourceSystem);
        this.modelId = IDUtils.toLong(importContext.getParams().get("model"));
        this.isSourceSystem = isSourceSystem;
    }

    @Override
    public void validRow(Map<Integer, DynamicObject> rowFromFile) {
        EbSysSetting setting = (EbSysSetting) this.getSysSettingInfo();
        validMember(rowFromFile, setting.getDim(), setting.getView(), false);
        // 辅助列只在源系统一侧
        if (isSourceSystem && setting.isUseRefField()) {
            validMember(rowFromFile, setting.getRefDim(), setting.getView(), true);
        }
    }

    private void validMember(Map<Integer, DynamicObject> rowFromFile, Long dimId, Long viewId, boolean isRef) {
        // With no dimension id, or a dimension missing from the cache, the maps stay empty, so
        // every non-empty code in the column is reported as missing.
        Dimension dimension = dimId == null ? null : ModelCacheContext.getOrCreate(modelId).getDimension(dimId);
        Map<String, String> numberName = new HashMap<>(16);
        Map<String, Long> numberId = new HashMap<>(16);
        if (dimension != null) {
            Set<String> numbers = new HashSet<>(rowFromFile.size());
            // Codes go into a set, so a code repeated across rows is looked up once.
            rowFromFile.forEach((seq, rowObj) -> numbers.add(rowObj.getString(getFieldKey(isRef))));
            for (Member member : dimension.getMemberByNumbers(viewId, numbers)) {
                numberName.put(member.getNumber(), member.getName());
                numberId.put(member.getNumber(), member.getId());
            }
        }
        // 目标列没有成员id列
        vailNumberAndFillName(rowFromFile, numberName, isSourceSystem ? numberId : null, isRef);
    }
}
