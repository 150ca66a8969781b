/*
 * Builds the budget available-balance calculation view when the form's data is created. It decodes
 * a serialized parameter map into a CalcBalanceObj, builds two flex panels at runtime and pushes
 * them into the view by control key. The first panel stacks a remark chosen by control type, a
 * column header and a per-period grid with a total row, drawn for either one account or every
 * composite group. The second panel shows the balance caption and one or more text formulas that
 * rebuild the balance from budget, coefficient and actual-side amounts. Every drawing method reads
 * the single calcBalanceObj field, so it must be set before any panel is built. Period names come
 * from a mapping that is filled on first use and kept per instance.
 */
package kd.epm.eb.formplugin.control.bgavailablebalance;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.Border;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.metadata.form.control.VectorAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.BgControlSettingTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.common.utils.period.BgPeriodHelper;
import kd.epm.eb.formplugin.control.bgavailablebalance.obj.CalcBalanceObj;
import kd.epm.eb.formplugin.control.bgavailablebalance.obj.FlexPanelBuilder;
import kd.epm.eb.formplugin.control.bgavailablebalance.obj.PanelUtils;

/**
 * 预算可用余额计算过程
 *
 */
public class BalanceCalDetailPlugin extends AbstractBasePlugIn {
    /**
     * Border style shared by the header, grid cells and caption box; setBottomLine writes the same
     * border text literally.
     */
    private static final String BORDER = "1px solid #B0C4D6";
    /**
     * Key prefix for each total-row entity panel; getGridPanel appends a fresh UUID so each
     * block's key is distinct, and setBottomLine finds the last total row by this prefix.
     */
    private static final String ENTITY_SUM_FLEX_PANEL = "entitysumflexfanel";
    /**
     * Row height in pixels; because it is a double, concatenation gives text such as 30.0px, and a
     * multiple such as HEIGH * 3 gives 90.0px.
     */
    private static final double HEIGH = 30.0;
    private static final String ALIGN = "center";
    private static final String SPACE = " ";
    private static final String STAR = "*";
    /**
     * 月份映射场景相同,只需初始化一次
     */
    private Map<String, String> periodMapping = new HashMap<String, String>(64);
    private static final Log log = LogFactory.getLog(BalanceCalDetailPlugin.class);
    /**
     * Static, so every instance shares it; DecimalFormat is not thread-safe, which is why
     * getAmountStr formats inside a synchronized block on this object.
     */
    private static final DecimalFormat decimalFormat = new DecimalFormat("###,###.00");
    /**
     * Set once from the form parameter in initCalcBalanceObj and read by every drawing method; it
     * is null until afterCreateNewData runs.
     */
    private CalcBalanceObj calcBalanceObj;

    /**
     * The object must be decoded before buildPanel because every panel builder reads it.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        initCalcBalanceObj();
        buildPanel();

    }

    private void initCalcBalanceObj() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // The caller passes the calculation data under budgetBalance as a Base64 string of a
        // serialized map; the cast back to Map<String, Object> is unchecked, so a payload of
        // another type fails here with ClassCastException.
        Map<String, Object> paramMap = (Map<String, Object>) SerializationUtils.deSerializeFromBase64(
                (String) formShowParameter.getCustomParam("budgetBalance"));
        calcBalanceObj = new CalcBalanceObj(paramMap);
    }

    /**
     * Both panels replace controls already on the form through updateControlMetadata, keyed
     * gridflex and disciptionflex. Grid items are added as remark, header, then grid, which is
     * their top-to-bottom order in the column layout.
     */
    private void buildPanel() {
        //计算过程
        FlexPanelAp gridflex = FlexPanelBuilder.buildMainAp("gridflex", "column", "default", "stretch")
                .addItems(drawContent())
                .addItems(drawTitle())
                .addItems(drawGrid())
                .setName(PanelUtils.getCaptionCalData()).get();
        this.getView().updateControlMetadata(gridflex.getKey(), gridflex.createControl());
        //计算过程描述：
        FlexPanelAp disciptionflex = FlexPanelBuilder.buildMainAp("disciptionflex", "column", "default", "stretch")
                .addItems(drawCaption(ResManager.loadResFormat("可用预算余额：%1。", "PanelUtils_26", "epm-eb-formplugin",
                        getAmountStr((BigDecimal) calcBalanceObj.getCalObj().get("balance")))))
                .addItems(drawCalcDetail()).setName(PanelUtils.getCaptionCalProcess()).get();
        this.getView().updateControlMetadata(disciptionflex.getKey(), disciptionflex.createControl());
    }

    /**
     * Wraps one 16px label in a bordered box 40px high with 10px padding on the left and right.
     */
    private FlexPanelAp drawCaption(String text) {
        FlexPanelAp content = FlexPanelBuilder.build("flex-start", false, "100%", "40px")
                .addBorder(BORDER)
                .addPadding("", "10px", "", "10px").get();
        LabelAp labelAp = buildLabelAp("label", text, "16", "#000000");
        content.getItems().add(labelAp);
        return content;
    }

    /**
     * The first two titles get fixed 15% cells. Every title from index 2 on goes into the 70%
     * right part, using the same width rule as getGridPanel so header and data columns line up.
     */
    private FlexPanelAp drawTitle() {
        List<String> title = calcBalanceObj.getTitle();
        FlexPanelAp leftFlex = FlexPanelBuilder.build().addCell(title.get(0), "15%", HEIGH + "px").get();
        FlexPanelAp accountFlex = FlexPanelBuilder.build().addCell(title.get(1), "15%", HEIGH + "px").get();
        FlexPanelBuilder rightFlexBuilder = FlexPanelBuilder.build(ALIGN, false, "70%", HEIGH + "px")
                .setOverflow("hide");

        // The dimension share defaults to 1, also for empty text; only text containing !
        // separators counts its parts, so a!b gives 2.
        int countUserDefineds = 1;
        if (StringUtils.isNotEmpty(calcBalanceObj.getUserDefinedDimStr())
                && calcBalanceObj.getUserDefinedDimStr().contains("!")) {
            countUserDefineds = calcBalanceObj.getUserDefinedDimStr().split("!").length;
        }
        // Each optional column present in the title raises the divisor, so every column becomes
        // narrower.
        int optionalColumns = 0;
        if (title.contains(PanelUtils.getTitleBo())) {
            optionalColumns += 1;
        }
        if (title.contains(PanelUtils.getTitleAc())) {
            optionalColumns += 1;
        }
        // The divisor counts five fixed columns, the dimension share and the optional columns, and
        // the int cast floors the percentage. Example: a!b gives 2 and both optional titles give 2
        // more, so devide is 9 and width is 11. The index-2 column then gets 100 - 11 * 7 = 23%,
        // which is its 22% share plus the 1% rounding remainder, and each other column gets 11%.
        int devide = 5 + countUserDefineds + optionalColumns;
        double allWidth = 100;
        int width = (int) (allWidth / devide);//控制可选项变化列宽不会过窄，即使这样如果字段列太多依然过窄
        for (int i = 0; i < title.size(); i++) {
            if (i > 1) {
                if (i == 2) {//维度列占用其余列分配后剩下的宽度
                    rightFlexBuilder
                            .addItems(FlexPanelBuilder.build().addCell(title.get(i), (100 - width * (devide - countUserDefineds)) + "%", HEIGH + "px").get());
                } else {
                    rightFlexBuilder
                            .addItems(FlexPanelBuilder.build().addCell(title.get(i), width + "%", HEIGH + "px").get());
                }
            }
        }
        // Head row with a light background: the two 15% title cells and then the 70% right part,
        // bordered like the grid below it.
        FlexPanelAp head = FlexPanelBuilder.build(ALIGN, false, "", "100%")
                .addBorder(BORDER)
                .setBackColor("#F2F2F2")
                .addItems(leftFlex)
                .addItems(accountFlex)
                .addItems(rightFlexBuilder.get()).get();
        return head;
    }

