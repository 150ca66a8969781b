/*
 * Imports custom properties and their list values for one model dimension from uploaded Excel
 * files. Uploaded file URLs collect in the page cache through upload and afterRemove. On confirm,
 * click opens them as workbooks, checks the header row, and hands each workbook to
 * handleProperties. That method validates rows from the fourth row down, gathers them into
 * impMember, and then inserts eb_customproperty and eb_custompropertyvalue records in add mode, or
 * updates and inserts them in update mode. sysMember, erpControlPropValues and the two
 * all-dimension maps are reloaded per workbook before its rows are checked, and failing rows get a
 * message in column 0 of a copied error workbook offered for download.
 */
package kd.epm.eb.formplugin.importplugin;

import com.google.common.collect.Maps;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.erp.enums.BizEntityLoadProperty;
import kd.epm.eb.business.utils.CheckStringsUtil;
import kd.epm.eb.business.utils.ImportAndExportUtil;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.dimension.property.PropertyEnum;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.ImportEnum;
import kd.epm.eb.common.eventbus.EventBusUtil;
import kd.epm.eb.common.eventbus.event.PropValueChangeEvent;
import kd.epm.eb.common.sonmodel.BgmdMainSubControlHelper;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.NumberCheckUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.excelImport.POIUtils;
import kd.epm.eb.common.utils.fileImport.FileImportUtils;
import kd.epm.eb.common.utils.fileImport.entity.Header;
import kd.epm.eb.common.utils.fileImport.entity.ImportEntity;
import kd.epm.eb.common.utils.param.BgParamUtils;
import kd.epm.eb.cube.dimension.ImportAndExport.CustomEntity;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.utils.FormPluginTipUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.NumberToTextConverter;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.jetbrains.annotations.NotNull;

/**
 * 自定义属性 导入
 */
public class CustomPropertyImport extends AbstractFormPlugin implements UploadListener{
    /**
     * Keys of the confirm and template-download buttons, which registerListener wires to click.
     * IMPORT_PAGE is the value returned to the parent view after an import with no errors.
     */
    public static final String BTNOK = "btnok";
    public static final String BTNDOWNLOAD = "btndownload";
    public static final String IMPORT_PAGE = "importPage";
    /**
     * Import mode, read from the radio group at each confirm: true for add, false for update.
     * checkNumber, checkCustomNumber and the save step at the end of handleProperties all branch
     * on it.
     */
    private boolean addNew = false;
    private static final Log log = LogFactory.getLog(CustomPropertyImport.class);
    /**
     * Page-cache key holding the Base64-serialized template ImportEntity, so repeated downloads
     * reuse it instead of rebuilding it.
     */
    private static final String CACHE_TEMPLATEDATA = "templateDataCache";
    /**
     * Carriage return and line feed; property and value names containing either are refused.
     */
    private static final char ENTER = 0x0D;
    private static final char LINE_FEED = 0x0A;
    /**
     * Set by returnErrorTip when any row of the current workbook fails. click resets it before
     * each workbook, so only workbooks that had errors get an error file.
     */
    private boolean erroFlag=false;
    /**
     * 数据库中已有的自定义属性
     */
    private List<CustomEntity> sysMember=new LinkedList<>();
    /**
     * 本次导入的数据
     */
    private List<CustomEntity> impMember=new LinkedList<>();

    /**
     * 上游ERP映射关系表，本维度下的映射关系，受模型的限制
     */
    private Set<String> erpControlPropValues = new HashSet<>();
    /**
     * Property code to dimension name, and trimmed property name to dimension name, for properties
     * of the same model in other dimensions. loadAllDimensionProps fills them and
     * checkAllDimension reads them; when two properties share a key, the later query row wins.
     */
    private Map<String, String> allDimPropNumberMap = new HashMap<>();
    private Map<String, String> allDimPropNameMap = new HashMap<>();

    /**
     * Wires both buttons to click and this plugin to the attachment panel, so upload and
     * afterRemove keep the cached file-URL list in step with the panel.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{BTNOK, BTNDOWNLOAD});
        AttachmentPanel attach = getControl("attachmentpanelap");
        attach.addUploadListener(this);
    }

    /**
     * Confirm runs the whole import. Any exception, including the messages raised through
     * returnExceptionMessage, is logged and rethrown as KDBizException, while the finally block
     * still refreshes the caches.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Button) evt.getSource()).getKey();

        if (BTNOK.equals(key)) {
            // The mode is read once per confirm, so every workbook in this batch is handled the
            // same way.
            addNew =  isAddnew();
            try {

                List<InputStream> inportStreams = getInportStreams();
                // An empty upload list stops here with a message before any workbook is opened.
                String message = this.checkTemplate(inportStreams);
                returnExceptionMessage(message);

                // All workbooks are opened first, and the header row of every file is checked
                // before any row is saved. One badly formatted file therefore blocks the whole
                // batch.
                List<Workbook> uploadBooks = getXSSFWorkbooks(inportStreams);
                message = this.checkFileFormat(uploadBooks);
                returnExceptionMessage(message);

                List<Workbook> errorBooks = new ArrayList<>();
                for (Workbook uploadBook : uploadBooks) {
                    // The flag must be cleared per workbook, because handleProperties adds the
                    // error workbook only when the flag was set while that workbook was processed.
                    erroFlag=false;
                    // Writes importUpdate=true into the parent view's page cache before each
                    // workbook, even if handleProperties later throws.
                    this.getView().getParentView().getPageCache().put("importUpdate","true");
                    handleProperties(uploadBook, errorBooks);
                }

                // Counts as success only when no workbook collected an error; the parent then gets
                // IMPORT_PAGE and the form closes. Otherwise the valid rows were already saved by
                // handleProperties, and one error file per failing workbook is pushed to the
                // client as a download.
                if (0 == errorBooks.size()) {

                    this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("导入成功", "CustomPropertyImport_0", "epm-eb-formplugin", new Object[0]));
                    this.getView().returnDataToParent(IMPORT_PAGE);
                    this.getView().close();
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("数据导入错误，请查看详情。", "CustomPropertyImport_1", "epm-eb-formplugin", new Object[0]));
                    for (Workbook errorBook : errorBooks) {
                        String fileName = ResManager.loadKDString("数据导入出错详情", "CustomPropertyImport_2", "epm-eb-formplugin", new Object[0]);
                        this.getView().getService(IClientViewProxy.class).addAction("download", writeFile(errorBook, fileName));
                    }
                }
            } catch (Exception e) {
                log.error(e.getMessage(),e);
                throw new KDBizException(e.getMessage());
            } finally {
                // Runs on success and failure alike. Property ids come from the property field of
                // impMember entries, with nulls dropped and duplicates removed. With a dimension
                // id the cache version is bumped for the whole dimension, otherwise for those ids;
                // then a PropValueChangeEvent for the model and dimension is posted
                // asynchronously.
                List<Long> ids = impMember.stream().map(CustomEntity::getProperty).filter(Objects::nonNull).distinct().collect(Collectors.toList());
                Long dimensionId = getDimensionId();
                if(IDUtils.isNotNull(dimensionId)){
                    MemberPropCacheService.updateVersion(getModelid(), dimensionId);
                }else {
                    MemberPropCacheService.updateVersion(getModelid(), ids);
                }
                //更新上游cache
                EventBusUtil.asyncPost(new PropValueChangeEvent(getModelId(), dimensionId));
            }

        } else if (BTNDOWNLOAD.equals(key)) {
            // Builds or reuses the template definition and sends its temp-file URL to the client.
            getTemplateData();
        }
    }

    /**
     * 弹窗退出
     *
     * @param e
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
    }

    /**
     * 下载模板
     */
    protected void getTemplateData() {
        ImportEntity importEntity = new ImportEntity();
        // The template definition is built once per page and cached in serialized form; later
        // clicks deserialize it instead of building it again.
        String cache = this.getPageCache().get(CACHE_TEMPLATEDATA);
        if (cache != null) {
            importEntity = (ImportEntity)SerializationUtils.deSerializeFromBase64(cache);
        } else {
            importEntity.setTemplateName(ResManager.loadKDString("自定义属性模板", "CustomPropertyImport_3", "epm-eb-formplugin", new Object[0]));
            importEntity.setSheetTitle(ResManager.loadKDString("自定义属性—导入", "CustomPropertyImport_4", "epm-eb-formplugin", new Object[0]));
            importEntity.setSheetNotes(ResManager.loadKDString("红色*必填。更新功能不可更新属性编码、属性名称和属性值编码。只更新填写了数据的属性，不填不更新。多个属性值需要和属性一一对应。", "CustomPropertyImport_5", "epm-eb-formplugin", new Object[0]));

            // Header keys "0" to "3" give the column order. The labels use the same resources as
            // getHeaderInfo, which checkFileFormat compares against row index 2 of uploaded files.
            Map<String, Header> headerMap = new LinkedHashMap(16);
            headerMap.put("0", new Header(ResManager.loadKDString("*属性编码", "CustomPropertyImport_6", "epm-eb-formplugin", new Object[0]), ResManager.loadKDString("必填项", "CustomPropertyImport_7", "epm-eb-formplugin", new Object[0])));
            headerMap.put("1", new Header(ResManager.loadKDString("*属性名称", "CustomPropertyImport_8", "epm-eb-formplugin", new Object[0]), ResManager.loadKDString("必填项", "CustomPropertyImport_7", "epm-eb-formplugin", new Object[0])));
            headerMap.put("2", new Header(ResManager.loadKDString("*属性值编码", "CustomPropertyImport_9", "epm-eb-formplugin", new Object[0]), ResManager.loadKDString("必填项", "CustomPropertyImport_7", "epm-eb-formplugin", new Object[0])));
            headerMap.put("3", new Header(ResManager.loadKDString("*属性值名称", "CustomPropertyImport_10", "epm-eb-formplugin", new Object[0]), ResManager.loadKDString("必填项", "CustomPropertyImport_7", "epm-eb-formplugin", new Object[0])));
            importEntity.setSheetHeaderMap(headerMap);
            this.getPageCache().put(CACHE_TEMPLATEDATA, SerializationUtils.serializeToBase64(importEntity));
        }



        FileImportUtils instance = FileImportUtils.getInstance(importEntity);
        //获取模板流
        String url = instance.saveFileAsUrl(instance.createImportTemplate(), importEntity.getTemplateName());
        // Only a non-empty URL is registered with ImportAndExportUtil.addTempFileCheck and sent to
        // the client as a download action.
        if (StringUtils.isNotEmpty(url)) {
            ImportAndExportUtil.addTempFileCheck(url, "eb_dimensionmanagerlist", ApplicationTypeEnum.BGMD.getAppnum(), 10000);
            this.getView().getService(IClientViewProxy.class).addAction("download", url);
        }
    }

