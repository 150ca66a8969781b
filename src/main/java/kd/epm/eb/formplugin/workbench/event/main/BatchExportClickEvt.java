/*
 * Opens the batch data export page from the workbench for the report processes the current user
 * may export. doExecute collects entity ids from the cached left tree and loads the report
 * processes that match them. It keeps each process whose entity:template key passes one of several
 * permission sources: the user's own task executions, template permission details, or templates of
 * active work schemes. The last two sources are consulted only when the taskonly field is false.
 * The surviving process and template ids go to ReportBatchExportHelper, which opens either the
 * task-only page or the full export page.
 */
package kd.epm.eb.formplugin.workbench.event.main;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.templateperm.TemplatePermServiceHelper;
import kd.epm.eb.business.workbench.WorkbenchCacheHelper;
import kd.epm.eb.business.workbench.dto.ReportEntryDto;
import kd.epm.eb.common.templateperm.TemplateTypeEnum;
import kd.epm.eb.common.templateperm.TemplateUserQueryResult;
import kd.epm.eb.common.utils.CommonMethod;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.report.batchexport.helper.ReportBatchExportHelper;
import kd.epm.eb.formplugin.workbench.command.dto.CommandParam;
import kd.epm.eb.formplugin.workbench.event.AbstractReportClickEvt;

/**
 * 批量--导出数据
 *
 */
public class BatchExportClickEvt extends AbstractReportClickEvt {

    public BatchExportClickEvt(String cmd, IFormView formView, IFormPlugin parentPlugin) {
        super(cmd, formView, parentPlugin);
    }

