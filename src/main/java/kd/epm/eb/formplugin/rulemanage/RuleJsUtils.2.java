package kd.epm.eb.formplugin.rulemanage;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DBServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.formula.DimMemberPojo;
import kd.epm.eb.common.dao.formula.FormulaMemberPojo;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;
import kd.epm.eb.common.rule.edit.FormulaMembPojo;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.rule.edit.RuleRangMemberPojo;
import kd.epm.eb.common.rule.edit.RuleRangePojo;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.formplugin.rulemanage.utils.RuleUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Static helpers that convert between rule editor pojos (FormulaPojo), stored formula members
 * (FormulaMemberPojo) and rule functions; every member and view lookup goes through the given
 * model cache.
 */
public class RuleJsUtils {
    private static final Log log = LogFactory.getLog(RuleJsUtils.class);

    /**
     * 获取量度成员（成员或维度成员）
     */
    public static String getMetricDimMemberNumberString(RuleManageRowPojo ruleManageRowPojo, String currentDimNumberString){
        // For the Metric dimension, the metric is read from the first formula entry; for any other
        // dimension, it is read from the Metric entry of the rule range. Each path returns null
        // instead of throwing when its list or entry is absent.
        if(SysDimensionEnum.Metric.getNumber().equals(currentDimNumberString)) {
            List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
            if(CollectionUtils.isEmpty(formulaPojoList)){
                return null;
            }
            FormulaPojo formulaPojo = formulaPojoList.get(0);
            // Only entries typed "member" carry a member number; function or other entries give
            // null. The converters below set this type.
            if(formulaPojo != null && "member".equals(formulaPojo.getTypeString())) {
                return formulaPojo.getNumberString();
            }
            return null;
        } else {
            RuleRangePojo ruleRangePojo = LambdaUtils.getTarget(ruleManageRowPojo.getRuleRangePojoList(), item -> SysDimensionEnum.Metric.getNumber().equals(item.getNumberString()));
            if(ruleRangePojo == null){
                return null;
            }
            List<RuleRangMemberPojo> ruleRangMemberPojoList = ruleRangePojo.getRuleRangMemberPojoList();
            if(CollectionUtils.isEmpty(ruleRangMemberPojoList)){
                return null;
            }
            return ruleRangMemberPojoList.get(0).getNumberString();
        }
    }

    public static FormulaPojo ruleFunctionToFunctionFormulaPojo(IModelCacheHelper modelCache, IRuleFunction ruleFunction) {

        String functionName = ruleFunction.getFunctionName();
        RuleFunctionEnum functionEunm = RuleFunctionEnum.getFunctionEnumByName(functionName);
        Class<?> clazz = null;
        try {
            // The converter is found by name: "<short name>FunctionConvert" in the convert
            // package. It must have a public no-arg constructor and a public
            // convertToFormulaPojo(IModelCacheHelper, IRuleFunction). Renaming an enum short name
            // or a converter class breaks this lookup with no compile error.
            clazz = Class.forName("kd.epm.eb.formplugin.rulemanage.functionEdit.convert."+ functionEunm.getShortName() + "FunctionConvert");
            Object instance = clazz.newInstance();
            Method method = clazz.getMethod("convertToFormulaPojo", IModelCacheHelper.class, IRuleFunction.class);
            Object returnz = method.invoke(instance,modelCache, ruleFunction);
            return (FormulaPojo)returnz;
        } catch (Exception e) {
            RuleJsUtils.log.error("convertToFormulaPojo:", e);
            throw new KDBizException(ResManager.loadResFormat("%1函数转换异常，请检查。", "RuleJsUtils_3", "epm-eb-formplugin", new Object[]{functionEunm.getName()}));
        }
    }

