/*
 * Finds and opens the ERP source report behind a traced data cell. Both public methods follow one
 * path: getTenAccountInfo resolves the tenant and account, buildQueryParam turns member and view
 * codes into ids through the model cache and adds report process fields, and invokeCrossTenantApi
 * sends the parameter, compressed to Base64, to the target tenant. The reply is a
 * FormShowParameter JSON. queryErpReport turns that JSON into at most one list item and turns
 * every failure into an empty list. openErpReport makes the form read-only, rebuilds it for
 * another tenant when needed, shows it, and raises KDBizException on failure.
 */
package kd.epm.eb.formplugin.datatrace.helper;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.erp.datarelquery.ErpRelQueryReportHelper;
import kd.epm.eb.business.erp.dto.datarelquery.EbCstyTenantInfo;
import kd.epm.eb.business.erp.dto.datarelquery.ErpDataRelQueryReportParam;
import kd.epm.eb.business.erp.service.datarelquery.ErpSrcModelReportOpenParamService;
import kd.epm.eb.business.workbench.dto.ReportEntryDto;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.ebcommon.common.util.MapInitHelper;
import kd.epm.eb.common.framework.bizevt.BizEvtContext;
import kd.epm.eb.common.framework.bizevt.BizFormViewInvoker;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.compress.NewGzipUtils;
import kd.epm.eb.common.xk.XKMerge;
import kd.epm.eb.formplugin.datatrace.dto.request.OpenSourceReportReq;
import kd.epm.eb.formplugin.datatrace.dto.shared.SourceReportItem;
import kd.epm.eb.formplugin.datatrace.scope.DataTraceBaseInfo;
import kd.epm.epbs.business.model.openapi.BizAppCommonWebApiService;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.openapi.bean.OpenApiRequest;

import org.apache.commons.lang3.StringUtils;

/**
 * ERP 来源报表查询辅助类
 */
public class DataTraceErpHelper {

    private static final Log log = LogFactory.getLog(DataTraceErpHelper.class);

    private DataTraceErpHelper() {
    }

    // region queryErpReport - 查询 ERP 来源报表

    /**
     * 查询 ERP 来源报表列表
     *
     * @param baseInfo 数据追溯基础参数（含 modelId、viewMap、processType、processId）
     * @param datasetId 数据集ID
     * @param memInfoMap 纬度成员编码信息
     * @return 来源报表列表，无配置时返回空列表
     */
    public static List<SourceReportItem> queryErpReport(DataTraceBaseInfo baseInfo, long datasetId,
                                                       Map<String, String> memInfoMap) {
        // A null model id or an empty set of member codes leaves nothing to trace, so the method
        // returns empty without any lookup or remote call.
        if (baseInfo == null || baseInfo.getModelId() == null || memInfoMap == null || memInfoMap.isEmpty()) {
            return Collections.emptyList();
        }
        final long modelId = baseInfo.getModelId();
        final Map<String, Long> viewMap = baseInfo.getViewMap();

        // Models with no ERP data receive scheme skip the tenant lookup and the remote call
        // entirely.
        if (!ErpRelQueryReportHelper.existErpDataReceiveScheme(modelId)) {
            return Collections.emptyList();
        }
        // stats gathers progress notes and is logged once on every exit path, including the catch
        // block.
        LogStats stats = new LogStats("queryErpReport:");
        try {
            EbCstyTenantInfo tenantInfo = ErpRelQueryReportHelper.getTenAccountInfo(modelId, datasetId,
                    memInfoMap);
            stats.add("tenantInfo:" + tenantInfo);
            ErpDataRelQueryReportParam param = buildQueryParam(modelId, datasetId, memInfoMap, viewMap, baseInfo,
                    tenantInfo);
            stats.add("param built");

            CustomApiResult<Object> result  = invokeCrossTenantApi(tenantInfo, param);
            stats.add("invokeApi status:" + result.isStatus());
            // A failed remote call is logged as a warning and reported as no sources rather than
            // as an error, so a caller that lists sources keeps working.
            if (!result.isStatus()) {
                log.info(stats.toString());
                log.warn("queryErpReport: cross-tenant call failed: " + result.getMessage());
                return Collections.emptyList();
            }
            // The data is cast to String; any other payload type throws ClassCastException, which
            // the catch below turns into an empty list.
            String formParamJson = (String) result.getData();
            if (StringUtils.isEmpty(formParamJson)) {
                log.info(stats.toString());
                return Collections.emptyList();
            }
            // The result is null when the JSON holds no readable ReportEntryDto or that DTO has no
            // report process id.
            SourceReportItem item = buildSourceReportItem(formParamJson);
            if (item == null) {
                log.info(stats.toString());
                return Collections.emptyList();
            }
            log.info(stats.toString());
            return Collections.singletonList(item);
        } catch (Exception e) {
            log.info(stats.toString());
            log.warn("queryErpReport: " + e.getMessage());
            return Collections.emptyList();
        }
    }