    /**
     * Draws the single-account grid from the main maps of calcBalanceObj and passes isLast as
     * true, so its total row gets no bottom border from getGridPanel.
     */
    private void drawAccountgrid(FlexPanelBuilder builder) {
        List<String> periods = getGridPanel(builder,
                calcBalanceObj.getEntity(),
                calcBalanceObj.getAccount(),
                calcBalanceObj.getUserDefinedDimStr(),
                calcBalanceObj.getPeriod(),
                calcBalanceObj.getBudgetMap(),
                calcBalanceObj.getOccupationMap(),
                calcBalanceObj.getExecuteMap(),
                calcBalanceObj.getBudgetOccupation(),
                calcBalanceObj.getActualChanges(),
                true);
        // With no period rows only the total row remains, so the container shrinks to one row
        // height of 30.0px.
        if (periods.size() == 0) {
            builder.setHeight(HEIGH + "px");
        }
        // The period count decides whether the closing border goes on the container or on the
        // total row.
        setBottomLine(periods, builder);
    }


    private FlexPanelAp drawGrid() {
        // Default height is one row per period, plus one for the total row, plus 1px; for example
        // 12 periods give 30.0 * 13 + 1, which is 391.0px.
        String height = HEIGH * (calcBalanceObj.getPeriod().size() + 1) + 1 + "px";
        Boolean isAutoHeight = (BgControlSettingTypeEnum.MONTH_ADDUP.getNumber().equals(calcBalanceObj.getControlType()))
                || (BgControlSettingTypeEnum.QUARTER_ADDUP.getNumber().equals(calcBalanceObj.getControlType()))
                || BgControlSettingTypeEnum.YEAR.getNumber().equals(calcBalanceObj.getControlType())
                || (BgControlSettingTypeEnum.YEAR_MODEL_ADDIP.getNumber().equals(calcBalanceObj.getControlType()))
                || (BgControlSettingTypeEnum.MONTH_MODEL_ADDUP.getNumber().equals(calcBalanceObj.getControlType()))
                || calcBalanceObj.hasGrpData();
        // MONTH_ADDUP, QUARTER_ADDUP, YEAR, YEAR_MODEL_ADDIP, MONTH_MODEL_ADDUP and any composite
        // data use a fixed 251px instead, and overflow auto lets the content scroll.
        if (isAutoHeight) {
            height = "251px";
        }
        FlexPanelBuilder builder = FlexPanelBuilder.build("flex-start", true, null, height).setOverflow("auto");
        // Composite data gets one block per group, each with its own entity, account and dimension
        // cells; otherwise a single block is drawn from the main maps.
        if (calcBalanceObj.hasGrpData()) {
            //组合控制
            drawGroupGrid(builder);
        } else {
            // 非组合控制
            drawAccountgrid(builder);
        }
        return builder.get();
    }


    /**
     * Draws one grid block per composite group key. Each block gets only the periods in which that
     * group has any value, and all shown periods are collected to set the closing border at the
     * end.
     */
    private void drawGroupGrid(FlexPanelBuilder builder) {
        Map<String, Map<String, BigDecimal>> extBgMap = calcBalanceObj.getExtBgMap();
        Map<String, Map<String, BigDecimal>> extOccupationMap = calcBalanceObj.getExtOccupationMap();
        Map<String, Map<String, BigDecimal>> extExecuteMap = calcBalanceObj.getExtExecuteMap();
        Map<String, Map<String, BigDecimal>> extBudgetOccupationMap = calcBalanceObj.getExtBudgetOccupation();
        Map<String, Map<String, BigDecimal>> extActualChangesMap = calcBalanceObj.getExtActualChanges();
        if (calcBalanceObj.hasGrpData()) {
            // Union of group keys across all five maps, so a group with only occupation or only
            // actual changes still gets a block. HashSet order is unspecified, so block order can
            // differ between runs.
            Set<String> groupAcounts = new HashSet<>(extBgMap.keySet());
            groupAcounts.addAll(extOccupationMap.keySet());
            groupAcounts.addAll(extExecuteMap.keySet());
            groupAcounts.addAll(extBudgetOccupationMap.keySet());
            groupAcounts.addAll(extActualChangesMap.keySet());
            // Only the size of this list is used later, by setBottomLine.
            List<String> showPeriods = new LinkedList<>();
            // index counts processed groups, so the block for the final group can be told apart
            // and can drop its total-row bottom border.
            int index = 0;
            for (String pcdKey : groupAcounts) {
                index++;
                List<String> periodList = new ArrayList<>(16);
                // A period is added at most once, because the else-if chain stops at the first map
                // that has a value for this group. The order of calcBalanceObj.getPeriod() is
                // kept.
                for (String p : calcBalanceObj.getPeriod()) {
                    if (extBgMap.containsKey(pcdKey) && extBgMap.get(pcdKey).containsKey(p)) {
                        periodList.add(p);
                    } else if (extOccupationMap.containsKey(pcdKey) && extOccupationMap.get(pcdKey).containsKey(p)) {
                        periodList.add(p);
                    } else if (extExecuteMap.containsKey(pcdKey) && extExecuteMap.get(pcdKey).containsKey(p)) {
                        periodList.add(p);
                    } else if (extBudgetOccupationMap.containsKey(pcdKey) && extBudgetOccupationMap.get(pcdKey).containsKey(p)) {
                        periodList.add(p);
                    } else if (extActualChangesMap.containsKey(pcdKey) && extActualChangesMap.get(pcdKey).containsKey(p)) {
                        periodList.add(p);
                    }
                }
                // Absent maps are replaced by empty ones, so getGridPanel's containsKey checks
                // fail quietly and its get calls return null, which getAmountStr prints as 0.00.
                Map<String, BigDecimal> bMap = extBgMap.containsKey(pcdKey) ? extBgMap.get(pcdKey) : new HashMap<>(16);
                Map<String, BigDecimal> oMap = extOccupationMap.containsKey(pcdKey) ? extOccupationMap.get(pcdKey) : new HashMap<>(16);
                Map<String, BigDecimal> eMap = extExecuteMap.containsKey(pcdKey) ? extExecuteMap.get(pcdKey) : new HashMap<>(16);
                Map<String, BigDecimal> boMap = extBudgetOccupationMap.containsKey(pcdKey) ? extBudgetOccupationMap.get(pcdKey) : new HashMap<>(16);
                Map<String, BigDecimal> acMap = extActualChangesMap.containsKey(pcdKey) ? extActualChangesMap.get(pcdKey) : new HashMap<>(16);
                // The account is resolved from the composite key through the model cache.
                String accountNumber = calcBalanceObj.getMemberByDimNumber(pcdKey, "Account");
                String acountName = calcBalanceObj.getModelCacheHelper().getMember("Account", null, accountNumber).getName();
                String entityNumber = calcBalanceObj.getMemberByDimNumber(pcdKey, "Entity");
                // The entity is optional and stays blank when the key has no entity number or the
                // cache has no such member.
                String entityDisplay = "";
                if (entityNumber != null) {
                    Member entityMember = calcBalanceObj.getModelCacheHelper().getMember("Entity", null, entityNumber);
                    if (entityMember != null) {
                        entityDisplay = calcBalanceObj.showEntity(entityMember.getName(), entityNumber);
                    }
                }
                log.info("account:" + acountName);
                log.info("entity:" + entityDisplay);
                log.info("grpPeriodList:" + JSONUtils.toString(periodList));
                log.info("bMap" + JSONUtils.toString(bMap));
                log.info("oMap" + JSONUtils.toString(oMap));
                log.info("eMap" + JSONUtils.toString(eMap));
                log.info("boMap" + JSONUtils.toString(boMap));
                log.info("acMap" + JSONUtils.toString(acMap));
                // userDefinedDim derives this group's dimension text from its key; getGridPanel
                // also counts its ! parts to size the columns.
                String userdefs = calcBalanceObj.userDefinedDim(pcdKey);
                List<String> showPeriod = getGridPanel(builder,
                        entityDisplay,
                        calcBalanceObj.showAccount(acountName, accountNumber),
                        userdefs,
                        periodList,
                        bMap,
                        oMap,
                        eMap,
                        boMap,
                        acMap,
                        index == groupAcounts.size() ? true : false);
                // Periods are gathered from all groups, so setBottomLine decides by the total
                // number of shown rows.
                showPeriods.addAll(showPeriod);
            }
            setBottomLine(showPeriods, builder);
        }
    }

