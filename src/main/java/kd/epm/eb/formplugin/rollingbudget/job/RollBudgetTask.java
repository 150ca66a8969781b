/*
 * Turns a scheduled job's parameter map into a RollBudgetRequest and runs the rolling-budget
 * service with it, reporting progress and a result map back to the scheduler. Parameters are read
 * and checked first: the model is resolved from an id or a number, JSON lists are parsed, and
 * compressed custom-dimension conditions are decoded and expanded. A failure in this phase throws
 * out of execute with no custom data reported. Only once the request is complete does the guarded
 * run start, where any exception becomes a failed status and a message in the custom data.
 */
package kd.epm.eb.formplugin.rollingbudget.job;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.compress.NewGzipUtils;
import kd.epm.eb.common.versioncopy.VersionCopyConditionDto;
import kd.epm.eb.formplugin.rollingbudget.RollRangeHelper;
import kd.epm.eb.formplugin.rollingbudget.dto.RollBudgetRequest;
import kd.epm.eb.formplugin.rollingbudget.service.RollBudgetService;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

public class RollBudgetTask extends AbstractTask {
    private static final Log log = LogFactory.getLog(RollBudgetTask.class);
    /**
     * Kept on the instance as well as on the request; it is cast directly, so the map value must
     * already be a Long.
     */
    private Long transportLogId;