    public static IRuleFunction functionFormulaPojoToRuleFunction(IModelCacheHelper modelCache, FormulaPojo formulaPojo) {

        String functionName = formulaPojo.getToolEnumKeyString();
        RuleFunctionEnum functionEunm = RuleFunctionEnum.getFunctionEnumByName(functionName);
        Class<?> clazz = null;
        try {
            // Same naming rule as the forward conversion, but the converter must also expose
            // convertToFunction(IModelCacheHelper, FormulaPojo).
            clazz = Class.forName("kd.epm.eb.formplugin.rulemanage.functionEdit.convert."+ functionEunm.getShortName() + "FunctionConvert");
            Object instance = clazz.newInstance();
            Method method = clazz.getMethod("convertToFunction", IModelCacheHelper.class,FormulaPojo.class);
            Object returnz = method.invoke(instance,modelCache, formulaPojo);
            return (IRuleFunction)returnz;
        } catch (Exception e) {
            RuleJsUtils.log.error("convertToFunctionError:", e);
            throw new KDBizException(ResManager.loadResFormat("%1函数转换异常，请检查。", "RuleJsUtils_3", "epm-eb-formplugin", new Object[]{functionEunm.getName()}));
        }
    }



    /**
     * FormulaMemberPojo转为FormulaPojo
     */
    public static FormulaPojo toFormulaPojo(IModelCacheHelper modelCacheHelper, FormulaMemberPojo accountMemberPojo) {
        // Builds the editor pojo from a stored member. Account references fill the main fields;
        // every other dimension becomes a not-main entry.
        FormulaPojo accountFormulaPojo = new FormulaPojo();
        accountFormulaPojo.setUuidString(StrUtils.getSimpleUuidIdString());
        accountFormulaPojo.setKeyString(accountMemberPojo.getMemberKey());
        accountFormulaPojo.setCallbackMethodNameString("showMembRange");
        List<FormulaMembPojo> notMainMemberList = new ArrayList<>(16);
        for (DimMemberPojo refDimMember : accountMemberPojo.getRefDimMembers()) {
            Long viewId = refDimMember.getViewId();
            String dimNumber = refDimMember.getDimNumber();
            Member member = modelCacheHelper.getMember(dimNumber, viewId, refDimMember.getNumber());
            String viewIdStr = IDUtils.toString(viewId);
            String viewNumber = RuleUtils.getViewNumber(modelCacheHelper, dimNumber, viewId);
            //主维度为科目
            if(SysDimensionEnum.Account.getNumber().equals(dimNumber)){
                // A new global id is drawn on every call, so converting the same member twice
                // yields different ids. If several Account references exist, the last one wins.
                accountFormulaPojo.setIdString(Convert.toStr(DBServiceHelper.genGlobalLongId()) );
                accountFormulaPojo.setMainMemberIdString(member.getId().toString());
                accountFormulaPojo.setMainMemberNumberString(member.getNumber());
                accountFormulaPojo.setValueString(member.getName());
                accountFormulaPojo.setNumberString(member.getNumber());
                accountFormulaPojo.setShowNumberString(member.getShowNumber());
                accountFormulaPojo.setViewIdString(viewIdStr);
                accountFormulaPojo.setViewNumberString(viewNumber);
                continue;
            }
            //其他维度
            FormulaMembPojo formulaMembPojo = new FormulaMembPojo();
            formulaMembPojo.setMemberIdString(member.getId().toString());
            formulaMembPojo.setDimNumber(dimNumber);
            formulaMembPojo.setNumberString(member.getNumber());
            formulaMembPojo.setShowNumberString(member.getShowNumber());
            formulaMembPojo.setNameString(member.getName());
            formulaMembPojo.setViewIdString(viewIdStr);
            formulaMembPojo.setViewNumberString(viewNumber);
            // The dimension name is left unset when the dimension number is blank or the cache has
            // no such dimension.
            LambdaUtils.run(() -> {
                if (StringUtils.isBlank(formulaMembPojo.getDimNumber())) return;
                Dimension dimension = modelCacheHelper.getDimension(formulaMembPojo.getDimNumber());
                if (dimension == null) return;
                formulaMembPojo.setDimensionNameString(dimension.getName());
            });
            notMainMemberList.add(formulaMembPojo);
        }
        accountFormulaPojo.setNotMainMemberList(notMainMemberList);
        accountFormulaPojo.setTypeString("member");
        return accountFormulaPojo;
    }

