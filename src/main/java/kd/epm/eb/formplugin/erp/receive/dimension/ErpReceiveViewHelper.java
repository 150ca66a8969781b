/*
 * Helper behind the dimension-view mapping form (ErpReceiveViewPlugin). It loads the received
 * dimension-view records for the scheme's batch into the entryentity grid, ordered by the owning
 * dimension's sequence and then by each view's own sequence, and resolves each row's receiving
 * dimension and mapped view. Rows already received, or with no receiving dimension, are grayed and
 * locked. Clicking a receivenumber cell fills its combo with that dimension's views, minus those
 * chosen by other rows. Changing a cell resolves the view's id and name and sets an isChanged flag
 * in the page cache, which afterBindData and storeData clear. storeData writes the grid back as
 * eb_receive_data records and refreshes the scheme's view mappings.
 */
package kd.epm.eb.formplugin.erp.receive.dimension;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.erp.dto.ReceiveSchemeContext;
import kd.epm.eb.business.erp.enums.BizEntityLoadProperty;
import kd.epm.eb.business.erp.enums.ReceiveTypeEnum;
import kd.epm.eb.business.erp.helper.ErpCommonHelper;
import kd.epm.eb.business.erp.receive.EbReceiveDataService;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.orm.erp.EbReceiveData;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.epbs.common.bean.IContext;

/**
 * 映射编辑界面
 */
public class ErpReceiveViewHelper {


    /**
     * Entry grid column keys; receivedimnumber holds the receiving model's dimension number and
     * drives both row locking and the view choices offered.
     */
    private static final String COL_disid = "disid";
    private static final String COL_disname = "disname";
    private static final String COL_disnumber = "disnumber";
    private static final String COL_receivename = "receivename";
    private static final String COL_receivenumber = "receivenumber";
    private static final String COL_receiveid = "receiveid";
    private static final String COL_tips = "tips";
    private static final String COL_modifyer = "modifyer";
    private static final String COL_modifytime = "modifytime";

    private static final String ENTRY_entryentity = "entryentity";
    private static final String COL_receivedimnumber = "receivedimnumber";


    /**
     * 加载视图映射数据到分录
     *
     * @param erpReceiveDimensionPlugin
     */
    public static void afterBindData(ErpReceiveViewPlugin erpReceiveDimensionPlugin) {

        // queryMappings returns an empty collection rather than null when the batch has no view
        // records, so the grid is then left untouched.
        DynamicObjectCollection mappings =  queryMappings(erpReceiveDimensionPlugin);
        if(mappings==null || mappings.isEmpty()){
            return;
        }

        ReceiveSchemeContext scheme = erpReceiveDimensionPlugin.getSchemeContext();

        // Loads the dimension records of the same batch and tenant to get each source dimension's
        // name, number and order.
        List<EbReceiveData> dimensionList = EbReceiveDataService.getInstance().queryEbReceiveDataList(scheme.getMcSchemeNoticeBean().getBatchId(),
                scheme.getTenant(), BizEntityLoadProperty.EB_DIMENSION.getEntityNumber(),"originbizid,origindataname,origindatanumber,originseq");

        // Keyed by origin biz id so each view mapping can find its dimension through
        // origindimensionnid.
        Map<Long, EbReceiveData> dimMap = new HashMap<>(dimensionList.size());
        if(dimensionList!=null){
            dimensionList.forEach(f -> {
                dimMap.put(f.getOriginbizidLong(), f);
            });
        }

        // 按维度的顺序排序
        mappings.sort((o1, o2) -> {
            EbReceiveData d1 = dimMap.get(o1.getLong("origindimensionnid"));
            EbReceiveData d2 = dimMap.get(o2.getLong("origindimensionnid"));
            int dseq1 = d1==null ? 0 : d1.getOriginseqLong().intValue();
            int dseq2 = d2==null ? 0 : d2.getOriginseqLong().intValue();
            // Example: a view under a dimension with seq 1 sorts before one under seq 2, and
            // within one dimension originseq breaks the tie; a view whose dimension is not found
            // counts as seq 0 and sorts first.
            int r = Integer.compare(dseq1, dseq2);
            if (r == 0) {
                r = Integer.compare(o1.getInt("originseq"), o2.getInt("originseq"));
            }
            return r;
        });


        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getReceiveModelId(erpReceiveDimensionPlugin));
        // The rows below are filled in init mode rather than as user edits, and endInit closes
        // that mode before the view is refreshed.
        erpReceiveDimensionPlugin.getModel().beginInit();
        // Existing rows are cleared and exactly one new row is made per mapping, so grid row i
        // always matches mappings.get(i).
        erpReceiveDimensionPlugin.getModel().deleteEntryData(ENTRY_entryentity);
        erpReceiveDimensionPlugin.getModel().batchCreateNewEntryRow(ENTRY_entryentity, mappings.size());


