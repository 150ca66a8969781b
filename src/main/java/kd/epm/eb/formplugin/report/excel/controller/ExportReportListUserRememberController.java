/*
 * Saves and reads the current user's report-export preferences through UserRememberService: the
 * file naming rule, the sheet naming rule, whether to divide cells, whether to include the page
 * dimension, and the member display format. Each setting is stored under its own key, made of the
 * current user's id plus a fixed suffix, so one user's choices never overwrite another's. Callers
 * pass a keyGroup, which is forwarded unchanged to the service on both save and read. The single
 * shared instance comes from getInstance.
 */
package kd.epm.eb.formplugin.report.excel.controller;

import kd.bos.context.RequestContext;
import kd.epm.eb.business.userremember.entity.UserRememberEntity;
import kd.epm.eb.business.userremember.service.UserRememberService;

public class ExportReportListUserRememberController {

    /**
     * Holder class: INSTANCE is built the first time getInstance reads it, and the JVM's class
     * initialization makes sure it is built only once, even under concurrent calls.
     */
    private static class InnerClass {
        private final static ExportReportListUserRememberController INSTANCE = new ExportReportListUserRememberController();
    }

    public static ExportReportListUserRememberController getInstance() {
        return  InnerClass.INSTANCE;
    }

    private ExportReportListUserRememberController() {
    }

    private final static UserRememberService userRememberService = UserRememberService.getInstance();

    /**
     * Suffixes appended to the user id to form a key. Each setting has its own suffix, so the five
     * settings of one user don't collide.
     */
    private final static String DIVIDE_CELL_REMEMBER_KEY = "#isDivideCell";

    private final static String INCLUDE_PAGE_DIM_REMEMBER_KEY = "#isIncludePageDim";

    private final static String FILENAME_REMEMBER_KEY = "#fileName";

    private final static String SHEET_NAME_REMEMBER_KEY = "#sheeName";

    private final static String MEMBER_SHOW_TYPE_KEY = "#memberShowType";

    /**
     * 保存文件命名规则记忆
     * @param rememberValue
     */
    public void saveFileNameRemember(Object rememberValue, String keyGroup) {
        userRememberService.saveRemember(this.getFilenameRememberKey(), rememberValue, keyGroup);
    }

    /**
     * 获取文件命名规则记忆
     * @return
     */
    public UserRememberEntity getFileNameRemember(String keyGroup) {
        return userRememberService.getUserRemember(this.getFilenameRememberKey(), keyGroup);
    }

    /**
     * 保存sheet名称命名规则记忆
     * @param rememberValue
     */
    public void saveSheetNameRemember(Object rememberValue, String keyGroup) {
        userRememberService.saveRemember(this.getSheetNameRememberKey(), rememberValue, keyGroup);
    }

    /**
     * 获取sheet名称命名规则记忆
     * @return
     */
    public UserRememberEntity getSheetNameRemember(String keyGroup) {
        return userRememberService.getUserRemember(this.getSheetNameRememberKey(), keyGroup);
    }


    public void saveIsDivideCell(Object rememberValue, String keyGroup) {
        userRememberService.saveRemember(this.getIsDivideCellKey(), rememberValue, keyGroup);
    }
    /**
     * 保存成员展示格式
     * @param rememberValue
     */
    public void saveMemberShowType(Object rememberValue, String keyGroup) {
        userRememberService.saveRemember(this.getMemberShowTypeKey(), rememberValue, keyGroup);
    }

    private String getFilenameRememberKey() {
        // The key is rebuilt from the request context on every call, so it always belongs to
        // whoever is logged in now; for example, user id 1001 gives "1001#fileName".
        return RequestContext.get().getCurrUserId() + FILENAME_REMEMBER_KEY;
    }

    private String getSheetNameRememberKey() {
        return RequestContext.get().getCurrUserId() + SHEET_NAME_REMEMBER_KEY;
    }
    private String getIsDivideCellKey() {
        return RequestContext.get().getCurrUserId() + DIVIDE_CELL_REMEMBER_KEY;
    }
    private String getIsIncludePageKey() {
        return RequestContext.get().getCurrUserId() + INCLUDE_PAGE_DIM_REMEMBER_KEY;
    }

    private String getMemberShowTypeKey() {
        return RequestContext.get().getCurrUserId() + MEMBER_SHOW_TYPE_KEY;
    }

    public UserRememberEntity getIsDivideCell(String keyGroup) {
        return userRememberService.getUserRemember(getIsDivideCellKey(),keyGroup);
    }

    public void saveIsIncludePageDim(Object rememberValue, String keyGroup) {
        userRememberService.saveRemember(this.getIsIncludePageKey(), rememberValue, keyGroup);
    }

    public UserRememberEntity getIsIncludePageDim(String keyGroup) {
        return userRememberService.getUserRemember(getIsIncludePageKey(),keyGroup);
    }

    public UserRememberEntity getMemberShowType(String keyGroup) {
        return userRememberService.getUserRemember(getMemberShowTypeKey(),keyGroup);
    }
}
