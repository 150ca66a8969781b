/*
 * Runs a page that imports business data from an uploaded file in two background steps: matching
 * the file against existing data, then importing the rows the user picks. On open the page takes a
 * mutex keyed by model id and business type. A page-cache flag records whether this page holds
 * that mutex, and closing the page releases it only when the flag is set. Uploading a file enables
 * the match button. Matching writes the import batch id into the model and the page cache, and its
 * close callback restores the id, switches tabs and refreshes three lists. Each list is filtered
 * by batch id and record category. Importing can first export a backup, then writes an operation
 * log and opens a report list.
 */
package kd.epm.eb.formplugin.bizimport;

import com.alibaba.fastjson.JSON;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Tab;
import kd.bos.form.container.TabPage;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.job.viewplugintask.ViewPluginTaskHelper;
import kd.epm.eb.business.job.viewplugintask.ViewPluginTaskParam;
import kd.epm.eb.business.transfer.constants.TransCategoryEnum;
import kd.epm.eb.business.transfer.core.ExportHandler;
import kd.epm.eb.business.transfer.core.ImportHandler;
import kd.epm.eb.business.transfer.core.ImportResult;
import kd.epm.eb.business.transfer.core.TableRelationEnum;
import kd.epm.eb.business.transfer.core.TransImportContext;
import kd.epm.eb.business.transfer.core.TransferExportService;
import kd.epm.eb.business.transfer.core.TransferImportService;
import kd.epm.eb.business.transfer.examine.ExamineExportHandler;
import kd.epm.eb.business.transfer.rule.RuleExportHandler;
import kd.epm.eb.business.transfer.rulebatch.RuleBatchExportHandler;
import kd.epm.eb.business.transfer.template.TemplateExportHandler;
import kd.epm.eb.business.transfer.template.TemplateTransferHelper;
import kd.epm.eb.business.utils.ImportAndExportUtil;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.ebBusiness.serviceHelper.MutexServiceHelper;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.epbs.common.util.job.RealTimeJobBuilder;

import org.apache.commons.lang3.StringUtils;

/**
 * 业务导入 表单插件
 */
public class BizImportPagePlugin extends AbstractFormPlugin implements UploadListener, TabSelectListener, CreateListDataProviderListener, SetFilterListener {

    private static final Log log = LogFactory.getLog(BizImportPagePlugin.class);

    /**
     * Key of the tab container. getCurrentTabKey and switchToPreferredTab look it up through this
     * constant, while registerListener uses the same literal directly.
     */
    private static final String TABAP = "tabap";
    /**
     * 页面缓存键：标记互斥锁已获取
     */
    private static final String MUTEX_ACQUIRED_KEY = "mutexAcquired";
    // Tab常量
    private static final String TAB_WAITIMPORT = "tab_waitimport";
    private static final String TAB_ERROR = "tab_error";
    private static final String TAB_UNCHANGE = "tab_unchange";
    // BillList标识
    private static final String BILL_WAITIMPORT = "bill_waitimport";
    private static final String BILL_ERROR = "bill_error";
    private static final String BILL_UNCHANGE = "bill_unchange";

    /**
     * Each control is null-checked before a listener is attached, so a form layout without one of
     * these controls still opens. The two button keys are registered differently: btn_match goes
     * through click, and btn_import goes through itemClick.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        AttachmentPanel attachmentPanel = this.getControl("attachmentpanelap");
        if (attachmentPanel != null) {
            attachmentPanel.addUploadListener(this);
        }
        this.addItemClickListeners("toolbarap");
        this.addClickListeners("btn_match");
        this.addItemClickListeners("btn_import");
        // The error list gets this plugin's own createListDataProvider, which fills each row's
        // error_mask with a preview of that record's messages.
        BillList billError = this.getControl("bill_error");
        if (billError != null) {
            billError.addCreateListDataProviderListener(this);
        }
        BillList billWaitimport = this.getControl("bill_waitimport");
        if (billWaitimport != null) {
            // The wait-import list gets a separate provider whose getData returns the rows loaded
            // by the base ListDataProvider without adding any fields.
            billWaitimport.addCreateListDataProviderListener(new CreateListDataProviderListener() {
                @Override
                public void createListDataProvider(BeforeCreateListDataProviderArgs args) {
                    args.setListDataProvider(new ListDataProvider() {

                        @Override
                        public DynamicObjectCollection getData(int start, int limit) {
                            DynamicObjectCollection data = super.getData(start, limit);
                            return data;
                        }
                    });
                }
            });
            // Only the wait-import list registers this plugin as its filter listener, so the
            // "changetype desc" ordering in setFilter applies to that list alone.
            billWaitimport.addSetFilterListener(this);
        }
        Tab tab = this.getControl("tabap");
        if (tab != null) {
            tab.addTabSelectListener(this);
        }
    }

    /**
     * Switching tabs re-applies the current batch filter to the list behind the newly selected tab
     * before refreshing it, so each tab shows the latest match.
     */
    @Override
    public void tabSelected(TabSelectEvent e) {
        // 刷新当前Tab对应的BillList
        refreshCurrentTabBillList();
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // 按变化类型倒序
        e.setOrderBy("changetype desc");
    }