    /**
     * 描述场景构造表达式
     */
    private FlexPanelAp drawContent() {
        // Light info box holding an icon and the remark that explains how the balance is computed
        // for the current control type.
        FlexPanelAp content = FlexPanelBuilder.build("flex-start", false, "100%", "60px")
                .setBackColor("#F2F9FF")
                .setRadius("4px")
                .addBorder("1px solid #E0EFFF")
                .addMargin(null, null, "10px", null)
                .addPadding(null, "15px", "", "15px").get();
        String remark = "";
        // Periods that hold actual amounts. For cumulative types the More variant of the remark is
        // chosen when any of them lies after the current period, otherwise the Less variant; a
        // null list also gives Less.
        List<String> hasActualPeriods = calcBalanceObj.getHasActualPeriods();
        if (BgControlSettingTypeEnum.MONTH_ADDUP.getNumber().equals(calcBalanceObj.getControlType())
                || BgControlSettingTypeEnum.HALFYEAR_ADDUP.getNumber().equals(calcBalanceObj.getControlType())) {
            if (hasActualPeriods != null && hasActualPeriods.stream().anyMatch(k ->
                    BgPeriodHelper.compareTo(k, calcBalanceObj.getCurrPeriod()) > 0)) {
                remark = PanelUtils.getRemarkAddmonthMore();
            } else {
                remark = PanelUtils.getRemarkAddmonthLess();
            }
        } else if (BgControlSettingTypeEnum.MONTH_HALFYEAR_ADDUP.getNumber().equals(calcBalanceObj.getControlType())) {
            if (hasActualPeriods != null && hasActualPeriods.stream().anyMatch(k ->
                    BgPeriodHelper.compareTo(k, calcBalanceObj.getCurrPeriod()) > 0)) {
                remark = PanelUtils.getRemarkAddMonthByHalfYearMore();
            } else {
                remark = PanelUtils.getRemarkAddMonthByHalfYearLess();
            }
        } else if (BgControlSettingTypeEnum.MONTH_QUARTER_ADDUP.getNumber().equals(calcBalanceObj.getControlType())) {
            if (hasActualPeriods != null && hasActualPeriods.stream().anyMatch(k ->
                    BgPeriodHelper.compareTo(k, calcBalanceObj.getCurrPeriod()) > 0)) {
                remark = PanelUtils.getRemarkAddMonthByQuarterMore();
            } else {
                remark = PanelUtils.getRemarkAddMonthByQuarterLess();
            }
        } else if (BgControlSettingTypeEnum.QUARTER_ADDUP.getNumber().equals(calcBalanceObj.getControlType())) {
            // Quarter cumulation compares quarters rather than months. It compares the third month
            // (index 2) of each actual period's quarter with that of the current period's quarter,
            // so an actual in a later month of the current quarter does not switch to More.
            if (hasActualPeriods != null && hasActualPeriods.stream()
                    .anyMatch(k ->
                            BgPeriodHelper.compareTo(
                                    (String) calcBalanceObj.getPeriodListByCurPeriod(k, "quarter").get(2),
                                    (String) calcBalanceObj.getPeriodListByCurPeriod(calcBalanceObj.getCurrPeriod(), "quarter").get(2)) > 0)) {
                remark = PanelUtils.getRemarkAddQuarterMore();
            } else {
                remark = PanelUtils.getRemarkAddQuarterLess();
            }
        } else if (BgControlSettingTypeEnum.MONTH.getNumber().equals(calcBalanceObj.getControlType())) {
            // Single-period and whole-period types each have one fixed remark with no check on
            // actual periods.
            remark = PanelUtils.getRemarkMonth();
        } else if (BgControlSettingTypeEnum.YEAR.getNumber().equals(calcBalanceObj.getControlType())) {
            remark = PanelUtils.getRemarkYear();
        } else if (BgControlSettingTypeEnum.QUARTER.getNumber().equals(calcBalanceObj.getControlType())) {
            remark = PanelUtils.getRemarkQuarter();
        } else if (BgControlSettingTypeEnum.HALFYEAR.getNumber().equals(calcBalanceObj.getControlType())) {
            remark = PanelUtils.getRemarkHalfyear();
        } else if (BgControlSettingTypeEnum.WHOLE_PERIOD.getNumber().equals(calcBalanceObj.getControlType())) {
            remark = PanelUtils.getRemarkWholePeriod();
        } else if (BgControlSettingTypeEnum.MONTH_MODEL_ADDUP.getNumber().equals(calcBalanceObj.getControlType())) {
            if (hasActualPeriods != null && hasActualPeriods.stream()
                    .anyMatch(k ->
                            BgPeriodHelper.compareTo(k, calcBalanceObj.getCurrPeriod()) > 0)) {
                remark = PanelUtils.getRemarkAddmonthByAllPeriodMore();
            } else {
                remark = PanelUtils.getRemarkAddmonthByAllPeriodLess();
            }
        } else if (BgControlSettingTypeEnum.YEAR_MODEL_ADDIP.getNumber().equals(calcBalanceObj.getControlType())) {
            // Year model cumulation compares against the twelfth month (index 11) of the current
            // period's year, so only actuals in a later year switch to the More variant. The year
            // list must hold at least twelve entries.
            List<String> yearMonths = calcBalanceObj.getPeriodListByCurPeriod(calcBalanceObj.getCurrPeriod(), "year");
            if (hasActualPeriods != null && hasActualPeriods.stream()
                    .anyMatch(k ->
                            BgPeriodHelper.compareTo(k, yearMonths.get(11)) > 0)) {
                remark = PanelUtils.getRemarkAddYearByAllPeriodMore();
            } else {
                remark = PanelUtils.getRemarkAddYearByAllPeriodLess();
            }
        }

        // Any other control type leaves the remark empty, but the icon and label are still added.
        VectorAp vectorAp = new VectorAp();
        vectorAp.setKey("vectorAp");
        vectorAp.setfontClass("kdfont kdfont-jingshi2");
        vectorAp.setForeColor("#1E90FF");
        // The 5px right margin keeps the icon apart from the label text that follows it.
        Margin mg = new Margin();
        mg.setRight("5px");
        Style st = new Style();
        st.setMargin(mg);
        vectorAp.setStyle(st);
        LabelAp labelAp = buildLabelAp("label", remark, "14", "#696969");
        content.getItems().add(vectorAp);
        content.getItems().add(labelAp);
        return content;
    }

