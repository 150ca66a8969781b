/*
 * Imports budget central-relation records from an uploaded Excel file and hands them back to the
 * form that opened this one. Upload and remove events keep the attachment URLs as a JSON list in
 * the page cache under "file_url". The download button builds an empty template from the central
 * range's dimensions. The OK button runs readExcelData, then a header check, then
 * checkExcelDataList, and finally either sends back an error workbook or converts the rows with
 * toObj. checkExcelDataList inserts a message column at index 0 of every row, so toObj must run
 * after it and reads every column one position to the right.
 */
package kd.epm.eb.formplugin.centralrelation;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.business.centralrelation.CentralRelationService;
import kd.epm.eb.business.utils.ImportAndExportUtil;
import kd.epm.eb.common.applyTemplate.helper.ExcelHelper;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.centralrelation.CentralRelationRecord;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.ebcommon.common.util.ThrowableHelper;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UploadUtil;
import kd.epm.eb.common.utils.excel.BgExcelReader;
import kd.epm.eb.formplugin.AbstractBasePlugin;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * @Description 归口关系导入插件
 */
public class CentralRelationImportPlugin extends AbstractBasePlugin implements UploadListener {

    protected static Log log = LogFactory.getLog(CentralRelationImportPlugin.class);

    private static final String BTN_CANCEL = "btncancel";
    private static final String BTN_DOWNLOAD = "btndownload";
    private static final String BTN_OK = "btnok";

    /**
     * Shared helpers: exportUtils builds the template and the error workbook and checks the header
     * row; centralRelationService supplies the range's dimensions, views, business model and
     * enabled status.
     */
    CentralRelRelationExportUtils exportUtils = CentralRelRelationExportUtils.getInstance();
    CentralRelationService centralRelationService = CentralRelationService.getInstance();

