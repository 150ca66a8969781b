/*
 * Decides which toolbar items of a workbench report form are visible and enabled, from annotations
 * on the item-key constants of WorkbenchItemKeyReport, the report processing status in the page
 * cache, approval state and attachment data. One shared instance is reached through getInstance,
 * and handleItemByReportStatus is the entry point. It first stores the plugin so that condition
 * methods invoked by reflection can read its page cache and model. It then applies
 * annotation-driven visibility, then status-driven visibility, then a chain of private process
 * steps, each of which may override what earlier steps set. The order matters: the read-only step
 * runs last, so it hides editing buttons that the adjust step may have shown.
 */
package kd.epm.eb.formplugin.workbench.helper.btn;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.approveBill.ApproveBillServiceHelper;
import kd.epm.eb.business.approvetype.ApproveUtils;
import kd.epm.eb.common.approveBill.Entity.ApproveBillInfo;
import kd.epm.eb.common.approveBill.Entity.RejectStatus;
import kd.epm.eb.common.enums.AttachementTypeEnum;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.BgTemplateTypeEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.utils.ApproveAdjustUtils;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.workbench.WorkbenchItemKeyReport;
import kd.epm.eb.common.workbench.annotation.ShowItemAnnotation;
import kd.epm.eb.formplugin.workbench.WorkbenchReportPlugin;
import kd.epm.eb.formplugin.workbench.helper.WorkbenchReportProcessHelper;
import kd.epm.eb.formplugin.workbench.helper.WorkbenchReportViewHelper;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.reflect.MethodUtils;

/**
 * @Description 报表界面item显示隐藏
 */
public class ReportItemHelper {

    private static final Log log = LogFactory.getLog(ReportItemHelper.class);

    /**
     * Status item keys that are all hidden before the one built from the current status is shown
     * again.
     */
    private static final String[] statusList = new String[] { "status0",
                                                    "status7", "status3", "status5",
                                                    "status9", "status11", "status99"};
    /**
     * Plugin from the most recent handleItemByReportStatus call, shared by every caller of the
     * singleton. Condition methods such as isShowBtnReCalc read it, so it must be set before the
     * annotation loop runs.
     */
    private WorkbenchReportPlugin workbenchReportPlugin;

    /**
     * Holder class: the instance is created when getInstance first touches this class, and JVM
     * class initialisation creates it only once.
     */
    private static class InnerClass {
        private static final ReportItemHelper instance = new ReportItemHelper();
    }

    public static ReportItemHelper getInstance(){
        return InnerClass.instance;
    }

    private ReportItemHelper(){}

    public void setWorkbenchReportPlugin(WorkbenchReportPlugin workbenchReportPlugin) {
        this.workbenchReportPlugin = workbenchReportPlugin;
    }