    /**
     * Dimension and model ids come from custom parameters of the form's show parameter. Either may
     * be null when the caller did not pass it, and click and loadAllDimensionProps test for that
     * case.
     */
    private Long getDimensionId(){
        return (Long) getView().getFormShowParameter().getCustomParam("dimensionId");
    }

    private Long getModelid(){
        return (Long) getView().getFormShowParameter().getCustomParam("model");
    }

    /**
     * Writes a workbook through POIUtils and returns the URL that click hands to the client
     * download action.
     */
    private static String writeFile(Workbook wb, String fileName) throws IOException {
        return POIUtils.writeFile(wb,fileName);
    }
    /**
     * Message that checkCustomNumber returns for values carrying a syncstatus. handleProperties
     * sets it only when checkModelType returns 1. Because it is static, one value is shared by all
     * instances of this class and holds whatever was written last.
     */
    private  static  String errorMessage="";
    /**
     * Validates and saves one workbook. Only sheet 0 is read, and data starts at row index 3,
     * below the title, notes and header rows. The lookups are rebuilt first, then each row is
     * checked and merged into impMember. The save runs after the loop whether or not some rows
     * failed, so good rows are stored while bad rows go to the error workbook.
     */
    private void handleProperties (Workbook uploadBook, List<Workbook> errorBooks){
        //区多个sheet中的 sheet0  获取sheet
        Sheet uploadBookSheet = uploadBook.getSheetAt(0);
        //创建errorbook和errorsheet
        Workbook errorBook = new XSSFWorkbook();
        // The error sheet copies the three header rows with every column moved one place to the
        // right, leaving column 0 free for messages.
        Sheet errorBookSheet = getErrorBookSheet(errorBook, uploadBookSheet);
        // colNum is the four template columns.
        int colNum =this.getHeaderInfo().size();
        //获取数据库现有成员以及自定义属性
        sysMember = getStructOfMember();

        // These lookups, like sysMember above, are refreshed per workbook, so a later file in the
        // batch is checked against what earlier files saved.
        erpControlPropValues = getErpControlPropValues();
        loadAllDimensionProps();

        //存放更新的自定义属性编码和名称数据单据
        List<String> updateData= new ArrayList<>(16);
        // Carries the previous row's entity into getCustomEntity, which replaces it in every
        // branch.
        CustomEntity customEntity =null;
        // getLastRowNum is zero-based and inclusive, which is why the row loop uses <=.
        int lastRowNum = uploadBookSheet.getLastRowNum();
        // Maps property code to value code to value row. It is gathered from related models and,
        // in the sub-model case, from the current model too; checkCustomNumber reads syncstatus
        // from it.
        Map<String, Map<String, DynamicObject>> valueObjectMap= new HashMap<>(16);
        // ids gathers the sub-models of this model, their own sub-models, the main model and that
        // model's main model. Value codes in these models are checked for clashes.
        Set<Long> ids = BgmdMainSubControlHelper.getInstance().getAllSubIds(getModelid());
        List<DynamicObject> grandSubs = BgmdMainSubControlHelper.getInstance().getAllGrandSonModel(ids);
        grandSubs.forEach(e-> ids.add(e.getLong("id")));
        DynamicObject mainModel = BgmdMainSubControlHelper.getInstance().getMainModel(getModelid());
        if (mainModel != null) {
            Long mainId = mainModel.getLong("id");
            ids.add(mainId);
            DynamicObject grandModel = BgmdMainSubControlHelper.getInstance().getMainModel(mainId);
            if (grandModel != null) {
                ids.add(grandModel.getLong("id"));
            }
        }
        // Maps property code to the set of value codes across those related models. Example: if
        // the main model has property COLOR with values RED and BLUE, mapAll holds COLOR → {RED,
        // BLUE}.
        Map<String, Set<String>> mapAll= new HashMap<>(16);
        if (CollectionUtils.isNotEmpty(ids)) {
            QFilter qFilter = new QFilter("property.model", "in", ids);
            DynamicObjectCollection allPropertyValues = QueryServiceHelper.query("eb_custompropertyvalue",
                    "number,name,property.name,property.number,property.type, syncstatus" , qFilter.toArray());
            for (DynamicObject value : allPropertyValues) {
                Set<String> set = mapAll.computeIfAbsent(value.getString("property.number"), e -> new HashSet<>(16));
                set.add(value.getString("number"));
                Map<String, DynamicObject> objectMap = valueObjectMap.computeIfAbsent(value.getString("property.number"), e -> new HashMap<>());
                objectMap.put(value.getString("number"), value);
            }
        }
        Map<String, Map<String, String>> mapSelf= new HashMap<>(16);
        // Only when checkModelType returns 1 does this load the current model's own values into
        // mapSelf (property code to value code to name) and set the shared errorMessage. Otherwise
        // mapSelf stays empty, so its lookups give null and the first two checks in
        // checkCustomNumber do not run.
        if (1 == BgmdMainSubControlHelper.getInstance().checkModelType(getModelid())) {
            errorMessage = ResManager.loadResFormat("主体系 %1 管控的基础资料，不允许进行此操作。", "BgmdMainSubControlHelper_1",
                    "epm-eb-formplugin", new Object[]{BgmdMainSubControlHelper.getInstance().getMainModelName(getModelid())});
             QFilter qFilter = new QFilter("property.model", "=",getModelid());
            DynamicObjectCollection propertyValues = QueryServiceHelper.query("eb_custompropertyvalue",
                    "number,name,property.name,property.number, syncstatus" , qFilter.toArray());
            for (DynamicObject value : propertyValues) {
                Map<String, String> mapValue = mapSelf.computeIfAbsent(value.getString("property.number"), e -> new HashMap<>());
                mapValue.put(value.getString("number"), value.getString("name"));
                Map<String, DynamicObject> objectMap = valueObjectMap.computeIfAbsent(value.getString("property.number"), e -> new HashMap<>());
                objectMap.put(value.getString("number"), value);
            }
        }
        //遍历导入文件的sheet0
        for (int i = 3; i <= lastRowNum; i++) {
            // A missing row ends the scan, so nothing below a gap is imported.
            Row uploadRow = uploadBookSheet.getRow(i);
            //不存在的行视为空行
            if (uploadRow == null) {
                break;
            }
            // The four cells are joined to detect a blank row. A row whose cells are all empty, or
            // hold types other than number or text, also ends the scan.
            StringBuilder rowText = new StringBuilder();
            for (int cellIndex = 0; cellIndex < 4; ++cellIndex) {
                rowText.append(getStringValue(uploadRow.getCell(cellIndex),getCellTypeEnum(uploadRow.getCell(cellIndex))));
            }
            if (rowText.toString().isEmpty()) {
                break;
            }
            // Every non-blank row is copied to the error sheet at the same index, so the error
            // file shows good rows too; only failing rows get text in column 0.
            Row errorRow = errorBookSheet.createRow(i);
            copyRow(uploadRow, errorRow, colNum);
            // v walks the columns: 0 is the property code, 1 the property name, 2 the value code
            // and 3 the value name.
            int v=0;
            //读取编码 名称验证以及获取实体级自定义属性
            Cell uploadcell1 = uploadRow.getCell(v++);
            String number_value =  getStringValue(uploadcell1,getCellTypeEnum(uploadcell1));
            Cell uploadcell2 = uploadRow.getCell(v++);
            String nameValue = getStringValue(uploadcell2,getCellTypeEnum(uploadcell2));
            // Property-level checks run first. When they fail, the value cells are not read and
            // the row adds nothing to impMember.
            String message = checkNumber(number_value, nameValue);
            if (!StringUtils.isEmpty(message)) {
                returnErrorTip(message, errorRow, errorBook);
            }else {
                //获取自定义属性实体对象
                customEntity = getCustomEntity(updateData, customEntity, number_value, nameValue);
                if (customEntity != null) {
                    uploadcell1 = uploadRow.getCell(v++);
                    String custom_number = getStringValue(uploadcell1,getCellTypeEnum(uploadcell1));
                    uploadcell2 = uploadRow.getCell(v);
                    String custom_name = getStringValue(uploadcell2,getCellTypeEnum(uploadcell2));
                    // mapSelf, mapAll and valueObjectMap are keyed by property code, so each
                    // lookup gives the slice for this row's property, or null.
                    message=checkCustomNumber(customEntity, custom_number, custom_name, mapSelf.get(number_value), mapAll.get(number_value), valueObjectMap.get(number_value));

                    if (!StringUtils.isEmpty(message)){
                        returnErrorTip(message,errorRow,errorBook);
                        String number1 = customEntity.getNumber();
                        // Undo on a value error. Any impMember entity with this code that still
                        // has no values is removed, and the code is dropped from updateData, so a
                        // later row with the same code gets a new entity. Example: rows 4 and 5
                        // both use property P; if row 4 fails, the empty P is dropped, but if only
                        // row 5 fails, P keeps row 4's value.
                        impMember.removeIf( next -> number1.equals(next.getNumber()) && next.getParent().size()==0);
                        updateData.removeIf(number1::equals);
                    }else {
                        // A valid value is appended to the entity's value list.
                        buildImember(customEntity, custom_number, custom_name);
                    }
                    // The count limit is checked after every row that reached the value check,
                    // whether the value passed or not.
                    verifyOutOfRange(errorBook, errorRow);
                }
            }
        }
        if (erroFlag) {
            errorBooks.add(errorBook);
        }
        // Saving happens once per workbook, after all its rows. Add mode clears impMember after
        // its save; update mode leaves it, so later workbooks and the cache refresh in click still
        // see those entities.
        if (addNew){
            saveImportDataLeft();
            impMember.clear();
        } else {
            updateImportData();
        }
    }

