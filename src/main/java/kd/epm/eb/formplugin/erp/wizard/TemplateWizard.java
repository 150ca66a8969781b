package kd.epm.eb.formplugin.erp.wizard;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.business.erp.dto.DisSchemeContext;
import kd.epm.eb.business.erp.enums.EbStrategyEnum;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.formplugin.erp.scheme.main.ErpSchemeMainPlugin;
import kd.epm.epbs.business.erp.bean.McDisSchemeDetailSaveBean;

/**
 * 分发方案向导：模板，方案选用的模板与模板目录
 */
public class TemplateWizard implements IWizard {

    @Override
    public int getIndex() {
        return 0;
    }

    @Override
    public boolean hasPrevious() {
        return false;
    }

    @Override
    public boolean hasNext() {
        return true;
    }

    @Override
    public boolean loadData(ErpSchemeMainPlugin plugin) {
        return true;
    }

    @Override
    public boolean validate(ErpSchemeMainPlugin plugin) {
        DisSchemeContext context = plugin.getSchemeContext();
        if (CollectionUtils.isEmpty(context.getSelectedTemplateIds()) && CollectionUtils.isEmpty(context.getSelectedTemplateCataLogIds())) {
            plugin.getView().showTipNotification(ResManager.loadKDString("请选择分发的模板。", "TemplateWizard_0", "epm-eb-formplugin"));
            return false;
        }
        return true;
    }

    @Override
    public void storeData(ErpSchemeMainPlugin plugin) {
    }

    @Override
    public Map<String, List<McDisSchemeDetailSaveBean>> getSaveData(ErpSchemeMainPlugin plugin) {
        DisSchemeContext context = plugin.getSchemeContext();
        List<McDisSchemeDetailSaveBean> beans = new ArrayList<>(16);
        if (context.getSelectedTemplateIds() != null) {
            context.getSelectedTemplateIds().forEach(id -> beans.add(new McDisSchemeDetailSaveBean(ErpSchemeMainPlugin.TEMPLATE, id)));
        }
        if (context.getSelectedTemplateCataLogIds() != null) {
            context.getSelectedTemplateCataLogIds().forEach(id -> beans.add(new McDisSchemeDetailSaveBean(ErpSchemeMainPlugin.TEMPLATE_CATALOG, id)));
        }
        return Collections.singletonMap(EbStrategyEnum.TEMPLATE.getNumber(), beans);
    }
}