    /**
     * 如下处理内容：
     * 1、根据注解属性 value 参数
     *      always，将对应的 item 始终设为显示
     *      否则，根据 value 对应的方法返回结果，设置 item 是否可见
     * 2、根据必要条件参数，status 参数，设置 item 是否可见
     * 3、处理数据填报不同状态下的显示控制
     *
     */
    public void handleItemByReportStatus(IFormView formView, WorkbenchReportPlugin plugin) {
        // With no view or plugin nothing changes, and the shared plugin field keeps its previous
        // value.
        if (formView == null || plugin == null) {
            return;
        }
        setWorkbenchReportPlugin(plugin);
        IPageCache pageCache = formView.getPageCache();
        final Class<WorkbenchItemKeyReport> clazz = WorkbenchItemKeyReport.class;
        final Field[] fields = clazz.getDeclaredFields();
        for (final Field field : fields) {
            // Only static fields are read, because field.get(null) below needs no owning object.
            if ((field.getModifiers() & Modifier.STATIC) == 0) {
                continue;
            }
            try {
                final String itemKey = (String) field.get(null);
                // Items without the annotation are hidden.
                if (!field.isAnnotationPresent(ShowItemAnnotation.class)) {
                    formView.setVisible(false, itemKey);
                    continue;
                }

                final String annotationValue = field.getAnnotation(ShowItemAnnotation.class).value();
                if ("always".equals(annotationValue)) {
                    formView.setVisible(true, itemKey);
                    continue;
                }

                try {
                    // The annotation value names a no-argument method on this class. invokeMethod
                    // with forceAccess true can also call private ones, and the returned Boolean
                    // sets the item's visibility.
                    Method method = MethodUtils.getMatchingMethod(this.getClass(), annotationValue, new Class[0]);
                    if (method != null) {
                        Object obj = MethodUtils.invokeMethod(this, true, annotationValue, null);
                        formView.setVisible((Boolean)obj, itemKey);
                    } else {
                        formView.setVisible(false, itemKey);
                    }
                } catch (Exception ignored) {
                    // A missing method, a failing call or a null or non-Boolean result hides the
                    // item instead of stopping the loop.
                    formView.setVisible(false, itemKey);
                }

            } catch (final IllegalAccessException e) {
                // Only a failure to read the field is logged, and the loop moves on to the next
                // field.
                log.error("getDeclaredFields {}", e.getMessage());
            }
        }

        // 前置隐藏几个按钮，后续根据处理结果开放
        for (String item : statusList) {
            formView.setVisible(false, item);
        }

        // 根据报表的处理状态是按钮显示
        String reportProcessStatus = pageCache.get("current_report_status");
        formView.setVisible(true, "showsetting");
        // For example, status "7" gives "status7", one of the keys in statusList, so only that
        // status item becomes visible again.
        String statusKey = "status" + reportProcessStatus;
        formView.setVisible(true, statusKey);
        BgTaskStateEnum taskStateEnum = BgTaskStateEnum.getEnumByNumber(reportProcessStatus);
        // An unknown or missing status falls back to UNPREPARED, so the enum lookup below always
        // gets a state name.
        if (taskStateEnum == null) {
            taskStateEnum = BgTaskStateEnum.UNPREPARED;
        }
        ReportItemEnum reportItem = ReportItemEnum.getByItemKey(taskStateEnum.name());
        // Shows the items that ReportItemEnum lists for this state name.
        formView.setVisible(true, reportItem.getItemArr());
        processExpandBtn(pageCache, formView);

        // 处理任务及附件是否显隐
        WorkbenchReportProcessHelper reportProcessHelper = new WorkbenchReportProcessHelper(plugin);

        processWeaveDescBtn(pageCache, formView);

        Long approveBillId = reportProcessHelper.getApproveBillId();
        Long modelId = reportProcessHelper.getModelId();
        Long reportProcessId = reportProcessHelper.getReportProcessId();

        processDelAttachmentBtn(formView, reportProcessHelper);

        // The approve button is only decided when the report has an approval bill; otherwise it
        // keeps the visibility set earlier.
        if (IDUtils.isNotNull(approveBillId)) {
            boolean inWorkFlow = ApproveBillServiceHelper.isWorkflowApprove(approveBillId);
            boolean commited = BgTaskStateEnum.UNDERWAY.getNumber().equals(reportProcessStatus);
            final ApproveUtils approveUtils = ApproveUtils.getInstance();
            final RejectStatus processRejectStatus = approveUtils.getProcessRejectStatus(reportProcessId, approveBillId);
            // Visible when the reject status marks the user as an auditor who is not at the submit
            // node, or when the bill is outside workflow approval and the report is UNDERWAY.
            formView.setVisible((processRejectStatus.isAuditor() && !processRejectStatus.isSubmitNode()) || (!inWorkFlow && commited), "btn_approve");
        }

        // The adjust step may show btn_save again; processReadOnlyReport runs after it and can
        // hide it once more.
        processAdjustBtn(formView, reportProcessStatus, reportProcessHelper, approveBillId, modelId, reportProcessId);

        processReadOnlyReport(formView, reportProcessHelper);
    }

