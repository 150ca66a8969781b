/*
 * Backs the popup that edits one report-process note: a remark plus an attachment count, keyed by
 * report process, area range and members key. A new record is filled from the form's custom show
 * parameters. After binding, the content panel may be locked depending on the process status, the
 * approval-adjust check and a readonly flag, and the bound attachment count is kept in the page
 * cache. A successful save hands the note's keys and remark back to the parent when the note is
 * not empty, then closes the view. On closing, an empty note row is deleted, and a count that
 * differs from the cached one is written straight to the table.
 */
package kd.epm.eb.formplugin.report.reportview;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.eb.common.approveBill.ApproveBillQuery;
import kd.epm.eb.common.enums.AttachementTypeEnum;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.reportprocess.helper.ApproveBillHelper;
import kd.epm.eb.common.utils.ApproveAdjustUtils;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;

import org.apache.commons.lang3.StringUtils;

public class ReportAttachmentPlugin extends AbstractFormPlugin {
    /**
     * Used both as the model field name and as the page-cache key: afterBindData stores the bound
     * count under it so beforeClosed can tell whether the count changed.
     */
    private static String ATTACHMENT_COUNT = "attachmentcount";

    @Override
    public void initialize() {
        super.initialize();
        // The caption depends only on the "type" show parameter, so it can be set before any data
        // is bound.
        setControlTilte();
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        initValues();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Resets the changed flag after the values that initValues wrote, so they are not treated
        // as user edits.
        getModel().setDataChanged(false);
        FormShowParameter fromShowParams = getView().getFormShowParameter();
        Long reportprocess = getReportProcessId();
        Long approveBillId = ApproveBillHelper.getAppBillIdFromPage(this.getView());
        // The model id is read from the eb_reportprocess row and is needed only by the
        // approval-adjust check below.
        Long modelId = (Long) CommonServiceHelper.getValueFromDB("eb_reportprocess", "model", "id", new Object[]{reportprocess});
        String status = ApproveBillQuery.getInstance().getProcessStatusStr(reportprocess, approveBillId);
        // Only Boolean.TRUE counts as readonly, so a missing parameter (null) locks nothing unless
        // the status does.
        Boolean readonly = (Boolean) fromShowParams.getCustomParam("readonly");
        //是否只读
        if (StringUtils.equals(status, BgTaskStateEnum.UNDERWAY.getNumber())
                || StringUtils.equals(status, BgTaskStateEnum.COMPLETED.getNumber())
                || Boolean.TRUE.equals(readonly)
        ) {
            // Within this branch the panel stays editable only when the process is underway and
            // the approval-adjust check passes. A completed process, or a readonly form in any
            // other status, disables it; outside the branch the enable state is left as is.
            if (StringUtils.equals(status, BgTaskStateEnum.UNDERWAY.getNumber())
                    && ApproveAdjustUtils.getInstance().approveAdjust(modelId, reportprocess, this.getView(), approveBillId)) {
                this.getView().setEnable(true, new String[]{"conentpanel"});
            } else {
                this.getView().setEnable(false, new String[]{"conentpanel"});
            }
        }
        // The snapshot is stored in the same String.valueOf form that beforeClosed compares, so a
        // null count becomes "null" on both sides.
        getModel().setDataChanged(false);
        //更新
        getPageCache().put(ATTACHMENT_COUNT, String.valueOf(getModel().getValue(ATTACHMENT_COUNT)));

    }

    /**
     * Writes values only when the form opened in ADDNEW status; edit mode keeps the stored record.
     * Number and name are both "<reportprocess>_<arearange>": process 1001 with range X gives
     * "1001_X", and a null range gives "1001_null".
     */
    private void initValues() {
        IDataModel model = getModel();
        FormShowParameter fromShowParams = getView().getFormShowParameter();
        Long modelId = IDUtils.toLong(fromShowParams.getCustomParam("modelId"));
        Long templateId = IDUtils.toLong(fromShowParams.getCustomParam("templateId"));
        String arearange = (String) fromShowParams.getCustomParam("arearange");
        String memberskey = (String) fromShowParams.getCustomParam("memberskey");
        String type = (String) fromShowParams.getCustomParam("type");
        if (fromShowParams.getStatus() == OperationStatus.ADDNEW) {
            String numberStr = String.format("%s_%s", getReportProcessId(), arearange);
            model.setValue("number", numberStr);
            model.setValue("name", numberStr);
            model.setValue("type", type);
            model.setValue("modelid_id", modelId);
            model.setValue("templateId_id", templateId);
            model.setValue("reportprocess", getReportProcessId());
            model.setValue("arearange", arearange);
            model.setValue("memberskey", memberskey);
            model.setValue("creator_id", UserUtils.getUserId());
            model.setValue("createtime", TimeServiceHelper.now());
        }
    }

