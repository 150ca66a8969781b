/*
 * Prepares show parameters for opening the execution record query directly from a URL redirect. It
 * turns a model number, an optional dataset number and a JSON map of dimension number to member
 * number into model id, dataset id and a Base64-serialized map of dimension to a single-member id
 * list. Missing input or a failed lookup ends the work early, keeping whatever was set so far, and
 * the redirect flag is set only at the very end. isFromUrlRedirect reads that flag from a page
 * cache rather than from the show parameter, so it is true only once the value has been put into
 * that cache under the same key.
 */
package kd.epm.eb.formplugin.executeanalyse;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.base.JsonUtils;

/**
 * URL 重定向直接打开时的参数整理。
 */
public class RelQueryExecuteRecordOpenUtils {

    private static final Log log = LogFactory.getLog(RelQueryExecuteRecordOpenUtils.class);

    private RelQueryExecuteRecordOpenUtils() {
    }

    static final String KEY_FROM_URL_REDIRECT = "isFromUrlRedirect";

    private static final String KEY_DIM_KEY_VALUE_MAP = "dimKeyValueMap";

    public static void fillUrlDirectOpenParams(FormShowParameter formShowParameter) {
        if (formShowParameter == null) {
            return;
        }
        // Without dimMembers nothing is changed, not even the model id.
        Object dimMembersObj = formShowParameter.getCustomParam("dimMembers");
        if (dimMembersObj == null || StringUtils.isEmpty(dimMembersObj.toString())) {
            return;
        }
        String modelNumber = (String) formShowParameter.getCustomParam("modelNumber");
        if (StringUtils.isEmpty(modelNumber)) {
            return;
        }
        // The model is matched by its shownumber field, not by id.
        DynamicObject modelObj = QueryServiceHelper.queryOne("epm_model", "id",
                new QFilter[]{new QFilter("shownumber", "=", modelNumber)});
        if (modelObj == null) {
            log.error("fillUrlDirectOpenParams：{}", modelNumber);
            return;
        }
        Long modelId = modelObj.getLong("id");
        if (IDUtils.isEmptyLong(modelId)) {
            log.error("fillUrlDirectOpenParams: ：{}", modelNumber);
            return;
        }
        // Set before the dataset and member steps, so an early return below still leaves the model
        // id on the parameter but no redirect flag.
        formShowParameter.setCustomParam("model", modelId);

        String datasetNumber = (String) formShowParameter.getCustomParam("datasetNumber");
        // The dataset is optional and looked up within this model only; if it is absent or not
        // found, no "dataset" parameter is set.
        if (StringUtils.isNotEmpty(datasetNumber)) {
            DynamicObject datasetObj = QueryServiceHelper.queryOne("eb_dataset", "id",
                    new QFilter[]{new QFilter("model", "=", modelId), new QFilter("number", "=", datasetNumber)});
            if (datasetObj != null) {
                Long datasetId = datasetObj.getLong("id");
                if (!IDUtils.isEmptyLong(datasetId)) {
                    formShowParameter.setCustomParam("dataset", datasetId);
                }
            }
        }

        Map<String, String> dimMembersMap;
        // A malformed JSON map is logged and ends the method without setting the redirect flag.
        try {
            dimMembersMap = JsonUtils.readValue(dimMembersObj.toString(),
                    new TypeReference<HashMap<String, String>>() {});
        } catch (Exception ex) {
            log.error("dimMembers JSON parse failed: {}", dimMembersObj, ex);
            return;
        }
        if (dimMembersMap == null || dimMembersMap.isEmpty()) {
            return;
        }

        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        Map<String, List<Long>> dimKeyValueMap = new HashMap<>(16);
        // E.g. {"D1":"M1"} with M1 found in D1 becomes {"D1":[M1's id]}; members that cannot be
        // resolved are dropped.
        for (Map.Entry<String, String> entry : dimMembersMap.entrySet()) {
            Member member = modelCacheHelper.getMember(entry.getKey(), entry.getValue());
            if (member != null) {
                dimKeyValueMap.put(entry.getKey(), Collections.singletonList(member.getId()));
            }
        }
        // Written even when no member resolved, so the redirect flag can accompany an empty map.
        formShowParameter.setCustomParam(KEY_DIM_KEY_VALUE_MAP, SerializationUtils.serializeToBase64(dimKeyValueMap));
        formShowParameter.setCustomParam(KEY_FROM_URL_REDIRECT, "true");
    }

    public static boolean isFromUrlRedirect(IPageCache pageCache) {
        return "true".equals(pageCache.get(KEY_FROM_URL_REDIRECT));
    }
}
