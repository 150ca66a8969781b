/*
 * Decodes the request, queries one report process in this system and builds the workbench form
 * parameters from it. Every early exit still answers success, so a caller can tell "not found"
 * only by the empty data.
 */
package kd.epm.eb.business.erp.service.datarelquery;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.erp.dto.datarelquery.ErpDataRelQueryReportParam;
import kd.epm.eb.business.workbench.dto.ReportEntryDto;
import kd.epm.eb.common.utils.compress.NewGzipUtils;

/**
 * ERP 来源体系一侧的开放服务：按 {@code ErpDataRelQueryReportParam} 找出来源报表并给出打开它的表单参数。
 * 它在来源租户中运行，由跨租户开放接口按类名调用其 doCustomService。
 * 来源报表：与当前报表模板编码、组织、期间、版本、数据类型编码相同，而模板不是当前报表模板的报表（来源体系中的那张）；
 * 返回打开它的表单参数（JSON，自定义参数 ReportEntryDto 为报表信息的 Base64），找不到时数据为空。
 */
public class ErpSrcModelReportOpenParamService {

    public CustomApiResult<Object> doCustomService(Map<String, Object> params) {
        // The key erpDataRelQueryReportParam must hold the gzip-compressed Base64 form of the
        // parameter object; an object of another type fails the cast.
        ErpDataRelQueryReportParam param = (ErpDataRelQueryReportParam) NewGzipUtils.unCompressFormBase64(
                (String) params.get("erpDataRelQueryReportParam"));
        if (param == null || param.getTemplateNum() == null) {
            return CustomApiResult.success(null);
        }
        // Matching the caller's template number while excluding its template id picks this
        // system's copy of the same template, so the caller's own report never matches.
        QFilter filter = new QFilter("template.number", "=", param.getTemplateNum())
                .and("template", "!=", param.getTemplateId())
                .and("entity.number", "=", param.getEntityNum())
                .and("period.number", "=", param.getPeriodNum())
                .and("version.number", "=", param.getVersionNum())
                .and("datatype.number", "=", param.getDatatypeNum());
        // queryOne yields a single row, so when several processes match, only one is opened.
        DynamicObject process = QueryServiceHelper.queryOne("eb_reportprocess",
                ReportEntryDto.PROCESS_FIELDS + ",model,model.number,model.name,entity.number,entity.name", filter.toArray());
        if (process == null) {
            return CustomApiResult.success(null);
        }
        ReportEntryDto dto = ReportEntryDto.of(process);
        // The entity and model numbers and names come from the extra columns appended after
        // PROCESS_FIELDS.
        dto.setEntityNumber(process.getString("entity.number"));
        dto.setEntityName(process.getString("entity.name"));
        dto.setModelNumber(process.getString("model.number"));
        dto.setModelName(process.getString("model.name"));
        Map<String, Object> customParams = new LinkedHashMap<>(8);
        // The report entry travels as a Base64 serialized object. The model id and the version,
        // data type and period ids go as plain values for the form's range.
        customParams.put("ReportEntryDto", SerializationUtils.serializeToBase64(dto));
        customParams.put("model", process.getLong("model"));
        customParams.put("rangeversion", dto.getVersionId());
        customParams.put("rangedatatype", dto.getDatatypeId());
        customParams.put("rangeperiod", dto.getPeriodId());
        // Linked maps keep the keys in insertion order in the JSON text.
        Map<String, Object> formParam = new LinkedHashMap<>(2);
        formParam.put("formId", "eb_workbenchreport");
        formParam.put("customParams", customParams);
        return CustomApiResult.success(JSON.toJSONString(formParam));
    }
}
