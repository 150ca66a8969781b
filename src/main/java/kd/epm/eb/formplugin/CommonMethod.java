/*
 * Gathers default methods that any plugin providing getView can use. They read the model id, field
 * and entry values, and custom parameters; add listeners to controls; write operation logs; and
 * store objects in the page cache as raw strings, JSON or Base64. The page-cache helpers differ in
 * format, so a value must be read back by the method that matches the one that wrote it.
 */
package kd.epm.eb.formplugin;

import java.util.function.Supplier;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;

/**
 * 插件的公共方法：当前用户、体系、应用、表单参数、体系缓存、F7 监听与操作日志。
 * 实现类为宿主的插件，提供 getView。
 */
public interface CommonMethod extends kd.epm.eb.common.utils.CommonMethod {

    /**
     * Key of the model id in both the form parameters and the page cache.
     */
    String MODEL = "model";

    IFormView getView();

    default Long getUserId() {
        return UserUtils.getUserId();
    }

    /** 体系：先取表单参数 model，再取页面缓存 model；都没有时为 0。 */
    default Long getModelId() {
        Object model = getView().getFormShowParameter().getCustomParam(MODEL);
        // A parameter that isEmptyLong judges empty falls back to the page cache.
        if (IDUtils.isEmptyLong(model)) {
            model = getView().getPageCache().get(MODEL);
        }
        return IDUtils.toLong(model);
    }

    /** 字段值，为空时取默认值；基础资料字段的值给出第二个参数所命名的属性（如 "number"、"id"）。 */
    @Override
    default Object getValue(String key, Object defaultValue) {
        // Example: with key "entity" holding a basedata object and defaultValue "number", the
        // object's number is returned. If the object lacks that property, the object itself is
        // returned. If the field is empty, the string "number" comes back as the default.
        Object value = getView().getModel().getValue(key);
        if (value instanceof kd.bos.dataentity.entity.DynamicObject && defaultValue instanceof String
                && ((kd.bos.dataentity.entity.DynamicObject) value).containsProperty((String) defaultValue)) {
            return ((kd.bos.dataentity.entity.DynamicObject) value).get((String) defaultValue);
        }
        return value == null ? defaultValue : value;
    }

    default IModelCacheHelper getIModelCacheHelper() {
        // Built from getModelId, so it depends on the model id being present in the parameters or
        // the page cache.
        return ModelCacheContext.getOrCreate(getModelId());
    }

    /** 表单所属应用。 */
    default String getBizAppId() {
        return getView().getFormShowParameter().getAppId();
    }

    /** 表单的业务对象编码。 */
    default String getBizEntityNumber() {
        return getView().getModel().getDataEntityType().getName();
    }

    /** 在新预算应用（eb）中打开的表单。 */
    default boolean isNewEbForm() {
        return ApplicationTypeEnum.EB.getAppnum().equals(getBizAppId());
    }

    default String getPluginName() {
        return getClass().getName();
    }

    @SuppressWarnings("unchecked")
    default <T> T getFormCustomParam(String key) {
        return (T) getView().getFormShowParameter().getCustomParam(key);
    }

    default <T> T getCustomFormParam(String key) {
        // Same as getFormCustomParam under another name. The cast is unchecked, so a wrong T fails
        // only where the caller uses the value.
        return getFormCustomParam(key);
    }

    /** 分录当前行的维度编码；维度分录的插件给出，其他插件没有。 */
    default String getCurrentDimNumber(String controlKey) {
        return null;
    }

    /** 给基础资料字段加 F7 选择前的监听。 */
    default void addF7SelectListener(BeforeF7SelectListener listener, String... keys) {
        // A null key array does nothing, and keys whose control is missing are skipped.
        if (keys == null) {
            return;
        }
        for (String key : keys) {
            BasedataEdit edit = getView().getControl(key);
            if (edit != null) {
                edit.addBeforeF7SelectListener(listener);
            }
        }
    }

    /** 给树控件加节点点击的监听。 */
    default void addTreeNodeClickListener(TreeNodeClickListener listener, String... keys) {
        if (keys == null) {
            return;
        }
        for (String key : keys) {
            TreeView tree = getView().getControl(key);
            if (tree != null) {
                tree.addTreeNodeClickListener(listener);
            }
        }
    }

