/*
 * Stateless helpers for form plugins: logging and showing exceptions, splitting "!"-separated long
 * numbers, reading one field by key filters, converting data sets to maps, and showing error-list
 * messages. All logging goes through one shared logger for this class.
 */
package kd.epm.eb.common.utils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 插件的公共服务：异常处理、日志、长编码拆分、取单个字段值、数据集转换。
 */
public class CommonServiceHelper {

    private static final Log log = LogFactory.getLog(CommonServiceHelper.class);

    private CommonServiceHelper() {
    }

    /**
     * 插件动作中的异常：记日志（带“类#方法”标记），并在插件的界面上提示。
     * 业务异常提示其信息，其它异常提示错误。
     */
    public static void dealException(Object plugin, String sign, Throwable e) {
        // The sign becomes the log message, so the stack trace can be traced back to the plugin
        // action that failed.
        log.error(sign, e);
        // Only AbstractFormPlugin instances have a view to notify; for any other object the
        // exception is only logged.
        if (plugin instanceof kd.bos.form.plugin.AbstractFormPlugin) {
            IFormView view = ((kd.bos.form.plugin.AbstractFormPlugin) plugin).getView();
            if (view != null) {
                if (e instanceof KDBizException) {
                    view.showTipNotification(e.getMessage());
                } else {
                    // Some exceptions carry no message; the class name is shown instead, so the
                    // notification is never empty.
                    view.showErrorNotification(e.getMessage() == null ? e.getClass().getName() : e.getMessage());
                }
            }
        }
    }

    /** 异常只记日志，不在界面提示。 */
    public static void dealExceptionNoShowForm(IFormView view, String sign, Throwable e) {
        log.error(sign, e);
    }

    public static String getStackTraceStr(Throwable e) {
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    /** 按标记记日志；内容在记录时才生成。 */
    public static void handleLogBySign(Log logger, String sign, Supplier<String> message, String... location) {
        // The message supplier is called every time, whatever the log level. Example: sign "S",
        // location {"Cls","run"} and message "done" log "S Cls#run: done"; with no location the
        // text is "S: done".
        logger.info(sign + (location == null || location.length == 0 ? "" : " " + String.join("#", location))
                + ": " + message.get());
    }

    /**
     * 长编码（以 ! 分隔）拆成各段编码加入列表，从根到末级；includeSelf 为否时不含最后一段。
     */
    public static void changeLongNumToList(String longNumber, List<String> numbers, boolean includeSelf) {
        if (StringUtils.isEmpty(longNumber)) {
            return;
        }
        // Example: "A!B!C" adds A, B and C when includeSelf is true, and only A and B when it is
        // false. Empty segments, as in "A!!B", are not added.
        String[] parts = longNumber.split("!");
        // For a single-segment number with includeSelf false, end is 0 and nothing is added.
        int end = includeSelf ? parts.length : parts.length - 1;
        for (int i = 0; i < end; i++) {
            // Segments are appended to the caller's list, so anything already in it is kept.
            if (!parts[i].isEmpty()) {
                numbers.add(parts[i]);
            }
        }
    }

    /**
     * 按键字段（逗号分隔，与 keyValues 一一对应）取实体的一个字段值；引用与整数值取为 Long。没有时为 null。
     */
    public static Object getValueFromDB(String entityNumber, String field, String keyFields, Object[] keyValues) {
        // keyValues must have at least as many entries as keyFields has comma-separated names, or
        // the loop indexes past its end. Example: "number, model" with {"X", 10L} builds number =
        // "X" and model = 10. Names are trimmed, so spaces after commas are allowed.
        String[] keys = keyFields.split(",");
        List<QFilter> filters = new ArrayList<>(keys.length);
        for (int i = 0; i < keys.length; i++) {
            filters.add(new QFilter(keys[i].trim(), "=", keyValues[i]));
        }
        // All key filters are passed together and must all hold. Only the requested field is
        // selected.
        DynamicObject row = QueryServiceHelper.queryOne(entityNumber, field, filters.toArray(new QFilter[0]));
        if (row == null) {
            return null;
        }
        Object value = row.get(field);
        // A reference field comes back as an object; its primary key is converted with
        // IDUtils.toLong so callers get an id.
        if (value instanceof DynamicObject) {
            return IDUtils.toLong(((DynamicObject) value).getPkValue());
        }
        // Integer and Short are widened to Long so callers can compare numeric results as Long.
        // Other types, such as BigDecimal, String or Boolean, are returned unchanged.
        if (value instanceof Integer || value instanceof Short) {
            return ((Number) value).longValue();
        }
        return value;
    }

    public static int[] changeIntArrays(List<Integer> list) {
        // The list must not contain null elements, because each one is unboxed into the int array.
        int[] array = new int[list.size()];
        for (int i = 0; i < array.length; i++) {
            array[i] = list.get(i);
        }
        return array;
    }

    /** 数据集的各行转为字段名到值的 Map。 */
    public static List<Map<String, Object>> transDataSet(DataSet ds) {
        List<Map<String, Object>> list = new ArrayList<>(16);
        // Field names come from the data set's row metadata. Each map keeps that column order
        // because it is a LinkedHashMap.
        String[] names = ds.getRowMeta().getFieldNames();
        for (Row row : ds) {
            Map<String, Object> map = new LinkedHashMap<>(names.length);
            for (String name : names) {
                map.put(name, row.get(name));
            }
            list.add(map);
        }
        return list;
    }

    public static IFormView getParentView(IFormView view) {
        return view.getParentView();
    }

    /**
     * 错误信息列表：以标题提示，明细逐行列出。
     */
    public static void showErrorInfoForm(IFormView view, List<String> errorDetail, String title) {
        showErrorInfoFormWithTitle(view, errorDetail, title, title, true, false);
    }

    /**
     * 错误信息列表：标题下的提示，明细逐行列出（showDetail 为 false 时只提示）。
     */
    public static void showErrorInfoFormWithTitle(IFormView view, List<String> errorDetail, String title, String message,
                                                  boolean showDetail, boolean closeParent) {
        // With details, the text is the title line followed by one line per error. Without
        // details, or when the list is null, the text is the title alone.
        String detail = showDetail && errorDetail != null ? title + "\n" + String.join("\n", errorDetail) : title;
        view.showMessage(message, detail, kd.bos.form.MessageTypes.Default);
        // The parent is closed only after the message has been requested on this view. If there is
        // no parent, this step is skipped.
        if (closeParent && view.getParentView() != null) {
            view.getParentView().close();
        }
    }
}
