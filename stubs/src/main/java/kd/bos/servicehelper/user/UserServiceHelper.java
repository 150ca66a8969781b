// Stand-in for the host platform's user service: users are the stored bos_user entities.
package kd.bos.servicehelper.user;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.EntityStore;

public final class UserServiceHelper {

    private UserServiceHelper() {
    }

    /** Each user's fields by name, in the order of the ids. */
    public static List<Map<String, Object>> get(List<Long> userIds) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (DynamicObject user : EntityStore.select("bos_user", new QFilter("id", "in", userIds).toArray())) {
            Map<String, Object> map = new LinkedHashMap<>();
            user.getValues().forEach((k, v) -> map.put(k, EntityStore.plain(v)));
            list.add(map);
        }
        return list;
    }
}
