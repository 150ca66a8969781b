/*
 * Fills an entry grid with one row per task progress record, sends reminders to the executors of
 * chosen rows, and exports the grid. When the show parameter ASYNC is NEED_ASYNC, loading is
 * handed to showAsyncForm as LOAD_ENTRY_DATA; the export button likewise hands over EXPORT_DATA,
 * and asyncTask maps both ids back to loadEntryData and exportRowData. Loading reads the
 * serialized filter, the packages and the model ids from form custom parameters, looks up user,
 * template and organization names in bulk, and rebuilds the grid. Each grid bind then greys the
 * task name of closed subtasks.
 */
package kd.epm.eb.formplugin.task;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.job.viewplugintask.IViewPluginAsyncTask;
import kd.epm.eb.business.job.viewplugintask.ViewPluginTaskHelper;
import kd.epm.eb.business.utils.ImportAndExportUtil;
import kd.epm.eb.common.applybill.Count;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.task.SubTaskStatusEnum;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.task.process.TaskProcessUtil;
import kd.epm.eb.formplugin.task.process.pojo.TaskPackage;
import kd.epm.eb.formplugin.task.process.pojo.TaskProcess;
import kd.epm.eb.formplugin.task.process.pojo.TaskProcessFilterInfo;

public class BgTaskMontorProcessPlugin extends AbstractListPlugin
        implements HyperLinkClickListener, EntryGridBindDataListener, IViewPluginAsyncTask {

    /**
     * Key of the single entry grid that every method reads, fills, styles and exports.
     */
    private static final String entryKey = "entryentity";
    /**
     * Action ids passed to showAsyncForm and dispatched on again in asyncTask, so both sides must
     * use the same constants.
     */
    public static final String LOAD_ENTRY_DATA = "LOAD_ENTRY_DATA";
    public static final String EXPORT_DATA = "EXPORT_DATA";

    @Override
    public void initialize() {
        super.initialize();
        // Registers this plugin as the grid's hyperlink and data-bind listener; the data-bind hook
        // is what triggers the closed-task styling.
        EntryGrid entryGrid = this.getControl(entryKey);
        entryGrid.addHyperClickListener(this);
        entryGrid.addDataBindListener(this);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("remind");
        addItemClickListeners("advcontoolbarap");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Object asyncObject = this.getView().getFormShowParameter().getCustomParam("ASYNC");
        // Only the exact string NEED_ASYNC defers loading; a missing or other value loads
        // synchronously on form creation.
        if("NEED_ASYNC".equals(asyncObject)){
            showAsyncForm(this,BgTaskMontorProcessPlugin.LOAD_ENTRY_DATA);
        }else{
            loadEntryData();
        }
    }

    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
        this.setUnableTaskFontColor();
    }

    private void setUnableTaskFontColor() {
        // 获取单据体行数据
        int rowCount = this.getModel().getEntryRowCount(entryKey);
        if(rowCount <= 0){
            return;
        }
        List<CellStyle> styleList = new ArrayList<>(16);
        // 根据任务状态，判断显示效果，设置为灰色
        for (int i = 0; i < rowCount; ++i) {
            // 任务状态
            if(SubTaskStatusEnum.CLOSE.getValue().equals(this.getModel().getValue("subtaskstatus", i))){
                CellStyle style = new CellStyle();
                style.setFieldKey("taskname");
                style.setRow(i);
                style.setForeColor("#999999");
                styleList.add(style);
            }
        }
        if(!styleList.isEmpty()) {
            EntryGrid control = this.getControl(entryKey);
            control.setCellStyle(styleList);
        }
    }

    /**
     * Rebuilds the grid from scratch: existing rows are deleted before the matching task progress
     * records are added, so repeated loads do not duplicate rows.
     */
    public void loadEntryData(){
        // 任务进度节点定义
        TaskProcessFilterInfo taskProcessFilter = getTaskProcessFilter();
        // Without a taskProcessFilter custom parameter there is nothing to query, and the grid is
        // left as it is.
        if(taskProcessFilter == null){
            return;
        }
        Long modelId = getModelId();
        Long bizModelId = getBizModelId();

        // 参数传递过来的流程包
        Map<Long, TaskPackage> taskPackage = TaskProcessUtil.getSelTaskPackage(
                taskProcessFilter.getTaskPackageIds());

        // 表单参数中有流程包时，以其为准
        if(this.getFormCustomParam("taskPackageMap") != null){
            taskPackage = (Map<Long, TaskPackage>)SerializationUtils.deSerializeFromBase64(
                    (String) this.getFormCustomParam("taskPackageMap"));
        }

        // 查询所有任务信息
        List<TaskProcess> taskProcessInfo = TaskProcessUtil.getRefTaskProcessInfoByPackage(
                taskPackage, modelId, bizModelId, taskProcessFilter, true, true);

        // 区分任务状态
        Date nowDate = TaskProcessUtil.getNowDate();
        List<TaskProcess> taskProcessList = taskProcessInfo.stream().filter(
                taskProcess -> TaskProcessUtil.checkMatchStatus(taskProcess, nowDate, taskProcessFilter.getTargetStatus())
        ).collect(Collectors.toList());
        // When no record matches, the method returns before touching the model, so earlier rows
        // stay in the grid.
        if(taskProcessList.isEmpty()){
            return;
        }

        // 其他信息
        Set<Long> refUserIds = new HashSet<>(16);
        Map<Long, String> refOrgInfo = new HashMap<>(16);
        Map<Long, String> refOrgNumber = new HashMap<>(16);
        Map<Long, String> refTempInfo = new HashMap<>(16);
        taskProcessList.forEach(taskProcess -> {
            // 机构
            refOrgInfo.put(taskProcess.getOrgId(), null);

            // 执行人&观察人
            if(taskProcess.getExecUsersId() != null){
                refUserIds.addAll(taskProcess.getExecUsersId());
            }
            if(taskProcess.getWatchUsersId() != null){
                refUserIds.addAll(taskProcess.getWatchUsersId());
            }

            //模板
            refTempInfo.put(taskProcess.getTempId(), null);
        });
        // 用户信息
        Map<Object, DynamicObject> refUserInfo = BusinessDataServiceHelper.loadFromCache(
                "bos_user", "id,number,name", new QFilter("id", "in", refUserIds).toArray());

        // 模板名称
        QueryServiceHelper.query("eb_templateentity", "id,name",
                        new QFilter("id", "in", refTempInfo.keySet()).toArray())
                .forEach(obj -> refTempInfo.put(obj.getLong("id"), obj.getString("name")));

        // 机构信息
        QueryServiceHelper.query(SysDimensionEnum.Entity.getMemberTreemodel(), "id,name,number",
                        new QFilter("id", "in", refOrgInfo.keySet()).toArray())
                .forEach(obj -> {
                    refOrgInfo.put(obj.getLong("id"), obj.getString("name"));
                    refOrgNumber.put(obj.getLong("id"), obj.getString("number"));
                });

        // 加载单据体
        this.getModel().getDataEntity(true);
        this.getModel().beginInit();
        this.getModel().deleteEntryData(entryKey);
        DynamicObjectCollection entryRows = this.getModel().getEntryEntity(entryKey);

        // Count starts at 1 and is bumped after every record, so the k-th record is added only
        // while k is below 200000, at most 199999 rows; after the loop it holds the record total
        // plus one, so the tip appears once there are 200000 or more records.
        final Count count = new Count(1);
        taskProcessList.forEach(process -> {
            if(count.getCount() < 200000){
                DynamicObject newRow = entryRows.addNew();
                newRow.set("tasklistname", process.getTaskInfo().getTaskPackage().getName());
                newRow.set("taskname", process.getTaskInfo().getName());
                newRow.set("subtaskstatus", process.getTaskInfo().getSubTaskStatus().getValue());
                newRow.set("orgname", refOrgInfo.get(process.getOrgId()));
                newRow.set("templatename", refTempInfo.get(process.getTempId()));
                newRow.set("state", process.getStatus());
                newRow.set("taskid", process.getTaskInfo().getId());
                newRow.set("orgnumber", refOrgNumber.get(process.getOrgId()));
                // 执行人&观察人
                TaskProcessUtil.fillMultiBaseData(newRow, "executors", process.getExecUsersId(), refUserInfo);
                TaskProcessUtil.fillMultiBaseData(newRow, "watchers", process.getWatchUsersId(), refUserInfo);
            }
            count.addOne();
        });
        if(count.getCount() > 200000){
            this.getView().showTipNotification(
                    ResManager.loadKDString("数据量太大，仅展示200000行。", "BgTaskMontorProcessPlugin_1",
                            "epm-eb-formplugin", new Object[0]));
        }

        this.getModel().endInit();
        this.getModel().updateCache();
        this.getView().updateView(entryKey);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if ("exportdata".equals(itemKey)) {
            showAsyncForm(this,BgTaskMontorProcessPlugin.EXPORT_DATA);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();
        if("remind".equals(key)){
            this.remindUser();
        }
    }

    /**
     * Exports the current grid through ImportAndExportUtil with this form's name, the entry key,
     * the view and the field keys taskid and subtaskstatus; it runs as EXPORT_DATA from asyncTask.
     */
    public void exportRowData(){
        // 导出数据
        ImportAndExportUtil.exportEntryData(
                this.getView().getFormShowParameter().getFormName(), entryKey, this.getView(),
                Sets.newHashSet("taskid", "subtaskstatus"), null);
    }

    /**
     * Builds one message parameter map per executor of each selected row, enriches the maps with
     * task data, and opens the eb_taskmessage_send form modally with them as JSON.
     */
    private void remindUser(){
        EntryGrid entryGrid = this.getControl(entryKey);
        int[] selectRows = entryGrid.getSelectRows();
        if(selectRows.length == 0){
            this.getView().showTipNotification(ResManager.loadKDString("请选择要操作的行。",
                    "BgTaskMontorProcessPlugin_2", "epm-eb-formplugin", new Object[0]));
            return;
        }

        // 处理执行人
        DynamicObjectCollection entryRows = this.getModel().getEntryEntity(entryKey);
        Set<Long> refUserIds = new HashSet<>(16);

        List listParam = new ArrayList();
        // Example: selecting two rows with three and one executors gives four maps; the three maps
        // of the first row share one generated message id, and the single map of the second row
        // gets another.
        for (int index : selectRows) {
            DynamicObject row = (DynamicObject)entryRows.get(index);
            DynamicObjectCollection executors = row.getDynamicObjectCollection("executors");
            // Rows whose executors collection is null add no maps, and an empty collection adds
            // none either.
            if (executors != null) {
                // 执行人
                executors.forEach(obj -> refUserIds.add(obj.getLong("fbasedataid_id")));
                // 任务书id
                String taskid = row.getString("taskid");
                // 组织
                String orgname = row.getString("orgname");
                String orgnumber = row.getString("orgnumber");
                // 生成任务催办消息id
                String id = StrUtils.getSimpleUuidIdString();

                executors.forEach(e -> {
                    Map<String, String> param = new HashMap<>();
                    param.put("id", id);
                    param.put("taskid", taskid);
                    param.put("receiver", e.getString("fbasedataid_id"));
                    param.put("org.number", orgnumber);
                    param.put("org.name", orgname);
                    listParam.add(param);
                });
            }
        }
        // 获取taskid 并查询任务书
        Long[] taskids = (Long[]) listParam.stream().map(e -> Long.valueOf(((Map<String, String>) e).get("taskid")))
                .toArray(Long[]::new);
        List<DynamicObject> task = QueryServiceHelper.query("eb_task","id,name,number,org.name,org.number,model.id,model.shownumber,model.name," +
                "tasklist.catalog,tasklist.datatype.name,tasklist.datatype.number, tasklist.id,tasklist.model.name,tasklist.model.shownumber," +
                "tasklist.name,tasklist.number,tasklist.version.name, tasklist.version.number,tasklist.year.name,tasklist.year.number," +
                "tasklist.org.name,tasklist.org.number", new QFilter[] { new QFilter("id", "in", taskids) });
        // 设置需要传递的参数
        setParamsList(listParam,task);
        // If no selected row has an executor, the method ends here with a tip instead of opening
        // the message form.
        if(refUserIds.isEmpty()){
            this.getView().showTipNotification(ResManager.loadKDString("当前选择行的执行人为空。",
                    "BgTaskMontorProcessPlugin_3", "epm-eb-formplugin", new Object[0]));
            return;
        }

        // 打开消息界面
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_taskmessage_send");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setShowTitle(Boolean.TRUE);

        // The parameter list travels as a JSON string in parentParamsValues, with this form's
        // modelId alongside, and closing the message form returns to closedCallBack under
        // taskmessageremin.
        formShowParameter.setCustomParam("parentParamsValues", JSON.toJSONString(listParam));
        // 模型id
        formShowParameter.setCustomParam("modelId", this.getModelId());

        formShowParameter.setCloseCallBack(new CloseCallBack(this, "taskmessageremin"));
        this.getView().showForm(formShowParameter);
    }

    /**
     * 设置需要传到任务催办界面的参数
     */
    private void setParamsList(List listParam,List<DynamicObject> task){
        for (Object o : listParam) {
            Map<String,String> param = (Map<String,String>)o;
            List<DynamicObject> dynamicObjects = task.stream().filter(e -> e.getString("id").equals(param.get("taskid"))).collect(Collectors.toList());
            // Takes the first matching task row; get(0) throws if the query returned no row for
            // that taskid.
            DynamicObject dy = dynamicObjects.get(0);
            String taskname = dy.getString("name");
            String modelNumber = dy.getString("model.shownumber");
            String modelName = dy.getString("tasklist.model.name");
            String datatypeNubmer = dy.getString("tasklist.datatype.number");
            String datatypeName = dy.getString("tasklist.datatype.name");
            String yearNumber = dy.getString("tasklist.year.number");
            String yearName = dy.getString("tasklist.year.name");
            String versionNumber = dy.getString("tasklist.version.number");
            String versionName = dy.getString("tasklist.version.name");
            String catalog = dy.getString("tasklist.catalog");
            String modelId = dy.getString("model.id");
            //获取发送人id
            String sendId = UserUtils.getUserId().toString();

            param.put("sendid",sendId);
            param.put("model.number",modelNumber);
            param.put("model.name",modelName);
            param.put("datatype.number",datatypeNubmer);
            param.put("datatype.name",datatypeName);
            param.put("year.number",yearNumber);
            param.put("year.name",yearName);
            param.put("version.number",versionNumber);
            param.put("version.name",versionName);
            param.put("catalog",catalog);
            param.put("taskname",taskname);
            param.put("modelId",modelId);
        }
    }

    /**
     * Deserializes the taskProcessFilter JSON custom parameter into a TaskProcessFilterInfo, or
     * returns null when it is empty.
     */
    public TaskProcessFilterInfo getTaskProcessFilter() {
        String paramStr = (String) this.getView().getFormShowParameter()
                .getCustomParam("taskProcessFilter");
        if(notEmpty(paramStr)){
            return SerializationUtils.fromJsonString(paramStr, TaskProcessFilterInfo.class);
        }
        return null;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // When ViewPluginTaskHelper reports that it handled the close as an async callback,
        // nothing else runs.
        if (ViewPluginTaskHelper.defaultAsyncCallBack(closedCallBackEvent, this.getView())) {
            return;
        }
        if("taskmessageremin".equals(actionId)){
            // Success is shown only when the message form returned the string taskmessageremin;
            // any other return, including null, stays silent.
            if ("taskmessageremin".equals(closedCallBackEvent.getReturnData())) {
                this.getView().showSuccessNotification(ResManager.loadKDString("消息发送成功。",
                        "BgTaskPersonRemindPlugin_2", "epm-eb-formplugin", new Object[0]));
            }
        }
    }

    @Override
    public Long getModelId() {
        // Reads the modelId custom parameter as text; empty gives 0, and non-numeric text makes
        // Long.valueOf throw NumberFormatException.
        String idStr = (String) this.getFormCustomParam("modelId");
        if(isEmpty(idStr)){
            return 0L;
        }
        return Long.valueOf(idStr);
    }

    public Long getBizModelId() {
        String idStr = (String) this.getFormCustomParam("bizModelId");
        if(isEmpty(idStr)){
            return 0L;
        }
        return Long.valueOf(idStr);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent e) {
    }

    /**
     * Runs the work deferred through showAsyncForm: LOAD_ENTRY_DATA reloads the grid, EXPORT_DATA
     * exports it, and any other action id is ignored.
     */
    public void asyncTask(String actionIdString, Map<String, Object> paramMap) {
        switch (actionIdString) {
            case LOAD_ENTRY_DATA:
                loadEntryData();
                break;
            case EXPORT_DATA:
                exportRowData();
                break;
            default:
                break;
        }
    }
}
