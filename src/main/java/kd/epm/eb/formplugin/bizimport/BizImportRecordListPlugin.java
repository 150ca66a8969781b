/*
 * Backs the list page of business-import records. It swaps in a data provider that copies up to
 * three import messages into each row's error_mask field. It hides the operation-column items of
 * rows whose import status is "1", and uses the "donothing" operation to open a modal message list
 * for rows with status "2". It shows a restore button only when a system parameter is "1". Restore
 * picks one ImportHandler from the first selected record's biz type, blocks restores that would
 * touch published rules, restores each record, then reports and writes an operation log.
 */
package kd.epm.eb.formplugin.bizimport;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.exception.KDBizException;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.transfer.core.ImportHandler;
import kd.epm.eb.business.transfer.template.TemplateTransferHelper;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.params.ParamServiceHelper;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.formplugin.AbstractListPlugin;

/**
 * List plugin whose methods share no instance state; each event handler reads what it needs from
 * the view, the list control or fresh queries.
 */
public class BizImportRecordListPlugin extends AbstractListPlugin {

    private static final Log log = LogFactory.getLog(BizImportRecordListPlugin.class);

    /**
     * Key of the bill list control, fetched both to find the focused row in beforeDoOperation and
     * to read the selection in doRestore.
     */
    private static final String BILL_LIST = "billlistap";
    private static final String BTN_RESTORE = "btn_restore";
    /**
     * System parameter switching the restore button on; only the exact value "1" counts as
     * enabled.
     */
    private static final String PARAM_RESTORE_ENABLE = "BIZIMPORT_RESTORE_ENABLE";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration itemClick is never called for the restore button.
        addItemClickListeners(BTN_RESTORE);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // Only the restore button is handled here; every other toolbar key is left to the
        // superclass.
        if (BTN_RESTORE.equals(key)) {
            doRestore();
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The button is only ever hidden here, never shown, so its visible state comes from the
        // form when restore is enabled.
        if (!isRestoreEnabled()) {
            getView().setVisible(Boolean.FALSE, BTN_RESTORE);
        }
    }

    /**
     * Reads the parameter with default "0" and compares it to "1", so "true" or "1 " both count as
     * disabled. Any exception while reading is logged and also treated as disabled, which hides
     * the button.
     */
    private boolean isRestoreEnabled() {
        try {
            String value = ParamServiceHelper.queryParam(PARAM_RESTORE_ENABLE, "0");
            return "1".equals(value);
        } catch (Exception ex) {
            log.warn("query restore enable param error", ex);
            return false;
        }
    }

