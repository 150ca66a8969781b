package kd.epm.eb.formplugin.reportscheme.ext;

import java.util.List;
import java.util.Set;

import kd.bos.entity.plugin.Plugin;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.sdk.epm.bgmd.formplugin.schemegroup.ISchemeGroupExtService;
import kd.sdk.epm.eb.ext.PluginProxyHelper;

/**
 * Finds the scheme groups a user may see for a model, first through plugins on the scheme list
 * form and then through the extension point.
 */
public class SchemeGroupExtUtils {

    private final static Log log = LogFactory.getLog(SchemeGroupExtUtils.class);
    private final static String SCHEME_LIST_PLUGIN = "kd.epm.eb.formplugin.reportscheme.ReportSchemeListPlugin";
    private final static String SCHEME_LIST_FORM_ID = "eb_rptschemelist";

    /**
     * 获取可见分组列表，null全部可见
     */
    public static Set<Long> getPermGroupIds(Long modelId) {
        // Null means every group is visible. Null is returned for a missing form config and when no
        // source yields a non-empty set, so callers must read null as "no restriction". Exceptions
        // are rethrown.
        try {
            FormConfig formConfig = FormMetadataCache.getFormConfig(SCHEME_LIST_FORM_ID);
            if(formConfig==null){
                return null;
            }
            List<Plugin> plugins = formConfig.getPlugins();
            if (plugins != null) {
                ISchemeGroupExtService service = null;
                for (Plugin p : plugins) {
                    // Disabled plugins and the standard list plugin are skipped. Only additional
                    // plugins are asked.
                    if (!p.isEnabled() || SCHEME_LIST_PLUGIN.equals(p.getClassName())) {
                        continue;
                    }
                    try {
                        Class<?> clazz = Class.forName(p.getClassName());
                        if(ISchemeGroupExtService.class.isAssignableFrom(clazz)){
                            // The first plugin implementing the interface wins. Exceptions not
                            // listed in this catch, such as a missing no-arg constructor, reach
                            // the outer catch and end the lookup with an exception.
                            service = (ISchemeGroupExtService) clazz.getDeclaredConstructor().newInstance();
                            break;
                        }
                    } catch (ClassNotFoundException | InstantiationException | IllegalAccessException ex) {
                        log.error("getPermGroupIds newInstance error", ex);
                    }
                }
                if(service!=null){
                    // The form plugin's answer is returned as it is, even when null or empty. The
                    // extension point is then not consulted.
                    return service.getPermGroupIds(modelId);
                }else{
                    // The extension point is asked only when no form plugin matched. Empty results
                    // are skipped, and the first non-empty set is returned.
                    List<Set<Long>> results = PluginProxyHelper.init(ISchemeGroupExtService.class, "EPM_EB_SCHEME_GROUP_EXT")
                            .callReplace(plugin -> {
                                return plugin.getPermGroupIds(modelId);
                            });
                    if (CollectionUtils.isNotEmpty(results)) {
                        for (Set<Long> groupIds : results) {
                            if (CollectionUtils.isNotEmpty(groupIds)) {
                                return groupIds;
                            }
                        }
                    }
                }
            }
        }catch (Exception e){
            log.error("getPermGroupIds error", e);
            throw new RuntimeException("getPermGroupIds error", e);
        }
        return null;
    }
}