    /**
     * Chooses, by control type, the target periods that each get a formula and the period list
     * each formula covers, then lets drawCalDetail append one pair of text rows per target.
     */
    private FlexPanelAp drawCalcDetail() {

        // The start time is logged here and the elapsed time at the end, to time the drawing of
        // all formulas.
        Long startTime = System.currentTimeMillis();
        log.info("start" + startTime);
        FlexPanelBuilder panelAp = FlexPanelBuilder
                .buildMainAp("mainDetail", "column", "default", "stretch")
                .addBorder(null, "1px solid #B0C4D6", "1px solid #B0C4D6", "1px solid #B0C4D6")
                .addPadding(null, null, null, "10px");
        String controlType = calcBalanceObj.getControlType();
        // Non-cumulative types draw a single formula over all periods, labelled with the current
        // period.
        if (BgControlSettingTypeEnum.MONTH.getNumber().equals(controlType)
                || BgControlSettingTypeEnum.QUARTER.getNumber().equals(controlType)
                || BgControlSettingTypeEnum.HALFYEAR.getNumber().equals(controlType)
                || BgControlSettingTypeEnum.YEAR.getNumber().equals(controlType)
                || BgControlSettingTypeEnum.WHOLE_PERIOD.getNumber().equals(controlType)) {
            drawCalDetail(panelAp, calcBalanceObj.getPeriod(), calcBalanceObj.getCurrPeriod());
        } else if (BgControlSettingTypeEnum.isMonthAddUp(calcBalanceObj.getControlType())) {
            // Month cumulation draws one formula for the current period and one for each later
            // period that holds actuals. Each call gets the full period list, and drawCalDetail
            // drops the periods after its target.
            for (String period : calcBalanceObj.getPeriod()) {
                if (period.equals(calcBalanceObj.getCurrPeriod())
                        || (BgPeriodHelper.compareTo(period, calcBalanceObj.getCurrPeriod()) > 0
                        && calcBalanceObj.hasActual(period))) {
                    drawCalDetail(panelAp, calcBalanceObj.getPeriod(), period);
                }
            }
        } else if (BgControlSettingTypeEnum.QUARTER_ADDUP.getNumber().equals(calcBalanceObj.getControlType())) {
            // pl grows with each period in order, so each formula covers the periods up to its
            // quarter end. The same list object is passed to every call and keeps growing
            // afterwards; drawCalDetail reads it only during the call.
            List<String> pl = new ArrayList<>(3);
            String maxMonth = (String) calcBalanceObj.getPeriodListByCurPeriod(calcBalanceObj.getCurrPeriod(), "quarter").get(2);
            for (String period : calcBalanceObj.getPeriod()) {
                pl.add(period);
                List<String> months = calcBalanceObj.getPeriodListByCurPeriod(period, "quarter");
                String q = months.get(2);
                // A formula is drawn only at a quarter's third month, for the current quarter or
                // for a later quarter with actuals in any of its months. Example: if the current
                // period is in the first quarter, maxMonth is that quarter's third month, and a
                // later quarter is drawn only when hasActual finds an actual in one of its three
                // months.
                if (period.equals(q) && (maxMonth.equals(q)
                        || (BgPeriodHelper.compareTo(maxMonth, q) < 0
                        && calcBalanceObj.hasActual(months)))) {
                    drawCalDetail(panelAp, pl, q);
                }
            }
        } else if (BgControlSettingTypeEnum.YEAR_MODEL_ADDIP.getNumber().equals(calcBalanceObj.getControlType())) {
            List<String> pl = new ArrayList<>(3);
            // Same rule as quarter cumulation, with the year's twelfth month as the cut-off point.
            String maxMonth = (String) calcBalanceObj.getPeriodListByCurPeriod(calcBalanceObj.getCurrPeriod(), "year").get(11);
            for (String period : calcBalanceObj.getPeriod()) {
                List<String> months = calcBalanceObj.getPeriodListByCurPeriod(period, "year");
                pl.add(period);
                String q = months.get(11);
                if (period.equals(q) && (maxMonth.equals(q)
                        || (BgPeriodHelper.compareTo(maxMonth, q) < 0
                        && calcBalanceObj.hasActual(months)))) {
                    drawCalDetail(panelAp, pl, q);
                }
            }
        }
        log.info("end" + System.currentTimeMillis() + "cost:" + (System.currentTimeMillis() - startTime) + "ms");
        // Returns null when no formula was drawn, for example under month cumulation when the
        // current period is not in the period list and no later period has actuals.
        return panelAp.get().getItems().isEmpty() ? null : panelAp.get();
    }