    /**
     * 新增本次导入数据 body
     * @param customEntity
     * @param custom_number
     * @param custom_name
     */
    private void buildImember(CustomEntity customEntity,String custom_number,String custom_name){
        // The parent list of a property entity holds its values here. A null list is replaced so
        // the value can still be added.
        List<CustomEntity> parent = customEntity.getParent();
        if (parent==null) {
            parent=new LinkedList<>();
        }
        CustomEntity  customEntitys=new CustomEntity();
        customEntitys.setNumber(custom_number);
        customEntitys.setName(custom_name);
        parent.add(customEntitys);
        customEntity.setParent(parent);
        // The entity is added only when no impMember entry has the same code. Entities from
        // getCustomEntity are already registered, so in that case this adds nothing.
        if (!judgeCustomDelete(customEntity)){
            impMember.add(customEntity);
        }
    }

    /**
     * 判断该行是否被移除 导入list
     * @param customEntity
     * @return
     */
    private boolean judgeCustomDelete(CustomEntity customEntity ) {
        // Matches on code alone; the name is not compared.
        for (CustomEntity entity : impMember) {
            if (customEntity.getNumber().equals(entity.getNumber())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 判断是否超出自定义属性最大数量限制
     * @param errorBook
     * @param errorRow
     */
    private void verifyOutOfRange(Workbook errorBook, Row errorRow) {
        // Collects the codes of imported properties that match no saved property; num reaches
        // sysMember.size only when every saved code differed. The set counts each new code once.
        Set<String> customEntityList = new HashSet<>();
        for (CustomEntity entity : impMember) {
            int num=0;
            for (CustomEntity sysEntity : sysMember) {
                if (!entity.getNumber().equals(sysEntity.getNumber())) {
                    num++;
                }
            }
            if (num == sysMember.size()) {
                customEntityList.add(entity.getNumber());
            }
        }
        // The limit comes from CommonUtils.getMetaDataFieldDefaultValue for maxnum on
        // eb_setcustomproperty, with 50 as the supplied fallback. Example: 48 saved properties and
        // new codes A, B and C give 48 + 3 = 51 > 50. The row is then flagged and the last entity
        // in impMember is dropped, whichever row created it.
        Integer maxnum = (Integer) CommonUtils.getMetaDataFieldDefaultValue("eb_setcustomproperty","maxnum", () -> 50);
        if(sysMember.size()+customEntityList.size()>maxnum){
            String message=ResManager.loadKDString("已超出最大自定义属性数量。","CustomPropertyImport_11","epm-eb-formplugin",new Object[]{});
            returnErrorTip(message,errorRow,errorBook);
            if (CollectionUtils.isNotEmpty(impMember)) {
                impMember.remove(impMember.size() - 1);
            }
        }
    }



    /**
     * 获取额自定义属性实体
     * @param updateData
     * @param customEntity
     * @param number_value
     * @param nameValue
     * @return
     */
    private CustomEntity getCustomEntity(List<String> updateData, CustomEntity customEntity, String number_value, String nameValue) {
        // Rows that share a property code reuse the entity made by the first such row, and a match
        // needs both code and name equal. If the code was seen but no entry matches, a new entity
        // is created as for a first row. A code not seen before creates a new entity,
        // adds it to impMember and records the code in updateData.
        if (updateData.size()>0) {
            if (updateData.contains(number_value)){
                customEntity=null;
                // The loop does not stop at a match, so when several entries match, the last one
                // in impMember is kept.
                for (CustomEntity entity : impMember) {
                    if (number_value.equals(entity.getNumber()) && nameValue.equals(entity.getName())){
                        customEntity=entity;
                    }
                }
                if (customEntity == null) {
                    customEntity=getCustomEntity(number_value, nameValue);
                }
            }else{
                customEntity=getCustomEntity(number_value, nameValue);
                updateData.add(number_value);
            }
        }else{
            customEntity=getCustomEntity(number_value, nameValue);
            updateData.add(number_value);
        }
        return customEntity;
    }

    /**
     * 本次新增数据加入集合
     * @param number_value
     * @param nameValue
     * @return
     */
    private CustomEntity getCustomEntity(String number_value, String nameValue) {
        // Creates an entity with an empty value list and registers it in impMember at once, so
        // later checks on the same row already see it.
        CustomEntity customEntity=new CustomEntity();
        customEntity.setNumber(number_value);
        customEntity.setName(nameValue);
        customEntity.setParent(new LinkedList<>());
        impMember.add(customEntity);
        return customEntity;
    }

    /**
     * 判断自定义属性值 编码 名称是否重复、合法
     * @param uploadRow  导入的实体属性数据
     * @param custom_number 属性值编码
     * @param custom_name 属性值名称
     * @return
     */
    private String checkCustomNumber(CustomEntity uploadRow, String custom_number, String custom_name, Map<String, String> map, Set<String> set, Map<String, DynamicObject> valueObjectMap) {
        // Runs only with a non-null map, which happens only in the sub-model case (see mapSelf). A
        // value whose saved row has a non-empty syncstatus may not be imported, and the shared
        // errorMessage names the controlling main model.
        if (map != null && map.size() > 0 && valueObjectMap != null) {
            DynamicObject dynamicObject = valueObjectMap.get(custom_number);
            if (dynamicObject != null && StringUtils.isNotEmpty(dynamicObject.getString("syncstatus"))) {
                return errorMessage;
            }
        }
        // A value code found in a related model but absent from the current model's values for
        // this property counts as a clash. Example: the main model has COLOR/RED and the current
        // model's COLOR has only BLUE, so importing COLOR/RED here is refused.
        if (CollectionUtils.isNotEmpty(set) && set.contains(custom_number)
                && (map != null && (map.size() == 0 || !map.containsKey(custom_number)))) {
            return ResManager.loadKDString("编码与当前体系的主体系或子体系编码重复，请修改后重试。",
                    "BgmdMainSubControlHelper_3", "epm-eb-formplugin", new Object[0]);
        }
        // Format checks follow. Their order decides which single message a row gets when it has
        // several problems.
        if(StringUtils.isEmpty(custom_number)||StringUtils.isEmpty(custom_name)){
            return ResManager.loadKDString("属性值编码或名称为空。","CustomPropertyImport_12","epm-eb-formplugin",new Object[]{});
        }
        if(custom_name.indexOf(ENTER)>=0||custom_name.indexOf(LINE_FEED)>=0){
            return ResManager.loadKDString("属性值名称存在换行符","CustomPropertyImport_13","epm-eb-formplugin",new Object[]{});
        }
        // Both lengths are checked against the field lengths of eb_custompropertyvalue.
        if(custom_number.length()>getPropertyDefaultLength("number") || custom_name.length()>getPropertyDefaultLength("name")){
            return ResManager.loadKDString("属性值编码或名称的长度超出最大限制。","CustomPropertyImport_14","epm-eb-formplugin",new Object[]{});
        }
        if(!CheckStringsUtil.checkAllowNumStartForCustonProperty(custom_number)){
            return ResManager.loadKDString("属性值编码可能包含中文、特殊字符或者以特殊字符开头。","CustomPropertyImport_15","epm-eb-formplugin",new Object[]{});
        }
        // The duplicate rules that follow depend on the mode.
        if (addNew) {
            return verifyLegalData(uploadRow, custom_number, custom_name);
        }
        //判断更新数据
        return verifyUpdateData(uploadRow, custom_number, custom_name);
    }

    /**
     * Per-instance cache of field maximum lengths keyed by field name, filled lazily by
     * getPropertyDefaultLength.
     */
    private final Map<String,Integer> propertyLength = Maps.newLinkedHashMap();
    /**
     * 获取属性的默认长度--模型字段属性长度--修改时会取模型
     * @param propertyName
     * @return
     */
    protected int getPropertyDefaultLength(@NotNull String propertyName){
        // A fresh eb_custompropertyvalue object is created on every call just to reach its entity
        // type, but the lookup itself runs once per field name. A field that is missing or is not
        // a TextProp falls back to 50.
        DynamicObject propertyValue = BusinessDataServiceHelper.newDynamicObject("eb_custompropertyvalue");
        return propertyLength.computeIfAbsent(propertyName,f->{
            DataEntityPropertyCollection properties = propertyValue.getDataEntityType().getProperties();
            if(properties!=null){
                IDataEntityProperty _property = properties.get(propertyName);
                if(_property instanceof TextProp){
                    return ((TextProp) _property).getMaxLenth();
                }
            }
            return 50;
        });
    }
    /**
     * 判断更新数据是否重复
     * @param uploadRow
     * @param custom_number
     * @param custom_name
     * @return
     */
    private String verifyUpdateData(CustomEntity uploadRow, String custom_number, String custom_name) {
        // First the value is compared with saved values of the same property (same code and name).
        // Another code with this name is a clash. The same code with a new name is a rename,
        // allowed unless the property code and value code joined as code_valuecode appear in
        // erpControlPropValues. Example: renaming COLOR/RED while COLOR_RED is mapped upstream is
        // refused.
        for (CustomEntity customEntity : sysMember) {
            if (uploadRow.getNumber().equals(customEntity.getNumber())&&uploadRow.getName().equals(customEntity.getName())) {
                List<CustomEntity> sysParent= customEntity.getParent();
                for (CustomEntity entity : sysParent) {
                    if (!custom_number.equals(entity.getNumber()) && custom_name.equals(entity.getName())) {
                        return ResManager.loadKDString("属性值名称已存在。","CustomPropertyImport_16","epm-eb-formplugin",new Object[]{});
                    }
                    if(custom_number.equals(entity.getNumber())&& !custom_name.equals(entity.getName())){
                        if (erpControlPropValues.contains(uploadRow.getNumber() + "_" + custom_number))
                            return FormPluginTipUtils.erpControlPropVal_forBiModify();
                    }
                }
            }
        }
        // Next the value is compared with values collected from earlier rows of this import for
        // the same property. Repeating the exact pair, the code alone or the name alone is
        // refused, each with its own message.
        for (CustomEntity customEntity : impMember) {
            if (uploadRow.getNumber().equals(customEntity.getNumber())&&uploadRow.getName().equals(customEntity.getName())) {
                List<CustomEntity> impParent= customEntity.getParent();
                for (CustomEntity entity : impParent) {
                    if (custom_number.equals(entity.getNumber()) && custom_name.equals(entity.getName())) {
                        return ResManager.loadKDString("在导入文件中存在重复的属性值编码和名称。","CustomPropertyImport_18","epm-eb-formplugin",new Object[]{});
                    }
                    if(custom_number.equals(entity.getNumber())&& !custom_name.equals(entity.getName())){
                        return ResManager.loadKDString("在导入文件中存在重复的属性值编码。","CustomPropertyImport_19","epm-eb-formplugin",new Object[]{});
                    }
                    if (!custom_number.equals(entity.getNumber()) && custom_name.equals(entity.getName())) {
                        return ResManager.loadKDString("在导入文件中存在重复的属性值名称。","CustomPropertyImport_20","epm-eb-formplugin",new Object[]{});
                    }
                }
            }
        }
        return "";
    }

    /**
     * 判断新增数据是否重复
     * @param uploadRow
     * @param custom_number
     * @param custom_name
     * @return
     */
    private String verifyLegalData(CustomEntity uploadRow, String custom_number, String custom_name) {
        // In add mode, any saved value of the same property that has this code, or this name, is
        // refused.
        for (CustomEntity customEntity : sysMember) {
            if (uploadRow.getNumber().equals(customEntity.getNumber())&&uploadRow.getName().equals(customEntity.getName())) {
                List<CustomEntity> sysParent= customEntity.getParent();
                for (CustomEntity entity : sysParent) {
                    if (custom_number.equals(entity.getNumber())) {
                        return ResManager.loadKDString("属性值编码已存在。","CustomPropertyImport_21","epm-eb-formplugin",new Object[]{});
                    }
                    if(custom_name.equals(entity.getName())){
                        return ResManager.loadKDString("属性值名称已存在。","CustomPropertyImport_16","epm-eb-formplugin",new Object[]{});
                    }
                }
            }
        }
        // The same two rules apply against values taken from earlier rows of the file for this
        // property.
        for (CustomEntity customEntity : impMember) {
            if (uploadRow.getNumber().equals(customEntity.getNumber())&&uploadRow.getName().equals(customEntity.getName())) {
                List<CustomEntity> impParent= customEntity.getParent();
                for (CustomEntity entity : impParent) {
                    if (custom_number.equals(entity.getNumber())) {
                        return ResManager.loadKDString("在导入文件中存在重复的属性值编码。","CustomPropertyImport_19","epm-eb-formplugin",new Object[]{});
                    }
                    if(custom_name.equals(entity.getName())) {
                        return ResManager.loadKDString("在导入文件中存在重复的属性值名称。", "CustomPropertyImport_20", "epm-eb-formplugin", new Object[]{});
                    }
                }
            }
        }
        return "";
    }

    /**
     * 更新自定义属性数据
     */
    private void updateImportData() {
        // objects is shared by every saveCustomValueUpdate call in this loop; each call appends
        // one property and saves the whole list.
        List<DynamicObject> objects=new ArrayList<>(16);
        Long dimensionId = getDimensionId();
        Long modelId = getModelid();
        // New properties continue the ordering. sysMember is sorted by dseq ascending, so its last
        // entry holds the highest value. Example: a last dseq of 7 gives 8, 9 and so on for new
        // properties; with no saved property, numbering starts at 1.
        int index=1;
        //获取最后一个序列号用于新增属性时加入
        if(sysMember.size()>0){
            index=sysMember.get(sysMember.size()-1).getDseq()+1;
        }

        for (CustomEntity customEntity : impMember) {
            //判断本系集合有无该属性  没有该属性则save 有该属性则遍历属性值 判断属性值存不存在
            if (!judgeSysMember(customEntity)){
                // Unknown property: create it together with all its values. The returned index has
                // moved on for the next new property.
                index= saveCustomValueUpdate(objects, dimensionId, modelId, index, customEntity);
            }else{
                // Known property: fresh collections for each entity hold the ids and codes of
                // values to update, and the lists of values to update and to add.
                Set<Long> idList= new HashSet<>();
                Set<String> numberLists=new HashSet<>();
                List<CustomEntity> upCustoms=new LinkedList<>();
                List<CustomEntity> addCustoms=new LinkedList<>();
                for (CustomEntity entity : sysMember) {
                    // Existing means the same code and name. A row with the same code but a
                    // different name never gets here, because checkNumber refuses it in update
                    // mode.
                    if (customEntity.getNumber().equals(entity.getNumber())&&customEntity.getName().equals(entity.getName())){
                        List<CustomEntity> parent= entity.getParent();
                        List<CustomEntity> parentNew= customEntity.getParent();
                        //判断本系自定义属性值集合 导入集合是否存在
                        judgeSaveOrUpdate(idList, numberLists, upCustoms, addCustoms, parent, parentNew);
                        // Saved values with matching codes get the imported names. Unmatched
                        // imported values are inserted after the saved ones by updateCustomSave.
                        List<DynamicObject> dynamicObjects = updataCustomValue(idList, numberLists, upCustoms);
                        if(dynamicObjects.size()>0){
                            SaveServiceHelper.save(dynamicObjects.toArray(new DynamicObject[0]));
                        }
                        updateCustomSave(addCustoms, entity, parent);
                    }
                }
            }
        }
    }

    /**
     * 不存在该自定义属性 保存
     * @param objects
     * @param dimensionId
     * @param modelId
     * @param index
     * @param customEntity
     * @return
     */
    private int saveCustomValueUpdate(List<DynamicObject> objects, Long dimensionId, Long modelId, int index, CustomEntity customEntity) {
        DynamicObject object;
        // The new property gets source 1 and the current model and dimension. It must be saved
        // before its values, because the values need its id, which only the reloaded sysMember
        // supplies.
        object=BusinessDataServiceHelper.newDynamicObject("eb_customproperty");
        object.set("source",1);
        object.set("model",modelId);
        object.set("number",customEntity.getNumber());
        object.set("name",customEntity.getName());
        object.set("dimension",dimensionId);
        object.set("creater",UserUtils.getUserId());
        object.set("modifier",UserUtils.getUserId());
        object.set("createdate",TimeServiceHelper.now());
        object.set("modifydate", TimeServiceHelper.now());
        object.set("dseq",index++);
        objects.add(object);
        SaveServiceHelper.save(objects.toArray(new DynamicObject[0]));
        //重新查询数据库数据
        sysMember = getStructOfMember();
        // saveCustomValue(customEntity, entity) ignores every saved property except the one with
        // the same code and name, so only the new property gets values.
        for (CustomEntity entity : sysMember) {
            saveCustomValue(customEntity, entity);
        }
        return index;
    }

    /**
     * 更新保存
     * @param addCustoms
     * @param entity
     * @param parent
     */
    private void updateCustomSave(List<CustomEntity> addCustoms, CustomEntity entity, List<CustomEntity> parent) {
        List<DynamicObject> objectList = new ArrayList<>(16);
        // New values follow the saved ones: with three saved values, the added values get dseq 4,
        // 5 and so on. Nothing is saved when there is nothing to add.
        int indexs = parent.size()+1;
        for (CustomEntity custom : addCustoms) {
            DynamicObject dynamicObject=BusinessDataServiceHelper.newDynamicObject("eb_custompropertyvalue");
            dynamicObject.set("source",1);
            dynamicObject.set("number",custom.getNumber());
            dynamicObject.set("name",custom.getName());
            dynamicObject.set("property",entity.getId());
            dynamicObject.set("creater",UserUtils.getUserId());
            dynamicObject.set("modifier",UserUtils.getUserId());
            dynamicObject.set("createdate",TimeServiceHelper.now());
            dynamicObject.set("modifydate", TimeServiceHelper.now());
            dynamicObject.set("dseq",indexs++);
            objectList.add(dynamicObject);
        }
        if (objectList.size() > 0) {
            SaveServiceHelper.save(objectList.toArray(new DynamicObject[objectList.size()]));
        }
    }

    /**
     * 存在该属性值更新保存
     * @param idList
     * @param numberLists
     * @param upCustoms
     * @return
     */
    private List<DynamicObject> updataCustomValue(Set<Long> idList, Set<String> numberLists, List<CustomEntity> upCustoms) {
        List<DynamicObject> dynamicObjects=new ArrayList<>(16);
        // Loads saved values whose property id is in idList and whose code is in numberLists, then
        // puts the imported name on each one whose code matches an imported value.
        QFilter qfModel = new QFilter("property", "in",idList);
        QFilter qfNmubers = new QFilter("number", "in",numberLists);
        QFilter[] qFilters={qfModel,qfNmubers};
        DynamicObject[] load = BusinessDataServiceHelper.load("eb_custompropertyvalue",getSelectFieter(), qFilters);
        for (DynamicObject object : load) {
            for (CustomEntity data: upCustoms) {
                if (object.getString("number").equals(data.getNumber())){
                    object.set("number",data.getNumber());
                    object.set("name",data.getName());
                    object.set("modifier",UserUtils.getUserId());
                    object.set("modifydate",new Date());
                    dynamicObjects.add(object);
                }
            }
        }
        return dynamicObjects;
    }

    /**
     * 判断数据库中是否存在该属性值
     * @param idList
     * @param numberLists
     * @param upCustoms
     * @param addCustoms
     * @param parent
     * @param parentNew
     */
    private void judgeSaveOrUpdate(Set<Long> idList, Set<String> numberLists, List<CustomEntity> upCustoms, List<CustomEntity> addCustoms, List<CustomEntity> parent, List<CustomEntity> parentNew) {
        // Splits the imported values by code. A code already saved for the property goes to
        // upCustoms, with its id and code recorded for the load; anything else goes to addCustoms.
        for (CustomEntity customEntity : parentNew) {
            if (judgeUpdateCustomValue(parent,customEntity,idList,numberLists)){
                upCustoms.add(customEntity);
            }else{
                addCustoms.add(customEntity);
            }
        }
    }

    /**
     * 判断有无改属性值
     * @param parent
     * @param custom
     * @param idList
     * @param numberLists
     * @return
     */
    private boolean judgeUpdateCustomValue(List<CustomEntity> parent, CustomEntity custom, Set<Long> idList, Set<String> numberLists) {
        // Stops at the first saved value with the same code. The id recorded is that value's
        // property field, which is the owning property.
        for (CustomEntity customEntity : parent) {
            if (custom.getNumber().equals(customEntity.getNumber())) {
                idList.add(customEntity.getProperty());
                numberLists.add(customEntity.getNumber());
                return true;
            }
        }
        return false;
    }


    /**
     * 存在该自定义属性 其属性值为保存新增
     * @param customEntity
     * @param entity
     */
    private void saveCustomValue(CustomEntity customEntity, CustomEntity entity) {
        // Used only for a property created moments earlier, so its values are numbered from 1 in
        // file order.
        if (customEntity.getNumber().equals(entity.getNumber())&&customEntity.getName().equals(entity.getName())){
            List<DynamicObject> dynamicObjects=new ArrayList<>(16);
            List<CustomEntity> parentNew= customEntity.getParent();
            int num=1;
            for (CustomEntity custom : parentNew) {
                DynamicObject dynamicObject=BusinessDataServiceHelper.newDynamicObject("eb_custompropertyvalue");
                dynamicObject.set("source",1);
                dynamicObject.set("number",custom.getNumber());
                dynamicObject.set("name",custom.getName());
                dynamicObject.set("property",entity.getId());
                dynamicObject.set("creater",UserUtils.getUserId());
                dynamicObject.set("modifier",UserUtils.getUserId());
                dynamicObject.set("createdate",TimeServiceHelper.now());
                dynamicObject.set("modifydate", TimeServiceHelper.now());
                dynamicObject.set("dseq",num++);
                dynamicObjects.add(dynamicObject);
            }
            SaveServiceHelper.save(dynamicObjects.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 新增保存
     */
    private void saveImportDataLeft() {
        Long dimensionId = getDimensionId();
        Long modelId = getModelid();
        int index=1;
        //获取最后一个序列号用于新增属性时加入
        if(sysMember.size()>0){
            // Same numbering rule as in updateImportData: new properties continue after the
            // highest saved dseq.
            index=sysMember.get(sysMember.size()-1).getDseq()+1;
        }
        if (impMember.size()>0) {
            for (CustomEntity customEntity : impMember) {
                //判断本系集合有无该属性  没有该属性则save 有该属性则遍历属性值 判断属性值存不存在
                if (!judgeSysMember(customEntity)) {
                    // New property: it is typed as a list property and saved, and sysMember is
                    // reloaded so that saveCustomValue can find its id.
                    List<DynamicObject> objects=new ArrayList<>(16);
                    DynamicObject object =BusinessDataServiceHelper.newDynamicObject("eb_customproperty");
                    object.set("source",1);
                    object.set("model",modelId);
                    object.set("number",customEntity.getNumber());
                    object.set("name",customEntity.getName());
                    object.set("dimension",dimensionId);
                    object.set("creater",UserUtils.getUserId());
                    object.set("modifier",UserUtils.getUserId());
                    object.set("createdate",TimeServiceHelper.now());
                    object.set("modifydate", TimeServiceHelper.now());
                    object.set("dseq",index++);
                    object.set("type", PropertyEnum.LIST.getType());
                    objects.add(object);
                    SaveServiceHelper.save(objects.toArray(new DynamicObject[0]));
                    //重新查询数据库数据
                    sysMember=getStructOfMember();
                    saveCustomValue(customEntity);
                } else {
                    // Existing property: its values are appended after the saved ones.
                    saveCustomValue(customEntity);
                }
            }
        }
    }

    /**
     * 判断自定义属性是否存在
     * @param customEntity
     * @return
     */
    private boolean judgeSysMember(CustomEntity customEntity) {
        // A property counts as existing only when both code and name match.
        for (CustomEntity entity : sysMember) {
            if(customEntity.getNumber().equals(entity.getNumber())&& customEntity.getName().equals(entity.getName())){
                return true;
            }
        }
        return false;
    }

    /**
     * 自定义属性值保存
     * @param customEntity
     */
    private void saveCustomValue(CustomEntity customEntity) {
        List<DynamicObject> objects =new ArrayList<>(16);
        // Matches saved properties by code only and numbers new values after the existing count.
        // Example: with two saved values, the first added value gets dseq 3.
        for (CustomEntity entity : sysMember) {
            if (customEntity.getNumber().equals(entity.getNumber())){
                List<CustomEntity> parent= entity.getParent();
                List<CustomEntity> parentNew= customEntity.getParent();
                int index=parent.size()+1;
                for (CustomEntity custom : parentNew) {
                    DynamicObject dynamicObject=BusinessDataServiceHelper.newDynamicObject("eb_custompropertyvalue");
                    dynamicObject.set("source",1);
                    dynamicObject.set("number",custom.getNumber());
                    dynamicObject.set("name",custom.getName());
                    dynamicObject.set("property",entity.getId());
                    dynamicObject.set("creater",UserUtils.getUserId());
                    dynamicObject.set("modifier",UserUtils.getUserId());
                    dynamicObject.set("createdate",TimeServiceHelper.now());
                    dynamicObject.set("modifydate", TimeServiceHelper.now());
                    dynamicObject.set("dseq",index++);
                    objects.add(dynamicObject);
                }
            }
        }
        SaveServiceHelper.save(objects.toArray(new DynamicObject[0]));
    }

    /**
     * 在错误行中写入错误信息
     * @param errorString
     * @param errorRow
     * @param errorBook
     */
    private void returnErrorTip(String errorString, Row errorRow, Workbook errorBook){
        // Any message marks the workbook as failed. The cell is styled only when it is first
        // created; a second message on the same row, such as a value error followed by the
        // count-limit error, replaces the text and keeps the style.
        erroFlag=true;
        if (errorRow != null) {
            Cell errorCell = errorRow.getCell(0);
            if (errorCell == null) {
                errorCell = errorRow.createCell(0);
                setColor(errorCell, errorBook);
            }
            errorCell.setCellValue(errorString);
        }
    }

    private void setColor(Cell errorCell, Workbook errorBook) {
        // Each call creates a new style and font in the error workbook and applies font colour
        // index 10.
        CellStyle style = errorBook.createCellStyle();
        Font font = errorBook.createFont();
        font.setColor((short) 10);
        style.setFont(font);
        errorCell.setCellStyle(style);
    }

    /**
     * 检验单个属性 属性值编码名称的合法性
     * @param number_value
     * @param name_value
     * @return
     */
    private String checkNumber(String number_value, String name_value) {
        // Property-level checks, in this order: both fields filled, code characters via
        // CheckStringsUtil.checkAllowNumStart, no line breaks in the name, then lengths. The first
        // failure decides the message.
        if(StringUtils.isEmpty(number_value)|| StringUtils.isEmpty(name_value)){
            return ResManager.loadKDString("属性编码或名称为空。","CustomPropertyImport_22","epm-eb-formplugin",new Object[]{});
        }
        if (!CheckStringsUtil.checkAllowNumStart(number_value)){
            return ResManager.loadKDString("编码仅允许包含半角数字、半角字母。","CustomPropertyEditPlugin_2","epm-eb-formplugin",new Object[]{});
        }
        if(name_value.indexOf(ENTER)>=0||name_value.indexOf(LINE_FEED)>=0){
            return ResManager.loadKDString("名称不允许使用换行符。","CustomPropertyImport_24","epm-eb-formplugin",new Object[]{});
        }
        if(number_value.length()>getPropertyDefaultLength("number") || name_value.length()>getPropertyDefaultLength("name")){
            return ResManager.loadKDString("属性编码或名称的长度超出最大限制。","CustomPropertyImport_25","epm-eb-formplugin",new Object[]{});
        }
        // Add mode refuses a code already used with another name, or a name already used with
        // another code, first against saved properties and then against earlier rows. The same
        // code with the same name passes, which lets several rows add values to one property.
        if (addNew) {
            for (CustomEntity customEntity : sysMember) {
                if (number_value.equals(customEntity.getNumber()) && !name_value.equals(customEntity.getName())) {
                    return ResManager.loadKDString("属性编码已存在。", "CustomPropertyImport_26", "epm-eb-formplugin", new Object[]{});
                }
                if (name_value.equals(customEntity.getName()) && !number_value.equals(customEntity.getNumber())) {
                    return ResManager.loadKDString("该属性名称已存在。", "CustomPropertyImport_27", "epm-eb-formplugin", new Object[]{});
                }
            }
            if (impMember != null) {
                for (CustomEntity customEntity : impMember) {
                    if (number_value.equals(customEntity.getNumber()) && !name_value.equals(customEntity.getName())) {
                        return ResManager.loadKDString("属性编码在导入文件中已存在。", "CustomPropertyImport_28", "epm-eb-formplugin", new Object[]{});
                    }
                    if (!number_value.equals(customEntity.getNumber()) && name_value.equals(customEntity.getName())) {
                        return ResManager.loadKDString("属性名称在导入文件中已存在。", "CustomPropertyImport_29", "epm-eb-formplugin", new Object[]{});
                    }
                }
            } else {
                impMember = new ArrayList<>(16);
            }
            return checkAllDimension(number_value, name_value);
        }
        // Update mode applies the same pairings with update-specific messages, then runs the
        // cross-dimension check.
        for (CustomEntity customEntity : sysMember) {
            if (!number_value.equals(customEntity.getNumber()) && name_value.equals(customEntity.getName())) {
                return ResManager.loadKDString("属性名称已存在。", "CustomPropertyImport_30", "epm-eb-formplugin", new Object[]{});
            }
            if(number_value.equals(customEntity.getNumber())&& !name_value.equals(customEntity.getName())){
                return ResManager.loadKDString("属性编码已存在。","CustomPropertyImport_31","epm-eb-formplugin",new Object[]{});
            }
        }
        if(impMember!=null){
            for (CustomEntity customEntity : impMember) {
                if (number_value.equals(customEntity.getNumber())&& !name_value.equals(customEntity.getName())) {
                    return ResManager.loadKDString("属性值编码在导入文件中重复。","CustomPropertyImport_32","epm-eb-formplugin",new Object[]{});
                }
                if(!number_value.equals(customEntity.getNumber()) && name_value.equals(customEntity.getName())){
                    return ResManager.loadKDString("属性值名称在导入文件中重复。","CustomPropertyImport_33","epm-eb-formplugin",new Object[]{});
                }
            }
        }else {
            impMember=new ArrayList<>(16);
        }
        return checkAllDimension(number_value, name_value);
    }

    private String checkAllDimension(String number_value, String name_value) {
        // Controlled by the CustomPropertyImport_checkAllDim parameter, which defaults to true;
        // when it is off, no cross-dimension check is made.
        if (!BgParamUtils.loadBooleanParam("CustomPropertyImport_checkAllDim", true)) {
            return "";
        }
        // The code is matched as given and the name after trimming, which is how
        // loadAllDimensionProps stored them. Example: if COLOR already exists in another
        // dimension, importing COLOR here returns a message naming that dimension.
        String dimName = allDimPropNumberMap.get(number_value);
        if (dimName != null) {
            // %1维度已存在相同编码的自定义属性。
            return ResManager.loadResFormat("%1维度已存在相同编码的自定义属性。",
                    "CustomPropertyEditPlugin_5",
                    "epm-eb-formplugin",
                    new Object[]{dimName});
        }

        dimName = allDimPropNameMap.get(name_value.trim());
        if (dimName != null) {
            //“%1”维度下已存在相同名称的自定义属性。
            return ResManager.loadResFormat("“%1”维度下已存在相同名称的自定义属性。",
                    "CustomPropertyEditPlugin_6",
                    "epm-eb-formplugin",
                    new Object[]{dimName});
        }

        return "";
    }

    private void loadAllDimensionProps(){
        // The maps are cleared first, so a disabled parameter or a missing model leaves no entries
        // from an earlier workbook.
        allDimPropNumberMap.clear();
        allDimPropNameMap.clear();

        if (!BgParamUtils.loadBooleanParam("CustomPropertyImport_checkAllDim", true)) {
            return;
        }

        Long modelId = getModelid();
        Long dimensionId = getDimensionId();

        if(modelId==null){
            return;
        }

        // Takes the same model and the other dimensions; without a dimension id, every dimension
        // of the model is included.
        QFilter qfModel = new QFilter("model", "=", modelId);
        QFilter[] filters;
        if(dimensionId!=null){
            filters = new QFilter[]{
                    qfModel,
                    new QFilter("dimension", "!=", dimensionId)
            };
        } else {
            filters = new QFilter[]{
                    qfModel
            };
        }

        DynamicObjectCollection props = QueryServiceHelper.query("eb_customproperty",
                "id, number, name, dimension.number, dimension.name", filters);
        if(CollectionUtils.isEmpty(props)){
            return;
        }

        for(DynamicObject prop : props){
            allDimPropNumberMap.put(prop.getString("number"), prop.getString("dimension.name"));
            allDimPropNameMap.put(StringUtils.toNoEmptyString(prop.getString("name")).trim(), prop.getString("dimension.name"));
        }
    }

    /**
     * 获取上游映射的 属性属性值 信息
     * @return
     */
    private Set<String> getErpControlPropValues(){
        //查属性
        Map<Long, String> propIdNumMap = QueryServiceHelper.query("eb_customproperty", "id,number",
                        new QFilter("model", "=", getModelid()).toArray()).stream()
                .collect(Collectors.toMap(e->e.getLong("id"),e->e.getString("number")));
        //映射关系
        Map<String , Long> entityNumberToPropIdMap = propIdNumMap.keySet().stream().collect(Collectors.toMap(e -> BizEntityLoadProperty.CUSTOM_PROPERTY_VALUE.getEntityNumber() + "_" + e, e -> e));
        // Relations are keyed by the CUSTOM_PROPERTY_VALUE entity number joined to a property id
        // with an underscore. Each relation found is turned back into the property code, an
        // underscore and the target business number. Example: property id 101 with code COLOR and
        // a relation targeting RED yields COLOR_RED, which verifyUpdateData looks up.
        DynamicObjectCollection mappingRelations = QueryServiceHelper.query("eb_erp_mappingrelation", "entitynumber,targetbiznumber",
                new QFilter("model", "=", getModelid())
                        .and("entitynumber", "in", entityNumberToPropIdMap.keySet())
                        .toArray());
        // With no relation, an empty immutable set is returned.
        if(CollectionUtils.isEmpty(mappingRelations)){
            return Collections.emptySet();
        }
        Set<String> propPropValKeySet = new HashSet<>(mappingRelations.size());
        for(DynamicObject mappingRelation : mappingRelations){
            long propId = entityNumberToPropIdMap.get(mappingRelation.getString("entitynumber"));
            propPropValKeySet.add(propIdNumMap.get(propId) + "_" + mappingRelation.getString("targetbiznumber"));
        }
        return propPropValKeySet;

    }
    private boolean checkSepcialNumber(String value){
        // True when NumberCheckUtils.checkNumber rejects the value.
        return !NumberCheckUtils.checkNumber(value);
    }

    /**
     * @param cell 单元格
     * @return 单元格类型，单元格为空时按字符串处理
     */
    private CellType getCellTypeEnum(Cell cell){
        if (cell!=null) {
            return cell.getCellType();
        }
        return CellType.STRING;
    }

    /**
     * 获取string 字符
     * @param cell
     * @param cellType
     * @return
     */
    private String getStringValue(Cell cell,CellType cellType){
        // Numbers are rendered as Excel shows them, so a code typed as 1001 comes back as "1001",
        // not "1001.0". Text is trimmed, and blank, formula, boolean and error cells give an empty
        // string.
        if(cell==null){
            return "";
        }
        if (CellType.NUMERIC.equals(cellType)){
            return NumberToTextConverter.toText(cell.getNumericCellValue()).trim();
        }
        if (CellType.STRING.equals(cellType)){
            return cell.getStringCellValue().trim();
        }
        return "";
    }

    /**
     * 复制一行
     */
    private void copyRow(Row uploadRow, Row errorRow, int colNum){
        // Copies the first colNum cells one column to the right, so column 0 stays free for the
        // error message. Only numeric cells (written as text) and string cells are copied; all
        // others stay empty.
        for (int i = 0; i < colNum; i++) {
            Cell uploadCell = uploadRow.getCell(i);
            if(uploadCell != null){
                Cell errorCell = errorRow.createCell(i + 1);
                if(CellType.NUMERIC.equals(uploadCell.getCellType())){
                    errorCell.setCellValue(NumberToTextConverter.toText(uploadCell.getNumericCellValue()));
                }else if(CellType.STRING.equals(uploadCell.getCellType())){
                    errorCell.setCellValue(uploadCell.getStringCellValue());
                }
            }
        }
    }


    /**
     * 查询当前维度的自定义属性，及其属性值数据并映射封装
     * @return
     */
    private List<CustomEntity>  getStructOfMember() {
        // Builds the saved properties of this model and dimension in dseq order, each holding its
        // values in its parent list. Date and text properties get an empty list and no value
        // query.
        List<CustomEntity>  customList=new LinkedList<>();
        DynamicObjectCollection query = selectCustomLeft();
        for (DynamicObject dynamicObject : query) {
            CustomEntity entity = setCustomEntity(dynamicObject);
            customList.add(entity);
        }

        for (CustomEntity entity : customList) {
            List<CustomEntity> parent=new LinkedList<>();
            if (!PropertyEnum.DATE.getType().equals(entity.getType())&&!PropertyEnum.TEXT.getType().equals(entity.getType())){
                DynamicObjectCollection objects=selectCustomFight(entity.getId());
                for (DynamicObject object : objects) {
                    CustomEntity customEntity = setSeconEntity(object);
                    parent.add(customEntity);
                }
            }
            entity.setParent(parent);
        }
        return customList;
    }

    /**
     * 属性实体属性set
     * @param object
     * @return
     */
    private CustomEntity setSeconEntity(DynamicObject object) {
        // Maps a value row to an entity. property keeps the owning property id, which
        // updataCustomValue later filters on.
        CustomEntity customSeconEntity = new CustomEntity();
        customSeconEntity.setId(object.getLong("id"));
        customSeconEntity.setNumber(object.getString("number"));
        customSeconEntity.setName(object.getString("name"));
        customSeconEntity.setSource(object.getInt("source"));
        customSeconEntity.setProperty(object.getLong("property"));
        customSeconEntity.setDseq(object.getInt("dseq"));
        return customSeconEntity;
    }

    private CustomEntity setCustomEntity(DynamicObject dynamicObject) {
        // Maps a property row to an entity. type decides in getStructOfMember whether values are
        // loaded.
        CustomEntity customEntity = new CustomEntity();
        customEntity.setId(dynamicObject.getLong("id"));
        customEntity.setNumber(dynamicObject.getString("number"));
        customEntity.setName(dynamicObject.getString("name"));
        customEntity.setSource(dynamicObject.getInt("source"));
        customEntity.setDseq(dynamicObject.getInt("dseq"));
        customEntity.setType(dynamicObject.getString("type"));

        return customEntity;
    }

    /**
     * 查询属性的所有属性值
     * @param customId
     * @return
     */
    private DynamicObjectCollection selectCustomFight(Long customId) {
        // No sort order is requested, so values arrive in query order; the save methods use only
        // their count.
        QFilter qfDimensionLefa=new QFilter("property","=",customId);
        return  QueryServiceHelper.query("eb_custompropertyvalue",getSelectFieterDseq(),new QFilter[]{qfDimensionLefa});
    }


    /**
     * 根据维度查询 所有成员属性
     */
    private DynamicObjectCollection selectCustomLeft() {
        // The dseq ascending order matters: saveImportDataLeft and updateImportData treat the last
        // entry as the highest dseq.
        QFilter qfModel = new QFilter("model", "=", getModelid());
        QFilter qfDimension = new QFilter("dimension", "=", getDimensionId());
        return  QueryServiceHelper.query("eb_customproperty",getSelectFieter(),new QFilter[]{qfModel,qfDimension},"dseq asc");
    }

    /**
     * 自定义属性值 查询字段
     * @return  id,name,number,property,source,creater,modifier,createdate,modifydate,dseq
     */
    private String getSelectFieterDseq() {
        return "id,name,number,property,source,creater,modifier,createdate,modifydate,dseq";
    }

    /**
     * 自定义属性 反显字段
     * @return   id,name,number,source,model,dimension,creater,modifier,createdate,modifydate,dseq,type
     */
    private String getSelectFieter() {
        // Also serves as the field list when updataCustomValue loads values.
        return "id,name,number,source,model,dimension,creater,modifier,createdate,modifydate,dseq,type";
    }

    /**
     * 创建错误文件的表头
     * @param errorBook
     * @param uploadBookSheet
     * @return
     */
    private Sheet getErrorBookSheet(Workbook errorBook, Sheet uploadBookSheet) {
        Sheet errorSheet = errorBook.createSheet();
        // Rows 0 and 1 copy only their first cell, moved to column 1. Row 2 gets a message heading
        // in column 0 with the four headers after it.
        for (int i = 0; i < 3; i++) {
            Row errorRow = errorSheet.createRow(i);

            if (i == 2) {
                errorRow.createCell(0).setCellValue(ResManager.loadKDString("错误信息", "CustomPropertyImport_34", "epm-eb-formplugin", new Object[0]));
                int size=this.getHeaderInfo().size();
                copyRow(uploadBookSheet.getRow(i), errorRow, size);
            } else {
                copyRow(uploadBookSheet.getRow(i), errorRow, 1);
            }
        }
        return errorSheet;
    }

    /**
     * Compares row index 2 of the first sheet in each workbook, cell by cell, with getHeaderInfo,
     * and the first mismatch stops with a message. A missing cell or a non-text header throws
     * inside the loop, and the catch turns that into the same format message.
     */
    private String checkFileFormat(List<Workbook> uploadBooks){
        try {
            for (Workbook uploadBook : uploadBooks) {
                Sheet uploadSheet = uploadBook.getSheetAt(0);
                Row row3 = uploadSheet.getRow(2);
                if (row3 == null) {
                    return ResManager.loadKDString("上传的文件没有获取到表头信息，请下载正确格式的模板。", "CustomPropertyImport_35", "epm-eb-formplugin", new Object[0]);
                }
                List<String> headerInfo = this.getHeaderInfo();
                for (int i = 0; i < headerInfo.size(); i++) {
                    if (!row3.getCell(i).getStringCellValue().trim().equals(headerInfo.get(i))) {
                        return ResManager.loadKDString("上传的文件格式不正确，请下载正确格式的模板。", "CustomPropertyImport_36", "epm-eb-formplugin", new Object[0]);
                    }
                }
            }
            return "";
        }catch (Exception e){
            return ResManager.loadKDString("上传的文件格式不正确，请下载正确格式的模板。", "CustomPropertyImport_36", "epm-eb-formplugin", new Object[0]);
        }
    }

    /**
     * The labels use the same resource keys as the template headers, so a downloaded template
     * passes the check in the same language.
     */
    private List<String> getHeaderInfo() {
        return Arrays.asList(ResManager.loadKDString("*属性编码", "CustomPropertyImport_6", "epm-eb-formplugin", new Object[0]),
                ResManager.loadKDString("*属性名称", "CustomPropertyImport_8", "epm-eb-formplugin", new Object[0]),
                ResManager.loadKDString("*属性值编码", "CustomPropertyImport_9", "epm-eb-formplugin", new Object[0]),
                ResManager.loadKDString("*属性值名称", "CustomPropertyImport_10", "epm-eb-formplugin", new Object[0]));
    }
    /**
     * 将导入流转换类型
     * @param inputStreams
     * @return
     */
    private List<Workbook> getXSSFWorkbooks(List<InputStream> inputStreams) {
        // WorkbookFactory accepts both .xls and .xlsx files. A failure on any stream aborts the
        // whole batch with the format message.
        List<Workbook> workbooks = new ArrayList<>();
        try {
            for (InputStream inportStream : inputStreams) {
                workbooks.add(WorkbookFactory.create(inportStream));
            }
        } catch (Exception e) {
            throw new KDBizException(ResManager.loadKDString("上传的文件格式不正确，请下载正确格式的模板。", "CustomPropertyImport_36", "epm-eb-formplugin", new Object[0]));
        }
        return workbooks;
    }
    /**
     * 校验是否上传了文件
     * @param inportStreams
     * @return
     */
    private String checkTemplate(List<InputStream> inportStreams) {
        if (inportStreams.size() == 0) {
            return ResManager.loadKDString("请上传要导入的数据文件。", "CustomPropertyImport_37", "epm-eb-formplugin", new Object[0]);
        } else {
            return "";
        }
    }

    /**
     * Turns a non-empty check message into a KDBizException, which the catch in click logs and
     * rethrows.
     */
    private void returnExceptionMessage(String message){
        if (StringUtils.isNotEmpty(message)) {
            throw new KDBizException(message);
        }
    }
    /**
     * 判断新增或者更新
     * @return
     */
    private boolean isAddnew() {
        // Compares the radio group value with the index of IMPORTTYPE_NEW; any other value,
        // including none, means update.
        return ImportEnum.IMPORTTYPE_NEW.getIndex().equals(getModel().getValue("radiogroupfield"));
    }


    /**
     * 上传回调
     *
     * @param evt
     */
    @Override
    public void upload(UploadEvent evt) {
        UploadListener.super.upload(evt);
        // Each upload event appends its URLs to the JSON list kept under file_url in the page
        // cache. The list is written back only when it is non-empty.
        String file_url = getPageCache().get("file_url");
        List<String> urls;
        if (file_url == null) {
            urls = new ArrayList<>(16);
        } else {
            urls = (List<String>) SerializationUtils.fromJsonString(file_url, List.class);
        }
        for (Object url : evt.getUrls()) {
            urls.add((String) ((Map) url).get("url"));
        }
        if (urls.size() > 0) {
            getPageCache().put("file_url", SerializationUtils.toJsonString(urls));
        }
    }

    /**
     * 附件删除回调
     *
     * @param evt
     */
    @Override
    public void afterRemove(UploadEvent evt) {
        // Removes the URLs of deleted attachments from that list; when no list is cached, there is
        // nothing to remove.
        String file_url = getPageCache().get("file_url");
        if (file_url == null) {
            return;
        }
        List<String> urls = (List<String>) SerializationUtils.fromJsonString(file_url, List.class);
        Object[] objects = evt.getUrls();
        for (Object object : objects) {
            String url = (String) ((Map) object).get("url");
            urls.remove(url);
        }
        getPageCache().put("file_url", SerializationUtils.toJsonString(urls));
    }

    /**
     * 获取导入文件流
     *
     * @return
     */
    private List<InputStream> getInportStreams() {
        // Each cached URL's query string is split into name/value pairs, and configKey and id
        // locate the file in the temp-file cache. Example: a URL ending in ?configKey=k1&id=42
        // reads the entry (k1, 42).
        TempFileCacheDownloadable fileCache = (TempFileCacheDownloadable) CacheFactory.getCommonCacheFactory().getTempFileCache();
        String file_url = getPageCache().get("file_url");
        List<InputStream> inputStreams = new ArrayList<>();
        if (file_url != null) {
            List<String> urls = (List<String>) SerializationUtils.fromJsonString(file_url, List.class);
            try {
                for (String url : urls) {
                    String[] reqParams = {};
                    reqParams = new URL(url).getQuery().split("&");
                    Map<String, String> map = new HashMap(16);
                    for (String param : reqParams) {
                        String[] p = param.split("=");
                        map.put(p[0], p[1]);
                    }
                    TempFileCacheDownloadable.Content content = fileCache.get(map.get("configKey"), map.get("id"));
                    InputStream inputStream = content.getInputStream();
                    inputStreams.add(inputStream);
                }
            } catch (MalformedURLException e) {
                // A malformed URL is logged and ends the loop, but streams opened before it are
                // still returned. An empty result then makes checkTemplate report that no file was
                // uploaded.
                log.error(e.getMessage(), e);
            }
        }
        return inputStreams;
    }

}
