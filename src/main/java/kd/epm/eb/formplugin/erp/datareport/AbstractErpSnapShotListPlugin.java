/*
 * Shows the rows of one batch's report snapshot table in a list, with configurable dimension
 * columns for the reporting (child) and receiving (main) sides. preOpenForm cancels the form
 * unless the batch id, its table and its configuration all exist. initialize registers this plugin
 * so the list calls createListColumns and createListDataProvider. Those two methods read the
 * shared batchId, dimensionMap and modelId, which load lazily through initConfig and are kept in
 * the page cache. MyListDataProvider rewrites the ORM query for the list entity so it reads the
 * batch table, localizes each description and formats each value by its metric's data type.
 * isReceive picks the main or child model, metric column and filters.
 */
package kd.epm.eb.formplugin.erp.datareport;

import com.fasterxml.jackson.databind.JavaType;
import com.google.common.collect.Sets;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.list.ListColumnGroup;
import kd.bos.list.events.CreateListColumnsListener;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.SqlTreeNode;
import kd.epm.eb.business.erp.datareport.ErpDataReportServiceHelper;
import kd.epm.eb.business.erp.datareport.ErpDataReportSqlHelper;
import kd.epm.eb.business.erp.dto.datareport.ErpDataReportConfig;
import kd.epm.eb.business.erp.dto.datareport.ErpDescription;
import kd.epm.eb.business.erp.dto.datareport.ErpLocaleString;
import kd.epm.eb.business.erp.dto.datareport.ErpMemberMap;
import kd.epm.eb.business.utils.BusinessTipUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.MetricUtils;
import kd.epm.eb.common.utils.StringUtils;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractErpSnapShotListPlugin extends AbstractListPlugin implements CreateListDataProviderListener, CreateListColumnsListener {
    protected static final Log logger = LogFactory.getLog(AbstractErpSnapShotListPlugin.class);

    /**
     * The ORM-generated SQL is lowercased, and each occurrence of this name is then replaced with
     * the batch table name from ErpDataReportSqlHelper.getTableName.
     */
    public static final String RPTSNAPSHOT = "t_eb_mc_rptsnapshot";

    /**
     * Set in preOpenForm from the "batchId" custom parameter; getBatchId reads the parameter again
     * whenever this is null.
     */
    private Long batchId;
    /**
     * Keyed by dimension number; its iteration order decides the order of generated columns and
     * selected fields.
     */
    private Map<String, ErpMemberMap> dimensionMap;
    private Long modelId;

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // The batch id must be read first, because the table-existence check derives the table
        // name from it, and the configuration is looked up only once the table is known to exist.
        batchId = IDUtils.toLong(e.getFormShowParameter().getCustomParam("batchId"));
        boolean isCancel = false;
        if (IDUtils.isNull(batchId)) {
            isCancel = true;
        } else if (!DB.exitsTable(BgBaseConstant.epm, ErpDataReportSqlHelper.getTableName(batchId))) {
            isCancel = true;
        } else {
            DynamicObject config = getConfigDynamicObject();
            if (config == null) {
                isCancel = true;
            }
        }
        // Each of the three failure cases cancels the form with the same not-a-snapshot-table
        // message.
        if (isCancel) {
            e.setCancel(true);
            e.setCancelMessage(BusinessTipUtils.notSnapTable());
        }
    }

    @Override
    public void initialize() {
        super.initialize();
        // Registering on the "billlistap" list makes the framework call back createListColumns and
        // createListDataProvider on this plugin.
        BillList billList = (BillList) getControl("billlistap");
        billList.addCreateListDataProviderListener(this);
        billList.addCreateListColumnsListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    /**
     * true makes the plugin use the main model and "mainmetric" column and filter by status; false
     * uses the child model and "childmetric" and keeps only rows with srcid 0.
     */
    public abstract boolean isReceive();

    public Long getBatchId() {
        if (this.batchId == null) {
            this.batchId = IDUtils.toLong(getView().getFormShowParameter().getCustomParam("batchId"));
        }
        return this.batchId;
    }

    /**
     * Never returns null: when no configuration is found, an empty map is cached so later calls do
     * not retry initConfig.
     */
    public Map<String, ErpMemberMap> getDimensionMap() {
        if (this.dimensionMap == null) {
            initConfig();
        }
        if (this.dimensionMap == null) {
            this.dimensionMap = new HashMap<>(16);
        }
        return this.dimensionMap;
    }

    /**
     * Tries the "currModelId" page-cache entry before initConfig. If "dimensionmapstr" is cached
     * but "currModelId" is not, initConfig takes its parse-only branch, modelId stays unset, and
     * the exception is thrown.
     */
    public Long getModelId() {
        if (this.modelId == null) {
            String modelIdString = this.getPageCache().get("currModelId");
            if (StringUtils.isEmpty(modelIdString)) {
                initConfig();
            } else {
                this.modelId = IDUtils.toLong(modelIdString);
            }
        }
        if (IDUtils.isNull(this.modelId)) {
            throw new KDBizException(BusinessTipUtils.notSnapTable());
        }
        return this.modelId;
    }

    protected void initConfig() {
        // A cached map string means the configuration was already parsed during this page's life,
        // so the configuration object is not loaded again.
        String dimensionmapstr = this.getPageCache().get("dimensionmapstr");
        if (StringUtils.isEmpty(dimensionmapstr)) {
            DynamicObject config = getConfigDynamicObject();
            if (config != null) {
                // 加载模型和金额字段
                ErpDataReportConfig _config = ErpDataReportServiceHelper.parseConfig(config.getString("config"));

                //初始化维度映射关系
                this.dimensionMap = _config.getDimensions();
                // The receiving side reads metrics from the main model and the reporting side from
                // the child model.
                this.modelId = isReceive() ? _config.getMainModelId() : _config.getChildModelId();

                //维度映射关系存入页面缓存
                this.getPageCache().put("dimensionmapstr", JSONUtils.toString(this.dimensionMap));
                // Both keys are written together, so getModelId and initConfig normally find them
                // as a pair.
                this.getPageCache().put("currModelId", String.valueOf(this.modelId));
            }
        } else {
            // Parsing into a LinkedHashMap keeps the dimension order of the cached JSON, so
            // columns keep the same order across requests.
            JavaType javaType = (JavaType) JSONUtils.getMapper().getTypeFactory().constructMapType(LinkedHashMap.class, String.class, ErpMemberMap.class);
            this.dimensionMap = (Map<String, ErpMemberMap>) JSONUtils.parse(dimensionmapstr, javaType);
        }
    }

    /**
     * Returning null means the batch has no configuration: preOpenForm then cancels the form, and
     * initConfig leaves dimensionMap and modelId unset.
     */
    public abstract DynamicObject getConfigDynamicObject();

    @Override
    public void createListColumns(BeforeCreateListColumnsArgs evt) {
        if (evt.getListColumns() != null) {
            // 依据当前批次的配置信息的维度进行显示
            //动态增加业务列表信息
            ListColumnGroup childGroup = null;
            ListColumnGroup mainGroup = null;
            // Either group stays null when the list has no group with that key; new columns are
            // then still added to the flat column list, just not to the group's items.
            for (ListColumnGroup group : evt.getListGroupColumns()) {
                if (group.getListFieldKey().equals("reportgroup")) {
                    childGroup = group;
                } else if (group.getListFieldKey().equals("receivegroup")) {
                    mainGroup = group;
                }
            }
            Map<String, ErpMemberMap> dimensionMap = getDimensionMap();

            // 处理公司的显示
            boolean hasIc = dimensionMap.containsKey(SysDimensionEnum.InternalCompany.getNumber());
            // 设置是否显示内部公司 CloseView = 0， AutoView = 11
            List<IListColumn> cs = evt.getListColumns();
            Iterator<IListColumn> it = cs.iterator();
            while (it.hasNext()) {
                IListColumn c = it.next();
                // Lowercased so keys are matched without regard to case.
                final String fieldKey = c.getListFieldKey().toLowerCase();
                if ("maininternalcompany".equals(fieldKey) || "childinternalcompany".equals(fieldKey)) {
                    c.setVisible(hasIc ? 11 : 0);
                }
            }
            for (ErpMemberMap memberMap : dimensionMap.values()) {
                // Dimensions with scope 0 or below get no columns, but getData still selects their
                // main and child fields.
                if (memberMap.getScope() <= 0) {
                    continue;
                }
                String field = ErpDataReportSqlHelper.getField(memberMap);
                LocaleString childName = memberMap.getName() == null ? null : LocaleString.fromMap(memberMap.getName().getValues());
                // When no main-side name is configured, the main column reuses the child caption.
                LocaleString mainName = memberMap.getMainname() == null ? childName : LocaleString.fromMap(memberMap.getMainname().getValues());
                ListColumn c = new ListColumn();
                c.setCaption(childName);
                c.setListFieldKey("child" + field);
                c.setColumnFilter(true);
                c.setColumnOrder(false);
                c.setParentViewKey("reportgroup");
                c.setParent(childGroup);
                if (childGroup != null && childGroup.getItems() != null) {
                    childGroup.getItems().add(c);
                }
                // Each column goes both into its group's items, for the header tree, and into the
                // flat list, which the list uses for its fields.
                cs.add(c);
                c = new ListColumn();
                c.setCaption(mainName);
                c.setListFieldKey("main" + field);
                c.setColumnFilter(true);
                c.setColumnOrder(false);
                c.setParentViewKey("receivegroup");
                c.setParent(mainGroup);
                if (mainGroup != null && mainGroup.getItems() != null) {
                    mainGroup.getItems().add(c);
                }
                cs.add(c);
            }
            evt.setListColumns(cs);
        }
    }

    @Override
    public void createListDataProvider(BeforeCreateListDataProviderArgs beforeCreateListDataProviderArgs) {
        beforeCreateListDataProviderArgs.setListDataProvider(new MyListDataProvider());
    }

    class MyListDataProvider extends ListDataProvider {
        /**
         * Returns an empty collection when the batch table does not exist, so the list shows no
         * rows instead of failing the query.
         */
        public DynamicObjectCollection getData(int start, int limit) {
            Map<String, DecimalFormat> decimalFormatMap = new HashMap<>(16);
            DynamicObjectCollection collection = new DynamicObjectCollection(this.getEntityType(), null);
            String tableName = ErpDataReportSqlHelper.getTableName(getBatchId());
            // 检查数据表是否存在
            if (!checkHasTable(tableName)) {
                return collection;
            }

            // 使用自定义SQL进行数据的查询
            StringBuilder select = new StringBuilder();
            // value, status and description are always selected; each dimension adds a main and a
            // child field, both named from ErpDataReportSqlHelper.getField.
            select.append("value,status,description");
            Map<String, ErpMemberMap> dimensionMap = getDimensionMap();
            for (ErpMemberMap memberMap : dimensionMap.values()) {
                String field = ErpDataReportSqlHelper.getField(memberMap);
                select.append(",main").append(field);
                select.append(",child").append(field);
            }
            SqlBuilder sqlBuilder = new SqlBuilder();
            SqlTreeNode querySql = ORM.create().getQuerySql(this.getEntityType().getName(), select.toString(), this.getFilters(), null, -1, -1);
            // Paging is added by text replacement: for start 20 and limit 10, "select" becomes
            // "select top 10,20". Lowercasing first lets the table-name and keyword replacements
            // match whatever case the ORM produced.
            String sql = querySql.getValue().getSql().toLowerCase().replace(RPTSNAPSHOT, tableName).replace("select", "select top " + limit + "," + start);
            sqlBuilder.append(sql, querySql.getValue().getParams());

            //拿到当前模型的属性
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
            // Metric members keyed by number; used to find each row's decimal places and data
            // type.
            Map<String, Member> metricMap = modelCacheHelper.getDimension(SysDimensionEnum.Metric.getNumber()).getAllMemberMap();

            // Used only to parse the stored text, accepting up to 16 fraction digits before the
            // value is formatted again.
            DecimalFormat numberFormat = new DecimalFormat("#.################");
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            SimpleDateFormat dateFormatShow = new SimpleDateFormat("yyyy-MM-dd");
            try (DataSet ds = DB.queryDataSet("querySnapShot", BgBaseConstant.epm, sqlBuilder)) {
                if (ds != null) {
                    String[] fields = ds.getRowMeta().getFieldNames();
                    while (ds.hasNext()) {
                        Row row = ds.next();
                        DynamicObject entity = collection.addNew();
                        for (String field : fields) {
                            // Property names are lowercased so later lookups such as
                            // "description", "mainmetric" and "value" match whatever case the
                            // database returns.
                            entity.set(field.toLowerCase(), row.get(field));
                        }
                        // 描述需要进行国际化
                        String descripting = entity.getString("description");
                        if (StringUtils.isNotEmpty(descripting)) {
                            // The description is stored as JSON with a resource id and optional
                            // parameters; parameters that are Map or ErpLocaleString values are
                            // turned into text in the current language before formatting.
                            ErpDescription description = (ErpDescription) JSONUtils.parse(descripting, ErpDescription.class);
                            if (description.getParams() != null) {
                                for (int i = 0; i < description.getParams().length; i++) {
                                    // 语言对象参数转成当前语言的文本
                                    if (description.getParams()[i] instanceof Map) {
                                        description.getParams()[i] = LocaleString.fromMap((Map<String, Object>) description.getParams()[i]).getLocaleValue();
                                    } else if (description.getParams()[i] instanceof ErpLocaleString) {
                                        description.getParams()[i] = ((LocaleString) description.getParams()[i]).getLocaleValue();
                                    }
                                }
                                // Loads the localized text by resource id from the
                                // "epm-eb-business" project and fills in the converted parameters;
                                // without parameters the plain text is loaded.
                                entity.set("description", ResManager.loadKDString(description.getDescription(), description.getResourceID(), "epm-eb-business", description.getParams()));
                            } else {
                                entity.set("description", ResManager.loadKDString(description.getDescription(), description.getResourceID(), "epm-eb-business"));
                            }
                        }

                        // 获取主表或者从表的属性 需要根据主表子表的维度定位属性
                        String metricNumber = isReceive() ? entity.getString("mainmetric") : entity.getString("childmetric");
                        Member metric = metricMap.get(metricNumber);
                        // A metric number not found in the model falls back to 2 decimals and
                        // TEXT, so its value is shown unformatted.
                        int decimalNumber = metric == null ? 2 : metric.getDecimalnum();
                        MetricDataTypeEnum type = metric == null ? MetricDataTypeEnum.TEXT : MetricDataTypeEnum.getByIndex(metric.getDatatype());
                        Object value = entity.getString("value");
                        if (StringUtils.isNotEmpty((String) value)) {
                            try {
                                switch (type) {
                                    case CURRENCY:
                                    case NONMONETARY:
                                    case DIFF:
                                    case RATE:
                                        // 金额或者数量 货币、非货币、差异、比率 进行转数字 并进行格式化
                                        Number decimal = numberFormat.parse((String) value);
                                        // Formats are cached per decimal count and rate flag, e.g.
                                        // "4|false" or "2|true", so rows with the same metric
                                        // settings share one DecimalFormat.
                                        String key = decimalNumber + "|" + (MetricDataTypeEnum.RATE == type);
                                        DecimalFormat decimalFormat = decimalFormatMap.get(key);
                                        if (decimalFormat == null) {
                                            decimalFormat = new DecimalFormat(getNumberFormat(decimalNumber, MetricDataTypeEnum.RATE == type));
                                            decimalFormatMap.put(key, decimalFormat);
                                        }
                                        value = decimalFormat.format(decimal);
                                        break;

                                    case DATE:
                                        // A value that IDUtils.toLong turns into a positive number
                                        // is used as epoch milliseconds; other text is parsed as
                                        // "yyyy-MM-dd HH:mm:ss". In both cases only the date part
                                        // is shown.
                                        Date date = IDUtils.toLong(value) > 0 ? new Date(IDUtils.toLong(value)) : dateFormat.parse((String) value);
                                        value = dateFormatShow.format(date);
                                        break;

                                    default:
                                        break;
                                }
                            } catch (Exception e) {
                                logger.info("Can not parse value to number:" + value);
                            }
                        }
                        entity.set("value", value);
                    }
                }
            }
            return collection;
        }

        @NotNull
        public QFilter[] getFilters() {
            // Starts from the list's own filters, so user filters apply and the extra conditions
            // below are added to them.
            List<QFilter> qFilters = this.getQFilters();
            // 过滤掉下级
            if (!isReceive()) {
                // On the reporting side only rows with srcid 0 are shown.
                qFilters.add(new QFilter("srcid", "=", 0L));
            }

            // 根据处理结果进行过滤
            boolean isFailCount = "failcount".equals(AbstractErpSnapShotListPlugin.this.getView().getFormShowParameter().getCustomParam("sourceFieldKey"));
            if (isReceive()) {
                if (isFailCount) {
                    qFilters.add(new QFilter("status", "=", '2'));
                } else {
                    qFilters.add(new QFilter("status", "in", Sets.newHashSet('1' , '2')));
                }
            }
            return qFilters.toArray(new QFilter[qFilters.size()]);
        }

        /**
         * Runs count(id) with the same filters and table replacement as getData but with no
         * paging, so the total matches the unpaged row set.
         */
        public int getRealCount() {
            String tableName = ErpDataReportSqlHelper.getTableName(getBatchId());
            // 检查数据表是否存在
            if (!checkHasTable(tableName)) {
                // Unlike getData, a missing table here also shows a tip to the user, then the list
                // reports a count of 0.
                AbstractErpSnapShotListPlugin.this.getView().showTipNotification(BusinessTipUtils.notSnapTable());
                return 0;
            }

            SqlBuilder sqlBuilder = new SqlBuilder();
            SqlTreeNode querySql = ORM.create().getQuerySql(this.getEntityType().getName(), "count(id)", this.getFilters(), null, -1, -1);
            String sql = querySql.getValue().getSql().toLowerCase().replace(RPTSNAPSHOT, tableName);
            sqlBuilder.append(sql, querySql.getValue().getParams());
            try (DataSet ds = DB.queryDataSet("querySnapShotCount", BgBaseConstant.epm, sqlBuilder)) {
                if (ds != null && ds.hasNext()) {
                    // The count is read from the first column of the single result row; if no row
                    // comes back, 0 is returned.
                    return ds.next().getInteger(0);
                }
            }
            return 0;
        }
    }

    public String getNumberFormat(int precision, boolean isRate) {
        if (isRate) {
            // Rates always use 2 decimals, whatever the metric's own precision.
            precision = 2;
        }
        if (isRate) {
            // A '%' suffix in a DecimalFormat pattern makes it multiply by 100 when formatting, so
            // a stored 0.25 is shown as 25 with the pattern's decimals, followed by %.
            return MetricUtils.decimal2FormatStr(Integer.valueOf(precision)) + "%";
        } else {
            return MetricUtils.decimal2FormatStr(precision);
        }
    }

    /**
     * 表格是否存在.
     *
     * @return boolean
     */
    public boolean checkHasTable(String tableName) {
        // Checked again on each getData and getRealCount call, so a table dropped after the form
        // opened gives an empty page rather than a query error.
        if (!DB.exitsTable(BgBaseConstant.epm, tableName)) {
            return false;
        }
        return true;
    }
}
