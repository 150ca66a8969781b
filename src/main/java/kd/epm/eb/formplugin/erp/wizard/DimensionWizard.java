package kd.epm.eb.formplugin.erp.wizard;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.epm.eb.business.erp.dto.DisSchemeContext;
import kd.epm.eb.business.erp.enums.BizEntityLoadProperty;
import kd.epm.eb.business.erp.enums.EbStrategyEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.formplugin.erp.scheme.main.ErpSchemeMainPlugin;
import kd.epm.epbs.business.erp.bean.McDisSchemeDetailSaveBean;

/**
 * 分发方案向导：维度，方案选用的各维度成员（维度编码 → 视图id → 成员id）
 */
public class DimensionWizard implements IWizard {

    @Override
    public int getIndex() {
        return 1;
    }

    @Override
    public boolean hasPrevious() {
        return true;
    }

    @Override
    public boolean hasNext() {
        return false;
    }

    @Override
    public boolean loadData(ErpSchemeMainPlugin plugin) {
        return true;
    }

    @Override
    public boolean validate(ErpSchemeMainPlugin plugin) {
        return true;
    }

    @Override
    public void storeData(ErpSchemeMainPlugin plugin) {
    }

    @Override
    public Map<String, List<McDisSchemeDetailSaveBean>> getSaveData(ErpSchemeMainPlugin plugin) {
        DisSchemeContext context = plugin.getSchemeContext();
        List<McDisSchemeDetailSaveBean> beans = new ArrayList<>(16);
        if (context.getSelectedMemberIds() != null) {
            context.getSelectedMemberIds().forEach((dimNumber, viewMembers) -> {
                // 成员存于维度的成员树实体，自定义维度为自定义成员树
                SysDimensionEnum dimension = SysDimensionEnum.getEnumByNumber(dimNumber);
                String entity = dimension == null ? BizEntityLoadProperty.MEMBER_USERDEFINED.getEntityNumber() : dimension.getMemberTreemodel();
                viewMembers.values().forEach(ids -> ids.forEach(id -> beans.add(new McDisSchemeDetailSaveBean(entity, id))));
            });
        }
        return Collections.singletonMap(EbStrategyEnum.DIMENSION.getNumber(), beans);
    }
}
