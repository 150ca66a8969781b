/*
 * Opens the audit-log report for a trace node in a new main tab. doHandle builds and opens the
 * report only when the client is a BizFormViewInvoker, and it acknowledges the command in every
 * case. buildAuditLogParam passes the model id and dataset id, plus a custom_member map in which
 * each dimension of the node points to a one-element list holding its member id.
 */
package kd.epm.eb.formplugin.datatrace.handler;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.report.ReportShowParameter;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.framework.bizevt.AbstractBizEvtHandler;
import kd.epm.eb.common.framework.bizevt.BizEvtContext;
import kd.epm.eb.common.framework.bizevt.BizFormViewInvoker;
import kd.epm.eb.common.framework.bizevt.dto.BizEvtResp;
import kd.epm.eb.formplugin.datatrace.dto.request.MemInfoOnlyReq;
import kd.epm.eb.formplugin.datatrace.helper.DataTraceReqHelper;
import kd.epm.eb.formplugin.datatrace.scope.DataTraceBaseInfo;

/**
 * [PLUGIN] 查看审计日志 handler
 * <p>
 * 从溯源表节点查看审计日志,跳转 eb_trace_olaplog_v2 报表
 * <p>
 * 跳转走 {@link kd.epm.eb.common.framework.bizevt.BizFormViewInvoker#openFormWithMainNewTab}
 */
public class ViewAuditLogHandler extends AbstractBizEvtHandler<MemInfoOnlyReq, Void> {

    /* 目标表单 ID */
    private static final String FORM_ID_AUDIT_LOG = "eb_trace_olaplog_v2";

    @Override
    protected BizEvtResp<Void> doHandle(BizEvtContext ctx, MemInfoOnlyReq req) {
        // For any other kind of client, nothing is opened and only the ack is returned.
        if (ctx.client() instanceof BizFormViewInvoker) {
            BizFormViewInvoker invoker = (BizFormViewInvoker) ctx.client();
            ReportShowParameter param = buildAuditLogParam(ctx, req);
            invoker.openFormWithMainNewTab(param);
        }
        return BizEvtResp.ack(ctx.cmd());
    }

    /**
     * @description 构造 ReportShowParameter,把当前节点维度组合传给 eb_trace_olaplog_v2
     */
    private ReportShowParameter buildAuditLogParam(BizEvtContext ctx,
                                                   MemInfoOnlyReq req) {
        DataTraceBaseInfo baseInfo = ctx.scope().getBean("datatrace.baseInfo", DataTraceBaseInfo.class);
        Map<String, String> memInfoMap = req.getMemInfo();
        // The returned cache is not kept here; buildMemberParam fetches it again for the same
        // model.
        ModelCacheContext.getOrCreate(baseInfo.getModelId());
        long effectiveDatasetId = DataTraceReqHelper.requireDatasetId(req.getDatasetId());
        // viewMap 的 viewId 转为 Long
        Map<String, Long> viewMap = DataTraceReqHelper.viewMapToLong(req.getViewMap());

        ReportShowParameter param = new ReportShowParameter();
        param.setFormId(FORM_ID_AUDIT_LOG);

        // 模型与数据集参数
        param.setCustomParam("KEY_MODEL_ID", baseInfo.getModelId());
        // The id is taken from requireDatasetId and unboxed into a long before it is passed on.
        param.setCustomParam("KEY_DATASET_ID", effectiveDatasetId);

        // 维度成员限制为当前节点各维度的成员 ID
        param.setCustomParam("custom_member", buildMemberParam(baseInfo.getModelId(), memInfoMap, viewMap));

        return param;
    }

    /**
     * @description 把节点的 memInfo 转换为 custom_member 参数
     */
    private Map<String, List<Map<String, Long>>> buildMemberParam(Long modelId,
                                                                  Map<String, String> memInfoMap,
                                                                  Map<String, Long> viewMap) {
        // With no memInfo, custom_member is still set, but to an empty map, so no member
        // restriction is passed.
        if (memInfoMap == null || memInfoMap.isEmpty()) {
            return new HashMap<>(0);
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Map<String, List<Map<String, Long>>> memberParam = new HashMap<>(memInfoMap.size());
        for (Map.Entry<String, String> entry : memInfoMap.entrySet()) {
            String dimNum = entry.getKey();
            String memNum = entry.getValue();
            Long viewId = viewMap != null ? viewMap.get(dimNum) : null;
            // The node's view is tried first and the lookup without a view is the fallback;
            // dimensions still unresolved are left out of the parameter.
            Member member = modelCache.getMember(dimNum, viewId, memNum);
            if (member == null) {
                member = modelCache.getMember(dimNum, null, memNum);
            }
            if (member == null) {
                continue;
            }
            Map<String, Long> memObj = new HashMap<>(1);
            memObj.put("id", member.getId());
            // Example: Entity resolving to a member with id 123 gives {Entity:[{id:123}]}.
            memberParam.put(dimNum, Collections.singletonList(memObj));
        }
        return memberParam;
    }
}
