/*
 * Finds the ids of non-interim templates for a model, and opens a template in an editing page.
 * handleOpenTemplateProcess takes a limiter permit and reloads the template record. It copies the
 * record's fields into a BgTemplate, then either activates an already open page with the same
 * derived page id, or shows a fixed or dynamic template form with the serialized BgTemplate
 * attached as a custom parameter. The permit is released in a finally block. defaultIfNotExist
 * lets optional reference properties fall back to a default instead of being dereferenced.
 */
package kd.epm.eb.formplugin.template.helper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.enums.TemplateStatus;
import kd.epm.eb.common.orm.EbTemplateVersionEnum;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.lock.LimiterBizEnum;
import kd.epm.eb.common.utils.lock.LimiterLock;
import kd.epm.eb.common.xk.XKMerge;
import kd.epm.eb.spread.template.BgTemplate;

import org.apache.commons.collections4.CollectionUtils;
import org.jetbrains.annotations.NotNull;

/**
 * @Description 模板帮助类
 */
public class TemplateHelper {
    /**
     * Resolves the datasets of the business model first; an empty or null list returns an empty
     * set without querying templates.
     */
    public static Set<Long> queryTemplateId(Long modelId, Long businessModelId) {
        List<Long> dataSetIdByBizModelId = DatasetServiceHelper.getInstance().getDataSetIdByBizModelId(businessModelId);

        if (CollectionUtils.isEmpty(dataSetIdByBizModelId)){
            return new HashSet<>(16);
        }

        return queryTemplateId(modelId, dataSetIdByBizModelId);
    }

    public static Set<Long> queryTemplateId(Long modelId,List<Long> dataSetList){
        Set<Long> result = new HashSet<>(16);

        // The filter matches the given model, any of the listed datasets, and every status except
        // INTERIM; only the id column is loaded.
        QFilter qFilter = new QFilter("model", "=",modelId);
        qFilter.and("dataset","in",dataSetList);
        qFilter.and("templatestatus","!=", TemplateStatus.INTERIM.getValue());

        DynamicObject[] load = BusinessDataServiceHelper.load("eb_templateentity", "id", qFilter.toArray());

        // A null or empty load result gives an empty, mutable set.
        if (load == null || load.length == 0) {
            return result;
        }

        for (DynamicObject dynamicObject : load) {
            // Collecting into a set drops duplicate ids.
            result.add(dynamicObject.getLong("id"));
        }

        return result;
    }