    /**
     * Re-reads and converts the "reportprocess" show parameter on every call rather than caching
     * it.
     */
    private Long getReportProcessId() {
        return IDUtils.toLong(getView().getFormShowParameter().getCustomParam("reportprocess"));
    }

    /**
     * Starts from the localized base label and prefixes it for the CELL and TEMPLATE types; any
     * other type keeps the base label. The caption is stored only under the default language key.
     */
    private void setControlTilte() {
        FormShowParameter fromShowParams = getView().getFormShowParameter();
        String type = (String) fromShowParams.getCustomParam("type");
        String caption = ResManager.loadKDString("附注：", "ReportAttachmentPlugin_0",
                "epm-eb-formplugin", new Object[0]);
        if (AttachementTypeEnum.CELL.getValue().equals(type)) {
            caption = ResManager.loadResFormat("单元格%1", "ReportAttachmentPlugin_1_repair",
                    "epm-eb-formplugin",
                    new Object[]{caption});
        } else if (AttachementTypeEnum.TEMPLATE.getValue().equals(type)) {
            caption = ResManager.loadResFormat("报表%1", "ReportAttachmentPlugin_2_repair",
                    "epm-eb-formplugin",
                    new Object[]{caption});
        }

        LocaleString captionLocal = new LocaleString();
        captionLocal.put(Lang.defaultLang().toString(), caption);
        TextEdit edit = ((TextEdit) getView().getControl("remark"));
        edit.setCaption(captionLocal);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // Only the "save" operation is handled; every other operation passes through after super.
        String type = ((AbstractOperate) e.getSource()).getOperateKey();
        if (type.equals("save")) {
            // 保存成功后处理
            boolean issuccess = e.getOperationResult().getValidateResult().isSuccess();
            if (issuccess) {
                //保存成功
                Map<String, Object> backData = new HashMap<>(16);
                // The returned map carries the keys the parent needs to find the note, plus the
                // remark, and is serialized to Base64.
                String memberskey = (String) getView().getFormShowParameter().getCustomParam("memberskey");
                String arearange = (String) getView().getFormShowParameter().getCustomParam("arearange");
                Long reportprocess = getReportProcessId();
                String tagType = (String) getView().getFormShowParameter().getCustomParam("type");
                backData.put("memberskey", memberskey);
                backData.put("arearange", arearange);
                backData.put("reportprocess", reportprocess);
                backData.put("type", tagType);

                // The count starts at 0 (the field's default), so a note with neither attachment
                // nor remark counts as empty here and in beforeClosed.
                String attachmentCount = String.valueOf(getModel().getValue("attachmentcount"));
                String remark = this.getModel().getDataEntity().getString("remark");
                backData.put("remark", getModel().getValue("remark"));
                // The parent gets data only for a non-empty note, but the view closes after any
                // successful save.
                if (!attachmentCount.equals("0") || !StringUtils.isEmpty(remark)) {
                    getView().returnDataToParent(SerializationUtils.serializeToBase64(backData));
                }
                getView().close();
            } else {
                // A failed validation keeps the form open and shows an error.
                getView().showErrorNotification(ResManager.loadKDString("保存失败", "ReportAttachmentPlugin_3",
                        "epm-eb-formplugin",
                        new Object[0]));
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Uses the same emptiness test as the save handler: a count of "0" with a blank remark.
        super.beforeClosed(e);

        // 弹窗关闭时删除空的附注数据
        String attachmentCount = String.valueOf(getModel().getValue("attachmentcount"));
        String remark = this.getModel().getDataEntity().getString("remark");
        if (attachmentCount.equals("0") && StringUtils.isEmpty(remark)) {
            // Deletes the eb_reportattachment row by id, so a note emptied by the user does not
            // stay stored.
            Object id = getModel().getValue("id");
            DeleteServiceHelper.delete("eb_reportattachment", new QFilter[]{new QFilter("id", "=", id)});
            //更新附注数量
        } else if (!attachmentCount.equals(getPageCache().get(ATTACHMENT_COUNT))) {
            // Writes a changed count directly by SQL, without a model save. For example, a count
            // bound as "2" that is now "3" writes 3. If the cache has no snapshot, get returns
            // null, equals is false and the update runs.
            Object id = getModel().getValue("id");
            DB.execute(DBRoute.of("epm"), "update t_eb_reportattachment set fattachmentcount=? where fid=?",
                    new Object[]{attachmentCount, id});
        }
    }
}