        QFBuilder builder = new QFBuilder("model", "=", getReceiveModelId(erpReceiveDimensionPlugin));
        // Loads all views of the receiving model once and indexes them by id, so each row's
        // mappingrelation resolves without a query per row.
        Map<Object,DynamicObject> views = BusinessDataServiceHelper.loadFromCache("eb_dimensionview", "id,number,name", builder.toArray());
        Map<Long,DynamicObject> viewMap = new HashMap<>(views.size());
        views.values().forEach(f->{
            viewMap.put(f.getLong("id"),f);
        });

        for (int i = 0; i < mappings.size(); i++) {
            DynamicObject entry = erpReceiveDimensionPlugin.getModel().getEntryRowEntity(ENTRY_entryentity, i);
            DynamicObject mapping = mappings.get(i);

            entry.set("id", mapping.get("id"));
            EbReceiveData dimension = dimMap.get(mapping.getLong("origindimensionnid"));
            if(dimension!=null) {
                entry.set("disdimname", dimension.getOrigindatanameString());
                entry.set("disdimnumber", dimension.getOrigindatanumberString());

                // 默认使用维度映射关系；非用户自定义成员树的维度按编码取接收模型中的维度
                Long receivedimid = scheme.getMapping(BizEntityLoadProperty.EB_DIMENSION.getEntityNumber(),dimension.getOriginbizidLong());
                if(!"epm_userdefinedmembertree".equals(SysDimensionEnum.getMemberTreemodelByNumber(dimension.getOrigindatanumberString()))){
                    receivedimid = modelCacheHelper.getDimension(dimension.getOrigindatanumberString()).getId();
                }
                // receivedimnumber is set only when an id was found and the receiving model holds
                // that dimension; rows without it are locked by setLock.
                if(IDUtils.isNotNull(receivedimid)) {
                    Dimension recDim = modelCacheHelper.getDimension(receivedimid);
                    if(recDim!=null) {
                        entry.set(COL_receivedimnumber, recDim.getNumber());
                    }
                }
            }
            entry.set(COL_disid, mapping.get("originbizid"));
            entry.set(COL_disname, mapping.get("origindataname"));
            entry.set(COL_disnumber, mapping.get("origindatanumber"));
            DynamicObject dimObj = viewMap.get(mapping.getLong("mappingrelation"));
            if(dimObj!=null) {
                entry.set(COL_receivename, dimObj.getLocaleString("name"));
                entry.set(COL_receivenumber, dimObj.getString("number"));
                entry.set(COL_receiveid, dimObj.getLong("id"));
            }

            // queryMappings already turns empty tips into MARKEDNEW, so NEEDNEW is used only for
            // values matching no ReceiveTypeEnum entry.
            ReceiveTypeEnum type = ReceiveTypeEnum.getByValue(mapping.getString("tips"));
            if(type == null) {
                type = ReceiveTypeEnum.NEEDNEW;
            }
            entry.set(COL_tips, type.getValue());

            entry.set(COL_modifyer, mapping.get("modifier"));
            entry.set(COL_modifytime, mapping.get("modifytime"));
        }

        erpReceiveDimensionPlugin.getModel().endInit();
        erpReceiveDimensionPlugin.getView().updateView(ENTRY_entryentity);

