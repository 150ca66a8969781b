/*
 * Drives a dialog where the user builds a naming rule for export file names or sheet names. The
 * user moves field entries from a to-select grid into an ordered selected grid, and can set a
 * joiner and a fixed value. The current selection lives in the page cache under "selectedFiledStr"
 * as a Base64-serialized list of FiledMember. It is seeded from the show parameter and rebuilt
 * from the selected grid after initialization, go, back and row moves. Validation, confirm and the
 * fixed-value enabling all read that cache rather than the grid. On confirm, the selection,
 * joiner, fixed value and source go back to the parent as one Base64 string, and the dialog
 * closes.
 */
package kd.epm.eb.formplugin.report.excel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Reads the form custom parameters "model", "source", "customDimList", "selectedFiledStr",
 * "joiner" and "fixvalue", which the opening view supplies.
 */
public class BgmReportExportFileRulePlugin extends AbstractFormPlugin {

    /**
     * 文件sheet名编辑设置插件
     */
    public static final String BGM_FILESHEETNAMERULE = "bgm_filesheetnamerule";
    /**
     * 前进按钮
     */
    public static final String BTN_GO = "btngo";

    /**
     * 后退按钮
     */
    public static final String BTN_BACK = "btnback";

    /**
     * Key of the confirm bar item; beforeClick validates it, and click hands it to dealConfirm.
     */
    public static final String BTN_CONFIRM = "bar_confirm";
    /**
     * 待选区域实体
     */
    public static final String ENTRYENTITY_TOSELECT = "toselectentryentity";

    /**
     * 已选区域实体
     */
    public static final String ENTRYENTITY_SELECTED = "selectentryentity";

    @Override
    public void initialize() {
        super.initialize();
    }

    /**
     * 待选字段成员集
     */
    private List<FiledMember> getToSelectFiledMembers() {
        // Builds the candidates in a fixed order: report number and name at positions 0 and 1,
        // which initPageData skips in file-name mode. Organization, period, data type and version
        // number/name pairs follow, then one pair per page custom dimension, and the fixed-value
        // entry always comes last.
        List<FiledMember> toSelectFiledMembers = new ArrayList<>();
        toSelectFiledMembers.add(new FiledMember("report.number"
                , ResManager.loadKDString("报表编码", "BgmReportExportFileRulePlugin_01", "epm-eb-formplugin", new Object[0])
                , false));
        toSelectFiledMembers.add(new FiledMember("report.name"
                , ResManager.loadKDString("报表名称", "BgmReportExportFileRulePlugin_02", "epm-eb-formplugin", new Object[0])
                , false));
        toSelectFiledMembers.add(new FiledMember("entity.number"
                ,ResManager.loadKDString("组织编码","BgmReportExportFileRulePlugin_03", "epm-eb-formplugin",new Object[0])
                ,false));
        toSelectFiledMembers.add(new FiledMember("entity.name"
                ,ResManager.loadKDString("组织名称","BgmReportExportFileRulePlugin_04", "epm-eb-formplugin",new Object[0])
                ,false));
        toSelectFiledMembers.add(new FiledMember("period.number"
                ,ResManager.loadKDString("期间编码","BgmReportExportFileRulePlugin_05", "epm-eb-formplugin",new Object[0])
                ,false));
        toSelectFiledMembers.add(new FiledMember("period.name"
                ,ResManager.loadKDString("期间名称","BgmReportExportFileRulePlugin_06", "epm-eb-formplugin",new Object[0])
                ,false));
        toSelectFiledMembers.add(new FiledMember("datatype.number"
                ,ResManager.loadKDString("数据类型编码","BgmReportExportFileRulePlugin_07", "epm-eb-formplugin",new Object[0])
                ,false));
        toSelectFiledMembers.add(new FiledMember("datatype.name"
                , ResManager.loadKDString("数据类型名称", "BgmReportExportFileRulePlugin_08", "epm-eb-formplugin", new Object[0])
                , false));
        toSelectFiledMembers.add(new FiledMember("version.number"
                ,ResManager.loadKDString("版本编码","BgmReportExportFileRulePlugin_09", "epm-eb-formplugin",new Object[0])
                ,false));
        toSelectFiledMembers.add(new FiledMember("version.name"
                ,ResManager.loadKDString("版本名称","BgmReportExportFileRulePlugin_10", "epm-eb-formplugin",new Object[0])
                ,false));
        // A custom dimension that the model cache does not know is skipped, so it contributes no
        // candidate rows.
        List<String> pageCustomDimList = this.getPageCustomDimList();
        if (pageCustomDimList != null && !pageCustomDimList.isEmpty()){
            IModelCacheHelper cacheHelper = this.getIModelCacheHelper();
            for (String customDim : pageCustomDimList) {
                Dimension dimension = cacheHelper.getDimension(customDim);
                if (dimension != null){
                    // Field numbers use the lower-cased dimension key, e.g. a key "Project" gives
                    // "project.number" and "project.name"; the labels are formatted from the
                    // dimension's display name.
                    toSelectFiledMembers.add(new FiledMember(customDim.toLowerCase()+".number"
                            , ResManager.loadResFormat("%1编码","","epm-eb-formplugin", dimension.getName())
                            , false));
                    toSelectFiledMembers.add(new FiledMember(customDim.toLowerCase()+".name"
                            , ResManager.loadResFormat("%1名称","","epm-eb-formplugin", dimension.getName())
                            , false));
                }
            }
        }
        // The "fixvalue" number is the marker that checkFixValueFormat and setFixValueEnable look
        // for in the selected set.
        toSelectFiledMembers.add(new FiledMember("fixvalue"
                ,ResManager.loadKDString("固定值","BgmReportExportFileRulePlugin_11", "epm-eb-formplugin",new Object[0])
                ,false));
        return toSelectFiledMembers;
    }

