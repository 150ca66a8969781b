/*
 * Builds an operation log record from the app, entity, operation and a localized description
 * filled with arguments. The record is stamped with the current user, org and time, and a summary
 * is written through the class logger.
 */
package kd.epm.eb.common.utils;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 操作日志：应用、业务对象、操作与其描述（描述中的 %1$s ... 由参数填入），记入日志。
 */
public class OperationLogUtil {

    private static final Log log = LogFactory.getLog(OperationLogUtil.class);

    private OperationLogUtil() {
    }

    public static void log(String appId, String entityNumber, String wordKey, String opKey, MultiLangEnumBridge opName,
                           MultiLangEnumBridge opDescription, String... opDescArgs) {
        // The varargs form always records success.
        log(appId, entityNumber, wordKey, opKey, opName, opDescription, opDescArgs, true);
    }

    public static void log(String appId, String entityNumber, String wordKey, String opKey, MultiLangEnumBridge opName,
                           MultiLangEnumBridge opDescription, String[] opDescArgs, boolean status) {
        AppLogInfo logInfo = buildLogInfo(appId, entityNumber, wordKey, opKey, opName, opDescription, opDescArgs);
        // A failed operation keeps the same text, with " (failure)" appended after argument
        // filling and the word key prefix.
        if (!status) {
            logInfo.setOpDescription(logInfo.getOpDescription() + " (failure)");
        }
        log(logInfo);
    }

    /** 操作日志记录：当前用户、组织与时间，描述填入参数。 */
    public static AppLogInfo buildLogInfo(String appId, String entityNumber, String wordKey, String opKey,
                                          MultiLangEnumBridge opName, MultiLangEnumBridge opDescription, String[] opDescArgs) {
        String desc = opDescription == null ? "" : opDescription.loadKDString();
        // Formatting runs only when there are arguments and the text contains %, so a plain
        // description with stray arguments is left as is; "Deleted %1$s" with ["M01"] gives
        // "Deleted M01".
        if (opDescArgs != null && opDescArgs.length > 0 && desc.contains("%")) {
            desc = String.format(desc, (Object[]) opDescArgs);
        }
        if (StringUtils.isNotEmpty(wordKey)) {
            // The word key prefix is added after formatting, giving "Model: Deleted M01" for the
            // key "Model".
            desc = wordKey + ": " + desc;
        }
        AppLogInfo logInfo = new AppLogInfo();
        logInfo.setBizAppID(appId);
        logInfo.setBizObjID(entityNumber);
        // Without a localized name, the raw operation key is used.
        logInfo.setOpName(opName == null ? opKey : opName.loadKDString());
        logInfo.setOpDescription(desc);
        logInfo.setUserID(RequestContext.get().getCurrUserId());
        logInfo.setOrgID(RequestContext.get().getOrgId());
        logInfo.setOpTime(new Date());
        return logInfo;
    }

    public static void log(AppLogInfo logInfo) {
        // Only these five fields reach the log line; the org id and time are set on the record but
        // not printed.
        log.info(String.format("operation log: app=%s, entity=%s, user=%s, op=%s, desc=%s", logInfo.getBizAppID(),
                logInfo.getBizObjID(), logInfo.getUserID(), logInfo.getOpName(), logInfo.getOpDescription()));
    }
}