    // endregion

    // region openErpReport - 打开 ERP 来源报表

    /**
     * 打开 ERP 来源报表（业务报表）
     *
     * @param ctx 业务事件上下文（携带 client 和 scope）
     * @param req 打开来源报表请求
     */
    public static void openErpReport(BizEvtContext ctx, OpenSourceReportReq req) {
        // A missing context, scope or request does nothing: no form is shown and no error is
        // raised.
        if (ctx == null || ctx.scope() == null || req == null) {
            return;
        }
        // Base info comes from the scope bean "datatrace.baseInfo". Unlike queryErpReport, the
        // dataset id is taken from it and may be null.
        DataTraceBaseInfo baseInfo = ctx.scope().getBean("datatrace.baseInfo", DataTraceBaseInfo.class);
        if (baseInfo == null || baseInfo.getModelId() == null) {
            return;
        }
        final long modelId = baseInfo.getModelId();
        final Long datasetId = baseInfo.getDatasetId();
        final Map<String, Long> viewMap = baseInfo.getViewMap();
        final Map<String, String> memInfoMap = baseInfo.getMemInfoMap();

        LogStats stats = new LogStats("openErpReport:");
        try {
            // The request's own member codes win, and the base info map is used only when they are
            // null or empty. For example, a request memInfo of {} falls back to
            // baseInfo.getMemInfoMap().
            Map<String, String> dimMemInfoMap = req.getMemInfo() != null && !req.getMemInfo().isEmpty()
                    ? req.getMemInfo() : memInfoMap;
            EbCstyTenantInfo tenantInfo = ErpRelQueryReportHelper.getTenAccountInfo(modelId, datasetId,
                    dimMemInfoMap);
            // A null tenantInfo throws NullPointerException here, which the catch turns into the
            // generic "not ERP reported data" message.
            stats.add("tenantInfo isSelf:" + tenantInfo.isSelf());
            ErpDataRelQueryReportParam param = buildQueryParam(modelId, datasetId, dimMemInfoMap, viewMap,
                    baseInfo, tenantInfo);

            CustomApiResult<Object> result = invokeCrossTenantApi(tenantInfo, param);
            stats.add("invokeApi status:" + result.isStatus());
            // Unlike queryErpReport, a failed call reaches the user, carrying the remote message.
            if (!result.isStatus()) {
                throw new KDBizException(result.getMessage());
            }
            String formParamJson = (String) result.getData();
            if (StringUtils.isEmpty(formParamJson)) {
                throw new KDBizException(ResManager.loadKDString("未找到关联的来源报表。", "DataTraceErpHelper_1", "epm-eb-formplugin"));
            }

            FormShowParameter formShowParameter = FormShowParameter.fromJsonString(formParamJson);
            if (formShowParameter == null) {
                throw new KDBizException(ResManager.loadKDString("未找到关联的来源报表。", "DataTraceErpHelper_1", "epm-eb-formplugin"));
            }
            // The read-only flags are set on the returned parameter first, because the same-tenant
            // path shows this object directly.
            setReadonlyStatus(formShowParameter);

            // For another tenant a new show parameter is built for that tenant code and account.
            // Only custom params, including the flags just set, are copied onto it; then the
            // current global session id is attached and the read-only flags are set again.
            if (!tenantInfo.isSelf()) {
                FormShowParameter crossTenantParam = ErpRelQueryReportHelper.getTenantShowParameter(
                        tenantInfo.getTenantCode(), tenantInfo.getAccountId());
                if (formShowParameter.getCustomParams() != null) {
                    for (Map.Entry<String, Object> entry : formShowParameter.getCustomParams().entrySet()) {
                        crossTenantParam.setCustomParam(entry.getKey(), entry.getValue());
                    }
                }
                crossTenantParam.setSessionId(RequestContext.get().getGlobalSessionId());
                setReadonlyStatus(crossTenantParam);
                formShowParameter = crossTenantParam;
            }

            // The parameter is copied into a final local so the lambda below can capture it.
            FormShowParameter finalParam = formShowParameter;
            // Only a BizFormViewInvoker client can show the form. With any other client the method
            // ends without showing anything and without error.
            if (ctx.client() instanceof BizFormViewInvoker) {
                BizFormViewInvoker invoker = (BizFormViewInvoker) ctx.client();
                // Inside the UI side effect, setMainNewTabPage runs before showForm and uses the
                // current view's app id.
                invoker.withUiSideEffect(view -> {
                    XKMerge.setMainNewTabPage(view, finalParam, view.getFormShowParameter().getAppId());
                    view.showForm(finalParam);
                });
            }
            log.info(stats.toString());
        } catch (Exception e) {
            log.info(stats.toString());
            log.error("openErpReport error.", e);
            // Business exceptions pass through unchanged. Any other exception is replaced by the
            // generic "not ERP reported data" message, and the original appears only in the error
            // log.
            if (e instanceof KDBizException) {
                throw (KDBizException) e;
            } else {
                throw new KDBizException(ResManager.loadKDString("当前数据非ERP上报数据。",
                        "DataTraceErpHelper_2", "epm-eb-formplugin"));
            }
        }
    }

