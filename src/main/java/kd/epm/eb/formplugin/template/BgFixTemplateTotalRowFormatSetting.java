/*
 * Runs the dialog for the title format of subtotal and total rows, one grid row per dimension,
 * each with a format and a multilingual prefix and suffix. afterCreateNewData builds the rows from
 * the dimNumbers parameter and fills them with saved formats and affixes from the show parameters.
 * It also copies floatrange into the form. On OK, rows are checked for a missing dimension,
 * duplicate dimensions and affixes over 100 characters. The dialog then returns a map with a
 * formatInfo list and a muliInfo set of per-language affix entries, each tagged with the area
 * range and a row offset. An empty grid returns the string "reset"; any other button closes
 * without data.
 */
package kd.epm.eb.formplugin.template;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.Control;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.AffixEnum;
import kd.epm.eb.common.reportprocess.entity.dto.FixReportTotalTitleFormatDto;
import kd.epm.eb.common.reportprocess.entity.dto.FixReportTotalTitleMuliTextDto;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.template.templateview.FixTemplateProcessHelper;

import org.apache.commons.collections4.CollectionUtils;

/**
 * description:小计行、合计行标题样式设置
 *
 */
public class BgFixTemplateTotalRowFormatSetting extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only btn_ok has its own branch in click; every other registered click, btn_cancel
        // included, just closes the dialog.
        this.addClickListeners("btn_ok", "btn_cancel");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Rows are created inside setDimCombo, so when no dimensions are passed the grid starts
        // empty and OK would return "reset".
        List<String> formatDimNumber = this.getFormatDimNumber();
        if(CollectionUtils.isNotEmpty(formatDimNumber)) {
            this.setDimCombo(formatDimNumber);
        }
        // floatrange is stored in the form so that the OK handler can read it back from the model
        // when computing the row offset.
        Object floatrange = this.getView().getFormShowParameter().getCustomParam("floatrange");
        if(floatrange!=null){
            getModel().setValue("floatrange",floatrange);
        }

    }

    @Override
    public void click(EventObject evt) {
        Control ctrl = (Control) evt.getSource();
        String key = ctrl.getKey();
        if ("btn_ok".equals(key)) {
            DynamicObjectCollection entryentity = getModel().getEntryEntity("entryentity");
            //交互规则： 当配置为空时，向父页面返回“重置”
            if(CollectionUtils.isNotEmpty(entryentity)){
                // The first row with no dimension stops the save with a tip, and the dialog stays
                // open.
                Optional<DynamicObject> dim_combo1 = entryentity.stream().filter(x -> x.getString("dimnumber") == null).findFirst();
                if(dim_combo1.isPresent()){
                    this.getView().showTipNotification(ResManager.loadKDString("维度不能为空。", "FixReportProcessCustomSortPlugin_1",
                        "epm-eb-formplugin", new Object[0]));
                    return;
                }
                // Duplicates are found by comparing the row count with the number of distinct
                // dimensions, so two rows for the same dimension block the save.
                Set<Object> dim_combo = entryentity.stream().map(x -> x.get("dimnumber")).collect(Collectors.toSet());
                if(entryentity.size()>dim_combo.size()){
                    this.getView().showErrorNotification(ResManager.loadKDString("维度重复，请去除重复项，再重试。", "FixReportProcessCustomSortPlugin_0",
                        "epm-eb-formplugin", new Object[0]));
                    return;
                }
                boolean lengthCheckResult = checkFixLength(entryentity);
                if(!lengthCheckResult){
                    this.getView().showErrorNotification(ResManager.loadKDString("标题前缀或标题后缀长度不能超过100字符。",
                            "BgFixTemplateTotalRowFormatSetting_0",
                        "epm-eb-formplugin", new Object[0]));
                    return;
                }

                // The list and set go into the map before they are filled; the map holds the same
                // objects, so it returns them fully populated.
                Map<String, Object> resultMap = new HashMap<>(16);
                List<FixReportTotalTitleFormatDto> formatDiminfoDtos = new ArrayList<>(entryentity.size());
                Set<FixReportTotalTitleMuliTextDto> muliTextDtoSet=new HashSet<>(16);
                resultMap.put("formatInfo",formatDiminfoDtos);
                resultMap.put("muliInfo",muliTextDtoSet);

                String floatrange = (String) getModel().getValue("floatrange");
                String startPosition=this.getStartPosition();
                // startpos_y is the number after the colon in startPosition; it is 0 when the
                // parameter is absent or has no colon, so "2:5" gives 5.
                int startpos_y=0;
                if(startPosition != null&&startPosition.contains(":")){
                    startpos_y=Integer.parseInt(startPosition.split(":")[1]);
                }
                String areaRange=this.getAreaRange();
                // Only the part of floatrange before the first colon, its starting cell, is passed
                // with the area range to the helper.
                String[]floatRangeSplit=floatrange.split(":");
                String floatPosStart= FixTemplateProcessHelper.getXYRelatedToAreaRange(areaRange,floatRangeSplit[0]);
                int startRow=0;
                // When the helper's result has a colon, the number after it minus startpos_y
                // becomes the offset; a result of "1:8" with startpos_y 5 gives startRow 3,
                // otherwise startRow stays 0.
                if(StringUtils.isNotEmpty(floatPosStart)&&floatPosStart.contains(":")){
                    startRow=Integer.parseInt(floatPosStart.split(":")[1])-startpos_y;
                }

                for (int i = 0; i < entryentity.size(); i++) {
                    DynamicObject dynamicObject = entryentity.get(i);
                    ILocaleString mulisuffix = dynamicObject.getLocaleString("mulisuffix");
                    ILocaleString muliprefix = dynamicObject.getLocaleString("muliprefix");
                    // Each row yields one format entry keyed by dimension number; the two trailing
                    // text arguments are left empty here because affix text travels separately in
                    // muliInfo.
                    FixReportTotalTitleFormatDto temp=new FixReportTotalTitleFormatDto(dynamicObject.getString("dimnumber"),
                        dynamicObject.getString("format"),"","");
                    formatDiminfoDtos.add(temp);
                    // 前缀传参
                    if(CollectionUtils.isNotEmpty(muliprefix.entrySet())){
                        for (Map.Entry<String, String> entry : muliprefix.entrySet()) {
                            String value = entry.getValue();

                            if(!StringUtils.isEmpty(value)&& !"GLang".equals(entry.getKey())) {
                                FixReportTotalTitleMuliTextDto fixReportTotalTitleMuliTextDto =
                                    new FixReportTotalTitleMuliTextDto(areaRange,
                                        AffixEnum.prefix.getCode(), value,entry.getKey(),dynamicObject.getString("dimnumber"),startRow,0);
                                muliTextDtoSet.add(fixReportTotalTitleMuliTextDto);
                            }
                        }
                    }
                    // 后缀传参
                    if(CollectionUtils.isNotEmpty(mulisuffix.entrySet())) {
                        for (Map.Entry<String, String> entry : mulisuffix.entrySet()) {
                            String value = entry.getValue();
                            if (!StringUtils.isEmpty(value) && !"GLang".equals(entry.getKey())) {
                                FixReportTotalTitleMuliTextDto fixReportTotalTitleMuliTextDto =
                                    new FixReportTotalTitleMuliTextDto(areaRange,
                                        AffixEnum.suffix.getCode(), value, entry.getKey(),dynamicObject.getString("dimnumber"),startRow,0);
                                muliTextDtoSet.add(fixReportTotalTitleMuliTextDto);
                            }
                        }
                    }
                }

                this.getView().returnDataToParent(resultMap);
                this.getView().close();
            }else {
                // An empty grid sends the plain string "reset" instead of a map, so the parent has
                // to tell the two result types apart.
                this.getView().returnDataToParent("reset");
                this.getView().close();
            }

        }else {
            this.getView().close();
        }
    }

    /**
     * Returns false as soon as any prefix or suffix value, in any language including GLang, is
     * longer than 100 characters; a 101-character suffix in one language fails the whole grid.
     */
    private boolean checkFixLength(DynamicObjectCollection entryentity) {
        for (int i = 0; i < entryentity.size(); i++) {
            DynamicObject dynamicObject = entryentity.get(i);
            ILocaleString suffix = dynamicObject.getLocaleString("mulisuffix");
            ILocaleString prefix = dynamicObject.getLocaleString("muliprefix");
            for (Map.Entry<String, String> entry : suffix.entrySet()) {
                if(StringUtils.isNotEmpty(entry.getValue())&&entry.getValue().length()>100){
                    return false;
                }
            }
            for (Map.Entry<String, String> entry : prefix.entrySet()) {
                if(StringUtils.isNotEmpty(entry.getValue())&&entry.getValue().length()>100){
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Besides filling the dropdown, this creates one grid row per passed dimension and loads its
     * saved format and affixes. If the model cache is missing it returns before any row is
     * created.
     */
    protected void setDimCombo(List<String> formatDimNumber){
        ComboEdit control = (ComboEdit) this.getControl("dimnumber");
        final List<ComboItem> items = new ArrayList<>();
        IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(this.getModelId());
        if(orCreate==null){
            return;
        }
        for (String dimNumber : formatDimNumber) {
            Dimension dimension = orCreate.getDimension(dimNumber);
            if(dimension!=null){
                items.add(new ComboItem(new LocaleString(dimension.getName()), dimension.getNumber()));
            }
        }
        control.setComboItems(items);
        control.setComboInputable(true);

        // The row count is the number of passed dimensions, not the number of dropdown items. A
        // dimension unknown to the cache still gets a row with its number set.
        this.getModel().batchCreateNewEntryRow("entryentity",formatDimNumber.size());
        Set<FixReportTotalTitleMuliTextDto> affixInfo = this.getAffixInfo();
        List<FixReportTotalTitleFormatDto> formatInfo = this.getFormatInfo();
        for (int i = 0; i < formatDimNumber.size(); i++) {
            String dimNumber = formatDimNumber.get(i);
            this.getModel().setValue("dimnumber",dimNumber,i);
            if(CollectionUtils.isNotEmpty(formatInfo)){
                // The first saved format whose dimension matches is used; any later match for the
                // same dimension is ignored.
                for (FixReportTotalTitleFormatDto reportTotalTitleFormatDto : formatInfo) {
                    if(reportTotalTitleFormatDto!=null&&dimNumber.equals(reportTotalTitleFormatDto.getDimNumber())){
                        this.getModel().setValue("format",reportTotalTitleFormatDto.getFormat(),i);
                        break;
                    }
                }
            }
            // getAffixInfo returns an empty set when nothing was saved, so the filter runs safely,
            // and the prefix and suffix cells then stay untouched.
            List<FixReportTotalTitleMuliTextDto> collect = affixInfo.stream().filter(x -> x.getDimnumber().equals(dimNumber)).collect(Collectors.toList());
            if(CollectionUtils.isNotEmpty(collect)){
                // Saved affixes for this dimension are split by type code into prefix and suffix
                // groups.
                Map<String, List<FixReportTotalTitleMuliTextDto>> groupedMap = collect.stream().collect(Collectors.groupingBy(FixReportTotalTitleMuliTextDto::getType));

                List<FixReportTotalTitleMuliTextDto> fixReportTotalTitleMuliTextDtos = groupedMap.get(AffixEnum.prefix.getCode());
                Map<String, String> preMap=new HashMap<>(16);
                if(CollectionUtils.isNotEmpty(fixReportTotalTitleMuliTextDtos)){
                    for (FixReportTotalTitleMuliTextDto fixReportTotalTitleMuliTextDto : fixReportTotalTitleMuliTextDtos) {
                        // Each entry maps its locale id to its text; when two entries share a
                        // locale, the later one replaces the earlier.
                        preMap.put(fixReportTotalTitleMuliTextDto.getLocaleid(),fixReportTotalTitleMuliTextDto.getName());
                    }
                }
                List<FixReportTotalTitleMuliTextDto> fixReportTotalTitleMuliTextDtossuf = groupedMap.get(AffixEnum.suffix.getCode());
                Map<String, String> sufMap=new HashMap<>(16);
                if(CollectionUtils.isNotEmpty(fixReportTotalTitleMuliTextDtossuf)){
                    for (FixReportTotalTitleMuliTextDto fixReportTotalTitleMuliTextDto : fixReportTotalTitleMuliTextDtossuf) {
                        sufMap.put(fixReportTotalTitleMuliTextDto.getLocaleid(),fixReportTotalTitleMuliTextDto.getName());
                    }
                }
                // Both cells are written whenever the dimension has any saved affix, so a
                // dimension with only prefixes gets an empty suffix map.
                this.getModel().setValue("mulisuffix",LocaleString.fromMap(sufMap),i);
                this.getModel().setValue("muliprefix",LocaleString.fromMap(preMap),i);
            }
        }
    }

    /**
     * Converts the passed modelid to a Long, or returns 0L when it is absent; the result selects
     * the model cache for the dropdown.
     */
    @Override
    public Long getModelId() {
        Object modelid = this.getView().getFormShowParameter().getCustomParam("modelid");
        if (modelid != null) {
            return IDUtils.toLong(modelid);
        }
        return 0L;
    }

    /**
     * dimNumbers is expected as a JSON string and parsed into a list; its order sets the order of
     * the grid rows.
     */
    private List<String>getFormatDimNumber(){
        Object dimNumbers = this.getView().getFormShowParameter().getCustomParam("dimNumbers");
        if(dimNumbers != null){
            return (List<String>) SerializationUtils.fromJsonString((String) dimNumbers, List.class);
        }
        return new ArrayList<>(16);
    }

    /**
     * Only a String parameter is decoded, from Base64 serialization; anything else, including
     * absence, yields an empty set.
     */
    protected Set<FixReportTotalTitleMuliTextDto>getAffixInfo(){
        Object fixTotalRowFormat = this.getView().getFormShowParameter().getCustomParam("titalMuliTextDtos");
        if(fixTotalRowFormat instanceof String){
            Set<FixReportTotalTitleMuliTextDto> list = (Set<FixReportTotalTitleMuliTextDto>) SerializationUtils.deSerializeFromBase64((String)fixTotalRowFormat);
            return list;
        }
        return new HashSet<>(16);
    }

    /**
     * The saved formats come as a string that ObjectSerialUtil turns back into a list; when the
     * parameter is absent an empty list is returned.
     */
    protected List<FixReportTotalTitleFormatDto>getFormatInfo(){
        Object fixTotalRowFormat = this.getView().getFormShowParameter().getCustomParam("fixTotalRowFormat");
        if(fixTotalRowFormat != null){
            List<FixReportTotalTitleFormatDto> list = (List<FixReportTotalTitleFormatDto>) ObjectSerialUtil.deSerializedBytes((String) fixTotalRowFormat);
            return list;
        }
        return new ArrayList<>(16);
    }
    /**
     * Returns null when startPosition was not passed, which leaves startpos_y at 0 in the OK
     * handler.
     */
    private String getStartPosition() {
        Object startPosition = this.getView().getFormShowParameter().getCustomParam("startPosition");
        if (startPosition != null) {
            return (String) startPosition;
        }
        return null;
    }
    /**
     * Returns null when areaRange was not passed; the value goes both to the position helper and
     * into every affix entry.
     */
    private String getAreaRange() {
        Object areaRange = this.getView().getFormShowParameter().getCustomParam("areaRange");
        if (areaRange != null) {
            return (String) areaRange;
        }
        return null;
    }

}
