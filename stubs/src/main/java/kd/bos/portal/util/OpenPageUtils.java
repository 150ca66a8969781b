// Stand-in for the host platform's portal page opener: an app opens its home page in a main tab whose page id
// is the app number followed by the calling page's id.
package kd.bos.portal.util;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OpenPageUtils {
    private OpenPageUtils() {
    }

    public static void openApp(String appNumber, String menuId, Map<String, Object> customParams, IFormView view) {
        openApp(appNumber, menuId, customParams, view, null);
    }

    public static void openApp(String appNumber, String menuId, Map<String, Object> customParams, IFormView view, String appName) {
        AppInfo app = AppMetadataCache.getAppInfo(appNumber);
        if (app == null) {
            return;
        }
        DynamicObject home = BusinessDataServiceHelper.loadSingleFromCache(app.getHomeId(), "bos_formmeta", "number");
        if (home == null) {
            return;
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(home.getString("number"));
        parameter.setPageId(app.getNumber() + view.getPageId());
        parameter.setAppId(app.getNumber());
        parameter.setCaption(appName);
        if (customParams != null) {
            customParams.forEach(parameter::setCustomParam);
        }
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(parameter);
    }
}