    @Override
    public Map<String, Object> doExecute(CommandParam param) {
        // Incoming rows are the reports selected on the right; a null list becomes an empty one so
        // the stream and the default selection below still work.
        List<ReportEntryDto> rptEntryDtoList = param.getRptEntryDtoList();
        if (rptEntryDtoList == null) {
            rptEntryDtoList = new ArrayList<>(1);
        }
        //右侧默认选中的报告id
        Long currentReportProcessId = 0L;
        // The first selected row sets the report highlighted by default; with no selection the id
        // stays 0.
        if (!rptEntryDtoList.isEmpty()) {
            currentReportProcessId = rptEntryDtoList.get(0).getReportProcessId();
        }

        // A list, not a set, of the selected process ids, dropping any that IDUtils.isNotEmptyLong
        // rejects.
        List<Long> selectedReportProcessIdSet = rptEntryDtoList.stream()
                .map(ReportEntryDto::getReportProcessId)
                .filter(IDUtils::isNotEmptyLong)
                .collect(Collectors.toList());

        //可选的实体id
        Set<Long> allOptionalEntityIds = new HashSet<>();
        // The entity scope comes from the left tree held in the page cache, not from the
        // parameters; if no tree is cached the set stays empty and the method returns at the next
        // check.
        TreeNode root = WorkbenchCacheHelper.getLeftRootCache(this.getFormView().getPageCache());
        addEntityIds(root,allOptionalEntityIds);

        // With no entity in scope the export page is not opened and null is returned.
        if (allOptionalEntityIds.isEmpty()) {
            return null;
        }
        boolean isOnlyTask = (boolean) ((CommonMethod) this.getParentPlugin()).getValue("taskonly", null);
        //可选的报告点id
        Set<Long> allOptionalReportPointNumIds = new HashSet<>();

        //查询所有符合条件的任务进程
        Map<Long,String> processList = getReportProcessList(param.getModelId(),param.getPeriodId(),
                param.getVersionId(),param.getDatatypeId(),allOptionalEntityIds,null);

        //符合条件的任务进程id
        Set<Long> allProcessIds = new HashSet<>(processList.size());

        // Template permission details are loaded only outside task-only mode; a null result here
        // means this source grants nothing in the check below.
        TemplateUserQueryResult templateUserQueryResult = null;
        if (!isOnlyTask){
            templateUserQueryResult = TemplatePermServiceHelper.getUserTemplatePermDetails(param.getModelId(), TemplateTypeEnum.BUDGET
                    , null, allOptionalEntityIds, param.getOrgViewId());
        }


        // Keys use the same entity:template form as the values from getReportProcessList, so a
        // plain string lookup matches them.
        Set<String> myTaskProcessList = getMyTaskProcessList(param.getModelId(),param.getPeriodId(),
                param.getVersionId(),param.getDatatypeId(),allOptionalEntityIds, param.getOrgViewId());
        Set<Long> schemeTemplateIds = new HashSet<>(0);
        if (!isOnlyTask){
            schemeTemplateIds = getSchemeTemplateIds(param.getModelId(), param.getPeriodId(),
                    param.getVersionId(), param.getDatatypeId(), param.getOrgViewId());
        }

        // A value such as "101:202" splits into entity 101 and template 202. The process is kept
        // when "101:202" is in myTaskProcessList, when the user holds all template permissions, or
        // when template 202 belongs to a work scheme; otherwise the per-template check below
        // decides.
        for (Map.Entry<Long, String> entry : processList.entrySet()) {
            Long processId = entry.getKey();
            String entityTemplateId = entry.getValue();
            Long entityId = IDUtils.toLong(entityTemplateId.split(":")[0]);
            Long templateId = IDUtils.toLong(entityTemplateId.split(":")[1]);
            boolean hasPerm = myTaskProcessList.contains(entityTemplateId) ||
                    (templateUserQueryResult != null && templateUserQueryResult.isHasAllPerm()) ||
                    schemeTemplateIds.contains(templateId);
            // Fallback grant: the template-entity map must have an entry for this template and
            // that entry must contain this entity.
            if (!hasPerm && templateUserQueryResult!=null
                    && templateUserQueryResult.getTemplateEntityMap() != null
                    && templateUserQueryResult.getTemplateEntityMap().get(templateId)!=null
                    && templateUserQueryResult.getTemplateEntityMap().get(templateId).contains(entityId)) {
                hasPerm = true;
            }
            // Each kept process adds its template to the optional report points; the set stores a
            // template shared by several processes only once.
            if (hasPerm) {
                allOptionalReportPointNumIds.add(templateId);
                allProcessIds.add(processId);
            }
        }
        //默认选择当前选中实体组织 节点
        Long selectedEntityId = param.getOrgId();

        // Both branches pass the same collected ids; the full page additionally takes an extra 0L
        // argument after the template ids.
        ReportBatchExportHelper exportHelper = ReportBatchExportHelper.getInstance();
        if (isOnlyTask){
            exportHelper.openReportBatchDataPageForTask(
                    this.getFormView(),
                    0L,
                    selectedReportProcessIdSet,
                    new ArrayList<>(allProcessIds),
                    param.getModelId(),
                    param.getPeriodId(),
                    param.getDatatypeId(),
                    param.getVersionId(),
                    param.getOrgViewId(),
                    currentReportProcessId,
                    allOptionalEntityIds,
                    allOptionalReportPointNumIds,
                    param.getBizModelId(),
                    getPageMembers(),
                    this.getParentPlugin(),selectedEntityId
                    );
        }else {
            exportHelper.openReportBatchDataPage(
                    this.getFormView(),
                    0L,
                    selectedReportProcessIdSet,
                    new ArrayList<>(allProcessIds),
                    param.getModelId(),
                    param.getPeriodId(),
                    param.getDatatypeId(),
                    param.getVersionId(),
                    param.getOrgViewId(),
                    currentReportProcessId,
                    allOptionalEntityIds,
                    allOptionalReportPointNumIds,
                    0L,
                    param.getBizModelId(),
                    getPageMembers(),
                    this.getParentPlugin(),selectedEntityId
            );
        }

        return null;
    }

    /**
     * Returns null in this class; because it is protected, a subclass can override it to pass page
     * members to the export page.
     */
    protected Map<String, String> getPageMembers(){
        return null;
    }

    /**
     * Depth-first walk that adds the id of every descendant of root but not root itself; for root
     * → A → B the set gets A and B.
     */
    private void addEntityIds(TreeNode root,Set<Long> allOptionalEntityIds){
        if(root==null||root.getChildren()==null||root.getChildren().isEmpty())
            return;
        for(TreeNode tn:root.getChildren()){
            allOptionalEntityIds.add(IDUtils.toLong(tn.getId()));
            addEntityIds(tn, allOptionalEntityIds);
        }
    }

