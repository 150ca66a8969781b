/*
 * Runs EPM upgrade steps in the background when this form creates its data. A one-time ERP
 * permission grant, guarded by an upgrade record, comes first. Report-scheme-group,
 * menu-permission and model-administrator permission upgrades follow on every creation. The grant
 * reads ERP-type models from the epm database, then the users in their model permissions, then
 * those users' permission headers in the sys database keyed by model. It batch-inserts
 * query-permission detail rows for fixed BGMD and EPBS menus and clears the permission cache. If
 * the grant fails, the record is not written, so the grant runs again on the next creation.
 */
package kd.epm.eb.formplugin.erp.upgrade;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.epm.eb.business.upgrade.BgrpMenuPermUpgradeService;
import kd.epm.eb.business.upgrade.ModelAdminPermUpgradeService;
import kd.epm.eb.business.upgrade.ReportSchemeGroupUpgradeService;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.UpdateRecordHelper;
import kd.epm.eb.formplugin.AbstractFormPlugin;

/**
 * Runs the EPM data and permission upgrades when the form is created.
 */
public class EpmDataUpgradeFormPlugin extends AbstractFormPlugin {

    private static final Log log = LogFactory.getLog(EpmDataUpgradeFormPlugin.class);

    /**
     * Upgrade record key of the one-time ERP permission upgrade
     */
    private static final String ERP_FLAG = "ErpPermUpgradeFormPlugin";

    /**
     * Menu ids granted under the BGMD app; each one is paired with every user-permission header
     * found in updateErpPerm.
     */
    private static final List BGMD_MENUS = Collections.singletonList("eb_mc_scheme_notice");

    /**
     * Menu ids granted under the epbs app, handled the same way as BGMD_MENUS.
     */
    private static final List EPBS_MENUS = Arrays.asList("epbs_ctsy_tenant","epbs_mc_strategy_form","epbs_mc_disscheme");

