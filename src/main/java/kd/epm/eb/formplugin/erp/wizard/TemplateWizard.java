/*
 * First wizard step of the distribution scheme, editing the template and template catalog
 * selection held in two multi-select fields. loadData copies the context into the fields and
 * validate requires at least one selection. storeData copies the fields back; when the template
 * ids differ, it reruns DimensionWizard so the member list follows the templates. getSaveData
 * emits detail beans under the template strategy.
 */
package kd.epm.eb.formplugin.erp.wizard;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.business.erp.dto.DisSchemeContext;
import kd.epm.eb.business.erp.enums.EbStrategyEnum;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.formplugin.erp.scheme.main.ErpSchemeMainPlugin;
import kd.epm.epbs.business.erp.bean.McDisSchemeDetailSaveBean;

/**
 * 分发方案向导：模板，方案选用的模板与模板目录（界面上的多选字段 template、templatecatalog）
 */
public class TemplateWizard implements IWizard {

    /**
     * Field keys on the page, separate from the entity numbers in ErpSchemeMainPlugin that are
     * used when saving.
     */
    private static final String TEMPLATE = "template";
    private static final String TEMPLATE_CATALOG = "templatecatalog";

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
        DisSchemeContext context = plugin.getSchemeContext();
        // Fields are set inside beginInit/endInit so that filling them does not run change
        // handling.
        plugin.getModel().beginInit();
        plugin.getModel().setValue(TEMPLATE, context.getSelectedTemplateIds());
        plugin.getModel().setValue(TEMPLATE_CATALOG, context.getSelectedTemplateCataLogIds());
        plugin.getModel().endInit();
        return true;
    }

    @Override
    public boolean validate(ErpSchemeMainPlugin plugin) {
        // Either a template or a catalog is enough to continue.
        if (getIds(plugin, TEMPLATE).isEmpty() && getIds(plugin, TEMPLATE_CATALOG).isEmpty()) {
            plugin.getView().showTipNotification(ResManager.loadKDString("请选择分发的模板。", "TemplateWizard_0", "epm-eb-formplugin"));
            return false;
        }
        return true;
    }

    /**
     * 多选字段中选中的对象id
     */
    private static List<Long> getIds(ErpSchemeMainPlugin plugin, String field) {
        List<Long> ids = new ArrayList<>(16);
        Object value = plugin.getModel().getValue(field);
        if (value instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) value) {
                // Each selected row of a multi-select field points to its base data through
                // fbasedataid_id; a field value that is not a collection gives an empty list.
                ids.add(row.getLong("fbasedataid_id"));
            }
        }
        return ids;
    }

    @Override
    public void storeData(ErpSchemeMainPlugin plugin) {
        DisSchemeContext context = plugin.getSchemeContext();
        List<Long> templateIds = getIds(plugin, TEMPLATE);
        // List.equals compares both order and content, so a selection of [1, 2] against a stored
        // [2, 1] counts as changed, as does any list against a null stored selection. Catalog ids
        // are not compared.
        boolean changed = !templateIds.equals(context.getSelectedTemplateIds());
        context.setSelectedTemplateIds(templateIds);
        context.setSelectedTemplateCataLogIds(getIds(plugin, TEMPLATE_CATALOG));
        // Written back before DimensionWizard runs, because its loadData reads the template ids
        // from the cached context.
        plugin.setSchemeContext(context);
        // 模板变了，分发的成员随之为新模板引用的成员：维度步骤列出并记下
        if (changed) {
            DimensionWizard dimensionWizard = new DimensionWizard();
            dimensionWizard.loadData(plugin);
            dimensionWizard.storeData(plugin);
        }
    }

    @Override
    public Map<String, List<McDisSchemeDetailSaveBean>> getSaveData(ErpSchemeMainPlugin plugin) {
        DisSchemeContext context = plugin.getSchemeContext();
        List<McDisSchemeDetailSaveBean> beans = new ArrayList<>(16);
        if (CollectionUtils.isNotEmpty(context.getSelectedTemplateIds())) {
            // Saved under the entity numbers eb_templateentity and eb_templatecatalog, one bean
            // per id.
            context.getSelectedTemplateIds().forEach(id -> beans.add(new McDisSchemeDetailSaveBean(ErpSchemeMainPlugin.TEMPLATE, id)));
        }
        if (CollectionUtils.isNotEmpty(context.getSelectedTemplateCataLogIds())) {
            context.getSelectedTemplateCataLogIds().forEach(id -> beans.add(new McDisSchemeDetailSaveBean(ErpSchemeMainPlugin.TEMPLATE_CATALOG, id)));
        }
        return Collections.singletonMap(EbStrategyEnum.TEMPLATE.getNumber(), beans);
    }
}
