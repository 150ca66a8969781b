/*
 * Saves, deletes and renders a template's mobile report configuration. saveConfig runs as part of
 * saving the template: it reads the JSON from the page and writes one eb_mobreportconfig row per
 * template. getMemberDisplay builds the label a mobile cell shows from its dimension members.
 */
package kd.epm.eb.formplugin.report.mob;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.spread.util.GZIPUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.utils.TemplateHelper;
import kd.epm.eb.spread.template.BgTemplate;

/**
 * 模板的手机端报表配置（eb_mobreportconfig：template、number、mobconfig）
 */
public class MobReportHelper {

    private static final String ENTITY = "eb_mobreportconfig";

    public static void deleteConfig(List<Long> templateIds) {
        // Removes every config row whose template field is one of the given ids.
        TemplateHelper.deleteByTemplate(ENTITY, "template", templateIds);
    }

    /**
     * 单元格在手机端显示的内容：按维度顺序取各成员的名称，以“/”相连
     */
    public static String getMemberDisplay(IModelCacheHelper modelCacheHelper, String[] orderedDimNumbers,
                                          Map<String, String> memNumbers, Long bizModelId) {
        List<String> names = new ArrayList<>(orderedDimNumbers.length);
        for (String dimNumber : orderedDimNumbers) {
            String memberNumber = memNumbers.get(dimNumber);
            // Dimensions the cell has no member for are skipped, so no empty segment appears
            // between separators.
            if (memberNumber == null) {
                continue;
            }
            Member member = modelCacheHelper.getMemberByAnyView(bizModelId, dimNumber, memberNumber);
            // Uses the member number when no view holds the member. Order [Entity, Account] with
            // only Account = 1001 present gives just that member's name, without a separator.
            names.add(member == null ? memberNumber : member.getName());
        }
        return String.join("/", names);
    }

    /**
     * 保存模板时一并保存手机端设置（页面缓存中的 JSON）：没有设置时不动，“clear”时删去，否则压缩后存下
     */
    public static void saveConfig(BgTemplate template, String config, IModelCacheHelper modelCacheHelper) {
        if (StringUtils.isEmpty(config)) {
            return;
        }
        List<Long> templateIds = new ArrayList<>(1);
        templateIds.add(template.getId());
        // The literal "clear" marks an explicit removal of the settings rather than JSON to store.
        if ("clear".equals(config)) {
            deleteConfig(templateIds);
            return;
        }
        // Updates the template's existing row when one is found, otherwise creates it, so each
        // template keeps a single config row.
        DynamicObject row = BusinessDataServiceHelper.loadSingle(ENTITY, new QFilter[]{new QFilter("template", "=", template.getId())});
        if (row == null) {
            row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            row.set("template", template.getId());
        }
        // Copies the template number on every save so the row follows any change to it.
        row.set("number", template.getNumber());
        // Stores the JSON gzip-compressed and Base64-encoded; readers must reverse both steps.
        row.set("mobconfig", GZIPUtils.zipAndBase64(config));
        SaveServiceHelper.save(row);
    }
}
