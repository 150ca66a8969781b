/*
 * A form plugin that adds or edits a dimension of a budget model and then brings that model's
 * related data in line with it. For a new record, beforeClick fills the member storage fields and,
 * under a per-model distributed lock, the sequence fields. After a successful save,
 * afterDoOperation builds the base view and view group. It then, by model kind, either adds the
 * dimension to the business model, dataset and cube, or to the group control rules and control
 * records. In edit mode, click renames the "None" member and resyncs OLAP, but only after
 * afterDoOperation has written "success" into the page cache.
 */
package kd.epm.eb.formplugin.dimension;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.erp.receive.ErpMappingRelationService;
import kd.epm.eb.business.servicehelper.DimensionServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.eventbus.EventBusUtil;
import kd.epm.eb.common.eventbus.event.DataSetAddDimEvent;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.domain.ShrekConfig;
import kd.epm.eb.common.shrek.service.ShrekConfigServiceHelper;
import kd.epm.eb.common.utils.BgDimensionServiceHelper;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.CacheServiceHelper;
import kd.epm.eb.common.utils.CubeUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.control.utils.BgControlUtils;
import kd.epm.eb.formplugin.sonmodel.MainSubAbstractBasePlugin;
import kd.epm.eb.formplugin.utils.FormPluginTipUtils;
import kd.epm.eb.model.serviceHelper.DataSetServiceHelper;

import org.apache.commons.collections4.CollectionUtils;

public class AddDimemsionPlugin extends MainSubAbstractBasePlugin implements ClickListener {