    private static final String QUERY_PERM_ID = "47150e89000000ac";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The work goes to a shared pool so form creation returns without waiting; the steps still
        // run one after another on that thread, and an exception from any step after the guarded
        // block stops the steps that follow it.
        EpmThreadPools.CommPools.execute(() -> {
            // one-time ERP permission upgrade
            if (!UpdateRecordHelper.isUpdated(ERP_FLAG)) {
                // The record is written only after updateErpPerm returns, so a failed grant leaves
                // the flag unset and is retried next time; the RuntimeException is logged and
                // swallowed so the remaining upgrades still run.
                try {
                    updateErpPerm();
                    UpdateRecordHelper.addRecord(ERP_FLAG, null, null, true);
                    BgrpMenuPermUpgradeService.getInstance().upgradeMenuPerm();
                } catch (RuntimeException ex) {
                    log.error("ErpPermUpgrade not recorded: " + ex);
                }
            }
            // These upgrades are not guarded by ERP_FLAG and run on every form creation.
            ReportSchemeGroupUpgradeService.getInstance().upgrade();
            BgrpMenuPermUpgradeService.getInstance().upgradeMenuPerm();
            // transfer permissions of the model administrator
            ModelAdminPermUpgradeService.getInstance().upgrade("TEMPLATE_TRANSFER_PERM","eb_templatelist", Arrays.asList("QXX0020","QXX0021"), Collections.singletonList("7"));
            ModelAdminPermUpgradeService.getInstance().upgrade("RULE_TRANSFER_PERM","eb_bizrulegrouplist2", Arrays.asList("QXX0020","QXX0021"), Arrays.asList("6","7"));
            ModelAdminPermUpgradeService.getInstance().upgrade("EXAMINE_TRANSFER_PERM","eb_examinelist", Arrays.asList("QXX0020","QXX0021"), Arrays.asList("6","7"));
        });
    }

    /**
     * Grants the query permission on the BGMD and EPBS menus to the users of ERP models
     */
    private void updateErpPerm() {
        try {
            Set<Long> modelIds = new HashSet<>(16);
            SqlBuilder sqlBuilder = new SqlBuilder();
            sqlBuilder.append("select fid from t_eb_model where freporttype = '7'");
            try (DataSet modelDataSet = DB.queryDataSet("querymodel", DBRoute.of("epm"), sqlBuilder)) {
                for (Row row : modelDataSet) {
                    Long modelId = row.getLong("fid");
                    modelIds.add(modelId);
                }
            }
            // Each later query filters with an IN list built from the previous result, so an empty
            // set ends the upgrade early with nothing inserted.
            if (modelIds.isEmpty()) {
                return;
            }

            Set<Long> userIds = new HashSet<>(16);
            sqlBuilder = new SqlBuilder();
            sqlBuilder.append("select b.fusers from t_eb_modelperm a,t_eb_modelpermentry b where a.fid=b.fid ");
            sqlBuilder.appendIn(" and a.fmodelid", modelIds.toArray());
            try (DataSet permDataSet = DB.queryDataSet("querymodelperm", DBRoute.of("epm"), sqlBuilder)) {
                for (Row row : permDataSet) {
                    Long userId = row.getLong("fusers");
                    userIds.add(userId);
                }
            }
            if (userIds.isEmpty()) {
                return;
            }

            // Permission headers are looked up in the sys database with forgid matched against the
            // model ids, so each header ties one user to one model.
            Set<String> uIds = new HashSet<>(16);
            DBRoute dbRoute = new DBRoute("sys");
            sqlBuilder = new SqlBuilder();
            sqlBuilder.append("select fid,fuserid,forgid from t_perm_userperm where ");
            sqlBuilder.appendIn(" fuserid", userIds.toArray());
            sqlBuilder.appendIn(" and forgid", modelIds.toArray());
            try (DataSet userPermDataSet = DB.queryDataSet("queryuserperm", dbRoute, sqlBuilder)) {
                for (Row row : userPermDataSet) {
                    String id = row.getString("fid");
                    Long userId = row.getLong("fuserid");
                    Long modelId = row.getLong("forgid");
                    // The three values are packed into one string so the set drops duplicate rows;
                    // they are split back apart when the detail rows are built.
                    uIds.add(id + "!" + userId + "!" + modelId);
                }
            }
            if (uIds.isEmpty()) {
                return;
            }
            AppInfo bgmdAppInfo = AppMetadataCache.getAppInfo(ApplicationTypeEnum.BGMD.getAppnum());
            AppInfo epbsAppInfo = AppMetadataCache.getAppInfo("epbs");
            Map<String, List<String>> appMenuMap = new HashMap(2);
            appMenuMap.put(bgmdAppInfo.getId(), BGMD_MENUS);
            appMenuMap.put(epbsAppInfo.getId(), EPBS_MENUS);

            // One detail row is built per menu and header: with the four menu ids and, say, three
            // headers in uIds, twelve rows are produced.
            List<Object[]> newPermRowData = new ArrayList<>(16);
            for (Map.Entry<String, List<String>> entry : appMenuMap.entrySet()) {
                String appId = entry.getKey();
                List<String> menuIds = entry.getValue();
                for (String menuId : menuIds) {
                    for (String uId : uIds) {
                        String[] ids = uId.split("!");
                        String id = ids[0];
                        Long userId = Long.parseLong(ids[1]);
                        Long dimId = Long.parseLong(ids[2]);
                        // Values follow the column order of the insert statement below; fentryid
                        // stays null here and is filled once all rows are known.
                        Object[] newRowData = new Object[13];
                        newRowData[0] = id; // fid
                        newRowData[1] = null; // fentryid
                        newRowData[2] = 0; // fseq
                        newRowData[3] = "10"; // fcontrolmode
                        newRowData[4] = QUERY_PERM_ID; // fpermitemid
                        newRowData[5] = menuId; // fentitytypeid
                        newRowData[6] = appId; // fbizappid
                        newRowData[7] = "1"; // fsource
                        newRowData[8] = 0; // fbizroleid
                        newRowData[9] = userId; // fuserid
                        newRowData[10] = "epm_model"; // fdimtype
                        newRowData[11] = dimId; // fdimid
                        newRowData[12] = "0"; // fisincludesub
                        newPermRowData.add(newRowData);
                    }
                }
            }
            if (newPermRowData.size() > 0) {
                // Entry ids are generated in one call sized to the row count, then assigned by
                // position so each row gets its own.
                String[] stringIds = GlobalIdUtil.genStringIds(newPermRowData.size());
                for (int seq = 0; seq < newPermRowData.size(); seq++) {
                    newPermRowData.get(seq)[1] = stringIds[seq];
                }
                String insertSql = "insert into t_perm_userpermdetail(fid,fentryid,fseq,fcontrolmode,fpermitemid,fentitytypeid," +
                        "fbizappid,fsource,fbizroleid,fuserid,fdimtype,fdimid,fisincludesub) values(?,?,?,?,?,?,?,?,?,?,?,?,?)";
                DB.executeBatch(dbRoute, insertSql, newPermRowData);
                // The permission cache is cleared after the insert so the new detail rows take
                // effect.
                PermissionServiceHelper.clearAllCache();
            }

        } catch (Exception ex) {
            // Any failure is logged and rethrown unchecked, which the caller's catch relies on to
            // skip writing the upgrade record.
            log.error("updatePerm error: " + ex);
            throw new RuntimeException(ex);
        }
    }
}
