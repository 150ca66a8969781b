/*
 * Drives the confirm dialog for issuing a target scheme. Confirm and confirm-and-start both call
 * TargetSchemeService to decompose the record's source OLAP cells, passing the scheme status SAVE
 * or START, and return "2" or "1" to the parent. On success, the target scheme record is set to
 * ISSUED, and "3" replaces the return code when the linked decompose scheme is already FINISHED.
 * On a failure that is not a KDBizException, the record's decompose scheme, tasks and logs are
 * deleted and a generic error is raised. Cancel only closes the view.
 */
package kd.epm.eb.formplugin.decompose.plugin.target;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BasedataFuzzySearchEvent;
import kd.bos.form.field.events.BasedataFuzzySearchListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.target.service.TargetSchemeService;
import kd.epm.eb.common.decompose.entity.DecomposeSchemeStatus;
import kd.epm.eb.common.decompose.entity.TargetSchemeRecordStatusEnum;
import kd.epm.eb.common.elasticsearch.OlapDataAuditEventEnum;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.common.olapdao.OlapTraceServiceHelper;
import kd.epm.eb.common.olapdao.SaveDataContext;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.control.ControlModelFuzzySearchCommon;
import kd.epm.eb.formplugin.utils.PluginUtils;
import kd.epm.eb.olap.api.metadata.IKDCell;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 目标表单下发
 */
