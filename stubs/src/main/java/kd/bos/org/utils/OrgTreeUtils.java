// Stand-in for the host platform's organisation-tree helper: reads the stored bos_org_structure rows of a view.
package kd.bos.org.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Filters bos_org_structure rows of one view: an empty parent id gives the roots, or all rows with
 * children; otherwise the direct children, or all rows whose longnumber extends the parent's with
 * '!'.
 */
public final class OrgTreeUtils {
    private static final String SELECT = "org, org.name as name, org.number as number, longnumber, "
            + "longnumber as longNumber, parent, level, isleaf";

    private OrgTreeUtils() {
    }

    /**
     * The organisations under {@code parentId} (the roots for an empty id) in the view numbered
     * {@code viewNumber}; with {@code includeChildren}, all levels below it.
     */
    public static DynamicObjectCollection getSubOrgByParentId(String parentId, String viewNumber, QFilter filter,
                                                              String orderBy, boolean includeChildren) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("view.number", "=", viewNumber));
        if (parentId == null || parentId.isEmpty()) {
            if (!includeChildren) {
                filters.add(new QFilter("parent", "=", 0L));
            }
        } else if (includeChildren) {
            String parentLongNumber = null;
            DynamicObjectCollection parent = QueryServiceHelper.query("bos_org_structure", "longnumber",
                    new QFilter[]{filters.get(0), new QFilter("org", "=", Long.valueOf(parentId))});
            if (!parent.isEmpty()) {
                parentLongNumber = parent.get(0).getString("longnumber");
            }
            filters.add(new QFilter("longnumber", "like", parentLongNumber + "!%"));
        } else {
            filters.add(new QFilter("parent", "=", Long.valueOf(parentId)));
        }
        if (filter != null) {
            filters.add(filter);
        }
        return QueryServiceHelper.query("bos_org_structure", SELECT, filters.toArray(new QFilter[0]), orderBy);
    }
}
