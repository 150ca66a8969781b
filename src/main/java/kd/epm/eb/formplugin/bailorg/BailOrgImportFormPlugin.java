/*
 * Backs an upload dialog that imports entity-to-delegated-organization relations from Excel.
 * upload and afterRemove keep the uploaded file URLs as a JSON list in the page cache under
 * file_url. On OK, every file is read, the title row is checked, view, entity and organization
 * numbers are resolved against the model, and each row is validated. If any row fails, an error
 * workbook with a message column in front is downloaded. Otherwise an operation log is written and
 * the rows are returned to the parent view as Base64-serialized BailOrgRelation objects, and the
 * dialog closes.
 */
package kd.epm.eb.formplugin.bailorg;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.bailorg.BailOrgService;
import kd.epm.eb.business.bailorg.entity.SimpleObject;
import kd.epm.eb.business.bailorg.pojo.BailOrgRelation;
import kd.epm.eb.business.utils.ImportAndExportUtil;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.ImportEnum;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UploadUtil;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.excel.BgExcelReader;
import kd.epm.eb.common.utils.excel.BgExcelWriter;
import kd.epm.eb.common.utils.excelImport.POIUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.model.utils.ModelUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.apache.poi.ss.usermodel.CellStyle;

public class BailOrgImportFormPlugin extends AbstractFormPlugin implements UploadListener {

    protected static Log log = LogFactory.getLog(BailOrgImportFormPlugin.class);

    public static final String MODEL = "model";
    private static final String BTN_CANCEL = "btncancel";
    private static final String BTN_DOWNLOAD = "btndownload";
    private static final String BTN_OK = "btnok";

