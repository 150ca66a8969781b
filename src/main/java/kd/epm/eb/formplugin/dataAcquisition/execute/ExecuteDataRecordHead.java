/*
 * Builds the localized column headings for a data acquisition record table. Each instance loads
 * its headings once through ResManager, using keys _0 to _17.
 */
package kd.epm.eb.formplugin.dataAcquisition.execute;

import kd.bos.dataentity.resource.ResManager;

/**
 * 数据采集中间表的表头：18 列，顺序与导出的数据行一致
 */
public class ExecuteDataRecordHead {

    /**
     * Public, mutable instance array, built anew for each object. Indexes 0–1 are system name and
     * code, 2–3 execution scheme, 4–5 acquisition scheme, 6–7 ledger period, 8–9 accounting
     * organization, 10 auxiliary, 11–12 account, 13 debit, 14 credit, 15 budget dimension, 16
     * execution time and 17 executor.
     */
    public final String[] heads = {
            ResManager.loadKDString("体系名称", "ExecuteDataRecordHead_0", "epm-eb-formplugin"),
            ResManager.loadKDString("体系编码", "ExecuteDataRecordHead_1", "epm-eb-formplugin"),
            ResManager.loadKDString("执行方案名称", "ExecuteDataRecordHead_2", "epm-eb-formplugin"),
            ResManager.loadKDString("执行方案编码", "ExecuteDataRecordHead_3", "epm-eb-formplugin"),
            ResManager.loadKDString("采集方案名称", "ExecuteDataRecordHead_4", "epm-eb-formplugin"),
            ResManager.loadKDString("采集方案编码", "ExecuteDataRecordHead_5", "epm-eb-formplugin"),
            ResManager.loadKDString("总账期间名称", "ExecuteDataRecordHead_6", "epm-eb-formplugin"),
            ResManager.loadKDString("总账期间编码", "ExecuteDataRecordHead_7", "epm-eb-formplugin"),
            ResManager.loadKDString("核算组织名称", "ExecuteDataRecordHead_8", "epm-eb-formplugin"),
            ResManager.loadKDString("核算组织编码", "ExecuteDataRecordHead_9", "epm-eb-formplugin"),
            ResManager.loadKDString("辅助核算", "ExecuteDataRecordHead_10", "epm-eb-formplugin"),
            ResManager.loadKDString("科目名称", "ExecuteDataRecordHead_11", "epm-eb-formplugin"),
            ResManager.loadKDString("科目编码", "ExecuteDataRecordHead_12", "epm-eb-formplugin"),
            ResManager.loadKDString("借方金额", "ExecuteDataRecordHead_13", "epm-eb-formplugin"),
            ResManager.loadKDString("贷方金额", "ExecuteDataRecordHead_14", "epm-eb-formplugin"),
            ResManager.loadKDString("预算维度", "ExecuteDataRecordHead_15", "epm-eb-formplugin"),
            ResManager.loadKDString("执行时间", "ExecuteDataRecordHead_16", "epm-eb-formplugin"),
            ResManager.loadKDString("执行人", "ExecuteDataRecordHead_17", "epm-eb-formplugin")};
}
