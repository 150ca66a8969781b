/*
 * Collects the dimension members that a distribution scheme's templates reference. It stores their
 * ids in the scheme context's selected-member map, keyed first by dimension number and then by
 * view id. The constructor makes sure that map exists. The member-level parse reads the template
 * model's dimension views and dataset id, so setTemplateModel must be called before it. The list
 * parse sorts each member into property, variable or plain member and then hands it to the
 * member-level parse. The three-argument parse only registers an empty slot for a dimension and
 * view.
 */
package kd.epm.eb.formplugin.erp.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.epm.eb.business.erp.dto.DisSchemeContext;
import kd.epm.eb.business.erp.templateparse.IErpSchemeTemplateParser;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;
import kd.epm.eb.common.enums.dimensionEnums.RangeF7PropertyCataEnum;
import kd.epm.eb.common.enums.dimensionEnums.ViewMemberSourceEnum;
import kd.epm.eb.common.enums.template.TemplateAreaEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil;

public class ErpSchemeDimensionParser implements IErpSchemeTemplateParser {

    private DisSchemeContext schemeContext;
    private IModelCacheHelper modelCacheHelper;
    private ITemplateModel templateModel;

    /**
     * Creates the selected-member map on the passed context when it is missing, so every later
     * parse call can write into it without a null check.
     */
    public ErpSchemeDimensionParser(DisSchemeContext schemeContext, IModelCacheHelper modelCacheHelper) {
        this.schemeContext = schemeContext;
        if( schemeContext.getSelectedMemberIds() == null ){
            schemeContext.setSelectedMemberIds(new HashMap<>(16));
        }
        this.modelCacheHelper = modelCacheHelper;
    }


    @Override
    public void setTemplateModel(ITemplateModel templateModel) {
        this.templateModel = templateModel;
    }

    @Override
    public boolean parse(RangeF7PropertyCataEnum rangeF7PropertyCataEnum, TemplateAreaEnum area, String areaIndex, String dimNumber, IDimensionMember member, int index, String type) {
        // Only Member entries are resolved; Property and Var entries do nothing. Both branches
        // return true, so the result never reports a failure.
        if( RangeF7PropertyCataEnum.Member == rangeF7PropertyCataEnum ){
            // 有成员
            if( member != null ){
                // 视图ID
                Long viewId = (Long)templateModel.getDimensionView().get(dimNumber);
                // An area-specific view stored under "dimNumber_areaIndex" overrides the
                // dimension's general view, but only when that key has a value. For example,
                // dimension "X" in area "2" uses the view under "X_2" if present, otherwise the
                // one under "X".
                if( areaIndex != null ){
                    String viewkey = dimNumber + "_" + areaIndex;
                    if( templateModel.getDimensionView().get(viewkey) != null ){
                        viewId = (Long)templateModel.getDimensionView().get(viewkey);
                    }
                }
                // For Account, the template's dataset id becomes the map key; any other dimension
                // with no view falls back to key 0.
                if(SysDimensionEnum.Account.getNumber().equals(dimNumber)){
                    viewId = templateModel.getTemplateBaseInfo().getDatasetID();
                }else if(viewId == null){
                    viewId = 0L;
                }

                String _dimNumber = dimNumber;
                Long _viewId = viewId;
                // Account members are still looked up with view 0, so the dataset id serves only
                // as the grouping key in the selected-member map.
                if(SysDimensionEnum.Account.getNumber().equals(dimNumber)){
                    _viewId = 0L;
                }
                Member m = null;
                // When IDUtils treats the id as null, the member is found by number, and an entry
                // with an empty number is skipped. Otherwise it is found by id.
                if (IDUtils.isNull(member.getId())){
                    if (StringUtils.isNotEmpty(member.getNumber())){
                        m = modelCacheHelper.getMember(_dimNumber, _viewId, member.getNumber());
                    }
                }else {
                    m = modelCacheHelper.getMember(_dimNumber, _viewId, member.getId());
                }
                if( m != null ){
                    // The dimension/view slot is created for every resolved member, even for
                    // preset or Entity members that are not added below, so the slot exists in the
                    // map.
                    schemeContext.getSelectedMemberIds().computeIfAbsent(_dimNumber, k -> new HashMap<>(16)).computeIfAbsent(viewId, k -> new ArrayList<>(16));
                    // 判断成员是否为预置成员
                    boolean isPreset = false;
                    // Dimensions in View.NoViewDimNums read the preset flag against
                    // MemberSourceEnum; all others use ViewMemberSourceEnum.
                    if( View.NoViewDimNums.contains(_dimNumber) ){
                        isPreset = MemberSourceEnum.PRESET.getIndex().equals(m.getSource());
                    }else{
                        isPreset = ViewMemberSourceEnum.PRESET.getIndex().equals(m.getSource());
                    }
                    // Preset members and every Entity member are left out. add appends to a list,
                    // so the same member referenced twice is stored twice.
                    if( !isPreset && !SysDimensionEnum.Entity.getNumber().equals(_dimNumber) ){
                        schemeContext.getSelectedMemberIds().get(_dimNumber).get(viewId).add(m.getId());
                    }
                }
            }
            return true;
        }
        return true;
    }

    @Override
    public void parse(TemplateAreaEnum templateAreaEnum, String areaIndex, String dimNumber, List<? extends IDimensionMember> members, int index, String type) {
        if( members != null ){
            for(IDimensionMember member : members ){
                // Property is checked before the variable test, so a property entry whose number
                // looks like a variable stays Property. The boolean returned by the delegate is
                // ignored.
                RangeF7PropertyCataEnum rangeF7PropertyCataEnum = RangeF7PropertyCataEnum.Member;
                if( RangeF7PropertyCataEnum.Property.getIndex().equals(member.getType())){
                    rangeF7PropertyCataEnum = RangeF7PropertyCataEnum.Property;
                }else if( TemplateVarCommonUtil.checkIsVar(member.getNumber(), dimNumber) ){
                    rangeF7PropertyCataEnum = RangeF7PropertyCataEnum.Var;
                }
                this.parse(rangeF7PropertyCataEnum, templateAreaEnum, areaIndex, dimNumber, member, index, type);
            }
        }
    }

    @Override
    public void parse(String dimKey, String dimNumber, Long viewId){
        // Registers an empty slot even when the dimension has no members. An empty dimension
        // number, or a view id that IDUtils treats as null, is ignored.
        if (StringUtils.isNotEmpty(dimNumber) && IDUtils.isNotNull(viewId)) {
            schemeContext.getSelectedMemberIds().computeIfAbsent(dimNumber, k -> new HashMap<>(16)).computeIfAbsent(viewId, k -> new ArrayList<>(16));
        }
    }

}