    /**
     * Builds a two-line formula. The prefix names the accounts and the period. The suffix lists
     * each budget-side amount, multiplies their sum by the coefficient and subtracts each
     * actual-side amount. The main maps and every composite group's maps feed the same sums, so
     * one formula can cover several accounts.
     */
    private void drawCalDetail(FlexPanelBuilder builder, List<String> periodList, String period) {
        List<String> hisBudgets = new ArrayList<>();
        List<String> hisActuals = new ArrayList<>();
        // Recomputed here from exactly the listed terms, so the printed result matches the terms
        // shown.
        BigDecimal balance = BigDecimal.ZERO;
        // Starts with the main account name; group account names are appended once each, in
        // first-seen order.
        List<String> accountNames = Lists.newArrayList(calcBalanceObj.getAccount());
        for (String hisperiod : periodList) {
            // 累计类控制只统计到当前期间为止，其余控制方式统计全部期间
            if (!(BgControlSettingTypeEnum.isMonthAddUp(calcBalanceObj.getControlType()) || BgControlSettingTypeEnum.QUARTER_ADDUP.getNumber().equals(calcBalanceObj.getControlType())
                    || BgControlSettingTypeEnum.YEAR_MODEL_ADDIP.getNumber().equals(calcBalanceObj.getControlType()))
                    || BgPeriodHelper.compareTo(hisperiod, period) <= 0) {
                if (calcBalanceObj.getBudgetMap().containsKey(hisperiod)) {
                    BigDecimal budget = (BigDecimal) calcBalanceObj.getBudgetMap().get(hisperiod);
                    // Negative budgets are wrapped in the bracket text from PanelUtils so that
                    // each one reads as a single term inside the formula.
                    if (budget.compareTo(BigDecimal.ZERO) < 0) {
                        hisBudgets.add(PanelUtils.getTxtBracket(getAmountStr(budget)));
                    } else {
                        hisBudgets.add(getAmountStr(budget));
                    }
                    // Budget-side terms are scaled by the coefficient; for example a budget of
                    // 100.00 with coefficient 1.2 adds 120.00.
                    balance = balance.add((budget.multiply(calcBalanceObj.getCoefficient())));
                }
                for (Map.Entry<String, Map<String, BigDecimal>> mapEntry : calcBalanceObj.getExtBgMap().entrySet()) {
                    if (mapEntry.getValue().containsKey(hisperiod)) {
                        BigDecimal budget = mapEntry.getValue().get(hisperiod);
                        if (budget.compareTo(BigDecimal.ZERO) < 0) {
                            hisBudgets.add(PanelUtils.getTxtBracket(getAmountStr(budget)));
                        } else {
                            hisBudgets.add(getAmountStr(budget));
                        }
                        balance = balance.add((budget.multiply(calcBalanceObj.getCoefficient())));
                        // The group's account is looked up again for every matching period, and
                        // its display name is appended only if it is not yet in the list.
                        String accountNumber = calcBalanceObj.getMemberByDimNumber(mapEntry.getKey(), "Account");
                        String grpAccountName = calcBalanceObj.showAccount(calcBalanceObj.getModelCacheHelper().getMember("Account", null, accountNumber).getName(), accountNumber);
                        if (!accountNames.contains(grpAccountName)) {
                            accountNames.add(grpAccountName);
                        }
                    }
                }
                // Budget occupation counts on the budget side: it is listed with the budgets and
                // scaled by the coefficient, while the grid shows it negated.
                if (calcBalanceObj.getBudgetOccupation().containsKey(hisperiod)) {
                    BigDecimal budgetOccupation = (BigDecimal) calcBalanceObj.getBudgetOccupation().get(hisperiod);
                    String amt = getAmountStr(budgetOccupation);
                    // Sign is detected on the formatted text, which also catches values between -1
                    // and 0, since toPlainString prints them as, for example, -0.50.
                    if (amt.startsWith("-")) {
                        amt = PanelUtils.getTxtBracket(amt);
                    }
                    hisBudgets.add(amt);
                    balance = balance.add(budgetOccupation.multiply(calcBalanceObj.getCoefficient()));
                }
                for (Map.Entry<String, Map<String, BigDecimal>> mapEntry : calcBalanceObj.getExtBudgetOccupation().entrySet()) {
                    if (mapEntry.getValue().containsKey(hisperiod)) {
                        BigDecimal occupation = mapEntry.getValue().get(hisperiod);
                        String amt = getAmountStr(occupation);
                        if (amt.startsWith("-")) {
                            amt = PanelUtils.getTxtBracket(amt);
                        }
                        hisBudgets.add(amt);
                        balance = balance.add((occupation.multiply(calcBalanceObj.getCoefficient())));
                        String accountNumber = calcBalanceObj.getMemberByDimNumber(mapEntry.getKey(), "Account");
                        String grpAccountName = calcBalanceObj.showAccount(calcBalanceObj.getModelCacheHelper().getMember("Account", null, accountNumber).getName(), accountNumber);
                        if (!accountNames.contains(grpAccountName)) {
                            accountNames.add(grpAccountName);
                        }
                    }
                }

                // Occupation, execution and actual changes form the actual side: they are listed
                // in hisActuals and subtracted without the coefficient.
                if (calcBalanceObj.getOccupationMap().containsKey(hisperiod)) {
                    BigDecimal occupation = (BigDecimal) calcBalanceObj.getOccupationMap().get(hisperiod);
                    String amt = getAmountStr(occupation);
                    if (amt.startsWith("-")) {
                        amt = PanelUtils.getTxtBracket(amt);
                    }
                    hisActuals.add(amt);
                    // Unlike budget terms, occupation reduces the balance unscaled, so 500.00 of
                    // occupation subtracts exactly 500.00.
                    balance = balance.subtract(occupation);
                }

                for (Map.Entry<String, Map<String, BigDecimal>> mapEntry : calcBalanceObj.getExtOccupationMap().entrySet()) {
                    if (mapEntry.getValue().containsKey(hisperiod)) {
                        BigDecimal occupation = mapEntry.getValue().get(hisperiod);
                        String amt = getAmountStr(occupation);
                        if (amt.startsWith("-")) {
                            amt = PanelUtils.getTxtBracket(amt);
                        }
                        hisActuals.add(amt);
                        balance = balance.subtract(occupation);
                        String accountNumber = calcBalanceObj.getMemberByDimNumber(mapEntry.getKey(), "Account");
                        String grpAccountName = calcBalanceObj.showAccount(calcBalanceObj.getModelCacheHelper().getMember("Account", null, accountNumber).getName(), accountNumber);
                        if (!accountNames.contains(grpAccountName)) {
                            accountNames.add(grpAccountName);
                        }
                    }
                }
                if (calcBalanceObj.getExecuteMap().containsKey(hisperiod)) {
                    BigDecimal execute = (BigDecimal) calcBalanceObj.getExecuteMap().get(hisperiod);
                    String amt = getAmountStr(execute);
                    if (amt.startsWith("-")) {
                        amt = PanelUtils.getTxtBracket(amt);
                    }
                    hisActuals.add(amt);
                    // Execution is subtracted as stored, like occupation.
                    balance = balance.subtract(execute);
                }
                for (Map.Entry<String, Map<String, BigDecimal>> mapEntry : calcBalanceObj.getExtExecuteMap().entrySet()) {
                    if (mapEntry.getValue().containsKey(hisperiod)) {
                        BigDecimal occupation = mapEntry.getValue().get(hisperiod);
                        String amt = getAmountStr(occupation);
                        if (amt.startsWith("-")) {
                            amt = PanelUtils.getTxtBracket(amt);
                        }
                        hisActuals.add(amt);
                        balance = balance.subtract(occupation);
                        String accountNumber = calcBalanceObj.getMemberByDimNumber(mapEntry.getKey(), "Account");
                        String grpAccountName = calcBalanceObj.showAccount(calcBalanceObj.getModelCacheHelper().getMember("Account", null, accountNumber).getName(), accountNumber);
                        if (!accountNames.contains(grpAccountName)) {
                            accountNames.add(grpAccountName);
                        }
                    }
                }
                if (calcBalanceObj.getActualChanges().containsKey(hisperiod)) {
                    BigDecimal actualChanges = (BigDecimal) calcBalanceObj.getActualChanges().get(hisperiod);
                    String amt = getAmountStr(actualChanges);
                    if (amt.startsWith("-")) {
                        amt = PanelUtils.getTxtBracket(amt);
                    }
                    hisActuals.add(amt);
                    // Actual changes are subtracted as stored, like occupation and execution.
                    balance = balance.subtract(actualChanges);
                }
                for (Map.Entry<String, Map<String, BigDecimal>> mapEntry : calcBalanceObj.getExtActualChanges().entrySet()) {
                    if (mapEntry.getValue().containsKey(hisperiod)) {
                        BigDecimal occupation = mapEntry.getValue().get(hisperiod);
                        String amt = getAmountStr(occupation);
                        if (amt.startsWith("-")) {
                            amt = PanelUtils.getTxtBracket(amt);
                        }
                        hisActuals.add(amt);
                        balance = balance.subtract(occupation);
                        String accountNumber = calcBalanceObj.getMemberByDimNumber(mapEntry.getKey(), "Account");
                        String grpAccountName = calcBalanceObj.showAccount(calcBalanceObj.getModelCacheHelper().getMember("Account", null, accountNumber).getName(), accountNumber);
                        if (!accountNames.contains(grpAccountName)) {
                            accountNames.add(grpAccountName);
                        }
                    }
                }
            }
        }
        StringBuilder contentPrefix = new StringBuilder();
        StringBuilder contentSuffix = new StringBuilder();
        // accountNames is created with the main account, so get(0) always exists; several names
        // are joined with a plus sign.
        if (accountNames.size() <= 1) {
            contentPrefix.append(accountNames.get(0));
        } else {
            contentPrefix.append(StringUtils.join(accountNames, " + "));
        }
        // Cumulative types name the target period. Month cumulation uses this class's cached
        // mapping, while quarter cumulation and year model cumulation use
        // calcBalanceObj.getPeriodName.
        if (BgControlSettingTypeEnum.isMonthAddUp(calcBalanceObj.getControlType())) {
            contentPrefix.append(getPeriodName(period));
            contentPrefix.append(PanelUtils.getTxtBudget());
        } else if (BgControlSettingTypeEnum.QUARTER_ADDUP.getNumber().equals(calcBalanceObj.getControlType())) {
            contentPrefix.append(calcBalanceObj.getPeriodName(period));
            contentPrefix.append(PanelUtils.getTxtBudget());
        } else if (BgControlSettingTypeEnum.YEAR_MODEL_ADDIP.getNumber().equals(calcBalanceObj.getControlType())) {
            contentPrefix.append(calcBalanceObj.getPeriodName(period));
            contentPrefix.append(PanelUtils.getTxtBudget());
        } else {
            // Other types label the formula with the current-budget text instead of a period name.
            contentPrefix.append(SPACE);
            contentPrefix.append(PanelUtils.getTxtCurrentBudget());
        }
        // Full-width colon loaded as a localizable resource.
        contentPrefix.append(ResManager.loadKDString("：", "PanelUtils_25", "epm-eb-formplugin"));
        // Example: budgets 100 and 50, coefficient 1.2 and one actual of 30 print the bracketed
        // terms 100.00 + 50.00, then * 1.2, then minus the bracketed 30.00, then = 150.00, since
        // 100 * 1.2 + 50 * 1.2 - 30 = 150.
        if (hisBudgets.size() > 0) {
            contentSuffix.append(SPACE);
            // A single budget term is shown without brackets; two or more are grouped so that the
            // multiplication applies to their sum.
            if (hisBudgets.size() > 1) {
                contentSuffix.append(PanelUtils.getTxtBracket(StringUtils.join(hisBudgets, " + ")));
            } else {
                contentSuffix.append(StringUtils.join(hisBudgets, " + "));
            }
            contentSuffix.append(SPACE);
            contentSuffix.append(STAR);
            contentSuffix.append(SPACE);
            contentSuffix.append(calcBalanceObj.getCoefficient());
        } else {
            // Without budget terms the coefficient is left out and 0.00 stands for the budget
            // side.
            contentSuffix.append("0.00");
        }
        if (hisActuals.size() > 0) {
            contentSuffix.append(" - ");
            // Actual terms are always bracketed, even a single one, so the minus applies to their
            // sum.
            contentSuffix.append(PanelUtils.getTxtBracket(StringUtils.join(hisActuals, " + ")));
        }
        // The result is appended only when there was at least one term, so a formula with no terms
        // reads just 0.00.
        if (hisBudgets.size() > 0 || hisActuals.size() > 0) {
            contentSuffix.append(" = ");
            contentSuffix.append(getAmountStr(balance));
        }
        // Prefix and suffix go into separate full-width rows with auto wrap on, and both labels
        // use the key calcDetail.
        FlexPanelAp contentPanel1 = FlexPanelBuilder.build("flex-start", false, "100%", "")
                .addMargin("5px", null, "5px", null)
                .addItems(buildLabelAp("calcDetail", contentPrefix.toString(), "14", "#000000", null, "true")).get();
        FlexPanelAp contentPanel2 = FlexPanelBuilder.build("flex-start", false, "100%", "")
                .addMargin("5px", null, "5px", null)
                .addItems(buildLabelAp("calcDetail", contentSuffix.toString(), "14", "#696969", null, "true")).get();
        // Each call appends its two rows after those of earlier calls, so the formulas appear in
        // target-period order.
        builder.addItems(contentPanel1).addItems(contentPanel2);
    }


