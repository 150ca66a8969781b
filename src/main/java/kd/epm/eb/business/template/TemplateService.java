/*
 * Services for template editing within a model. Saving and loading style schemes go straight to
 * TemplateProcessHelper. The service also returns or creates the model's default style and checks
 * that a template's number and name are unique in its model. It saves a template while refreshing
 * the page-cached template model, and checks the dimension relations a template selects. The
 * methods keep no state and are reached through the shared instance; both uniqueness checks share
 * one existence query that leaves out the template being edited.
 */
package kd.epm.eb.business.template;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.enums.dimensionEnums.DimRelationScope;
import kd.epm.eb.common.helper.template.TemplateProcessHelper;
import kd.epm.eb.common.template.style.TemplateStylePojo;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;

/**
 * 模板服务：样式方案的保存与默认方案
 */
public class TemplateService {

    /**
     * Single shared instance; the protected constructor still allows subclasses.
     */
    private static final TemplateService INSTANCE = new TemplateService();

    protected TemplateService() {
    }

    public static TemplateService getInstance() {
        return INSTANCE;
    }

    public void saveTemplateStyle(Long modelId, TemplateStylePojo templateStylePojo) {
        TemplateProcessHelper.saveStyle(modelId, templateStylePojo);
    }

    public TemplateStylePojo getByIdTemplateStylePojo(Long styleId) {
        return TemplateProcessHelper.getByIdTemplateStylePojo(styleId);
    }

    /**
     * 体系的默认方案 id；体系还没有默认方案时插入预制方案作为默认
     */
    public Long insertDefaultTemplateStylePojo(Long modelId) {
        // Looks up the style flagged as default for this model; only its id is read.
        QFilter filter = new QFilter("model", "=", modelId).and(new QFilter("isdefault", "=", true));
        kd.bos.dataentity.entity.DynamicObject style = QueryServiceHelper.queryOne(TemplateProcessHelper.STYLE_ENTITY,
                "id", new QFilter[]{filter});
        if (style != null) {
            return style.getLong("id");
        }
        // No default exists yet, so the preset style collection is inserted and the id that helper
        // returns is used as the default.
        return TemplateProcessHelper.insertPresetTemplateStyleCollection(modelId);
    }

    /**
     * 体系内模板编码唯一（不含模板自身）
     */
    public void checkNumberUnique(Long templateId, Long modelId, String number) {
        // Throws with the duplicate number in the message; for example, number T01 already used by
        // another template of model 10 fails, while the template's own row is excluded by
        // existsOther.
        if (existsOther(templateId, modelId, "number", number)) {
            throw new KDBizException(ResManager.loadResFormat("模板编码“%1”已存在。", "TemplateService_0", "epm-eb-formplugin", number));
        }
    }

    /**
     * 体系内模板名称唯一（不含模板自身）
     */
    public void checkNameUnique(Long templateId, Long modelId, String name) {
        if (existsOther(templateId, modelId, "name", name)) {
            throw new KDBizException(ResManager.loadResFormat("模板名称“%1”已存在。", "TemplateService_1", "epm-eb-formplugin", name));
        }
    }

    /**
     * Builds model = modelId and field = value. A null templateId means a new template, so every
     * template in the model counts; otherwise the template itself is left out so it can keep its
     * own number or name.
     */
    private boolean existsOther(Long templateId, Long modelId, String field, String value) {
        QFilter filter = new QFilter("model", "=", modelId).and(new QFilter(field, "=", value));
        if (templateId != null) {
            filter.and(new QFilter("id", "!=", templateId));
        }
        return QueryServiceHelper.exists("eb_templateentity", new QFilter[]{filter});
    }

    /**
     * 保存模板（保存后 t 带上 id），页面缓存中的模板模型随之更新
     */
    public void saveTemplate(Long templateId, DynamicObject template, ITemplateModel templateModel, IPageCache pageCache) {
        // The template is saved before the page cache is refreshed, so the cache changes only
        // after the save has not thrown; the cache holds the model as JSON under the TemplateModel
        // key.
        SaveServiceHelper.save(new DynamicObject[]{template});
        pageCache.put("TemplateModel", TemplateModelJSONUtil.toJSONString(templateModel));
    }

    /**
     * 数据集所属的业务模型
     */
    public Long getBusinessmodelIdLong(DynamicObject dataset) {
        // A missing dataset yields 0 rather than null, so callers always get a number.
        if (dataset == null) {
            return 0L;
        }
        Object businessModel = dataset.get("businessmodel");
        // The field may hold a referenced object or a plain id; both are turned into the id.
        return businessModel instanceof DynamicObject ? ((DynamicObject) businessModel).getLong("id") : dataset.getLong("businessmodel");
    }

    /**
     * 模板选用的维度关系须为本体系下启用、影响范围为模板的维度关系，否则不能选用
     */
    public void checkSelectedDimrelation(List<Long> ids, Long modelId, Long businessmodelId) {
        // A null or empty selection has nothing to check.
        if (ids == null || ids.isEmpty()) {
            return;
        }
        QFilter filter = new QFilter("id", "in", ids);
        filter.and(new QFilter("model", "=", modelId));
        filter.and(new QFilter("affectrange", "=", DimRelationScope.TEMPLATE.getIndex()));
        filter.and(new QFilter("enable", "=", true));
        // Collects the selected ids that meet all four conditions; any selected id missing from
        // this set fails the check, e.g. ids [5, 7] where only 5 is enabled throws. Repeated ids
        // do not matter because containsAll only tests membership.
        Set<Long> valid = new HashSet<>(ids.size());
        QueryServiceHelper.query("epm_dimensionrelation", "id", filter.toArray()).forEach(o -> valid.add(o.getLong("id")));
        if (!valid.containsAll(ids)) {
            throw new KDBizException(ResManager.loadKDString("所选维度关系已禁用或不适用于模板，请重新选择。", "TemplateService_2", "epm-eb-formplugin", new Object[0]));
        }
    }
}