    /**
     * Used both as the custom show-parameter key that carries the model id and as the form field
     * that stores the model.
     */
    private static String MODEL = "model";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Routes the two toolbar buttons to beforeClick and click.
        this.addClickListeners("bar_confirm", "bar_cancel");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Long modelId = getModelId();
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // Only a new record is given the model and status "C"; an edited record keeps its stored
        // values.
        if (OperationStatus.ADDNEW.equals(status)) {
            this.getModel().setValue(MODEL, modelId);
            this.getModel().setValue("status", "C");
        }
    }

    @Override
    public void afterLoadData(EventObject e) {
        // shortnumber feeds derived numbers such as the base view number and the "None" member
        // number looked up in updateXNoneName, so it stays locked after load.
        getView().setEnable(false, "number","shortnumber");//不可编辑的
        Long dimensionid = IDUtils.toLong(((BaseShowParameter)this.getView().getFormShowParameter()).getPkId());
        // A new form has no pk id, so the ERP check runs only when an existing dimension is
        // opened.
        if (IDUtils.isNotNull(dimensionid)) {
            // Erp管控启用的情况下，维度不可编辑
            boolean iserpcontrol = ErpMappingRelationService.getInstance().checkSingleErpControl(dimensionid);
            if(iserpcontrol) {
                // Disabling bar_confirm as well as the text fields stops the save path entirely
                // for an ERP-controlled dimension.
                this.getView().setEnable(false,"name","description","bar_confirm");
                this.getView().showTipNotification(FormPluginTipUtils.erpControlDimensionEdit());
            }
        }
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("bar_confirm".equals(key)) {
            OperationStatus status = this.getView().getFormShowParameter().getStatus();
            // Only a new dimension gets generated mapping and sequence values; an edit keeps the
            // values it already has.
            if (OperationStatus.ADDNEW.equals(status)) {
                Long modelId = getModelId();
                // 分布式锁,用于批量新增维度时，避免新增维度时产生重复的fieldmapped的值
                DLock dLock = DLock.createReentrant("bgmd/dimension/create/"+modelId);
                dLock.fastMode();//设置锁的模式
                try {
                    // Waits up to 20000 ms; on timeout the thrown exception stops the confirm
                    // before any value is set.
                    if (!dLock.tryLock(1000*20)) {
                        throw new KDBizException(ResManager.loadKDString("该体系有其他操作者正在新增维度，请稍后保存。","AddDimemsionPlugin_3","epm-eb-formplugin",new Object[0]));
                    }
                    // Every dimension added here stores its members in the user-defined member
                    // tree.
                    this.getModel().setValue("membermodel", "epm_userdefinedmembertree");
                    this.getModel().setValue("membertable", "t_eb_structofdefined");

                    String fieldmapped = DimensionServiceHelper.getMappedSeq(modelId);
                    this.getModel().setValue("fieldmapped", fieldmapped);
                    // fieldmapped and dseq are read while the lock is held, so two concurrent adds
                    // in one model cannot take the same next value.
                    this.getModel().setValue("dseq", DimensionServiceHelper.getDimSeq(modelId));
                } finally {
                    dLock.unlock();//释放锁
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String key = evt.getOperateKey();
        if ("save".equals(key) && evt.getOperationResult().isSuccess()) {
            // Read back by click, which only syncs names and OLAP once this success flag is
            // present.
            this.getPageCache().put("status", "success");
            this.getView().returnDataToParent("addNew");
            // The first successful pk is the id of the saved dimension.
            Long id = (Long) evt.getOperationResult().getSuccessPkIds().get(0);
            boolean issys = (boolean) this.getModel().getValue("issysdimension");
            // 若不是系统维度,则需要生成基准视图
            if(!issys) {
                // addBaseDimView returns at once for EB-modelled models, so only other models get
                // a base view here.
                addBaseDimView(id);
                Long modelId = getModelId();
                IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
                // 新建模模式下，需要在业务模型和数据集中添加该维度
                if (NewEbAppUtil.isNewEbModel(modelId)) {
                    // getDataset also writes the dimension into the default business model and
                    // dataset in its own transaction; when it returns null this method returns
                    // before close, so the form stays open.
                    DynamicObject dataSet = getDataset(modelId, id);
                    if (dataSet == null) {
                        return;
                    }
                    // May be null if the cache lacks the dimension; postAddDimEvent then does
                    // nothing.
                    Dimension dimension = modelCacheHelper.getDimension(id);
                    postAddDimEvent(id, modelId, dataSet, dimension);
                    // 需要同步立方时，将维度添加到立方上
                    DynamicObject model = dataSet.getDynamicObject("model");
                    if (ShrekOlapServiceHelper.needDMLOlap(model)) {
                        // Builds an in-memory dataset holding the views of its business model plus
                        // the new dimension, so the cube is extended by just this one dimension
                        // id.
                        Dataset dataset = new Dataset(dataSet.getLong("id"), dataSet.getString("number"));
                        dataset.addViewIds(BusinessModelServiceHelper.getViewIds(Long.valueOf(dataSet.getLong("businessmodel.id"))));
                        dataset.addDimension(dimension);

                        ShrekOlapServiceHelper.addCubeDimension(Model.of(model), dataset, Collections.singletonList(id), modelCacheHelper, ShrekConfigServiceHelper.getBgMDConfig());
                    }
                } else if (modelCacheHelper.getModelobj().isModelByEB()) {
                    // EB建模方式下, 需要批量向互斥组合控制规则添加该维度
                    this.addGroupControlRuleOboDimByEb(id, modelCacheHelper);
                    // EB建模方式下,若添加的维度是有自定义多级结构的维度,存在默认定义成员"不区分***"，
                    // 则需要将控制记录中该维度字段为0的记录全部更新成该成员
                    try {
                        // Failures are only logged, so a control-record update error never keeps
                        // the form from closing.
                        updateDefinedID(id, modelCacheHelper, modelId);
                    } catch (Throwable e) {
                        log.info("updateDefinedID-error:", e);
                    }
                }
            }
            this.getView().close();
        }

    }

    /**
     * Posts an asynchronous event naming one dataset and a single-entry map from the dimension id
     * to its number; a null dataset or dimension posts nothing.
     */
    private void postAddDimEvent(Long id, Long modelId, DynamicObject dataSet, Dimension dimension) {
        if (dataSet == null || dimension == null) {
            return;
        }
        Map<Long, String> dims = new HashMap<>(1);
        dims.put(id, dimension.getNumber());
        DataSetAddDimEvent addDimEvent = new DataSetAddDimEvent();
        addDimEvent.setDataSetId(dataSet.getLong("id"));
        addDimEvent.setModelId(modelId);
        addDimEvent.setDims(dims);
        EventBusUtil.asyncPost(addDimEvent);
    }

    /**
     * 若添加的维度是有自定义多级结构的维度,存在默认定义成员"不区分***"，
     * 则需要将控制记录中该维度字段为0的记录全部更新成该成员
     * @param dimensionid 维度id
     * @param modelCacheHelper 模型缓存助手
     * @param modelId 体系id
     */
    private void updateDefinedID(Long dimensionid, IModelCacheHelper modelCacheHelper, Long modelId) {
        // The cache is asked twice for the dimension; the first call only guards against null.
        if (modelCacheHelper == null || dimensionid == null || modelCacheHelper.getDimension(dimensionid) == null) {
            return;
        }
        Dimension dimension = modelCacheHelper.getDimension(dimensionid);
        // Only dimensions with a user-defined multi-level structure have a "None" member to fill
        // in.
        if (!BgDimensionServiceHelper.hasUserDefinedDimension(dimension)) {
            return;
        }
        Member noneMember = dimension.getMember(null, dimension.getNoneNumber());
        // A missing id or id 0 is treated as having no member, since 0 is the very value being
        // replaced.
        if (noneMember == null || noneMember.getId() == null || noneMember.getId() == 0) {
            return;
        }
        // 获取更新的字段
        String userDefined = BgControlUtils.getUserDefinedIdField(dimension);
        if (StringUtils.isEmpty(userDefined)) {
            return;
        }
        // 更新控制记录中该维度字段为0的记录
        String updateSql = "update t_eb_bgcontrolrecord set " + userDefined + " = ? where fmodelid = ? and " + userDefined + " = 0";
        DB.execute(BgBaseConstant.epm, updateSql, new Object[]{noneMember.getId(), modelId});

        // Clears cached control records so later reads see the rewritten column.
        CacheServiceHelper.clearEntityCache("eb_bgcontrolrecord");
    }

    /**
     * EB方式中若存在互斥组合控制规则,则为其添加该维度,位置为非预设维度的个数
     * @param dimensionId 维度id
     * @param modelCacheHelper 模型缓存中心
     */
    private void addGroupControlRuleOboDimByEb(Long dimensionId, IModelCacheHelper modelCacheHelper) {
        // 查询出所有互斥控制
        QFilter qFilter = new QFilter("model", "=", getModelId());
        // group > 0 limits the load to mutually exclusive group rules; loadFromCache returns them
        // keyed by id.
        qFilter.and("group", ">", 0L);
        Collection<DynamicObject> groupControlRuleCollection =
                BusinessDataServiceHelper.loadFromCache("eb_bgcontrolrulemain", qFilter.toArray()).values();
        if (CollectionUtils.isEmpty(groupControlRuleCollection)) {
            return;
        }

        // 计算插入位置
        List<Dimension> dimensionList = modelCacheHelper.getDimensionList();
        // index is the count of non-preset dimensions in the cache; e.g. 7 dimensions of which 4
        // are preset give index 3.
        int index = 0;
        for (Dimension dimension : dimensionList) {
            // 插入位置是维度的末尾：除去预设维度
            if (!dimension.isPreset()) {
                index += 1;
            }
        }

        // 批量添加互斥组合控制规则的 下钻维度 并保存
        List<DynamicObject> groupControlRuleList = groupControlRuleCollection.stream().collect(Collectors.toList());
        for (DynamicObject groupControlRule : groupControlRuleList) {
            DynamicObjectCollection groupDims = groupControlRule.getDynamicObjectCollection("groupdims");
            // Each rule gets one new row of its own entry type, marked as a drill dimension at
            // position index with no member range.
            DynamicObject rowGroupDim = new DynamicObject(groupDims.getDynamicObjectType());
            rowGroupDim.set("groupdim", dimensionId);
            rowGroupDim.set("isobodim", true);
            rowGroupDim.set("obodimindex", index);
            rowGroupDim.set("ismemberrange", false);
            // 添加
            groupDims.add(rowGroupDim);
        }
        // All changed rules are saved in one call.
        SaveServiceHelper.save(groupControlRuleList.toArray(new DynamicObject[0]));
    }

    /**
     * Creates the dimension's base view (source "1") when there is none, else reloads it. It then
     * creates the view group if missing, repoints the dimension's view members to the view and
     * saves the view with a name built from the dimension name.
     */
    private void addBaseDimView(Long dimId) {
        // The model field holds the model object, so its id is read from it.
        DynamicObject model = (DynamicObject) getModel().getValue("model");
        long modelId = model.getLong("id");
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        Model modelObj = modelCacheHelper.getModelobj();
        boolean modelByEB = modelObj.isModelByEB();
        if(modelByEB) {
            return;
        }
        String shortnumber = (String) getModel().getValue("shortnumber");
        String dimName = String.valueOf(getModel().getValue("name"));
        Long viewGroupId = null;
        //判断是否生成过默认视图
        String id = getExistViewId(modelId,dimId);
        DynamicObject dynamicObject = null;
        // 若不存在，则新增，否则为编辑名称
        if(StringUtils.isEmpty(id)) {
            dynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_dimensionview");
            long newid = GlobalIdUtil.genGlobalLongId();
            dynamicObject.set("id", newid);
            // Example: shortnumber "PR" gives view number "PR001" and long number "!PR001", a root
            // leaf at level 1 with parent 0.
            String number = shortnumber + "001";
            dynamicObject.set("number", number);
            dynamicObject.set("model", model.getString("id"));
            dynamicObject.set("dimension", dimId);
            dynamicObject.set("level", 1);
            dynamicObject.set("dseq", 1);
            dynamicObject.set("longnumber", "!" + number);
            dynamicObject.set("isleaf", true);
            dynamicObject.set("source", "1");
            dynamicObject.set("parent", 0L);
            dynamicObject.set("usage", "0");
            dynamicObject.set("baseview", 0L);
            dynamicObject.set("creater", UserUtils.getUserId());
            dynamicObject.set("createdate", TimeServiceHelper.now());
            dynamicObject.set("description", "");
        }else{
            // 则更新维度名称
            dynamicObject = BusinessDataServiceHelper.loadSingle(id,"eb_dimensionview");
        }
        // 生成默认维度视图组
        String existViewGroupId = getExistViewGroupId(modelId, dimId);
        if(StringUtils.isEmpty(existViewGroupId) && !modelByEB) {
            viewGroupId = GlobalIdUtil.genGlobalLongId();
            final List<DynamicObject> save = new ArrayList<>(16);
            DynamicObject viewGroupDyn = BusinessDataServiceHelper.newDynamicObject("eb_dimensionview_group");
            viewGroupDyn.set("id", viewGroupId);
            viewGroupDyn.set("number", shortnumber + "001");
            viewGroupDyn.set("name", ResManager.loadResFormat("%1维度预置视图组","AddDimemsionPlugin_4","epm-eb-formplugin",new Object[]{dimName}));
            viewGroupDyn.set("type", "1");
            // The view id is already set in memory (new id or loaded), so the group can point at
            // the view before the view itself is saved below.
            viewGroupDyn.set("defaultview", dynamicObject.getLong("id"));
            viewGroupDyn.set("description", "");
            viewGroupDyn.set("model", model.getString("id"));

            viewGroupDyn.set("creater", UserUtils.getUserId());
            viewGroupDyn.set("createdate", TimeServiceHelper.now());
            viewGroupDyn.set("modifier", UserUtils.getUserId());
            viewGroupDyn.set("modifydate", TimeServiceHelper.now());
            viewGroupDyn.set("dimension",dimId);
            viewGroupDyn.set("source", "1");
            viewGroupDyn.set("parent", 0L);
            save.add(viewGroupDyn);
            SaveServiceHelper.save(save.toArray(new DynamicObject[0]));
            // 为视图设置视图组
            dynamicObject.set("viewgroup",viewGroupId);
            // 维度视图组和视图关联后,将成员视图表的视图进行关联
            QFBuilder qfBuilder = new QFBuilder("model","=",modelId);
            qfBuilder.add("dimension","=",dimId);
            // Loads only the "view" field of every view member of this dimension in the model, all
            // of which are then pointed at the base view.
            DynamicObject[] viewMembers = BusinessDataServiceHelper.load("eb_viewmember", "view", qfBuilder.toArray());
            if(viewMembers.length > 0) {
                for (DynamicObject viewMember : viewMembers) {
                    viewMember.set("view",dynamicObject.getLong("id"));
                }
                SaveServiceHelper.save(viewMembers);
            }
        }
        // 修改名字
        dynamicObject.set("name",ResManager.loadResFormat("%1维度基准视图", "AddDimemsionPlugin_0", "epm-eb-formplugin",new Object[]{dimName}));
        dynamicObject.set("modifier", UserUtils.getUserId());
        dynamicObject.set("modifydate", TimeServiceHelper.now());
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});

    }

    @SuppressWarnings("all")
    private String getExistViewId(long modelId, Long dimId) {
        QFilter qFilter = new QFilter("model","=",modelId);
        QFilter qFilter1 = new QFilter("dimension","=",dimId);
        QFilter qFilter2 = new QFilter("source","=","1");
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_dimensionview", "id",
                new QFilter[] {qFilter,qFilter1,qFilter2});
        if(dynamicObject==null){
            return "";
        }
        return dynamicObject.getString("id");
    }

    @SuppressWarnings("all")
    private String getExistViewGroupId(long modelId, Long dimId) {
        QFilter qFilter = new QFilter("model","=",modelId);
        QFilter qFilter1 = new QFilter("dimension","=",dimId);
        QFilter qFilter2 = new QFilter("source","=","1");
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_dimensionview_group", "id",
                new QFilter[] {qFilter,qFilter1,qFilter2});
        if(dynamicObject==null){
            return "";
        }
        return dynamicObject.getString("id");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if ("bar_confirm".equals(((Control) evt.getSource()).getKey())) {
            OperationStatus status = this.getView().getFormShowParameter().getStatus();
            // Only edits are handled here; new dimensions are followed up in afterDoOperation.
            if (OperationStatus.EDIT.equals(status)) {
                String newname = String.valueOf(this.getModel().getValue("name"));
                String shortnumber = String.valueOf(this.getModel().getValue("shortnumber"));
                long modelId = getModelId();
                String membermodel = String.valueOf(this.getModel().getValue("membermodel"));
                if ("success".equals(this.getPageCache().get("status"))) {
                    // Only dimensions stored in the user-defined member tree have a "None" member
                    // to rename.
                    if ("epm_userdefinedmembertree".equals(membermodel)) {
                        updateXNoneName(modelId, membermodel, shortnumber, newname);
                    }
                    this.syncOlapData(modelId, Convert.toStr(this.getModel().getValue("number")));
                }
            }
        }
    }

    /**
     * Resyncs a dimension into OLAP; it is skipped when the number is empty or the model needs no
     * OLAP sync. A new EB model uses its default dataset, and an EB-modelled model uses one
     * dataset built from the model's own id and number. Other models use the datasets
     * DatasetServiceHelper returns for the model and dimension number.
     */
    private void syncOlapData(Long modelId, String dimNumber) {
        DynamicObject model = BusinessDataServiceHelper.loadSingle(modelId, "epm_model");
        List<Dataset> datasets = null;
        if (StringUtils.isNotEmpty(dimNumber) &&  ShrekOlapServiceHelper.needDMLOlap(model)) {
            // 新建模模式,需查询出主数据层的数据集进行维度的更新
            Model modelOfShrek = Model.of(model);
            if (NewEbAppUtil.isNewEbModel(modelId)) {
                DynamicObject datasetObj = DataSetServiceHelper.loadDefault(modelId);
                datasets = Collections.singletonList(Dataset.of(datasetObj));
            } else if (modelOfShrek.isModelByEB()){
                datasets = Collections.singletonList(new Dataset(modelOfShrek.getId(), modelOfShrek.getNumber()));
            } else {
                datasets = DatasetServiceHelper.getAllDatasets(modelId, dimNumber);
            }
            // Each branch above assigns a list, so only an empty result skips the update.
            if (!datasets.isEmpty()) {
                ShrekConfig config = ShrekConfigServiceHelper.getDefaultConfig(model);
                // Starts from the model's default config with the delete-OLAP-member flag switched
                // on.
                config.setDelOlapMember(true);
                ShrekOlapServiceHelper.updateDimension(modelOfShrek, datasets, dimNumber, null, config);
            }
        }
    }

    // 同步维度名称到不区分成员
    private void updateXNoneName(long modelId, String entityNum, String dimShortNum, String newName) {
        // The "None" member is found by number shortnumber + "None", e.g. "PR" gives "PRNone". Its
        // name becomes the localized "不区分" prefix plus the new dimension name, and every view
        // member in the model that refers to it gets the same name.
        final QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and("number", "=", dimShortNum + "None");
        final DynamicObject dot = BusinessDataServiceHelper.loadSingle(entityNum, "*", new QFilter[] { qFilter });
        newName = ResManager.loadResFormat("不区分%1", "AddDimemsionPlugin_1", "epm-eb-formplugin",new Object[]{newName});
        dot.set("name", newName);
        SaveServiceHelper.save(new DynamicObject[] { dot });

        QFilter qFilter1 = new QFilter("model", "=", modelId);
        qFilter1.and("memberid","=", dot.getPkValue());
        DynamicObject[] viewmembers = BusinessDataServiceHelper.load("eb_viewmember", "name", new QFilter[] { qFilter1 });
        for (DynamicObject viewmember : viewmembers) {
            viewmember.set("name", newName);
        }
        SaveServiceHelper.save(viewmembers);
    }

    @SuppressWarnings("resource")
    public DynamicObject getDataset(Long modelId, Long dimensionId){
        return addCustomDimWithBizModelAndDataset(modelId, dimensionId);
    }

    private DynamicObject addCustomDimWithBizModelAndDataset(Long modelId, Long dimensionId){
        // requiresNew runs these writes in a separate transaction; any exception marks it for
        // rollback and is rethrown as a KDBizException carrying only the message.
        try (TXHandle tx = TX.requiresNew("addCustomDim")) {
            try {
                // 更新业务模型
                DynamicObject bizModel = NewEbAppUtil.getDefaultObj("eb_businessmodel", modelId, "viewentry,viewentry.viewgroup,viewentry.dimension", null);
                if (bizModel == null) {
                    return null;
                }
                // Stays 0 when the dimension has no view group, and the entry row is written with
                // group 0.
                long viewGroupId = 0L;
                // 获取该维度的视图组
                QFBuilder qfBuilder = new QFBuilder("model", "=", modelId);
                qfBuilder.add("dimension", "=", dimensionId);
                DynamicObject dimensionViewGroup = BusinessDataServiceHelper.loadSingle("eb_dimensionview_group", "id", qfBuilder.toArray());
                if (dimensionViewGroup != null) {
                    viewGroupId = dimensionViewGroup.getLong("id");
                }

                long bizModelId = bizModel.getLong("id");
                // Used only as the entry id of a newly inserted dataset dimension row.
                long entryId = GlobalIdUtil.genGlobalLongId();
                // 查询固化数据是否存在
                boolean isExist = false;
                // Checks the stored rows directly for this business model, dimension and group, so
                // a repeated save adds no duplicate view entry.
                String querySql = "select fid from t_eb_viewentry where fid = ? and fdimensionid = ? and fviewgroupid = ?";
                // 使用try----finally机制
                try (DataSet ds = DB.queryDataSet(this.getClass().toString(), BgBaseConstant.epm, querySql, new Object[]{bizModelId, dimensionId, viewGroupId})) {
                    if (ds != null && ds.hasNext()) {
                        isExist = true;
                    }
                }
                if (!isExist) {
                    DynamicObjectCollection viewEntry = bizModel.getDynamicObjectCollection("viewentry");
                    DynamicObject row = new DynamicObject(viewEntry.getDynamicObjectType());
                    row.set("dimension", dimensionId);
                    row.set("viewgroup", viewGroupId);
                    viewEntry.add(row);

                    DynamicObject[] fromDynobj = new DynamicObject[]{bizModel};
                    SaveServiceHelper.save(fromDynobj);
                }
                // 更新数据集
                DynamicObject datasetObj = NewEbAppUtil.getDefaultObj("eb_dataset", modelId, "model,businessmodel", null);
                if (datasetObj == null) {
                    return null;
                }
                long datasetId = datasetObj.getLong("id");
                // 查询固化数据是否存在
                boolean isDatasetDimExist = false;
                // The same duplicate check for the dataset's dimension rows.
                String datasetDimQuerySql = "select fid from t_eb_datasetdim where fid = ? and fdatasetdim = ?";
                // 使用try----finally机制
                try (DataSet ds = DB.queryDataSet(this.getClass().toString(), BgBaseConstant.epm, datasetDimQuerySql, new Object[]{datasetId, dimensionId})) {
                    if (ds != null && ds.hasNext()) {
                        isDatasetDimExist = true;
                    }
                }
                if (!isDatasetDimExist) {
                    final String datasetFields = "fid,fentryid,fseq,fdatasetdim";
                    String datasetInsertSql = "insert into t_eb_datasetdim(" + datasetFields + ") values(?,?,?,?)";
                    // The new row is inserted with sequence 0.
                    DB.execute(BgBaseConstant.epm, datasetInsertSql, new Object[]{datasetId, entryId, 0L, dimensionId});
                }
                // 校验业务模型
                CubeUtils.get().checkBusModel(modelId, bizModelId);

                return datasetObj;
            }catch (Exception ex){
                tx.markRollback();
                throw new KDBizException(ex.getMessage());
            }
        }
    }

    @Override
    public Long getModelId() {
        // Reads the model id from the "model" custom show parameter, not from the form field.
        return IDUtils.toLong(this.getView().getFormShowParameter().getCustomParams().get(MODEL));
    }

}