public class TargetSchemeIssuedConfirmPlugin extends AbstractFormPlugin implements ClickListener,
                                                                BeforeF7SelectListener,
                                                                BasedataFuzzySearchListener {
    
    /**
     * Used only to record the cause of a failed issue before the generic error is thrown.
     */
    private static final Log log = LogFactory.getLog(TargetSchemeIssuedConfirmPlugin.class);
    private static final String CONFIRM = "btnok";
    private static final String CONFIRM_START = "btnokandstart";
    private static final String CANCEL = "btncancel";
    private static final String PASS_LABEL_AP = "labelap";
    private static final String IMAGE_AP = "imageap";
    /**
     * Field of bgm_targetschemerecord that is set to ISSUED after a successful decomposition.
     */
    private static final String STATUS = "status";


    @Override
    public void initialize() {
        super.initialize();

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration, click never receives events from the three buttons.
        this.addClickListeners(CONFIRM, CANCEL, CONFIRM_START);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Label label = this.getView().getControl(PASS_LABEL_AP);
        label.setText(ResManager.loadKDString("目标数据将分发给对应的预算组织，请确认执行。", "TargetSchemeIssuedConfirmPlugin_0", "epm-eb-formplugin"));
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control) evt.getSource();
        String key = c.getKey();
        // Both confirm keys share one path and differ only in scheme status and return code; other
        // keys are ignored.
        switch (key) {
            case CONFIRM:
            case CONFIRM_START:
                targetSchemeDecompose(key);
                break;
            case CANCEL:
                this.getView().close();
                break;
            default:
                break;
        }
    }

    /**
     * 目标下达
     */
    private void targetSchemeDecompose(String key) {
        // Stays null only if the key matches neither confirm button, which click never passes.
        String schemeStatus = null;
        if (CONFIRM_START.equals(key)) {
            schemeStatus = DecomposeSchemeStatus.START.getNumber();
            // The return code is set before decomposition runs; on success it may later be
            // overwritten with "3".
            this.getView().setReturnData("1");
            this.getView().returnDataToParent("1");
        } else if (CONFIRM.equals(key)) {
            schemeStatus = DecomposeSchemeStatus.SAVE.getNumber();
            this.getView().setReturnData("2");
            this.getView().returnDataToParent("2");
        }

        // Each of these five custom params must be present and hold a Long, because the cast
        // unboxes them to primitives.
        long modelId = (long) PluginUtils.getCustomParams(this.getView(), "modelId");
        long bizModelId =(long)PluginUtils.getCustomParams(this.getView(), "bizModelId");
        long srcBizCtrlId = (long) PluginUtils.getCustomParams(this.getView(), "srcBizCtrlId");
        long tarBizCtrlId = (long) PluginUtils.getCustomParams(this.getView(), "tarBizCtrlId");
        long recordId = (long) PluginUtils.getCustomParams(this.getView(), "recordId");
        TargetSchemeService instance = TargetSchemeService.getInstance();
        try {
            // The source cells are read before the trace and save contexts are set, so only the
            // decomposition save below runs under them.
            List<IKDCell> datas = instance.getSrcOlap(recordId);
            // Tags the OLAP trace with the record, e.g. record 42 gives "recordId:42".
            OlapTraceServiceHelper.setTraceOpInfo(String.format("recordId:%d", recordId));
            // Marks the following data save with the TargetDecompose audit event.
            OlapContext.setSaveDataContext(
                    new SaveDataContext(OlapDataAuditEventEnum.TargetDecompose)
            );
            instance.executeTargetSchemeToDecompose(recordId, datas, modelId, bizModelId, srcBizCtrlId, tarBizCtrlId, schemeStatus);
        } catch (Exception e) {
            // Business exceptions are rethrown as they are and skip the cleanup below.
            if (e instanceof KDBizException) {
                throw e;
            }
            // Any other failure deletes what the decomposition created for this record, logs the
            // cause and replaces it with a localized generic message.
            delDecomposeSchemeByRecord(modelId, recordId);
            log.error("target scheme issued error", e);
            throw new KDBizException(ResManager.loadKDString("目标下达失败", "TargetSchemeIssuedConfirmPlugin_1", "epm-eb-formplugin"));
        }
        // Reached only after a successful decomposition.
        DynamicObject targetSchemeRecord = BusinessDataServiceHelper.loadSingle(recordId, "bgm_targetschemerecord");
        targetSchemeRecord.set(STATUS, TargetSchemeRecordStatusEnum.ISSUED.getValue());
        SaveServiceHelper.update(targetSchemeRecord);
        QFilter filter = new QFilter("targetrecord", "=", recordId);
        // Unlike the cleanup lookup, this one filters by record only, not by model.
        DynamicObject decomposeScheme = BusinessDataServiceHelper.loadSingle("eb_decompose_scheme", "id, number, name, status", new QFilter[]{filter});
        // A missing scheme or any status other than FINISHED keeps the earlier return code "1" or
        // "2".
        if (null != decomposeScheme && DecomposeSchemeStatus.FINISHED.getNumber().equals(decomposeScheme.getString("status"))) {
            this.getView().setReturnData("3");
            this.getView().returnDataToParent("3");
        }

        this.getView().close();
    }

    /**
     * Finds the decompose scheme of this model and record, then deletes the logs of its tasks, the
     * tasks, and the scheme itself (matched by id or by record). Logs go first because their
     * filter needs the task ids, which are read from the tasks before those are removed. Nothing
     * is deleted when no scheme matches.
     */
    private void delDecomposeSchemeByRecord(long modelId, long recordId) {
        QFilter model = new QFilter("model", "=", modelId);
        QFilter filter = new QFilter("targetrecord", "=", recordId);
        DynamicObject decomposeScheme = BusinessDataServiceHelper.loadSingle(
                "eb_decompose_scheme",
                "id, number, name, status",
                new QFilter[]{model, filter}
        );
        if (null != decomposeScheme) {
            long schemeId = decomposeScheme.getLong("id");
            QFilter scheme = new QFilter("scheme", "=", schemeId);
            DynamicObject[] tasks = BusinessDataServiceHelper.load(
                    "eb_decompose_task",
                    "id, account, srcdimensionjson, firstflag",
                    new QFilter[]{scheme}
            );
            // Sized to the task count; the list stays empty when the scheme has no tasks.
            List<Long> taskIds = new ArrayList<>(tasks.length);
            if (tasks.length > 0) {
                for (DynamicObject task : tasks) {
                    long taskId = task.getLong("id");
                    taskIds.add(taskId);
                }
            }

            //删除分解日志
            DeleteServiceHelper.delete("eb_decompose_log", new QFilter("task", "in", taskIds).toArray());

            //删除分解任务
            DeleteServiceHelper.delete("eb_decompose_task", new QFilter("scheme", "=", schemeId).toArray());

            //删除分解方案
            DeleteServiceHelper.delete("eb_decompose_scheme", new QFilter("id", "=", schemeId)
                    .or(new QFilter("targetrecord", "=", recordId)).toArray());
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
    }

    /**
     * Clears the selection and reloads the list only when a "billlistap" control exists on the
     * form.
     */
    protected void refreshData() {
        BillList list = (BillList) this.getControl("billlistap");
        if (list != null) {
            list.clearSelection();
            list.refreshData();
        }
    }

    /**
     * Returns the page-cache value under KEY_MODEL_ID when it is non-empty, e.g. "123" gives 123.
     * Otherwise it returns the id of the "model" field's object, or 0 when there is no such field
     * or value. A non-numeric cached value makes Long.parseLong throw.
     */
    @Override
    public Long getModelId() {
        long modelId = 0L;
        String modelIdStr = getPageCache().get("KEY_MODEL_ID");
        if (StringUtils.isNotEmpty(modelIdStr)) {
            modelId = Long.parseLong(modelIdStr);
        } else {
            // Checks that the property exists before reading it, since the form may have no
            // "model" field.
            if (this.getModel().getProperty("model") != null) {
                DynamicObject model = (DynamicObject) this.getModel().getValue("model");
                if (model != null) {
                    modelId = model.getLong("id");
                }
            }
        }

        return modelId;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
    }


    @Override
    public void handleData(BasedataFuzzySearchEvent searchEvent) {
        // Passes the fuzzy search event to the shared helper, which rewrites its result data.
        ControlModelFuzzySearchCommon.getInstance().reWriteData(searchEvent);
    }
}
