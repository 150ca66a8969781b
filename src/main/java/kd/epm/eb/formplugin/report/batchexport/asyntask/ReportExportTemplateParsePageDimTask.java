/*
 * Background task that works out the initial page-dimension members of the selected export
 * templates and sends them back as custom feedback data. It reads model, entity view, period,
 * version and data type ids from the parameter map and decodes the Base64-serialized process info
 * and template id set. It then delegates the computation to ReportBatchExportHelper, passing
 * feedbackProgress as the progress callback. The result is gzip-compressed to Base64 under the
 * INITIAL_MEMBERS key.
 */
package kd.epm.eb.formplugin.report.batchexport.asyntask;

import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.epm.eb.common.ebcommon.common.util.MapInitHelper;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.compress.NewGzipUtils;
import kd.epm.eb.formplugin.report.batchexport.entity.PageDimMemberInfo;
import kd.epm.eb.formplugin.report.batchexport.helper.ReportBatchExportHelper;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 分析导出模板页面维的初始成员
 *
 */
public class ReportExportTemplateParsePageDimTask extends AbstractTask {
    private static final Log log = LogFactory.getLog(ReportExportTemplateParsePageDimTask.class);

    public static final String AVAILABLE_MEMBERS = "pageDimAvailableMembers";

    /**
     * Key of the compressed result in the custom feedback data; a reader has to undo the gzip and
     * Base64 encoding to get the PageDimMemberInfo back.
     */
    public static final String INITIAL_MEMBERS = "pageDimInitialMembers";

    public static final String TEMPLATE_IDS = "templateIds";

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        Long modelId = IDUtils.toLong(map.get("modelId"));
        Long entityViewId = IDUtils.toLong(map.get("entityViewId"));
        Long periodId = IDUtils.toLong(map.get("periodId"));
        Long versionId = IDUtils.toLong(map.get("versionId"));
        Long dataTypeId = IDUtils.toLong(map.get("dataTypeId"));
        Pair<ProcessTypeEnum, Long> processInfo = (Pair<ProcessTypeEnum, Long>) SerializationUtils.deSerializeFromBase64((String) map.get("processInfo"));
        Set<Long> selectTemplateIds = (Set<Long>) SerializationUtils.deSerializeFromBase64((String) map.get("selectTemplateIds"));
        // With a null or empty template set the task only logs and returns, so no INITIAL_MEMBERS
        // data is sent.
        if (CollectionUtils.isEmpty(selectTemplateIds)) {
            log.info("selectTemplateIds is empty.");
            return;
        }

        ReportBatchExportHelper exportHelper = ReportBatchExportHelper.getInstance();
        // this::feedbackProgress lets the helper report progress through this task while it runs.
        PageDimMemberInfo<String> initialMembers = exportHelper.getTemplatePageDimInitialMembers(modelId, entityViewId, periodId, versionId, dataTypeId, processInfo, selectTemplateIds, this::feedbackProgress, null);
        feedbackCustomdata(MapInitHelper.ofMap(INITIAL_MEMBERS, NewGzipUtils.compressToBase64(initialMembers)));
    }

}
