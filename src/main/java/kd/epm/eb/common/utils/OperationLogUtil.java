package kd.epm.eb.common.utils;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 操作日志：应用、业务对象、操作与其描述（描述中的 %1$s ... 由参数填入）。
 */
public class OperationLogUtil {

    private static final Log log = LogFactory.getLog(OperationLogUtil.class);

    private OperationLogUtil() {
    }

    public static void log(String appId, String entityNumber, String wordKey, String opKey, MultiLangEnumBridge opName,
                           MultiLangEnumBridge opDescription, String... opDescArgs) {
        log(appId, entityNumber, wordKey, opKey, opName, opDescription, opDescArgs, true);
    }

    public static void log(String appId, String entityNumber, String wordKey, String opKey, MultiLangEnumBridge opName,
                           MultiLangEnumBridge opDescription, String[] opDescArgs, boolean status) {
        String name = opName == null ? opKey : opName.loadKDString();
        String desc = opDescription == null ? "" : opDescription.loadKDString();
        if (opDescArgs != null && opDescArgs.length > 0 && desc.contains("%")) {
            desc = String.format(desc, (Object[]) opDescArgs);
        }
        log.info(String.format("operation log: app=%s, entity=%s, key=%s, op=%s, name=%s, status=%s, desc=%s",
                appId, entityNumber, StringUtils.toNoEmptyString(wordKey), opKey, name, status ? "success" : "failure", desc));
    }
}