    /**
     * The "donothing" operation is always cancelled. It serves only as a trigger for opening the
     * error detail of the focused row in the error list. If no row has focus, nothing is shown.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        AbstractOperate source = (AbstractOperate) e.getSource();
        String operateKey = source.getOperateKey();
        if ("donothing".equals(operateKey)) {
            e.setCancel(true);
            //异常记录详情
            BillList billList = this.getControl("bill_error");
            if (billList != null) {
                Object pkId = billList.getFocusRowPkId();
                if (pkId != null) {
                    // The focused primary key is parsed from its string form, so it must be
                    // numeric.
                    showErrorMsgDetail(Long.parseLong(pkId.toString()));
                }
            }
        }
    }

    /**
     * Runs once when the page data is created. A missing model id or business type ends setup
     * early: no mutex is requested, the model fields stay empty and the list filters are not
     * preset.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //初始化-匹配按钮置灰（需要先上传文件）
        getView().setEnable(false, "btn_match");

        //尝试获取互斥锁
        Long modelId = IDUtils.toLong(this.getFormCustomParam("modelId"));
        if (modelId == null || modelId == 0L) {
            getView().showTipNotification(ResManager.loadKDString("体系不能为空。", "BizImportPagePlugin_21", "epm-eb-formplugin"));
            return;
        }

        String bizType = (String) this.getFormCustomParam("bizType");
        if (StringUtils.isBlank(bizType)) {
            getView().showTipNotification(ResManager.loadKDString("业务类型不能为空。", "BizImportPagePlugin_1", "epm-eb-formplugin"));
            return;
        }
        // Example: model 100 with business type RULE gives the key "100_RULE". Two pages for the
        // same model and type compete for one lock, while different types on the same model do
        // not.
        String lockKey = modelId + "_" + bizType;
        String mutexMsg = MutexServiceHelper.requestMutex(lockKey, "eb_bizimportpage", "mutex", false);
        // A non-blank message means the lock is held elsewhere. In that case uploading is
        // disabled, but the rest of the setup still runs so the page can be viewed. A blank
        // message means this page acquired the lock, and the flag is stored so that
        // releaseMutexLock knows to free it.
        if (StringUtils.isNotBlank(mutexMsg)) {
            // 被占用：禁用附件上传
            getView().setEnable(false, "attachmentpanelap");
            getView().showErrorNotification(mutexMsg);
        } else {
            // 获取成功：记入页面缓存，供 beforeClosed 释放
            getPageCache().put(MUTEX_ACQUIRED_KEY, "true");
        }

        // For TEMPLATE and RULEBATCH this id is not checked and may be null. It is still written
        // to the bizmodel field below.
        Long bizModelId = IDUtils.toLong(this.getFormCustomParam("bizModelId"));
        // 模版和批量规则方案跳过业务模型存在性校验
        if (!TableRelationEnum.TEMPLATE.name().equals(bizType)
                && !TableRelationEnum.RULEBATCH.name().equals(bizType)) {
            // 校验业务模型是否存在
            if (bizModelId == null || bizModelId == 0L) {
                // The filters are preset before returning so the lists open with the empty-batch
                // filter rather than with no filter. At this point bizimport is still unset, so
                // buildBillListFilter produces the id = 0 condition.
                presetAllBillListFilters();
                getView().showErrorNotification(ResManager.loadKDString("业务模型已被删除，请关闭页面后重新操作。", "BizImportPagePlugin_37", "epm-eb-formplugin"));
                return;
            }
            DynamicObject bizModel = QueryServiceHelper.queryOne("eb_businessmodel", "id",
                    new QFilter("id", "=", bizModelId).toArray());
            if (bizModel == null) {
                presetAllBillListFilters();
                getView().showErrorNotification(ResManager.loadKDString("业务模型已被删除，请关闭页面后重新操作。", "BizImportPagePlugin_37", "epm-eb-formplugin"));
                return;
            }
        }

        // The model and bizmodel fields are filled only after every validation above has passed.
        getModel().setValue("model", modelId);
        getModel().setValue("bizmodel", bizModelId);
        // Both helpers call TableRelationEnum.valueOf, so bizType must be the exact name of an
        // enum constant. Any other value throws IllegalArgumentException here.
        setBizDesc(bizType);
        setImportTypeTip(bizType);

        // 模版类型隐藏"无变更"Tab
        if (TableRelationEnum.TEMPLATE.name().equals(bizType)) {
            // For templates only the wait-import and error tabs stay visible.
            getView().setVisible(false, "tab_unchange");
        }

        //预置BillList初始过滤条件
        presetAllBillListFilters();
    }

    /**
     * 表单关闭前
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // The mutex is released after the base close handling, and only through releaseMutexLock's
        // flag check.
        super.beforeClosed(e);
        releaseMutexLock();
    }

    /**
     * 释放互斥锁（仅在本页面获取过锁时）
     */
    private void releaseMutexLock() {
        // The flag is set only when requestMutex returned a blank message. This keeps a page that
        // failed to get the lock from releasing a lock owned by another page.
        if (!"true".equals(this.getPageCache().get(MUTEX_ACQUIRED_KEY))) {

            return;
        }
        Long modelId = IDUtils.toLong(this.getFormCustomParam("modelId"));
        String bizType = (String) this.getFormCustomParam("bizType");
        // The key is rebuilt from the same form parameters as in afterCreateNewData, so it matches
        // the key that was locked.
        String lockKey = modelId + "_" + bizType;
        MutexServiceHelper.release(lockKey, "eb_bizimportpage", "mutex");

    }

    /**
     * Enables matching once a file is uploaded. Results from an earlier match stay on screen until
     * the user matches again.
     */
    @Override
    public void upload(UploadEvent evt) {
        //上传文件后可以匹配
        getView().setEnable(true, "btn_match");

    }

    /**
     * Changing the import type invalidates the previous match. Selections and data are cleared,
     * every list gets a condition that matches no rows, the batch reference is dropped and the
     * counters go back to zero, so the user must match again before importing.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if ("importtype".equals(e.getProperty().getName())) {

            clearBillListSelection(BILL_WAITIMPORT);
            clearBillListSelection(BILL_ERROR);
            clearBillListSelection(BILL_UNCHANGE);

            clearBillList(BILL_WAITIMPORT);
            clearBillList(BILL_ERROR);
            clearBillList(BILL_UNCHANGE);

            // 清空页面保存的信息
            getModel().setValue("bizimport",null);
            // Each tab title is rebuilt with a count of 0, for example "待导入记录(0)".
            resetTabTitle(0,0,0);
            // 清除缓存中可能存在的默认选中记录
            getPageCache().remove("defaultSelectedIds");
        }
    }

    /**
     * Returns the page to its state before upload: matching is disabled again, and the lists,
     * batch reference and tab counters are cleared. Unlike propertyChanged, it does not remove
     * defaultSelectedIds from the page cache.
     */
    public void remove(UploadEvent evt) {
        getView().setEnable(false, "btn_match");

        clearBillListSelection(BILL_WAITIMPORT);
        clearBillListSelection(BILL_ERROR);
        clearBillListSelection(BILL_UNCHANGE);

        clearBillList(BILL_WAITIMPORT);
        clearBillList(BILL_ERROR);
        clearBillList(BILL_UNCHANGE);

        // 清空页面保存的信息
        getModel().setValue("bizimport",null);

        resetTabTitle(0,0,0);
    }