    /**
     * Shows and enables the save, adjust-remark and adjust-record buttons by processing status,
     * but only when approval adjustment is on for the model and the view is not a relation graph.
     */
    private void processAdjustBtn(final IFormView formView, final String reportProcessStatus, final WorkbenchReportProcessHelper reportProcessHelper, final Long approveBillId, final Long modelId, final Long reportProcessId) {
        ApproveBillInfo approveBillInfo = reportProcessHelper.getApproveBillInfo();
        // 调整功能不开启时，直接不显示
        boolean approveAdjust = CommonUtils.approveAdjust(modelId);
        if (approveAdjust && !WorkbenchReportViewHelper.isRelationGraph(formView)) {
            formView.setVisible(true, "btn_save", "btn_adjustremark", "btn_adjustrecord");
            formView.setEnable(true, "btn_adjustrecord");
            if (Arrays.asList(BgTaskStateEnum.UNDERWAY.getNumber(),
                            BgTaskStateEnum.INCOMPLETE.getNumber()).contains(reportProcessStatus)) {
                // 处理进行中和未完成的任务
                if (ProcessTypeEnum.TASK.getNumber().equals(formView.getPageCache().get("current_processtype"))) {
                    // Task-type processes never allow saving or adjust remarks while underway or
                    // incomplete, but the record stays usable.
                    formView.setEnable(false, "btn_save", "btn_adjustremark");
                    formView.setEnable(true, "btn_adjustrecord");
                } else {
                    // 根据退回状态决定保存和调整说明按钮是否可用
                    RejectStatus processRejectStatus = null;
                    // The reject status comes from the loaded bill info when there is one, with a
                    // null result replaced by a default RejectStatus. Without bill info it is
                    // looked up by bill id.
                    if (approveBillInfo != null) {
                        processRejectStatus = ApproveUtils.getInstance().getProcessRejectStatus(reportProcessId,
                                        approveBillInfo);
                        if (processRejectStatus == null) {
                            processRejectStatus = new RejectStatus();
                        }
                    } else {
                        processRejectStatus = ApproveUtils.getInstance().getProcessRejectStatus(reportProcessId,
                                        approveBillId);
                    }
                    if (processRejectStatus.getCanAdjust()) {
                        // A lock flag that is present and not "false", for example "true",
                        // disables editing; a missing flag or "false" enables it.
                        if (formView.getPageCache().get("reoportIsLock") != null
                            && !"false".equals(formView.getPageCache().get("reoportIsLock"))) {
                            formView.setEnable(false, "btn_save", "btn_adjustremark");
                        } else {
                            formView.setEnable(true, "btn_save", "btn_adjustremark");
                        }
                    } else if (BgTaskStateEnum.UNDERWAY.getNumber().equals(reportProcessStatus)) {
                        // Without adjust permission an UNDERWAY report is disabled, while an
                        // INCOMPLETE one keeps its earlier enable state.
                        formView.setEnable(false, "btn_save", "btn_adjustremark");
                    }
                }
            } else if (Arrays.asList(BgTaskStateEnum.UNPREPARED.getNumber(),
                            BgTaskStateEnum.TEMPSAVE.getNumber()).contains(reportProcessStatus)) {
                // 尚未准备和暂存状态
                formView.setEnable(true, "btn_save");
                formView.setEnable(false, "btn_adjustremark");
            } else if (Arrays.asList(BgTaskStateEnum.UNREAD.getNumber(),
                            BgTaskStateEnum.OVERDUE.getNumber()).contains(reportProcessStatus)) {
                // Unread and overdue reports show none of the three adjust buttons.
                formView.setVisible(false, "btn_save", "btn_adjustremark", "btn_adjustrecord");
            } else if (BgTaskStateEnum.COMPLETED.getNumber().equals(reportProcessStatus)) {
                // 已完成状态
                formView.setVisible(false, "btn_save");
                // A completed report hides save, and the adjust remark stays visible but disabled.
                formView.setEnable(false, "btn_adjustremark");
            }
        } else {
            // When adjusting is off or the view is a relation graph, only the remark and record
            // buttons are hidden; save is left to the other steps.
            formView.setVisible(false, "btn_adjustremark", "btn_adjustrecord");
        }
    }

