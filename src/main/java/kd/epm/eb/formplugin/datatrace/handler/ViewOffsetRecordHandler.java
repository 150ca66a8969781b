/*
 * Opens the consolidation offset-entry list for a trace node in a new main tab. As with the audit
 * log, only a BizFormViewInvoker client gets a form, and the command is acknowledged in every
 * case. buildOffsetParam sets the model id and the business model id resolved from the dataset. It
 * then sets the ids of the node's period, version, data type and currency members. Finally,
 * setEntityParam adds the ids of the entity's parents that are merger nodes in
 * epm_entitymembertree, together with the entity view id.
 */
package kd.epm.eb.formplugin.datatrace.handler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.framework.bizevt.AbstractBizEvtHandler;
import kd.epm.eb.common.framework.bizevt.BizEvtContext;
import kd.epm.eb.common.framework.bizevt.BizFormViewInvoker;
import kd.epm.eb.common.framework.bizevt.dto.BizEvtResp;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.formplugin.datatrace.dto.request.MemInfoOnlyReq;
import kd.epm.eb.formplugin.datatrace.helper.DataTraceReqHelper;
import kd.epm.eb.formplugin.datatrace.scope.DataTraceBaseInfo;

/**
 * [PLUGIN] 查看抵消分录 handler
 * <p>
 * 从溯源表节点查看抵消分录,跳转 eb_offsetentry 列表
 * <p>
 * 跳转走 {@link kd.epm.eb.common.framework.bizevt.BizFormViewInvoker#openFormWithMainNewTab}
 */
public class ViewOffsetRecordHandler extends AbstractBizEvtHandler<MemInfoOnlyReq, Void> {

    @Override
    protected BizEvtResp<Void> doHandle(BizEvtContext ctx, MemInfoOnlyReq req) {
        // Only this client type can open a form, so any other client gets just the ack below.
        if (ctx.client() instanceof BizFormViewInvoker) {
            BizFormViewInvoker invoker = (BizFormViewInvoker) ctx.client();
            ListShowParameter param = buildOffsetParam(ctx, req);
            invoker.openFormWithMainNewTab(param);
        }
        return BizEvtResp.ack(ctx.cmd());
    }

    /**
     * @description 构造 ListShowParameter,把当前节点维度组合传给 eb_offsetentry 列表
     */
    private ListShowParameter buildOffsetParam(BizEvtContext ctx,
                                               MemInfoOnlyReq req) {
        DataTraceBaseInfo baseInfo = ctx.scope().getBean("datatrace.baseInfo", DataTraceBaseInfo.class);
        Map<String, String> memInfoMap = req.getMemInfo();

        // viewMap 的 viewId 转为 Long
        Map<String, Long> viewMap = DataTraceReqHelper.viewMapToLong(req.getViewMap());

        Long modelId = baseInfo.getModelId();
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);

        ListShowParameter param = new ListShowParameter();
        // The generic bos_list form is opened with eb_offsetentry as its bill, so the list shows
        // offset entries.
        param.setFormId("bos_list");
        param.setBillFormId("eb_offsetentry");
        param.setCaption(ResManager.loadKDString("合并抵消列表", "ViewOffsetRecordHandler_0", "epm-eb-formplugin"));
        param.setCustomParam("KEY_MODEL_ID", modelId);
        // 由数据集解析业务模型
        Long datasetId = DataTraceReqHelper.requireDatasetId(req.getDatasetId());
        // The business model is derived from the dataset, so the list is scoped to the model that
        // owns the traced data.
        Long bizModelId = DatasetServiceHelper.getInstance().getBizModelIdByDataSetId(datasetId);
        param.setCustomParam("KEY_BUSMODEL_ID", bizModelId);

        // 期间/版本/数据类型/币种 + 实体
        setDimMemberParam(param, memInfoMap, modelCache, SysDimensionEnum.BudgetPeriod.getNumber(), "KEY_PERIOD_ID");
        // Each of these four dimensions sets its parameter only when the node has a member for it
        // that the cache can resolve.
        setDimMemberParam(param, memInfoMap, modelCache, SysDimensionEnum.Version.getNumber(), "KEY_VERSION_ID");
        setDimMemberParam(param, memInfoMap, modelCache, SysDimensionEnum.DataType.getNumber(), "KEY_DATATYPE_ID");
        setDimMemberParam(param, memInfoMap, modelCache, SysDimensionEnum.Currency.getNumber(), "KEY_CURRENCY_ID");
        setEntityParam(param, memInfoMap, viewMap, modelCache, modelId);
        return param;
    }

    /**
     * @description 按维度编码取节点成员,把成员 ID 写入指定参数
     */
    private void setDimMemberParam(ListShowParameter param, Map<String, String> memInfoMap,
                                   IModelCacheHelper modelCache, String dimNumber, String paramKey) {
        String memberNumber = memInfoMap != null ? memInfoMap.get(dimNumber) : null;
        if (memberNumber != null) {
            // These system dimensions are looked up with view 0L, not with the view from viewMap.
            Member member = modelCache.getMember(dimNumber, 0L, memberNumber);
            if (member != null) {
                param.setCustomParam(paramKey, member.getId());
            }
        }
    }

    /**
     * @description 取实体成员的上级中属于合并节点的组织 ID,连同实体视图写入参数
     */
    private void setEntityParam(ListShowParameter param, Map<String, String> memInfoMap, Map<String, Long> viewMap,
                                IModelCacheHelper modelCache, Long modelId) {
        String dimNumber = SysDimensionEnum.Entity.getNumber();
        String memberNumber = memInfoMap != null ? memInfoMap.get(dimNumber) : null;
        if (memberNumber == null) {
            return;
        }
        // Unlike the four system dimensions, the entity is resolved in the node's own view, which
        // may be null.
        Long viewId = viewMap != null ? viewMap.get(dimNumber) : null;
        Member member = modelCache.getMember(dimNumber, viewId, memberNumber);
        if (member == null) {
            return;
        }
        List<Member> parents = modelCache.getParents(viewId, member, false);
        if (CollectionUtils.isEmpty(parents)) {
            // With no parents, neither mergerOrgIds nor entityViewId is set.
            return;
        }
        // Collecting into a set drops duplicate parent ids before the in filter is built.
        Set<Long> parentIds = parents.stream().map(BaseCache::getId).collect(Collectors.toSet());
        // Rows must belong to this model, be flagged as merger nodes, and be one of the entity's
        // parents.
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("mergernode", "=", Boolean.TRUE);
        filter.and("id", "in", parentIds);
        List<Long> mergerOrgIds = new ArrayList<>(16);
        QueryServiceHelper.query("epm_entitymembertree", "id", filter.toArray())
                .forEach(obj -> mergerOrgIds.add(obj.getLong("id")));
        // When no parent is a merger node, mergerOrgIds is left unset, but entityViewId can still
        // be set below.
        if (CollectionUtils.isNotEmpty(mergerOrgIds)) {
            param.setCustomParam("mergerOrgIds", mergerOrgIds);
        }
        // The view id is passed only when the node supplied one for the entity dimension.
        if (viewId != null) {
            param.setCustomParam("entityViewId", viewId);
        }
    }
}
