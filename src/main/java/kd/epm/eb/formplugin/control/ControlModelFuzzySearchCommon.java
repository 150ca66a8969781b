/*
 * Lets form plugins give a model field a base-data control whose fuzzy search shows each model's
 * display number. A plugin builds the control with reBuildBasedataEdit and registers it. In its
 * fuzzy-search listener it passes the event to reWriteData, which edits the result rows in place.
 */
package kd.epm.eb.formplugin.control;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BasedataFuzzySearchEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 体系字段的模糊搜索：结果中体系的编码改为其显示编码（shownumber）
 */
public class ControlModelFuzzySearchCommon {
    private static final ControlModelFuzzySearchCommon INSTANCE = new ControlModelFuzzySearchCommon();

    public static ControlModelFuzzySearchCommon getInstance() {
        return INSTANCE;
    }

    /**
     * 体系字段的替身控件：体系（epm_model）的基础资料字段，供插件挂上 F7 过滤与模糊搜索监听
     */
    public BasedataEdit reBuildBasedataEdit(String key) {
        // Key and field key are both set to the given key, so the control binds to the field of
        // that name.
        BasedataEdit edit = new BasedataEdit();
        edit.setKey(key);
        edit.setFieldKey(key);
        edit.setBaseEntityId("epm_model");
        return edit;
    }

    public void reWriteData(BasedataFuzzySearchEvent searchEvent) {
        List<Map<String, Object>> rows = searchEvent.getQueryData();
        if (rows == null || rows.isEmpty()) {
            return;
        }
        // One query loads the display numbers for all result ids at once.
        Object[] ids = rows.stream().map(row -> row.get("id")).toArray();
        Map<Object, String> showNumbers = new HashMap<>(ids.length);
        for (DynamicObject model : QueryServiceHelper.query("epm_model", "id,shownumber",
                new QFilter("id", "in", ids).toArray())) {
            // The map is keyed by Long, so row ids are converted to Long before the lookup below.
            showNumbers.put(model.getLong("id"), model.getString("shownumber"));
        }
        for (Map<String, Object> row : rows) {
            String showNumber = row.get("id") == null ? null : showNumbers.get(Long.valueOf(row.get("id").toString()));
            // Rows whose model has no display number, or an empty one, keep their original number.
            if (showNumber != null && !showNumber.isEmpty()) {
                row.put("number", showNumber);
            }
        }
    }
}