    /**
     * Sets the attachment and delete-attachment buttons. An UNDERWAY, COMPLETED or read-only
     * report is restricted, and there the delete button appears only when UNDERWAY and approval
     * adjustment allows it.
     */
    private void processDelAttachmentBtn(final IFormView formView, final WorkbenchReportProcessHelper reportProcessHelper) {
        Boolean readonly = reportProcessHelper.isReportReadOnly();
        Long approveBillId = reportProcessHelper.getApproveBillId();
        Long modelId = reportProcessHelper.getModelId();
        Long reportProcessId = reportProcessHelper.getReportProcessId();
        String processStatus = reportProcessHelper.getReportProcessStatus();
        // 进行中、已完成或只读时，仅进行中且允许审批调整才显示删除附件按钮
        boolean restricted = StringUtils.equals(processStatus, BgTaskStateEnum.UNDERWAY.getNumber())
            || StringUtils.equals(processStatus, BgTaskStateEnum.COMPLETED.getNumber())
            || Boolean.TRUE.equals(readonly);
        if (restricted) {
            if (StringUtils.equals(processStatus, BgTaskStateEnum.UNDERWAY.getNumber())
                && ApproveAdjustUtils.getInstance().approveAdjust(modelId, reportProcessId, formView,
                            approveBillId)) {
                formView.setVisible(true, "btn_delattachement");
            } else {
                formView.setVisible(false, "btn_delattachement");
            }
        }
        AbstractReportPlugin reportProcessPlugin = reportProcessHelper.getFormPlugin().getReportProcessPlugin();
        // This resets the attachment button, and the delete button outside the case above. They are
        // visible when the report is editable or a template attachment exists.
        boolean attachVisible = reportProcessHelper.isReportCanEdit()
                        || reportProcessPlugin.getAttachementPk(reportProcessPlugin.getModelId(),
                                        reportProcessPlugin.getProcessId(),
                                        reportProcessPlugin.getPageMembersKey(), AttachementTypeEnum.TEMPLATE.getValue()) != null;
        formView.setVisible(attachVisible, "btn_attachement");
        // Outside the restricted case the delete button follows the attachment button, so the
        // decision made above for restricted reports is kept.
        if (!restricted) {
            formView.setVisible(attachVisible, "btn_delattachement");
        }
        if (WorkbenchReportViewHelper.isRelationGraph(formView)) {
            // A relation-graph view never shows the delete button, overriding both branches.
            formView.setVisible(false, "btn_delattachement");
        }
    }

    /**
     * Shows the weave description button only when an eb_weavedescentity record references the
     * template id cached as current_rpt. With an empty id no query runs and the button is hidden.
     */
    private void processWeaveDescBtn(final IPageCache pageCache, final IFormView formView) {
        boolean exist = false;
        String templateId = pageCache.get("current_rpt");
        if (StringUtils.isNotEmpty(templateId)) {
            exist = QueryServiceHelper.exists("eb_weavedescentity", new QFilter[]{new QFilter("template", "=", IDUtils.toLong(templateId))});
        }
        formView.setVisible(exist, "btn_weavedesc");
    }

    private void processReadOnlyReport(final IFormView formView, final WorkbenchReportProcessHelper reportProcessHelper) {
        // Either read-only flag hides the editing and import buttons, but only isReportReadOnly
        // also hides btn_commit.
        if (reportProcessHelper.isReportReadOnly() || reportProcessHelper.isRptReadonly()) {
            formView.setVisible(false, "btn_save", "btn_adjustremark", "btn_import_data",
                    "btn_currency_convert");
            if (reportProcessHelper.isReportReadOnly()) {
                formView.setVisible(false, "btn_commit");
            }
        }
    }

    private void processExpandBtn(final IPageCache pageCache, final IFormView formView) {
        String rpt_type = pageCache.get("current_rpt_type");
        // Expand and shrink appear only for dynamic templates; a missing type hides them.
        formView.setVisible(BgTemplateTypeEnum.DYNAMIC.getNumber().equals(rpt_type), "btn_expandall", "btn_shrinkall");
    }

    /**
     * True only when the cached status is neither UNDERWAY nor COMPLETED and the model allows
     * recalculation. It has no direct caller, but an annotation value naming it lets the
     * reflective loop in handleItemByReportStatus call it. It reads the plugin stored by
     * setWorkbenchReportPlugin.
     */
    private boolean isShowBtnReCalc() {
        String reportStatus = workbenchReportPlugin.getPageCache().get("current_report_status");
        return !BgTaskStateEnum.UNDERWAY.getNumber().equals(reportStatus) &&
                !BgTaskStateEnum.COMPLETED.getNumber().equals(reportStatus) &&
                CommonUtils.btnReCalcVisible(workbenchReportPlugin.getModelId());
    }

}
