package kd.epm.eb.business.template;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.helper.template.TemplateProcessHelper;
import kd.epm.eb.common.template.style.TemplateStylePojo;

/**
 * 模板服务：样式方案的保存与默认方案
 */
public class TemplateService {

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
        QFilter filter = new QFilter("model", "=", modelId).and(new QFilter("isdefault", "=", true));
        kd.bos.dataentity.entity.DynamicObject style = QueryServiceHelper.queryOne(TemplateProcessHelper.STYLE_ENTITY,
                "id", new QFilter[]{filter});
        if (style != null) {
            return style.getLong("id");
        }
        return TemplateProcessHelper.insertPresetTemplateStyleCollection(modelId);
    }
}
