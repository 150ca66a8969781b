/*
 * Lets an extension filter the mobile adjustment detail rows. It loads the form config for formId
 * plus "_mob" and walks the enabled plugins on that form, skipping OverallAdjustMobBillPlugin. It
 * instantiates the first plugin class that implements IAdjustMobExtService, and that instance
 * receives the detail collection. If no plugin matches, the same filter call is run through
 * PluginProxyHelper under the EPM_EB_ADJUST_MOB_EXT extension. Any error is logged and nothing is
 * rethrown.
 */
package kd.epm.eb.formplugin.bgadjust.ext;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.Plugin;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.epm.bgmd.formplugin.adjust.IAdjustMobExtService;
import kd.sdk.epm.eb.ext.PluginProxyHelper;

public class AdjustExtUtils {

    private final static Log log = LogFactory.getLog(AdjustExtUtils.class);

    private static final String MOB_ADJUST_PLUGIN = "kd.epm.eb.formplugin.bgadjust.OverallAdjustMobBillPlugin";

    public static void filterMobAdjustDetails(DynamicObjectCollection adjustDetails,String formId) {
        try {
            FormConfig formConfig = FormMetadataCache.getFormConfig(formId + "_mob");
            List<Plugin> plugins = formConfig.getPlugins();
            IAdjustMobExtService service = null;
            for (Plugin plugin : plugins) {
                // The built-in mobile bill plugin is excluded by class name, whatever interfaces
                // it implements.
                if (!plugin.isEnabled() || MOB_ADJUST_PLUGIN.equals(plugin.getClassName())) {
                    continue;
                }
                try {
                    Class<?> clazz = Class.forName(plugin.getClassName());
                    // Plugins that do not implement the extension interface are ignored, so
                    // ordinary form plugins on the page are passed over.
                    if (!IAdjustMobExtService.class.isAssignableFrom(clazz)) {
                        continue;
                    }
                    // This needs an accessible no-argument constructor. A class that fails to load
                    // or instantiate is logged, and the search moves on to the next plugin.
                    service = (IAdjustMobExtService) clazz.newInstance();
                } catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
                    log.error("filterMobAdjustDetails newInstance error", e);
                    continue;
                }
                // break is reached only after a successful instantiation, so the first matching
                // plugin in config order wins.
                break;
            }
            if(service != null){
                service.filterAdjustDetails(adjustDetails);
            }else{
                // The proxy route is used only when no plugin on the form supplied an
                // implementation.
                PluginProxyHelper.init(IAdjustMobExtService.class, "EPM_EB_ADJUST_MOB_EXT")
                        .runReplace(plugin -> plugin.filterAdjustDetails(adjustDetails));
            }
        } catch (Exception e) {
            // Catching Exception here means a missing form config or a failing filter only gets
            // logged.
            log.error("filterMobAdjustDetails error",e);
        }
    }

}