    /** 分录某行的字段值，为空时取默认值。 */
    default Object getEntryValue(String entryKey, String fieldKey, Object defaultValue, int rowIndex) {
        Object value = getView().getModel().getValue(fieldKey, rowIndex);
        return value == null ? defaultValue : value;
    }

    /** 空值、空串、空集合、空映射与空数组以外的值。 */
    default boolean notEmpty(Object value) {
        // Unlike isEmpty, arrays are checked here: an empty array counts as empty, while any other
        // non-null object counts as not empty.
        if (value instanceof Object[]) {
            return ((Object[]) value).length > 0;
        }
        if (value instanceof String) {
            return !((String) value).isEmpty();
        }
        if (value instanceof java.util.Collection) {
            return !((java.util.Collection<?>) value).isEmpty();
        }
        if (value instanceof java.util.Map) {
            return !((java.util.Map<?, ?>) value).isEmpty();
        }
        return value != null;
    }

    /** 记给定业务对象的操作日志。 */
    default void writeLogWithEntityNumber(String entityNumber, String wordKey, String opKey, MultiLangEnumBridge opName,
                                          MultiLangEnumBridge opDescription, String... opDescArgs) {
        // wordKey is passed through toNoEmptyString before logging, and the app id always comes
        // from this form.
        OperationLogUtil.log(getBizAppId(), entityNumber, StringUtils.toNoEmptyString(wordKey), opKey, opName,
                opDescription, opDescArgs);
    }

    default void writeLog(String opKey, MultiLangEnumBridge opName, MultiLangEnumBridge opDescription) {
        // The cast selects the varargs overload and passes a null array, not an array holding one
        // null.
        writeLog(null, opKey, opName, opDescription, (String[]) null);
    }

    default void writeLog(String opKey, MultiLangEnumBridge opName, MultiLangEnumBridge opDescription, boolean status) {
        // Goes to the status overload with no word key and no description arguments.
        writeLog(null, opKey, opName, opDescription, null, status);
    }

    default void writeLog(String opKey, MultiLangEnumBridge opName, MultiLangEnumBridge opDescription, String[] opDescArgs) {
        writeLog(null, opKey, opName, opDescription, opDescArgs);
    }

    default void writeLog(String wordKey, String opKey, MultiLangEnumBridge opName, MultiLangEnumBridge opDescription,
                          String... opDescArgs) {
        OperationLogUtil.log(getBizAppId(), getBizEntityNumber(), StringUtils.toNoEmptyString(wordKey), opKey, opName,
                opDescription, opDescArgs);
    }

    default void writeLog(String wordKey, String opKey, MultiLangEnumBridge opName, MultiLangEnumBridge opDescription,
                          String[] opDescArgs, boolean status) {
        // Unlike the other overloads, wordKey reaches the log as given, without toNoEmptyString,
        // and the status is passed along.
        OperationLogUtil.log(getBizAppId(), getBizEntityNumber(), wordKey, opKey, opName, opDescription, opDescArgs, status);
    }

    /** 大对象以 Base64 序列化后放入页面缓存。 */
    default void putBase64CacheByBigObject(String key, Object value) {
        getView().getPageCache().putBigObject(key, kd.bos.dataentity.serialization.SerializationUtils.serializeToBase64(value));
    }

    /** putBase64CacheByBigObject 放入的对象；没有时为 null。 */
    default Object getBase64CacheByBigObject(String key) {
        String value = getView().getPageCache().getBigObject(key);
        // An empty string counts as absent, as does a missing entry.
        return StringUtils.isEmpty(value) ? null : kd.bos.dataentity.serialization.SerializationUtils.deSerializeFromBase64(value);
    }

    /** 页面缓存中的值：字符串原样保存，其它值存为 JSON；没有时为 null。 */
    default <T> T getCache(String key, Class<T> type) {
        String value = getView().getPageCache().get(key);
        if (value == null) {
            return null;
        }
        // Matches putCache: strings were stored raw, so a String type returns the text unchanged,
        // while any other type parses it as JSON.
        return String.class.equals(type) ? type.cast(value) : SerializationUtils.fromJsonString(value, type);
    }

