// Stand-in for the host platform's application metadata cache: apps are the stored bos_devportal_bizapp objects.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class AppMetadataCache {
    private AppMetadataCache() {
    }

    /** The app with the id or the number; null when none is stored. */
    public static AppInfo getAppInfo(String appIdOrNumber) {
        DynamicObject app = QueryServiceHelper.queryOne("bos_devportal_bizapp", "id,number,name,homeid",
                new QFilter[]{new QFilter("id", "=", appIdOrNumber).or(new QFilter("number", "=", appIdOrNumber))});
        if (app == null) {
            return null;
        }
        return new AppInfo(app.getString("id"), app.getString("number"), new LocaleString(app.getString("name")),
                app.getString("homeid"));
    }
}