    /**
     * Adds one grid block to builder: an entity cell and an account cell as tall as all period
     * rows, a right part with one row per shown period, then a total row. Which periods are shown
     * depends on the control type, and the totals cover only those periods. The shown periods are
     * returned so callers can size and border the grid.
     */
    private List<String> getGridPanel(FlexPanelBuilder builder,
                                      String entity,
                                      String account,
                                      String userDef, List<String> periods, Map<String, BigDecimal> budgetMap,
                                      Map<String, BigDecimal> occupationMap,
                                      Map<String, BigDecimal> executeMap,
                                      Map<String, BigDecimal> budgetOccupationMap,
                                      Map<String, BigDecimal> actualChangesMap,
                                      boolean isLast) {

        //只显示属于模型期间范围内的月份
        Set<String> allPeriod = calcBalanceObj.getAllPeriod();

        List<String> showPeriod;
        // Year model cumulation shows whole years. Any in-range month up to the current year's
        // twelfth month, or any later month with actuals, brings in every month of its year;
        // months already added are skipped, so each year is added once.
        if (BgControlSettingTypeEnum.YEAR_MODEL_ADDIP.getNumber().equals(calcBalanceObj.getControlType())) {
            List<String> months = calcBalanceObj.getPeriodListByCurPeriod(calcBalanceObj.getCurrPeriod(), "year");
            String maxMonthInQuoter = months.get(11);
            showPeriod = new ArrayList<>();
            for (String month : periods) {
                if (allPeriod.contains(month) && !showPeriod.contains(month)) {
                    List<String> yearMonths = calcBalanceObj.getPeriodListByCurPeriod(month, "year");
                    if (BgPeriodHelper.compareTo(month, maxMonthInQuoter) <= 0) {
                        showPeriod.addAll(yearMonths);
                    } else if (calcBalanceObj.hasActual(month)) {
                        showPeriod.addAll(yearMonths);
                    }
                }
            }
            // Year lists can reach outside the model's period range, so out-of-range months are
            // removed afterwards.
            showPeriod.removeIf(k -> !allPeriod.contains(k));
        } else if (BgControlSettingTypeEnum.isMonthAddUp(calcBalanceObj.getControlType())) {
            // Month cumulation keeps a period if it has actuals, or if it is not after the current
            // period and lies in the model range; the actuals test does not check the range.
            showPeriod = periods.stream()
                    .filter(k -> calcBalanceObj.hasActual(k)
                            || (BgPeriodHelper.compareTo(k, calcBalanceObj.getCurrPeriod()) <= 0
                            && allPeriod.contains(k)))
                    .collect(Collectors.toList());
        } else if (BgControlSettingTypeEnum.QUARTER_ADDUP.getNumber().equals(calcBalanceObj.getControlType())) {
            // Quarter cumulation brings in whole quarters by the same rule as the year case, with
            // the current quarter's third month as cut-off and no final range filter.
            List<String> months = calcBalanceObj.getPeriodListByCurPeriod(calcBalanceObj.getCurrPeriod(), "quarter");
            String maxMonthInQuoter = months.get(2);
            showPeriod = new ArrayList<>();
            for (String month : periods) {
                if (allPeriod.contains(month) && !showPeriod.contains(month)) {
                    List<String> quarterMonths = calcBalanceObj.getPeriodListByCurPeriod(month, "quarter");
                    if (BgPeriodHelper.compareTo(month, maxMonthInQuoter) <= 0) {
                        showPeriod.addAll(quarterMonths);
                    } else if (calcBalanceObj.hasActual(month)) {
                        showPeriod.addAll(quarterMonths);
                    }
                }
            }
        } else {
            // Other types show every given period that lies in the model range, in the given
            // order.
            showPeriod = periods.stream().filter(k -> allPeriod.contains(k)).collect(Collectors.toList());
        }
        int size = showPeriod.size();
        int countUserDefineds = 1;
        if (StringUtils.isNotEmpty(userDef) && userDef.contains("!")) {
            countUserDefineds = userDef.split("!").length;
        }
        int optionalColumns = 0;
        if (calcBalanceObj.getTitle().contains(PanelUtils.getTitleBo())) {
            optionalColumns += 1;
        }
        if (calcBalanceObj.getTitle().contains(PanelUtils.getTitleAc())) {
            optionalColumns += 1;
        }
        // Same width rule as drawTitle, but counted from this block's own userDef text.
        int devide = 5 + countUserDefineds + optionalColumns;
        double allWidth = 100;
        int width = (int) (allWidth / devide);//控制可选项变化列宽不会过窄，即使这样如果字段列太多依然过窄
        // Rows exist only when some period is shown; the entity and account cells are as tall as
        // all rows together, so 4 periods give 120.0px.
        if (size > 0) {
            FlexPanelBuilder entityFlex = FlexPanelBuilder.build()
                    .addCell(entity, "15%", (HEIGH * size) + "px", null, "1px solid #B0C4D6", "1px solid #B0C4D6", "1px solid #B0C4D6");
            FlexPanelBuilder accountFlex = FlexPanelBuilder.build()
                    .addCell(account, "15%", (HEIGH * size) + "px", null, "1px solid #B0C4D6", "1px solid #B0C4D6", null);

            FlexPanelBuilder rightPanelBuilder = FlexPanelBuilder.build(ALIGN, true, "70%", (HEIGH * size) + "px")
                    .setOverflow("hide");
            for (String period : showPeriod) {
                FlexPanelBuilder rowPanel = FlexPanelBuilder.build(ALIGN, true, "100%", HEIGH + "px")
                        .setOverflow("hide");
                // A missing value prints as 0.00 through the null check in getAmountStr.
                String budget = getAmountStr(budgetMap.get(period));
                String bottomBorder = BORDER;
                String occupation = getAmountStr(occupationMap.get(period));
                String execute = getAmountStr(executeMap.get(period));
                // Cells run dimension text, period name, budget, coefficient, occupation, execute,
                // then budget occupation shown negated and actual changes. Each of the last two is
                // added only when a lambda finds its title in the title list.
                rowPanel.addItems(FlexPanelBuilder.build()
                                .addCell(userDef, (100 - width * (devide - countUserDefineds)) + "%", HEIGH + "px", null, BORDER, bottomBorder, null)
                                .get())
                        .addItems(FlexPanelBuilder.build()
                                .addCell(getPeriodName(period), width + "%", HEIGH + "px", null, BORDER, bottomBorder, null)
                                .get())
                        .addItems(FlexPanelBuilder.build()
                                .addCell(budget, width + "%", HEIGH + "px", null, BORDER, bottomBorder, null)
                                .setJustifyContent("flex-end")
                                .addPadding(null, "3px", null, null)
                                .get())
                        .addItems(FlexPanelBuilder.build()
                                .addCell(calcBalanceObj.getCoefficient().toString(), width + "%", HEIGH + "px", null, BORDER, bottomBorder, null)
                                .setJustifyContent("flex-end")
                                .addPadding(null, "3px", null, null)
                                .get())
                        .addItems(FlexPanelBuilder.build()
                                .addCell(occupation, width + "%", HEIGH + "px", null, BORDER, bottomBorder, null)
                                .setJustifyContent("flex-end")
                                .addPadding(null, "3px", null, null)
                                .get())
                        .addItems(FlexPanelBuilder.build()
                                .addCell(execute, width + "%", HEIGH + "px", null, BORDER, bottomBorder, null)
                                .setJustifyContent("flex-end")
                                .addPadding(null, "3px", null, null)
                                .get())
                        .addItems(FlexPanelBuilder.build()
                                        .addCell(budgetOccupationMap.containsKey(period) ? getAmountStr(budgetOccupationMap.get(period).negate()) : "0.00", width + "%", HEIGH + "px", null, BORDER, bottomBorder, null)
                                        .setJustifyContent("flex-end")
                                        .addPadding(null, "3px", null, null)
                                        .get()
                                , x -> calcBalanceObj.getTitle().contains(PanelUtils.getTitleBo()))
                        .addItems(FlexPanelBuilder.build()
                                        .addCell(getAmountStr(actualChangesMap.get(period)), width + "%", HEIGH + "px", null, BORDER, bottomBorder, null)
                                        .setJustifyContent("flex-end")
                                        .addPadding(null, "3px", null, null)
                                        .get()
                                , x -> calcBalanceObj.getTitle().contains(PanelUtils.getTitleAc()));
                rightPanelBuilder.addItems(rowPanel.get());
            }
            // The three row panels are added before the three sum panels that follow.
            builder.addItems(entityFlex.get()).addItems(accountFlex.get()).addItems(rightPanelBuilder.get());
        }
        //合计
        BigDecimal sumBudget = BigDecimal.ZERO;
        // Totals cover only the shown periods, so amounts in hidden periods are left out. Budget
        // occupation is summed as stored and negated only when printed, matching the row cells.
        BigDecimal sumOccupation = BigDecimal.ZERO;
        BigDecimal sumexecute = BigDecimal.ZERO;
        BigDecimal sumBudgetOccupation = BigDecimal.ZERO;
        BigDecimal sumActualChanges = BigDecimal.ZERO;
        for (String p : showPeriod) {
            if (budgetMap.containsKey(p)) {
                sumBudget = sumBudget.add(budgetMap.get(p));
            }
            if (occupationMap.containsKey(p)) {
                sumOccupation = sumOccupation.add(occupationMap.get(p));
            }
            if (executeMap.containsKey(p)) {
                sumexecute = sumexecute.add(executeMap.get(p));
            }
            if (budgetOccupationMap.containsKey(p)) {
                sumBudgetOccupation = sumBudgetOccupation.add(budgetOccupationMap.get(p));
            }
            if (actualChangesMap.containsKey(p)) {
                sumActualChanges = sumActualChanges.add(actualChangesMap.get(p));
            }
        }
        String bottomBorder = BORDER;
        // The last block of the grid gets no bottom border on its total row; setBottomLine may set
        // one later based on the whole grid.
        if (isLast) {
            bottomBorder = null;
        }
        // The unique key lets setBottomLine find this panel, and it reads the account and amount
        // sum panels at the two positions after it.
        FlexPanelBuilder entitySumFlexPanel = FlexPanelBuilder.build()
                .addCell(PanelUtils.getTxtStatistics(), "15%", HEIGH + "px", null, "1px solid #B0C4D6", bottomBorder, "1px solid #B0C4D6")
                .setBackColor("#FFF1D4")
                .setKey(ENTITY_SUM_FLEX_PANEL + StrUtils.getSimpleUuidIdString());

        FlexPanelBuilder accountSumFlexPanel = FlexPanelBuilder.build()
                .addCell("", "15%", HEIGH + "px", null, "1px solid #B0C4D6", bottomBorder, null)
                .setBackColor("#FFF1D4");

        FlexPanelBuilder sumrightFlexBuilder = FlexPanelBuilder.build(ALIGN, true, "70%", HEIGH + "px")
                .setOverflow("hide");
        // Blank cells keep the dimension, period and coefficient columns aligned; only the amount
        // columns carry totals, in a highlight color.
        sumrightFlexBuilder
                .addItems(FlexPanelBuilder.build()
                        .addCell("", (100 - width * (devide - countUserDefineds)) + "%", HEIGH + "px", null, BORDER, bottomBorder, null)
                        .get())
                .addItems(FlexPanelBuilder.build()
                        .addCell("", width + "%", HEIGH + "px", null, BORDER, bottomBorder, null)
                        .get())
                .addItems(FlexPanelBuilder.build()
                        .addCell(getAmountStr(sumBudget), width + "%", HEIGH + "px", null, BORDER, bottomBorder, null, "#FF5F1F")
                        .setJustifyContent("flex-end")
                        .addPadding(null, "3px", null, null)
                        .get())
                .addItems(FlexPanelBuilder.build()
                        .addCell("", width + "%", HEIGH + "px", "", BORDER, bottomBorder, "")
                        .get())
                .addItems(FlexPanelBuilder.build()
                        .addCell(getAmountStr(sumOccupation), width + "%", HEIGH + "px", null, BORDER, bottomBorder, null, "#FF5F1F")
                        .setJustifyContent("flex-end")
                        .addPadding(null, "3px", null, null)
                        .get())
                .addItems(FlexPanelBuilder.build()
                        .addCell(getAmountStr(sumexecute), width + "%", HEIGH + "px", null, BORDER, bottomBorder, null, "#FF5F1F")
                        .setJustifyContent("flex-end")
                        .addPadding(null, "3px", null, null)
                        .get())
                .addItems(FlexPanelBuilder.build()
                                .addCell(getAmountStr(sumBudgetOccupation.negate()), width + "%", HEIGH + "px", null, BORDER, bottomBorder, null, "#FF5F1F")
                                .setJustifyContent("flex-end")
                                .addPadding(null, "3px", null, null)
                                .get()
                        , x -> calcBalanceObj.getTitle().contains(PanelUtils.getTitleBo()))
                .addItems(FlexPanelBuilder.build()
                                .addCell(getAmountStr(sumActualChanges), width + "%", HEIGH + "px", null, BORDER, bottomBorder, null, "#FF5F1F")
                                .setJustifyContent("flex-end")
                                .addPadding(null, "3px", null, null)
                                .get()
                        , x -> calcBalanceObj.getTitle().contains(PanelUtils.getTitleAc()))
                .setBackColor("#FFF1D4");
        // The sum panels must keep this order, entity then account then amounts, because
        // setBottomLine reads them by position.
        builder.addItems(entitySumFlexPanel.get()).addItems(accountSumFlexPanel.get()).addItems(sumrightFlexBuilder.get());
        return showPeriod;
    }