    /**
     * 获取页面自定义维度
     */
    private List<String> getPageCustomDimList() {
        String customDimList = (String) this.getFormCustomParam("customDimList");
        // A missing or empty parameter gives an immutable empty list; otherwise the Base64 string
        // is deserialized and cast unchecked to a list of dimension keys.
        return StringUtils.isEmpty(customDimList) ? Collections.emptyList() : (List<String>) SerializationUtils.deSerializeFromBase64(customDimList);
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        // Grids are built only when new data is created; the fixed-value field's enable state is
        // set afterwards in afterBindData.
        initPageData();

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Runs after initPageData has cached the selection, so the fixed-value field is enabled
        // only if the preselected fields include "fixvalue".
        setFixValueEnable();
    }


    private void initPageData() {
        boolean isfileNameSelect = this.isFileNameSelect();

        // 获取缓存的已选字段
        List<FiledMember> selectedFiledMember = this.getSelectedFiledMember();
        // The selection comes from the page cache if present, otherwise from the show parameter,
        // otherwise an empty list.
        boolean isExistSelected = CollectionUtils.isNotEmpty(selectedFiledMember);

        this.getModel().beginInit();
        // Candidate rows are rebuilt from scratch, so running this again does not duplicate them.
        this.getModel().deleteEntryData(ENTRYENTITY_TOSELECT);

        Set<String> selectedFiledMemberNumberSet =
                selectedFiledMember.stream().map(FiledMember::getFiledNumber).collect(Collectors.toSet());
        // With no custom dimensions this list holds 11 entries, so a file-name dialog shows 9
        // candidate rows and a sheet-name dialog shows all 11.
        List<FiledMember> toSelectFiledMembers = this.getToSelectFiledMembers();
        // 文件名选择时跳过报表编码和报表名称
        for (int i = isfileNameSelect ? 2 : 0; i < toSelectFiledMembers.size(); i++) {
            FiledMember filedMember = toSelectFiledMembers.get(i);
            int newEntryRow = this.getModel().createNewEntryRow(ENTRYENTITY_TOSELECT);
            this.getModel().setValue("tobeselectobj", filedMember.getFiledName(), newEntryRow);
            this.getModel().setValue("tobeselectnumber", filedMember.getFiledNumber(), newEntryRow);
            // 从缓存中读取原已选字段
            if (isExistSelected && selectedFiledMemberNumberSet.contains(filedMember.getFiledNumber())) {
                // Candidates already in the selection are flagged "1" in isselect; the other rows
                // keep their default value.
                this.getModel().setValue("isselect", "1", newEntryRow);
            }
        }

        //已选框
        this.getModel().deleteEntryData(ENTRYENTITY_SELECTED);

        if (isExistSelected) {
            // Selected rows are created in the stored list order, and dealConfirm later returns
            // the fields in that same order.
            int[] ints = this.getModel().batchCreateNewEntryRow(ENTRYENTITY_SELECTED, selectedFiledMember.size());
            int i = 0;
            for (FiledMember filedMember : selectedFiledMember) {
                this.getModel().setValue("selectedobj", filedMember.getFiledName(), ints[i]);
                this.getModel().setValue("selectednumber", filedMember.getFiledNumber(), ints[i]);
                i++;
            }
        }

        // Joiner and fixed value are copied from the show parameters into the model while still
        // inside the init bracket.
        this.getModel().setValue("joiner", this.getView().getFormShowParameter().getCustomParam("joiner"));
        this.getModel().setValue("fixvalue", this.getView().getFormShowParameter().getCustomParam("fixvalue"));
        this.getModel().endInit();
        // Writes the cache from the selected grid just filled, so the cache is populated even when
        // the selection came only from the show parameter.
        this.cacheSelectedFiledMember();
    }

