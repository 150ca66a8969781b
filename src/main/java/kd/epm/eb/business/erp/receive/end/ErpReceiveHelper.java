package kd.epm.eb.business.erp.receive.end;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.erp.dto.ReceiveSchemeContext;
import kd.epm.eb.business.erp.enums.ReceiveStatusEnum;
import kd.epm.eb.business.erp.receive.EbReceiveDataService;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.epbs.business.erp.bean.McSchemeNoticeBean;
import kd.epm.epbs.business.erp.enums.McSchemeNoticeStatusEnum;
import kd.epm.epbs.business.erp.service.McSchemeNoticeService;

/**
 * 接收一个分发批次：校验每个对象都已对上接收模型中的对象，再记下映射关系（eb_erp_mappingrelation），
 * 对象由此受 ERP 管控；接收数据与通知标为已接收
 */
public class ErpReceiveHelper {

    private static final String RECEIVE_DATA = "eb_receive_data";
    private static final String MAPPING = "eb_erp_mappingrelation";

    private ErpReceiveHelper() {
    }

    private static DynamicObject[] loadReceiveData(ReceiveSchemeContext schemeContext) {
        McSchemeNoticeBean notice = schemeContext.getMcSchemeNoticeBean();
        String tenant = EbReceiveDataService.getInstance().getTenantString(notice.getTenantinfo());
        return BusinessDataServiceHelper.load(RECEIVE_DATA, "entitynumber,originbizid,origindatanumber,origindataname,mappingrelation,status",
                new QFilter[]{new QFilter("batchid", "=", notice.getBatchId()), new QFilter("tenant", "=", tenant),
                        new QFilter("status", "=", ReceiveStatusEnum.INIT.getCode())});
    }

    /**
     * 不能接收的原因，一个对象一条；没有待接收的对象也不能接收
     */
    public static List<String> validateReceiveData(ReceiveSchemeContext schemeContext) {
        List<String> infos = new ArrayList<>(16);
        DynamicObject[] rows = loadReceiveData(schemeContext);
        if (rows.length == 0) {
            infos.add(ResManager.loadKDString("批次中没有待接收的对象。", "ErpReceiveHelper_0", "epm-eb-business"));
        }
        for (DynamicObject row : rows) {
            if (!IDUtils.isNotNull(row.getLong("mappingrelation"))) {
                infos.add(ResManager.loadKDString("“%1”（%2）未选择接收对象。", "ErpReceiveHelper_1", "epm-eb-business",
                        row.getString("origindatanumber"), row.getString("entitynumber")));
            }
        }
        return infos;
    }

    public static void createReceiveData(ReceiveSchemeContext schemeContext) {
        McSchemeNoticeBean notice = schemeContext.getMcSchemeNoticeBean();
        Long modelId = notice.getTarModelId();
        DynamicObject[] rows = loadReceiveData(schemeContext);
        // 已有的映射：实体编码 + 源对象id → 映射行
        Map<String, DynamicObject> mappings = new HashMap<>(16);
        for (DynamicObject mapping : BusinessDataServiceHelper.load(MAPPING, "model,entitynumber,originbizid,targetid,targetbiznumber",
                new QFilter[]{new QFilter("model", "=", modelId)})) {
            mappings.put(mapping.getString("entitynumber") + "|" + mapping.getLong("originbizid"), mapping);
        }
        List<DynamicObject> saves = new ArrayList<>(rows.length);
        for (DynamicObject row : rows) {
            DynamicObject mapping = mappings.computeIfAbsent(row.getString("entitynumber") + "|" + row.getLong("originbizid"), key -> {
                DynamicObject created = BusinessDataServiceHelper.newDynamicObject(MAPPING);
                created.set("model", modelId);
                created.set("entitynumber", row.getString("entitynumber"));
                created.set("originbizid", row.getLong("originbizid"));
                return created;
            });
            Long targetId = row.getLong("mappingrelation");
            mapping.set("targetid", targetId);
            DynamicObject target = BusinessDataServiceHelper.loadSingle(targetId, row.getString("entitynumber"));
            mapping.set("targetbiznumber", target == null ? row.getString("origindatanumber") : target.getString("number"));
            schemeContext.addMapping(row.getString("entitynumber"), row.getLong("originbizid"), targetId);
            row.set("status", ReceiveStatusEnum.RECEIVED.getCode());
            saves.add(mapping);
            saves.add(row);
        }
        SaveServiceHelper.save(saves.toArray(new DynamicObject[0]));
        McSchemeNoticeService.getInstance().updateStatus(notice.getId(), McSchemeNoticeStatusEnum.RECEIVED.getCode());
        notice.setStatus(McSchemeNoticeStatusEnum.RECEIVED.getCode());
    }
}