    /**
     * Positional arguments: key, text, font size, fore color, then an optional back color and an
     * optional wrap flag. The size must parse as an int or NumberFormatException is thrown, and
     * fewer than four values fail with ArrayIndexOutOfBoundsException.
     */
    private LabelAp buildLabelAp(String... pro) {
        LabelAp labelAp = new LabelAp();
        labelAp.setKey(pro[0]);
        labelAp.setName(new LocaleString(pro[1]));
        labelAp.setFontSize(Integer.parseInt(pro[2]));
        labelAp.setForeColor(pro[3]);
        if (pro.length > 4) {
            labelAp.setBackColor(pro[4]);
        }
        if (pro.length > 5) {
            // Wrapping is off unless a sixth value parses as true.
            labelAp.setAutoTextWrap(Boolean.parseBoolean(pro[5]));
        } else {
            labelAp.setAutoTextWrap(false);
        }
        return labelAp;
    }

    /**
     * 获取预算期间名称
     */
    private String getPeriodName(String periodNumber) {
        // The mapping is filled on the first call and reused for later lookups on this instance;
        // if the queries return nothing it stays empty, so the queries run again on the next call.
        if (periodMapping.isEmpty()) {
            Long modelId = calcBalanceObj.getModelCacheHelper().getModelobj().getId();
            if (ApplicationTypeEnum.EB.getIndex().equals(calcBalanceObj.getModelType())) {
                // For EB models, year and period members are queried separately. Each leaf year is
                // combined with every period, keyed as year number, underscore, period number, and
                // named as year name followed by period name.
                DynamicObjectCollection year = QueryServiceHelper.query(SysDimensionEnum.Year.getMemberTreemodel(), "name,number,isleaf",
                        new QFilter[]{new QFilter("model", "=", modelId)});
                DynamicObjectCollection period = QueryServiceHelper.query(SysDimensionEnum.Period.getMemberTreemodel(), "name,number,isleaf",
                        new QFilter[]{new QFilter("model", "=", modelId)});
                for (DynamicObject dy1 : year) {
                    // Only leaf years are mapped; every period member, leaf or not, is combined
                    // with them.
                    if (dy1.getBoolean("isleaf")) {
                        for (DynamicObject dy2 : period) {
                            periodMapping.put(dy1.getString("number") + "_" + dy2.getString("number"), dy1.getString("name") + dy2.getString("name"));
                        }
                    }
                }
            } else {
                // Other models use the single budget-period dimension keyed by number, falling
                // back to the number when a name is null. Collectors.toMap throws
                // IllegalStateException if two members share a number.
                DynamicObjectCollection query = QueryServiceHelper.query(SysDimensionEnum.BudgetPeriod.getMemberTreemodel(), "name,number,isleaf",
                        new QFilter[]{new QFilter("model", "=", modelId)});
                Map<String, String> periodmap = query.stream().collect(Collectors.toMap(k -> k.getString("number"), v -> v.get("name") != null ? v.getString("name") : v.getString("number")));
                periodMapping.putAll(periodmap);
            }
        }
        // Returns null for a number that is not in the mapping.
        return periodMapping.get(periodNumber);
    }

