/*
 * Runs a saved version-copy scheme against OLAP data and reports progress on this form or on a
 * modal progress page. The scheme row is loaded by the "pkid" show parameter and its conditions
 * fill the entry grids. On execute, start checks for a running copy, for dimension locks and for
 * existing target data, then beginExecute hands execute to a worker thread. The worker copies each
 * dataset page by page through doExecute and copyData, writing a heartbeat to a copy-record row.
 * The form and the worker share state only through the page cache, which onProgress polls. A
 * "memberMap" show parameter switches the form into validation mode, which starts automatically
 * and returns its result to the parent.
 */
package kd.epm.eb.formplugin.versioncopy;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.olap.dataSources.ComputingCommandInfo;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.versioncopy.VersionCopySchemeExecuteEntity;
import kd.epm.eb.business.versioncopy.VersionCopyService;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.elasticsearch.OlapDataAuditEventEnum;
import kd.epm.eb.common.elasticsearch.OlapDataAuditService;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.CopyDataEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.lazytree.versionCopy.VersionCopyUtils;
import kd.epm.eb.common.metrics.BizMetricsLabel;
import kd.epm.eb.common.metrics.BizMetricsTypeEnum;
import kd.epm.eb.common.metrics.EBMetricsService;
import kd.epm.eb.common.metrics.MetricsTimer;
import kd.epm.eb.common.olapdao.BgmdOlapReader;
import kd.epm.eb.common.olapdao.BgmdShrekDao;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.common.olapdao.OlapReadOption;
import kd.epm.eb.common.olapdao.OlapTraceServiceHelper;
import kd.epm.eb.common.olapdao.SaveDataContext;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.util.ShrekOlapUtils;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.MetricUtils;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.param.BgParamUtils;
import kd.epm.eb.common.utils.threadpool.EBThreadPoolExecutor;
import kd.epm.eb.common.versioncopy.CopyConditionTypeEnum;
import kd.epm.eb.common.versioncopy.CopyConstent;
import kd.epm.eb.common.versioncopy.VersionCopyConditionDto;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.olap.service.AlgoCalcUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Form plugin and progress listener for the execute-scheme form; every step of a run reads or
 * writes this form's page cache rather than instance fields.
 */
