/*
 * Builds a snapshot result for a distribution scheme from its saved detail rows. Without check it
 * returns the details as data; with check it tests whether each detail's target object still
 * exists and reports the missing ones as a failure.
 */
package kd.epm.eb.business.spi;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.erp.bean.McDisSchemeDetailSaveBean;
import kd.epm.epbs.business.erp.service.McDisSchemeDetailService;
import kd.epm.epbs.common.util.EpbsOperationResult;

/**
 * 分发方案的快照：方案保存的分发对象；检查时，已不存在的对象列为失败
 */
public class EbErpMcSnapshotService {

    public EpbsOperationResult createSnapshot(String batchId, String tenant, Long schemeId, boolean check) {
        List<McDisSchemeDetailSaveBean> details = McDisSchemeDetailService.getInstance().queryList(schemeId);
        if (!check) {
            return new EpbsOperationResult(true, null, details);
        }
        List<String> missing = new ArrayList<>(16);
        for (McDisSchemeDetailSaveBean detail : details) {
            // Existence is tested per detail by entity number and business id, one lookup each.
            if (!QueryServiceHelper.exists(detail.getEntityNumber(), detail.getBizId())) {
                missing.add(detail.getEntityNumber() + ":" + detail.getBizId());
            }
        }
        if (missing.isEmpty()) {
            return new EpbsOperationResult(true, null, null);
        }
        // Missing objects are joined one per line as entity number, colon and business id; two
        // missing rows give "a:1" and "b:2" on separate lines.
        return new EpbsOperationResult(false, ResManager.loadKDString("以下分发对象已不存在：", "EbErpMcSnapshotService_0", "epm-eb-business"),
                String.join("\n", missing));
    }
}