    /**
     * FormulaMemberPojo转为FormulaPojo
     * 用主维度传
     */
    public static FormulaPojo toFormulaPojoByMainDim(IModelCacheHelper modelCacheHelper, FormulaMemberPojo accountMemberPojo) {
        FormulaPojo accountFormulaPojo = new FormulaPojo();
        accountFormulaPojo.setUuidString(StrUtils.getSimpleUuidIdString());
        accountFormulaPojo.setKeyString(accountMemberPojo.getMemberKey());
        accountFormulaPojo.setCallbackMethodNameString("showMembRange");
        List<DimMemberPojo> refDimMembers = accountMemberPojo.getRefDimMembers();
        // The main dimension is taken from the first reference, so an empty reference list fails
        // here with IndexOutOfBoundsException. The main view comes from the pojo, not from that
        // reference.
        String mainDimNumber = refDimMembers.get(0).getDimNumber();
        accountFormulaPojo.setMainDimNumber(mainDimNumber);
        Long mainViewId = accountMemberPojo.getMainViewId();
        String viewIdStr = IDUtils.toString(mainViewId);
        accountFormulaPojo.setViewIdString(viewIdStr);
        String mainViewNumber = RuleUtils.getViewNumber(modelCacheHelper, mainDimNumber, mainViewId);
        accountFormulaPojo.setViewNumberString(mainViewNumber);

        List<FormulaMembPojo> notMainMemberList = new ArrayList<>(16);
        StringBuilder nameSb = new StringBuilder();
        StringBuilder numberSb = new StringBuilder();
        StringBuilder showNumberSb = new StringBuilder();
        for (DimMemberPojo refDimMember : refDimMembers) {
            Long viewId = refDimMember.getViewId();
            String dimNumber = refDimMember.getDimNumber();
            String viewNumber = RuleUtils.getViewNumber(modelCacheHelper, dimNumber, viewId);
            Member member = modelCacheHelper.getMember(dimNumber, viewId, refDimMember.getNumber());
            // The member whose id equals the main dimension member id fills the main fields. Every
            // other reference becomes a not-main entry. All references, main included, go into the
            // joined value, number and show-number strings in list order.
            if(accountMemberPojo.getMainDimMemberId().equals(member.getId())){
                accountFormulaPojo.setIdString(Convert.toStr(DBServiceHelper.genGlobalLongId()) );
                accountFormulaPojo.setMainMemberIdString(member.getId().toString());
                accountFormulaPojo.setMainMemberNumberString(member.getNumber());
                accountFormulaPojo.setShowNumberString(member.getShowNumber());
                nameSb.append(member.getName()).append("|");
                numberSb.append(member.getNumber()).append("|");
                showNumberSb.append(member.getShowNumber()).append("|");
                continue;
            }
            FormulaMembPojo formulaMembPojo = new FormulaMembPojo();
            formulaMembPojo.setMemberIdString(member.getId().toString());
            formulaMembPojo.setDimNumber(dimNumber);
            formulaMembPojo.setNumberString(member.getNumber());
            formulaMembPojo.setShowNumberString(member.getShowNumber());
            formulaMembPojo.setNameString(member.getName());
            formulaMembPojo.setViewIdString(IDUtils.toString(viewId));
            formulaMembPojo.setViewNumberString(viewNumber);
            nameSb.append(member.getName()).append("|");
            numberSb.append(member.getNumber()).append("|");
            showNumberSb.append(member.getShowNumber()).append("|");
            LambdaUtils.run(() -> {
                if (StringUtils.isBlank(formulaMembPojo.getDimNumber())) return;
                Dimension dimension = modelCacheHelper.getDimension(formulaMembPojo.getDimNumber());
                if (dimension == null) return;
                formulaMembPojo.setDimensionNameString(dimension.getName());
            });
            notMainMemberList.add(formulaMembPojo);
        }
        // Each builder got one trailing "|" per reference, so this strips the last one. For
        // example, names A and B give "A|B|", which becomes "A|B".
        nameSb.setLength(nameSb.length() - 1);
        numberSb.setLength(numberSb.length() - 1);
        showNumberSb.setLength(showNumberSb.length() - 1);
        accountFormulaPojo.setValueString(nameSb.toString());
        accountFormulaPojo.setNumberString(numberSb.toString());
        accountFormulaPojo.setShowNumberString(showNumberSb.toString());
        accountFormulaPojo.setNotMainMemberList(notMainMemberList);
        accountFormulaPojo.setTypeString("member");
        return accountFormulaPojo;
    }