public class VersionCopyExecutePlugin
        extends AbstractFormPlugin implements ProgresssListener {
    /**
     * Fields loaded for the scheme row in getSchemeDynamicObject; businessmodel, orgview, model,
     * schemenum, schemename, schemetype and dimmemberjson are read later by createViewsionCopyObj,
     * saveExecuteLog and fillEntryByScheme.
     */
    private final  String SELECT_FILEDS="schemetype"
            +",schemename"
            +",effectivedate"
            +",expirationdate"
            +",businessmodel"
            +",srcversion"
            +",ent_srctrial"
            +",ent_srctrial.srctrial"
            +",tarversion"
            +",ent_tartrial"
            +",ent_tartrial.tartrial"
            +",datalock"
            +",schemenum"
            +",billstatus"
            +",model"
            +",ent_period"
            +",ent_period.period"
            +",ent_datatype"
            +",ent_datatype.datatype"
            +",orgview"
            +",dimmemberjson";

    /**
     * Scheme number and name fields, disabled by setViewEnable in normal mode so they only show
     * the loaded scheme.
     */
    private static final String[] TEXT_FILEDS= new String[]{"schemenum","schemename"};

    private static final String SCHEME_NUM="schemenum";
    private static final String SCHEME_NAME="schemename";

    private static final String EXECUTE_BTN="execute";

    private static final String  BIZ_MODEL="bizmodel";

    private static final String DYNAMIC_DATA = "dynamicdata";

    /**
     * Seconds an EXECUTING record may go without a heartbeat (its lasttime) before
     * checkVersionCopyRunning treats it as stale and marks it failed.
     */
    private static final int HEART_RATE = 1200;
    /**
     * Marker returned by checkOlapData when target cells already hold data; start only tests that
     * the result is non-empty.
     */
    private static final String FLAG_MSG="existOlapData";
    private static final String PROGRESS_PAGE="progresspage";
    /**
     * Page-cache key holding the run percent as a decimal string; the worker writes it and
     * onProgress reads it, and any value of 100 or more ends the run on the form.
     */
    private static final String CACHEKEY_PROGRESS = "cache_progress";
    private static final String baseinfo="baseinfo";
    private static final String DIFF_PANEL="diffpanel";
    private static final String SCOPEPANEL="scopepanel";
    private static final String FLEXPANNELAP2="flexpanelap2";
    private static final String FLEXPANNELAP9="flexpanelap9";


    private static final String PROCESSPANEL="processpanel";
    private static final String CLOSEPANEL="closepanel";
    private static final String BACK_RUN="buttonap1";
    private static final String CLOSE = "close";
    private static final String PROGRESS="progressbarap";
    /**
     * Key under which execute stores the new record id for handleFailed; saveExecuteLog also
     * stores the id under "recordId", which doExecute and the clean-failure branch of execute
     * read.
     */
    private static final String RECORD_ID="recordid";
    /**
     * Page-cache key for the failure or cancel message that onProgress returns to the parent in
     * validation mode.
     */
    private static final String FAIL_MSG="failmessage";

    private static final String ENTRYENTITY="entryentity";
    private static final String DIM="dim";
    private static final String MEMBER="member";
    private static final String DIMVIEW="dimview";
    private static List<VersionCopyConditionDto> versionCopyConditionDtos=null;


    private static final Log log = LogFactory.getLog(VersionCopyExecutePlugin.class);

    /**
     * Refreshed from the OPEN_COPY_LOG parameter at each beginExecute; being static, the value is
     * shared by every instance of this plugin in the JVM.
     */
    private static boolean openLog = false;

    /**
     * Registers the execute, run-in-background and close buttons, and the progress bar listener so
     * onProgress is called while the bar runs.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{EXECUTE_BTN,BACK_RUN,CLOSE});
        ProgressBar progressBar = this.getControl(PROGRESS);
        progressBar.addProgressListener(this);

    }

    @Override
    public void createNewData(BizDataEventArgs e) {
        // A non-empty "memberMap" parameter means validation mode; it is kept in the page cache
        // and the "isValidation" flag set here is what isFromValidation tests everywhere else.
        String memberMap = (String) this.getView().getFormShowParameter().getCustomParam("memberMap");
        if (StringUtils.isNotEmpty(memberMap)) {
            this.getPageCache().put("memberMap", memberMap);
            this.getPageCache().put("isValidation", "true");
            // Validation mode shows only the progress and close panels, and only the close button,
            // because the copy starts on its own in afterCreateNewData.
            this.getView().setVisible(false, new String[]{"baseinfo", "diffpanel", "scopepanel", "flexpanelap2", "flexpanelap9"});
            this.getView().setVisible(true, new String[]{"processpanel", "closepanel"});
            this.getView().setVisible( false, new String[]{ "buttonap1"});
            this.getView().setVisible(true, new String[]{"close"});
        } else {
            // Normal mode shows the scheme, difference and scope panels so the user can review the
            // conditions before pressing execute.
            this.getView().setVisible(true, new String[]{"baseinfo", "diffpanel", "scopepanel", "flexpanelap2", "flexpanelap9"});
            this.getView().setVisible(false, new String[]{"processpanel", "closepanel"});
            setViewEnable(TEXT_FILEDS);
        }
    }


    @Override
    public void afterCreateNewData(EventObject e){

        // Reads only the model of the scheme whose id is passed in the "pkid" parameter; an empty
        // model stops loading with a tip and no copy can start.
        QFilter qFilter = new QFilter("id", "in", this.getView().getFormShowParameter().getCustomParam("pkid"));
        DynamicObject dynamicObject =
                QueryServiceHelper.queryOne("eb_versioncopyscheme", "model", qFilter.toArray());
        String modelId = dynamicObject.getString("model");
        if(StringUtils.isEmpty(modelId)){
            this.getView().showTipNotification(ResManager.loadKDString("体系不存在。", "VersionCopyExecutePlugin_0", "epm-eb-formplugin"));
            return ;
        }
        this.getPageCache().put("model", modelId);
        //先隐藏体系隐藏维度
        for (String s : CopyConstent.f7_key) {
            this.getView().setVisible(false,new String[]{"src_"+s});
            this.getView().setVisible(false,new String[]{"tar_"+s});
        }
        // In validation mode this call also starts the copy, so the model id must already be
        // cached above.
        setDefauleValue();

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control  source =(Control) evt.getSource();
        String key = source.getKey();
        // Execute runs the full pre-check chain in start; the background button only asks for
        // confirmation, and close closes the form.
        if(EXECUTE_BTN.equals(key)){
            start();
        }else if(BACK_RUN.equals(key)){
            // The confirmation uses the callback id "close_comfirm", which confirmCallBack
            // compares against "copy_comfirm".
            getView().showConfirm(ResManager.loadKDString("是否关闭当前页面在后台运行，请确认。", "VersionCopyExecutePlugin_1", "epm-eb-formplugin"),
                    MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener("close_comfirm", this));
        }else if(CLOSE.equals(key)){
            getView().close();
        }
    }

    @Override
    public void onProgress(ProgressEvent e) {
        // The percent is truncated to an int for the bar, so a cached "37.5" shows as 37; an empty
        // cache shows 0.
        String cacheProgress = this.getPageCache().get(CACHEKEY_PROGRESS);
        int progress=0;
        if(StringUtils.isNotEmpty(cacheProgress)){
            progress=   Double.valueOf(cacheProgress).intValue();
        }
        // Reaching 100 swaps the background button for close; in validation mode the cached
        // failure message, or "executesuccess" when there is none, goes back to the parent and the
        // form closes.
        if(progress >= 100){
            progress = 100;

            this.getView().setVisible(false, new String[]{"buttonap1"});
            this.getView().setVisible( true, new String[]{ "close"});
            if (isFromValidation()) {
                String failMsg = this.getPageCache().get(FAIL_MSG);
                if (StringUtils.isNotEmpty(failMsg)) {
                    this.getView().returnDataToParent(failMsg);
                } else {
                    this.getView().returnDataToParent("executesuccess");
                }
                this.getView().close();
            }
        }
        e.setProgress(progress);
        Label label = this.getControl("percent");
        label.setText(progress+"%");
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String key = e.getCallBackId();
        // Only a Yes on the overwrite prompt from start runs the copy, and it passes hasData true
        // so execute deletes the target data before copying.
        if("copy_comfirm".equals(key) && e.getResult().equals(MessageBoxResult.Yes)){
            VersionCopySchemeExecuteEntity versionCopyEntity = createViewsionCopyObj();
            beginExecute(versionCopyEntity,true);
        }
        else if (isFromValidation()) {
            this.getView().close();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String key=evt.getActionId();
        ListSelectedRowCollection list=null;
        switch (key){
            // When the modal progress page closes, its return data is passed up to this form's
            // parent and this form closes too.
            case  PROGRESS_PAGE:
                getView().returnDataToParent(evt.getReturnData());
                getView().close();
                break;
            default:
                break;
        }
    }

    /**
     * Logs the operation under the scheme name, runs execute on a new thread pool, and then shows
     * progress; a null entity means the scheme could not be loaded and only a tip is shown.
     */
    private void beginExecute(VersionCopySchemeExecuteEntity versionCopyEntity, boolean hasData) {
        if(versionCopyEntity!=null){
            openLog = BgParamUtils.loadBooleanParam("OPEN_COPY_LOG");
            DynamicObject schemeDynamicObject = getSchemeDynamicObject();
            if (schemeDynamicObject != null) {
                // The operation name differs in validation mode so the operation log shows which
                // path ran the scheme.
                MultiLangEnumBridge opName = new MultiLangEnumBridge("版本复制", "VersionCopyExecutePlugin_23", "epm-eb-formplugin");
                if (isFromValidation()) {
                    opName = new MultiLangEnumBridge("版本数据生效", "VersionCopyExecutePlugin_24", "epm-eb-formplugin");
                }
                MultiLangEnumBridge opDescription = new MultiLangEnumBridge("执行方案名称：%1$s。", "VersionCopyExecutePlugin_25", "epm-eb-formplugin");
                OperationLogUtil.log(this.getView().getFormShowParameter().getAppId(), this.getView().getFormShowParameter().getFormId(), "", EXECUTE_BTN, opName, opDescription, schemeDynamicObject.getString("schemename"));
            }
            // A new pool is created for each run and receives exactly one task; its queue is
            // unbounded, so the task never waits for a free thread.
            ExecutorService es = new EBThreadPoolExecutor(2, Runtime.getRuntime().availableProcessors() + 1, 50L, TimeUnit.SECONDS, new LinkedBlockingQueue<>());

            // The login IP is read on the calling thread and set on the worker's request context,
            // so records and audits written from the worker carry the user's IP.
            String loginIP = RequestContext.getOrCreate().getLoginIP();

            es.execute(() -> {
                try {
                    RequestContext.getOrCreate().setLoginIP(loginIP);
                    this.execute(versionCopyEntity, hasData);
                } catch (Exception e) {
                    this.handleFailed(versionCopyEntity, e);
                }

            });
            // shutdown only stops the pool taking new tasks and does not wait; the submitted copy
            // keeps running while this method goes on to show progress.
            es.shutdown();
            // Validation mode drives this form's own progress bar; normal mode opens the modal
            // progress page instead.
            if (isFromValidation()) {
                updateProcess();
            } else {
                openCopyProgressPage();
            }
        }else{
            getView().showTipNotification(ResManager.loadKDString("方案数据异常。", "VersionCopyExecutePlugin_2", "epm-eb-formplugin"));

        }
    }

    protected void handleFailed(VersionCopySchemeExecuteEntity versionCopyEntity, Exception e) {
        // Runs on the worker thread; without a cached record id there is no record to update and
        // only the page-cache failure state is set.
        log.error("---beginExecutefail--", e);

        String recordIdStr = getPageCache().get(RECORD_ID);
        if (StringUtils.isNotEmpty(recordIdStr)) {
            // Marks the record FAILED; saveExecuteLog also caches the message and sets progress to
            // 100.
            saveExecuteLog(ResManager.loadResFormat("版本复制执行失败：%1。", "VersionCopyExecutePlugin_18", "epm-eb-formplugin", e.getMessage()), CopyDataEnum.FAILED.getIndex(), IDUtils.toLong(recordIdStr), versionCopyEntity, true);
        }

        if(StringUtils.isNotEmpty(recordIdStr)){
            // Loads only the newest eb_copyrecord_entity row for this record, sorted by createdate
            // descending, and stores the stack trace in its failmsg field.
            DynamicObject[] load = BusinessDataServiceHelper.load("eb_copyrecord_entity","failmsg",new QFilter[]{new QFilter("recordid","=", IDUtils.toLong(recordIdStr))}," createdate desc", 1);
            if(load!=null&&load.length>0){
                DynamicObject dynamicObject = load[0];
                String stackTraceStr = CommonServiceHelper.getStackTraceStr(e);
                // Traces longer than 2000 characters keep only the first 1997; a 2500-character
                // trace keeps 1997 characters, while one of exactly 2000 is stored whole.
                if (stackTraceStr.length()>2000){
                    dynamicObject.set("failmsg",stackTraceStr.substring(0,1997));
                }
                else {
                    dynamicObject.set("failmsg",stackTraceStr);
                }
                SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
            }
        }

        // Replaces the detailed message with a generic one pointing to the copy record, and forces
        // progress to 100 so onProgress ends the run.
        getPageCache().put(FAIL_MSG,ResManager.loadKDString("复制失败，请在版本复制记录查看失败原因。", "VersionCopyExecutePlugin_27", "epm-eb-formplugin"));
        getPageCache().put(CACHEKEY_PROGRESS, String.valueOf(100));
    }

    /**
     * Opens the modal eb_copyprogress form with a message naming the source and target members; if
     * getSrcAndTarName finds no pair, nothing opens.
     */
    private void openCopyProgressPage() {
        FormShowParameter showParameter=new FormShowParameter();
        String     formId = "eb_copyprogress";
        showParameter.setFormId(formId);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCaption(ResManager.loadKDString("版本复制中", "VersionCopyExecutePlugin_3", "epm-eb-formplugin"));

        Pair<String, String> srcAndTarName = this.getSrcAndTarName();
        if (srcAndTarName == null) {
            return ;
        }
        StringBuilder string=new StringBuilder();
        string.append(ResManager.loadResFormat("正在执行%1到%2的数据复制", "VersionCopyExecutePlugin_4", "epm-eb-formplugin", srcAndTarName.getLeft(), srcAndTarName.getRight()));
        showParameter.setCustomParam("msg",string.toString());
        // The PROGRESS_PAGE action id is what closedCallBack matches to pass the progress page's
        // return value up.
        CloseCallBack closeCallBack = new CloseCallBack(this, PROGRESS_PAGE);
        showParameter.setCloseCallBack(closeCallBack);
        showParameter.setShowTitle(true);
        getView().showForm(showParameter);
    }

    /**
     * Validation-mode counterpart of openCopyProgressPage: starts this form's bar at 0 and shows
     * the same source-to-target message in the "msg" field.
     */
    private void updateProcess() {
        Pair<String, String> srcAndTarName = this.getSrcAndTarName();
        if (srcAndTarName == null) {
            return ;
        }
        StringBuilder string=new StringBuilder();
        string.append(ResManager.loadResFormat("正在执行%1到%2的数据复制", "VersionCopyExecutePlugin_4", "epm-eb-formplugin", srcAndTarName.getLeft(), srcAndTarName.getRight()));

        ProgressBar progressBar = this.getControl(PROGRESS);
        progressBar.start();
        progressBar.setPercent(0, ResManager.loadKDString("执行中", "VersionCopyExecutePlugin_6", "epm-eb-formplugin"));
        this.getModel().setValue("msg", string.toString());
    }

    private Pair<String, String> getSrcAndTarName() {
        // Uses the first difference row only, so at least one row must exist; its dimension number
        // selects the first SRC and first TAR condition for that dimension.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("diffentity");
        DynamicObject dynamicObject = (DynamicObject) entryEntity.get(0);
        DynamicObject dynamicObject1 = dynamicObject.getDynamicObject("diff_dim");
        List<VersionCopyConditionDto> versionCopyConditionDtos = getVersionCopyConditionDtos();
        Optional<VersionCopyConditionDto> tar = versionCopyConditionDtos.stream().filter(
                x->(x.getDimNumber().equals(dynamicObject1.getString("number")))
                        && x.getType().equals(CopyConditionTypeEnum.TAR.getCode())).findFirst();
        Optional<VersionCopyConditionDto> src = versionCopyConditionDtos.stream().filter(
                x->(x.getDimNumber().equals(dynamicObject1.getString("number")))
                        && x.getType().equals(CopyConditionTypeEnum.SRC.getCode())).findFirst();
        // Returns the names of the first member condition on each side, or null when either side
        // is missing, which stops both progress views from opening.
        if (tar.isPresent() && src.isPresent()) {
            MemberCondition srcCondition = src.get().getConditions().get(0);
            MemberCondition tarCondition = tar.get().getConditions().get(0);
            return Pair.of(srcCondition.getName(), tarCondition.getName());
        }
        return null;
    }

    public void execute(VersionCopySchemeExecuteEntity versionCopyEntity, boolean hasData) throws InterruptedException, ExecutionException {
        // Runs on the worker thread; the steps are: create the record, optionally clear target
        // data, compute dimension members, copy each dataset in turn, then mark success.
        log.info("版本复制开始");
        long start = System.currentTimeMillis();
        MetricsTimer stats = new MetricsTimer();
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getModelId());
        // An empty dataset list returns before any record is created, so no copy record is written
        // for it.
        if(CollectionUtils.isEmpty(versionCopyEntity.getDateSetList())){
            log.info("dataset is empty");
            return ;
        }
        // Each dataset gets an equal share of the bar; with 4 datasets each share is 25.0.
        Double percentOfDataset = 100.0/versionCopyEntity.getDateSetList().size();

        Double percent=0.0;

        // Id 0 makes saveExecuteLog create a new EXECUTING record at "0%"; its id is cached so
        // handleFailed can mark it failed.
        Long recordId = saveExecuteLog("0%", CopyDataEnum.EXECUTING.getIndex(), 0L, versionCopyEntity, true);
        if (recordId == -1) {
            return;
        }
        this.getPageCache().put(RECORD_ID,recordId.toString());

        // hasData is true only when the user confirmed overwriting existing target data.
        if(hasData){
            try{
                long startTime = System.currentTimeMillis();
                // cleanOlapData returns false on every path, so this early return is not reached.
                boolean isCancel = cleanOlapData(versionCopyEntity, modelCache);
                log.info("cleanOlapData time: " +( System.currentTimeMillis()-startTime));
                if(isCancel){
                    return;
                }

            }catch (Exception e){
                log.error("---cleanOlapDatafail--",e);
                // A clearing failure marks the record failed and stops before any copy, so the
                // target keeps whatever was not deleted.
                saveExecuteLog(ResManager.loadResFormat("数据清除失败：%1。", "VersionCopyExecutePlugin_7", "epm-eb-formplugin", e.getMessage()), CopyDataEnum.FAILED.getIndex(), Long.parseLong(getPageCache().get("recordId")), versionCopyEntity, true);
                return;
            }
        }

        // Members per dataset and condition type are computed once and reused by every dataset
        // iteration.
        Map<Long, Map<CopyConditionTypeEnum, Map<String, Set<Member>>>>  datasetDimAndMem=getDatasetDimAndMem(modelCache,versionCopyEntity);

        int i=0;
        log.info("共"+versionCopyEntity.getDateSetList().size()+"个数据集--");
        // 是否开启聚合度量过滤，默认开启
        Boolean openfilteragg = (Boolean) CommonUtils.getMetaDataFieldDefaultValue("eb_executeversioncopy", "openfilteragg", () -> {
            return true;
        });
        log.info("openfilteragg:{}", openfilteragg);
        Set<String> metricNumbersHasAgg = openfilteragg ? MetricUtils.getMetricNumberHasAgg(this.getModelId()) : new HashSet(16);
        OlapConnection connection = null;
        try {
            for (int j = 0; j < versionCopyEntity.getDateSetList().size(); j++) {
                // i and j advance together; i is also the 1-based dataset number in the log.
                Long datasetId = versionCopyEntity.getDateSetList().get(i).getId();
                i++;
                log.info("开始复制第" + i + "个数据集----datasetid" + datasetId);
                // 更新心跳
                if (saveExecuteLog(ConvertUtils.formatDouble(percent.doubleValue(), 2) + "%", CopyDataEnum.EXECUTING.getIndex(), recordId, versionCopyEntity, true) == -1L) {
                    return;
                }

                Dataset dataset = Dataset.of(DatasetServiceHelper.loadDatasets(datasetId));
                Long busModelId = versionCopyEntity.getBusinessModelId();
                Long tarBusModelId = DatasetServiceHelper.getBusModelIdByDataset(datasetId);
                //业务模型不相等，跳过
                if (!busModelId.equals(tarBusModelId)) {
                    // A dataset from another business model adds its share of progress without
                    // copying anything.
                    percent = percent + percentOfDataset;
                    this.getPageCache().put(CACHEKEY_PROGRESS, String.valueOf(percent));
                } else {
                    Map<String, Set<Member>> memberMap = new HashMap(16);
                    Map<CopyConditionTypeEnum, Map<String, Set<Member>>> allMap = datasetDimAndMem.get(datasetId);
                    //校验数据集配置的科目维或差异维是否为空
                    if (VersionCopyApiUtils.checkDataSetAccountIsNull(allMap)) {
                        log.info("account or diffDimMember null " + datasetId);
                        percent = percent + percentOfDataset;
                        this.getPageCache().put(CACHEKEY_PROGRESS, String.valueOf(percent));
                    } else {

                        if (allMap != null) {
                            memberMap = allMap.get(CopyConditionTypeEnum.NORMAL);
                        }

                        // These two continue paths skip the dataset without adding its share; the
                        // final 100 set after the loop makes up the difference.
                        if (memberMap == null) {
                            continue;
                        }
                        if (memberMap.values().stream().anyMatch(CollectionUtils::isEmpty)) {
                            continue;
                        }

                        // Groups the selected metrics; the key "noAgg" holds metrics without
                        // aggregation, and every other key is treated as an aggregated group.
                        Map<String, Set<Member>> metricMap = VersionCopyService.buildMetricMap(modelCache, metricNumbersHasAgg, memberMap);
                        // Only one OLAP connection is open at a time: the previous dataset's
                        // connection is closed before the next opens, and the finally block closes
                        // the last one.
                        if (connection != null) {
                            connection.close();
                        }
                        connection = ShrekOlapServiceHelper.getConnection(modelCache.getModelobj(), dataset);

                        // With no metric groups, one doExecute covers the whole dataset with a
                        // null metric list and the full dataset share.
                        if (metricMap.isEmpty()) {
                            percent = doExecute(versionCopyEntity, modelCache, percentOfDataset, percent, dataset, busModelId, memberMap, null, allMap, connection);
                        } else {
                            // Each metric group gets an equal part of the dataset share; 25.0
                            // split over 2 groups gives 12.5 each.
                            double metricpercent = percentOfDataset / metricMap.size();
                            for (Map.Entry<String, Set<Member>> map : metricMap.entrySet()) {
                                if ("noAgg".equals(map.getKey())) {
                                    log.info("noAgg 非聚合度量");
                                    Set<Member> noAggMetrics = map.getValue();
                                    Set<Member> noLeafStorageMetrics = noAggMetrics.stream().filter(x -> x.isNoLeafStorage()).collect(Collectors.toSet());
                                    Set<Member> leafOnlyMetrics = noAggMetrics.stream().filter(x -> !x.isNoLeafStorage()).collect(Collectors.toSet());

                                    // Metrics stored at non-leaf level are copied for all selected
                                    // members, including non-leaf ones.
                                    if (CollectionUtils.isNotEmpty(noLeafStorageMetrics)) {
                                        log.info("非聚合度量开启了非明细存储，复制所有成员数据");
                                        percent = doExecute(versionCopyEntity, modelCache, metricpercent, percent, dataset, busModelId, memberMap, noLeafStorageMetrics, allMap, connection);
                                    }

                                    if (CollectionUtils.isNotEmpty(leafOnlyMetrics)) {
                                        // Metrics that store only leaf data cannot be written to a
                                        // non-leaf target difference member, so their share is
                                        // added and the group is skipped.
                                        if (VersionCopyService.hasNonLeafTarMember(allMap)) {
                                            log.info("目标差异维度成员为非明细，跳过未开启非明细存储的非聚合度量复制");
                                            percent = percent + metricpercent;
                                            continue;
                                        }
                                        log.info("非聚合度量未开启非明细存储，只复制明细成员数据");
                                        // Only leaf members are copied for these metrics; a null
                                        // map means no leaf members remain and only the share is
                                        // added.
                                        Map<String, Set<Member>> tempMap = VersionCopyService.filterLeafMembers(memberMap);

                                        if (tempMap == null) {
                                            percent = percent + metricpercent;
                                            continue;
                                        }
                                        percent = doExecute(versionCopyEntity, modelCache, metricpercent, percent, dataset, busModelId, tempMap, leafOnlyMetrics, allMap, connection);
                                    }
                                } else {
                                    // Aggregated metrics are also skipped for a non-leaf target
                                    // difference member, because their non-leaf values come from
                                    // leaves.
                                    if (VersionCopyService.hasNonLeafTarMember(allMap)) {
                                        log.info("目标差异维度成员为非明细，跳过聚合度量复制");
                                        percent = percent + metricpercent;
                                        continue;
                                    }
                                    log.info("hasAgg 聚合度量，只复制明细成员数据");
                                    Set<Member> aggMetrics = map.getValue();
                                    // Aggregated metrics are copied only for leaf members.
                                    Map<String, Set<Member>> tempMap = VersionCopyService.filterLeafMembers(memberMap);
                                    if (tempMap == null) {
                                        percent = percent + metricpercent;
                                        continue;
                                    }
                                    percent = doExecute(versionCopyEntity, modelCache, metricpercent, percent, dataset, busModelId, tempMap, aggMetrics, allMap, connection);
                                }
                            }
                        }
                        // doExecute returns null after a cancel; the CANCEL status is already
                        // saved, so execute stops without writing success.
                        if (percent == null) {
                            return;
                        }
                    }
                }
            }
        } finally {
            if (connection != null) {
                connection.close();
            }
        }
        //100%  更新心跳
        percent = 100.0;
        this.getPageCache().put(CACHEKEY_PROGRESS, String.valueOf(percent));
        // Success is recorded only after every dataset has been processed, and only then is the
        // scheme's bill status set to 1.
        saveExecuteLog(ResManager.loadKDString("版本复制成功。", "VersionCopyExecutePlugin_8", "epm-eb-formplugin"), CopyDataEnum.SUCCESS.getIndex(), recordId, versionCopyEntity, true);
        updateSchemeBillStatus();
        log.info("版本复制成功 耗时：{}", System.currentTimeMillis() - start);
        // Metrics reporting failures are swallowed so they cannot reach handleFailed and turn a
        // finished copy into a failure.
        try {
            EBMetricsService.getInstance().bizMetrics(ApplicationTypeEnum.BGM.getAppnum(), BizMetricsTypeEnum.VERSION_COPY,new BizMetricsLabel(String.valueOf(getModelId()), null), stats.cost());
        } catch (Exception ignore) {
            //忽略异常
        }
    }

    @Nullable
    private Double doExecute(VersionCopySchemeExecuteEntity versionCopyEntity, IModelCacheHelper modelCache, Double percentOfDataset, Double percent, Dataset dataset, Long busModelId, Map<String, Set<Member>> memberMap, Set<Member> metricList, Map<CopyConditionTypeEnum, Map<String, Set<Member>>> allMap, @NotNull OlapConnection connection) {
        // Copies one dataset, or one metric group of it, in pages and returns the updated percent,
        // or null when the user cancelled; the incoming share is spread over the pages.
        String cubeNumber = AlgoCalcUtils.getCubeNumber(dataset.getId());
        Map<String, Set<String>> filterMap = Maps.newHashMapWithExpectedSize(memberMap.size() + 2);

        // Fills filterMap from the members, the metric list and the SRC and TAR conditions in
        // allMap; getPageDimInfo then picks the dimension to page on and the distinct counts for
        // its members.
        VersionCopyService.buildFilterMap(memberMap, metricList, allMap, filterMap);

        Pair<String, List<Pair<String, Long>>> pageDimInfo = VersionCopyUtils.getPageDimInfo(filterMap, cubeNumber, modelCache);

        String pageDim = pageDimInfo.getLeft();
        Long dataCnt = VersionCopyUtils.getConfigDataCnt();
        List<Pair<String, Long>> distinctCountList = pageDimInfo.getRight();
        // No distinct members means no data in range: the whole share is added and nothing is
        // copied.
        if (distinctCountList.isEmpty()) {
            percent = percent + percentOfDataset;
            this.getPageCache().put(CACHEKEY_PROGRESS, String.valueOf(percent));
            return percent;
        }
        // The distinct members are split into pages using the configured count from
        // getConfigDataCnt; with a 12.5 share and 5 pages each page adds 2.5.
        List<List<String>> pageList = VersionCopyUtils.getDistinctPageList(distinctCountList, dataCnt);
        Double subPercent = percentOfDataset / pageList.size();

        for (List<String> subList : pageList) {
            copyData(versionCopyEntity, modelCache, dataset, pageDim, subList, memberMap, metricList, allMap, connection);
            percent = percent + subPercent;
            this.getPageCache().put(CACHEKEY_PROGRESS, String.valueOf(percent));

            // A heartbeat after every page keeps lasttime fresh during long datasets and lets a
            // cancel take effect between pages.
            Long cancelFlag = saveExecuteLog(ConvertUtils.formatDouble(percent.doubleValue(), 2) + "%", CopyDataEnum.EXECUTING.getIndex(), Long.parseLong(getPageCache().get("recordId")), versionCopyEntity, true);
            if (cancelFlag == -1) {
                log.info("用户取消复制");
                return null;
            }
        }
        return percent;
    }

    private void copyData(VersionCopySchemeExecuteEntity versionCopyEntity, IModelCacheHelper modelCache, Dataset dataset, String pageDim, List<String> pageMembers, Map<String, Set<Member>> memberMap, Set<Member> metricList, Map<CopyConditionTypeEnum, Map<String, Set<Member>>> allMap, @NotNull OlapConnection connection) {

        // The service builds the computing command for one page, restricted to the page members on
        // the paging dimension; openLog is passed through.
        ComputingCommandInfo computing = VersionCopyService.copyData(versionCopyEntity, pageDim, pageMembers, memberMap, metricList, allMap, connection, openLog);

        // The trace info and the save-data context must be set before the audit service handles
        // the command, so the write is tagged as a version copy under this scheme number.
        OlapTraceServiceHelper.setTraceOpInfo((String) this.getModel().getValue("schemenum"));
        OlapContext.setSaveDataContext(new SaveDataContext(OlapDataAuditEventEnum.VersionCopy));
        OlapDataAuditService.getInstance().enhanceCommandWithAudit(modelCache.getModelobj().getNumber(), ShrekOlapUtils.getCubeNumber(dataset), computing);
    }

    private void updateSchemeBillStatus() {
        // Writes only the id from "pkid", billstatus 1, the modifier and the modify time through
        // an update rather than loading the full scheme row.
        DynamicObject dynamicObject=BusinessDataServiceHelper.newDynamicObject("eb_versioncopyscheme");
        dynamicObject.set("id", this.getView().getFormShowParameter().getCustomParam("pkid"));
        dynamicObject.set("billstatus",1);
        dynamicObject.set("modifier", UserUtils.getUserId());
        dynamicObject.set("modifytime",new Date());
        SaveServiceHelper.update(dynamicObject);
    }


    protected boolean cleanOlapData(VersionCopySchemeExecuteEntity versionCopyEntity, IModelCacheHelper modelCache) {
        // Deletes the target-side data that the copy will overwrite, for datasets of the scheme's
        // business model whose dimension members are set; a dataset without TAR conditions deletes
        // nothing.
        Map<Long, Map<CopyConditionTypeEnum, Map<String, Set<Member>>>> datasetDimAndMem = getDatasetDimAndMem(modelCache, versionCopyEntity);
        List<Dataset> datasets = versionCopyEntity.getDateSetList();
        for (Dataset dataset : datasets) {
            Long busModelId = versionCopyEntity.getBusinessModelId();
            Long tarBusModelId = DatasetServiceHelper.getBusModelIdByDataset(dataset.getId());
            //业务模型不相等，跳过
            if (!busModelId.equals(tarBusModelId)) {
                continue;
            }
            Map<CopyConditionTypeEnum, Map<String, Set<Member>>> allMap = datasetDimAndMem.get(dataset.getId());
            //校验数据集配置的科目维或差异维是否为空
            if (VersionCopyApiUtils.checkDataSetAccountIsNull(allMap) || allMap == null || allMap.size() == 0) {
                continue;
            }
            Map<String, Set<Member>> memberMap = allMap.get(CopyConditionTypeEnum.NORMAL);
            String cubeNumber = AlgoCalcUtils.getCubeNumber(dataset.getId());
            Map<String, Set<String>> filterMap = Maps.newHashMapWithExpectedSize(memberMap.size() + 2);
            // Starts from the NORMAL member numbers of each dimension.
            memberMap.forEach((k, v) -> {
                filterMap.put(k, v.stream().map(BaseCache::getNumber).collect(Collectors.toSet()));
            });
            // 按目标差异维度成员分页清除数据
            Map<String, Set<Member>> tarCondition = allMap.get(CopyConditionTypeEnum.TAR);
            if (tarCondition != null && !tarCondition.isEmpty()) {
                for (Map.Entry<String, Set<Member>> entry : tarCondition.entrySet()) {
                    Set<Member> value = entry.getValue();
                    if (CollectionUtils.isNotEmpty(value)) {
                        // A TAR entry replaces the NORMAL set for the same dimension key, so the
                        // delete hits the target difference members, not the source ones.
                        filterMap.put(entry.getKey(), value.stream().map(BaseCache::getNumber).collect(Collectors.toSet()));
                    }

                }

                // Paging works as in doExecute: a dimension is chosen and its distinct members are
                // split by the configured count.
                Pair<String, List<Pair<String, Long>>> pageDimInfo = VersionCopyUtils.getPageDimInfo(filterMap, cubeNumber, modelCache);
                String pageDim = pageDimInfo.getLeft();
                 Long dataCnt = VersionCopyUtils.getConfigDataCnt();
                List<Pair<String, Long>> distinctCountList = pageDimInfo.getRight();
                if (distinctCountList.isEmpty()) {
                    continue;
                }
                List<List<String>> pageList = VersionCopyUtils.getDistinctPageList(distinctCountList, dataCnt);

                for (List<String> subList : pageList) {
                    // Each page's delete range is the full filter except the paging dimension,
                    // which is narrowed to that page's members.
                    Map<String, Set<String>> deleteRange= Maps.newHashMapWithExpectedSize(filterMap.size());

                    String finalExeDim = pageDim;

                    filterMap.forEach((k,v)->
                    {
                        if (finalExeDim.equals(k)) {
                            deleteRange.put(k,new HashSet<>(subList));
                        }else {
                            deleteRange.put(k, v);
                        }
                    });
                    // Trace and save context are set before every delete so each delete is audited
                    // as a version copy.
                    OlapTraceServiceHelper.setTraceOpInfo((String) this.getModel().getValue("schemenum"));
                    OlapContext.setSaveDataContext(new SaveDataContext(OlapDataAuditEventEnum.VersionCopy));
                    BgmdShrekDao.getInstance().delete(modelCache.getModelobj(), cubeNumber, deleteRange);
                    if (openLog) {
                        log.info( "versioncopy-clear-data:" + JSON.toJSONString(deleteRange));
                    }
                }
            }
        }
        return false;
    }

    private String  checkOlapData(VersionCopySchemeExecuteEntity versionCopyEntity) {
        // Returns FLAG_MSG as soon as any dataset has a cell under the same target filter that
        // cleanOlapData deletes, otherwise an empty string; datasets with an empty member set on
        // any dimension are skipped.
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getModelId());
        Map<Long, Map<CopyConditionTypeEnum, Map<String, Set<Member>>>> datasetDimAndMem = getDatasetDimAndMem(modelCache, versionCopyEntity);
        List<Dataset> datasets = versionCopyEntity.getDateSetList();
        for (Dataset dataset : datasets) {
            Long busModelId = versionCopyEntity.getBusinessModelId();
            Map<CopyConditionTypeEnum, Map<String, Set<Member>>> allMap = datasetDimAndMem.get(dataset.getId());
            //校验数据集配置的科目维或差异维是否为空
            if (VersionCopyApiUtils.checkDataSetAccountIsNull(allMap) || allMap == null || allMap.isEmpty()) {
                continue;
            }
            Map<String, Set<Member>> memberMap = allMap.get(CopyConditionTypeEnum.NORMAL);
            if (memberMap == null || memberMap.values().stream().anyMatch(CollectionUtils::isEmpty)) {
                continue;
            }
            String cubeNumber = AlgoCalcUtils.getCubeNumber(dataset.getId());
            Map<String, Set<String>> filterMap = Maps.newHashMapWithExpectedSize(memberMap.size() + 2);
            memberMap.forEach((k, v) -> {
                filterMap.put(k, v.stream().map(BaseCache::getNumber).collect(Collectors.toSet()));
            });
            // 目标差异维度成员加入过滤条件
            Map<String, Set<Member>> tarCondition = allMap.get(CopyConditionTypeEnum.TAR);
            if (tarCondition != null && !tarCondition.isEmpty()) {
                for (Map.Entry<String, Set<Member>> entry : tarCondition.entrySet()) {
                    Set<Member> value = entry.getValue();
                    if (CollectionUtils.isNotEmpty(value)) {
                        filterMap.put(entry.getKey(),
                                value.stream().map(BaseCache::getNumber).collect(Collectors.toSet()));
                    }
                }
                OlapReadOption olapReadOption = new OlapReadOption();
                // Existence is all that matters, so only one row is read; try-with-resources
                // closes the reader on both return paths.
                olapReadOption.setTop(1);
                try (BgmdOlapReader olapReader = BgmdShrekDao.getInstance().read(modelCache.getModelobj(),
                        cubeNumber,
                        filterMap,
                        new ArrayList<>(filterMap.keySet()),
                        olapReadOption)) {
                    if (olapReader.hasNext()) {
                        return FLAG_MSG;
                    }
                }
            }
        }
        return "";
    }

    private Map<Long, Map<CopyConditionTypeEnum, Map<String, Set<Member>>>> getDatasetDimAndMem(IModelCacheHelper modelCache,
                                                                                                VersionCopySchemeExecuteEntity versionCopyEntity) {
        // In validation mode the entity members from the "memberMap" parameter, with their
        // descendants, limit the members; an empty set is passed when none were given, and normal
        // mode passes null.
        if (isFromValidation()) {
            List<Member> entityNumber = getEntityNumber();
            return VersionCopyApiUtils.getDatasetDimAndMem(modelCache, versionCopyEntity, isFromValidation(),
                    CollectionUtils.isEmpty(entityNumber) ? new HashSet<>(16) : Sets.newHashSet(entityNumber));
        }
        return VersionCopyApiUtils.getDatasetDimAndMem(modelCache, versionCopyEntity, isFromValidation(), null);
    }

    private boolean checkVersionCopyRunning(VersionCopySchemeExecuteEntity versionCopyEntity) {

        DynamicObjectCollection ds=QueryServiceHelper.query("query_top1","eb_versioncopyrecord", "id,lasttime,status"
                , new QFilter[]{new QFilter("model", "=",this.getModelId())}, "executetime desc", 1);
        if(ds!=null&&ds.size()>0){
            DynamicObject d = ds.get(0);
            if(CopyDataEnum.EXECUTING.getIndex().equals(d.getString("status"))){
                Date now=TimeServiceHelper.now();
                // An EXECUTING record without lasttime is marked failed and a new run is allowed.
                if(d.getDate("lasttime")==null){
                    Long id = d.getLong("id");
                    saveExecuteLog(ResManager.loadKDString("版本复制执行失败，最后执行时间为空。", "VersionCopyExecutePlugin_19", "epm-eb-formplugin"), CopyDataEnum.FAILED.getIndex(), id, versionCopyEntity, true);
                    return false;
                }
                Date begin=d.getDate("lasttime");
                // With lasttime 900 seconds ago the run counts as alive; at 1500 seconds it is
                // past HEART_RATE, is marked failed for timeout, and a new run may start.
                long second = (now.getTime()-begin.getTime())/1000;
                    if(second<HEART_RATE){
                        return true;
                    }
                    Long id = d.getLong("id");
                    //更新最后状态
                    saveExecuteLog(ResManager.loadKDString("版本复制执行失败，执行超时。", "VersionCopyExecutePlugin_20", "epm-eb-formplugin"), CopyDataEnum.FAILED.getIndex(), id, versionCopyEntity, true);
            }
        }
        return false;

    }

    /**
     * 保存版本复制记录
     *
     */
    private Long saveExecuteLog(String msg,String status,long id,VersionCopySchemeExecuteEntity versionCopyEntity,boolean isUpdateLastTime){
        // FAILED status caches the message and forces progress to 100 before saving, so the form
        // finishes even if the save below throws.
        if (CopyDataEnum.FAILED.getIndex().equals(status)) {
            getPageCache().put(FAIL_MSG, msg);
            getPageCache().put(CACHEKEY_PROGRESS, String.valueOf(100.0F));
        }
        DynamicObject record=null;
        // For an existing record, a user-set iscancel flag overrides the requested status with
        // CANCEL and its message, and the form is ended the same way.
        if(id!=0L){
            record=BusinessDataServiceHelper.loadSingle(id,"eb_versioncopyrecord");
            boolean isCancel = record.getBoolean("iscancel");
            if (isCancel) {
                status = CopyDataEnum.CANCEL.getIndex();
                msg = ResManager.loadKDString("用户取消执行", "VersionCopyExecutePlugin_12", "epm-eb-formplugin");
                getPageCache().put(FAIL_MSG, msg);
                getPageCache().put(CACHEKEY_PROGRESS, String.valueOf(100.0F));
            }
        }else{
            // Id 0 builds a new record from the entity and the validation-mode entity members,
            // copying scheme number, name, business model and type when the scheme loads.
            record=BusinessDataServiceHelper.newDynamicObject("eb_versioncopyrecord");
            VersionCopyService.buildExecuteLog(versionCopyEntity,record,getMemberList());
            DynamicObject dynamicObject = getSchemeDynamicObject();
            if (dynamicObject != null) {
                record.set("schemenum", dynamicObject.getString("schemenum"));
                record.set("schemename", dynamicObject.getString("schemename"));
                record.set("businessmodel", dynamicObject.getDynamicObject("businessmodel").getLong("id"));
                record.set("schemetype", dynamicObject.getString("schemetype"));
            }
        }
        record.set("status",status);
        record.set("msg",msg);
        // Refreshing lasttime is the heartbeat that checkVersionCopyRunning compares with
        // HEART_RATE.
        if(isUpdateLastTime){
                record.set("lasttime", TimeServiceHelper.now());
        }
        try {
            // The saved id is cached under "recordId", which later heartbeats in doExecute read.
            DynamicObject[] data = (DynamicObject[])SaveServiceHelper.save(new DynamicObject[]{record});
            if(data!=null && data.length>0){
                id=data[0].getLong("id");
                this.getPageCache().put("recordId", String.valueOf(id));
            }
        } catch (Exception e) {
            log.error("更新心跳时间失败",e);
            throw e;
        }
        // -1 tells callers the user cancelled; otherwise the saved or given id is returned.
        if (CopyDataEnum.CANCEL.getIndex().equals(status)) {
            return -1L;
        }
        return id;
    }

    private VersionCopySchemeExecuteEntity createViewsionCopyObj() {

        // Builds the run input from the cached scheme row; returns null when the scheme cannot be
        // loaded, which beginExecute and start treat as no run.
        DynamicObject dynamicObject = getSchemeDynamicObject();
        VersionCopySchemeExecuteEntity versionCopyEntity = null;
        if (dynamicObject != null) {
            Long businessModel = dynamicObject.getDynamicObject("businessmodel").getLong("id");
            List<VersionCopyConditionDto> versionCopyConditionDtos = getVersionCopyConditionDtos();
            DynamicObject orgViewDyn = (DynamicObject) dynamicObject.get("orgview");
            Long viewId = 0L;
            if (orgViewDyn != null) {
                viewId = orgViewDyn.getLong("id");
            }
            // Without an org view on the scheme, the business model's Entity-dimension view is
            // used, or 0 when the model has none.
            if (viewId.longValue() == 0L) {
                IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(getModelId());
                Map<String, Long> viewsByBusModel = orCreate.getViewsByBusModel(dynamicObject.getDynamicObject("businessmodel").getLong("id"));
                if (viewsByBusModel != null) {
                    viewId = viewsByBusModel.getOrDefault(SysDimensionEnum.Entity.getNumber(), 0L);
                }
            }
            versionCopyEntity = new VersionCopySchemeExecuteEntity(businessModel, viewId, versionCopyConditionDtos);
            long modelId = dynamicObject.getLong("model.id");
            versionCopyEntity.setModelId(modelId);
            // Every dataset of the scheme's business model is loaded, so the datasets to copy
            // depend on the business model, not on the form rows.
            List<Long> dataSetIdByBusModelIds = DatasetServiceHelper.getDataSetIdByBusModelIds(Collections.singleton(dynamicObject.getDynamicObject("businessmodel").getLong("id")));
            List<Dataset> datasets = Dataset.of(DatasetServiceHelper.loadDatasets(dataSetIdByBusModelIds.toArray(new Long[0])));
            versionCopyEntity.setDateSetList(datasets);
        }
        return versionCopyEntity;
    }

    private void setViewEnable(String[] textFields){
        // Disables each listed field.
        if(textFields.length>0){
            for (String textField : textFields) {
                this.getView().setEnable(false, new String[]{textField});
            }
        }
    }

    private void setDefauleValue(){
        DynamicObject dynamicObject = getSchemeDynamicObject();
        // Shows the scheme number and name and fills the condition grids; validation mode then
        // starts the copy with no user action.
        if (dynamicObject != null) {
            this.getModel().setValue(SCHEME_NAME, dynamicObject.getString(SCHEME_NAME));
            this.getModel().setValue(SCHEME_NUM, dynamicObject.getString(SCHEME_NUM));
            fillEntryByScheme(dynamicObject);
            if(isFromValidation()){
                start();
            }
        }
    }

    private void fillEntryByScheme(DynamicObject dynamicObject){
        // Rebuilds both grids from the scheme's dimmemberjson and caches the parsed conditions for
        // later reads; any exception goes to dealException instead of failing form load.
        try {
            EntryGrid entryGrid = this.getControl(ENTRYENTITY);
            if(entryGrid  == null){
                return;
            }
            IDataModel dataModel = this.getModel();
            dataModel.deleteEntryData(ENTRYENTITY);
            dataModel.deleteEntryData("diffentity");
            IModelCacheHelper modelCacheHelper = this.getIModelCacheHelper();
            int index = 0;
            String dimJson = dynamicObject.getString("dimmemberjson");
            List<VersionCopyConditionDto> versionCopyConditionDtos = VersionCopyUtils.buildVersionCopyConditionDtos(dynamicObject, modelCacheHelper, dimJson);
            if (CollectionUtils.isNotEmpty(versionCopyConditionDtos)) {
                cacheVersionCopyConditions(versionCopyConditionDtos);
                // Conditions that are neither SRC nor TAR become rows of the normal grid.
                List<VersionCopyConditionDto> copyConditionDtos = versionCopyConditionDtos.stream().filter(
                        x -> (!CopyConditionTypeEnum.TAR.getCode().equals(x.getType())) && (!CopyConditionTypeEnum.SRC.getCode().equals(x.getType()))).collect(Collectors.toList());
                if (CollectionUtils.isNotEmpty(copyConditionDtos)) {
                    dataModel.batchCreateNewEntryRow(ENTRYENTITY, copyConditionDtos.size());
                    VersionCopyUtils.buildNormalConditon(modelCacheHelper, index, copyConditionDtos, this.getModel());
                }
                //拼装差异区参数信息
                List<VersionCopyConditionDto> viritionCondition = versionCopyConditionDtos.stream().filter(
                                x -> !CopyConditionTypeEnum.NORMAL.getCode().equals(x.getType()))
                        .collect(Collectors.toList());
                if (CollectionUtils.isNotEmpty(viritionCondition)) {
                    // Difference conditions come as a SRC and TAR pair per dimension, so the grid
                    // gets half as many rows; 6 such conditions make 3 rows.
                    dataModel.batchCreateNewEntryRow("diffentity", viritionCondition.size() / 2);
                    fillCondition(viritionCondition, modelCacheHelper);
                }
            }
            cacheVersionCopyConditions(versionCopyConditionDtos);
        }catch (Exception ex){
            CommonServiceHelper.dealException(this,"VersionCopySchemePlugin#fillEntryByScheme",ex);
        }
    }


    private void fillCondition(List<VersionCopyConditionDto> viritionCondition, IModelCacheHelper modelCacheHelper) {
        // Shares one grid row between both conditions of a dimension: the first condition of a
        // dimension takes the next index and sets diff_dim, and the second reuses that row.
        int index =0;
        Map<String,Integer> dimIndexMap=new HashMap<>(16);
        for (VersionCopyConditionDto versionCopyConditionDto : viritionCondition) {
            Dimension dimension = modelCacheHelper.getDimension(versionCopyConditionDto.getDimNumber());
            if(dimension==null){
                continue;
            }
            // For [A-src, A-tar, B-src, B-tar], A-src takes row 0 and index becomes 1, A-tar finds
            // 0 and writes row 0 then index is 1 again, B-src takes row 1, and B-tar writes row 1.
            Integer integer = dimIndexMap.get(dimension.getNumber());
            if(integer==null){
                dimIndexMap.put(dimension.getNumber(),index);
                this.getModel().setValue("diff_dim", dimension.getId(), index);
            }else{
                index=integer;
            }
            List<MemberCondition> conditions = versionCopyConditionDto.getConditions();
            List<String> names=new ArrayList<>(16);
            Long viewId = versionCopyConditionDto.getViewId();
            VersionCopyUtils.buildConditionName(modelCacheHelper, dimension, conditions, names, viewId);
            // TAR conditions fill the tar_ view and member fields and all others the src_ ones;
            // member names are joined with ";".
            this.getModel().setValue(CopyConditionTypeEnum.TAR.getCode().equals(versionCopyConditionDto.getType()) ? "tar_dimview" : "src_dimview", viewId,index);
            if (CollectionUtils.isNotEmpty(names)) {
                this.getModel().setValue(CopyConditionTypeEnum.TAR.getCode().equals(versionCopyConditionDto.getType()) ? "tar_member" : "src_member", String.join(";", names),index);
            }
            index++;
        }
    }

    private void cacheVersionCopyConditions(List<VersionCopyConditionDto> versionCopyConditionDtos){
        // Stores the conditions as JSON under "versionCopyCondition", which getSrcAndTarName and
        // createViewsionCopyObj read back.
        if(CollectionUtils.isEmpty(versionCopyConditionDtos)){
            this.getPageCache().remove("versionCopyCondition");
        }
        this.getPageCache().put("versionCopyCondition",SerializationUtils.toJsonString(versionCopyConditionDtos));
    }

    private List<VersionCopyConditionDto> getVersionCopyConditionDtos(){
        // An absent cache entry yields an empty list, so callers get no conditions rather than
        // null.
        String versionCopyCondition = getPageCache().get("versionCopyCondition");
        if(StringUtils.isNotEmpty(versionCopyCondition)){
            return SerializationUtils.fromJsonStringToList(versionCopyCondition,VersionCopyConditionDto.class);
        }
        return  new ArrayList<>(16);
    }

    private boolean isFromValidation() {
        // True only when createNewData saw a non-empty "memberMap" parameter.
        String isValidation = getPageCache().get("isValidation");
        return StringUtils.isNotEmpty(isValidation);
    }

    private DynamicObject getSchemeDynamicObject() {

        // Prefers the Base64-serialized scheme in the page cache, so the database load runs once
        // per form; both paths also cache the business model id.
        String dataStr = getPageCache().get(DYNAMIC_DATA);
        if (StringUtils.isNotEmpty(dataStr)) {
            DynamicObject dynamicObject = (DynamicObject) SerializationUtils.deSerializeFromBase64(dataStr);
            if (dynamicObject != null) {
                getPageCache().put("businessModel", dynamicObject.getDynamicObject("businessmodel").getString("id"));
                return dynamicObject;
            }
        }

        // Falls back to loading by "pkid" with SELECT_FILEDS; returns null when there is no pkid
        // or no matching row.
        Object pkid = getView().getFormShowParameter().getCustomParam("pkid");
        if (pkid != null) {
            String  pkidStr = String.valueOf(pkid);
            QFilter qFilter=new QFilter("id","=",Long.valueOf(pkidStr));
            DynamicObject[] dynamicObject = BusinessDataServiceHelper.load("eb_versioncopyscheme", SELECT_FILEDS, qFilter.toArray());
            if (dynamicObject != null && dynamicObject.length > 0) {
                getPageCache().put(DYNAMIC_DATA, SerializationUtils.serializeToBase64(dynamicObject[0]));
                DynamicObject dynamicObject1 = dynamicObject[0];
                getPageCache().put("businessModel", dynamicObject1.getDynamicObject("businessmodel").getString("id"));
                return dynamicObject1;
            }
        }
        return null;
    }


    private List<Member> getEntityNumber() {
        // Reads the Entity member list from the "memberMap" parameter and flattens each member
        // with all of its descendants; returns null when the parameter gives no entity members.
        String memberMap = (String) this.getView().getFormShowParameter().getCustomParam("memberMap");
        Object deserialized = SerializationUtils.deSerializeFromBase64(memberMap);
        if (deserialized != null) {
            Map<String, List<Member>> map = (Map) deserialized;
            List<Member> members = map.get(SysDimensionEnum.Entity.getNumber());
            if (CollectionUtils.isEmpty(members)) {
                return null;
            } else {
                List<Member> collect = new ArrayList<>(16);
                getAllEntityNumber(collect, members);
                return collect;
            }
        } else {
            return null;
        }
    }

    private void getAllEntityNumber(List<Member> collect, List<Member> members) {
        // Pre-order walk: A with children B and C, where B has child D, yields A, B, D, C.
        for (Member member : members) {
            collect.add(member);
            if (CollectionUtils.isNotEmpty(member.getChildren())) {
                getAllEntityNumber(collect, member.getChildren());
            }
        }
    }

    private LinkedHashSet<Member> getMemberList() {
        // Collects getAllMembers of each entity member in a LinkedHashSet, so order follows first
        // appearance and shared members appear once; returns null in normal mode.
        String memberMap = (String) this.getView().getFormShowParameter().getCustomParam("memberMap");
        if (StringUtils.isNotEmpty(memberMap)) {
            Object deserialized = SerializationUtils.deSerializeFromBase64(memberMap);
            Map<String, List<Member>> map = (Map) deserialized;
            List<Member> members = map.get(SysDimensionEnum.Entity.getNumber());
            if (CollectionUtils.isNotEmpty(members)) {
                LinkedHashSet<Member> collect = new LinkedHashSet<>(16);
                for (Member member : members) {
                    collect.addAll(member.getAllMembers());
                }
                return collect;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }


    private void start() {
        // Checks run in order: a running copy, dimension locks, then existing target data; only
        // after all pass does a copy begin.
        VersionCopySchemeExecuteEntity versionCopyEntity = createViewsionCopyObj();
        if(versionCopyEntity!=null){
            // A live run on the same model blocks this one with a tip; the wording differs in
            // validation mode.
            if (checkVersionCopyRunning(versionCopyEntity)) {
                if (isFromValidation()) {
                    getView().showTipNotification(ResManager.loadKDString("组织存在正在执行的版本复制任务，请稍后重试。", "VersionCopyExecutePlugin_14", "epm-eb-formplugin"));
                } else {
                    getView().showTipNotification(ResManager.loadKDString("存在正在执行的版本复制任务，请稍后重试。", "VersionCopyExecutePlugin_15", "epm-eb-formplugin"));
                }
                return;
            }
            Map<Long, Map<CopyConditionTypeEnum, Map<String, Set<Member>>>> datasetDimAndMem = getDatasetDimAndMem(getIModelCacheHelper(), versionCopyEntity);
            boolean isLock = VersionCopyService.checkDimemsionLock(versionCopyEntity, datasetDimAndMem);
            // A lock sends the message back to the parent in validation mode, and otherwise raises
            // a business exception for the user.
            if (isLock) {
                if (isFromValidation()) {
                    this.getView().returnDataToParent(ResManager.loadKDString("方案范围内数据已被锁定，不允许进行复制。", "VersionCopyExecutePlugin_26", "epm-eb-formplugin"));
                    this.getView().close();
                } else {
                    throw new KDBizException(ResManager.loadKDString("方案范围内数据已被锁定，不允许进行复制。", "VersionCopyExecutePlugin_26", "epm-eb-formplugin"));
                }
                return;
            }
            String msg = checkOlapData(versionCopyEntity);
            // Existing target data needs confirmation; the "copy_comfirm" callback then runs with
            // hasData true, while a clean target runs at once with hasData false and no delete.
            if(StringUtils.isNotEmpty(msg)){
                getView().showConfirm(ResManager.loadKDString("目标维度组合下已存在数据，继续执行将覆盖已有数据，请确认。", "VersionCopyExecutePlugin_16", "epm-eb-formplugin"),
                        MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener("copy_comfirm", this));
            }else{
                beginExecute(versionCopyEntity,false);
            }
        }


    }



}
