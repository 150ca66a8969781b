/*
 * Counts the current user's budget preparation tasks and shows them as submitted, pending and
 * total numbers on three labels. Each count label opens the task execution form eb_executetask in
 * a tab. On new data, getmodelInfo first fills the modelId, bperiod and versions fields from the
 * user's saved selection and writes the modelinfo label. getTaskSize then uses those fields to
 * filter its query, so the two must run in that order. setData splits the status counts into the
 * three counter fields, which addKeyToMap and setLableValue then write to the labels. Counts are
 * cached per user for one minute, and any failure is only logged.
 */
package kd.epm.eb.formplugin.apphome;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.business.userremember.entity.UserRememberEntity;
import kd.epm.eb.business.userremember.service.UserRememberService;
import kd.epm.eb.business.userselect.TaskExecuteUserSelect;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.UserSelectModel;
import kd.epm.eb.common.permission.FunPermissionHelper;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserSelectServiceHelperNew;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.cache.Cache;
import kd.epm.eb.common.utils.cache.ICache;
import kd.epm.eb.common.xk.XKMerge;

/**
 * 预算编制任务统计
 */
public class BgmHomeTaskPlugin extends AbstractFormPlugin {

    private  static final Log log = LogFactory.getLog(BgmHomeTaskPlugin.class);

    /**
     * These three counters are reset and rebuilt by setData on each load.
     */
    private int task_submitnum = 0;                     // 已提交
    private int task_pendingnum = 0;                    // 待编制
    private int task_allnum = 0;                        // 全部任务


    /**
     * 最新录入的体系id
     */
    private Long modelId = 0L;

    /**
     * 当前用户最新操作的期间id
     */
    private Long bperiod = 0L;

    /**
     * 当前用户最新选择的版本
     */
    private Set<Long> versions = new HashSet<>();

    /**
     * Statuses in this set count as pending; any other status returned counts as submitted.
     */
    private static Set<String> UNSUBMITSTATUS = Sets.newHashSet(BgTaskStateEnum.UNPREPARED.getNumber(), BgTaskStateEnum.UNSTARTED.getNumber(), BgTaskStateEnum.TEMPSAVE.getNumber());

    /**
     * The user id is appended to this prefix to form the cache key, so the cached counts are per
     * user, not per model, period or version.
     */
    private static final String EPM_TASK_HOME_KEY="EPM_TASK_HOME_KEY_USER_";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only the three count labels get click listeners here.
        addClickListeners(new String[]{"submitnum", "pendingnum", "allnum"});