        // Locking runs after the grid is refreshed, and the changed flag is cleared because
        // loading is not a user edit.
        setLock(erpReceiveDimensionPlugin);
        setChanged(erpReceiveDimensionPlugin, false);
    }

    public static void setLock(ErpReceiveViewPlugin erpReceiveDimensionPlugin) {
        // The first COL_tips is the column that decides locking; the rest are the columns to gray.
        setLock(getEntryGrid(erpReceiveDimensionPlugin), COL_tips,COL_receivename,COL_receivenumber,COL_tips);
    }

    /**
     * 已接收或没有接收维度的行置灰并锁定
     * @param entryGrid
     * @param cols
     */
    public static void setLock(EntryGrid entryGrid, String tipsCol, String... cols) {
        if(entryGrid == null || StringUtils.isEmpty(tipsCol) || cols == null || cols.length == 0) {
            return;
        }

        List<CellStyle> styles = new ArrayList<>(16);
        List<Integer> lockRows = new ArrayList<>(16);
        for (int i = 0; i < entryGrid.getEntryData().getDataEntitys().length; i++) {
            DynamicObject entry = entryGrid.getEntryData().getDataEntitys()[i];

            // A row is locked when its tips equal RECEIVED or it has no receiving dimension
            // number.
            if(ReceiveTypeEnum.RECEIVED.getValue().equals(entry.get(tipsCol)) ||
                    StringUtils.isEmpty(entry.getString(COL_receivedimnumber))){
                lockRows.add(i);
            }
        }
        if(lockRows.isEmpty()){
            return;
        }
        for (Integer row : lockRows) {
            for (String col : cols) {
                // One gray style per locked row and column; two locked rows with the three columns
                // passed by the one-argument overload give six styles.
                CellStyle style = new CellStyle();
                style.setFieldKey(col);
                style.setForeColor("#999999");
                style.setRow(row);
                styles.add(style);
            }
        }
        entryGrid.setCellStyle(styles);

        // setRowLock takes an int array, so the collected row indexes are unboxed into one.
        int[] rows = new int[lockRows.size()];
        for (int i = 0; i < lockRows.size(); i++) {
            rows[i] = lockRows.get(i);
        }
        entryGrid.setRowLock(true, rows);
    }


    //--------以下加载已选择好的维度映射表数据---------


    /**
     * 查询已存在选择的维度建立好的映射表
     *
     * @param erpReceiveDimensionPlugin
     * @return
     */
    public static DynamicObjectCollection queryMappings(ErpReceiveViewPlugin erpReceiveDimensionPlugin) {
        DynamicObjectCollection collection = new DynamicObjectCollection();

        // Reads the dimension-view records for the scheme's batch and tenant with the fields the
        // grid and storeData need.
        DynamicObjectCollection receiveViewGroups = EbReceiveDataService.getInstance()
                .queryDynamicObjectCollection(erpReceiveDimensionPlugin.getSchemeContext().getMcSchemeNoticeBean().getBatchId()
                        , erpReceiveDimensionPlugin.getSchemeContext().getTenant()
                        , BizEntityLoadProperty.EB_DIMENSION_VIEW.getEntityNumber()
                        , "id,modifier,modifytime,tips,origindatanumber,origindataname,entitynumber,originbizid,originseq,mappingrelation,origindimensionnid,targetbiznumber");

        if (receiveViewGroups == null || receiveViewGroups.size() == 0) {
            return collection;
        }

        erpReceiveDimensionPlugin.getSchemeContext();
        for (DynamicObject view : receiveViewGroups) {
            collection.add(view);

            // Empty tips are replaced in the loaded object itself, so later readers see MARKEDNEW.
            String tips = view.getString("tips");
            if (StringUtils.isEmpty(tips)) {
                view.set("tips", ReceiveTypeEnum.MARKEDNEW.getValue());
            }
        }
        return collection;
    }

    public static Long getReceiveModelId(ErpReceiveViewPlugin erpReceiveDimensionPlugin) {
        return erpReceiveDimensionPlugin.getSchemeContext().getMcSchemeNoticeBean().getTarModelId();
    }

    public static Long getReceiveBizModelId(ErpReceiveViewPlugin erpReceiveDimensionPlugin) {
        return erpReceiveDimensionPlugin.getSchemeContext().getMcSchemeNoticeBean().getTarBizModelId();
    }

    public static void registerListener(ErpReceiveViewPlugin erpReceiveDimensionPlugin) {
        EntryGrid entryGrid = getEntryGrid(erpReceiveDimensionPlugin);
        // The plugin receives the grid's cell clicks in cellClick, and clicks on the barok button
        // and the receivenumber control in click.
        entryGrid.addCellClickListener(erpReceiveDimensionPlugin);

        erpReceiveDimensionPlugin.addClickListeners("barok",COL_receivenumber);
    }

    public static EntryGrid getEntryGrid(ErpReceiveViewPlugin erpReceiveDimensionPlugin) {
        return (EntryGrid)erpReceiveDimensionPlugin.getView().getControl(ENTRY_entryentity);
    }


    public static void cellClick(ErpReceiveViewPlugin erpReceiveDimensionPlugin, CellClickEvent cellClickEvent) {
        if(erpReceiveDimensionPlugin==null || cellClickEvent==null){
            return;
        }
        // Acts only on the receivenumber column of a real row; header clicks come with a negative
        // row.
        if(COL_receivenumber.equals(cellClickEvent.getFieldKey()) && cellClickEvent.getRow()>=0){

            // With no receiving dimension number, items stays empty and the combo is cleared.
            String recDimNumber = (String) erpReceiveDimensionPlugin.getModel().getValue(COL_receivedimnumber, cellClickEvent.getRow());

            List<ComboItem> items = new ArrayList<>(3);
            if(StringUtils.isNotEmpty(recDimNumber)) {
                // 弹出选择维度成员的选择项 , 已经选择过的不可再选 & 自身选过的可选

                //排除已经选择过该维度
                EntryGrid entryGrid = getEntryGrid(erpReceiveDimensionPlugin);
                DynamicObject[] dataEntitys = entryGrid.getEntryData().getDataEntitys();
                // Example: rows 0 and 2 share a dimension and row 0 chose view 11; clicking row 2
                // hides 11, while clicking row 0 still offers it.
                Set<Long> selected = new HashSet<>(2);
                if (dataEntitys != null && dataEntitys.length > 0) {
                    for (int i = 0; i < dataEntitys.length; i++) {
                        DynamicObject dataEntity = dataEntitys[i];
                        if (i == cellClickEvent.getRow()) {
                            // 当前行自己选的不排除
                            continue;
                        }
                        String _dimNumber = dataEntity.getString(COL_receivedimnumber);
                        if (StringUtils.equals(recDimNumber, _dimNumber)) {
                            selected.add(dataEntity.getLong(COL_receiveid));
                        }
                    }
                }

                IModelCacheHelper receiveHelper = ModelCacheContext.getOrCreate(getReceiveModelId(erpReceiveDimensionPlugin));
                // Candidate views come from ErpCommonHelper.getViews for the receiving business
                // model and this dimension number.
                Set<Long> viewIds = ErpCommonHelper.getViews(getReceiveBizModelId(erpReceiveDimensionPlugin), recDimNumber, receiveHelper);
                if (viewIds != null && viewIds.size() > 0) {
                    Dimension dimension = receiveHelper.getDimension(recDimNumber);

                    // 选择项内容
                    for (Long viewId : viewIds) {
                        if (selected.contains(viewId)){
                            continue;
                        }

                        View view = dimension.getView(viewId);
                        if (view != null) {
                            // The caption and value are both the view number, so propertyChanged
                            // receives a number and must look up the view's id and name itself.
                            items.add(new ComboItem(new LocaleString(view.getNumber()), view.getNumber()));
                        }
                    }
                }
            }
            ComboEdit comboEdit = (ComboEdit)erpReceiveDimensionPlugin.getView().getControl(COL_receivenumber);
            // The combo's items are replaced on every click, so each row sees only its own list.
            comboEdit.setComboItems(items);
        }
    }

    public static void propertyChanged(ErpReceiveViewPlugin erpReceiveDimensionPlugin, PropertyChangedArgs e) {
        if (erpReceiveDimensionPlugin == null || e== null || e.getProperty() == null || e.getChangeSet() == null || e.getChangeSet().length == 0) {
            return;
        }
        String prop = e.getProperty().getName();
        if(COL_receivenumber.equals(prop)){
            // Only the first entry of the change set is used, which takes a single-cell edit to be
            // the case handled.
            int rowIndex = e.getChangeSet()[0].getRowIndex();

            // Both values are normalized with StringUtils.toNoEmptyString before comparing; when
            // they match, nothing is marked as changed.
            String newValue = StringUtils.toNoEmptyString(e.getChangeSet()[0].getNewValue());
            String oldValue = StringUtils.toNoEmptyString(e.getChangeSet()[0].getOldValue());

            if(StringUtils.equals(newValue, oldValue)){
                return;
            }

            DynamicObject entry = erpReceiveDimensionPlugin.getModel().getEntryRowEntity(ENTRY_entryentity, rowIndex);
            // Clearing the number clears the mapping: receiveid becomes 0 and the name is removed.
            if(StringUtils.isEmpty(newValue)){
                entry.set(COL_receiveid, 0L);
                entry.set(COL_receivename, null);
            }else {

                String recDimNumber = entry.getString(COL_receivedimnumber);

                // Finds the view by receiving model, the row's dimension number and the chosen
                // view number.
                QFBuilder qfBuilder = new QFBuilder("model", "=", getReceiveModelId(erpReceiveDimensionPlugin));
                qfBuilder.add("dimension.number","=", recDimNumber);
                qfBuilder.add("number","=", newValue);
                DynamicObject object = BusinessDataServiceHelper.loadSingleFromCache("eb_dimensionview", "id,name", qfBuilder.toArray());
                if(object!=null) {
                    entry.set(COL_receiveid, object.getLong("id"));
                    entry.set(COL_receivename, object.getString("name"));
                }
            }
            // 数据有变更
            setChanged(erpReceiveDimensionPlugin,true);

            // Only the edited row is redrawn, not the whole grid.
            erpReceiveDimensionPlugin.getView().updateView(ENTRY_entryentity,rowIndex);
        }
    }

    public static void click(ErpReceiveViewPlugin erpReceiveDimensionPlugin, EventObject evt) {
        if(erpReceiveDimensionPlugin==null || evt==null){
            return;
        }
        String key = ((Control) evt.getSource()).getKey();
        // barok only closes the form; saving happens through storeData, not here.
        if ("barok".equals(key)) {
            erpReceiveDimensionPlugin.getView().close();
        }
    }

    private static void openF7(ErpReceiveViewPlugin erpReceiveDimensionPlugin, EventObject evt) {
    }

    public static ReceiveSchemeContext storeData(ErpReceiveViewPlugin erpReceiveDimensionPlugin, IContext iContext) {

        ReceiveSchemeContext receiveSchemeContext = erpReceiveDimensionPlugin.getSchemeContext();
        // getStoreData runs before the changed check, so the scheme's view mappings are refreshed
        // from the grid even when nothing is saved.
        List<DynamicObject> dynamicObjects = getStoreData(erpReceiveDimensionPlugin, iContext);
        if(!isChanged(erpReceiveDimensionPlugin)){
            return receiveSchemeContext;
        }
        // Rows carry the ids of the existing records, so this updates those records; the flag is
        // cleared only after the update call returns.
        SaveServiceHelper.update(dynamicObjects.toArray(new DynamicObject[0]));

        setChanged(erpReceiveDimensionPlugin,false);

        return receiveSchemeContext;
    }

    private static boolean isChanged(ErpReceiveViewPlugin erpReceiveDimensionPlugin) {
        // The mere presence of the cache key means changed; its stored text is never read.
        return StringUtils.isNotEmpty(erpReceiveDimensionPlugin.getPageCache().get("isChanged"));
    }

    private static void setChanged(ErpReceiveViewPlugin erpReceiveDimensionPlugin, boolean isChanged) {
        if(isChanged){
            erpReceiveDimensionPlugin.getPageCache().put("isChanged","true");
        }else{
            erpReceiveDimensionPlugin.getPageCache().remove("isChanged");
        }
    }


    /**
     * 获取修改好的的维度映射表数据
     * @param erpReceiveDimensionPlugin
     * @param iContext
     * @return
     */
    public static List<DynamicObject> getStoreData(ErpReceiveViewPlugin erpReceiveDimensionPlugin, IContext iContext) {

        ReceiveSchemeContext schemeContext = erpReceiveDimensionPlugin.getSchemeContext();
        List<DynamicObject> storeData = new ArrayList<>(16);

        DynamicObjectCollection entryEntity = erpReceiveDimensionPlugin.getModel().getEntryEntity(ENTRY_entryentity);

        for (DynamicObject entry : entryEntity) {
            // A fresh eb_receive_data object per grid row; its mappingrelation is preset to -1 and
            // then overwritten with the row's receiveid.
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_receive_data");
            dynamicObject.set("mappingrelation", -1L);
            dynamicObject.endInit();

            storeData.add(dynamicObject);

            dynamicObject.set("id", entry.get("id"));
            dynamicObject.set("originbizid", entry.get(COL_disid));

            dynamicObject.set("tips", entry.get(COL_tips));
            entry.getString(COL_tips);

            dynamicObject.set("mappingrelation", entry.get(COL_receiveid));
            dynamicObject.set("modifier", entry.get("modifyer"));
            dynamicObject.set("modifytime", entry.get("modifytime"));

        }

        // Gets or creates the scheme's mapping map for the dimension-view entity; the raw Map cast
        // lets it be used as Long to Long.
        Map<Long, Long> mapping = (Map) schemeContext.getMappings().computeIfAbsent(BizEntityLoadProperty.EB_DIMENSION_VIEW.getEntityNumber(), k -> new HashMap<>(16));
        for (DynamicObject obj : storeData) {
            // Maps origin view id to chosen receive view id, for example 101 to 205; a cleared row
            // maps to 0.
            mapping.put(obj.getLong("originbizid"), obj.getLong("mappingrelation"));
        }


        return storeData;
    }
}
