/*
 * Keeps the current user's batch-export settings as one JSON string, stored under the key
 * "<userId>bgm_reportexport" in group "bgm_reportexport", and reads them back as a
 * ReportExportUserRemember. When no JSON value is stored, the settings are rebuilt from the
 * separate per-setting entries that ExportReportListUserRememberController keeps under the same
 * group. If neither form exists, null is returned.
 */
package kd.epm.eb.formplugin.report.excel.controller;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.userremember.entity.UserRememberEntity;
import kd.epm.eb.business.userremember.service.UserRememberService;
import kd.epm.eb.formplugin.report.excel.entity.ReportExportUserRemember;
import kd.epm.eb.spread.report.excel.constant.ReportExportTypeEnum;

public class ReportBatchExportUserRememberController {

    /**
     * Created eagerly when the class loads; getInstance always returns this one object.
     */
    private static final ReportBatchExportUserRememberController instance = new ReportBatchExportUserRememberController();

    public static ReportBatchExportUserRememberController getInstance(){
        return instance;
    }

    private static final Log log = LogFactory.getLog(ReportBatchExportUserRememberController.class);

    private static final String USER_REMEMBER_KEY = "bgm_reportexport";

    /**
     * 保存记忆规则数据
     * @param userRemember
     */
    public void saveReportExportUserRemember(ReportExportUserRemember userRemember) {
        // The whole settings object is serialized to JSON, so a single entry replaces the older
        // one-entry-per-setting layout.
        UserRememberService.getInstance().saveRemember(getCurUserId() + USER_REMEMBER_KEY, SerializationUtils.toJsonString(userRemember),USER_REMEMBER_KEY);
    }

    /**
     * 获取批量导出记忆规则数据
     * 包含旧数据
     * @return
     */
    public ReportExportUserRemember getReportExportUserRemember() {
        //获取新规则记忆
        UserRememberEntity userRemember = UserRememberService.getInstance().getUserRemember(getCurUserId() + USER_REMEMBER_KEY,USER_REMEMBER_KEY);
        // A non-null stored value is taken as the new JSON form and deserialized directly, and the
        // older entries are not consulted.
        if (userRemember.getValue() != null) {
            log.info("userRemember:" + userRemember.getValue());
            return SerializationUtils.fromJsonString(userRemember.getValue(), ReportExportUserRemember.class);
        } else {
            //获取旧规则记忆
            ExportReportListUserRememberController controller = ExportReportListUserRememberController.getInstance();
            UserRememberEntity fileNameRemember = controller.getFileNameRemember("bgm_reportexport");
            // The older layout counts as present only when a file-name entry exists. The
            // sheet-name, divide-cell and page-dimension entries are optional and are applied one
            // by one.
            if (fileNameRemember != null) {
                UserRememberEntity sheetNameRemember = controller.getSheetNameRemember("bgm_reportexport");
                UserRememberEntity isDivideCell = controller.getIsDivideCell("bgm_reportexport");
                UserRememberEntity isIncludePageDim = controller.getIsIncludePageDim("bgm_reportexport");
                // The fallback always uses the EXPORT_TEMPLATE_DATA type, and it does not carry
                // over the member display format.
                ReportExportUserRemember remember = new ReportExportUserRemember(ReportExportTypeEnum.EXPORT_TEMPLATE_DATA);
                remember.setFileNamingRuleJson(fileNameRemember.getValue());
                if (sheetNameRemember != null) {
                    remember.setSheetNamingRuleJson(sheetNameRemember.getValue());
                }
                if (isDivideCell != null) {
                    // Boolean.parseBoolean returns true only for "true" in any letter case; a null
                    // or any other text gives false.
                    remember.setDivideCell(Boolean.parseBoolean(isDivideCell.getValue()));
                }
                if (isIncludePageDim != null) {
                    remember.setIncludePageDim(Boolean.parseBoolean(isIncludePageDim.getValue()));
                }
                log.info("remember:" + SerializationUtils.toJsonString(remember));
                return remember;
            }
        }
        // Reached when there is neither a JSON value nor a file-name entry from the older layout.
        return null;
    }

    private Long getCurUserId() {
        return RequestContext.get().getCurrUserId();
    }
}