    @Override
    public void beforeCreateListDataProvider(final BeforeCreateListDataProviderArgs args) {
        // Every page fetch of the list goes through this anonymous provider, so the extra message
        // column is filled for each page, not just the first.
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                // The superclass returns only the rows of the requested page, so the message query
                // below is bounded by the page size.
                DynamicObjectCollection allRows = super.getData(start, limit);
                // An empty page is returned as is, skipping the message query entirely.
                if (allRows.isEmpty()) {
                    return allRows;
                }
                List<Long> recordIds = new ArrayList<>();
                for (DynamicObject row : allRows) {
                    recordIds.add(row.getLong("id"));
                }
                // One query fetches messages for the whole page instead of one query per row; the
                // record id is aliased importrecordId for grouping.
                DynamicObjectCollection msgs = QueryServiceHelper.query(
                        "eb_bizimport_msg",
                        "importrecord.id importrecordId,message",
                        new QFilter[]{new QFilter("importrecord", "in", recordIds)});
                // Groups message texts by record id, keeping them in the order the query returned
                // them.
                Map<Long, List<String>> msgMap = new HashMap<>(16);
                for (DynamicObject msg : msgs) {
                    long rid = msg.getLong("importrecordId");
                    msgMap.computeIfAbsent(rid, k -> new ArrayList<>()).add(msg.getString("message"));
                }
                for (DynamicObject row : allRows) {
                    long recordId = row.getLong("id");
                    List<String> messages = msgMap.get(recordId);
                    // Rows with no messages keep whatever error_mask value the base provider gave
                    // them.
                    if (messages == null || messages.isEmpty()) {
                        continue;
                    }
                    // Joins at most the first three messages with no separator, so messages "a",
                    // "b", "c", "d" give the preview "abc".
                    String preview = messages.stream()
                            .limit(3)
                            .collect(Collectors.joining(""));
                    row.set("error_mask", preview);
                }
                return allRows;
            }
        });
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        // Assumes the event source is an AbstractOperate; any other source type would throw a
        // ClassCastException here.
        String operateKey = ((AbstractOperate) e.getSource()).getOperateKey();
        // The "donothing" operation is always cancelled, so it serves only as a trigger for the
        // detail dialog below.
        if ("donothing".equals(operateKey)) {
            e.setCancel(true);
            BillList billList = (BillList) this.<BillList>getControl(BILL_LIST);
            if (billList != null) {
                // Uses the focused row rather than the checked selection, so it acts on the row
                // the user clicked.
                Object pkId = billList.getFocusRowPkId();
                if (pkId != null) {
                    long recordId = Long.parseLong(pkId.toString());
                    DynamicObject record = QueryServiceHelper.queryOne(
                            "eb_bizimport_record",
                            "importstatus",
                            new QFilter[]{new QFilter("id", "=", recordId)});
                    // Only status "2" opens the detail dialog; for any other status, or a record
                    // that no longer exists, the cancelled operation does nothing visible.
                    if (record != null && "2".equals(record.getString("importstatus"))) {
                        showErrorMsgDetail(recordId);
                    }
                }
            }
        }
    }

    @Override
    public void packageData(PackageDataEvent e) {
        super.packageData(e);
        Object source = e.getSource();
        // Without a source there is no column to check, so the row is left as packaged by the
        // superclass.
        if (source == null) {
            return;
        }
        // 通过反射读取列 key，列没有 getKey 方法时异常被忽略
        try {
            Method getKeyMethod = source.getClass().getMethod("getKey");
            String columnKey = (String) getKeyMethod.invoke(source);
            // Only the "detail_oper" operation column is changed; other columns return untouched.
            if (!"detail_oper".equals(columnKey)) {
                return;
            }
            DynamicObject rowData = e.getRowData();
            String importStatus = rowData.getString("importstatus");
            // The formatted value of an operation column is treated as its list of items; this
            // unchecked cast is inside the try, so a mismatch is swallowed by the catch.
            List<OperationColItem> operationColItems = (List<OperationColItem>) e.getFormatValue();
            // Rows with import status "1" get every operation item hidden; rows with any other
            // status keep them as packaged.
            if (operationColItems != null && "1".equals(importStatus)) {
                for (OperationColItem item : operationColItems) {
                    item.setVisible(false);
                }
            }
        } catch (Exception ex) {
            // 忽略，跳过该列
        }
    }

    /**
     * Opens the generic bos_list form bound to the message entity as a modal of 1200 by 580,
     * titled with the localized error-detail caption.
     */
    private void showErrorMsgDetail(long recordId) {
        ListShowParameter listParam = new ListShowParameter();
        listParam.setFormId("bos_list");
        listParam.setBillFormId("eb_bizimport_msg");
        OpenStyle openStyle = listParam.getOpenStyle();
        openStyle.setShowType(ShowType.Modal);
        StyleCss css = new StyleCss();
        css.setWidth("1200");
        css.setHeight("580");
        openStyle.setInlineStyleCss(css);
        listParam.setCaption(ResManager.loadKDString("错误详情", "BizImportPagePlugin_15", "epm-eb-formplugin"));
        // Restricts the opened list to messages whose importrecord is the given record.
        listParam.getListFilterParameter().getQFilters().add(new QFilter("importrecord", "=", recordId));
        getView().showForm(listParam);
    }

    /**
     * Checks the selection, picks a handler, runs the published-rule guards for RULE and RULEBATCH
     * types, restores each record, writes the log and then shows one summary notification.
     */
    private void doRestore() {
        BillList billList = (BillList) this.<BillList>getControl(BILL_LIST);
        if (billList == null) {
            return;
        }
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // Stops with a tip when nothing is checked, so recordIds below always has at least one
        // entry.
        if (selectedRows == null || selectedRows.size() == 0) {
            getView().showTipNotification(ResManager.loadKDString("请选择需要恢复的记录。", "BizImportRecordListPlugin_1", "epm-eb-formplugin"));
            return;
        }
        // 收集选中记录ID列表
        List<Long> recordIds = new ArrayList<>();
        for (ListSelectedRow row : selectedRows) {
            // Primary keys are parsed via toString, so a non-numeric key would throw
            // NumberFormatException here.
            recordIds.add(Long.parseLong(row.getPrimaryKeyValue().toString()));
        }
        // 查第一条记录的bizType，决定恢复策略和校验
        DynamicObject firstRecord = QueryServiceHelper.queryOne(
                "eb_bizimport_record", "bizimport.biztype",
                new QFilter[]{new QFilter("id", "=", recordIds.get(0))});
        // Only the first record's existence is checked; later ids that no longer exist are still
        // passed to the handler.
        if (firstRecord == null) {
            getView().showErrorNotification(ResManager.loadKDString("记录不存在。", "BizImportRecordListPlugin_2", "epm-eb-formplugin"));
            return;
        }
        String bizType = firstRecord.getString("bizimport.biztype");
        // This single handler, chosen from the first record's biz type, is used for every selected
        // record.
        ImportHandler handler = ImportHandler.createByBizType(bizType);

        // 查询所有选中记录的编码，用于日志记录和后续校验
        DynamicObjectCollection recordObjs = QueryServiceHelper.query(
                "eb_bizimport_record", "id,number,bizimport.model",
                new QFilter[]{new QFilter("id", "in", recordIds)});
        // Comma-joined record numbers, skipping null or empty ones, used only in the operation log
        // text.
        String restoreNumbers = recordObjs.stream()
                .map(e -> e.getString("number"))
                .filter(n -> n != null && !n.isEmpty())
                .collect(Collectors.joining(","));
        // The model id comes from the first row the query returned; it stays null when no rows
        // come back, which also skips both guards below.
        Long modelId = recordObjs.isEmpty() ? null : recordObjs.get(0).getLong("bizimport.model");
        // 构建 recordId->number 映射，用于失败记录编码展示
        Map<Long, String> recordIdToNumber = recordObjs.stream()
                .collect(Collectors.toMap(
                        e -> e.getLong("id"),
                        e -> e.getString("number"),
                        (a, b) -> a));

        // 已发布规则不允许恢复（仅规则导入类型需要校验）
        if ("RULE".equals(bizType) && modelId != null) {
            // Non-empty record numbers are matched against rule numbers in the same model.
            List<String> numbers = recordObjs.stream()
                    .map(e -> e.getString("number"))
                    .filter(n -> n != null && !n.isEmpty())
                    .collect(Collectors.toList());
            if (!numbers.isEmpty()) {
                // Status "1" marks a rule as published here; any match aborts the whole restore
                // before any record is touched.
                DynamicObjectCollection publishedRules = QueryServiceHelper.query(
                        "eb_bizruleset", "number",
                        new QFilter[]{
                                new QFilter("model", "=", modelId),
                                new QFilter("number", "in", numbers.toArray(new String[0])),
                                new QFilter("status", "=", "1")
                        });
                if (!publishedRules.isEmpty()) {
                    String publishedNumbers = publishedRules.stream()
                            .map(e -> e.getString("number"))
                            .collect(Collectors.joining("、"));
                    getView().showTipNotification(String.format(
                            ResManager.loadKDString("以下规则已发布，不允许数据恢复：%1$s",
                                    "BizImportRecordListPlugin_8", "epm-eb-formplugin"),
                            publishedNumbers));
                    return;
                }
            }
        }

        // 已发布规则方案不允许恢复（仅规则方案导入类型需要校验）
        if ("RULEBATCH".equals(bizType) && modelId != null) {
            // For batch imports the record numbers are matched against rule-batch numbers instead.
            List<String> numbers = recordObjs.stream()
                    .map(e -> e.getString("number"))
                    .filter(n -> n != null && !n.isEmpty())
                    .collect(Collectors.toList());
            if (!numbers.isEmpty()) {
                // Resolves the batch numbers to batch ids in the same model, since published rules
                // reference batches by id.
                DynamicObjectCollection batchObjs = QueryServiceHelper.query(
                        "eb_rulebatch", "id,number",
                        new QFilter[]{
                                new QFilter("model", "=", modelId),
                                new QFilter("number", "in", numbers.toArray(new String[0]))
                        });
                if (!batchObjs.isEmpty()) {
                    List<Long> batchIds = batchObjs.stream()
                            .map(e -> e.getLong("id"))
                            .collect(Collectors.toList());
                    // Looks for published rules (status "1") belonging to any of those batches.
                    DynamicObjectCollection publishedRules = QueryServiceHelper.query(
                            "eb_bizruleset", "rulebatch",
                            new QFilter[]{
                                    new QFilter("model", "=", modelId),
                                    new QFilter("rulebatch", "in", batchIds.toArray(new Long[0])),
                                    new QFilter("status", "=", "1")
                            });
                    if (!publishedRules.isEmpty()) {
                        // 构建 batchId->number 映射
                        Map<Long, String> batchIdToNumber = batchObjs.stream()
                                .collect(Collectors.toMap(
                                        e -> e.getLong("id"),
                                        e -> e.getString("number"),
                                        (a, b) -> a));
                        // Reduces rules to distinct batch ids before mapping back to numbers;
                        // published rules in batches 10, 10 and 11 list two batch numbers.
                        String publishedBatchNumbers = publishedRules.stream()
                                .map(e -> e.getLong("rulebatch"))
                                .distinct()
                                .map(batchIdToNumber::get)
                                .filter(n -> n != null)
                                .collect(Collectors.joining("、"));
                        getView().showTipNotification(String.format(
                                ResManager.loadKDString("以下批量规则方案存在已发布的规则，不允许数据恢复：%1$s",
                                        "BizImportRecordListPlugin_9", "epm-eb-formplugin"),
                                publishedBatchNumbers));
                        return;
                    }
                }
            }
        }

        // Counters and failure texts are filled per record, so one failure never stops the rest of
        // the loop.
        int successCount = 0;
        int failCount = 0;
        List<String> failedNumbers = new ArrayList<>();
        for (Long recordId : recordIds) {
            try {
                // A false result from the handler counts as a failure just like an exception.
                boolean restored = handler.restoreFromBackup(recordId);
                if (restored) {
                    successCount++;
                } else {
                    failCount++;
                    collectFailedNumber(failedNumbers, recordIdToNumber, recordId);
                }
            } catch (KDBizException e) {
                // Business exceptions carry a message for the user, so it is shown next to the
                // number, e.g. "R001(message)", falling back to the id when no number is known.
                log.error("恢复数据失败, recordId={}", recordId, e);
                failCount++;
                String number = recordIdToNumber.get(recordId);
                if (number == null || number.isEmpty()) {
                    number = String.valueOf(recordId);
                }
                failedNumbers.add(number + "(" + e.getMessage() + ")");
            } catch (Exception e) {
                // Other exceptions are only logged; the user sees just the record number or id.
                log.error("恢复数据失败, recordId={}", recordId, e);
                failCount++;
                collectFailedNumber(failedNumbers, recordIdToNumber, recordId);
            }
        }
        // 记录操作日志
        writeRestoreLog(bizType, modelId, restoreNumbers, successCount, failCount);
        // Success is reported only when no record failed; any failure switches to the error
        // notification with both counts.
        if (failCount == 0) {
            getView().showSuccessNotification(String.format(
                    ResManager.loadKDString("恢复成功，共恢复%1$s条记录。", "BizImportRecordListPlugin_3", "epm-eb-formplugin"),
                    successCount));
        } else {
            getView().showErrorNotification(String.format(
                    ResManager.loadKDString("部分恢复失败，成功%1$s条，失败%2$s条。失败编码：%3$s", "BizImportRecordListPlugin_4", "epm-eb-formplugin"),
                    successCount, failCount, buildFailedNumbersText(failedNumbers)));
        }
    }

    /**
     * 将失败的记录编码加入列表，无编码时回退到记录ID
     */
    private void collectFailedNumber(List<String> failedNumbers, Map<Long, String> recordIdToNumber, Long recordId) {
        // A record id of 123 with no stored number is listed as "123".
        String number = recordIdToNumber.get(recordId);
        if (number == null || number.isEmpty()) {
            number = String.valueOf(recordId);
        }
        failedNumbers.add(number);
    }

    /**
     * 构建失败编码展示文本，超过50条时截断提示
     */
    private String buildFailedNumbersText(List<String> failedNumbers) {
        // Caps the listed failures at 50; with 60 failures the first 50 are joined and the
        // localized text adds the total 60.
        int maxShow = 50;
        if (failedNumbers.size() <= maxShow) {
            return String.join("、", failedNumbers);
        }
        String shown = failedNumbers.stream().limit(maxShow).collect(Collectors.joining("、"));
        return String.format(ResManager.loadKDString("%1$s 等共%2$s条", "BizImportRecordListPlugin_10", "epm-eb-formplugin"), shown, failedNumbers.size());
    }

    /**
     * Logs once for the whole restore; the description includes the model name, the joined numbers
     * and the counts.
     */
    private void writeRestoreLog(String bizType, Long modelId, String numbers, int successCount, int failCount) {
        try {
            String appId = getView().getFormShowParameter().getAppId();
            // Falls back to the BGMD application number when the form was opened without an app
            // id.
            if (appId == null || appId.isEmpty()) {
                appId = ApplicationTypeEnum.BGMD.getAppnum();
            }
            String entityNumber = ImportHandler.getEntityNumberByBizType(bizType);
            String modelName = TemplateTransferHelper.getModelNameById(modelId);
            // Matches the notification rule: the log is marked successful only when no record
            // failed.
            boolean success = failCount == 0;
            MultiLangEnumBridge opName = new MultiLangEnumBridge("数据恢复", "BizImportRecordListPlugin_5", "epm-eb-formplugin");
            MultiLangEnumBridge opDesc;
            String[] opDescArgs;
            if (success) {
                opDesc = new MultiLangEnumBridge("数据恢复成功，体系：%1$s，编码：%2$s，共%3$s条。", "BizImportRecordListPlugin_6", "epm-eb-formplugin");
                opDescArgs = new String[]{modelName, numbers, String.valueOf(successCount)};
            } else {
                opDesc = new MultiLangEnumBridge("数据恢复部分失败，体系：%1$s，编码：%2$s，成功%3$s条，失败%4$s条。", "BizImportRecordListPlugin_7", "epm-eb-formplugin");
                opDescArgs = new String[]{modelName, numbers, String.valueOf(successCount), String.valueOf(failCount)};
            }
            // Records the operation under the "restore" key for the entity number mapped from the
            // biz type.
            OperationLogUtil.log(appId, entityNumber, null, "restore", opName, opDesc, opDescArgs, success);
        } catch (Exception e) {
            // A logging failure is only written to the log, so the summary notification still
            // appears afterwards.
            log.warn("write restore operation log error", e);
        }
    }
}