    /**
     * Restricts the attachment panel to one file through its "maxatmcount" metadata and hides the
     * "newandcover" control when the form opens.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        //附件上传控制最多可以上传一个
        Map<String, Object> dataMap = new HashMap<>(16);
        dataMap.put("maxatmcount", 1);
        getView().updateControlMetadata("attachmentpanelap", dataMap);
        //覆盖和新增按钮不可见
        getView().setVisible(false, "newandcover");
    }

    /**
     * Registering this plugin as the attachment panel's upload listener is what makes upload and
     * afterRemove run. Those two methods keep the "file_url" cache entry that importData reads.
     */
    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        this.addClickListeners(new String[]{BTN_CANCEL,BTN_DOWNLOAD,BTN_OK});
        // 绑定控件要修改的业务事件，上传注册事件
        AttachmentPanel attach = this.getControl("attachmentpanelap");
        attach.addUploadListener(this);
    }

    /**
     * Only the OK and download keys lead to work; any other clicked key falls through to the
     * default branch and does nothing.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);

        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case BTN_OK:
                this.importData();
                break;
            case BTN_DOWNLOAD:
                this.downImportTemplate();
                break;
            default:
                break;
        }
    }

    /**
     * Builds the template workbook for the central range's dimension set and writes it to a file.
     * If a file location comes back, it registers that file with the temporary-file check and then
     * asks the client to download it. A write failure is logged and rethrown as a business error
     * that includes the exception text.
     */
    private void downImportTemplate() {
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());
        Set<String> centralRangeDim = centralRelationService.getCentralRangeDim(this.getCentralRangeId());
        XSSFWorkbook book = exportUtils.getImportTemplateExcelBook(modelCacheHelper, centralRangeDim);
        String fileName = ResManager.loadKDString("归口关系导入模板", "CentralRelationImportPlugin_1", "epm-eb-formplugin");
        try {
            String domain = ExcelHelper.writeFile(book, fileName);
            if (StringUtils.isNotEmpty(domain)) {
                ImportAndExportUtil.addTempFileCheck(domain, "eb_centralrela_setting", ApplicationTypeEnum.BGMD.getAppnum(), 10000);
                IClientViewProxy proxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
                proxy.addAction("download",domain);
            }
        } catch (IOException e) {
            log.error(e);
            throw new KDBizException(ResManager.loadResFormat("下载Excel发生异常：%1。","CentralRelationImportPlugin_2","epm-eb-formplugin", ThrowableHelper.toString(e)));
        }
    }

    /**
     * Runs the whole import. It stops early with an error if no attachment is cached, and with a
     * tip if the header row does not match the template. If any row fails validation, it offers an
     * error workbook to download and leaves the form open. Otherwise it returns the built records
     * to the parent view and closes.
     */
    private void importData() {
        //获取缓存的文件地址,如果为空，提示上传附件
        String fileUrl = getPageCache().get("file_url");
        if (org.apache.commons.lang3.StringUtils.isBlank(fileUrl)) {
            throw new KDBizException(ResManager.loadKDString("请先上传附件。", "CentralRelationImportPlugin_3", "epm-eb-formplugin"));
        }
        IModelCacheHelper modelCacheHelper = this.getIModelCacheHelper();
        Long centralRangeId = this.getCentralRangeId();
        // The keys of the dimension-to-view map give the set of dimensions that make up the row
        // layout. centralDimViewId is the view used to look up the Entity members in the org
        // column. dimViewMap maps a dimension id to its view numbers and their view ids.
        Map<String, Long> centralRangeDimView = centralRelationService.getCentralRangeDimView(centralRangeId);
        Set<String> centralRangeDim = centralRangeDimView.keySet();
        Long centralDimViewId = centralRelationService.getCentralRangeDimViewId(centralRangeId);
        Map<Long, Map<String, Long>> dimViewMap = DimensionViewServiceHelper.getInstance().queryDimViewMap(this.getModelId());
        
        //读取excel内容
        List<List<String>> dataList = this.readExcelData(centralRangeDim, fileUrl);
        // A true result from checkTemplateFormat is treated as a format mismatch, just like an
        // empty file or a null first row.
        if (CollectionUtils.isEmpty(dataList)
                || dataList.get(0) == null
                || exportUtils.checkTemplateFormat(modelCacheHelper, centralRangeDim, dataList.get(0))) {
            getView().showTipNotification(ResManager.loadKDString("上传的文件格式不正确，请下载正确格式的模板。", "", "epm-eb-formplugin"));
            return;
        } else {
            //删除首行
            dataList.remove(0);
            //删除空行
            dataList.removeIf(e -> e.stream().allMatch(org.apache.commons.lang3.StringUtils::isEmpty));

            // The first row is dropped as the header, and rows whose cells are all empty are
            // removed before this call. The check also inserts a message cell at the front of
            // every row, whether or not it fails.
            boolean existErr = this.checkExcelDataList(dataList,modelCacheHelper,  centralRangeDim, centralDimViewId, dimViewMap);
            //如果存在错误，则返回导入错误文件
            if (existErr) {
                XSSFWorkbook xssfWorkbook = exportUtils.getExportRrrTemplateExcelBook(modelCacheHelper, centralRangeDim);
                // Data rows start at sheet row index 3 of the error workbook. Each row is written
                // with its error text in column 0, followed by the original cells shifted one
                // column right.
                int rowIndex = 3;
                XSSFSheet sheet = xssfWorkbook.getSheetAt(0);
                for (List<String> list : dataList) {
                    XSSFRow row = sheet.createRow(rowIndex++);
                    for (int i = 0; i < list.size(); i++) {
                        XSSFCell cell = row.createCell(i);
                        cell.setCellValue(list.get(i));
                    }
                }
                try {
                    this.getView().showTipNotification(ResManager.loadKDString("导入出错，请查看导入错误详情。", "CentralSchemeImportPlugin_4", "epm-eb-formplugin"));
                    String url = ExcelHelper.writeFile(xssfWorkbook, ResManager.loadKDString("归口关系导入错误详情", "CentralRelationImportPlugin_4", "epm-eb-formplugin"));
                    if (StringUtils.isNotEmpty(url)) {
                        ImportAndExportUtil.addTempFileCheck(url, "eb_centralrela_setting", ApplicationTypeEnum.BGMD.getAppnum(), 10000);
                        IClientViewProxy proxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
                        proxy.addAction("download", url);
                    }
                } catch (IOException e) {
                    log.error(e);
                    throw new KDBizException(ResManager.loadResFormat("下载Excel发生异常：%1。","CentralRelationImportPlugin_2","epm-eb-formplugin", ThrowableHelper.toString(e)));
                }
                return;
            } else {
                //如果数据校验没有问题，则返回刚才实体对象
                List<CentralRelationRecord> mapObjList = this.toObj(dataList, modelCacheHelper, centralRangeDim, centralDimViewId, dimViewMap);
                // toObj makes one record per row, so the list is empty only when every data row
                // was blank.
                if (mapObjList.size() == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请填写有效数据。", "CentralRelationImportPlugin_5", "epm-eb-formplugin"));
                    return;
                }
                // The parent receives the whole record list in one call, and the form closes only
                // after the handoff.
                this.getView().returnDataToParent(mapObjList);
                this.getView().close();
            }
        }

    }

    /**
     * Converts rows that have passed validation into records. Every record shares the scheme id,
     * the modifying user and one timestamp. The column offsets are one higher than in
     * checkExcelDataList because of the message cell inserted there. Members or properties that
     * cannot be found are skipped here, since validation has already reported them.
     */
    private List<CentralRelationRecord> toObj(List<List<String>> dataList, IModelCacheHelper modelCacheHelper, Set<String> centralRangeDim, Long centralDimViewId, Map<Long, Map<String, Long>> dimViewMap) {
        List<CentralRelationRecord> records = new ArrayList<>(10);
        boolean centralRangeStatus = centralRelationService.getCentralRangeStatus(this.getCentralRangeId());
        Long centralSchemeId = this.getCentralSchemeId();
        Long userId = this.getUserId();
        Date now = TimeServiceHelper.now();
        // Strict parsing: with leniency off, a value such as "2023-13-40" throws instead of
        // rolling over into a later date.
        DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        sdf.setLenient(false);
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(this.getModelId());
        for (List<String> list : dataList) {
            CentralRelationRecord record = new CentralRelationRecord();
            records.add(record);
            record.setSchemeId(centralSchemeId);
            record.setModifier(userId);
            record.setModifyDate(now);
            //归口组织
            String centralOrgNumber = list.get(1);
            // Index 1 holds the org number that sat at index 0 before the message cell was
            // inserted. The member was checked to exist during validation, so getId is called
            // without a null check.
            Member centralOrgMember = modelCacheHelper.getMember("Entity", centralDimViewId, centralOrgNumber);
            record.setEntityId(centralOrgMember.getId());
            // Dimension blocks start at index 3, after the message cell, the org number and the
            // column that follows it.
            int i = 3;
            for (String dimNumber : centralRangeDim) {
                Long dimensionId = modelCacheHelper.getDimension(dimNumber).getId();
                String memNums = list.get(i);
                String propNums = "";
                Long viewId = 0L;
                // The Account block has no property or view cells, so its lookups use view id 0.
                // Other dimensions take the property list from i+2 and resolve the view number at
                // i+4 through dimViewMap.
                if(!SysDimensionEnum.Account.getNumber().equals(dimNumber)){
                    propNums = list.get(i+2);
                    String dimViewNum = list.get(i+4);
                    Map<String, Long> viewMap = dimViewMap.get(dimensionId);
                    viewId = viewMap.get(dimViewNum);
                }
                List<MemberCondition> memberConditions = new ArrayList<>(16);
                if (org.apache.commons.lang3.StringUtils.isNotEmpty(memNums)) {
                    String[] memNumArr = memNums.split(";");
                    for (String memNum : memNumArr) {
                        Member member = modelCacheHelper.getMember(dimNumber, viewId, memNum);
                        if (member != null) {
                            // A leaf member covers only itself, while a non-leaf member is stored
                            // with the ALL range so that it covers its whole subtree.
                            RangeEnum rangeEnum = member.isLeaf() ? RangeEnum.ONLY : RangeEnum.ALL;
                            MemberCondition condition = new MemberCondition(viewId, member.getId(),member.getNumber(),
                                    member.getName(), String.valueOf(rangeEnum.getIndex()));
                            condition.setProp(false);
                            memberConditions.add(condition);
                        }
                    }
                }
                if (org.apache.commons.lang3.StringUtils.isNotEmpty(propNums)) {
                    String[] propNumArr = propNums.split(";");
                    for (String propNum : propNumArr) {
                        CustomPropertyValue propertyValue = memberPropCache.getPropertyValue(dimNumber, propNum);
                        if (propertyValue != null) {
                            // Property values are always stored with the ONLY range and flagged as
                            // properties, which keeps them apart from member conditions in the
                            // same list.
                            MemberCondition condition = new MemberCondition(viewId, propertyValue.getId(),
                                    propertyValue.getNumber(), propertyValue.getName(), String.valueOf(RangeEnum.ONLY.getIndex()));
                            condition.setProp(true);
                            memberConditions.add(condition);
                        }
                    }

                }
                record.addCentralDimMemberInfo(dimNumber, memberConditions);
                // Account takes 2 columns and other dimensions take 6. For {Account, X}, Account
                // is read at 3, X's members at 5, its properties at 7 and its view at 9, and
                // status lands at 11.
                if(SysDimensionEnum.Account.getNumber().equals(dimNumber)){
                    i+=2;
                }else{
                    i+=6;
                }
            }
            // A null status cell falls back to the central range's enabled status. Any other value
            // enables the record only when it equals the localized "enabled" label, and any other
            // text disables it.
            String status = list.get(i++);
            if (status != null) {
                record.setStatus(status.equals(ResManager.loadKDString("启用", "CentralRelRelationExportUtils_4", "epm-eb-formplugin")));
            } else {
                record.setStatus(centralRangeStatus);
            }
            String enableDate = list.get(i++);
            Date formatDate = now;
            if (enableDate!=null){
                try {
                    // A digits-only value is read as an Excel date serial. Anything else,
                    // including a serial with a decimal point, must match yyyy-MM-dd exactly,
                    // because the format is not lenient. A blank value keeps the current time; any
                    // other value that fails to parse is rejected.
                    if(org.apache.commons.lang3.StringUtils.isNumeric(enableDate)){
                        formatDate = DateUtil.getJavaDate(Double.parseDouble(enableDate));
                    } else {
                        formatDate = sdf.parse(enableDate);
                    }
                } catch (ParseException e) {
                    if (org.apache.commons.lang3.StringUtils.isNotBlank(enableDate)) {
                        throw new KDBizException(ResManager.loadResFormat("启用日期“%1”格式不正确。",
                                "CentralRelationImportPlugin_18", "epm-eb-formplugin", enableDate));
                    }
                }
            }
            record.setEnableDate(formatDate);
            // A blank disable date is stored as null, as if none was given.
            String disableDate = list.get(i);
            // A null disable cell leaves the record's disable date unset, while a blank cell sets
            // it to null explicitly.
            if (disableDate!=null){
                Date date = null;
                try {
                    if(org.apache.commons.lang3.StringUtils.isNumeric(disableDate)){
                        date = DateUtil.getJavaDate(Double.parseDouble(disableDate));
                    } else {
                        date = sdf.parse(disableDate);
                    }
                } catch (ParseException e) {
                    if (org.apache.commons.lang3.StringUtils.isNotBlank(disableDate)) {
                        throw new KDBizException(ResManager.loadResFormat("禁用日期“%1”格式不正确。",
                                "CentralRelationImportPlugin_19", "epm-eb-formplugin", disableDate));
                    }
                }
                record.setDisableDate(date);
            }

        }
        return records;
    }

    /**
     * Validates every row and collects all of its problems instead of stopping at the first one.
     * Entity and per-dimension READ permissions are checked against the range's business model. It
     * then inserts either the joined messages or an empty string at index 0 of the row. It returns
     * true if any row had an error.
     */
    private boolean checkExcelDataList(List<List<String>> dataList,
                                       IModelCacheHelper modelCacheHelper, Set<String> centralRangeDim, Long centralDimViewId, Map<Long, Map<String, Long>> dimViewMap) {
        boolean existErr = false;
        Long centralRangeId = this.getCentralRangeId();
        Long bizModelId = centralRelationService.getCentralRangeBizModelId(centralRangeId);
        boolean centralRangeStatus = centralRelationService.getCentralRangeStatus(centralRangeId);
        //归口组织的维度成员权限
        Set<String> centralDimPermNumbers = DimMembPermHelper.getPermMembNumbers(
                SysDimensionEnum.Entity.getNumber(),this.getModelId(), bizModelId, centralDimViewId, DimMembPermType.READ, true);
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(this.getModelId());
        for (List<String> list : dataList) {
            List<String> errTipInfo = new ArrayList<>(5);
            // The org number is at index 0 here because the message cell has not been inserted
            // yet.
            String centralDimMemNum = list.get(0);
            if (org.apache.commons.lang3.StringUtils.isEmpty(centralDimMemNum)) {
                errTipInfo.add(ResManager.loadKDString("请填写归口组织编码。", "CentralRelationImportPlugin_8", "epm-eb-formplugin"));
            }
            // The lookup also runs for an empty number, so an empty org cell usually produces both
            // the "fill in" and the "does not exist" messages.
            Member centralDimMember = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), centralDimViewId, centralDimMemNum);
            if (centralDimMember == null) {
                errTipInfo.add(ResManager.loadResFormat("归口组织的成员“%1”不存在。",
                        "CentralRelationImportPlugin_11","epm-eb-formplugin",centralDimMemNum));
            }

            // A null permission set is read as no restriction, and only a non-null set can reject
            // a number.
            if (centralDimPermNumbers != null && !centralDimPermNumbers.contains(centralDimMemNum)) {
                errTipInfo.add(ResManager.loadResFormat("归口组织的成员“%1”无权。",
                        "CentralRelationImportPlugin_12","epm-eb-formplugin",centralDimMemNum));
            }
            // Dimension blocks start at index 2 here, against 3 in toObj, with the same widths of
            // 2 for Account and 6 for other dimensions.
            int i = 2;
            for (String dimNumber : centralRangeDim) {
                String memNums = list.get(i);
                String propNums = "";
                Long dimensionId = modelCacheHelper.getDimension(dimNumber).getId();
                Long viewId = 0L;
                if(!SysDimensionEnum.Account.getNumber().equals(dimNumber)){
                    propNums = list.get(i+2);
                    String dimViewNum = list.get(i+4);
                    // A view number is required only when the dimension has members or properties
                    // filled in. Blocks that are entirely empty pass without a view.
                    if(org.apache.commons.lang3.StringUtils.isNotEmpty(memNums)||org.apache.commons.lang3.StringUtils.isNotEmpty(propNums)) {
                        if(org.apache.commons.lang3.StringUtils.isEmpty(dimViewNum)){
                            errTipInfo.add(ResManager.loadResFormat("请填写“%1”的视图编码。",
                                    "CentralRelationImportPlugin_13","epm-eb-formplugin",modelCacheHelper.getDimension(dimNumber).getName()));
                        }
                        Map<String, Long> viewMap = dimViewMap.get(dimensionId);
                        viewId = viewMap.get(dimViewNum);
                        // An unknown view number leaves viewId null. The null skips the member
                        // checks below, so a bad view reports one error instead of one error per
                        // member.
                        if(IDUtils.isNull(viewId)){
                            errTipInfo.add(ResManager.loadResFormat("维度“%1”的视图“%2”不存在。",
                                    "CentralRelationImportPlugin_14","epm-eb-formplugin",modelCacheHelper.getDimension(dimNumber).getName(), dimViewNum));
                        }
                    }


                }
                // Account keeps view id 0 and is always checked. Its permission set is fetched for
                // that view.
                if (org.apache.commons.lang3.StringUtils.isNotEmpty(memNums) && viewId!=null) {
                    //获取维度的成员权限
                    Set<String> dimPermNumbers = DimMembPermHelper.getPermMembNumbers(dimNumber, this.getModelId(), bizModelId,
                            viewId, DimMembPermType.READ, true);
                    String[] memNumArr = memNums.split(";");
                    for (String memNum : memNumArr) {
                        // A member that exists but belongs to Account must also belong to the
                        // range's business model. This is checked through
                        // isInCurrentBizModelAccount.
                        Member member = modelCacheHelper.getMember(dimNumber, viewId, memNum);
                        if (member == null) {
                            errTipInfo.add(ResManager.loadResFormat("维度“%1”的成员“%2”不存在。",
                                    "CentralRelationImportPlugin_15","epm-eb-formplugin",modelCacheHelper.getDimension(dimNumber).getName(), memNum));
                        }
                        else if (SysDimensionEnum.Account.getNumber().equals(dimNumber)
                                && !isInCurrentBizModelAccount(modelCacheHelper, member, bizModelId)) {
                            errTipInfo.add(ResManager.loadResFormat("维度“%1”的成员“%2”不在当前归口方案对应的归口管理范围内。",
                                    "CentralRelationImportPlugin_6","epm-eb-formplugin",modelCacheHelper.getDimension(dimNumber).getName(), memNum));
                        }

                        // The permission check runs even when the member was not found, so a
                        // missing member can also be reported as not permitted.
                        if (dimPermNumbers != null && !dimPermNumbers.contains(memNum)) {
                            errTipInfo.add(ResManager.loadResFormat("维度“%1”的成员“%2”无权。",
                                    "CentralRelationImportPlugin_16","epm-eb-formplugin",modelCacheHelper.getDimension(dimNumber).getName(), memNum));
                        }
                    }
                }
                // Property numbers are checked against the property cache whatever the view
                // result, because the view has no part in that lookup.
                if(org.apache.commons.lang3.StringUtils.isNotEmpty(propNums)){
                    String[] propNumArr = propNums.split(";");
                    for (String propNum : propNumArr) {
                        CustomPropertyValue propertyValue = memberPropCache.getPropertyValue(dimNumber, propNum);
                        if(propertyValue==null) {
                            errTipInfo.add(ResManager.loadResFormat("维度“%1”的属性“%2”不存在。",
                                    "CentralRelationImportPlugin_17","epm-eb-formplugin",modelCacheHelper.getDimension(dimNumber).getName(), propNum));
                        }
                    }
                }
                if(SysDimensionEnum.Account.getNumber().equals(dimNumber)){
                    i+=2;
                }else{
                    i+=6;
                }
            }
            String status = list.get(i);
            // An empty status is allowed, and toObj then applies its own rule. A filled status
            // must be exactly the localized enabled or disabled label. Enabling is also rejected
            // when the central range itself is disabled.
            if (org.apache.commons.lang3.StringUtils.isNotEmpty(status)) {
                if (ResManager.loadKDString("启用", "CentralRelRelationExportUtils_4", "epm-eb-formplugin").equals(status)
                        || ResManager.loadKDString("禁用", "CentralRelRelationExportUtils_5", "epm-eb-formplugin").equals(status)) {
                } else {
                    errTipInfo.add(ResManager.loadKDString("请按要求填写状态。", "CentralRelationImportPlugin_9", "epm-eb-formplugin"));
                }
                //严格校验，校验状态是否是启用状态
                if(!centralRangeStatus && ResManager.loadKDString("启用", "CentralRelRelationExportUtils_4", "epm-eb-formplugin").equals(status)) {
                    errTipInfo.add(ResManager.loadKDString("当前归口关系方案的归口管理范围已禁用，不允许启用归口关系。", "CentralRelationSettingPlugin_23", "epm-eb-formplugin"));
                }
            }
            // Messages are joined with ";". The inserted cell shifts every other column right by
            // one, and toObj and the error workbook both depend on that shift.
            if (!errTipInfo.isEmpty()) {
                list.add(0, org.apache.commons.lang3.StringUtils.join(errTipInfo.toArray(), ";"));
                existErr = true;
            } else {
                list.add(0, "");
            }
        }
        return existErr;
    }

    /**
     * Returns true only when the member has a non-empty dataset id and that dataset maps to the
     * given business model. An account with no dataset is always treated as outside the range.
     */
    private boolean isInCurrentBizModelAccount(IModelCacheHelper modelCacheHelper, Member member, Long bizModelId) {
        Long datasetId = member.getDatasetId();
        if(IDUtils.isNotEmptyLong(datasetId)){
            return IDUtils.equals(bizModelId,modelCacheHelper.getBusModelByDataSet(datasetId));
        }
        return false;
    }

    private List<List<String>> readExcelData(Set<String> centralRangeDim, String fileUrl) {
        // Works out the last column to read. Each dimension takes 6 columns, except Account, which
        // takes 2, hence the minus 4. Two columns for the org come before the dimensions, and
        // status and the two dates come after them. With {Account, X} the dimension width is 8, so
        // endColIndex is 12, the disable-date column.
        int dimIndex;
        if(centralRangeDim.contains(SysDimensionEnum.Account.getNumber())){
            dimIndex = centralRangeDim.size()*6 - 4;
        }else{
            dimIndex = centralRangeDim.size()*6;
        }
        //确定要从哪一列读到第几列，确保后面的其他属性能够读取到
        int endColIndex = dimIndex + 4;
        // Rows from every stream are added to one list, but only the first row of that combined
        // list is checked as the header.
        List<InputStream> inputStreams =  UploadUtil.getFileInputStreams(fileUrl);
        List<List<String>> dataList = new ArrayList<>(10);
        try {
            for (InputStream inputStream : inputStreams) {
                BgExcelReader excelReader = BgExcelReader.getInstance().readByInputstream(inputStream);
                List<List<String>> data = excelReader.readString(2, 0, endColIndex);
                dataList.addAll(data);
            }
            return dataList;
        } catch (Exception e) {
            throw new KDBizException(
                    ResManager.loadKDString("请上传Excel文档。", "CentralRelationImportPlugin_10", "epm-eb-formplugin"));
        }
    }

    /**
     * The scheme, range and model ids come from custom parameters that the opening form passes in.
     */
    private Long getCentralSchemeId() {
        return IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("centralSchemeId"));
    }

    private Long getCentralRangeId() {
        return IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("centralRangeId"));
    }

    @Override
    public Long getModelId() {
        return IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("model"));
    }

    @Override
    public void upload(UploadEvent evt) {
        UploadListener.super.upload(evt);
        String file_url = this.getPageCache().get("file_url");
        List<String> urls = null;
        if (file_url == null) {
            urls = new ArrayList<>(10);
        } else {
            urls = SerializationUtils.fromJsonString(file_url, List.class);
        }
        for (Object url : evt.getUrls()) {
            urls.add((String) ((Map) url).get("url"));
        }
        this.getPageCache().put("file_url", SerializationUtils.toJsonString(urls));
    }

    @Override
    public void afterRemove(UploadEvent evt) {
        String file_url = this.getPageCache().get("file_url");
        if (file_url != null) {
            List<String> urls = SerializationUtils.fromJsonString(file_url, List.class);
            Object[] objects = evt.getUrls();
            for (Object object : objects) {
                String url = (String) ((Map) object).get("url");
                urls.remove(url);
            }
            this.getPageCache().put("file_url", SerializationUtils.toJsonString(urls));
        }
    }
}
