/*
 * Shows a model's name and dimension count, and opens the model's function lists.
 * afterCreateNewData reads the model id from the custom parameter, keeps it in the page cache and
 * fills the labels. click later reads that cached id and passes it to the list it opens. FUNCTIONS
 * links each clickable control to the entity its list shows.
 */
package kd.epm.eb.formplugin.apphome;

import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.formplugin.AbstractFormPlugin;

/**
 * 体系概览首页：显示所选体系（自定义参数 KEY_MODEL_ID）的概览，点击功能入口打开该体系下的功能列表。
 * 子类先定下体系，再调用本类的 afterCreateNewData 加载。
 */
public class ModelDetailsViewEditPlugin extends AbstractFormPlugin {

    protected static final boolean aFalse = false;

    /**
     * The same key serves as the custom parameter name and as the page-cache key.
     */
    protected static final String KEY_MODEL_ID = "KEY_MODEL_ID";

    /** 功能入口：控件标识 → 列表的实体 */
    private static final Map<String, String> FUNCTIONS = new LinkedHashMap<>();

    static {
        FUNCTIONS.put("template", "eb_templateentity");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only controls listed in FUNCTIONS get click listeners.
        addClickListeners(FUNCTIONS.keySet().toArray(new String[0]));
    }

    /**
     * 体系 id 记入页面缓存；体系存在时显示体系名称和维度数
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        Object param = getView().getFormShowParameter().getCustomParam(KEY_MODEL_ID);
        // The parameter must be a Number; a missing one becomes 0, which means no model.
        long modelId = param == null ? 0L : ((Number) param).longValue();
        // The id is stored even when no model is found, so click always finds a value.
        getPageCache().put(KEY_MODEL_ID, String.valueOf(modelId));
        DynamicObject model = modelId == 0L ? null
                : QueryServiceHelper.queryOne("epm_model", "id,name", new QFilter("id", "=", modelId).toArray());
        if (model == null) {
            return;
        }
        setLabel("labeld", model.getString("name"));
        // The dimension count is the number of epm_dimension rows for the model.
        int dimensions = QueryServiceHelper.query("epm_dimension", "id", new QFilter("model", "=", modelId).toArray()).size();
        setLabel("dsum", String.valueOf(dimensions));
    }

    /**
     * 打开功能列表，带上当前体系
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String entity = FUNCTIONS.get(((Control) evt.getSource()).getKey());
        if (entity == null) {
            return;
        }
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId(entity);
        // Assumes afterCreateNewData ran first; without the cached id, Long.valueOf throws.
        parameter.setCustomParam(KEY_MODEL_ID, Long.valueOf(getPageCache().get(KEY_MODEL_ID)));
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        getView().showForm(parameter);
    }

    /**
     * Missing label controls are skipped silently.
     */
    private void setLabel(String key, String text) {
        Label label = getControl(key);
        if (label != null) {
            label.setText(text);
        }
    }
}