    /** 页面缓存中的值；没有时为默认值（不写入缓存）。 */
    default <T> T getCache(String key, Class<T> type, Supplier<T> defaultValue) {
        T value = getCache(key, type);
        // The supplier is called only when nothing is cached.
        return value == null ? defaultValue.get() : value;
    }

    default void putCache(String key, Object value) {
        getView().getPageCache().put(key, value instanceof String ? (String) value : SerializationUtils.toJsonString(value));
    }

    default void removeCache(String key) {
        getView().getPageCache().remove(key);
    }

    /** 以 Base64 序列化保存在页面缓存中的对象；没有时为默认值。 */
    @SuppressWarnings("unchecked")
    default <T> T getBase64Cache(String key, Supplier<?> defaultValue) {
        String value = getView().getPageCache().get(key);
        // The cast is unchecked, and the default is produced only when the key is missing.
        return (T) (value == null ? defaultValue.get() : SerializationUtils.deSerializeFromBase64(value));
    }

    default void putBase64Cache(String key, Object value) {
        getView().getPageCache().put(key, SerializationUtils.serializeToBase64(value));
    }

    /**
     * 页面缓存中的对象：value 不为空时写入并返回它；为空时读出，读不到时取 supplier 给的值（有时）并写入。
     * bigObject 为真时用大对象缓存；base64 为真时以 Base64 序列化，否则存为 JSON、按 type 读回。
     */
    @SuppressWarnings("unchecked")
    default <T> T getOrCacheObj(T value, Supplier<T> supplier, String key, boolean bigObject, Class<?> type, boolean base64) {
        // Example: with value null, the key absent and a supplier giving X, X is cached and
        // returned. With the key already holding text, that text is decoded and the supplier is
        // never called. With a non-null value, that value overwrites the cache.
        IPageCache cache = getView().getPageCache();
        if (value == null) {
            String text = bigObject ? cache.getBigObject(key) : cache.get(key);
            if (StringUtils.isNotEmpty(text)) {
                return (T) (base64 ? SerializationUtils.deSerializeFromBase64(text) : SerializationUtils.fromJsonString(text, type));
            }
            // A null supplier, or one returning null, gives null and writes nothing.
            if (supplier == null || (value = supplier.get()) == null) {
                return null;
            }
        }
        // The write format follows base64 and bigObject, so a later read must pass the same flags
        // to find and decode the value.
        String text = base64 ? SerializationUtils.serializeToBase64(value) : SerializationUtils.toJsonString(value);
        if (bigObject) {
            cache.putBigObject(key, text);
        } else {
            cache.put(key, text);
        }
        return value;
    }

    /** 同 getOrCacheObj；什么也没有时为 type 的新实例（不写入缓存）。 */
    @SuppressWarnings("unchecked")
    default <T> T getOrCacheObjWithDef(T value, Supplier<T> supplier, String key, boolean bigObject, Class<?> type, boolean base64) {
        T cached = getOrCacheObj(value, supplier, key, bigObject, type, base64);
        if (cached != null) {
            return cached;
        }
        try {
            // type needs a no-argument constructor; any reflection failure becomes an
            // IllegalStateException.
            return (T) type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** 空值、空串、空集合与空映射为空。 */
    default boolean isEmpty(Object value) {
        // Arrays are not inspected here, so an array of length 0 is not empty, while notEmpty also
        // reports it as not non-empty; for such an array both methods return false.
        if (value instanceof String) {
            return ((String) value).isEmpty();
        }
        if (value instanceof java.util.Collection) {
            return ((java.util.Collection<?>) value).isEmpty();
        }
        if (value instanceof java.util.Map) {
            return ((java.util.Map<?, ?>) value).isEmpty();
        }
        return value == null;
    }

    /** 打开的子页面沿用当前页面的新预算应用标记。 */
    default void addSpecialParam(FormShowParameter parameter) {
        Object newEbForm = getView().getFormShowParameter().getCustomParam("newEbForm");
        // A flag the child parameter already carries is left alone.
        if (newEbForm != null && parameter.getCustomParam("newEbForm") == null) {
            parameter.setCustomParam("newEbForm", newEbForm);
        }
    }
}
