/*
 * Reads and writes report schemes and their allocation records, where each record assigns a
 * template or an apply template to an organization with a range. saveScheme writes the scheme row
 * first and then one new record row per allocate record, so callers pass a fully built TebScheme.
 * deleteSchemes removes records before schemes, both keyed by scheme id. The query methods return
 * rows sorted by scheme seq or record seq. isExistApReport combines the record table with apply
 * bills to test whether a scheme's apply templates were already used.
 */
package kd.epm.eb.business.reportscheme.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.reportscheme.entity.TebScheme;
import kd.epm.eb.business.reportscheme.entity.TebTemplateAssignOrg;

/**
 * 报表方案（eb_rptscheme）与其分配记录（eb_templateorg：模板或申请模板分配给组织及其范围）
 */
public class ReportSchemeService {
    /**
     * Single shared instance; the class holds only constants, so callers share nothing mutable
     * through it.
     */
    private static final ReportSchemeService INSTANCE = new ReportSchemeService();
    private static final String SCHEME = "eb_rptscheme";
    private static final String RECORD = "eb_templateorg";
    /** 一个方案最多的分配记录数 */
    private static final int MAX_RECORD_COUNT = 10000;

    public static ReportSchemeService getInstance() {
        return INSTANCE;
    }

    public DynamicObject[] loadSchemes(Long[] ids) {
        // Loads full scheme objects for the given ids, ordered by seq; ids that match no stored
        // scheme are simply absent from the array.
        return BusinessDataServiceHelper.load(SCHEME, "id,number,name,bizrange,orgview,status,applyscope,description,group,model,seq",
                new QFilter("id", "in", ids).toArray(), "seq");
    }

    /** 保存方案及其分配记录（含移除的组织） */
    public void saveScheme(TebScheme scheme, boolean isNew) {
        // A new scheme starts from an empty object; an existing one is reloaded by id, so fields
        // not set below keep their stored values.
        DynamicObject obj = isNew ? BusinessDataServiceHelper.newDynamicObject(SCHEME)
                : BusinessDataServiceHelper.loadSingle(scheme.getId(), SCHEME);
        obj.set("id", scheme.getId());
        obj.set("number", scheme.getNumber());
        obj.set("name", scheme.getName());
        obj.set("model", scheme.getModelId());
        obj.set("bizrange", scheme.getBizRangeId());
        obj.set("orgview", scheme.getOrgViewId());
        obj.set("group", scheme.getGroupId());
        obj.set("status", scheme.getStatus());
        obj.set("applyscope", scheme.getApplyscope());
        obj.set("description", scheme.getDescription());
        obj.set("creator", scheme.getCreatorId());
        obj.set("createtime", scheme.getCreateTime());
        obj.set("modifier", scheme.getModifierId());
        obj.set("modifytime", scheme.getModifyTime());
        obj.set("seq", scheme.getSeq());
        // The scheme is saved before any record, so a null allocate record list updates only the
        // scheme and leaves its existing records untouched.
        SaveServiceHelper.save(new DynamicObject[]{obj});
        if (scheme.getAllocateRecords() == null) {
            return;
        }
        List<DynamicObject> records = new ArrayList<>(scheme.getAllocateRecords().size());
        for (TebTemplateAssignOrg record : scheme.getAllocateRecords()) {
            // Each record is built as a fresh object carrying the incoming id rather than loaded,
            // so every field a record needs must be set here.
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject(RECORD);
            row.set("id", record.getId());
            row.set("scheme", scheme.getId());
            row.set("templatetype", record.getTemplateType());
            // Type "1" stores the id in applytemplate and any other type stores it in template;
            // for example type "1" with template id 42 sets applytemplate to 42 and leaves
            // template unset.
            row.set("1".equals(record.getTemplateType()) ? "applytemplate" : "template", record.getTemplateId());
            row.set("org", record.getOrgId());
            row.set("orgrange", record.getOrgRange());
            row.set("allocater", record.getAllocatorId());
            row.set("allocatetime", record.getAllocateTime());
            row.set("recordseq", record.getSeq());
            if (record.getDeleteEntity() != null) {
                // Each id in the delete entity list becomes one row of the deleteentity entry with
                // its entity field set; a null list adds no rows.
                DynamicObjectCollection deleteEntities = row.getDynamicObjectCollection("deleteentity");
                record.getDeleteEntity().forEach(entityId -> deleteEntities.addNew().set("entity", entityId));
            }
            records.add(row);
        }
        // All record rows go in one save call; an empty allocate list saves an empty array.
        SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
    }

