/*
 * Opens the member edit form as a modal dialog when the event client is a form view invoker, and
 * acknowledges the command in every case. The dialog receives the dimension-member map and the
 * view map as JSON strings, plus the model and dataset ids. These values are read from the
 * data-trace base info and current state beans held in the event scope. A close callback bound to
 * the calling plugin, with the key eb_datatrace_edit_dim, tells the plugin when the dialog closes.
 */
package kd.epm.eb.formplugin.datatrace.handler;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.common.framework.bizevt.AbstractBizEvtHandler;
import kd.epm.eb.common.framework.bizevt.BizEvtContext;
import kd.epm.eb.common.framework.bizevt.BizFormViewInvoker;
import kd.epm.eb.common.framework.bizevt.RequiresFormView;
import kd.epm.eb.common.framework.bizevt.dto.BizEvtResp;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.formplugin.datatrace.dto.request.MemInfoOnlyReq;
import kd.epm.eb.formplugin.datatrace.scope.DataTraceBaseInfo;
import kd.epm.eb.formplugin.datatrace.scope.DataTraceCurrentState;

/**
 * 成员编辑对话框
 */
@RequiresFormView
public class EditDimensionHandler extends AbstractBizEvtHandler<MemInfoOnlyReq, Void> {

    @Override
    protected BizEvtResp<Void> doHandle(BizEvtContext ctx, MemInfoOnlyReq req) {
        // With any other client no dialog can be shown, so the command is only acknowledged and no
        // form opens.
        if (ctx.client() instanceof BizFormViewInvoker) {
            BizFormViewInvoker invoker = (BizFormViewInvoker) ctx.client();
            FormShowParameter param = buildDimEditParam(ctx);
            invoker.openForm(param);
        }
        return BizEvtResp.ack(ctx.cmd());
    }

    private FormShowParameter buildDimEditParam(BizEvtContext ctx) {
        DataTraceBaseInfo baseInfo = ctx.scope()
            .getBean("datatrace.baseInfo", DataTraceBaseInfo.class);
        DataTraceCurrentState currentState = ctx.scope()
            .getBean("datatrace.currentState", DataTraceCurrentState.class);
        
        Map<String, String> memInfoMap = resolveMemInfoMap(currentState, baseInfo);
        Map<String, Long> viewMap = baseInfo.getViewMap();

        // Map 类型参数以 JSON 字符串形式传递
        FormShowParameter param = new FormShowParameter();
        param.setFormId("eb_datatrace_member_edit");
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCustomParam("dimMemMap", SerializationUtils.toJsonString(memInfoMap));
        param.setCustomParam("modelId", baseInfo.getModelId());
        param.setCustomParam("dataSetId", baseInfo.getDatasetId());
        param.setCustomParam("viewMap", SerializationUtils.toJsonString(viewMap));

        IFormPlugin plugin = (IFormPlugin) ctx.plugin();
        // The context plugin must implement IFormPlugin for this cast to succeed; the action key
        // lets the plugin's close handler tell this dialog apart.
        param.setCloseCallBack(new CloseCallBack(plugin, "eb_datatrace_edit_dim"));

        return param;
    }

    private Map<String, String> resolveMemInfoMap(DataTraceCurrentState currentState,
                                                 DataTraceBaseInfo baseInfo) {
        // Edited state takes priority: a non-empty member map in the current state is returned as
        // is. Otherwise the base info's map is used, and an empty map when that is null too, so
        // the dialog always receives a map.
        if (currentState != null && CollectionUtils.isNotEmpty(currentState.getMemInfoMap())) {
            return currentState.getMemInfoMap();
        }
        return baseInfo.getMemInfoMap() != null ? baseInfo.getMemInfoMap() : new LinkedHashMap<>();
    }
}
