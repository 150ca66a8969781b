package kd.epm.eb.business.reportscheme.service;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 方案的下达记录（eb_schemeassign：方案、预算期间、数据类型、版本、下达时间、默认下达、变量值）
 */
public class ReportSchemeAssignService {
    private static final ReportSchemeAssignService INSTANCE = new ReportSchemeAssignService();
    private static final String ASSIGN = "eb_schemeassign";

    public static ReportSchemeAssignService getInstance() {
        return INSTANCE;
    }

    /** 方案的下达记录 */
    public DynamicObjectCollection queryRecordByScheme(List<Long> schemeIds) {
        return QueryServiceHelper.query(ASSIGN, "id,scheme,year,datatype,version", new QFilter("scheme", "in", schemeIds).toArray());
    }

    /** 体系中这些方案的下达记录 */
    public DynamicObject[] queryRecordByModel(Long modelId, Set<Long> schemeIds) {
        return BusinessDataServiceHelper.load(ASSIGN, "*", new QFilter("model", "=", modelId).and("scheme", "in", schemeIds).toArray());
    }

    public DynamicObject[] queryRecordByQFilters(List<QFilter> filters) {
        return BusinessDataServiceHelper.load(ASSIGN, "*", filters.toArray(new QFilter[0]));
    }
}