        // Records the parent page id under appPageId in the page cache.
        String parentPage =this.getView().getParentView().getPageId();
        this.getPageCache().put("appPageId",parentPage);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        try {
            // Must run first, because it sets the fields that filter the task query.
            getmodelInfo();
            Map<String, Integer> taskSizeMap = getTaskSize();
            setData(taskSizeMap);
            Map<String, Integer> taskMap = addKeyToMap();
            setLableValue(taskMap);
        }catch (Exception e1){
            // 加载任务数量错误不报错，只打印错误日志
            log.error("get-task-amount-error",e1);
        }
    }

    private void setLableValue(Map<String, Integer> taskMap) {
        // Every key in the map must be a Label control on the form, since each one is cast and
        // written.
        for (Map.Entry<String, Integer> entry : taskMap.entrySet()) {
            ((Label) this.getControl(entry.getKey())).setText(String.valueOf(entry.getValue()));
        }
    }

    private void setData(Map<String, Integer> taskSizeMap) {
        task_allnum = 0;
        task_submitnum = 0;
        task_pendingnum = 0;
        for (Map.Entry<String, Integer> entry : taskSizeMap.entrySet()) {
            // A map holding 3 under UNSTARTED's number and 2 under a status outside the set gives
            // pending 3, submitted 2 and all 5.
            if (UNSUBMITSTATUS.contains(entry.getKey())) {
                task_pendingnum += entry.getValue();
            } else {
                task_submitnum += entry.getValue();
            }
            task_allnum = task_pendingnum + task_submitnum;
        }
    }

    private Map<String, Integer> getTaskSize() {
        Map<String, Integer> taskSizeMap = Maps.newHashMapWithExpectedSize(16);
        //是否使用缓存
        Long userId = UserUtils.getUserId();
        String taskKey=EPM_TASK_HOME_KEY+userId;
        ICache cache = Cache.get();
        String cacheData = cache.get(taskKey);
        // A cache hit is reused as is for up to a minute, without running the query.
        if (StringUtils.isNotEmpty(cacheData)) {
            taskSizeMap = JSONUtils.parse(cacheData, Map.class);
        } else {
            // 查询预编报任务信息
            StringBuilder sql = new StringBuilder();
            List<Object> sqlParams = new ArrayList<>();
            sqlParams.add(UserUtils.getUserId());
            sql.append("SELECT t.ftemplateid,l.fdatetypeid,l.fversionid,l.fyearid,t.forgid from t_eb_taskprocess t inner join t_eb_taskproces_executors e on e.fid=t.fid ");
            // With no model, an empty map is returned and nothing is cached, so all three counts
            // show 0.
            if (modelId == null || modelId == 0) {
                return taskSizeMap;
            }
            sql.append(" inner join t_eb_task k on k.fid = t.ftaskid inner join t_eb_tasklist l on l.fid = k.ftasklistid ");
            sql.append(" where e.fbasedataid = ? ");
            if (modelId != null && modelId != 0) {
                // The model id is bound twice, so both the task and its task list must belong to
                // the model.
                sql.append(" and k.fmodelid = ? and l.fmodelid = ?");
                sqlParams.add(modelId);
                sqlParams.add(modelId);
            }
            if (bperiod != null && bperiod != 0) {
                sql.append(" and l.fyearid = ? ");
                sqlParams.add(bperiod);
            }
            // One placeholder is added per version and the trailing comma is then removed; two
            // versions give " and l.fversionid in (?,?) ".
            if (versions != null && versions.size() > 0) {
                sql.append(" and l.fversionid in (");
                for (Long version : versions) {
                    sql.append("?,");
                    sqlParams.add(version);
                }
                sql.deleteCharAt(sql.length() - 1);
                sql.append(") ");
            }

            List<Map<String, Object>> queryResult = null;
            try (DataSet ds = DB.queryDataSet("queryTaskSize", BgBaseConstant.epm, sql.toString(), sqlParams.toArray(new Object[0]))) {
                if (ds != null) {
                    queryResult = CommonServiceHelper.transDataSet(ds);
                }
            }

            if (queryResult != null) {
                Set<Long> periods = new HashSet<>(queryResult.size());
                Set<Long> dataTypes = new HashSet<>(queryResult.size());
                // This local set is separate from the versions field. It collects the version ids
                // found in the task rows.
                Set<Long> versions = new HashSet<>(queryResult.size());
                Set<String> existKeys = new HashSet<>(queryResult.size());
                for (Map<String, Object> res : queryResult) {
                    periods.add(IDUtils.toLong(res.get("fyearid")));
                    dataTypes.add(IDUtils.toLong(res.get("fdatetypeid")));
                    versions.add(IDUtils.toLong(res.get("fversionid")));
                    // The key joins the year, data type, version, template and org ids as strings
                    // with no separator. For example, ids 1, 2, 3, 4 and 5 give "12345".
                    existKeys.add(
                            res.get("fyearid").toString()
                            + res.get("fdatetypeid").toString()
                            + res.get("fversionid").toString()
                            + res.get("ftemplateid").toString()
                            + res.get("forgid").toString()
                    );
                }

                SqlBuilder reportProcesssql = new SqlBuilder();
                reportProcesssql.append("select fmodel,fperiod,fdatatype,fversion,ftemplate,fentity,fstatus from t_eb_reportprocess ");
                reportProcesssql.append(" where fmodel = ? ", modelId);

                // The report process query is narrowed to the periods, data types and versions
                // found among the user's tasks.
                reportProcesssql.appendIn(" and fperiod", periods.toArray(new Long[0]));
                reportProcesssql.appendIn(" and fdatatype", dataTypes.toArray(new Long[0]));
                reportProcesssql.appendIn(" and fversion", versions.toArray(new Long[0]));


                try (DataSet ds = DB.queryDataSet("queryReportProcessList", BgBaseConstant.epm, reportProcesssql)) {
                    if (ds != null) {
                        List<Map<String, Object>> result = CommonServiceHelper.transDataSet(ds);
                        // Only report process rows whose period, data type, version, template and
                        // entity form a key built above are kept, which ties each row to a task
                        // the user executes. The kept rows are then counted per status: four rows
                        // in status A and two in B give {A:4, B:2}.
                        taskSizeMap = result.stream()
                                .filter(k -> existKeys.contains( "" + k.get("fperiod") + k.get("fdatatype") + k.get("fversion") + k.get("ftemplate") + k.get("fentity")))
                                .collect(Collectors.groupingBy(item -> item.get("fstatus").toString(), Collectors.summingInt(e -> 1)));
                    }
                }
                // The map is cached for one minute whenever the task query returned a result,
                // including a map left empty.
                cache.set(taskKey, JSONUtils.toString(taskSizeMap), 1, TimeUnit.MINUTES);
            }
        }
        return taskSizeMap;
    }

    private Map<String, Integer> addKeyToMap() {
        Map<String, Integer> taskMap = new HashMap<>(16);
        taskMap.put("submitnum", task_submitnum);
        taskMap.put("pendingnum", task_pendingnum);
        taskMap.put("allnum", task_allnum);
        return taskMap;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        // Three more keys besides the listened ones also open the task form.
        switch (control.getKey()) {
            case "submitnum":
            case "comingovernum":
            case "donenum":
            case "pendingnum":
            case "overnum":
            case "allnum":
                showForm(control.getKey());
                break;
            default:
                break;
        }
    }

    /**
     * @apiNote 点击事件打开新页面
     * @param key 按钮类型
     */
    private void showForm(String key) {

        FormShowParameter param = new FormShowParameter();
        // 重新设置pageId
        param.setPageId(org.apache.commons.lang3.StringUtils.join(new String[]{param.getFormId(), "_", this.getView().getPageId()}));

        // 设置自定义参数以及点击类型
        param.setCustomParam("formid", "eb_executetask");
        param.setCustomParam("showtype", "10");
        // Passes the clicked key to the opened form.
        param.setCustomParam("isFormBegin", key);

        // 设置要打开的表单
        param.setFormId("eb_executetask");

        // 获取父view，设置为新表单显示的父级view
        IFormView parentView = this.getView().getParentView();
        if (parentView != null) {
            param.setParentPageId(parentView.getPageId());
        }

        // 获取子级view， 如果不为空则激活界面
        IFormView childFormView = this.getView().getView(param.getPageId());
        // An open tab is activated and refreshed through a form action instead of being opened a
        // second time.
        if (childFormView != null) {
            childFormView.activate();
            this.getView().sendFormAction(childFormView);

            // 显示表单,拉新的表单
        } else {
            // Otherwise the parameter is set up as a main-page new tab under this form's app id
            // before it is shown.
            XKMerge.setMainNewTabPage(this.getView(), param, this.getView().getFormShowParameter().getAppId());
            this.getView().showForm(param);
        }


    }


    //模型相关信息
    private void getmodelInfo() {
        // Only selections saved under these four application types are considered.
        List<String> appIds = Arrays.asList(ApplicationTypeEnum.BGMD.getIndex(), ApplicationTypeEnum.BGM.getIndex(),
                ApplicationTypeEnum.BGBD.getIndex(), ApplicationTypeEnum.BGC.getIndex());
        DynamicObjectCollection dynamicObjec = UserSelectServiceHelperNew.queryUserSelectBys("id,model,application,entity,period,currency,modifier,onlymodel,formid,date,version,bizmodel,modeltype",new QFilter[] {
                new QFilter("modifier", "=", UserUtils.getUserId()),
                new QFilter("application", "in", appIds),
                new QFilter("date", "is not null", "")
        });

        // Allowed models are those limited to the user as BGM administrator plus those with
        // function permission on eb_executetask.
        Set<Long> permIdSet = ModelServiceHelper.getLimitedModelListByUser(ApplicationTypeEnum.BGM);
        Set<Long> haspermids = FunPermissionHelper.getEffectiveByPermModel("eb_executetask", ApplicationTypeEnum.BGM);
        permIdSet.addAll(haspermids);

        UserSelectModel userSelectModel = null;
        // The first saved selection, in query order, whose model is allowed decides the model.
        for(DynamicObject dynamicObject:dynamicObjec){
            if(permIdSet.contains(dynamicObject.getLong("model"))){
                userSelectModel = UserSelectServiceHelperNew.transformDynamicObjectToUserSelect(dynamicObject);
                break;
            }
        }

        // With no allowed selection, the fields keep their current values and the modelinfo label
        // is left unchanged.
        if (userSelectModel==null) {
            return;
        }
        modelId = userSelectModel.getModel();


        // 对应体系任务列表的期间和版本
        String keyGroup = ApplicationTypeEnum.BGM.getIndex() + "`" + "eb_executetask" + "`" + modelId;
        UserRememberEntity userRememberEntity = UserRememberService.getInstance().getUserRemember(UserUtils.getUserId() + "WholeUserSelect", keyGroup);
        // With nothing remembered, modelId is already set but the period, versions and label are
        // left unchanged.
        if (userRememberEntity.getValue() == null) {
            return;
        }
        TaskExecuteUserSelect taskExecuteUserSelect = (TaskExecuteUserSelect) SerializationUtils.fromJsonString(userRememberEntity.getValue(), TaskExecuteUserSelect.class);
        bperiod = taskExecuteUserSelect.getPeriodId();
        versions = taskExecuteUserSelect.getVersionIds();

        Label countLabel = (Label) this.getControl("modelinfo");

        // Period and version names are looked up in this model's member cache.
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);

        Member bgPeriodMember = modelCache.getMember(SysDimensionEnum.BudgetPeriod.getNumber(),
                null,bperiod);

        List<Member> bgVersionMembers = modelCache.getMembers(SysDimensionEnum.Version.getNumber(),
                null,new ArrayList<>(versions));

        StringBuilder labelText = new StringBuilder(ResManager
                .loadKDString("体系：%1$s；", "BgmHomeTaskPlugin_1", "epm-eb-formplugin", new Object[]{modelCache.getModelobj().getName()}));
        // The version names, joined by "，", are added only when at least one version member is
        // found, and the period is added only when found. The label always begins with the model
        // name.
        if (bgVersionMembers != null && !bgVersionMembers.isEmpty()) {
            labelText.append(ResManager.loadKDString("版本：%1$s；", "BgmHomeTaskPlugin_2", "epm-eb-formplugin",
                    new Object[]{bgVersionMembers.stream().map(kd.epm.eb.common.cache.impl.Member::getName).collect(Collectors.joining("，"))}));
        }
        if (bgPeriodMember != null) {
            labelText.append(ResManager.loadKDString("期间：%1$s；", "BgmHomeTaskPlugin_3", "epm-eb-formplugin",
                    new Object[]{bgPeriodMember.getName()}));
        }

        countLabel.setText(labelText.toString());
    }

}
