/*
 * Opens the source document behind a traced value in a new main tab in view status. The two
 * adjustment bill form numbers go through their own check: the user must be the model manager or
 * the bill's applier, and a denial is shown as a tip and returned as a business failure. Other
 * documents need a form plugin: the view permission check returns an app id, and the show
 * parameter is built from a map holding it. Any exception on that path is logged and returned as a
 * business failure with its message; every other outcome is acknowledged.
 */
package kd.epm.eb.formplugin.datatrace.handler;

import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.control.BillPreOpenCheckUtil;
import kd.epm.eb.common.framework.bizevt.AbstractBizEvtHandler;
import kd.epm.eb.common.framework.bizevt.BizEvtContext;
import kd.epm.eb.common.framework.bizevt.BizFormViewInvoker;
import kd.epm.eb.common.framework.bizevt.dto.BizEvtResp;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.datatrace.dto.request.OpenSourceDocReq;

/**
 * 打开原单据：
 * - 调整单：校验模型管理员或单据申请人后打开
 * - 其他单据：校验查看权限后打开
 * 均以 BillShowParameter + openFormWithMainNewTab 查看状态打开。
 */
public class OpenSourceDocHandler extends AbstractBizEvtHandler<OpenSourceDocReq, Void> {

    private static final Log log = LogFactory.getLog(OpenSourceDocHandler.class);

    @Override
    protected BizEvtResp<Void> doHandle(BizEvtContext ctx, OpenSourceDocReq req) {
        if (isAdjustBill(req.getDocTypeNum())) {
            // A non-null message means access is denied, and the tip has already been shown inside
            // the check.
            final String permCheckMsg = checkAdjustBillPermission(ctx, req);
            if (permCheckMsg != null) {
                return BizEvtResp.bizFail(ctx.cmd(), permCheckMsg);
            }

            BillShowParameter param = new BillShowParameter();
            param.setFormId(req.getDocTypeNum());
            // For adjustment bills the id is parsed to a Long, while the other branch passes the
            // id as a string in the parameter map.
            param.setPkId(IDUtils.toLong(req.getId()));
            param.setStatus(OperationStatus.VIEW);
            // This branch needs the client to be a BizFormViewInvoker, because it is cast with no
            // type check.
            BizFormViewInvoker invoker = (BizFormViewInvoker) ctx.client();
            invoker.openFormWithMainNewTab(param);
        } else {
            // 原单据：校验查看权限后打开
            if (ctx.plugin() instanceof AbstractFormPlugin) {
                BizFormViewInvoker invoker = (BizFormViewInvoker) ctx.client();
                try {
                    final String appId = BillPreOpenCheckUtil.getInstance().checkViewPerm(req.getDocTypeNum(), req.getId(),
                            ((AbstractFormPlugin) ctx.plugin()).getView());
                    // The map carries the form id, the primary key and the app id returned by the
                    // permission check into createFormShowParameter.
                    Map<String, Object> openParameter = new HashMap<>(16);
                    openParameter.put("formId", req.getDocTypeNum());
                    openParameter.put("pkId", String.valueOf((req.getId())));
                    openParameter.put("checkRightAppId", appId);
                    log.info("checkRightAppId: {}", appId);
                    // The created parameter is cast to BillShowParameter so it can be opened in
                    // view status.
                    BillShowParameter showParameter = (BillShowParameter) FormShowParameter.createFormShowParameter(openParameter);
                    showParameter.setStatus(OperationStatus.VIEW);
                    invoker.openFormWithMainNewTab(showParameter);
                } catch (Exception e) {
                    log.error("OpenSourceDocHandler error", e);
                    return BizEvtResp.bizFail(ctx.cmd(), e.getMessage());
                }
            }

        }
        return BizEvtResp.ack(ctx.cmd());
    }

    private boolean isAdjustBill(String docTypeNum) {
        // Only these two form numbers use the manager or applier check; every other form goes
        // through the view permission check.
        return "bgm_adjpstbill".equals(docTypeNum) || "bgm_adjustbill".equals(docTypeNum);
    }

    /**
     * 返回 null 表示校验通过；否则返回提示信息并已通过 ctx.client().tip(...) 显示给用户。
     */
    private String checkAdjustBillPermission(BizEvtContext ctx, OpenSourceDocReq req) {
        Long billId = IDUtils.toLong(req.getId());
        QFilter filter = new QFilter("id", "=", billId);
        // Only the model id and applier id are read, which is all the check needs.
        DynamicObject billObj = QueryServiceHelper.queryOne(req.getDocTypeNum(),
                "model.id,applier.id", filter.toArray());
        if (billObj == null) {
            // 单据不存在时不拦截
            return null;
        }

        Long modelId = billObj.getLong("model.id");
        // A model manager passes whoever the applier is.
        if (ModelServiceHelper.isModelManager(modelId)) {
            return null;
        }
        Long currentUserId = UserUtils.getUserId();

        Long creatorId = billObj.getLong("applier.id");
        // If the bill has no applier, the ids never match and access is denied.
        if (currentUserId.equals(creatorId)) {
            return null;
        }
        String message = ResManager.loadKDString("非单据创建人，禁止跳转。", 
        "OpenSourceDocHandler_0", "epm-eb-formplugin", new Object[0]);
        // The tip is shown here, so the caller only has to return the message as a failure.
        ctx.client().tip(message);
        return message;
    }
}
