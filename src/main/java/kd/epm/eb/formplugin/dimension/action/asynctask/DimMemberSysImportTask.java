/*
 * Runs a dimension member import as a background task: after the base task prepares its state, it
 * hands the decompressed "targetRoot" tree from the task map to the attached import plugin for
 * saving.
 */
package kd.epm.eb.formplugin.dimension.action.asynctask;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.entity.tree.TreeNode;
import kd.epm.eb.business.job.viewplugintask.AbstractViewPluginTask;
import kd.epm.eb.common.utils.compress.NewGzipUtils;
import kd.epm.eb.formplugin.importplugin.DimSysImportBasePlugin;

public class DimMemberSysImportTask extends AbstractViewPluginTask {

    @Override
    public void doExecute(RequestContext requestContext, Map<String, Object> map) {
        super.doExecute(requestContext,map);
        DimSysImportBasePlugin plugin = (DimSysImportBasePlugin)getPlugin();
        // The tree arrives as a Base64 string holding gzip-compressed data and must be unpacked
        // before the cast.
        plugin.taskSaveData((TreeNode) NewGzipUtils.unCompressFormBase64((String)map.get("targetRoot")));
    }
}
