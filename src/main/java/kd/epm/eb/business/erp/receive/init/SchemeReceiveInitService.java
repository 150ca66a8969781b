/*
 * Fills, and later links, receive-data rows for dimensions, views and members. addProperty reads
 * the to-do's JSON snapshot, unwrapping it first for dimensions, and copies its name, sequence and
 * owning dimension into the row. afterSave reads the batch's stored rows back through
 * EbReceiveDataService. It then matches each unmapped dimension or member by number against the
 * receiving model's cache and writes the match into that row. The two methods share nothing but
 * the stored rows.
 */
package kd.epm.eb.business.erp.receive.init;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.erp.dto.DimensionSnapshotDto;
import kd.epm.eb.business.erp.dto.ReceiveSchemeContext;
import kd.epm.eb.business.erp.enums.BizEntityLoadProperty;
import kd.epm.eb.business.erp.receive.EbReceiveDataService;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.epbs.business.erp.bean.McSchemeNoticeBean;
import kd.epm.epbs.business.erp.bean.McToDoListBean;

/**
 * 维度、视图与成员的接收数据：名称、次序与所属维度取自待办的快照（维度的快照包着维度本身），提示留空，即标记新增（接收时新建）；
 * 保存后，还没有映射的维度与成员按编码对上接收模型中的同编码对象
 */
public class SchemeReceiveInitService implements IErpReceiveInitService {

    private ReceiveSchemeContext schemeContext;

    @Override
    public void setSchemeContext(ReceiveSchemeContext schemeContext) {
        this.schemeContext = schemeContext;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void addProperty(IModelCacheHelper modelCacheHelper, BizEntityLoadProperty entityLoadProperty, McSchemeNoticeBean noticeBean,
                            McToDoListBean toDoListBean, DynamicObject receiveData) {
        String json = toDoListBean.getData();
        if (entityLoadProperty == BizEntityLoadProperty.EB_DIMENSION) {
            // A dimension's to-do holds a DimensionSnapshotDto whose dimension field is itself a
            // JSON string, so the text is parsed twice; a null snapshot leaves json null and the
            // row untouched.
            DimensionSnapshotDto dto = JSONUtils.parse(json, DimensionSnapshotDto.class);
            json = dto == null ? null : dto.getDimension();
        }
        // The keys name, seq and dimension land in origindataname, originseq and
        // origindimensionnid; a key missing from the snapshot sets that field to null.
        Map<String, Object> data = json == null ? null : JSONUtils.parse(json, HashMap.class);
        if (data != null) {
            receiveData.set("origindataname", data.get("name"));
            receiveData.set("originseq", data.get("seq"));
            receiveData.set("origindimensionnid", data.get("dimension"));
        }
    }

    @Override
    public void afterSave(ReceiveSchemeContext schemeContext, IModelCacheHelper modelCacheHelper, BizEntityLoadProperty entityLoadProperty,
                          McSchemeNoticeBean noticeBean) {
        // Only dimension rows and the two member kinds are linked here; every other entity returns
        // at once.
        boolean member = entityLoadProperty == BizEntityLoadProperty.MEMBER_VIEWMEMBER || entityLoadProperty == BizEntityLoadProperty.MEMBER_USERDEFINED;
        if (entityLoadProperty != BizEntityLoadProperty.EB_DIMENSION && !member) {
            return;
        }
        EbReceiveDataService service = EbReceiveDataService.getInstance();
        String tenant = service.getTenantString(noticeBean.getTenantinfo());
        // 源维度id → 维度编码
        Map<Long, String> dimNumbers = new HashMap<>(16);
        // Built from the batch's own dimension rows, so a member can be matched only when its
        // source dimension was sent in the same batch.
        service.queryDynamicObjectCollection(noticeBean.getBatchId(), tenant, BizEntityLoadProperty.EB_DIMENSION.getEntityNumber(), "originbizid, origindatanumber")
                .forEach(row -> dimNumbers.put(row.getLong("originbizid"), row.getString("origindatanumber")));
        DynamicObjectCollection rows = service.queryDynamicObjectCollection(noticeBean.getBatchId(), tenant, entityLoadProperty.getEntityNumber(),
                "id, origindatanumber, origindimensionnid, mappingrelation");
        for (DynamicObject row : rows) {
            // Rows that already carry a mapping relation keep it; only unmapped rows are matched.
            if (IDUtils.isNotNull(row.getLong("mappingrelation"))) {
                continue;
            }
            BaseCache target;
            if (member) {
                // A member is looked up inside the local dimension with the same number: source
                // dimension id 10 → number Entity → member E1 of the local Entity dimension. An
                // unknown source id, or a dimension the model lacks, gives no match.
                String dimNumber = dimNumbers.get(row.getLong("origindimensionnid"));
                target = dimNumber == null || modelCacheHelper.getDimension(dimNumber) == null ? null
                        : modelCacheHelper.getMember(dimNumber, row.getString("origindatanumber"));
            } else {
                target = modelCacheHelper.getDimension(row.getString("origindatanumber"));
            }
            if (target != null) {
                // The queried rows hold only a few fields, so each matched row is loaded whole and
                // saved on its own; an unmatched row stays unmapped.
                DynamicObject data = BusinessDataServiceHelper.loadSingle(row.getLong("id"), "eb_receive_data");
                data.set("mappingrelation", target.getId());
                data.set("targetbizname", target.getName());
                SaveServiceHelper.save(new DynamicObject[]{data});
            }
        }
    }
}
