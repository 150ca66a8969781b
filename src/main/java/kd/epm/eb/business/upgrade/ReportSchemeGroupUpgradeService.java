/*
 * Moves eb_rptscheme records that have no group under their model's root group. For each model it
 * loads the schemes and keeps those whose group reads as 0. It finds the root among the model's
 * groups through ReportSchemeGroupService, or creates one, then sets the group and saves. No run
 * record is kept; grouped schemes are skipped, so a repeat finds nothing to move.
 */
package kd.epm.eb.business.upgrade;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.reportscheme.service.ReportSchemeGroupService;

/**
 * 编制方案分组升级：分组之前建的编制方案（eb_rptscheme）没有分组，升级时放到体系的根分组下，体系没有根分组时先建一个。
 */
public class ReportSchemeGroupUpgradeService {

    private static final ReportSchemeGroupUpgradeService instance = new ReportSchemeGroupUpgradeService();

    public static ReportSchemeGroupUpgradeService getInstance() {
        return instance;
    }

    public synchronized void upgrade() {
        // A null filter visits every model.
        for (DynamicObject model : QueryServiceHelper.query("epm_model", "id", null)) {
            Long modelId = model.getLong("id");
            List<DynamicObject> ungrouped = new ArrayList<>();
            for (DynamicObject scheme : BusinessDataServiceHelper.load("eb_rptscheme", "id,group",
                    new QFilter[]{new QFilter("model", "=", modelId)})) {
                if (scheme.getLong("group") == 0L) {
                    ungrouped.add(scheme);
                }
            }
            if (ungrouped.isEmpty()) {
                continue;
            }
            // The root is looked up, and possibly created, only for models that have ungrouped
            // schemes.
            DynamicObject root = ReportSchemeGroupService.findRoot(ReportSchemeGroupService.queryGroups(modelId));
            Long rootId = root == null ? createRoot(modelId) : root.getLong("id");
            ungrouped.forEach(scheme -> scheme.set("group", rootId));
            // Each model's schemes are saved in a separate batch.
            SaveServiceHelper.save(ungrouped.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Creates and saves a root group with number root, the localized name, parent 0 and seq 0. Its
     * id is read after the save and becomes the group of the ungrouped schemes.
     */
    private static Long createRoot(Long modelId) {
        DynamicObject root = BusinessDataServiceHelper.newDynamicObject("eb_rptscheme_group");
        root.set("model", modelId);
        root.set("number", "root");
        root.set("name", ResManager.loadKDString("全部", "ReportSchemeGroupUpgradeService_0", "epm-eb-formplugin"));
        root.set("parent", 0L);
        root.set("seq", 0);
        SaveServiceHelper.save(new DynamicObject[]{root});
        return root.getLong("id");
    }
}
