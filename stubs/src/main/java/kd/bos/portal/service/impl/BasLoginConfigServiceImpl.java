// Stand-in for the host platform's login configuration service: the tenant's login settings, kept in process
// by key. The sign-in service itself is not rebuilt; settings exist only once they are put.
package kd.bos.portal.service.impl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.portal.model.BasLoginConfigParam;
import kd.bos.portal.service.IBasLoginConfigService;

public class BasLoginConfigServiceImpl implements IBasLoginConfigService {
    private static final Map<String, String> VALUES = new ConcurrentHashMap<>();

    public static void put(String key, String value) {
        VALUES.put(key, value);
    }

    public static boolean isEmpty() {
        return VALUES.isEmpty();
    }

    static String value(String key) {
        return VALUES.get(key);
    }

    @Override
    public BasLoginConfigParam get(BasLoginConfigParam param) {
        BasLoginConfigParam found = new BasLoginConfigParam();
        found.setKey(param.getKey());
        found.setLocaleid(param.getLocaleid());
        found.setIsSynCommon(param.getIsSynCommon());
        found.setValue(VALUES.get(param.getKey()));
        return found;
    }
}