    /**
     * 获取报告任务id（过滤实体 版本 数据类型）
     * @param modelId
     * @param yearId
     * @param versionId
     * @param datatypeId
     * @return
     */
    public Map<Long, String> getReportProcessList(Long modelId, Long yearId, Long versionId, Long datatypeId,
                                                  Set<Long> allOptionalEntityIds, QFilter filter) {
        // Rows must match model, period, version and data type exactly and have an entity in the
        // optional set; the yearId argument is compared with the period field, and the caller's
        // extra filter, if any, is ANDed on.
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and("entity", "in", allOptionalEntityIds);
        qFilter.and("period", "=", yearId);
        qFilter.and("version", "=", versionId);
        qFilter.and("datatype", "=", datatypeId);
        if (filter != null) {
            qFilter.and(filter);
        }
        Map<Long, String> result = new HashMap<>(16);
        String selectFields = "id,entity.id,template.id";
        try (DataSet ds = QueryServiceHelper.queryDataSet("getReportProcessList", "eb_reportprocess", selectFields, qFilter.toArray(), null);) {
            while (ds != null && ds.hasNext()) {
                Row row = ds.next();
                Long id = IDUtils.toLong(row.get("id"));
                Long entityId = IDUtils.toLong(row.get("entity.id"));
                Long templateId = IDUtils.toLong(row.get("template.id"));
                // The value format is entity:template, for example entity 101 and template 202
                // give "101:202"; doExecute splits it back on the colon.
                result.put(id, entityId + ":" + templateId);
            }
        }
        return result;
    }

    /**
     * 获取当前工作方案下的所有的报表id（不包含被禁用的工作方案）
     * @param modelId
     * @param yearId
     * @param versionId
     * @param datatypeId
     * @param entityViewId
     * @return
     */
    public Set<Long> getSchemeTemplateIds(Long modelId, Long yearId, Long versionId, Long datatypeId, Long entityViewId) {
        // Collects template ids assigned to work schemes for this model, year, version, data type
        // and org view. It leaves out schemes whose status or apply scope is '2' and rows with
        // template id 0, and distinct removes repeats across schemes.
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select distinct c.ftemplateid from t_eb_schemeassign a, t_eb_rptscheme b, t_eb_templateorg c");
        sqlBuilder.append("where a.fschemeid = b.fid and b.fid = c.fschemeid");
        sqlBuilder.append("and a.fmodelid = ?", modelId);
        sqlBuilder.append("and b.fstatus != '2'");
        sqlBuilder.append("and b.fapplyscope != '2'");
        sqlBuilder.append("and a.fyearid = ?", yearId);
        sqlBuilder.append("and a.fversionid = ?", versionId);
        sqlBuilder.append("and a.fdatatypeid = ?", datatypeId);
        sqlBuilder.append("and b.forgviewid = ?", entityViewId);
        sqlBuilder.append("and c.ftemplateid != 0");

        Set<Long> result = new HashSet<>(16);
        try (DataSet ds = DB.queryDataSet("getSchemeTemplateIds", DBRoute.of("epm"), sqlBuilder);) {
            if (ds != null) {
                for (Row row : ds) {
                    result.add(row.getLong("ftemplateid"));
                }
            }
        }
        return result;
    }

    /**
     * 获取我的任务中当前用户的任务
     * @param modelId
     * @param yearId
     * @param versionId
     * @param datatypeId
     * @param entityViewId
     * @param allOptionalEntityIds
     * @return
     */
    public Set<String> getMyTaskProcessList(Long modelId, Long yearId, Long versionId, Long datatypeId,
                                                Set<Long> allOptionalEntityIds, Long entityViewId) {
        // Selects task processes for this model, org view, year, version and data type whose
        // organisation is in the entity set and whose executors include the current user.
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select b.ftemplateid, b.forgid from t_eb_task t");
        sqlBuilder.append("join t_eb_tasklist a on t.ftasklistid = a.fid");
        sqlBuilder.append("join t_eb_taskprocess b on t.fid = b.ftaskid");
        sqlBuilder.append("left join t_eb_taskproces_executors c on b.fid = c.fid");

        sqlBuilder.append("where a.fmodelid = ?", modelId);
        sqlBuilder.append("and b.forgviewid = ?", entityViewId);
        // appendIn binds the entity ids as an IN list; doExecute returns before this call when the
        // set is empty.
        sqlBuilder.appendIn("and b.forgid", allOptionalEntityIds.toArray());
        sqlBuilder.append("and a.fyearid = ?", yearId);
        sqlBuilder.append("and a.fversionid = ?", versionId);
        sqlBuilder.append("and a.fdatetypeid = ?", datatypeId);
        sqlBuilder.append("and c.fbasedataid = ?", UserUtils.getUserId());
        Set<String> result = new HashSet<>(16);
        try (DataSet ds = DB.queryDataSet("getMyTaskProcessList", DBRoute.of("epm"), sqlBuilder);) {
            if (ds != null) {
                for (Row row : ds) {
                    Long templateId = row.getLong("ftemplateid");
                    Long entityId = row.getLong("forgid");
                    // Keys put the entity before the template so they compare equal to the values
                    // from getReportProcessList.
                    result.add(entityId + ":" + templateId);
                }
            }
        }
        return result;
    }
}
