// Stand-in for the host platform's saved filter scheme of a form (stored as bos_filterscheme: formid, user,
// name, content, isdefault, shared).
package kd.bos.entity.filter;

import kd.bos.dataentity.entity.DynamicObject;

public class FilterScheme {
    private final String id;
    private final String filterContent;
    private final boolean isDefault;

    public FilterScheme(DynamicObject stored) {
        this.id = String.valueOf(stored.getPkValue());
        this.filterContent = stored.getString("content");
        this.isDefault = stored.getBoolean("isdefault");
    }

    public String getId() {
        return id;
    }

    public String getFilterContent() {
        return filterContent;
    }

    public boolean isDefault() {
        return isDefault;
    }
}
