/*
 * Receives one distribution batch into the target model in two calls. validateReceiveData lists
 * why rows cannot be received. createReceiveData then creates marked-new views and members, writes
 * or updates a mapping row for every received row, and marks the rows and the notice as received.
 * Both calls load only the batch's INIT rows, and the dimension lookup falls back to the scheme
 * context's old mappings, so initOldMapping should have filled those first.
 */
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
import kd.epm.eb.business.erp.enums.BizEntityLoadProperty;
import kd.epm.eb.business.erp.enums.ReceiveStatusEnum;
import kd.epm.eb.business.erp.enums.ReceiveTypeEnum;
import kd.epm.eb.business.erp.receive.EbReceiveDataService;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.epbs.business.erp.bean.McSchemeNoticeBean;
import kd.epm.epbs.business.erp.enums.McSchemeNoticeStatusEnum;
import kd.epm.epbs.business.erp.service.McSchemeNoticeService;

/**
 * 接收一个分发批次：校验每个对象都已对上接收模型中的对象（标记新增的视图与成员接收时新建），再记下映射关系
 * （eb_erp_mappingrelation），对象由此受 ERP 管控；接收数据与通知标为已接收
 */
public class ErpReceiveHelper {

    private static final String RECEIVE_DATA = "eb_receive_data";
    private static final String MAPPING = "eb_erp_mappingrelation";
    private static final String DIMENSION = BizEntityLoadProperty.EB_DIMENSION.getEntityNumber();

    private ErpReceiveHelper() {
    }

    private static DynamicObject[] loadReceiveData(ReceiveSchemeContext schemeContext) {
        McSchemeNoticeBean notice = schemeContext.getMcSchemeNoticeBean();
        String tenant = EbReceiveDataService.getInstance().getTenantString(notice.getTenantinfo());
        // Loaded as full business objects rather than a query result, so status and
        // mappingrelation can be saved back. Rows already received are excluded by the INIT
        // filter.
        return BusinessDataServiceHelper.load(RECEIVE_DATA, "entitynumber,originbizid,origindatanumber,origindataname,mappingrelation,status,tips,origindimensionnid",
                new QFilter[]{new QFilter("batchid", "=", notice.getBatchId()), new QFilter("tenant", "=", tenant),
                        new QFilter("status", "=", ReceiveStatusEnum.INIT.getCode())});
    }

    /**
     * 视图与成员所属维度在接收模型中的维度：批次中维度的映射，没有时为此前接收留下的映射
     */
    private static Dimension getReceiveDimension(ReceiveSchemeContext schemeContext, DynamicObject[] rows, DynamicObject row, IModelCacheHelper modelCache) {
        String entity = row.getString("entitynumber");
        // Only view and member rows have a receive dimension; any other entity returns null.
        if (!BizEntityLoadProperty.EB_DIMENSION_VIEW.getEntityNumber().equals(entity) && !BizEntityLoadProperty.MEMBER_VIEWMEMBER.getEntityNumber().equals(entity)) {
            return null;
        }
        long originDimId = row.getLong("origindimensionnid");
        Long dimId = null;
        // Scans the whole batch for the dimension row with the same origin id. If several match,
        // the last one wins.
        for (DynamicObject dim : rows) {
            if (DIMENSION.equals(dim.getString("entitynumber")) && dim.getLong("originbizid") == originDimId) {
                dimId = dim.getLong("mappingrelation");
            }
        }
        Map<Long, Long> old = schemeContext.getOldMappings().get(DIMENSION);
        // When the batch gives no usable id, the old dimension mappings are consulted. If
        // initOldMapping never ran, that map is empty and the result is null.
        if (!IDUtils.isNotNull(dimId) && old != null) {
            dimId = old.get(originDimId);
        }
        return IDUtils.isNotNull(dimId) ? modelCache.getDimension(dimId) : null;
    }

    /**
     * 标记新增（提示为空或标记新增）的视图与成员在接收时新建
     */
    private static boolean isMarkedNew(DynamicObject row, Dimension receiveDimension) {
        String tips = row.getString("tips");
        // A row counts as marked new only when a receive dimension was found and its tip is empty
        // or the MARKEDNEW code. RECEIVED and NEEDNEW tips do not qualify.
        return receiveDimension != null && (StringUtils.isEmpty(tips) || ReceiveTypeEnum.MARKEDNEW.getValue().equals(tips));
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
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(schemeContext.getMcSchemeNoticeBean().getTarModelId());
        for (DynamicObject row : rows) {
            // A row passes if it already has a mapping or is marked new. Otherwise one message
            // naming its origin number and entity is added.
            if (!IDUtils.isNotNull(row.getLong("mappingrelation")) && !isMarkedNew(row, getReceiveDimension(schemeContext, rows, row, modelCache))) {
                infos.add(ResManager.loadKDString("“%1”（%2）未选择接收对象。", "ErpReceiveHelper_1", "epm-eb-business",
                        row.getString("origindatanumber"), row.getString("entitynumber")));
            }
        }
        return infos;
    }