    @SuppressWarnings("unchecked")
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {

        log.info("滚动预算定时任务参数："+ JSON.toJSONString(map));
        Map<String, Object> returnData = new HashMap<>(16);
        // A null map ends the job at full progress without sending any custom data.
        if(map == null){
            feedbackProgress(100);
            return ;
        }
        Long modelId = MapUtils.getLong(map,"modelId");
          // A missing modelId falls back to looking up epm_model by its shownumber using the
          // modelNumber parameter; no match throws.
          if(modelId ==null){
              String modelNumber = MapUtils.getString(map, "modelNumber");
              DynamicObject model = QueryServiceHelper.queryOne("epm_model", "id", new QFilter("shownumber", "=",modelNumber).toArray());
              if(model == null) {
                  throw new KDBizException(ResManager.loadResFormat("编码为%s的体系不存在。","DataIntegrationTaskBase_1", "epm-eb-business", modelNumber));
              }
              modelId =model.getLong("id");
          }
        if(modelId==null){
            throw new KDBizException(ResManager.loadKDString("体系id不存在。","ModelDataUploadTask_3","epm-eb-formplugin"));
        }
        RollBudgetRequest rollBudgetRequest = new RollBudgetRequest();
        rollBudgetRequest.setModelId(modelId);
        String initType = MapUtils.getString(map, "initType");
        // An empty or missing init type becomes "1".
        initType = StringUtils.isEmpty(initType)?"1":initType;

        rollBudgetRequest.setInitType(initType);
        Boolean hasData = MapUtils.getBoolean(map, "hasData");
        hasData = hasData != null && hasData;
        rollBudgetRequest.setHasData(hasData);
        rollBudgetRequest.setTarDataTypeNumber(MapUtils.getString(map, "tarDataTypeNumber"));

        // The scheme list arrives as JSON array text, for example "[\"S1\",\"S2\"]", and is cast
        // to String before parsing.
        String schemeString = (String) map.get("schemeNumbers");
        if (StringUtils.isNotEmpty(schemeString)) {
            List<String> schemeNumberList = (List<String>) SerializationUtils.fromJsonString(schemeString, List.class);
            rollBudgetRequest.setSchemeNumbers(schemeNumberList);
        }
        // Both audit-trail lists start empty so the size checks below still work when a parameter
        // is absent, but an empty list is never set on the request.
        List<String> tarAuditTrailNumbers = new ArrayList<>(16);
        String tarAuditTrailNumberJson = (String) map.get("tarAuditTrailNumbers");
        if (StringUtils.isNotEmpty(tarAuditTrailNumberJson)) {
            tarAuditTrailNumbers = (List<String>) SerializationUtils.fromJsonString(tarAuditTrailNumberJson, List.class);
            rollBudgetRequest.setTarAuditTrailNumbers(tarAuditTrailNumbers);
        }
        List<String> srcAuditTrailNumbers = new ArrayList<>(16);
        String srcAuditTrailNumberJson = (String) map.get("srcAuditTrailNumbers");
        if (StringUtils.isNotEmpty(srcAuditTrailNumberJson)) {
            srcAuditTrailNumbers = (List<String>) SerializationUtils.fromJsonString(srcAuditTrailNumberJson, List.class);
            rollBudgetRequest.setSrcAuditTrailNumbers(srcAuditTrailNumbers);
        }
        Long bizModelId = MapUtils.getLong(map, "bizModelId");
        if (bizModelId != null && bizModelId > 0) {
            rollBudgetRequest.setBizModelId(bizModelId);
        }
        // 自定义维度滚动范围：解析压缩后的 customDimConditions 并展开为各维度成员集合
        String customDimConditionsStr = MapUtils.getString(map, "customDimConditions");
        List<VersionCopyConditionDto> conditions = null;
        // The condition list stays null when the parameter is empty, and buildRangeDesc still
        // receives that null.
        if (StringUtils.isNotEmpty(customDimConditionsStr)) {
            try {
                // The parameter is Base64 text of gzip-compressed JSON. Any failure in decoding or
                // expansion is logged and stops the job.
                String conditionJson = (String) NewGzipUtils.unCompressFormBase64(customDimConditionsStr);
                conditions = SerializationUtils.fromJsonStringToList(conditionJson, VersionCopyConditionDto.class);
                rollBudgetRequest.setCustomDimConditions(conditions);
                Map<String, Set<String>> customDimRange = RollRangeHelper.expandConditions(modelId, conditions);
                if (customDimRange != null && !customDimRange.isEmpty()) {
                    rollBudgetRequest.setCustomDimRange(customDimRange);
                }
            } catch (Exception ex) {
                log.warn("parse customDimConditions fail", ex);
                throw new KDBizException(ResManager.loadKDString("自定义维度滚动范围解析失败。", "RollBudgetTask_4", "epm-eb-formplugin"));
            }
        }
        rollBudgetRequest.setRangeDesc(RollRangeHelper.buildRangeDesc(modelId, conditions));
        // With source absent and target ["A"], the sizes 0 and 1 differ and the job stops here.
        if (srcAuditTrailNumbers.size() != tarAuditTrailNumbers.size()) {
            throw new KDBizException(ResManager.loadKDString("源版本和目标版本的线索维度成员数量不匹配。", "EbRollInitV2Plugin_19", "epm-eb-formplugin"));
        }
        // A single pair such as ["A"] to ["B"] is allowed, but with more than one member the lists
        // must be equal in order, so ["A","B"] against ["B","A"] is rejected.
        if (srcAuditTrailNumbers.size() > 1 && !srcAuditTrailNumbers.equals(tarAuditTrailNumbers)) {
            throw new KDBizException(ResManager.loadKDString("源版本和目标版本的线索多选时需要一一对应。", "RollBudgetTask_3", "epm-eb-formplugin"));
        }

        if(map.get("transportLogId")!=null){
            this.transportLogId = (Long) map.get("transportLogId");
            rollBudgetRequest.setTransportLogId(transportLogId);
        }
        rollBudgetRequest.setLoginIp((String)map.get("loginIp"));
        String errorMessage = "";
        try {
            List<String> schemeNumbers =  rollBudgetRequest.getSchemeNumbers();
            // With no schemes the job returns at full progress and sends no custom data.
            if (CollectionUtils.isEmpty(schemeNumbers)){
                feedbackProgress(100);
                return ;
            }
            RollBudgetService rollBudgetService = new RollBudgetService(rollBudgetRequest);
            feedbackProgress(0, ResManager.loadKDString("正在进行滚动预算", "RollBudgetTask_1", "epm-eb-formplugin"), null);
            rollBudgetService.rollBudget();
            returnData.put("status","success");
            feedbackProgress(100);
            Thread.sleep(0);
        } catch (Exception e) {
            // A business exception passes its own message through, while any other exception is
            // replaced by a generic message; the full exception is logged either way.
            if (e instanceof KDBizException) {
                errorMessage = e.getMessage();
            } else {
                errorMessage = ResManager.loadKDString("滚动预算发生异常，请联系管理员查看日志。", "RollBudgetTask_2", "epm-eb-formplugin");
            }
            returnData.put("status","failed");
            returnData.put("exportResult",errorMessage);
            log.error(e);
        }
        // Reached after both success and caught failure, so the scheduler sees status "success" or
        // "failed", with exportResult set only on failure.
        feedbackCustomdata(returnData);
    }
}
