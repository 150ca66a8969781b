/*
 * Opens an application's home page in the portal, shows forms inside the tab of an open
 * application, and reactivates an existing child page after resetting some of its custom
 * parameters. Each application tab is found by the page id that getAppPageId builds from the
 * application number and the main view's page id, so openApp, openNewPage and the lookups all
 * depend on that same id form. openNewPage can only find the tab after the application has been
 * opened, for example by openApp; if the tab is not there, it only logs and returns. activatePage
 * relies on dealCustomParams to clear four known keys before copying new values in.
 */
package kd.epm.eb.formplugin.forecast.util;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.portal.util.OpenPageUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 *  打开应用，激活页面，获取appPageId等
 */
public class ShowFormUtil {

    private static final Log log = LogFactory.getLog(ShowFormUtil.class);

    /**
     * 打开应用方法
     *
     * @param appId  打开应用的ID
     * @param myView 当前视图
     */
    public static boolean openApp(String appId, IFormView myView) {
        //初始化模型主页面，模型主页面参数map
        Map<String, Object> customParams = new HashMap<>();
        AppInfo appInfo = AppMetadataCache.getAppInfo(appId);
        String mainPageId = appInfo.getHomeId();
        // A null, empty or whitespace-only home id stops here with a three-second tip and a false
        // result, before any metadata is loaded.
        if (mainPageId == null || mainPageId.trim().length() == 0) {
            myView.showTipNotification(ResManager.loadKDString("应用首页没有配置，请配置后再试！", "ShowFormUtil_0",
                    "bos-ais-core", new Object[0]), 3000);
            return false;
        }
        // Only number and inheritpath of the home form's metadata are read from cache, and only
        // number is used below.
        DynamicObject pageObject = BusinessDataServiceHelper.loadSingleFromCache(mainPageId, "bos_formmeta", "number, inheritpath");
        if (pageObject == null) {
            myView.showTipNotification(ResManager.loadKDString("应用首页页面不存在！", "ShowFormUtil_1",
                    "bos-ais-core", new Object[0]), 3000);
            return false;
        }
        String mainPageNumber = pageObject.getString("number");
        // The locale-dependent application name and the home form number are passed to the opened
        // application as custom params.
        customParams.put("appname", appInfo.getName().getLocaleValue());//平台预算默认主界面名称
        customParams.put("appmainnumber", mainPageNumber);
        //打开应用
        OpenPageUtils.openApp(appInfo.getNumber(), null, customParams, myView);
        // 应用页面未创建时，不带参数再打开一次
        String appPageId = getAppPageId(myView.getPageId(), appInfo.getNumber());
        // After the first open, the tab is looked up by its composed page id, e.g. "app1" with
        // main page id "root9" gives "app1root9"; if no view exists under that id, the application
        // is opened again without custom params but with its name.
        IFormView viewNoPlugin = myView.getViewNoPlugin(appPageId);
        if (viewNoPlugin == null) {
            OpenPageUtils.openApp(appInfo.getNumber(), null, null, myView, appInfo.getName().getLocaleValue());
        }
        // Returns true even when the second open was needed; only missing home configuration or
        // missing home metadata give false.
        return true;
    }

    /**
     * True only if a view with this page id can be reached from myView through getViewNoPlugin.
     */
    public static boolean openPageExisted(String pageId, IFormView myView ){
        // 获取指定pageId的视图
        IFormView formIdPage = myView.getViewNoPlugin(pageId);
        // 如果指定的页面存在
        return formIdPage != null;
    }