    /**
     * 新建标记新增的对象：视图建在接收维度下，成员建在接收维度的成员树中与维度同编码的根成员下
     */
    private static Long createObject(DynamicObject row, Dimension dimension, Long modelId, IModelCacheHelper modelCache) {
        // Members are created in the dimension's member model; views are created in the row's own
        // entity.
        boolean member = BizEntityLoadProperty.MEMBER_VIEWMEMBER.getEntityNumber().equals(row.getString("entitynumber"));
        DynamicObject created = BusinessDataServiceHelper.newDynamicObject(member ? dimension.getMemberModel() : row.getString("entitynumber"));
        created.set("model", modelId);
        created.set("dimension", dimension.getId());
        created.set("number", row.getString("origindatanumber"));
        created.set("name", row.getString("origindataname"));
        if (member) {
            // The root is the member whose code equals the dimension code, looked up with no view.
            Member root = modelCache.getMember(dimension.getNumber(), (Long) null, dimension.getNumber());
            // Without that root, the member becomes top-level: parent 0, long number equal to its
            // own code, level 1. With a root Account at level 1, code A01 gives Account!A01 at
            // level 2.
            created.set("parent", root == null ? 0L : root.getId());
            created.set("longnumber", root == null ? row.getString("origindatanumber") : root.getLongNumber() + '!' + row.getString("origindatanumber"));
            created.set("level", root == null ? 1 : root.getLevel() + 1);
        }
        // Saved right away, apart from the batch save, so that its id can be written into the row
        // and the mapping.
        SaveServiceHelper.save(new DynamicObject[]{created});
        return created.getLong("id");
    }

    /**
     * Expects validateReceiveData to have returned no messages. A row without a mapping is passed
     * to createObject, which reads the receive dimension.
     */
    public static void createReceiveData(ReceiveSchemeContext schemeContext) {
        McSchemeNoticeBean notice = schemeContext.getMcSchemeNoticeBean();
        Long modelId = notice.getTarModelId();
        DynamicObject[] rows = loadReceiveData(schemeContext);
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        // 已有的映射：映射实体编码 + 源对象id → 映射行
        Map<String, DynamicObject> mappings = new HashMap<>(16);
        for (DynamicObject mapping : BusinessDataServiceHelper.load(MAPPING, "model,entitynumber,originbizid,targetid,targetbiznumber",
                new QFilter[]{new QFilter("model", "=", modelId)})) {
            // Keyed as entity number, a bar and origin id, for example eb_dimensionview|123, so
            // each source object has at most one mapping row per entity.
            mappings.put(mapping.getString("entitynumber") + "|" + mapping.getLong("originbizid"), mapping);
        }
        List<DynamicObject> saves = new ArrayList<>(rows.length);
        for (DynamicObject row : rows) {
            Dimension dimension = getReceiveDimension(schemeContext, rows, row, modelCache);
            Long targetId = row.getLong("mappingrelation");
            if (!IDUtils.isNotNull(targetId)) {
                targetId = createObject(row, dimension, modelId, modelCache);
                row.set("mappingrelation", targetId);
            }
            // 成员的映射记在接收维度的成员树下：成员树实体_维度编码
            boolean member = BizEntityLoadProperty.MEMBER_VIEWMEMBER.getEntityNumber().equals(row.getString("entitynumber")) && dimension != null;
            // Members are recorded as the member model, an underscore and the dimension code;
            // other rows keep their own entity number.
            String entity = member ? dimension.getMemberModel() + '_' + dimension.getNumber() : row.getString("entitynumber");
            // An existing mapping is reused and updated, so receiving the same source object again
            // changes its target instead of adding a row.
            DynamicObject mapping = mappings.computeIfAbsent(entity + "|" + row.getLong("originbizid"), key -> {
                DynamicObject created = BusinessDataServiceHelper.newDynamicObject(MAPPING);
                created.set("model", modelId);
                created.set("entitynumber", entity);
                created.set("originbizid", row.getLong("originbizid"));
                return created;
            });
            mapping.set("targetid", targetId);
            DynamicObject target = BusinessDataServiceHelper.loadSingle(targetId, member ? dimension.getMemberModel() : entity);
            // The mapping stores the target's current code, or the origin code when the target
            // cannot be loaded.
            mapping.set("targetbiznumber", target == null ? row.getString("origindatanumber") : target.getString("number"));
            // The context mapping is keyed by the row's raw entity number, not by the member-tree
            // key used above.
            schemeContext.addMapping(row.getString("entitynumber"), row.getLong("originbizid"), targetId);
            row.set("status", ReceiveStatusEnum.RECEIVED.getCode());
            saves.add(mapping);
            saves.add(row);
        }
        // Mappings and rows are saved together in one call, after all objects exist.
        SaveServiceHelper.save(saves.toArray(new DynamicObject[0]));
        McSchemeNoticeService.getInstance().updateStatus(notice.getId(), McSchemeNoticeStatusEnum.RECEIVED.getCode());
        // The bean is updated as well, so callers holding this context see the received status
        // without reloading.
        notice.setStatus(McSchemeNoticeStatusEnum.RECEIVED.getCode());
    }
}
