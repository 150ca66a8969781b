/*
 * Reads saved user selections from eb_userselect, newest first, and maps one row into a
 * UserSelectModel holding its id, model, application and form id.
 */
package kd.epm.eb.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.model.UserSelectModel;

/**
 * 用户选择（eb_userselect：modifier、application、formid、model、date ...）的查询
 */
public class UserSelectServiceHelperNew {

    public static final String ENTITY = "eb_userselect";

    private UserSelectServiceHelperNew() {
    }

    /**
     * 最近的选择在前
     */
    public static DynamicObjectCollection queryUserSelectBys(String selectFields, QFilter[] filters) {
        // Sorting by date descending puts the latest selection at index 0, so a caller can treat
        // the first row as the current choice.
        return QueryServiceHelper.query(ENTITY, selectFields, filters, "date desc");
    }

    /**
     * Copies only the id, model, application and formid columns; any other field in the row is
     * ignored.
     */
    public static UserSelectModel transformDynamicObjectToUserSelect(DynamicObject row) {
        UserSelectModel model = new UserSelectModel();
        model.setId(row.getLong("id"));
        model.setModel(row.getLong("model"));
        model.setApplication(row.getString("application"));
        model.setFormId(row.getString("formid"));
        return model;
    }
}