    public static void handleOpenTemplateProcess(@NotNull DynamicObject templateRef,
                                                 @NotNull IFormView view, @NotNull IFormPlugin formPlugin) {

        // Declared outside the try so the finally block can reach it; if acquire throws, the null
        // value is what gets passed to release.
        LimiterLock limiter = null;

        try {

            limiter = LimiterLock.acquire("LIMIT_REPORT_OPEN_EPM_EB", LimiterBizEnum.TEMPLATE_OPEN);

            // Only the id is read from templateRef; every other field comes from this fresh load.
            DynamicObject template = BusinessDataServiceHelper.loadSingle(templateRef.getLong("id"), "eb_templateentity");

            BgTemplate templateBaseInfo = new BgTemplate();

            // True only when the entity type declares the property and its value is non-null; this
            // guards the model and templateCatalog lookups below.
            Predicate<String> pexist = prop -> {return template.getDataEntityType().getProperties().containsKey(prop) && template.get(prop) != null;};
            templateBaseInfo.setId(template.getLong("id"));
            templateBaseInfo.setName(template.getString("name"));
            templateBaseInfo.setLocalName(SerializationUtils.serializeToBase64(template.getLocaleString("name")));
            templateBaseInfo.setNumber(template.getString("number"));
            templateBaseInfo.setTemplatetype(template.getInt("templatetype"));
            // An empty or null dataunit is stored as "0".
            templateBaseInfo.setDataunit(StringUtils.isEmpty(template.getString("dataunit")) ? "0" : template.getString("dataunit")); // 为空时取 0
            templateBaseInfo.setDatasetID(template.getLong("dataset.id")); // 来源数据集
            templateBaseInfo.setModelID(defaultIfNotExist(pexist, "model",0L,
                    ()-> template.getDynamicObject("model").getLong("id")));
            templateBaseInfo.setCatalog(defaultIfNotExist(pexist, "templateCatalog",0L,
                    ()-> template.getDynamicObject("templateCatalog").getLong("id")));
            templateBaseInfo.setStatus(template.getString("templatestatus"));
            // These three flags are passed as "1"/"0" strings, while the flags from rptreadonly
            // onward are passed as booleans.
            templateBaseInfo.setIsReadOnly(template.getBoolean("isreadonly") ? "1" : "0");
            templateBaseInfo.setIsDimRelation(template.getBoolean("isrelation") ? "1" : "0");
            templateBaseInfo.setFloatcalculate(template.getBoolean("floatcalculate") ? "1" : "0");
            templateBaseInfo.setRptReadOnly(template.getBoolean("rptreadonly")); // 是否为报表样式只读
            templateBaseInfo.setSyncCalcRule(template.getBoolean("synccalcrule")); // 计算规则同步
            templateBaseInfo.setMergeCell(template.getBoolean("ismergecell")); // 是否合并单元格

            DynamicObjectCollection dynamicObjectCollection = template.getDynamicObjectCollection("dimrelationinfo2");
            // Takes the fbasedataid_id of each dimrelationinfo2 row, in row order.
            List<Long> dimRelations = dynamicObjectCollection.stream().map(e -> e.getLong("fbasedataid_id"))
                    .collect(Collectors.toList());

            templateBaseInfo.setDimRelations(dimRelations);
            templateBaseInfo.setBizModel(DatasetServiceHelper.getInstance().queryBizmodelByDatasetId(template.getLong("dataset.id")));// 模板数据集所属业务模型
            templateBaseInfo.setDimMemDefaultDisplayType(template.getInt("dimmemdefaultdisplaytype"));// 维成员默认显示方式

            String data = (String) template.get("data");

            templateBaseInfo.setVarBase((String) template.get("varbaseforeb")); // 变量
            kd.epm.eb.formplugin.utils.TemplateHelper.setBgTemplateRunExamineOrRuleWhenOpen(templateBaseInfo, template);
            kd.epm.eb.formplugin.utils.TemplateHelper.setBgTemplateVirstualModeSwitch(templateBaseInfo, template);

            // The version is set to V2 regardless of what the stored record holds.
            templateBaseInfo.setTempversionString(EbTemplateVersionEnum.V2.name());

            IFormView mainPageView = view.getMainView();
            // The page id is the current page id with the template id appended, e.g. "p1" and 1001
            // give "p1001", so reopening the same template from the same view finds the existing
            // page.
            String  pageId = view.getPageId() + templateBaseInfo.getId();
            // Without a main view, a new form is always shown.
            IFormView toshowform = mainPageView==null?null:mainPageView.getView(pageId);

            if (toshowform == null) {

                FormShowParameter formShowParameter = new FormShowParameter();

                IFormView parentview = view.getParentView();

                // The parent page id is set only when a parent view exists; RealParentPageId
                // always carries the current view's page id.
                if (parentview != null) {
                    formShowParameter.setParentPageId(parentview.getPageId());
                }

                formShowParameter.setCustomParam("RealParentPageId", view.getPageId());
                formShowParameter.setPageId(pageId);

                XKMerge.setMainNewTabPage(view,formShowParameter,view.getFormShowParameter().getAppId());

                // When the shown form closes, formPlugin is called back with the action id
                // "templateprocessclosecallback".
                CloseCallBack closeCallBack = new CloseCallBack(formPlugin, "templateprocessclosecallback");
                formShowParameter.setCloseCallBack(closeCallBack);

                // 类型 4 打开固定模板，其余打开动态模板
                if(templateBaseInfo.getTemplatetype() == 4) {
                    formShowParameter.setFormId("eb_fixtemplate");
                    formShowParameter.setCaption(ResManager.loadResFormat("编辑固定模板-%1", "BgTemplateListPlugin_36", "epm-eb-formplugin", templateBaseInfo.getName()));
                    formShowParameter.setCustomParam("spreadserial", template.getString("spreadserial"));
                } else {
                    formShowParameter.setFormId("eb_dynamictemplate2");
                    formShowParameter.setCaption(ResManager.loadResFormat("编辑动态模板-%1", "BgTemplateListPlugin_11", "epm-eb-formplugin", templateBaseInfo.getName()));
                }
                formShowParameter.setCustomParam("KEY_MODEL_ID", templateBaseInfo.getModelID());
                // The whole BgTemplate travels as a byte-serialized custom parameter, and the raw
                // template structure follows separately.
                formShowParameter.setCustomParam("bgtemplate_info", ObjectSerialUtil.toByteSerialized(templateBaseInfo));
                formShowParameter.setCustomParam("varbaseforeb", (String) template.get("varbaseforeb"));
                // 序列化模板中的模板结构
                formShowParameter.setCustomParam("TemplateModel", data);
                formShowParameter.setCustomParam("parentpageid", view.getPageId());
                // The same id is passed under both templateid and template_id.
                formShowParameter.setCustomParam("templateid", template.getString("id"));
                formShowParameter.setCustomParam("template_id", template.getString("id"));
                formShowParameter.setCustomParam("template_number", template.getString("number"));
                view.showForm(formShowParameter);
            } else {
                // The already open page is activated, and its pending changes are sent to the
                // client.
                toshowform.activate();
                view.sendFormAction(toshowform);
            }

        } finally {
			// Runs on every exit path, including exceptions thrown while loading or showing.
			LimiterLock.release(limiter);
		}
	}

    /**
     * The supplier runs only when the predicate passes; e.g. if "model" is absent, 0L is returned
     * and getDynamicObject("model") is never evaluated, which avoids a null dereference.
     */
    public static <R> R defaultIfNotExist(Predicate<String> predicate,
                                               String prop, R defaultValue, Supplier<R> supplier) {
        if (!predicate.test(prop)){
            return defaultValue;
        }

        return supplier.get();
    }
}
