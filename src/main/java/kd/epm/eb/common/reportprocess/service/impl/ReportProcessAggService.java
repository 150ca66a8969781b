/*
 * Decides whether a release can be withdrawn by looking for report instances that are in progress,
 * completed or tied to an approval bill. createDeleteRptProcessRequestV2 spreads the template and
 * organization list into one request per period, data type and version. checkRequestHasApproveBill
 * then expands each organization through the view, subtracts removed organizations and runs one
 * existence query per pair.
 */
package kd.epm.eb.common.reportprocess.service.impl;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.tuple.Triple;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.reportprocess.entity.dto.TemplateEntityDto;
import kd.epm.eb.common.reportprocess.entity.request.BaseRptProcessRequest;
import kd.epm.eb.common.reportprocess.helper.MemberHelper;

/**
 * 下达涉及的报表实例（eb_reportprocess）：已提交或已审核（或已生成审批单）的实例不能随下达取消或移除
 */
public class ReportProcessAggService {
    private static final ReportProcessAggService INSTANCE = new ReportProcessAggService();

    public static ReportProcessAggService getInstance() {
        return INSTANCE;
    }

    /** 每个（预算期间、数据类型、版本）组合一个请求，含全部模板与组织 */
    public List<BaseRptProcessRequest> createDeleteRptProcessRequestV2(Long orgViewId, Long modelId,
                                                                       List<Triple<Long, Long, Long>> yearDataTypeVersions,
                                                                       List<TemplateEntityDto> templateEntities) {
        // Example: two triples give two requests sharing one templateEntities list; an empty
        // triple list gives an empty result.
        List<BaseRptProcessRequest> requests = new ArrayList<>(yearDataTypeVersions.size());
        for (Triple<Long, Long, Long> pdv : yearDataTypeVersions) {
            requests.add(new BaseRptProcessRequest(modelId, orgViewId, pdv.getLeft(), pdv.getMiddle(), pdv.getRight(),
                    templateEntities));
        }
        return requests;
    }

    /** 请求中是否有已提交或已审核的报表实例 */
    public boolean checkRequestHasApproveBill(List<BaseRptProcessRequest> requests, Long modelId) {
        return !checkRequestHasApproveBill(requests, modelId, true).isEmpty();
    }

    /**
     * 有已提交或已审核报表实例的模板与组织；firstOnly 为 true 时找到一个即止
     */
    public Set<TemplateEntityDto> checkRequestHasApproveBill(List<BaseRptProcessRequest> requests, Long modelId,
                                                             boolean firstOnly) {
        Set<TemplateEntityDto> failed = new LinkedHashSet<>(16);
        for (BaseRptProcessRequest request : requests) {
            for (TemplateEntityDto dto : request.getTemplateEntities()) {
                // A pair already known to block is not queried again for later periods; equality
                // ignores deleteEntity, so pairs that differ only there count as one.
                if (failed.contains(dto)) {
                    continue;
                }
                // MemberHelper returns a new set on every call, so removing deleted organizations
                // below leaves the model cache untouched.
                Set<Long> orgIds = MemberHelper.getEntityIdSetByView(ModelCacheContext.getOrCreate(modelId),
                        request.getOrgViewId(), dto.getEntityId(), dto.getRange());
                if (dto.getDeleteEntity() != null) {
                    orgIds.removeAll(dto.getDeleteEntity());
                }
                // An instance blocks when its status is UNDERWAY or COMPLETED, or when any
                // approval bill is linked, and the model, period, data type, version, template and
                // organization conditions all hold.
                QFilter filter = new QFilter("model", "=", modelId)
                        .and("period", "=", request.getYearId())
                        .and("datatype", "=", request.getDataTypeId())
                        .and("version", "=", request.getVersionId())
                        .and("template", "=", dto.getTemplateId())
                        .and("entity", "in", orgIds)
                        .and(new QFilter("status", "in", new String[]{BgTaskStateEnum.UNDERWAY.getNumber(),
                                BgTaskStateEnum.COMPLETED.getNumber()}).or("approvebill", "!=", 0L));
                // If expansion minus removals leaves no organization, the pair cannot match and no
                // query is sent.
                if (!orgIds.isEmpty() && QueryServiceHelper.exists("eb_reportprocess", filter.toArray())) {
                    failed.add(dto);
                    // With firstOnly the one-element set returns at once; otherwise the
                    // LinkedHashSet keeps blocking pairs in the order they were found.
                    if (firstOnly) {
                        return failed;
                    }
                }
            }
        }
        return failed;
    }
}
