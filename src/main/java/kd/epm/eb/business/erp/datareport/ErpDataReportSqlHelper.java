/*
 * Builds snapshot table and column names from fixed parts.
 */
package kd.epm.eb.business.erp.datareport;

import kd.epm.eb.business.erp.dto.datareport.ErpMemberMap;

/**
 * 拉取快照：每个批次一张表（快照表名加批次 id），每个维度一对列（main、child 加维度字段）
 */
public class ErpDataReportSqlHelper {

    public static final String SNAPSHOT_TABLE = "t_eb_mc_rptsnapshot";

    private ErpDataReportSqlHelper() {
    }

    public static String getTableName(Long batchId) {
        // For example, batch 15 gives t_eb_mc_rptsnapshot_15, while a null batch id gives a _null
        // suffix.
        return SNAPSHOT_TABLE + "_" + batchId;
    }

    /**
     * 维度在快照表中的字段：维度编码小写
     */
    public static String getField(ErpMemberMap memberMap) {
        // Throws if the member map has no number.
        return memberMap.getNumber().toLowerCase();
    }
}