    /**
     * 金额字符串，带分隔符
     *
     * @param amount 金额
     * @return 金额字符串
     */
    private String getAmountStr(BigDecimal amount) {
        // Null and any zero regardless of scale, such as 0.000, print as 0.00.
        if (amount == null || amount.equals(BigDecimal.ZERO) || BigDecimal.ZERO.compareTo(amount) == 0) {
            return "0.00";
        } else {
            // Rounding mode 4 is BigDecimal.ROUND_HALF_UP, so 1234.565 becomes 1234.57.
            amount = amount.setScale(2, 4);
            // Values strictly between -1 and 1 bypass the pattern, which has no required integer
            // digit and would print .50; toPlainString gives 0.50 or -0.50 instead.
            if ((amount.compareTo(BigDecimal.ONE) < 0 && amount.compareTo(BigDecimal.ZERO) > 0) || (amount.compareTo(new BigDecimal("-1")) > 0
                    && amount.compareTo(BigDecimal.ZERO) < 0)) {
                return amount.toPlainString();
            } else {
                synchronized (decimalFormat) {
                    // Larger values get grouping separators and two decimals; for example
                    // 1234567.8 becomes 1,234,567.80.
                    return decimalFormat.format(amount);
                }
            }
        }
    }

    /**
     * Adds the closing bottom border after all blocks are drawn. More than eight shown periods
     * plus the total row take over 270px of 30px rows, taller than the fixed 251px that drawGrid
     * may set, so the border goes on the scroll container instead.
     */
    private void setBottomLine(List<String> showPeriods, FlexPanelBuilder builder) {
        if (showPeriods.size() > 8) {
            builder.addBorder(null, null, "1px solid #B0C4D6", null);
        } else {
            List<ControlAp<?>> items = builder.get().getItems();
            // Each block adds three panels for its rows when it has any, plus three for its total,
            // so a grid holding only one total row (three items) is left as it is.
            if (items.size() > 5) {
                int lastIndex = -1;
                // The scan keeps the last match, so in a composite grid only the final group's
                // total row is changed.
                for (int i = 0; i < items.size(); i++) {
                    ControlAp<?> item = items.get(i);
                    if (item instanceof FlexPanelAp && item.getKey().startsWith(ENTITY_SUM_FLEX_PANEL)) {
                        lastIndex = i;
                    }
                }
                // A match at index 0 means the total row is the first item, so nothing is changed.
                if (lastIndex > 0) {
                    FlexPanelAp entitySumFlexPanel = ((FlexPanelAp) builder.get().getItems().get(lastIndex));
                    FlexPanelAp accountSumFlexPanel = ((FlexPanelAp) builder.get().getItems().get(lastIndex + 1));
                    FlexPanelAp sumrightFlexBuilder = ((FlexPanelAp) builder.get().getItems().get(lastIndex + 2));
                    // New Border objects replace any border the three total panels had: left,
                    // right and bottom for the entity cell, right and bottom for the account cell,
                    // and bottom only for the amount part.
                    Border border1 = new Border();
                    border1.setBottom("1px solid #B0C4D6");
                    border1.setLeft("1px solid #B0C4D6");
                    border1.setRight("1px solid #B0C4D6");

                    Border border2 = new Border();
                    border2.setBottom("1px solid #B0C4D6");
                    border2.setRight("1px solid #B0C4D6");

                    Border border3 = new Border();
                    border3.setBottom("1px solid #B0C4D6");

                    // A panel's style may be unset, so one is created before its border is
                    // assigned.
                    if (entitySumFlexPanel.getStyle() == null) {
                        entitySumFlexPanel.setStyle(new Style());
                    }
                    if (accountSumFlexPanel.getStyle() == null) {
                        accountSumFlexPanel.setStyle(new Style());
                    }
                    if (sumrightFlexBuilder.getStyle() == null) {
                        sumrightFlexBuilder.setStyle(new Style());
                    }
                    entitySumFlexPanel.getStyle().setBorder(border1);
                    accountSumFlexPanel.getStyle().setBorder(border2);
                    sumrightFlexBuilder.getStyle().setBorder(border3);
                }
            }
        }
    }
}