    /**
     * FormulaPojo转为FormulaMemberPojo
     */
    public static FormulaMemberPojo toFormulaMemberPojo(IModelCacheHelper modelCacheHelper, FormulaPojo accountFormulaPojo){

        FormulaMemberPojo accountMemberPojo = new FormulaMemberPojo();

        Long modelId = modelCacheHelper.getModelobj().getId();
        // The Account member is resolved with a null view. This method always treats Account as
        // the main dimension, whatever main dimension the pojo names.
        DimensionViewServiceHelper.getInstance();
        accountMemberPojo.setMemberKey(accountFormulaPojo.getKeyString());
        List<DimMemberPojo> refDimMembers = new ArrayList<>(10);
        accountMemberPojo.setRefDimMembers(refDimMembers);

        String mainMemberNumber = accountFormulaPojo.getNumberString();
        Member accountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null, mainMemberNumber);
        accountMemberPojo.setMainDimMemberId(accountMember.getId());
        DimMemberPojo accountDimMemberPojo = new DimMemberPojo();
        accountDimMemberPojo.setDimNumber(SysDimensionEnum.Account.getNumber());
        accountDimMemberPojo.setDimShortNumber(SysDimensionEnum.Account.getShortNumber());
        accountDimMemberPojo.setId(accountMember.getId());
        accountDimMemberPojo.setNumber(accountMember.getNumber());
        accountDimMemberPojo.setLongNumber(accountMember.getLongNumber());
        accountDimMemberPojo.setName(accountMember.getName());

        refDimMembers.add(accountDimMemberPojo);
        // The map goes from dimension id to (view number → view id). It is queried once per call,
        // not once per member.
        Map<Long, Map<String, Long>> dimViewMap = DimensionViewServiceHelper.getInstance().queryDimViewMap(modelId);
        List<FormulaMembPojo> notMainMemberList = accountFormulaPojo.getNotMainMemberList();
        for (FormulaMembPojo formulaMembPojo : notMainMemberList) {
            String dimNumber = formulaMembPojo.getDimNumber();
            Dimension dimension = modelCacheHelper.getDimension(dimNumber);
            String viewNumberString = formulaMembPojo.getViewNumberString();
            Map<String, Long> viewMap = dimViewMap.get(dimension.getId());
            // The view id falls back to 0 when the dimension has no views or the view number is
            // unknown. For example, with {"V1"→5}, "V1" gives 5 and "V2" gives 0.
            Long viewId = viewMap == null ? Long.valueOf(0L) :viewMap.getOrDefault(viewNumberString, 0L);
            Member member = modelCacheHelper.getMember(dimNumber, viewId, formulaMembPojo.getNumberString());

            DimMemberPojo dimMemberPojo = new DimMemberPojo();
            dimMemberPojo.setDimNumber(dimNumber);
            dimMemberPojo.setDimShortNumber(dimension.getShortNumber());
            dimMemberPojo.setId(member.getId());
            dimMemberPojo.setNumber(member.getNumber());
            dimMemberPojo.setLongNumber(member.getLongNumber());
            dimMemberPojo.setName(member.getName());
            dimMemberPojo.setViewId(viewId);
            dimMemberPojo.setViewNumber(RuleUtils.getViewNumber(modelCacheHelper, dimNumber, viewId));
            refDimMembers.add(dimMemberPojo);
        }