    // endregion

    // region buildQueryParam - 构造 ERP 查询参数

    /**
     * 构造 ERP 数据关联报表查询参数 {@link ErpDataRelQueryReportParam}。
     *
     * <p>包含租户信息（{@link EbCstyTenantInfo}）、纬度成员映射、维度视图映射、
     * 报表处理信息等，供跨租户 API 调用使用。</p>
     *
     * @param modelId 模型 ID
     * @param datasetId 数据集ID
     * @param memInfoMap 纬度成员编码信息
     * @param viewMap 纬度视图信息
     * @param baseInfo 数据追溯上下文（含 processId、processType）
     * @param tenantInfo 租户信息（由 {@link ErpRelQueryReportHelper#getTenAccountInfo} 获取）
     * @return 查询参数对象
     */
    private static ErpDataRelQueryReportParam buildQueryParam(long modelId, Long datasetId,
                                                             Map<String, String> memInfoMap,
                                                             Map<String, Long> viewMap,
                                                             DataTraceBaseInfo baseInfo,
                                                             EbCstyTenantInfo tenantInfo) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        ErpDataRelQueryReportParam param = new ErpDataRelQueryReportParam();
        // The page id joins the model id and the current millis; for example, model 100 at millis
        // 123456 gives "datatrace_erp_100_123456".
        param.setPageId("datatrace_erp_" + modelId + "_" + System.currentTimeMillis());
        // The process type number is null when the base info has no process type.
        param.setProcessType(
                baseInfo.getProcessType() != null ? baseInfo.getProcessType().getNumber() : null);
        param.setTenantInfo(tenantInfo);
        param.setDimMemInfoMap(memInfoMap);
        // The member codes are sent both as codes and as translated ids. viewMap serves both to
        // look up members and to build the view id map.
        param.setDimMemIdMap(getDimMemIdMap(memInfoMap, viewMap, modelCache));
        param.setDimViewIdMap(getDimViewIdMap(viewMap, modelCache));
        // The report process fields stay unset when the process id is null or zero.
        fillReportProcessInfo(param, baseInfo.getProcessId());
        return param;
    }

    // endregion

    // region getDimMemIdMap - 纬度成员编码转 ID

    /**
     * 将纬度成员编码转换为成员 ID
     *
     * @param dimMemInfoMap 纬度编码->成员编码
     * @param dimViewMap 纬度编码->视图ID
     * @param modelCache 模型缓存助手
     * @return 纬度ID->成员ID
     */
    private static Map<Long, Long> getDimMemIdMap(Map<String, String> dimMemInfoMap,
                                                  Map<String, Long> dimViewMap,
                                                  IModelCacheHelper modelCache) {
        Map<Long, Long> dimMemIdMap = new HashMap<>(16);
        // A null code map gives an empty, mutable map rather than null.
        if (dimMemInfoMap == null) {
            return dimMemIdMap;
        }
        dimMemInfoMap.forEach((dimNum, memNum) -> {
            Dimension dimension = modelCache.getDimension(dimNum);
            // The view id is null when there is no view map or no entry for this dimension, and it
            // is passed to getMember as it is.
            Long viewId = dimViewMap != null ? dimViewMap.get(dimNum) : null;
            Member member = modelCache.getMember(dimNum, viewId, memNum);
            // Pairs whose dimension or member is not in the cache are dropped without notice, so
            // the result can be smaller than the input. For example, {Entity:E01, Account:X} with
            // X unknown gives only {entityDimId: E01 member id}.
            if (dimension != null && member != null) {
                dimMemIdMap.put(dimension.getId(), member.getId());
            }
        });
        return dimMemIdMap;
    }

    // endregion

    // region getDimViewIdMap - 纬度编码转 ID

    /**
     * 将纬度编码转换为纬度 ID
     *
     * @param dimViewMap 纬度编码->视图ID
     * @param modelCache 模型缓存助手
     * @return 纬度ID->视图ID
     */
    private static Map<Long, Long> getDimViewIdMap(Map<String, Long> dimViewMap,
                                                    IModelCacheHelper modelCache) {
        Map<Long, Long> dimViewIdMap = new HashMap<>(16);
        if (dimViewMap == null) {
            return dimViewIdMap;
        }
        // Only the keys are translated, from dimension code to dimension id; view ids are copied
        // unchanged, and unknown dimensions are dropped.
        dimViewMap.forEach((dim, viewId) -> {
            Dimension dimension = modelCache.getDimension(dim);
            if (dimension != null) {
                dimViewIdMap.put(dimension.getId(), viewId);
            }
        });
        return dimViewIdMap;
    }

    // endregion

    // region fillReportProcessInfo - 填充报表处理信息

    /**
     * 根据 reportProcessId 填充报表处理信息。
     *
     * <p>查询 {@code eb_reportprocess} 表获取实体、版本、数据类型、期间、模板等信息，
     * 填充 ERP 查询参数中的报表处理信息字段。</p>
     *
     * @param param ERP 查询参数对象
     * @param reportProcessId 报表处理记录ID
     */
    private static void fillReportProcessInfo(ErpDataRelQueryReportParam param, Long reportProcessId) {
        // Zero counts the same as null: there is no record to read.
        if (reportProcessId == null || reportProcessId == 0L) {
            return;
        }
        // One query reads the id and the number of template, entity, version, datatype and period
        // from the single matching row.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_reportprocess",
                "template,template.number,entity,entity.number,version,version.number,datatype,datatype.number,period,period.number",
                new QFilter("id", "=", reportProcessId).toArray());
        // When no row matches, the entity, version, datatype, period and template fields of the
        // parameter stay unset.
        if (dynamicObject != null) {
            param.setEntityId(dynamicObject.getLong("entity"));
            param.setEntityNum(dynamicObject.getString("entity.number"));
            param.setVersionId(dynamicObject.getLong("version"));
            param.setVersionNum(dynamicObject.getString("version.number"));
            param.setDatatypeId(dynamicObject.getLong("datatype"));
            param.setDatatypeNum(dynamicObject.getString("datatype.number"));
            param.setPeriodId(dynamicObject.getLong("period"));
            param.setPeriodNum(dynamicObject.getString("period.number"));
            param.setTemplateId(dynamicObject.getLong("template"));
            param.setTemplateNum(dynamicObject.getString("template.number"));
        }
    }

    // endregion

    // region buildSourceReportItem - 构建来源报表列表项

    /**
     * 构建来源报表列表项
     *
     * <p>从表单参数中的 ReportEntryDto 读取报表信息，解析失败时返回 null。</p>
     */
    static SourceReportItem buildSourceReportItem(String formParamJson) {
        try {
            FormShowParameter formShowParameter = FormShowParameter.fromJsonString(formParamJson);
            if (formShowParameter == null) {
                return null;
            }
            // The report data is read only from the "ReportEntryDto" custom param, which is
            // expected to be a Base64 String of a serialized ReportEntryDto.
            Object reportEntryDtoObj = formShowParameter.getCustomParam("ReportEntryDto");
            if (reportEntryDtoObj == null) {
                return null;
            }
            ReportEntryDto reportEntryDto = (ReportEntryDto) SerializationUtils.deSerializeFromBase64(
                    (String) reportEntryDtoObj);
            // The report process id is required because it becomes the item id.
            if (reportEntryDto == null || reportEntryDto.getReportProcessId() == null) {
                return null;
            }
            SourceReportItem item = new SourceReportItem();
            item.setId(String.valueOf(reportEntryDto.getReportProcessId()));
            // Every item gets the same localized system name.
            item.setSystemName(ResManager.loadKDString("双层ERP", "DataTraceErpHelper_3", "epm-eb-formplugin"));
            item.setName(reportEntryDto.getTemplateName());
            item.setTemplateNum(reportEntryDto.getTemplateNumber());
            item.setOrgNum(reportEntryDto.getEntityNumber());
            item.setOrgName(reportEntryDto.getEntityName());
            item.setModelNum(reportEntryDto.getModelNumber());
            item.setModelName(reportEntryDto.getModelName());
            // The status code prefers the actual status when it is non-empty and otherwise uses
            // status; the status name always comes from getStatusName.
            item.setStatusCode(kd.epm.eb.common.utils.StringUtils.isNotEmpty(reportEntryDto.getActualStatus())
                    ? reportEntryDto.getActualStatus() : reportEntryDto.getStatus());
            item.setStatusName(reportEntryDto.getStatusName());
            return item;
        } catch (Exception e) {
            log.warn("buildSourceReportItem error: " + e.getMessage(), e);
            return null;
        }
    }

    // endregion

    // region invokeCrossTenantApi - 跨租户 API 调用

    /**
     * 通过跨租户 API 调用目标租户的 {@code ErpSrcModelReportOpenParamService}。
     *
     * <p>构建 {@link OpenApiRequest} 请求，传入 ERP 查询参数（压缩后的 Base64），
     * 返回的 {@link String} 为 {@link FormShowParameter} 的 JSON 序列化形式。</p>
     *
     * @param tenantInfo 目标租户信息
     * @param param ERP 查询参数
     * @return API 调用结果
     */
    static CustomApiResult<Object> invokeCrossTenantApi(EbCstyTenantInfo tenantInfo, ErpDataRelQueryReportParam param ) {
        // The request names the service class to run on the target, the BGM app number, and one
        // param, "erpDataRelQueryReportParam", holding the compressed Base64 form of param. The
        // result comes back unchanged; callers check isStatus and read getData as the JSON string.
        return BizAppCommonWebApiService.INSTANCE.invokeApi(tenantInfo, new OpenApiRequest(MapInitHelper.ofMap(
                "className", ErpSrcModelReportOpenParamService.class.getName(),
                "appNum", AppTypeEnum.BGM.getAppNum(),
                "params", MapInitHelper.ofMap("erpDataRelQueryReportParam",
                        NewGzipUtils.compressToBase64(param))
        )));
    }

    // endregion

    /**
     * 基础参数配置，ERP 数据追溯界面默认都是只读，不能编辑。
     *
     * @param formShowParameter 弹框参数
     */
    private static void setReadonlyStatus(FormShowParameter formShowParameter) {
        if (formShowParameter == null) {
            return;
        }
        // Both flags overwrite any existing values under the same keys, so calling this twice, as
        // openErpReport does for other tenants, gives the same result.
        formShowParameter.setCustomParam("openSourceParam", "1");
        formShowParameter.setCustomParam("readonly", "true");
    }
}