    /**
     * The arguments are, in order, the wait-import, error and unchanged counts.
     */
    private void resetTabTitle(int count, int count1, int count2) {
        setTabTitle(TAB_WAITIMPORT, ResManager.loadKDString("待导入记录", "BizImportPagePlugin_10", "epm-eb-formplugin"), count);
        setTabTitle(TAB_ERROR, ResManager.loadKDString("异常记录", "BizImportPagePlugin_11", "epm-eb-formplugin"), count1);
        setTabTitle(TAB_UNCHANGE, ResManager.loadKDString("无变更记录", "BizImportPagePlugin_12", "epm-eb-formplugin"), count2);

    }

    /**
     * Replaces the list's filter with the condition "1=0", which no row satisfies, and refreshes
     * the list so it shows as empty.
     */
    private void clearBillList(String billListKey) {
        BillList billList = getControl(billListKey);
        if (billList != null) {
            billList.setFilter("1=0");
            billList.refresh();
        }
    }

    /**
     * 清除 BillList 的选中记录和数据
     *
     * @param billListKey BillList 控件 key
     */
    private void clearBillListSelection(String billListKey) {
        // Clears both the selected rows and the rows the list has already loaded, without changing
        // its filter.
        BillList billList = this.getControl(billListKey);
        if (billList != null) {
            billList.clearSelection();
            billList.clearData();
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        // Only btn_match is handled through click. The import button arrives through itemClick.
        if ("btn_match".equals(source.getKey())) {
            doMatch();
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // btn_import was registered as an item-click listener in registerListener, so it is
        // handled here.
        if ("btn_import".equals(itemKey)) {
            doImport();
        }
    }

    /**
     * 导入-匹配
     */
    private void doMatch() {
        //1. 清空BillList选中记录
        clearBillListSelection(BILL_WAITIMPORT);
        clearBillListSelection(BILL_ERROR);
        clearBillListSelection(BILL_UNCHANGE);
        //2. 清空Tab标题计数
        resetTabTitle(0, 0, 0);
        // 3. 清除缓存中可能存在的默认选中记录
        getPageCache().remove("defaultSelectedIds");
        // Both selection-related cache keys are removed so that nothing from a previous match
        // carries over into this one.
        getPageCache().remove("needApplySelection");
        //链接
        AttachmentPanel attachmentPanel = this.getControl("attachmentpanelap");
        List<Map<String, Object>> attachments = attachmentPanel.getAttachmentData();
        if (attachments != null && !attachments.isEmpty()) {
            // Only the first attachment is matched. Its "url" value is later used as the key for
            // reading the file from the temporary file cache in executeMatchLogic.
            String url = attachments.get(0).get("url").toString();
            //体系
            Long modelId = IDUtils.toLong(this.getFormCustomParam("modelId"));
            //业务类型
            String bizType = (String) this.getFormCustomParam("bizType");
            //业务模型
            Long bizModelId = IDUtils.toLong(this.getFormCustomParam("bizModelId"));

            //业务参数
            Map<String, Object> bizParam = new HashMap<>(4);
            // bizParam carries the business model id, the import type and the backup flag.
            bizParam.put("bizModelId", bizModelId); //业务模型
            bizParam.put("importtype", getModel().getValue("importtype"));//导入方式
            bizParam.put("backup", getModel().getValue("backup"));//备份
            Object bizimport = getModel().getValue("bizimport");
            // When a batch already exists from an earlier match, its id is passed along so the
            // matching step receives it.
            if (bizimport != null) {
                bizParam.put("bizImportId", ((DynamicObject) bizimport).getLong("id"));
            }

            // The page id and plugin name are serialized to Base64 so they can travel as a string
            // job parameter. bizParam is serialized the same way.
            ViewPluginTaskParam taskParam = new ViewPluginTaskParam(getView().getPageId(), getPluginName(), true);
            RealTimeJobBuilder jobBuilder = new RealTimeJobBuilder();
            // The job cannot be stopped or sent to the background, so the user waits for it. A
            // close button is still shown.
            jobBuilder.setCanStop(false).setCanBackground(false).setShowClose(true)
                    .setJobTitle(ResManager.loadKDString("导入匹配中", "BizImportPagePlugin_18", "epm-eb-formplugin"))
                    .setTaskClassName("kd.epm.eb.formplugin.asynctask.bizimport.BizImportMatchTask")
                    .addCustomParams("viewPluginTaskParam",
                            SerializationUtils.serializeToBase64(taskParam))
                    .addCustomParams("url", url)
                    .addCustomParams("modelId", String.valueOf(modelId))
                    .addCustomParams("bizType", bizType)
                    .addCustomParams("bizParam", SerializationUtils.serializeToBase64(bizParam));

            // When the progress form closes, closedCallBack receives the action id
            // "BizImportMatchTaskCallBack".
            jobBuilder.showForm(this.getView(),
                    new CloseCallBack(this.getPluginName(), "BizImportMatchTaskCallBack"));
        } else {
            getView().showTipNotification(ResManager.loadKDString("请先上传文件。", "BizImportPagePlugin_4", "epm-eb-formplugin"));
        }
    }

    /**
     * 执行匹配核心逻辑（供 Task 调用）
     */
    public void executeMatchLogic(String url, Long modelId, String bizType, Map<String, Object> bizParam) {
        // A KDBizException is logged and rethrown unchanged, so its message reaches the user. Any
        // other exception is logged and replaced with a generic match-failure message. The
        // missing-stream exception below is thrown inside this try, so it follows the first path.
        try {
            TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
            InputStream inputStream = tempFileCache.getInputStream(url);
            if (inputStream == null) {
                throw new KDBizException(ResManager.loadKDString("获取文件流失败，请联系管理员。", "BizImportPagePlugin_5", "epm-eb-formplugin"));
            }

            // 根据 bizType 创建对应的 ImportHandler
            ImportHandler handler = ImportHandler.createByBizType(bizType);

            // matchData returns a context holding both the new batch id and the ImportResult that
            // the following steps read.
            TransImportContext ctx = TransferImportService.getInstance()
                    .matchData(modelId, bizParam, inputStream, handler);

            Long bizImportId = ctx.getBizImportId();
            // 2.回写数据给表单插件
            // (1) 设置bizimport，自动加载业务导入实体数据
            getModel().setValue("bizimport", bizImportId);
            // The id is also kept in the page cache. closedCallBack writes it back into the model
            // through restoreBizImportFromPageCache once the job's progress form closes.
            getPageCache().put("bizImportId", String.valueOf(bizImportId));

            // 3.处理导入结果
            handleImportResult(ctx);
            // 4.更新Tab标题
            updateTabTitles(ctx.getImportResult());

            ImportResult result = ctx.getImportResult();
            // The counts are cached only when there is no global error. switchToPreferredTab
            // treats a missing count as 0.
            if (!result.hasGlobalError()) {
                // 5.缓存可导入和异常数量，供回调切换Tab使用
                getPageCache().put("matchOkCount", String.valueOf(result.getTotalOkCount()));
                getPageCache().put("matchErrorCount", String.valueOf(result.getTotalErrorCount()));
            }

        } catch (KDBizException e) {
            log.error("executeMatchLogic biz error, modelId={}, bizType={}", new Object[]{modelId, bizType, e});
            throw e;
        } catch (Exception e) {
            log.error("executeMatchLogic error, modelId={}, bizType={}", new Object[]{modelId, bizType, e});
            throw new KDBizException(ResManager.loadKDString("导入匹配失败，请联系管理员。", "BizImportPagePlugin_36", "epm-eb-formplugin"));
        }
    }

    /**
     * 导入-导入（确定）
     */
    private void doImport() {
        // 1.获取bizImportId
        Long bizImportId = getBizImportId();
        // A null or zero batch id means no match has been run since the page opened or since it
        // was last cleared.
        if (bizImportId == null || bizImportId == 0L) {
            getView().showTipNotification(ResManager.loadKDString("请先上传附件并点击匹配按钮。", "BizImportPagePlugin_13", "epm-eb-formplugin"));
            return;
        }

        // 2.获取待导入BillList选中记录
        List<Long> selectedIds = getSelectedWaitImportRecordIds();
        // At least one row must be selected in the wait-import list. Selections made in the other
        // lists are ignored.
        if (selectedIds.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("请至少选择一条待导入记录。", "BizImportPagePlugin_17", "epm-eb-formplugin"));
            return;
        }

        String bizType = (String) getFormCustomParam("bizType");
        // 备份Checkbox
        Boolean backup = (Boolean) getModel().getValue("backup");

        ViewPluginTaskParam taskParam = new ViewPluginTaskParam(getView().getPageId(), getPluginName(), true);
        RealTimeJobBuilder jobBuilder = new RealTimeJobBuilder();
        // selectedIds travels as a JSON array, for example "[11,12]". A null backup value becomes
        // "false" because of Boolean.TRUE.equals.
        jobBuilder.setCanStop(false).setCanBackground(false).setShowClose(true)
                .setJobTitle(ResManager.loadKDString("导入执行中", "BizImportPagePlugin_19", "epm-eb-formplugin"))
                .setTaskClassName("kd.epm.eb.formplugin.asynctask.bizimport.BizImportImportTask")
                .addCustomParams("viewPluginTaskParam",
                        SerializationUtils.serializeToBase64(taskParam))
                .addCustomParams("bizImportId", String.valueOf(bizImportId))
                .addCustomParams("selectedIds", JSON.toJSONString(selectedIds))
                .addCustomParams("bizType", bizType)
                .addCustomParams("backup", String.valueOf(Boolean.TRUE.equals(backup)));

        // The job's close is routed to closedCallBack with the action id
        // "BizImportImportTaskCallBack".
        jobBuilder.showForm(this.getView(),
                new CloseCallBack(this.getPluginName(), "BizImportImportTaskCallBack"));
    }

    /**
     * 执行导入核心逻辑（供 Task 调用）
     */
    public void executeImportLogic(Long bizImportId, List<Long> selectedIds, String bizType, boolean backup) {
        ImportHandler handler = ImportHandler.createByBizType(bizType);

        // The backup export runs before the import and outside the try below. If the export fails,
        // the exception propagates before any data is imported and before any import log is
        // written.
        if (backup) {
            exportAll();
        }

        // 提前查询导入记录编码，供日志使用
        String importNumbers = queryImportRecordNumbers(selectedIds);

        try {
            // On success the page shows a notification and writes a success log. On any failure
            // the page logs the error, writes a failure log with the exception message, and throws
            // a generic import-failure exception.
            TransferImportService.getInstance().importData(bizImportId, selectedIds, handler);
            getView().showSuccessNotification(ResManager.loadKDString("导入完成。", "BizImportPagePlugin_14", "epm-eb-formplugin"));
            writeImportLog(bizType, importNumbers, true, null);
        } catch (Exception e) {
            log.error(e);
            writeImportLog(bizType, importNumbers, false, e.getMessage());
            throw new KDBizException(ResManager.loadKDString("导入失败，请联系管理员。", "BizImportPagePlugin_16", "epm-eb-formplugin"));
        }
    }

    /**
     * 查询导入记录的编码（用于操作日志记录）
     */
    private String queryImportRecordNumbers(List<Long> selectedIds) {
        // Blank codes are dropped before joining. For example, "R001", "" and "R003" give
        // "R001,R003". If the query fails, "" is returned so that the caller can still write its
        // log.
        try {
            QFilter filter = new QFilter("id", "in", selectedIds);
            DynamicObjectCollection records = QueryServiceHelper.query(
                    "eb_bizimport_record", "number", new QFilter[]{filter});
            return records.stream()
                    .map(r -> r.getString("number"))
                    .filter(StringUtils::isNotBlank)
                    .collect(Collectors.joining(","));
        } catch (Exception e) {
            log.warn("query import record numbers error", e);
            return "";
        }
    }

    /**
     * 记录数据导入操作日志
     *
     * @param bizType  业务类型
     * @param numbers  导入记录编码（逗号分隔）
     * @param success  是否成功
     * @param errorMsg 错误信息（失败时）
     */
    private void writeImportLog(String bizType, String numbers, boolean success, String errorMsg) {
        // Every failure inside this method is only logged as a warning, so writing the operation
        // log never changes the outcome of the import.
        try {
            String appId = getView().getFormShowParameter().getAppId();
            // If the form was opened without an app id, the log falls back to the BGMD application
            // number.
            if (appId == null || appId.isEmpty()) {
                appId = ApplicationTypeEnum.BGMD.getAppnum();
            }
            String entityNumber = ImportHandler.getEntityNumberByBizType(bizType);
            Long modelId = IDUtils.toLong(this.getFormCustomParam("modelId"));
            Long bizModelId = IDUtils.toLong(this.getFormCustomParam("bizModelId"));
            String modelName = TemplateTransferHelper.getModelNameById(modelId);
            String bizModelName = getImportBizModelName(bizModelId);
            MultiLangEnumBridge opName = getImportOpName(bizType);
            MultiLangEnumBridge opDesc;
            if (success) {
                opDesc = new MultiLangEnumBridge(
                        "导入成功，体系：%1$s，业务模型：%2$s，编码：%3$s。",
                    "BizImportPagePlugin_24", "epm-eb-formplugin");
            } else {
                opDesc = new MultiLangEnumBridge(
                        "导入失败，体系：%1$s，业务模型：%2$s，编码：%3$s。",
                    "BizImportPagePlugin_25", "epm-eb-formplugin");
            }
            // These values fill the %1$s, %2$s and %3$s placeholders in the description, in that
            // order: model name, business model name and record codes.
            String[] opDescArgs = new String[]{modelName, bizModelName, numbers};

            // The joined record codes are passed both as the log's bill number and as the third
            // description argument.
            OperationLogUtil.log(appId, entityNumber, numbers, "import",
                    opName, opDesc, opDescArgs, success);
        } catch (Exception e) {
            log.warn("write import operation log error", e);
        }
    }

    /**
     * 获取业务模型名称
     */
    private String getImportBizModelName(Long bizModelId) {
        // A missing or zero id, or a business model that no longer exists, yields an empty name
        // instead of an exception.
        if (bizModelId == null || bizModelId == 0L) {
            return "";
        }
        DynamicObject bizModel = QueryServiceHelper.queryOne("eb_businessmodel", "name",
                new QFilter("id", "=", bizModelId).toArray());
        return bizModel != null ? bizModel.getString("name") : "";
    }

    /**
     * 根据业务类型获取导入操作名称
     */
    private MultiLangEnumBridge getImportOpName(String bizType) {
        // TEMPLATE and any type not matched above both get the template operation name.
        if (TableRelationEnum.RULE.name().equals(bizType)) {
            return new MultiLangEnumBridge("导入业务规则", "BizImportPagePlugin_28", "epm-eb-formplugin");
        } else if (TableRelationEnum.RULEBATCH.name().equals(bizType)) {
            return new MultiLangEnumBridge("导入批量规则方案", "BizImportPagePlugin_29", "epm-eb-formplugin");
        } else if (TableRelationEnum.EXAMINE.name().equals(bizType)) {
            return new MultiLangEnumBridge("导入勾稽关系", "BizImportPagePlugin_30", "epm-eb-formplugin");
        } else {
            return new MultiLangEnumBridge("导入模板", "BizImportPagePlugin_23", "epm-eb-formplugin");
        }
    }

    /**
     * 备份：导出当前业务类型的全部数据并下载
     */
    private void exportAll() {
        //体系
        Long modelId = IDUtils.toLong(this.getFormCustomParam("modelId"));
        //业务模型
        Long bizModelId = IDUtils.toLong(this.getFormCustomParam("bizModelId"));
        //业务类型
        String bizType = (String) this.getFormCustomParam("bizType");
        //组装参数map
        Map<String, Object> bizParam = new HashMap<String, Object>(16);
        // Only the model id and business model id are passed to the export.
        bizParam.put("modelId", modelId);
        bizParam.put("bizModelId", bizModelId);

        ExportHandler exportHandler;
        String entityNum;
        // Each business type has its own export handler and entity number. Types not matched
        // above, including RULE, use the rule export handler and the rule-group entity.
        if (TableRelationEnum.TEMPLATE.name().equals(bizType)) {
            exportHandler = new TemplateExportHandler();
            entityNum = "eb_templateentity";
        } else if (TableRelationEnum.RULEBATCH.name().equals(bizType)) {
            exportHandler = new RuleBatchExportHandler();
            entityNum = "eb_rulebatch";
        } else if (TableRelationEnum.EXAMINE.name().equals(bizType)) {
            exportHandler = new ExamineExportHandler();
            entityNum = "eb_examine";
        } else {
            exportHandler = new RuleExportHandler();
            entityNum = "eb_bizrulegrouplist2";
        }
        // exportData returns the URL of the generated file. That URL is registered for
        // temporary-file cleanup with a 10000 ms value and then sent to the client as a download
        // action.
        String downloadUrl = TransferExportService.getInstance().exportData(modelId, bizParam, exportHandler);
        //添加下载
        //临时文件-页面上回收(10s)
        ImportAndExportUtil.addTempFileCheck(downloadUrl, entityNum, ApplicationTypeEnum.BGMD.getAppnum(), 10000);
        IClientViewProxy clientViewProxy = (IClientViewProxy) getView().getService(IClientViewProxy.class);
        clientViewProxy.addAction("download", downloadUrl);
    }

    /**
     * 处理导入匹配结果：提示结果，全局错误时回写备注
     *
     * @param ctx 导入上下文（含 importResult 和 bizImportId）
     */
    private void handleImportResult(TransImportContext ctx) {
        // Global errors are joined with "；", shown to the user and written to the batch's remark
        // field. In that case no success message is shown.
        ImportResult result = ctx.getImportResult();
        if (result.hasGlobalError()) {
            String errorMsg = String.join("；", result.getGlobalErrors());
            getView().showErrorNotification(errorMsg);
            updateBizImportRemark(ctx.getBizImportId(), errorMsg);
            return;
        }

        String msg = ResManager.loadKDString("导入匹配成功。", "BizImportPagePlugin_7", "epm-eb-formplugin");
        getView().showSuccessNotification(msg);
    }

    /**
     * 将错误信息写入 bizimport 的 remark 字段
     */
    private void updateBizImportRemark(Long bizImportId, String errorMsg) {
        // Ids that are null, zero or negative are skipped because there is no batch record to
        // update.
        if (bizImportId == null || bizImportId <= 0L) {
            return;
        }
        String remark = errorMsg;
        // Example: a 620-character message is cut to its first 500 characters before it is stored.
        if (remark != null && remark.length() > 500) {
            remark = remark.substring(0, 500);
        }
        // The batch is loaded, changed and saved. If the record no longer exists, nothing is
        // written.
        DynamicObject bizImport = BusinessDataServiceHelper.loadSingle(bizImportId,
                "eb_bizimport");
        if (bizImport != null) {
            bizImport.set("remark", remark);
            SaveServiceHelper.save(new DynamicObject[]{bizImport});
        }
    }

    /**
     * 匹配完成后计算默认选中记录ID并缓存到PageCache
     */
    private void computeDefaultSelectedIds() {
        // Caches the ids of every WAIT_IMPORT record in the current batch as a JSON array, for
        // example "[11,12,13]". Without a batch id it returns without touching the cache.
        Long bizImportId = getBizImportId();
        if (bizImportId == null || bizImportId == 0L) {
            return;
        }

        QFilter filter = new QFilter("bizimport", "=", bizImportId)
                .and("category", "=", TransCategoryEnum.WAIT_IMPORT.getType());
        DynamicObjectCollection records = QueryServiceHelper.query(
                "eb_bizimport_record",
                "id", new QFilter[]{filter});

        List<Long> defaultSelectedIds = records.stream()
                .map(r -> r.getLong("id"))
                .collect(Collectors.toList());

        getPageCache().put("defaultSelectedIds", JSON.toJSONString(defaultSelectedIds));
    }

    /**
     * 获取待导入BillList当前选中的记录ID列表
     */
    private List<Long> getSelectedWaitImportRecordIds() {
        // Returns an empty list rather than null when the control is missing or no row is
        // selected, so callers can always call isEmpty on the result.
        BillList billList = this.getControl(BILL_WAITIMPORT);
        if (billList == null) {
            return Collections.emptyList();
        }

        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (selectedRows == null || selectedRows.size() == 0) {
            return Collections.emptyList();
        }

        List<Long> ids = new ArrayList<>(selectedRows.size());
        for (ListSelectedRow row : selectedRows) {
            // Primary keys are converted through their string form into Long values.
            ids.add(Long.parseLong(row.getPrimaryKeyValue().toString()));
        }
        return ids;
    }

    /**
     * 刷新所有BillList
     */
    private void refreshAllBillLists() {
        // Re-applies the batch filter to each of the three lists and refreshes them one after
        // another.
        refreshBillList(BILL_WAITIMPORT);
        refreshBillList(BILL_ERROR);
        refreshBillList(BILL_UNCHANGE);
    }

    /**
     * 获取当前业务导入ID
     */
    private Long getBizImportId() {
        // The model value may be a loaded DynamicObject or a bare Long. Any other value, including
        // null, yields null.
        Object bizimport = getModel().getValue("bizimport");
        if (bizimport instanceof DynamicObject) {
            return ((DynamicObject) bizimport).getLong("id");
        }
        if (bizimport instanceof Long) {
            return (Long) bizimport;
        }
        return null;
    }

    /**
     * 获取当前选中的Tab key
     */
    private String getCurrentTabKey() {
        // Falls back to the wait-import tab when the tab control or its current tab is missing, so
        // this never returns null. getBillListKeyByTab relies on that, because a switch on a null
        // string throws NullPointerException.
        Tab tab = this.getControl(TABAP);
        if (tab != null) {
            String currentTab = tab.getCurrentTab();
            if (currentTab != null) {
                return currentTab;
            }
        }
        return TAB_WAITIMPORT;
    }

    /**
     * 根据匹配结果选择要显示的Tab
     * 优先级：可导入有记录 > 异常有记录 > 默认可导入
     */
    private void switchToPreferredTab() {
        // Example: with matchOkCount 0 and matchErrorCount 3, the error tab is activated. With no
        // cached counts, both default to 0 and the wait-import tab is used.
        String okCountStr = getPageCache().get("matchOkCount");
        String errorCountStr = getPageCache().get("matchErrorCount");

        int okCount = okCountStr != null ? Integer.parseInt(okCountStr) : 0;
        int errorCount = errorCountStr != null ? Integer.parseInt(errorCountStr) : 0;

        Tab tab = this.getControl(TABAP);
        if (tab == null) {
            return;
        }

        // 可导入有记录 -> 切到"待导入记录"Tab
        // 异常有记录 -> 切到"异常记录"Tab
        // 都没有 -> 待导入记录
        if (okCount > 0) {
            tab.activeTab(TAB_WAITIMPORT);
        } else if (errorCount > 0) {
            tab.activeTab(TAB_ERROR);
        } else {
            // 都没有记录，默认显示待导入记录
            tab.activeTab(TAB_WAITIMPORT);
        }
    }

    /**
     * 刷新当前Tab对应的BillList（重新设置过滤条件后刷新）
     */
    private void refreshCurrentTabBillList() {
        // Maps the active tab to its list and re-applies that list's filter before refreshing it.
        String billListKey = getBillListKeyByTab(getCurrentTabKey());
        refreshBillList(billListKey);
    }

    /**
     * 预置所有BillList的初始过滤条件
     */
    private void presetAllBillListFilters() {
        presetBillListFilter(BILL_WAITIMPORT);
        presetBillListFilter(BILL_ERROR);
        presetBillListFilter(BILL_UNCHANGE);
    }

    /**
     * 为单个BillList设置初始过滤
     */
    private void presetBillListFilter(String billListKey) {
        BillList billList = this.getControl(billListKey);
        if (billList == null) {
            return;
        }
        // Only the wait-import list gets an explicit order in its filter parameter. The other
        // lists keep their default ordering.
        FilterParameter fp = new FilterParameter();
        fp.setFilter(buildBillListFilter(billListKey));
        if (BILL_WAITIMPORT.equals(billListKey)) {
            fp.setOrderBy("changetype desc");
        }
        billList.setFilterParameter(fp);
    }

    /**
     * 构建针对本次上传的过滤条件
     */
    private QFilter buildBillListFilter(String billListKey) {
        // Example: for batch 42 and the error list, this builds bizimport = 42 and category = the
        // ERROR type. Without a batch it filters on id = 0 instead of leaving the list unfiltered.
        Long bizImportId = getBizImportId();
        QFilter filter;
        if (bizImportId != null && bizImportId != 0L) {
            filter = new QFilter("bizimport", "=", bizImportId);
        } else {
            filter = new QFilter("id", "=", 0L);
        }
        String category = getCategoryByBillListKey(billListKey);
        // A list key with no category yields null, so that list is filtered only by batch.
        if (category != null) {
            filter = filter.and("category", "=", category);
        }
        return filter;
    }

    /**
     * 刷新BillList
     */
    private void refreshBillList(String billListKey) {
        // The filter is set first and the order second, and the list is refreshed last so it
        // reloads with both.
        presetBillListFilter(billListKey);

        BillList billList = this.getControl(billListKey);
        if (billList != null) {
            if (BILL_WAITIMPORT.equals(billListKey)) {
                billList.setOrderBy("changetype desc");
            }
            billList.refresh();
        }
    }

    /**
     * 根据Tab key获取对应的BillList key
     */
    private String getBillListKeyByTab(String tabKey) {
        // Any key that is not a known tab falls through to the wait-import list.
        switch (tabKey) {
            case TAB_ERROR:
                return BILL_ERROR;
            case TAB_UNCHANGE:
                return BILL_UNCHANGE;
            case TAB_WAITIMPORT:
            default:
                return BILL_WAITIMPORT;
        }
    }

    /**
     * 根据BillList key获取对应的category类型值
     */
    private String getCategoryByBillListKey(String billListKey) {
        switch (billListKey) {
            case BILL_WAITIMPORT:
                return TransCategoryEnum.WAIT_IMPORT.getType();
            case BILL_ERROR:
                return TransCategoryEnum.ERROR.getType();
            case BILL_UNCHANGE:
                return TransCategoryEnum.UNCHANGE.getType();
            default:
                return null;
        }
    }

    /**
     * 更新三个Tab的标题，显示各分类数量
     */
    private void updateTabTitles(ImportResult result) {
        // Returns without changes after a global error, so the titles keep the zero counts set by
        // doMatch.
        if (result.hasGlobalError()) {
            return;
        }

        int okCount = result.getTotalOkCount();
        int errorCount = result.getTotalErrorCount();
        int unchangedCount = result.getTotalUnchangedCount();

        resetTabTitle(okCount, errorCount, unchangedCount);
    }

    private void setTabTitle(String tabKey, String baseTitle, int count) {
        TabPage tabPage = this.getControl(tabKey);
        if (tabPage != null) {
            // The title becomes the base title followed by the count in parentheses, for example
            // "异常记录(3)".
            tabPage.setText(new LocaleString(baseTitle + "(" + count + ")"));
        }
    }

    /**
     * 显示异常记录详情
     */
    private void showErrorMsgDetail(long recordId) {
        // Opens a modal list of message records, 1200 by 580, limited to the messages of the given
        // import record.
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

        listParam.getListFilterParameter().getQFilters()
                .add(new QFilter("importrecord", "=", recordId));
        getView().showForm(listParam);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // The steps after a match depend on their order. The batch id is restored first, because
        // computing the selection and building the filters both read it. The tab is switched
        // before the refresh so the refresh targets the newly active list. Rows are selected last,
        // after the list has reloaded.
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if ("BizImportMatchTaskCallBack".equals(actionId)) {
            ViewPluginTaskHelper.callBack(closedCallBackEvent.getReturnData(), getView());
            // 匹配完成后：还原bizimport -> 计算默认选中ID -> 切换Tab -> 刷新BillList -> 直接应用选中
            restoreBizImportFromPageCache();
            computeDefaultSelectedIds();
            switchToPreferredTab();
            // 标记需要应用默认选中
            getPageCache().put("needApplySelection", "true");
            refreshCurrentTabBillList();
            applyDefaultSelectionDirect();
        } else if ("BizImportImportTaskCallBack".equals(actionId)) {
            ViewPluginTaskHelper.callBack(closedCallBackEvent.getReturnData(), getView());
            // 导入完成后：弹出"导入记录"BillList，并按条件过滤
            openImportReport();
        }
    }

    /**
     * 导入方式为1或2时，直接全选待导入记录
     */
    private void applyDefaultSelectionDirect() {
        // The import type is read through String.valueOf, so a null value becomes "null" and
        // selects nothing. Only types "1" and "2" select every row of the wait-import list,
        // whichever tab is showing.
        BillList billList = this.getControl(BILL_WAITIMPORT);
        if (billList == null) {
            return;
        }
        String importtype = String.valueOf(getModel().getValue("importtype"));
        if ("1".equals(importtype) || "2".equals(importtype)) {
            billList.selectAllRows();
            billList.refresh();
        }
    }

    /**
     * 导入完成后弹出BillList展示结果
     */
    private void openImportReport() {
        IDUtils.toLong(this.getFormCustomParam("modelId"));
        IDUtils.toLong(this.getFormCustomParam("bizModelId"));
        String bizType = (String) this.getFormCustomParam("bizType");
        Long bizImportId = getBizImportId();

        // The report lists records of the current batch whose category is WAIT_IMPORT or ERROR and
        // whose import status is "1" or "2", newest batch first.
        ListShowParameter listParam = new ListShowParameter();
        listParam.setFormId("bos_list");
        listParam.setBillFormId("eb_bizimport_record");
        // 根据 bizType 设置不同的 caption
        listParam.setCaption(getImportReportCaption(bizType));

        QFilter filter = new QFilter("bizimport", "=", bizImportId);
        // 只展示待导入和异常记录
        filter = filter.and("category", "in",
                Arrays.asList(TransCategoryEnum.WAIT_IMPORT.getType(),
                        TransCategoryEnum.ERROR.getType()));
        // 只显示导入状态为1、2的记录
        filter = filter.and("importstatus", "in",
                Arrays.asList("1", "2"));
        listParam.getListFilterParameter().getQFilters().add(filter);
        listParam.getListFilterParameter().setOrderBy("bizimport.createdate desc");
        OpenStyle openStyle = listParam.getOpenStyle();
        openStyle.setShowType(ShowType.MainNewTabPage);

        getView().showForm(listParam);
    }

    /**
     * 根据 bizType 返回导入报告的 caption
     *
     * @param bizType 业务类型枚举名称
     * @return 动态标题
     */
    private String getImportReportCaption(String bizType) {
        // valueOf throws for any name that is not an enum constant. RULEBATCH and TEMPLATE fall to
        // the generic caption.
        TableRelationEnum bizTypeEnum = TableRelationEnum.valueOf(bizType);
        switch (bizTypeEnum) {
            case RULE:
                return ResManager.loadKDString("业务规则导入报告", "BizRuleGroupListPlugin2_69", "epm-eb-formplugin");
            case EXAMINE:
                return ResManager.loadKDString("勾稽关系导入报告", "BizImportPagePlugin_27", "epm-eb-formplugin");
            default:
                return ResManager.loadKDString("导入报告", "BizImportPagePlugin_20", "epm-eb-formplugin");
        }
    }

    /**
     * 从页面缓存还原 bizimport
     */
    private void restoreBizImportFromPageCache() {
        // A blank or missing cache entry leaves the model's bizimport value as it is.
        String bizImportIdStr = getPageCache().get("bizImportId");
        if (StringUtils.isNotBlank(bizImportIdStr)) {
            getModel().setValue("bizimport", Long.parseLong(bizImportIdStr));
        }
    }

    @Override
    public void createListDataProvider(BeforeCreateListDataProviderArgs args) {
        // Fills error_mask for each page of the error list with a single message query covering
        // every row on that page. An empty page returns early, which avoids running an "in" query
        // with an empty id list.
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                DynamicObjectCollection allRows = super.getData(start, limit);
                if (allRows.isEmpty()) {
                    return allRows;
                }

                // 批量查询当前页所有记录的错误信息
                List<Long> recordIds = new ArrayList<>();
                for (DynamicObject row : allRows) {
                    recordIds.add(row.getLong("id"));
                }
                DynamicObjectCollection msgs = QueryServiceHelper.query(
                        "eb_bizimport_msg",
                        "importrecord.id importrecordId,message",
                        new QFilter[]{new QFilter("importrecord", "in", recordIds)});

                // 按记录分组
                Map<Long, List<String>> msgMap = new HashMap<>(16);
                // Messages are grouped under their record id in the order the query returns them.
                for (DynamicObject msg : msgs) {
                    long recordId = msg.getLong("importrecordId");
                    msgMap.computeIfAbsent(recordId, k -> new ArrayList<>())
                            .add(msg.getString("message"));
                }

                // 设置 error_mask 字段（前3条内容拼接）
                for (DynamicObject row : allRows) {
                    long recordId = row.getLong("id");
                    List<String> messages = msgMap.get(recordId);
                    if (messages != null && !messages.isEmpty()) {
                        // Up to three messages are joined with no separator. For example, "A."
                        // "B." "C." "D." gives "A.B.C.". Rows with no messages keep the error_mask
                        // value they were loaded with.
                        String preview = messages.stream()
                                .limit(3)
                                .collect(Collectors.joining(""));
                        row.set("error_mask", preview);
                    }
                }
                return allRows;
            }
        });
    }

    /**
     * Puts a type-specific note into the bizdesc label. When the text is blank, the whole
     * desc_flex container is hidden instead.
     */
    private void setBizDesc(String bizType) {
        String desc;
        TableRelationEnum bizTypeEnum = TableRelationEnum.valueOf(bizType);
        switch (bizTypeEnum) {
            case RULE:
                desc = ResManager.loadKDString("规则更新后，原\"已发布\"规则新增\"编辑态\"记录；所有导入的规则默认均为\"未发布\"状态，需在导入后手动执行发布操作。"
                        , "BizImportPagePlugin_2", "epm-eb-formplugin");
                break;
            case RULEBATCH:
                desc = ResManager.loadKDString("更新导入将覆盖批量规则方案数据，已发布的规则状态会重置为\"未发布\"。导入完成后，请前往批量规则方案列表手动发布相关规则。"
                        , "BizImportPagePlugin_22", "epm-eb-formplugin");
                break;
            case EXAMINE:
                desc = ResManager.loadKDString("勾稽关系状态与导入文件记录状态保持一致。"
                        , "BizImportPagePlugin_26", "epm-eb-formplugin");
                break;
            case TEMPLATE:
            default:
                desc = ResManager.loadKDString("", "BizImportPagePlugin_3", "epm-eb-formplugin");
                break;
        }

        if (StringUtils.isNotBlank(desc)) {
            Label bizDesc = (Label) this.getView().getControl("bizdesc");
            bizDesc.setText(desc);
        } else {
            this.getView().setVisible(false, "desc_flex");
        }
    }

    /**
     * 根据业务类型设置导入方式选项的Tips说明
     */
    private void setImportTypeTip(String bizType) {
        // Builds a plain-text tip explaining update import versus add import for the current
        // business type and attaches it to the import type combo, if that control exists.
        String tip;
        TableRelationEnum bizTypeEnum = TableRelationEnum.valueOf(bizType);
        switch (bizTypeEnum) {
            case RULE:
                tip = ResManager.loadKDString(
                        "更新导入：根据编码匹配，更新已有规则并新增不存在的规则；新增导入：仅导入系统中编码不重复的全新规则。"
                        , "BizImportPagePlugin_31", "epm-eb-formplugin");
                break;
            case EXAMINE:
                tip = ResManager.loadKDString(
                        "更新导入：根据编码匹配，更新已有勾稽关系并新增不存在的勾稽关系；新增导入：仅导入系统中编码不重复的全新勾稽关系。"
                        , "BizImportPagePlugin_33", "epm-eb-formplugin");
                break;
            case RULEBATCH:
                tip = ResManager.loadKDString(
                        "更新导入：根据编码匹配，更新已有批量规则方案并新增不存在的批量规则方案；新增导入：仅导入系统中编码不重复的全新批量规则方案。"
                        , "BizImportPagePlugin_32", "epm-eb-formplugin");
                break;
            case TEMPLATE:
                tip = ResManager.loadKDString(
                        "更新导入：根据编码匹配，更新已有模板并新增不存在的模板；新增导入：仅导入系统中编码不重复的全新模板。"
                        , "BizImportPagePlugin_35", "epm-eb-formplugin");
                break;
            default:
                tip = ResManager.loadKDString(
                        "更新导入：根据编码匹配，更新已有数据并新增不存在的数据；新增导入：仅导入系统中编码不重复的全新数据。"
                        , "BizImportPagePlugin_34", "epm-eb-formplugin");
                break;
        }

        Tips tips = new Tips();
        tips.setContent(new LocaleString(tip));
        tips.setType("text");

        ComboEdit importTypeControl = (ComboEdit) this.getView().getControl("importtype");
        if (importTypeControl != null) {
            importTypeControl.addTips(tips);
        }
    }
}