        return accountMemberPojo;
    }

    /**
     * FormulaPojo转为FormulaMemberPojo
     */
    public static FormulaMemberPojo toFormulaMemberPojoByMainDim(IModelCacheHelper modelCacheHelper, FormulaPojo accountFormulaPojo, Long ruleId){
        FormulaMemberPojo accountMemberPojo = new FormulaMemberPojo();
        Long modelId = modelCacheHelper.getModelobj().getId();
        DimensionViewServiceHelper instance = DimensionViewServiceHelper.getInstance();
        Map<Long, Map<String, Long>> dimViewMap = instance.queryDimViewMap(modelId);
        accountMemberPojo.setMemberKey(accountFormulaPojo.getKeyString());
        List<DimMemberPojo> refDimMembers = new ArrayList<>(10);
        accountMemberPojo.setRefDimMembers(refDimMembers);

        String mainDimNumber = accountFormulaPojo.getMainDimNumber();
        // Pojos that carry no main dimension are read as Account-based.
        if(StringUtils.isEmpty(mainDimNumber)){
            mainDimNumber = SysDimensionEnum.Account.getNumber();
        }
        Dimension dimension = modelCacheHelper.getDimension(mainDimNumber);

        String viewNumberString = accountFormulaPojo.getViewNumberString();
        Map<String, Long> viewMap = dimViewMap.get(dimension.getId());
        // Same fallback to view 0 as for the other members. The stored view number is kept as
        // given, even when it resolved to no view.
        Long viewId = (viewMap == null? Long.valueOf(0L) :viewMap.getOrDefault(viewNumberString, 0L));
        accountMemberPojo.setMainViewId(viewId);
        accountMemberPojo.setMainViewNumber(viewNumberString);

        String mainMemNumber = accountFormulaPojo.getMainMemberNumberString();
        // When the editor pojo has no main member number, it is looked up through the rule id. If
        // it is still empty, the rule is rejected with a request to upgrade old rules first.
        if(StringUtils.isEmpty(mainMemNumber)){
            mainMemNumber = getMainMemNumberByFormulaAccTable(accountFormulaPojo, ruleId, mainDimNumber);
            if(StringUtils.isEmpty(mainMemNumber)){
                throw new KDBizException(ResManager.loadKDString("函数无维度组合主成员，请先在规则列表升级旧规则。", "RuleJsUtils_2", "epm-eb-formplugin", new Object[0]));
            }
        }
        Member mainMember = modelCacheHelper.getMember(mainDimNumber, viewId, mainMemNumber);
        accountMemberPojo.setMainDimMemberId(mainMember.getId());
        DimMemberPojo mainDimMemberPojo = new DimMemberPojo();
        mainDimMemberPojo.setDimNumber(mainDimNumber);
        mainDimMemberPojo.setDimShortNumber(dimension.getShortNumber());
        mainDimMemberPojo.setId(mainMember.getId());
        mainDimMemberPojo.setNumber(mainMember.getNumber());
        mainDimMemberPojo.setLongNumber(mainMember.getLongNumber());
        mainDimMemberPojo.setName(mainMember.getName());
        mainDimMemberPojo.setViewId(viewId);
        // The main entry keeps the pojo's view number as is. The other entries recompute theirs
        // from the resolved view id.
        mainDimMemberPojo.setViewNumber(viewNumberString);

        refDimMembers.add(mainDimMemberPojo);
        List<FormulaMembPojo> notMainMemberList = accountFormulaPojo.getNotMainMemberList();
        for (FormulaMembPojo formulaMembPojo : notMainMemberList) {
            String viewNumberStrNotMain = formulaMembPojo.getViewNumberString();
            String dimNumber = formulaMembPojo.getDimNumber();
            Dimension _dimension = modelCacheHelper.getDimension(dimNumber);
            Map<String, Long> _viewMap = dimViewMap.get(_dimension.getId());
            Long viewIdNotMain = (_viewMap == null? Long.valueOf(0L) : _viewMap.getOrDefault(viewNumberStrNotMain, 0L));
            Member member = modelCacheHelper.getMember(dimNumber, viewIdNotMain, formulaMembPojo.getNumberString());

            DimMemberPojo dimMemberPojo = new DimMemberPojo();
            dimMemberPojo.setDimNumber(dimNumber);
            dimMemberPojo.setDimShortNumber(_dimension.getShortNumber());
            dimMemberPojo.setId(member.getId());
            dimMemberPojo.setNumber(member.getNumber());
            dimMemberPojo.setLongNumber(member.getLongNumber());
            dimMemberPojo.setName(member.getName());
            dimMemberPojo.setViewId(viewIdNotMain);
            dimMemberPojo.setViewNumber(RuleUtils.getViewNumber(modelCacheHelper, dimNumber, viewIdNotMain));
            refDimMembers.add(dimMemberPojo);
        }

        return accountMemberPojo;
    }

}