    /**
     * 打开表单方法
     *
     * @param myView 当前视图
     */
    public static void openNewPage(String appId, FormShowParameter fsp, IFormView myView) {
        IFormView mainPageView = myView.getMainView();//模型主界面视图
        AppInfo appInfo = AppMetadataCache.getAppInfo(appId);//表单所属应用
        // A null main view ends the call with only a log line, and nothing is shown to the user.
        if (mainPageView == null) {
            log.info("openBill----mainPageView or mainPageID is null");
            return;
        }
        String appPageId = getAppPageId(mainPageView.getPageId(), appInfo.getNumber());
        IFormView appPageView = mainPageView.getViewNoPlugin(appPageId);
        if (appPageView != null) {

            // When the application tab's page id matches the main page id, ignoring case, the main
            // view itself is used.
            if (appPageView.getPageId().equalsIgnoreCase(mainPageView.getPageId())) {
                appPageView = mainPageView;
            }
            // If the caller is itself the application tab, the form is shown directly; otherwise
            // it is shown through the tab and that view's actions are sent with myView.
            if (myView.getPageId().equals(appPageView.getPageId())) {
                myView.showForm(fsp);
            } else {
                appPageView.showForm(fsp);
                myView.sendFormAction(appPageView);
            }
        } else {
            log.info("openBill----appPageView is null");
        }
    }

    /**
     * 激活指定页面，并激活视图
     * 激活前会按传入的自定义参数重新设置页面的部分自定义参数
     *
     * @param pageID 页面id
     */
    public static void activatePage(String pageID, IFormView view, Map<String, Object> map) {

        // menuId is the part of pageID before the first "root", e.g. "m1root2" gives "m1", and the
        // whole id if "root" is absent; it is only used in the log line.
        String menuId = pageID.split("root")[0];
        IFormView childView = view.getViewNoPlugin(pageID);
        if (childView != null) {
            String appId = childView.getFormShowParameter().getAppId();
            // Workflow task pages are fetched again through getView instead of getViewNoPlugin.
            if ("wftask".equals(appId)) {
                childView = view.getView(pageID);
            }
        }
        if (childView == null) {
            log.debug("the pageView of need activate is null, the pageID is: " + pageID);
            return;
        }
        // Only a child whose page id differs from the current view's, ignoring case, is reset and
        // activated; otherwise nothing happens.
        if (!view.getPageId().equalsIgnoreCase(childView.getPageId())) {
            // map must be non-null here; a missing "customparameters" entry only clears keys, and
            // a value that is not a HashMap throws ClassCastException.
            HashMap customparameters = (HashMap) map.get("customparameters");//自定义参数值
            dealCustomParams(childView, customparameters);
            childView.getFormShowParameter().setHasRight(true);
            childView.activate();
            String appId = childView.getFormShowParameter().getAppId();
            // Workflow task pages are also refreshed with updateView before their actions are
            // sent.
            if ("wftask".equals(appId)) {
                childView.updateView();
            }
            view.sendFormAction(childView);
            //问题跟踪日志
            long userId = RequestContext.get().getCurrUserId();
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyy-MM-dd hh:mm:ss");
            String time = simpleDateFormat.format(new Date(System.currentTimeMillis()));
            String debugInfo = "the ending of click APP debug info is: ---userID:"
                    + userId + "---time:"
                    + time + "---menuId Or appId:"
                    + menuId + "---PageID"
                    + pageID;
            log.info(debugInfo);
        }
    }

    /**
     * Removes messageId, tabType, openPage and billFormId from the child's stored custom params,
     * then sets back only those of the four that are non-null in customparameters, so {tabType:
     * "x", foo: 1} sets tabType alone and ignores foo.
     */
    private static void dealCustomParams(IFormView childView, Map<String, Object> customparameters) {
        List<String> list = Arrays.asList("messageId", "tabType", "openPage", "billFormId");
        // 先清除一些参数，缓存在页面，一个页面有时候打开多个单据，但有些参数可能不用传
        for (String p: list) {
            childView.getFormShowParameter().getCustomParams().remove(p);
        }
        if (customparameters != null) {
            FormShowParameter fsp = childView.getFormShowParameter();
            for (String p: list) {
                Object v = customparameters.get(p);
                if (v != null) {
                    fsp.setCustomParam(p, v);
                }
            }
        }
    }

    /**
     * Joins the application number and page id with no separator, and a null input appears as the
     * text "null".
     */
    public static String getAppPageId(String mainPageViewPageId, String appNumber) {
        return appNumber + mainPageViewPageId;
    }

}