    /** 方案的分配记录，按记录序号 */
    public DynamicObjectCollection queryRecordBySchemeId2(Long schemeId) {
        return QueryServiceHelper.query(RECORD, "id,org,org.number,orgrange,templatetype,template,applytemplate",
                new QFilter("scheme", "=", schemeId).toArray(), "recordseq");
    }

    /** 体系中方案的最大序号；没有方案时为 0 */
    public int getMaxSeq(Long modelId) {
        // Sorts by seq descending and takes one row, so the first row holds the highest seq in the
        // model; for seqs 3, 7 and 5 it returns 7.
        DynamicObjectCollection schemes = QueryServiceHelper.query(SCHEME, "seq", new QFilter("model", "=", modelId).toArray(),
                "seq desc", 1);
        return schemes.isEmpty() ? 0 : schemes.get(0).getInt("seq");
    }

    public void updateStatus(String status, List<Long> ids) {
        // Only id and status are loaded, which is enough to change status; ids that match no
        // scheme are skipped.
        DynamicObject[] schemes = BusinessDataServiceHelper.load(SCHEME, "id,status", new QFilter("id", "in", ids).toArray());
        for (DynamicObject scheme : schemes) {
            scheme.set("status", status);
        }
        SaveServiceHelper.save(schemes);
    }

    /** 删除方案及其分配记录 */
    public void deleteSchemes(List<Long> ids) {
        // Records are deleted through their scheme reference before the schemes themselves are
        // deleted by id.
        DeleteServiceHelper.delete(RECORD, new QFilter("scheme", "in", ids).toArray());
        DeleteServiceHelper.delete(SCHEME, new QFilter("id", "in", ids).toArray());
    }

    /**
     * 方案下达的申请模板在该预算期间、版本、数据类型下是否已生成申请单（eb_applybill）
     */
    public boolean isExistApReport(Long modelId, Long schemeId, Long yearId, Long versionId, Long dataTypeId) {
        // Collects apply template ids from the scheme's type "1" records; duplicates are kept,
        // which does not change the in filter.
        List<Long> applyTemplateIds = new ArrayList<>(16);
        for (DynamicObject record : QueryServiceHelper.query(RECORD, "applytemplate",
                new QFilter("scheme", "=", schemeId).and("templatetype", "=", "1").toArray())) {
            applyTemplateIds.add(record.getLong("applytemplate"));
        }
        // With no apply template records the method returns false without querying apply bills;
        // otherwise any bill matching model, year, version, data type and one of the ids makes it
        // true.
        return !applyTemplateIds.isEmpty() && QueryServiceHelper.exists("eb_applybill", new QFilter("model", "=", modelId)
                .and("year", "=", yearId).and("version", "=", versionId).and("datatype", "=", dataTypeId)
                .and("applytemplate", "in", applyTemplateIds).toArray());
    }

    /** 符合条件的方案，按序号 */
    public DynamicObjectCollection querySchemeByQFilters(String selects, List<QFilter> filters) {
        // The caller chooses the selected fields and the filters; an empty filter list queries
        // every scheme.
        return QueryServiceHelper.query(SCHEME, selects, filters.toArray(new QFilter[0]), "seq");
    }

    /** 方案的分配记录中的模板与申请模板 */
    public DynamicObjectCollection queryTemplateBySchemeIds(List<Long> schemeIds) {
        return QueryServiceHelper.query(RECORD, "templatetype,template,applytemplate,applytemplate.name,scheme.name",
                new QFilter("scheme", "in", schemeIds).toArray());
    }

    /**
     * Exposes the per-scheme record limit of 10000 held in MAX_RECORD_COUNT.
     */
    public Integer getMaxRecordCount() {
        return MAX_RECORD_COUNT;
    }
}
