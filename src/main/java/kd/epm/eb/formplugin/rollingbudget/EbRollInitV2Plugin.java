/*
 * Runs a form that initializes a rolling budget by copying budget data into a rolling version
 * through a background job. On open, the form and the page cache (model id, config id and number,
 * template ids) are filled from the caller's custom parameters. The audit-trail F7 dialogs, the
 * dimension-range helper and the business model choice then shape the request. On execute, the
 * code validates the range and builds a RollInitObject from the form. It refuses while the latest
 * run record is still fresh, probes OLAP for existing target data and asks before overwriting.
 * beginExecute then dispatches a realtime job and reacts to its close callback.
 */
package kd.epm.eb.formplugin.rollingbudget;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormConfig;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.lang.Lang;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.business.servicehelper.DimensionServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.CopyDataEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.shrek.controller.ShrekOlapReader;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.compress.NewGzipUtils;
import kd.epm.eb.common.versioncopy.VersionCopyConditionDto;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.rollingbudget.dto.RollBudgetRequest;

import org.jetbrains.annotations.NotNull;

/**
 * 滚动预算初始化
 */
public class EbRollInitV2Plugin extends AbstractFormPlugin implements BeforeF7SelectListener, RowClickEventListener {

    private static final Log log = LogFactory.getLog(EbRollInitV2Plugin.class);

    /** 维度范围设置辅助类 */
    private RollRangeHelper rollRangeHelper;

    /**
     * Key of the source audit-trail text field. It also serves as the click key and as the
     * close-callback action id of the source trail F7.
     */
    private static final String SRCAUDITTRIAL = "srcaudittrial";
    /**
     * Key of the target audit-trail text field. It is reused as the click key and as the
     * close-callback action id of the target trail F7.
     */
    private static final String TRGAUDITTRIAL = "trgaudittrial";
    /**
     * Toolbar item that starts the initialization. itemClick reacts only to this key.
     */
    private static final String RUN = "barexecute";
    /**
     * beginExecute compares its key argument against this value. On a match it closes the form
     * instead of opening the progress page.
     */
    private static final String BACK_RUN = "backrun";
    /**
     * Action id of the progress modal's close callback. When that modal closes, closedCallBack
     * closes this form too.
     */
    private static final String PROGRESS_PAGE = "progresspage";
    /**
     * Custom parameter name under which the progress page receives the progress key of the
     * RollInitObject.
     */
    private static final String CACHEKEY_PROGRESS = "cache_progress";
    /**
     * Number of seconds since a run record's lastmodifytime below which an executing record still
     * counts as running. 1200 seconds is 20 minutes.
     */
    private static final int HEART_RATE = 1200; // 秒
    /**
     * Sentinel that check returns when data already exists at the target. itemClick turns it into
     * an overwrite confirmation instead of an error tip.
     */
    private static final String FLAG_MSG = "existOlapData";
    /**
     * Entry holding one row per selected source audit-trail member. setValueToEntity fills it and
     * createRollInitObject reads it.
     */
    private static final String SRC_ENTITY = "srcentity";
    /**
     * Entry holding one row per selected target audit-trail member. It is kept in step with the
     * source entry.
     */
    private static final String TAR_ENTITY = "tarentity";

    /**
     * Base-data field in each source entry row that holds the trail member. createRollInitObject
     * reads its id and number.
     */
    private static final String SRC_TRIAL = "srctrial";
    private static final String TAR_TRIAL = "tartrial";
    /**
     * Status written to t_eb_rollconfig.finitstatus when a stale executing record is marked
     * failed. getPeriodMap also compares the init type against this same string.
     */
    private static final String CONFIG_FAIL = "2";
    public static final int MAX_MONTH = 60;

    /**
     * The four fixed dimensions that checkOlapData selects and filters on, resolved in this order
     * by getDimByArray. DataType comes first, so a dataset with no data-type list is skipped
     * before later dimensions are touched.
     */
    public static final String[] DIMARRAY = new String[]{
            SysDimensionEnum.DataType.getNumber(),
            SysDimensionEnum.BudgetPeriod.getNumber(),
            SysDimensionEnum.AuditTrail.getNumber(),
            SysDimensionEnum.Version.getNumber()
    };

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");
        this.addClickListeners(SRCAUDITTRIAL, TRGAUDITTRIAL, "member");
        this.addF7SelectListener(this, "dim", "busmodel");