    BailOrgService bailOrgService = BailOrgService.getInstance();
    BailOrgUtil bailOrgUtil = BailOrgUtil.getInstance();


    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> dataMap = new HashMap<>(16);
        dataMap.put("maxatmcount", 1);
        this.getView().updateControlMetadata("attachmentpanelap", dataMap);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_CANCEL, BTN_DOWNLOAD, BTN_OK);
        AttachmentPanel attach = this.getControl("attachmentpanelap");
        // Registering this plugin lets upload and afterRemove keep the cached file_url list in
        // step with the attachment panel.
        attach.addUploadListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        // Only the OK and download keys have cases; any other clicked key does nothing here.
        switch (key) {
            case BTN_OK:
                importData();
                break;
            case BTN_DOWNLOAD:
                downImportTemplate();
                break;
        }
    }

    /**
     * The order of steps matters: checkTemplateFormat removes the title row and validExcel inserts
     * a message column at index 0 of every row, which shifts the indices toObjAndReturnData later
     * reads.
     */
    private void importData() {
        String fileUrl = this.getPageCache().get("file_url");
        // A blank cache means nothing was uploaded. If all attachments were removed, the cached
        // value is an empty JSON list, which passes this check, yields no rows and is then
        // rejected by checkTemplateFormat.
        if (StringUtils.isBlank(fileUrl)) {
            throw new KDBizException(ResManager.loadKDString("请先上传附件。", "BailOrgImportFormPlugin_1", "epm-eb-formplugin", new Object[0]));
        }

        Long modelId = getModelId();
        boolean ebModel = ModelUtil.isEbModel(modelId);

        List<InputStream> inputStreams = UploadUtil.getFileInputStreams(fileUrl);
        List<List<String>> dataList = new ArrayList<>(10);
        try {
            // Rows from every uploaded file are appended to one list in upload order.
            for (InputStream inputStream : inputStreams) {
                BgExcelReader excelReader = BgExcelReader.getInstance().readByInputstream(inputStream);

                // The last argument differs by model type; later code reads columns 0 and 2 of
                // each row for EB models and columns 0, 2 and 4 otherwise.
                List<List<String>> datas = excelReader.readString(3, 0, ebModel ? 3 : 5);
                dataList.addAll(datas);
            }
        } catch (Exception e) {
            // Any failure while reading the files is reported as a request to upload an Excel
            // document.
            throw new KDBizException(ResManager.loadKDString("请上传Excel文档。", "BailOrgImportFormPlugin_2", "epm-eb-formplugin", new Object[0]));
        }

        // 校验模板格式
        checkTemplateFormat(dataList, ebModel);

        // Both maps are filled in place by getInfoInDataList. The first maps a view number to its
        // valid entity numbers, or to null for an unknown view. The second maps an organization
        // number to its SimpleObject, or to null when not found.
        Map<String, Set<String>> validViewMemberInfo = new HashMap<>(16);
        Map<String, SimpleObject> validOrgInfo = new HashMap<>(1024);
        getInfoInDataList(dataList, validViewMemberInfo, validOrgInfo, ebModel);
        // 各视图下有维度管理权的成员编码
        Map<String, Long> entityViewIdMap = bailOrgService.getEntityViewIdMap(modelId);
        Map<String, Set<String>> permMemberNumbers = new HashMap<>(16);
        // For each view, this collects the entity numbers on which the current user holds manager
        // permission; validExcel flags rows whose entity is outside that set.
        for (String viewNumber : validViewMemberInfo.keySet()) {
            Long viewId = entityViewIdMap.get(viewNumber);
            Set<String> permMemNumbers = DimMembPermHelper.getPermMembNumbers(UserUtils.getUserId(), "Entity", modelId, 0L, viewId, DimMembPermType.MANAGER, true);
            permMemberNumbers.put(viewNumber, permMemNumbers);
        }

        Set<String> entityNumbers = new HashSet<>(16);
        validViewMemberInfo.values().forEach(e -> {
            // Null sets mark unknown views and are skipped, so only entity numbers of existing
            // views are looked up.
            if (e != null) {
                entityNumbers.addAll(e);
            }
        });

        // The result maps view number, then entity number, to the member id; toObjAndReturnData
        // uses it to fill the entity id of each relation.
        Map<String, Map<String, Long>> viewMemberMap = bailOrgService.getEntityViewMemberId(modelId, validViewMemberInfo.keySet(), entityNumbers, ebModel);

        // 校验数据
        if (validExcel(dataList, validViewMemberInfo, permMemberNumbers, validOrgInfo, entityViewIdMap, ebModel)) {
            // At this point each row carries its message, or an empty string, in column 0, so rows
            // are written into the error template as they are.
            BgExcelWriter excelWriter = BgExcelWriter.getInstance().readTemplateByClasspath(ebModel ? "bailorg/bailOrgRelationEb_err.xlsx" : "bailorg/bailOrgRelation_err.xlsx");
            bailOrgUtil.modifyTitleRow(excelWriter, true, ebModel);
            excelWriter.setStarPosition(4, 0);
            CellStyle cellStyle = excelWriter.getWorkbook().createCellStyle();
            // The "@" text format keeps codes as written instead of letting Excel reinterpret them
            // as numbers.
            cellStyle.setDataFormat(excelWriter.getWorkbook().createDataFormat().getFormat("@")); // 文本格式化
            for (List<String> strings : dataList) {
                excelWriter.createRow(cellStyle, strings);
            }
            // 附页information
            bailOrgUtil.addOrgViewInfoSheet(excelWriter, modelId);
            String fileName = ResManager.loadKDString("导入错误详情.xlsx", "BailOrgImportFormPlugin_3", "epm-eb-formplugin", new Object[0]);
            String url = excelWriter.getDownloadUrl(fileName);
            POIUtils.downloadFile(this.getView(), url);

            this.getView().showTipNotification(ResManager.loadKDString("导入出错，请查看导入错误详情。", "BailOrgImportFormPlugin_4", "epm-eb-formplugin", new Object[0]));
            // One failing row is enough to stop the whole import: no log is written and nothing is
            // returned to the parent.
            return;
        }

        //导入的操作日志记录
        MultiLangEnumBridge opName = new MultiLangEnumBridge("导入委托组织", "BailOrgFormPlugin_27", "epm-eb-formplugin");
        MultiLangEnumBridge opDesc = new MultiLangEnumBridge("导入委托组织成功。", "BailOrgFormPlugin_28", "epm-eb-formplugin");
        // The log is written before the relations are built and the dialog closes.
        writeLog("import", opName, opDesc);

        toObjAndReturnData(dataList, validOrgInfo, viewMemberMap, ebModel);

    }

    /**
     * Builds one BailOrgRelation per entity number. Indices are one higher than in validExcel
     * because of the inserted message column: a non-EB row becomes [message, view, _, entity, _,
     * organizations], so view is at 1, entity at 3 and organizations at 5.
     */
    private void toObjAndReturnData(List<List<String>> dataList, Map<String, SimpleObject> orgInfoMap, Map<String, Map<String, Long>> viewMemberMap, boolean isEbModel) {
        // 数据组转对象组
        Map<String, BailOrgRelation> bailOrgRelationMap = new HashMap<>(dataList.size());
        for (List<String> dataRow : dataList) {
            String viewNumber, entityNumber, bailOrgStr;
            if (isEbModel) {
                viewNumber = "E001";
                entityNumber = dataRow.get(1);
                bailOrgStr = dataRow.get(3);
            } else {
                viewNumber = dataRow.get(1);
                entityNumber = dataRow.get(3);
                bailOrgStr = dataRow.get(5);
            }
            // Organization numbers are comma separated; for example "A01,A02" adds two
            // organizations and makes A01 the default.
            String[] bailOrgNums = bailOrgStr.split(",");
            // str转对象
            BailOrgRelation bailOrgRelation = new BailOrgRelation();
            // Relations are keyed by entity number, so a later row for the same entity replaces
            // the earlier one. validExcel already rejected rows that give the same entity a
            // different organization string, so a replaced row carries the same list.
            bailOrgRelationMap.put(entityNumber, bailOrgRelation);
            bailOrgRelation.setEntityId(viewMemberMap.get(viewNumber).get(entityNumber));
            bailOrgRelation.setEntityNumber(entityNumber);
            for (String bailOrgNum : bailOrgNums) {
                bailOrgRelation.addBailOrg(orgInfoMap.get(bailOrgNum));
            }
            // 第一个委托组织作为默认委托组织
            if(orgInfoMap.get(bailOrgNums[0]) != null) {
                bailOrgRelation.setDefaultBailId(orgInfoMap.get(bailOrgNums[0]).getId());
            }
        }

        Map<String, Object> returnData = new HashMap<>(2);
        // The parent receives a Base64 string. It must deserialize it with SerializationUtils to
        // get this map with its keys isAddAndUpdate and bailOrgRelation.
        returnData.put("isAddAndUpdate", isAddAndUpdate());
        returnData.put("bailOrgRelation", bailOrgRelationMap);
        this.getView().returnDataToParent(SerializationUtils.serializeToBase64(returnData));
        this.getView().close();
    }


    /**
     * Runs on rows that do not yet have the message column, so EB rows use columns 0 and 2 and
     * other rows use columns 0, 2 and 4. It first gathers view-to-entity numbers and every
     * organization number, then prunes and fills them against the model.
     */
    private void getInfoInDataList(List<List<String>> dataList, Map<String, Set<String>> viewMemberInfoInDataList, Map<String, SimpleObject> orgNumberInDataList, boolean isEbModel) {
        for (List<String> dataRow : dataList) {
            String viewNumber;
            String entityNumber;
            String bailOrgStr;
            if (isEbModel) {
                viewNumber = "E001";
                entityNumber = dataRow.get(0);
                bailOrgStr = dataRow.get(2);
            } else {
                viewNumber = dataRow.get(0);
                entityNumber = dataRow.get(2);
                bailOrgStr = dataRow.get(4);
            }
            if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(viewNumber)) {
                // computeIfAbsent creates a set for the view even when the entity cell is empty,
                // so the view is still checked for existence below.
                Set<String> viewMembers = viewMemberInfoInDataList.computeIfAbsent(viewNumber, e -> new HashSet<>(16));
                if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(entityNumber)) {
                    viewMembers.add(entityNumber);
                }
            }
            if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(bailOrgStr)) {
                String[] bailOrgNums = bailOrgStr.split(",");
                for (String bailOrgNum : bailOrgNums) {
                    // Null is a placeholder; only organizations that exist are filled in below, so
                    // a null value later means the organization was not found.
                    orgNumberInDataList.put(bailOrgNum, null);
                }
            }
        }

        // 不存在的视图置空，并剔除视图下不存在的成员
        Long modelId = this.getModelId();
        if (viewMemberInfoInDataList.size() > 0) {
            Set<String> viewNumbers = bailOrgService.getViewNumberSet(modelId, "Entity", viewMemberInfoInDataList.keySet());
            for (Map.Entry<String, Set<String>> entry : viewMemberInfoInDataList.entrySet()) {
                String viewNum = entry.getKey();
                Set<String> memNumbers = entry.getValue();
                if (!viewNumbers.contains(viewNum)) {
                    // Replacing the value of an existing key during entrySet iteration is not a
                    // structural change to the HashMap, so the loop can continue.
                    viewMemberInfoInDataList.put(viewNum, null);
                    continue;
                }
                if (CollectionUtils.isNotEmpty(memNumbers)) {
                    Set<String> validViewMemberNumbers = bailOrgService.getEntityMemberNumberSet(modelId, viewNum, false, memNumbers);
                    // Keeps only entity numbers that exist as members of this view.
                    memNumbers.removeIf(e -> !validViewMemberNumbers.contains(e));
                }
            }
        }

        // 补全存在的行政组织信息
        if (orgNumberInDataList.size() > 0) {
            Map<String, SimpleObject> validAdminOrgInfoMap = bailOrgService.getAdminOrgInfoMap(orgNumberInDataList.keySet());
            // putAll overwrites the placeholders of organizations that were found; numbers not
            // found stay mapped to null.
            orgNumberInDataList.putAll(validAdminOrgInfoMap);
        }
    }

    /**
     * Checks every row and inserts its messages, joined by commas, or an empty string as a new
     * column 0, so every row gains exactly one column. Returns true if any row failed.
     */
    private boolean validExcel(List<List<String>> dataList, Map<String, Set<String>> viewMemberInfo, Map<String, Set<String>> permMemberNumberMap, Map<String, SimpleObject> orgInfoMap, Map<String, Long> entityViewIdMap, boolean isEbModel) {
        boolean isExistErr = false;
        String mustInputTip = ResManager.loadKDString("必录项为空", "BailOrgImportFormPlugin_5", "epm-eb-formplugin", new Object[0]);
        String viewNoExistTip = ResManager.loadKDString("视图不存在", "BailOrgImportFormPlugin_6", "epm-eb-formplugin", new Object[0]);
        String entityNoExistTip = ResManager.loadKDString("预算组织视图下成员不存在。", "BailOrgImportFormPlugin_7", "epm-eb-formplugin", new Object[0]);
        String orgNoExistTip = ResManager.loadKDString("行政组织不存在", "BailOrgImportFormPlugin_8", "epm-eb-formplugin", new Object[0]);
        String entityNoPermTip = ResManager.loadKDString("没有当前组织的维度管理权。", "BailOrgImportFormPlugin_9", "epm-eb-formplugin", new Object[0]);
        String conflictRowTip = ResManager.loadKDString("存在同一组织不同行指定了不同的委托组织", "BailOrgImportFormPlugin_10", "epm-eb-formplugin", new Object[0]);
        String rootEntityTip = ResManager.loadKDString("组织根节点不允许设置委托组织", "BailOrgImportFormPlugin_15", "epm-eb-formplugin", new Object[0]);

        IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
        Map<String, String> conflictRowRecord = new HashMap<>(dataList.size());
        for (List<String> dataRow : dataList) {
            List<String> errMsgList = new ArrayList<>(3);
            String viewNumber;
            String entityNumber;
            String bailOrgStr;
            if (isEbModel) {
                viewNumber = "E001";
                entityNumber = dataRow.get(0);
                bailOrgStr = dataRow.get(2);
            } else {
                viewNumber = dataRow.get(0);
                entityNumber = dataRow.get(2);
                bailOrgStr = dataRow.get(4);
            }
            Long viewId = entityViewIdMap.get(viewNumber);
            // A null permission set skips the permission check below.
            Set<String> permMemberNumbers = permMemberNumberMap.get(viewNumber);
            // A row missing any of view, entity or organizations gets only the required-field
            // message, because the other checks need all three values.
            if (StringUtils.isAnyBlank(viewNumber, entityNumber, bailOrgStr)) {
                errMsgList.add(mustInputTip);
            } else {
                // Entity checks stop at the first failure, in this order: unknown view, entity is
                // the view's root member, entity not in the view, no manager permission.
                if (viewMemberInfo.get(viewNumber) == null) {
                    errMsgList.add(viewNoExistTip);
                } else {
                    Member rootMember = modelCacheHelper.getRootMember("Entity", viewId);
                    if (rootMember != null && kd.epm.eb.common.utils.StringUtils.equals(entityNumber, rootMember.getNumber())) {
                        // 组织为视图根节点
                        errMsgList.add(rootEntityTip);
                    } else if (!viewMemberInfo.get(viewNumber).contains(entityNumber)) {
                        errMsgList.add(entityNoExistTip);
                    } else if (permMemberNumbers != null && !permMemberNumbers.contains(entityNumber)) {
                        errMsgList.add(entityNoPermTip);
                    }
                }
                String[] bailOrgNums = bailOrgStr.split(",");
                // Each missing organization adds its own message; for example "X,Y" with both
                // unknown yields the message twice.
                for (String bailOrgNum : bailOrgNums) {
                    if (orgInfoMap.get(bailOrgNum) == null) {
                        errMsgList.add(orgNoExistTip);
                    }
                }
                // 同一组织在之前的行中指定了不同的委托组织
                if (conflictRowRecord.containsKey(entityNumber)
                        && !kd.epm.eb.common.utils.StringUtils.equals(conflictRowRecord.get(entityNumber), bailOrgStr)) {
                    errMsgList.add(conflictRowTip);
                }
                conflictRowRecord.put(entityNumber, bailOrgStr);
            }
            if (errMsgList.size() > 0) {
                isExistErr = true;
                // Inserting at index 0 shifts the data columns right by one, which
                // toObjAndReturnData relies on.
                dataRow.add(0, StringUtils.join(errMsgList, ","));
            } else {
                dataRow.add(0, "");
            }
        }
        return isExistErr;
    }

    /**
     * The first row must equal the titles from getBillTile cell by cell, for as many titles as
     * getBillTile returns; extra cells are ignored. The title row is then removed in place, so the
     * caller's list holds data rows only. A file with no data rows is rejected.
     */
    private void checkTemplateFormat(List<List<String>> dataList, boolean isEbModel) {
        String templateError = ResManager.loadKDString("模板错误，请下载正确模板。", "BailOrgImportFormPlugin_11", "epm-eb-formplugin", new Object[0]);
        if (CollectionUtils.isEmpty(dataList)) {
            throw new KDBizException(templateError);
        }
        List<String> billTitleRow = dataList.get(0);
        List<String> billTile = bailOrgUtil.getBillTile(isEbModel);

        for (int i = 0; i < billTile.size(); i++) {
            if (!kd.epm.eb.common.utils.StringUtils.equals(billTile.get(i), billTitleRow.get(i))) {
                throw new KDBizException(templateError);
            }
        }
        dataList.remove(0);
        if (dataList.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("文件中没有可导入的有效数据。", "BailOrgImportFormPlugin_12", "epm-eb-formplugin", new Object[0]));
        }

    }


    /**
     * Offers the template that matches the model type, with titles adjusted by modifyTitleRow, and
     * a file name ending in today's date formatted as yyyyMMdd.
     */
    private void downImportTemplate() {
        boolean ebModel = ModelUtil.isEbModel(this.getModelId());
        BgExcelWriter excelWriter = BgExcelWriter.getInstance().readTemplateByClasspath(ebModel ? "bailorg/bailOrgRelationEb.xlsx" : "bailorg/bailOrgRelation.xlsx");
        bailOrgUtil.modifyTitleRow(excelWriter, false, ebModel);
        String fileName = ResManager.loadResFormat("委托关系导入模板%1", "BailOrgImportFormPlugin_13", "epm-eb-formplugin", new Object[]{DateFormatUtils.format(new Date(), "yyyyMMdd")});
        fileName = fileName + ".xlsx";

        String url = excelWriter.getDownloadUrl(fileName);

        // The temporary file URL is registered through addTempFileCheck before the download action
        // is sent to the client.
        ImportAndExportUtil.addTempFileCheck(url, "eb_bailorg_modify", ApplicationTypeEnum.BGMD.getAppnum(), 10000);

        ((IClientViewProxy) this.getView().getService(IClientViewProxy.class)).addAction("download", url);
    }

    @Override
    public void upload(UploadEvent evt) {
        UploadListener.super.upload(evt);
        // The cached list is created on the first upload and extended afterwards, so several
        // uploads accumulate URLs.
        String file_url = this.getPageCache().get("file_url");
        List<String> urls = null;
        if (file_url == null) {
            urls = new ArrayList<>(10);
        } else {
            // fromJsonString returns a raw List; its elements are treated as URL strings.
            urls = SerializationUtils.fromJsonString(file_url, List.class);
        }

        // 上传的附件地址存入缓存
        for (Object url : evt.getUrls()) {
            urls.add((String) ((Map<?, ?>) url).get("url"));
        }
        this.getPageCache().put("file_url", SerializationUtils.toJsonString(urls));
    }

    /**
     * 附件删除事件，移除存在缓存中的地址
     *
     * @param evt
     */
    @Override
    public void afterRemove(UploadEvent evt) {
        // With nothing cached there is nothing to remove. A list emptied here stays cached as an
        // empty JSON array rather than being cleared.
        String file_url = this.getPageCache().get("file_url");
        if (file_url != null) {
            List<String> urls = SerializationUtils.fromJsonString(file_url, List.class);
            Object[] objects = evt.getUrls();
            for (Object object : objects) {
                String url = (String) ((Map<?, ?>) object).get("url");
                urls.remove(url);
            }
            this.getPageCache().put("file_url", SerializationUtils.toJsonString(urls));
        }
    }

    private boolean isAddAndUpdate() {
        // Returns false for any other radio value, including null, because equals on the enum
        // index is false against null.
        return ImportEnum.IMPORTTYPE_ADDANDUPADTA.getIndex().equals(this.getModel().getValue("radiogroupfield"));
    }

    /**
     * The model id comes from the custom form parameter "model". An empty id throws, so every
     * import and template step stops when no model was passed in.
     */
    @Override
    public Long getModelId() {
        Long modelId = (Long) this.getCustomFormParam(MODEL);

        if (IDUtils.isEmptyLong(modelId)) {
            throw new KDBizException(ResManager.loadKDString("体系为空。", "BailOrgImportFormPlugin_14", "epm-eb-formplugin", new Object[0]));
        }
        return modelId;
    }

}