    /**
     * 获取已经选择的待选字段
     */
    private List<FiledMember> getSelectedFiledMember() {
        // Once cacheSelectedFiledMember has run, the cached string takes precedence, so later
        // edits are not replaced by the initial show parameter.
        String selectedFiledStr = this.getView().getPageCache().get("selectedFiledStr");
        if (selectedFiledStr == null) { // 页面缓存中无内容,则到页面参数中获取字符串
            selectedFiledStr = (String) this.getView().getFormShowParameter().getCustomParam("selectedFiledStr");
        }
        // With neither source present, returns a new mutable empty list.
        if (selectedFiledStr == null) {
            return new ArrayList<>();
        }
        // Unchecked cast of the deserialized Base64 string to a list of FiledMember.
        return (List<FiledMember>) SerializationUtils.deSerializeFromBase64(selectedFiledStr);
    }

    /**
     * 缓存已经选择的待选字段
     */
    private void cacheSelectedFiledMember() {
        // Always stores a list, even an empty one. After the first call, getSelectedFiledMember
        // therefore stops falling back to the show parameter.
        List<FiledMember> selectedFiledMember = new ArrayList<>();
        DynamicObjectCollection entity = this.getModel().getEntryEntity(ENTRYENTITY_SELECTED);
        if (CollectionUtils.isNotEmpty(entity)) {
            for (DynamicObject object : entity) {
                FiledMember filedMember = new FiledMember();
                filedMember.setFiledName(object.getString("selectedobj"));
                filedMember.setFiledNumber(object.getString("selectednumber"));
                // Every cached member is flagged selected, and the selected grid's row order
                // becomes the list order.
                filedMember.setSelected(true);
                selectedFiledMember.add(filedMember);
            }
        }
        this.getView().getPageCache().put("selectedFiledStr", SerializationUtils.serializeToBase64(selectedFiledMember));
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only these three controls reach beforeClick and click through this listener.
        this.addClickListeners(BTN_GO, BTN_BACK, BTN_CONFIRM);
    }


    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        String key = ((Control) evt.getSource()).getKey();
        // Go and back are cancelled with a tip when their source grid has no highlighted rows.
        // Confirm is cancelled when beforeConfirmCheck reports a failure, and any other key passes
        // through.
        if (!BTN_GO.equals(key) && !BTN_BACK.equals(key)) {
            if (BTN_CONFIRM.equals(key) && this.beforeConfirmCheck()) {
                evt.setCancel(true);
            }
        } else if (checkSelectRows(key)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要操作的行。"
                    , "BgmReportExportFileRulePlugin_12", "epm-eb-formplugin", new Object[0]));
            evt.setCancel(true);
        }

    }

    /**
     * 点击确定按钮之前校验
     *
     * @return true 表示校验不通过
     */
    private boolean beforeConfirmCheck() {
        // Reads the cached selection, not the grid, which is why every change to the selected grid
        // rewrites the cache.
        List<FiledMember> selectedFiled = this.getSelectedFiledMember();
        if (selectedFiled.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择待选属性。","BgmReportExportFileRulePlugin_13", "epm-eb-formplugin",new Object[0]));
            return true;
        } else {
            Set<String> selectedFiledMemberNumberSet =
                    selectedFiled.stream().map(FiledMember::getFiledNumber).collect(Collectors.toSet());
            // A non-empty selection still fails if it includes "fixvalue" and the fixed value is
            // missing or badly formed.
            return this.checkFixValueFormat(selectedFiledMemberNumberSet);
        }
    }

    /**
     * 校验固定值是否满足输入规则
     *
     * @param selectedFiledMemberNumberSet 选择的字段集合
     * @return true 表示校验不通过
     */
    private boolean checkFixValueFormat(Set<String> selectedFiledMemberNumberSet) {
        String fixValue = (String) this.getModel().getValue("fixvalue");
        // The fixed value matters only when "fixvalue" is among the selected numbers; otherwise
        // any value, including null, passes.
        boolean isFixValueRequired = selectedFiledMemberNumberSet.contains("fixvalue");
        if (isFixValueRequired && StringUtils.isEmpty(fixValue)) {
            this.getView().showTipNotification(ResManager.loadKDString("请填写固定值。","BgmReportExportFileRulePlugin_14", "epm-eb-formplugin",new Object[0]));
            return true;
        }

        // With matches() the whole string must consist of CJK ideographs in the range U+4E00 to
        // U+9FA5, ASCII letters or digits. For example "Q1预算" passes, while "Q1-A" or "Q 1" fails.
        Pattern pattern = Pattern.compile("[\\u4E00-\\u9FA5A-Za-z0-9]+$");
        // Null is mapped to an empty string so the matcher can be built even when no fixed value
        // is required.
        Matcher matcher = pattern.matcher(fixValue == null ? "" : fixValue);
        if (isFixValueRequired && !matcher.matches()) {
            this.getView().showTipNotification(ResManager.loadKDString("固定值只允许包含汉字、字母和数字。","BgmReportExportFileRulePlugin_15", "epm-eb-formplugin",new Object[0]));
            return true;
        }
        return false;
    }

    /**
     * true 说明没有选择行
     */
    private boolean checkSelectRows(String key) {
        EntryGrid selectGrid = this.getControl(BgmReportExportFileRulePlugin.ENTRYENTITY_SELECTED);
        EntryGrid toSelectGrid = this.getControl(BgmReportExportFileRulePlugin.ENTRYENTITY_TOSELECT);
        // Go checks the to-select grid; every other key, which in practice is only back, checks
        // the selected grid. A true result means nothing is highlighted.
        if (BTN_GO.equals(key)) {
            return toSelectGrid.getSelectRows().length == 0;
        } else {
            return selectGrid.getSelectRows().length == 0;
        }

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();

        // Go and back change the selection, so the fixed-value field is re-enabled or disabled
        // after each; confirm closes the dialog instead.
        switch (key) {
        case BTN_GO:
            this.dealGo();
            setFixValueEnable();
            break;
        case BTN_BACK:
            this.dealBack();
            setFixValueEnable();
            break;
        case BTN_CONFIRM:
            this.dealConfirm();
            break;
        default:
            break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String key = evt.getOperateKey();
        // Row moves change the order, so the cache is rebuilt from the selected grid to keep the
        // order that is returned in step with it.
        if ("moveentryup".equals(key) || "moveentrydown".equals(key)) {
            this.cacheSelectedFiledMember();
        }

    }

    /**
     * 点击确定按钮回调页面
     */
    private void dealConfirm() {
        // Repeats the empty-selection check, then returns a Base64 string of a map with keys
        // selectedFiled, joiner, fixvalue and namesource before closing the view.
        Map<String, Object> nameFormatInfo = new HashMap<>(4);
        List<FiledMember> selectedFiled = this.getSelectedFiledMember();
        if (selectedFiled.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择待选属性。","BgmReportExportFileRulePlugin_13", "epm-eb-formplugin",new Object[0]));
            return;
        }
        String joiner = (String) this.getModel().getValue("joiner");
        // The fixed value is returned as entered, even when "fixvalue" is not among the selected
        // fields.
        String fixvalue = (String) this.getModel().getValue("fixvalue");
        nameFormatInfo.put("selectedFiled", selectedFiled);
        nameFormatInfo.put("joiner", joiner);
        nameFormatInfo.put("fixvalue", fixvalue);
        nameFormatInfo.put("namesource", this.getFormCustomParam("source"));
        this.getView().returnDataToParent(SerializationUtils.serializeToBase64(nameFormatInfo));
        this.getView().close();
    }


    private void dealBack() {
        EntryGrid selectGrid = this.getControl(BgmReportExportFileRulePlugin.ENTRYENTITY_SELECTED);
        // Removes the highlighted selected rows, then rebuilds the cache so the flags below are
        // computed from the remaining selection.
        int[] rows = selectGrid.getSelectRows();
        this.getModel().deleteEntryRows(BgmReportExportFileRulePlugin.ENTRYENTITY_SELECTED, rows);
        // 更新缓存数据后, 再刷新视图
        this.cacheSelectedFiledMember();
        Set<String> selectedFiledMemberNumberSet =
                this.getSelectedFiledMember().stream().map(FiledMember::getFiledNumber).collect(Collectors.toSet());
        // isselect is written straight onto the data entity, and every candidate row is
        // recomputed, so the to-select grid is refreshed explicitly with updateView.
        DynamicObject dataEntity = this.getModel().getDataEntity(true); // 获取模型的data
        DynamicObjectCollection selectedEntity = dataEntity.getDynamicObjectCollection(ENTRYENTITY_TOSELECT);
        for (DynamicObject object : selectedEntity) {
            boolean isSelected = selectedFiledMemberNumberSet.contains(object.getString("tobeselectnumber"));
            object.set("isselect", isSelected ? "1" : "0");
        }
        this.getView().updateView(BgmReportExportFileRulePlugin.ENTRYENTITY_TOSELECT);
    }

    /**
     * 点前进按钮处理方法
     */
    private void dealGo() {
        // Appends each highlighted candidate whose number is not already selected and flags it "1"
        // in isselect. For example, with "period.name" already selected, highlighting both period
        // rows adds only "period.number".
        EntryGrid toSelectGrid = this.getControl(BgmReportExportFileRulePlugin.ENTRYENTITY_TOSELECT);
        int[] rows = toSelectGrid.getSelectRows();
        this.getModel().beginInit();
        List<FiledMember> selectedFiledMember = this.getSelectedFiledMember();
        Set<String> selecteds = new HashSet<>(16);
        // Numbers already selected before this click are collected so they are not appended a
        // second time.
        if (selectedFiledMember != null){
            selectedFiledMember.forEach(filedMember -> selecteds.add(filedMember.getFiledNumber()));
        }
        for (int row : rows) {
            String name = (String) this.getModel().getValue("tobeselectobj", row);
            String number = (String) this.getModel().getValue("tobeselectnumber", row);
            if (!selecteds.contains(number)){
                int newRow = this.getModel().createNewEntryRow(BgmReportExportFileRulePlugin.ENTRYENTITY_SELECTED);
                this.getModel().setValue("selectedobj", name, newRow);
                this.getModel().setValue("selectednumber", number, newRow);
                this.getModel().setValue("isselect", "1", row);
            }

        }
        // Because the rows were added between beginInit and endInit, both grids are refreshed
        // explicitly, and the cache is rebuilt last so it includes the new rows.
        this.getModel().endInit();
        this.getView().updateView(BgmReportExportFileRulePlugin.ENTRYENTITY_SELECTED);
        this.getView().updateView(BgmReportExportFileRulePlugin.ENTRYENTITY_TOSELECT);

        this.cacheSelectedFiledMember();

    }


    /**
     * 当待选选项中选择固定值项时，固定值输入框变为可输入状态，否则该输入框不可输入
     */
    private void setFixValueEnable() {
        // Reads the cache, so it must run after dealGo or dealBack has rewritten it.
        List<FiledMember> selectedFiledMember = this.getSelectedFiledMember();
        Set<String> selectedFiledMemberNumberSet =
                selectedFiledMember.stream().map(FiledMember::getFiledNumber).collect(Collectors.toSet());
        this.getView().setEnable(selectedFiledMemberNumberSet.contains("fixvalue"), "fixvalue");
    }

    /**
     * true表示文件名选择，false表示sheet名选择
     */
    private boolean isFileNameSelect() {
        // Only the exact source value "filename" selects file-name mode; a missing or different
        // value means sheet-name mode.
        Object isFileNameSelect = this.getView().getFormShowParameter().getCustomParams().get("source");
        if (isFileNameSelect != null) {
            return StringUtils.equals("filename", isFileNameSelect.toString());
        }
        return false;
    }


    @Override
    public Long getModelId(){
        // The model id comes from the "model" form parameter, converted to Long by IDUtils.
        return IDUtils.toLong(getFormCustomParam("model"));
    }

    /**
     * Serializable so that lists of it can be Base64-encoded into the page cache and show
     * parameters and returned to the parent view.
     */
    public static class FiledMember implements Serializable {
        /**
         * A fixed serialVersionUID keeps Base64 values written by one build of this class readable
         * by another compatible build.
         */
        private static final long serialVersionUID = -63398745577377277L;
        /**
         * 待选字段名称
         */
        private String filedName;
        /**
         * 待选字段编码
         */
        private String filedNumber;
        /**
         * 是否选择
         */
        private boolean isSelected;

        public FiledMember() {
        }

        /**
         * Argument order is field number first, then display name, the reverse of the field
         * declarations.
         */
        public FiledMember(String filedNumber, String filedName, boolean isSelected) {
            this.filedName = filedName;
            this.filedNumber = filedNumber;
            this.isSelected = isSelected;
        }

        public String getFiledName() {
            return filedName;
        }

        public void setFiledName(String filedName) {
            this.filedName = filedName;
        }

        public String getFiledNumber() {
            return filedNumber;
        }

        public void setFiledNumber(String filedNumber) {
            this.filedNumber = filedNumber;
        }

        public boolean isSelected() {
            return isSelected;
        }

        public void setSelected(boolean selected) {
            isSelected = selected;
        }

    }
}