        EntryGrid entryGrid = this.getView().getControl("entryentity");
        if (entryGrid != null) {
            entryGrid.addRowClickListener(this);
        }
    }

    @Override
    public void click(EventObject evt) {
        // Opens the source or target trail F7, or the range helper's member selector for the
        // current business model. Each dialog's close callback comes back to closedCallBack under
        // the same key.
        super.click(evt);
        Control source = (Control) evt.getSource();
        switch (source.getKey()) {
            case SRCAUDITTRIAL:
                toAudittrialList(SRCAUDITTRIAL);
                break;
            case TRGAUDITTRIAL:
                toAudittrialList(TRGAUDITTRIAL);
                break;
            case "member":
                this.getRollRangeHelper().openMemberSelector(this.getBizModelId());
                break;
            default:
                break;
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // Execution runs these gates in order: range validation, building the parameters, the
        // running-task guard, then the data check. Each of the first three ends the handler with a
        // message when it fails.
        super.itemClick(evt);
        String key = evt.getItemKey();
        if (RUN.equals(key)) {
            //校验下维度的设置
            String rangeValidateMsg = this.getRollRangeHelper().validate();
            if (StringUtils.isNotEmpty(rangeValidateMsg)) {
                this.getView().showTipNotification(rangeValidateMsg);
                return;
            }

            // Throws KDBizException when header dimensions or trail selections are incomplete. The
            // throw ends the handler before the running-task check or the data check.
            RollInitObject rollInitObject = createRollInitObject();
            // 检查复制任务是否已经在执行
            if (checkCopyRunning(rollInitObject)) {
                this.getView().showTipNotification(ResManager.loadKDString("当前体系存在正在执行的复制任务，请稍后重试", "EbRollInitV2Plugin_0", "epm-eb-formplugin", new Object[0]));
                return;
            }
            // Returns an empty string when the copy can start, FLAG_MSG when target data exists,
            // or a localized error text otherwise.
            String msg = check(rollInitObject);
            if (StringUtils.isNotEmpty(msg)) {

                if (FLAG_MSG.equals(msg)) {
                    // On confirmation, confirmCallBack rebuilds the parameters and starts the job
                    // with hasData set to true.
                    this.getView().showConfirm(ResManager.loadKDString("目标维度组合下已经存在数据，继续执行将覆盖已有数据，请确认。", "EbRollInitV2Plugin_1", "epm-eb-formplugin", new Object[0]),
                            MessageBoxOptions.OKCancel, new ConfirmCallBackListener("copy_comfirm", this));
                } else {
                    this.getView().showTipNotification(msg);
                    return;
                }
            } else {
                // No target data was found, so the job starts at once with hasData false.
                beginExecute(key, rollInitObject, false);
            }

            // 记录日志
            String id = getPageCache().get("id");
            MultiLangEnumBridge opName = new MultiLangEnumBridge("滚动预算初始化", "EbRollInitV2Plugin_25", "epm-eb-formplugin");
            MultiLangEnumBridge opDesc = new MultiLangEnumBridge("初始化ID：%1$s。", "EbRollInitV2Plugin_26", "epm-eb-formplugin");
            OperationLogUtil.log(this.getBizAppId(), this.getBizEntityNumber(), null, "init",
                    opName, opDesc, new String[]{id});
        }
    }



    private  JobInfo createJobInfo(RollBudgetRequest rollBudgetRequest, IFormView formView){
        // Builds a realtime scheduled job that runs the RollBudgetTask class under the current
        // user and language. Timeout and execute time are both 3600 seconds, and success and
        // failure both notify the user. Collections are stored in the params as JSON strings, and
        // the page ids let the task report back to this form.
        JobInfo jobInfo = new JobInfo();
        jobInfo.setRunByLang(Lang.get());
        jobInfo.setTaskClassname("kd.epm.eb.formplugin.rollingbudget.job.RollBudgetTask");
        String jobName  = ResManager.loadKDString("滚动预算", "EbRollInitV2Plugin_27", "epm-eb-formplugin", new Object[0]);
        jobInfo.setName(jobName);
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setCanStop(true);
        jobInfo.setFailNotify(true);
        int timeout = 3600;
        jobInfo.setTimeout(timeout);
        jobInfo.setOverTime(true);
        jobInfo.setExecuteTime(timeout);
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setRunByUserId(UserUtils.getUserId());
        String appId = formView.getFormShowParameter().getServiceAppId();
        jobInfo.setAppId(appId);
        jobInfo.setFailNotify(true);
        jobInfo.setSuccessNotify(true);
        Map<String, Object> customParams=new HashMap<>(16);
        customParams.put("pageId", formView.getPageId());
        customParams.put("appId", formView.getFormShowParameter().getServiceAppId());
        FormConfig formConfig = formView.getFormShowParameter().getFormConfig();
        customParams.put("formConfig", formConfig.getEntityTypeId());
        customParams.put("parentPageId", formView.getFormShowParameter().getPageId());
        customParams.put("rootPageId", formView.getFormShowParameter().getRootPageId() );
        customParams.put("modelId", rollBudgetRequest.getModelId());
        customParams.put("schemeNumbers", SerializationUtils.toJsonString(rollBudgetRequest.getSchemeNumbers()));
        customParams.put("transportLogId", rollBudgetRequest.getTransportLogId());
        customParams.put("loginIp", RequestContext.get().getLoginIP());
        // 初始化类型
        String initType = (String) this.getModel().getValue("inittype");
        customParams.put("initType", initType);
        customParams.put("hasData", rollBudgetRequest.getHasData());
        customParams.put("tarDataTypeNumber", rollBudgetRequest.getTarDataTypeNumber());
        customParams.put("srcAuditTrailNumbers", SerializationUtils.toJsonString(rollBudgetRequest.getSrcAuditTrailNumbers()));
        customParams.put("tarAuditTrailNumbers", SerializationUtils.toJsonString(rollBudgetRequest.getTarAuditTrailNumbers()));
        // 业务模型参数传递到后台任务
        customParams.put("bizModelId", rollBudgetRequest.getBizModelId());
        // 自定义范围参数压缩后传递到后台任务
        if (CollectionUtils.isNotEmpty(rollBudgetRequest.getCustomDimConditions())) {
            String conditionJson = SerializationUtils.toJsonString(rollBudgetRequest.getCustomDimConditions());
            customParams.put("customDimConditions", NewGzipUtils.compressToBase64(conditionJson));
        }
        jobInfo.setParams(customParams);
        return jobInfo;
    }

    /**
     * 检查数据复制任务是否已经在执行中
     *
     * @param rollInitObject
     */
    private boolean checkCopyRunning(RollInitObject rollInitObject) {
        // Fetches only the newest record for the model (executedate descending, top 1). Older
        // records never affect the decision.
        DynamicObjectCollection ds = QueryServiceHelper.query("query_top1", "eb_rollinitrecord",
                "id,lastmodifytime,executestate", new QFilter[]{new QFilter("model", "=", this.getModelId())},
                "executedate desc", 1);
        if (ds != null && ds.size() > 0) {
            DynamicObject d = ds.get(0);
            // Only an executing newest record matters. Its id goes onto rollInitObject so that
            // saveExecuteLog updates that record instead of inserting a new one.
            if (CopyDataEnum.EXECUTING.getIndex().equals(d.getString("executestate"))) {
                rollInitObject.setLogRecordId(d.getLong("id"));
                Date now = TimeServiceHelper.now();
                // With no lastmodifytime the age cannot be measured. The record is therefore
                // failed at once and the run may proceed.
                if (d.getDate("lastmodifytime") == null) {
                    // 转为执行失败状态
                    saveExecuteLog(rollInitObject, ResManager.loadKDString("数据复制失败", "EbRollInitV2Plugin_2", "epm-eb-formplugin", new Object[0]),
                            CopyDataEnum.FAILED.getIndex());
                    updateInitStatus(CONFIG_FAIL);
                    return false;
                }
                Date begin = d.getDate("lastmodifytime");
                // Age in whole seconds since the record's last update. Updated 600 s ago gives 600
                // < 1200, so the run counts as active and true is returned. Updated 1500 s ago,
                // the record is marked failed and the method falls through to false.
                long second = (now.getTime() - begin.getTime()) / 1000;
                if (second < HEART_RATE) {
                   return true;
                } else {
                    // 转为执行失败状态
                    saveExecuteLog(rollInitObject, ResManager.loadKDString("数据复制失败", "EbRollInitV2Plugin_2", "epm-eb-formplugin", new Object[0]),
                            CopyDataEnum.FAILED.getIndex());
                    updateInitStatus(CONFIG_FAIL);
                }

            }
        }
        return false;
    }

    private void beginExecute(String key, RollInitObject rollInitObject, boolean hasData) {
        // Assembles the request from the form and from rollInitObject, dispatches the job, then
        // either closes the form or shows progress. Callers must build rollInitObject first,
        // because that step throws when trgdatatype or other required fields are empty.
        String loginIP = RequestContext.getOrCreate().getLoginIP();
        RollBudgetRequest rollBudgetRequest = new RollBudgetRequest();
        rollBudgetRequest.setModelId(this.getModelId());
        String rollConfigNumber = getPageCache().get("rollConfigNumber");
        // The request carries a single scheme: the roll config number cached by
        // afterCreateNewData.
        rollBudgetRequest.setSchemeNumbers(Lists.newArrayList(rollConfigNumber));
        rollBudgetRequest.setInitType((String) this.getModel().getValue("inittype"));
        rollBudgetRequest.setTarDataTypeNumber(((DynamicObject) this.getModel().getValue("trgdatatype")).getString("number"));
        rollBudgetRequest.setLoginIp(loginIP);
        rollBudgetRequest.setHasData(hasData);
        // Trail numbers come from rollInitObject. When both trail entries were empty, it holds
        // every enabled trail member above level 1, the same set on both sides.
        rollBudgetRequest.setTarAuditTrailNumbers(rollInitObject.getTarTrial().getMembers().stream().map(x-> x.getNumber()).collect(Collectors.toList()));
        rollBudgetRequest.setSrcAuditTrailNumbers(rollInitObject.getSrcTrial().getMembers().stream().map(x-> x.getNumber()).collect(Collectors.toList()));
        // The business model id and the custom conditions stay unset on the request when the user
        // chose none.
        Long _bizModelIdForReq = this.getBizModelId();
        if (_bizModelIdForReq != null) {
            rollBudgetRequest.setBizModelId(_bizModelIdForReq);
        }
        List<VersionCopyConditionDto> _rawConditions = this.getRollRangeHelper().getRawConditions();
        if (CollectionUtils.isNotEmpty(_rawConditions)) {
            rollBudgetRequest.setCustomDimConditions(_rawConditions);
        }
        // Order matters. The job info feeds the job form info, and JobForm.dispatch then starts it
        // with this view as parent.
        JobInfo jobInfo = createJobInfo(rollBudgetRequest, this.getView());
        JobFormInfo jobFormInfo = createJobFormInfo(jobInfo, this.getView(), this);
        JobForm.dispatch(jobFormInfo, this.getView());

        if (BACK_RUN.equals(key)) {
            this.getView().close();
        } else {
            // 显示进度页面
            openCopyProgressPage(rollInitObject);
        }
    }

    private JobFormInfo createJobFormInfo(JobInfo jobInfo, IFormView formView, AbstractFormPlugin abstractFormPlugin) {
        // Wraps the job for JobForm. Running in the background is allowed, and clicks are handled
        // by RollBudgetTaskClick. The close callback uses the rollBudgetTaskAction id, which
        // closedCallBack uses to read the task result.
        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.setJobInfo(jobInfo);
        String caption =  ResManager.loadKDString("滚动预算", "EbRollInitV2Plugin_27", "epm-eb-formplugin", new Object[0]);
        jobFormInfo.setCaption(caption);
        jobFormInfo.setCanBackground(true);
        jobFormInfo.setTimeout(3600);
        jobFormInfo.setClickClassName("kd.epm.eb.formplugin.rollingbudget.job.RollBudgetTaskClick");
        jobFormInfo.setCloseCallBack(new CloseCallBack(abstractFormPlugin, "rollBudgetTaskAction"));
        jobFormInfo.setParentPageId(formView.getFormShowParameter().getPageId());
        jobFormInfo.setRootPageId(formView.getFormShowParameter().getRootPageId());
        return jobFormInfo;
    }



    /**
     * 复制参数封装
     */
    private RollInitObject createRollInitObject() {

        // Reads every dimension selection from the form into Dimension objects, throwing
        // KDBizException when anything required is missing. Source and target periods are the same
        // list, built from getPeriodMap.
        DynamicObject srcDataTypeObj = (DynamicObject) this.getModel().getValue("srcdatatype");
        DynamicObject tarDataTypeObj = (DynamicObject) this.getModel().getValue("trgdatatype");

        DynamicObject srcVersionObj = (DynamicObject) this.getModel().getValue("srcversion");
        DynamicObject tarVersionObj = (DynamicObject) this.getModel().getValue("trgversion");

        DynamicObject beginPeriod = (DynamicObject) this.getModel().getValue("rollstartdate");

        // 实际来源部分的维度
        DynamicObject actualVersionObj = (DynamicObject) this.getModel().getValue("actualversion");
        DynamicObject actualDatatypeObj = (DynamicObject) this.getModel().getValue("actualdatatype");

        DynamicObjectCollection src_entity = this.getModel().getEntryEntity(SRC_ENTITY);
        DynamicObjectCollection tar_entity = this.getModel().getEntryEntity(TAR_ENTITY);

        // All seven header selections are mandatory. Any null raises the same
        // incomplete-combination message.
        if (srcDataTypeObj == null
                || tarDataTypeObj == null
                || beginPeriod == null
                || srcVersionObj == null
                || tarVersionObj == null
                || actualVersionObj == null
                || actualDatatypeObj == null) {
            throw new KDBizException(ResManager.loadKDString("页面维度组合未选择完整。", "EbRollInitV2Plugin_3", "epm-eb-formplugin", new Object[0]));
        }
        // The source and target trail entries must be both present or both absent.
        if ((src_entity == null && tar_entity != null)
                || (src_entity != null && tar_entity == null)) {
            throw new KDBizException(ResManager.loadKDString("页面维度组合未选择完整。", "EbRollInitV2Plugin_3", "epm-eb-formplugin", new Object[0]));
        }

        Dimension srcDataType = new Dimension();
        srcDataType.setNumber(SysDimensionEnum.DataType.getNumber());
        srcDataType.getMembers().add(new Member(srcDataTypeObj.getLong("id"), null, srcDataTypeObj.getString("number")));
        Dimension tarDataType = new Dimension();
        tarDataType.setNumber(SysDimensionEnum.DataType.getNumber());
        tarDataType.getMembers().add(new Member(tarDataTypeObj.getLong("id"), null, tarDataTypeObj.getString("number")));
        Dimension srcVersion = new Dimension();
        srcVersion.setNumber(SysDimensionEnum.Version.getNumber());
        srcVersion.getMembers().add(new Member(srcVersionObj.getLong("id"), null, srcVersionObj.getString("number")));
        Dimension tarVersion = new Dimension();
        tarVersion.setNumber(SysDimensionEnum.Version.getNumber());
        tarVersion.getMembers().add(new Member(tarVersionObj.getLong("id"), null, tarVersionObj.getString("number")));

        Dimension srcAT = new Dimension();
        srcAT.setNumber(SysDimensionEnum.AuditTrail.getNumber());
        Dimension tarAT = new Dimension();
        tarAT.setNumber(SysDimensionEnum.AuditTrail.getNumber());
        //如果没选就代表全选
        if (CollectionUtils.isEmpty(src_entity) && CollectionUtils.isEmpty(tar_entity)) {
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());
            List<kd.epm.eb.common.cache.impl.Member> members = modelCacheHelper.getMembers(0L, SysDimensionEnum.AuditTrail.getNumber());
            // A model with no trail members at all is reported as an incomplete combination.
            if (CollectionUtils.isEmpty(members)) {
                throw new KDBizException(ResManager.loadKDString("页面维度组合未选择完整。", "EbRollInitV2Plugin_3", "epm-eb-formplugin", new Object[0]));
            }
            Set<Member> srcMembers = members.stream().filter(x -> x.getLevel() > 1 &&
                    x.isEnable() && !x.isDisable()).map(x -> new Member(x.getId(), null, x.getNumber())).collect(Collectors.toSet());

            srcAT.getMembers().addAll(srcMembers);
            tarAT.getMembers().addAll(srcMembers);

            List<String> srcaudittrialIds = srcMembers.stream()
                    .map(x -> x.getId().toString())
                    .collect(Collectors.toList());

            // The chosen ids go into the page cache under both keys. fillTrialEntity can then
            // write them to a run record, and the F7 dialogs can pre-select them.
            getPageCache().put("srcaudittrialIds", SerializationUtils.serializeToBase64(srcaudittrialIds));
            getPageCache().put("trgaudittrialIds", SerializationUtils.serializeToBase64(srcaudittrialIds));
        } else {
            // Reached when at least one entry has rows. If only one side has rows, the member
            // counts differ and check reports the mismatch.
            for (DynamicObject dynamicObject : src_entity) {
                DynamicObject srcTrialObj = dynamicObject.getDynamicObject(SRC_TRIAL);
                srcAT.getMembers().add(new Member(srcTrialObj.getLong("id"), null, srcTrialObj.getString("number")));
            }

            for (DynamicObject dynamicObject : tar_entity) {
                DynamicObject tarTrialObj = dynamicObject.getDynamicObject(TAR_TRIAL);
                tarAT.getMembers().add(new Member(tarTrialObj.getLong("id"), null, tarTrialObj.getString("number")));
            }
        }


        // Periods depend on the start period, the user's period range and the init type. See
        // getPeriodMap.
        Map<String, List<Member>> periodMap = getPeriodMap(beginPeriod, (String) this.getModel().getValue("inittype"));
        List<Member> nextPeriods = periodMap.get("next");
        // 复制的时候 源和目标期间是一样的
        Dimension srcPeriod = new Dimension();
        srcPeriod.setNumber(SysDimensionEnum.BudgetPeriod.getNumber());
        srcPeriod.getMembers().addAll(nextPeriods);
        Dimension tarPeriod = new Dimension();
        tarPeriod.setNumber(SysDimensionEnum.BudgetPeriod.getNumber());
        tarPeriod.getMembers().addAll(nextPeriods);
        RollInitObject rollInitObject = new RollInitObject(srcDataType, tarDataType, srcVersion, tarVersion, srcAT, tarAT, srcPeriod, tarPeriod);

        // The actual-source data type and version feed the part of the copy that reads actual
        // figures for the periods before the start.
        Dimension acSrcDT = new Dimension();
        acSrcDT.setNumber(SysDimensionEnum.DataType.getNumber());
        acSrcDT.getMembers().add(new Member(actualDatatypeObj.getLong("id"), null, actualDatatypeObj.getString("number")));
        Dimension acSrcVersion = new Dimension();
        acSrcVersion.setNumber(SysDimensionEnum.Version.getNumber());
        acSrcVersion.getMembers().add(new Member(actualVersionObj.getLong("id"), null, actualVersionObj.getString("number")));

        // 开始期间之前的期间
        List<Member> prePeriods = periodMap.get("pre");
        Dimension srcPrePeriod = new Dimension();
        srcPrePeriod.setNumber(SysDimensionEnum.BudgetPeriod.getNumber());
        srcPrePeriod.getMembers().addAll(prePeriods);
        Dimension tarPrePeriod = new Dimension();
        tarPrePeriod.setNumber(SysDimensionEnum.BudgetPeriod.getNumber());
        tarPrePeriod.getMembers().addAll(prePeriods);

        rollInitObject.setActualSrcDataType(acSrcDT);
        rollInitObject.setActualSrcVersion(acSrcVersion);
        rollInitObject.setActualSrcPeriod(srcPrePeriod);
        rollInitObject.setActualTarPeriod(tarPrePeriod);

        // The basis type becomes the roll type. In checkOlapData, "1" selects datasets by business
        // model or model, and any other value selects them by template.
        String rollType = (String) this.getModel().getValue("basistype");
        rollInitObject.setRollType(rollType);

        rollInitObject.setIntiType((String) this.getModel().getValue("inittype"));

        return rollInitObject;
    }


    /**
     * 获取期间
     * @param beginPeriod 期间的开始期间
     * @param initType 初始化类型
     */
    private Map<String, List<Member>> getPeriodMap(@NotNull DynamicObject beginPeriod, String initType) {
        // Splits same-level budget periods into "pre" (before the start period) and "next" (from
        // the start period on). A user-configured period range overrides the default windows.
        // Periods are compared by their longnumber strings.
        Map<String, List<Member>> map = new LinkedHashMap<>(16);
        long modelId = this.getModelId();

        // Loads the start period's number, longnumber and level from the period member tree,
        // throwing when it no longer exists.
        DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache(beginPeriod.getPkValue(), SysDimensionEnum.BudgetPeriod.getMemberTreemodel(), "id, number, longnumber, level");
        if (period == null) {
            throw new KDBizException(ResManager.loadKDString("指定开始滚动的起始期间不存在。", "EbRollInitV2Plugin_24", "epm-eb-formplugin", new Object[0]));
        }

        // The segment before the first dot is used as a prefix filter. A number A.B limits the
        // default windows to numbers starting with A.
        String[] currPeriodNum = period.getString("number").split("\\.");
        if (currPeriodNum == null || currPeriodNum.length == 0) {
            throw new KDBizException(ResManager.loadKDString("指定开始滚动的起始期间不存在。", "EbRollInitV2Plugin_24", "epm-eb-formplugin", new Object[0]));
        }

        // Period members picked in the custom range take precedence over the default twelve-period
        // windows.
        Set<String> userPeriods = this.getUserSelectedMembers(SysDimensionEnum.BudgetPeriod.getNumber());
        List<Member> prePeriods = new ArrayList<>(16);
        List<Member> nextPeriods = new ArrayList<>(16);
        if (userPeriods != null && !userPeriods.isEmpty()) {
            QFBuilder ub = new QFBuilder();
            ub.add(new QFilter("model", "=", modelId));
            // Only periods at the start period's level are considered, and results come back
            // sorted by longnumber.
            ub.add(new QFilter("level", "=", beginPeriod.getInt("level")));
            ub.add(new QFilter("number", "in", userPeriods));
            DynamicObjectCollection ups = QueryServiceHelper.query("epm_bperiodmembertree", "id,number,longnumber", ub.toArrays(), "longnumber");
            String startLong = period.getString("longnumber");
            if (ups != null) {
                for (DynamicObject d: ups) {
                    Member m = new Member(d.getLong("id"), null, d.getString("number"));
                    // Plain string comparison. A longnumber sorting before the start's goes to
                    // pre, and the start itself and anything after go to next. This branch has no
                    // twelve-period cap and does not throw when next is empty.
                    if (d.getString("longnumber").compareTo(startLong) < 0) {
                        prePeriods.add(m);
                    } else {
                        nextPeriods.add(m);
                    }
                }
            }
        } else {
            // 开始期间之前的期间
            QFBuilder builder = new QFBuilder();
            builder.add(new QFilter("model", "=", modelId));
            builder.add(new QFilter("level", "=", beginPeriod.getInt("level")));
            builder.add(new QFilter("number", "like", currPeriodNum[0] + '%'));

            // Up to twelve periods before the start, nearest first because of the descending sort.
            builder.add(new QFilter("longnumber", "<", period.getString("longnumber")));
            DynamicObjectCollection pre = QueryServiceHelper.query("epm_bperiodmembertree", "id,number", builder.toArrays(), "longnumber desc", 12);
            if (pre != null) {
                for (DynamicObject dynamicObject : pre) {
                    prePeriods.add(new Member(dynamicObject.getLong("id"), null, dynamicObject.getString("number")));
                }
            }

            // 开始期间及之后的期间
            builder.clear();
            builder.add(new QFilter("model", "=", modelId));
            builder.add(new QFilter("level", "=", beginPeriod.getInt("level")));
            builder.add(new QFilter("number", "like", currPeriodNum[0] + '%'));
            builder.add(new QFilter("longnumber", ">=", period.getString("longnumber")));

            // Up to twelve periods from the start onward in ascending order. An empty result means
            // the start period itself was not found, which throws.
            DynamicObjectCollection next = QueryServiceHelper.query("epm_bperiodmembertree", "id,number", builder.toArrays(), "longnumber", 12);

            if (next == null || next.size() == 0) {
                throw new KDBizException(ResManager.loadKDString("期间不存在", "EbRollInitV2Plugin_5", "epm-eb-formplugin", new Object[0]));
            }
            for (DynamicObject dynamicObject : next) {
                nextPeriods.add(new Member(dynamicObject.getLong("id"), null, dynamicObject.getString("number")));
            }
        }
        map.put("pre", prePeriods);
        // 初始化类型为2时不取开始期间及之后的期间
        if (CONFIG_FAIL.equals(initType)) {
            map.put("next", new ArrayList<>(16));
        } else {
            map.put("next", nextPeriods);
        }

        return map;
    }

    private void openCopyProgressPage(@NotNull RollInitObject rollInitObject) {
        // Opens the copy progress page as a modal, passing the model's progress key so the page
        // can follow the job.
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("eb_copyprogress");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCaption(ResManager.loadKDString("初始化数据复制中，请稍候。", "EbRollInitV2Plugin_6", "epm-eb-formplugin", new Object[0]));
        parameter.setCustomParam("msg", ResManager.loadKDString("正在执行滚动预算初始化复制。", "EbRollInitV2Plugin_7", "epm-eb-formplugin", new Object[0]));
        parameter.setCustomParam(CACHEKEY_PROGRESS, rollInitObject.getProgressKey(this.getModelId()));
        CloseCallBack closeCallBack = new CloseCallBack(this, PROGRESS_PAGE);
        parameter.setCloseCallBack(closeCallBack);
        parameter.setShowTitle(true);
        this.getView().showForm(parameter);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        IDataModel model = this.getModel();
        model.setValue("model", customParams.get("model"));
        model.setValue("rollstartdate", customParams.get("startdate"));
        model.setValue("srcdatatype", customParams.get("datatype"));
        model.setValue("srcversion", customParams.get("version"));
        model.setValue("trgdatatype", customParams.get("trgdatatype"));
        model.setValue("trgversion", customParams.get("rollversion"));
        model.setValue("actualversion", customParams.get("actversion"));
        model.setValue("basistype", customParams.get("basistype"));
        // The model id must be cached before anything calls getModelId. That includes
        // getActualDataTypeId, initDefaultBizModel and the first creation of the range helper
        // below.
        this.getPageCache().put("model", String.valueOf(customParams.get("model")));
        this.getPageCache().put("id", String.valueOf(customParams.get("id"))); // 主键ID
        // The roll config number and id are required: toString on a missing parameter throws
        // NullPointerException.
        this.getPageCache().put("rollConfigNumber", customParams.get("rollConfigNumber").toString());
        this.getPageCache().put("rollConfigId", customParams.get("rollConfigId").toString());

        Object rolltemplateIds = customParams.get("rolltemplateIds"); // 滚动预算模板
        // Template ids must arrive as a String, because getDatasetAndTempMap Base64-deserializes
        // this cache entry into a list of ids. A non-String value fails the cast.
        this.getPageCache().put("rolltemplateIds", (String) rolltemplateIds);

        // The actual data type is always the model's member numbered Actual, never a user choice.
        Long actualDataType = getActualDataTypeId();
        model.setValue("actualdatatype", actualDataType);

        // 业务模型默认值
        initDefaultBizModel();
        this.getRollRangeHelper().initDefaultEntry();
    }

    /**
     * “实际”数据类型编码
     *
     */
    private Long getActualDataTypeId() {
        // Looks up the data-type member numbered Actual in this model, throwing when the model has
        // none.
        QFilter qf = new QFilter("model", "=", getModelId());
        QFilter qf1 = new QFilter("number", "=", "Actual");
        DynamicObject datatype = QueryServiceHelper.queryOne("epm_datatypemembertree", "id", new QFilter[]{qf, qf1});
        if (datatype == null) {
            throw new KDBizException(ResManager.loadKDString("体系中不存在编码为“Actual”的数据类型成员。", "EbRollInitV2Plugin_8", "epm-eb-formplugin", new Object[0]));
        }
        return datatype.getLong("id");
    }

    /**
     * 把审计线索放进去
     *
     * @param trialIds
     * @param isSrc
     */
    private void setValueToEntity(List<String> trialIds, boolean isSrc) {
        // Always replaces the chosen entry. It deletes the existing rows first, and null or empty
        // ids leave the entry empty. The loop counter doubles as the row index, which matches the
        // new rows only because the entry was emptied.
        if (isSrc) {
            this.getModel().deleteEntryData(SRC_ENTITY);
            if (trialIds == null || trialIds.size() == 0) {
                return;
            }

            int[] rows = this.getModel().batchCreateNewEntryRow(SRC_ENTITY, trialIds.size());
            for (int row = 0; row < rows.length; row++) {
                this.getModel().setValue(SRC_TRIAL, trialIds.get(row), row);
            }
        } else {
            this.getModel().deleteEntryData(TAR_ENTITY);
            if (trialIds == null || trialIds.size() == 0) {
                return;
            }

            int[] rows = this.getModel().batchCreateNewEntryRow(TAR_ENTITY, trialIds.size());
            for (int row = 0; row < rows.length; row++) {
                this.getModel().setValue(TAR_TRIAL, trialIds.get(row), row);
            }
        }
    }

    private void initDefaultBizModel() {
        // Presets the business model to the model's record numbered AunnalBudget. If no such
        // record exists, the field stays empty.
        Long modelId = this.getModelId();
        DynamicObject defaultBizModel = QueryServiceHelper.queryOne("eb_businessmodel", "id", new QFilter[]{
                new QFilter("model", "=", modelId),
                new QFilter("number", "=", "AunnalBudget")
        });
        if (defaultBizModel != null) {
            this.getModel().setValue("busmodel", defaultBizModel.getLong("id"));
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        // Routes dialog results by action id. The trail dialogs are handled by clueCloseBack,
        // range members by the helper, and the job result by the rollBudgetTaskAction branch.
        super.closedCallBack(event);
        switch (event.getActionId()) {
            case SRCAUDITTRIAL:
                // Each trail callback passes its own field and the opposite one, so a selection
                // can be mirrored to the other side.
                clueCloseBack(event, SRCAUDITTRIAL, TRGAUDITTRIAL);
                break;
            case TRGAUDITTRIAL:
                clueCloseBack(event, TRGAUDITTRIAL, SRCAUDITTRIAL);
                break;
            case "member":
                Object returnData = event.getReturnData();
                // A cancelled selector returns no collection, and nothing is changed.
                if (returnData instanceof ListSelectedRowCollection) {
                    this.getRollRangeHelper().onMemberCallBack((ListSelectedRowCollection) returnData);
                }
                break;
            case PROGRESS_PAGE:
                this.getView().close();
                break;
            case "rollBudgetTaskAction":

                // The result map holds a JSON taskinfo whose data field is itself JSON. With a
                // status of success, the form notifies the user and closes. Any other status shows
                // exportResult, and a missing status is ignored.
                Object backData = event.getReturnData();
                if (backData != null) {
                    Map<String, Object> backDataMap = (Map<String, Object>) backData;
                    Map<String, Object> taskInfo = (Map<String, Object>) SerializationUtils.fromJsonString((String) backDataMap.get("taskinfo"), HashMap.class);
                    Map<String, Object> data = (Map<String, Object>) SerializationUtils.fromJsonString((String)taskInfo.get("data"), HashMap.class);

                    Object status = data.get("status");
                    if (status == null) {
                        return;
                    }
                    if("success".equals(status)) {
                        String msg = ResManager.loadKDString("滚动预算初始化完成", "EbRollInitV2Plugin_28", "epm-eb-formplugin", new Object[0]);
                        this.getView().showSuccessNotification(msg);
                        this.getView().close();
                    }else {
                        this.getView().showTipNotification(data.get("exportResult").toString());
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * 按模板获取维度与成员，当前返回空集合
     *
     * @param templates
     * @param rollInitObject
     * @param modelCache
     */
    private Map<String, List<String>> getDimAndMem(@NotNull List<String> templates, @NotNull RollInitObject rollInitObject,
                                                   @NotNull IModelCacheHelper modelCache, boolean isSrc, boolean isActual) {
        // With this empty map, checkOlapData finds no data-type list, skips the dataset as having
        // no data, and so never asks for confirmation on template-based rolls.
        Map<String, List<String>> dimMap = new LinkedHashMap<>(16);
        return dimMap;
    }

    /**
     * 获取 dimMap的 维度与成员
     * @param datasetId 数据集id
     * @param viewIds 已选的视图
     * @param rollInitObject 参数类
     * @param isSrc 是否来源部分
     * @param isActual 是否获取实际部分
     */
    private Map<String, List<String>> getDimAndMem(@NotNull IModelCacheHelper modelCache, @NotNull Long datasetId,
                                                   Map<String, List<Long>> viewIds, @NotNull RollInitObject rollInitObject,
                                                   boolean isSrc, boolean isActual) {
        // Builds the member numbers per dimension of the dataset. isSrc picks source or target
        // data type, version and trail, and isActual swaps in the actual-source parts. The lists
        // stay mutable, because checkOlapData later appends periods and removes versions.
        List<kd.epm.eb.common.cache.impl.Dimension> dimensionList = modelCache.getDimensionList(datasetId);

        Map<String, List<String>> dimMap = new LinkedHashMap<>(dimensionList.size());
        for (kd.epm.eb.common.cache.impl.Dimension dimension : dimensionList) {
            String dimNumber = dimension.getNumber();
            if (SysDimensionEnum.DataType.getNumber().equals(dimNumber)) {
                List<String> tmpMembers;
                if (isSrc) {
                    Dimension srcDataType = null;
                    if (isActual) {
                        srcDataType = rollInitObject.getActualSrcDataType();
                    } else {
                        srcDataType = rollInitObject.getSrcDataType();
                    }

                    tmpMembers = srcDataType.getMembers().stream().map(Member::getNumber).collect(Collectors.toList());
                } else {
                    Dimension tarDataType = rollInitObject.getTarDataType();

                    tmpMembers = tarDataType.getMembers().stream().map(Member::getNumber).collect(Collectors.toList());
                }

                // The data-type entry is created as a LinkedList and then filled.
                List<String> members = dimMap.computeIfAbsent(dimNumber, f -> Lists.newLinkedList());
                members.addAll(tmpMembers);
            } else if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber)) {
                // Periods come only from the source side (or the actual side), because source and
                // target share one period list.
                Dimension srcPeriod;
                if (isActual) {
                    srcPeriod = rollInitObject.getActualSrcPeriod();
                } else {
                    srcPeriod = rollInitObject.getSrcPeriod();
                }

                List<String> list = srcPeriod.getMembers().stream().map(Member::getNumber).collect(Collectors.toList());
                dimMap.put(dimNumber, list);
            } else if (SysDimensionEnum.Version.getNumber().equals(dimNumber)) {
                List<String> tmpMembers;
                if (isSrc) {
                    Dimension srcVersion  = null;
                    if (isActual) {
                        srcVersion = rollInitObject.getActualSrcVersion();

                    } else {
                        srcVersion = rollInitObject.getSrcVersion();
                    }
                    tmpMembers = srcVersion.getMembers().stream().map(Member::getNumber).collect(Collectors.toList());
                } else {
                    tmpMembers = rollInitObject.getTarVersion().getMembers().stream().map(Member::getNumber).collect(Collectors.toList());
                }
                dimMap.put(dimNumber, tmpMembers);
            } else if (SysDimensionEnum.AuditTrail.getNumber().equals(dimNumber)) {
                List<String> tmpMembers;
                if (isSrc) {
                    tmpMembers = rollInitObject.getSrcTrial().getMembers().stream().map(Member::getNumber).collect(Collectors.toList());
                } else {
                    tmpMembers = rollInitObject.getTarTrial().getMembers().stream().map(Member::getNumber).collect(Collectors.toList());
                }
                dimMap.put(dimNumber, tmpMembers);
            } else if (SysDimensionEnum.ChangeType.getNumber().equals(dimNumber)) {
                // Change type uses the dataset's view members, dropping EBChanges and everything
                // under ChangeType!EBChanges!. With no views, the dimension gets no entry.
                List<Long> longs = viewIds.get(SysDimensionEnum.ChangeType.getNumber());
                if (CollectionUtils.isNotEmpty(longs)) {
                    List<String> numbers = new ArrayList<>(16);
                    for (Long aLong : longs) {
                        List<kd.epm.eb.common.cache.impl.Member> allMmembers = modelCache.getMembers(aLong, SysDimensionEnum.ChangeType.getNumber());
                        List<kd.epm.eb.common.cache.impl.Member> ebChanges = allMmembers.stream().filter(x-> !x.getNumber().equals("EBChanges") && !x.getLongNumber().startsWith("ChangeType!EBChanges!")).collect(Collectors.toList());
                        numbers.addAll(ebChanges.stream().map(BaseCache::getNumber).collect(Collectors.toList()));
                    }
                    dimMap.put(dimNumber, numbers);
                }
            } else {
                // Every other dimension takes its members from the dataset's views, or all its
                // leaves when it has no view.
                dimMap.put(dimNumber, this.queryMember(modelCache, dimension, viewIds));
            }
        }

        return dimMap;
    }

    /**
     * 根据所选视图查询出相应的成员
     *
     * @param modelCacheHelper
     * @param dimension
     * @param viewIds
     */
    private List<String> queryMember(@NotNull IModelCacheHelper modelCacheHelper, @NotNull kd.epm.eb.common.cache.impl.Dimension dimension,
                                     Map<String, List<Long>> viewIds) {
        // With views configured for the dimension, the members of all its views are concatenated,
        // so a member in two views appears twice. Otherwise the dimension's leaf members are used.
        List<kd.epm.eb.common.cache.impl.Member> members = new ArrayList<>(16);

        if (viewIds.containsKey(dimension.getNumber())) {
            List<Long> longs = viewIds.get(dimension.getNumber());
            for (Long aLong : longs) {
                members.addAll(modelCacheHelper.getMembers(aLong, dimension.getNumber()));
            }
        } else {
            members = dimension.getLeafMembers();
        }

        return members.stream().map(BaseCache::getNumber).collect(Collectors.toList());
    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        // Only a Yes on the overwrite confirmation starts the job. The parameters are rebuilt from
        // the current form, and the key passed to beginExecute is not BACK_RUN, so the progress
        // page opens.
        super.confirmCallBack(event);
        String key = event.getCallBackId();
        if (MessageBoxResult.Yes.getValue() == event.getResult().getValue()) {
            if ("copy_comfirm".equals(key)) {
                RollInitObject rollInitObject = createRollInitObject();
                beginExecute(key, rollInitObject, true);
            }
        }
    }

    /**
     * 审计线索界面
     *
     * @param actionId
     */
    private void toAudittrialList(String actionId) {
        // Opens a multi-select trail F7 that excludes use values 20 and 30. The ids already chosen
        // on that side are echoed from the page cache. The target dialog allows only leaves. All
        // row data is returned, so clueCloseBack can read isleaf.
        long modelId = this.getModelId();
        QFilter filter2 = new QFilter("use", "!=", "20");
        QFilter filter3 = new QFilter("use", "!=", "30");
        MemberF7Parameter f7Param = NewF7Utils.multipleF7(modelId, NewF7Utils.getDimension(modelId, SysDimensionEnum.AuditTrail.getNumber()), ListSelectedRow.class.getName());
        Set<Long> echoIds = new LinkedHashSet<>();

        if (SRCAUDITTRIAL.equals(actionId)) {
            String srcaudittrialIds = this.getPageCache().get("srcaudittrialIds");
            if (StringUtils.isNotEmpty(srcaudittrialIds)) {
                List<String> srcTrialList = (List)SerializationUtils.deSerializeFromBase64(srcaudittrialIds);
                echoIds.addAll(IDUtils.toLongs(srcTrialList));
            }
        } else if (TRGAUDITTRIAL.equals(actionId)) {
            String trgaudittrialIds = this.getPageCache().get("trgaudittrialIds");
            if (StringUtils.isNotEmpty(trgaudittrialIds)) {
                List<String> trgTrialList = (List)SerializationUtils.deSerializeFromBase64(trgaudittrialIds);
                echoIds.addAll(IDUtils.toLongs(trgTrialList));
            }
            f7Param.setOnlySelLeaf(true);
        }
        f7Param.setSelectIds(echoIds);
        f7Param.addCustomFilter(filter2.and(filter3));
        f7Param.setReturnAllData(true);
        NewF7Utils.openF7(this.getView(), f7Param, new CloseCallBack(this, actionId));
    }

    /**
     * 审计线索返回
     *
     * @param event
     * @param actionId
     */
    private void clueCloseBack(ClosedCallBackEvent event, String actionId, String updateActionId) {
        // A null return means the dialog was cancelled, and nothing changes. A collection that is
        // present but empty throws "no trail selected".
        if (Objects.nonNull(event.getReturnData())) {
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) event.getReturnData();
            int size = 0;
            // size is assigned inside the condition and used later to tell a single selection from
            // a multi-selection.
            if (returnData == null || (size = returnData.size()) <= 0) {
                throw new KDBizException(ResManager.loadKDString("未选择线索。", "EbRollInitV2Plugin_9", "epm-eb-formplugin", new Object[0]));
            }

            // Every target trail must be a leaf, whether one or several are picked.
            if (TRGAUDITTRIAL.equals(actionId)) {
                for (ListSelectedRow row : returnData) {
                    Boolean isleaf = (Boolean) row.getDataMap().get("isleaf");
                    if (!isleaf) {
                        throw new KDBizException(ResManager.loadKDString("只允许勾选明细成员。", "EbRollInitV2Plugin_10", "epm-eb-formplugin", new Object[0]));
                    }
                }
            }

            // Builds a comma-joined display text and collects the row ids. The trailing comma is
            // cut off, so picks a and b display as "a,b".
            StringBuilder namesb = new StringBuilder();
            List<String> ids = new ArrayList<>(16);
            // 构建输入框显示的名称
            returnData.forEach(row -> {
                String names = row.getName();
                namesb.append(names);
                namesb.append(",");
                ids.add(row.toString());
            });
            String newName = namesb.substring(0, namesb.length() - 1);

            this.getModel().setValue(actionId, newName);

            // A multi-selection is mirrored to both sides: both text fields, both entries and both
            // caches get the same list. Source and target therefore always match in count. Several
            // source picks must all be leaves.
            if (size > 1) {
                // 多选时源和目标都只能选择明细
                if (SRCAUDITTRIAL.equals(actionId)) {
                    for (ListSelectedRow row : returnData) {
                        Boolean isleaf = (Boolean) row.getDataMap().get("isleaf");
                        if (!isleaf) {
                            throw new KDBizException(ResManager.loadKDString("源线索多选只可选择明细成员，请重新选择。", "EbRollInitV2Plugin_11", "epm-eb-formplugin", new Object[0]));
                        }
                    }
                }
                this.getModel().setValue(updateActionId, newName);

                this.setValueToEntity(ids, true);
                this.setValueToEntity(ids, false);

                this.getPageCache().put("srcaudittrialIds", SerializationUtils.serializeToBase64(ids));
                this.getPageCache().put("trgaudittrialIds", SerializationUtils.serializeToBase64(ids));
            } else {
                // 单行
                // 排除本身是一个值的情况
                String updateActVal = (String) this.getModel().getValue(updateActionId); // 非本身那个值哦
                boolean contains = updateActVal != null && updateActVal.contains(",");
                Boolean isLeaf = (Boolean) returnData.get(0).getDataMap().get("isleaf");
                if (contains && isLeaf) {
                    if (SRCAUDITTRIAL.equals(actionId)) {
                        this.getPageCache().put("trgaudittrialIds", SerializationUtils.serializeToBase64(ids));
                        this.setValueToEntity(ids, false);
                    } else {
                        this.getPageCache().put("srcaudittrialIds", SerializationUtils.serializeToBase64(ids));
                        this.setValueToEntity(ids, true);
                    }
                    this.getModel().setValue(updateActionId, newName);
                }

                // The picked side's cache and entry are always replaced by the single pick.
                if (SRCAUDITTRIAL.equals(actionId)) {
                    this.getPageCache().put("srcaudittrialIds", SerializationUtils.serializeToBase64(ids));
                    this.setValueToEntity(ids, true);
                } else {
                    this.getPageCache().put("trgaudittrialIds", SerializationUtils.serializeToBase64(ids));
                    this.setValueToEntity(ids, false);
                }
            }
        }
    }

    /**
     * 保存执行日志
     *
     * @param rollInitObject
     * @param msg
     */
    private Long saveExecuteLog(@NotNull RollInitObject rollInitObject, String msg, String status) {

        // 查询之前的信息
        DynamicObject record = null;
        // An existing record id means the run is being updated. If that record was cancelled,
        // nothing is saved and -1 is returned.
        if (IDUtils.isNotNull(rollInitObject.getLogRecordId())) {
            record = BusinessDataServiceHelper.loadSingleFromCache(rollInitObject.getLogRecordId(), "eb_rollinitrecord");
            boolean isCancel = record.getBoolean("iscancel");
            if (isCancel) {
                return -1L;
            }
        } else {
            // A new record stores the executor, the date, the model, the init type, the cached
            // trail ids and the roll config id.
            record = BusinessDataServiceHelper.newDynamicObject("eb_rollinitrecord");
            record.set("executor", UserUtils.getUserId());
            record.set("executedate", TimeServiceHelper.now());
            record.set("model", this.getModelId());
            // 初始化类型
            record.set("inittype", rollInitObject.getIntiType());

            DynamicObjectCollection entry_trial = record.getDynamicObjectCollection("entry_trial");
            entry_trial.clear();
            fillTrialEntity(entry_trial);
            String configId = getPageCache().get("id");
            record.set("rollconfig", configId);
        }

        record.set("executestate", status);
        record.set("msg", msg);
        // lastmodifytime is refreshed on every save. checkCopyRunning measures its age against
        // HEART_RATE.
        record.set("lastmodifytime", TimeServiceHelper.now());
        DynamicObject[] data = (DynamicObject[]) SaveServiceHelper.save(new DynamicObject[]{record});
        // The generated id is kept on rollInitObject only for a new record, so later calls update
        // the same record.
        if (data != null && data.length > 0 && IDUtils.isNull(rollInitObject.getLogRecordId())) {
            rollInitObject.setLogRecordId(data[0].getLong("id"));
        }
        return rollInitObject.getLogRecordId();
    }


    /**
     * 滚动预算的初始化状态
     *
     * @param initStatus
     */
    private void updateInitStatus(String initStatus) {
        // Writes the status straight to t_eb_rollconfig, keyed by the config id cached from the
        // launcher.
        String id = this.getPageCache().get("id");
        StringBuilder sql_update = new StringBuilder();
        sql_update.append("update t_eb_rollconfig set finitstatus = ? where fid = ?");
        DB.execute(DBRoute.of("epm"), sql_update.toString(), new Object[]{initStatus, id});
    }


    /**
     * 写入源和目标线索分录
     *
     * @param ent_trial
     */
    private void fillTrialEntity(DynamicObjectCollection ent_trial) {
        // Needs both cached id lists, and returns without rows if either is missing or empty.
        // Source trails are written with source "0" and target trails with "1".
        String srcaudittrialIds = this.getPageCache().get("srcaudittrialIds");
        String trgaudittrialIds = this.getPageCache().get("trgaudittrialIds");
        if (StringUtils.isEmpty(srcaudittrialIds) || StringUtils.isEmpty(trgaudittrialIds)) {
            return;
        }
        List<String> srcauditList = (List)SerializationUtils.deSerializeFromBase64(srcaudittrialIds);
        List<String> trgauditList = (List)SerializationUtils.deSerializeFromBase64(trgaudittrialIds);
        if (srcauditList == null || srcauditList.size() == 0 || trgauditList == null || trgauditList.size() == 0) {
            return;
        }

        for (String str1 : srcauditList) {
            DynamicObject row = new DynamicObject(ent_trial.getDynamicObjectType());
            row.set("trial", str1);
            row.set("source", "0");
            ent_trial.add(row);
        }
        for (String str2 : trgauditList) {
            DynamicObject row = new DynamicObject(ent_trial.getDynamicObjectType());
            row.set("trial", str2);
            row.set("source", "1");
            ent_trial.add(row);
        }
    }

    @Override
    public Long getModelId() {
        // Returns 0 until afterCreateNewData has cached the model id.
        String modelId = getPageCache().get("model");
        if (StringUtils.isEmpty(modelId)) {
            return 0L;
        }
        return Long.valueOf(modelId);
    }

    /**
     * 校验审计线索类型个数是否一致和olap中是否有数据
     * @param rollInitObject
     *
     */
    private String check(@NotNull RollInitObject rollInitObject) {
        // Any missing parameter dimension is reported first. Then the source and target trail
        // counts must be equal. Only then is OLAP queried.
        Dimension srcDataType = rollInitObject.getSrcDataType();
        Dimension tarDataType = rollInitObject.getTarDataType();
        Dimension srcTrial = rollInitObject.getSrcTrial();
        Dimension tarTrial = rollInitObject.getTarTrial();
        Dimension srcPeriod = rollInitObject.getSrcPeriod();
        if (srcDataType == null || tarDataType == null || srcTrial == null || tarTrial == null || srcPeriod == null) {
            return ResManager.loadKDString("复制参数未配置完整。", "EbRollInitV2Plugin_18", "epm-eb-formplugin", new Object[0]);
        }
        if (srcTrial.getMembers().size() != tarTrial.getMembers().size()) {
            return  ResManager.loadKDString("源版本和目标版本的线索维度成员数量不匹配。", "EbRollInitV2Plugin_19", "epm-eb-formplugin", new Object[0]);
        }

        // 校验olap中是否有数据
        return checkOlapData(rollInitObject);
    }

    /**
     * 校验olap中是否有数据
     */
    private String checkOlapData(@NotNull RollInitObject rollInitObject) {
        // Probes each relevant dataset for existing data in the target combination. It returns an
        // empty string when every dataset is confirmed empty, FLAG_MSG otherwise, or an error text
        // when no dataset applies.
        long modelId = this.getModelId();
        // 确认数据集和范围
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(this.getModelId());
        Long[] datasetIds = null;
        Map<Long, List<String>> datasetAndTempMap = null;
        List<kd.epm.eb.common.cache.impl.Dimension> pageDimension = getDimByArray(modelCache);
        // 滚动类型为1时按业务模型（未选择时按体系）获取数据集，否则按所选模板获取数据集
        if ("1".equals(rollInitObject.getRollType())) {
            Long bizModelId = getBizModelId();
            if (bizModelId != null && bizModelId > 0L) {
                datasetIds = queryDatasetIdsByBizModel(modelId, bizModelId);
            } else {
                datasetIds = DatasetServiceHelper.queryDatasetIds(modelId);
            }
        } else {
            datasetAndTempMap = getDatasetAndTempMap();
            datasetIds = datasetAndTempMap.keySet().toArray(new Long[datasetAndTempMap.size()]);
        }

        if (datasetIds == null || datasetIds.length == 0) {
            return ResManager.loadKDString("数据集不存在", "EbRollInitV2Plugin_20", "epm-eb-formplugin", new Object[0]);
        }

        // A dataset is added before its query and removed once a row with a non-null first value
        // appears. Whatever is left is confirmed empty.
        List<Long> existNoDataDataSet = new ArrayList<>(datasetIds.length);

        Map<String, List<String>> memberMap = null;

        Map<String, List<Long>> viewIds = new HashMap<>(16);
        LogStats stats = new LogStats("budget-roll-log:");
        stats.addInfo("begin-check-data.");
        for (Long datasetId : datasetIds) {
            Dataset dataset = Dataset.of(DatasetServiceHelper.loadDatasets(datasetId));
            log.info("begin-check-dataset. id=" + datasetId + ", number=" + dataset.getNumber());
            stats.addInfo("begin-check-dataset. id=" + datasetId);

            viewIds = modelCache.getViewGroupViewsByDataSet(datasetId);
            if ("1".equals(rollInitObject.getRollType())) {
                memberMap = getDimAndMem(modelCache, datasetId, viewIds, rollInitObject, false, false);
            } else {
                if (datasetAndTempMap == null || datasetAndTempMap.get(datasetId) == null) {
                    continue;
                }
                memberMap = getDimAndMem(datasetAndTempMap.get(datasetId), rollInitObject, modelCache, false, false);
            }

            if (memberMap == null) {
                stats.addInfo("member is null.");
                continue;
            }

            // 期间成员加上开始期间之前的期间
            List<String> prePeriods = rollInitObject.getActualSrcPeriod().getMembers().stream().map(Member::getNumber).collect(Collectors.toList());
            List<String> periodMembers = memberMap.get(SysDimensionEnum.BudgetPeriod.getNumber());
            if (periodMembers != null) {
                periodMembers.addAll(prePeriods);
            }

            //检查来源数据范围
            SelectCommandInfo select = new SelectCommandInfo();
            // The query always selects the four fixed dimensions. Other dimensions are added only
            // through custom ranges below.
            select.addDims(pageDimension.stream().map(BaseCache::getNumber).collect(Collectors.toList()).toArray(new String[0]));

            existNoDataDataSet.add(datasetId);
            boolean memberIsEmpty = false;
            for (kd.epm.eb.common.cache.impl.Dimension dim : pageDimension) {
                List<String> _members = memberMap.get(dim.getNumber());
                // The version list is narrowed to the target version number. With a single target
                // version, the filter holds only that member.
                if (SysDimensionEnum.Version.getNumber().equals(dim.getNumber())) {
                    String tarVersionNumber = rollInitObject.getTarVersion().getMembers().get(0).getNumber();
                    _members.removeIf(e -> !e.equals(tarVersionNumber));
                }
                // If any fixed dimension has no members, the dataset stays in the empty list and
                // is not queried.
                if (CollectionUtils.isEmpty(_members)) {
                    memberIsEmpty = true;
                    break;
                }
                select.addFilter(dim.getNumber(), _members.toArray(new String[0]));
            }
            if (memberIsEmpty) {
                continue;
            }

            // 变更类型特殊处理
            List<Long> longs = modelCache.getViewGroupViewsByDataSetAndDimNumber(dataset.getId(), SysDimensionEnum.ChangeType.getNumber());
            if (CollectionUtils.isNotEmpty(longs)) {
                List<String> numbers = new ArrayList<>(16);
                for (Long aLong : longs) {
                    List<kd.epm.eb.common.cache.impl.Member> allMmembers = modelCache.getMembers(aLong, SysDimensionEnum.ChangeType.getNumber());
                    List<kd.epm.eb.common.cache.impl.Member> ebChanges = allMmembers.stream().filter(x-> !x.getNumber().equals("EBChanges") && !x.getLongNumber().startsWith("ChangeType!EBChanges!")).collect(Collectors.toList());
                    numbers.addAll(ebChanges.stream().map(BaseCache::getNumber).collect(Collectors.toList()));
                }
                // 用户配置了变更类型时，以用户配置为准
                Set<String> _ckUserCt = getUserSelectedMembers(SysDimensionEnum.ChangeType.getNumber());
                if (!_ckUserCt.isEmpty()) {
                    numbers.retainAll(_ckUserCt);
                }
                select.addFilter(SysDimensionEnum.ChangeType.getNumber(), numbers.toArray(new String[0]));
            }

            // 按用户配置的自定义维度范围追加过滤
            Map<String, Set<String>> _ckExtra = this.getRollRangeHelper().getCustomDimRange();
            if (_ckExtra != null && !_ckExtra.isEmpty()) {
                Set<String> _ckFixed = Sets.newHashSet(
                        SysDimensionEnum.DataType.getNumber(),
                        SysDimensionEnum.BudgetPeriod.getNumber(),
                        SysDimensionEnum.AuditTrail.getNumber(),
                        SysDimensionEnum.Version.getNumber(),
                        SysDimensionEnum.ChangeType.getNumber());
                for (Map.Entry<String, Set<String>> _ckEx : _ckExtra.entrySet()) {
                    String _ckExKey = _ckEx.getKey();
                    if (_ckFixed.contains(_ckExKey)) {
                        continue;
                    }
                    if (CollectionUtils.isEmpty(memberMap.get(_ckExKey))) {
                        continue;
                    }
                    Set<String> _ckExm = new HashSet<>(_ckEx.getValue());
                    if (_ckExm.isEmpty()) {
                        continue;
                    }
                    if (SysDimensionEnum.Account.getNumber().equals(_ckExKey)) {
                        Set<String> _ckDsAcc = new HashSet<>(DimensionServiceHelper.getAccountByDataset(this.getModelId(), datasetId));
                        _ckExm.retainAll(_ckDsAcc);
                        if (_ckExm.isEmpty()) {
                            continue;
                        }
                    }
                    select.addDims(new String[]{_ckExKey});
                    select.addFilter(_ckExKey, _ckExm.toArray(new String[0]));
                }
            }

            // Dynamic calculations are excluded. The reader is closed by try-with-resources, and
            // reading stops at the first row with a value.
            try (ShrekOlapReader reader = ShrekOlapServiceHelper.queryReaderByExcludeDynamicCalc(modelCache.getModelobj(), dataset, select, stats)) {
                while (reader.hasNext()) {
                    Object[] values = reader.next();
                    if (values != null && values[0] != null) {
                        existNoDataDataSet.remove(datasetId);
                        break;
                    }
                }

            }

            stats.addInfo("end-check-dataset." + "id=" + datasetId);
        }
        stats.addInfo("end-check-data.");
        log.info(stats.toString());
        // An empty string comes back only when every dataset ended in the empty list.
        if (existNoDataDataSet.size() == datasetIds.length) {
            return "";
        } else {
            return FLAG_MSG;
        }
    }

    /**
     * 从用户配置中获取某个维度的已选成员编码集合
     * @param dimNumber 维度编码
     * @return 成员编码集合，未配置时返回空集合
     */
    private Set<String> getUserSelectedMembers(String dimNumber) {
        // Returns a copy of the user's range for the dimension, or an immutable empty set when
        // none is configured.
        Map<String, Set<String>> custom = this.getRollRangeHelper().getCustomDimRange();
        if (custom != null && custom.get(dimNumber) != null) {
            return new HashSet<>(custom.get(dimNumber));
        }
        return Collections.emptySet();
    }

    /**
     * 按业务模型查询数据集ID
     */
    private Long[] queryDatasetIdsByBizModel(Long modelId, Long bizModelId) {
        // Collects the ids of the datasets that belong to both the model and the business model.
        // An empty array makes checkOlapData report that no dataset exists.
        List<Long> ids = new ArrayList<>();
        String sql = "select fid from t_eb_dataset where fmodel = ? and fbizmodelid = ?";
        try (DataSet ds = DB.queryDataSet("queryDatasetByBizModel", BgBaseConstant.epm, sql, new Object[]{modelId, bizModelId})) {
            if (ds != null) {
                for (Row row : ds) {
                    ids.add(row.getLong("fid"));
                }
            }
        }
        return ids.toArray(new Long[0]);
    }

    /**
     * 取固定维度
     *
     * @param modelCache
     */
    private List<kd.epm.eb.common.cache.impl.Dimension> getDimByArray(@NotNull IModelCacheHelper modelCache) {
        // Resolves DIMARRAY into model cache dimensions, keeping its order.
        List<kd.epm.eb.common.cache.impl.Dimension> list = new ArrayList<>(DIMARRAY.length);
        for (String s : DIMARRAY) {
            kd.epm.eb.common.cache.impl.Dimension dim = modelCache.getDimension(s);
            list.add(dim);
        }
        return list;
    }

    /**
     * 获取dataset和模板的map
     *
     * @return <dataset,List<temp_data>>
     */
    private Map<Long, List<String>> getDatasetAndTempMap() {
        // Groups template data by dataset, in query order. With no cached template ids, the map is
        // empty and checkOlapData reports that no dataset exists.
        String rolltemplateIds = this.getPageCache().get("rolltemplateIds");
        List<Long> templateIds = (List)SerializationUtils.deSerializeFromBase64(rolltemplateIds);
        if (templateIds == null || templateIds.isEmpty()) {
            return Collections.emptyMap();
        }
        QFilter[] filters = {new QFilter("id", "in", templateIds)};
        Map<Long, List<String>> map = new LinkedHashMap<>();
        try (DataSet ds = QueryServiceHelper.queryDataSet("query-dataset-template", "eb_templateentity", "id,dataset,data", filters, null)) {
            if (ds != null) {
                for (Row row : ds) {
                    Long datasetId = row.getLong("dataset");
                    String data = row.getString("data");
                    List<String> datas = map.computeIfAbsent(datasetId, f-> Lists.newLinkedList());
                    datas.add(data);
                }
            }
        }
        return map;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first change in the set is examined.
        String key = e.getProperty().getName();
        ChangeData changeData = e.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        // Changes to dim, member and busmodel go to the range helper, and the trail logic below is
        // skipped.
        if ("dim".equals(key)) {
            this.getRollRangeHelper().onDimChanged(e);
            return;
        }
        if ("member".equals(key)) {
            this.getRollRangeHelper().onMemberChanged(e);
            return;
        }
        if ("busmodel".equals(key)) {
            this.getRollRangeHelper().onBizModelChanged();
            return;
        }
        // Clearing one trail field also clears the other field, both caches and both entries, so
        // source and target stay paired.
        if (newValue == null || StringUtils.isEmpty(newValue.toString())) {
            if (SRCAUDITTRIAL.equals(key) && this.getModel().getValue(TRGAUDITTRIAL) != null) {
                this.getModel().setValue(TRGAUDITTRIAL, null);
                this.getPageCache().remove("srcaudittrialIds");
                this.getPageCache().remove("trgaudittrialIds");
                this.getModel().deleteEntryData(SRC_ENTITY);
                this.getModel().deleteEntryData(TAR_ENTITY);
            } else if (TRGAUDITTRIAL.equals(key) && this.getModel().getValue(SRCAUDITTRIAL) != null) {
                this.getModel().setValue(SRCAUDITTRIAL, null);
                this.getPageCache().remove("srcaudittrialIds");
                this.getPageCache().remove("trgaudittrialIds");
                this.getModel().deleteEntryData(SRC_ENTITY);
                this.getModel().deleteEntryData(TAR_ENTITY);
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // The dim F7 is narrowed by the helper for the selected business model. The busmodel list
        // is filtered to the current model.
        String key = e.getProperty().getName();
        if ("dim".equals(key)) {
            this.getRollRangeHelper().beforeDimF7Select(e, this.getBizModelId());
        } else if ("busmodel".equals(key)) {
            ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
            QFilter qFilter = new QFilter("model.id", "=", this.getModelId());
            showParameter.getListFilterParameter().getQFilters().add(qFilter);
        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {}

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // Row deletion is bracketed by the helper's before and after hooks, so it can capture
        // state before the operation and react after it.
        if ("deleteentry".equals(operateKey)) {
            this.getRollRangeHelper().beforeDeleteEntry();
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        if ("deleteentry".equals(operateKey)) {
            this.getRollRangeHelper().afterDeleteEntry();
        }
    }

    private RollRangeHelper getRollRangeHelper() {
        // Created once per plugin instance with the model id available at first call.
        if (this.rollRangeHelper == null) {
            this.rollRangeHelper = new RollRangeHelper(this, this.getView(), this.getModel(), this.getModelId());
        }
        return this.rollRangeHelper;
    }

    private Long getBizModelId() {
        // Returns null when no business model is selected. Callers treat that as "use the whole
        // model".
        DynamicObject bizModelObj = (DynamicObject) this.getModel().getValue("busmodel");
        return bizModelObj != null ? bizModelObj.getLong("id") : null;
    }

}
