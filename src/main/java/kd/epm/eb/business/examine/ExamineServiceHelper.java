/*
 * Turns examine formulas between stored and display form, and upgrades examine scopes. For display
 * the steps run in order: findMembInfoStr pulls out the bracketed references, and mapDimMembNums
 * groups them by dimension. qureyDimMembInfo then looks up names in the model cache, and
 * changeFormulaShow rewrites the formula with those names and the template names. The upgrade and
 * check methods work on stored eb_examine rows directly.
 */
package kd.epm.eb.business.examine;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.examine.bo.ExamineViewMember;
import kd.epm.eb.common.model.DynamicInfoCollection;

/**
 * 勾稽关系公式的解析与显示。公式中成员引用写作 [维度.成员,维度.成员]，模板引用写作 {T:模板id}，
 * 例如 [Account.A1] = [Account.A2] + [Account.A3,Entity.E1]。
 */
public class ExamineServiceHelper {

    /**
     * Captures everything between a [ and the next ], so brackets cannot nest:
     * "[Account.A3,Entity.E1]" gives "Account.A3,Entity.E1".
     */
    private static final Pattern MEMBER_REF = Pattern.compile("\\[([^\\]]*)\\]");
    /**
     * Only digits after T: match, so a brace reference holding any other text is left as it is.
     */
    private static final Pattern TEMPLATE_REF = Pattern.compile("\\{T:(\\d+)\\}");
    private static final ExamineServiceHelper INSTANCE = new ExamineServiceHelper();

    public static ExamineServiceHelper getInstance() {
        return INSTANCE;
    }

    /** 公式中的成员引用（方括号内的文本）加入列表 */
    public static void findMembInfoStr(List<String> membInfoStrList, String formula) {
        // A null formula adds nothing instead of failing; the list is appended to, never cleared.
        Matcher matcher = MEMBER_REF.matcher(formula == null ? "" : formula);
        while (matcher.find()) {
            membInfoStrList.add(matcher.group(1));
        }
    }

    /** 成员引用按维度归集：维度编码 → 引用的成员；体系、业务模型与视图未给出时按维度本身 */
    public static Map<String, Set<ExamineViewMember>> mapDimMembNums(Long modelId, List<String> membInfoStrList, Long bizModelId,
                                                                     Map<String, Long> viewMap) {
        Map<String, Set<ExamineViewMember>> result = new HashMap<>(8);
        for (String membInfo : membInfoStrList) {
            for (String part : membInfo.split(",")) {
                int dot = part.indexOf('.');
                // A part with no dot, or with the dot first, has no dimension and is skipped; for
                // the class example the result is Account → A1, A2, A3 and Entity → E1.
                if (dot > 0) {
                    String dim = part.substring(0, dot).trim();
                    result.computeIfAbsent(dim, k -> new LinkedHashSet<>(8)).add(new ExamineViewMember(dim, part.substring(dot + 1).trim()));
                }
            }
        }
        return result;
    }

    /** 引用成员的名称：维度编码 → 成员编码 → 名称 */
    public static Map<String, DynamicInfoCollection> qureyDimMembInfo(Map<String, Set<ExamineViewMember>> dimMapMembNums, Long modelId) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Map<String, DynamicInfoCollection> result = new HashMap<>(8);
        dimMapMembNums.forEach((dim, members) -> {
            DynamicInfoCollection names = new DynamicInfoCollection();
            for (ExamineViewMember viewMember : members) {
                Member member = modelCache.getMember(dim, viewMember.getMemberNumber());
                // A number the model does not know keeps the number itself as its display name.
                names.put(viewMember.getMemberNumber(), member == null ? viewMember.getMemberNumber() : member.getName());
            }
            result.put(dim, names);
        });
        return result;
    }

    /** 显示用的公式：成员编码换成名称（主维度以外的成员带维度名），模板引用换成模板名称 */
    public static String changeFormulaShow(String formula, Map<String, DynamicInfoCollection> dimMembFullInfo, Map<Long, String> templateInfoMap,
                                           Dimension mainDimension) {
        StringBuffer shown = new StringBuffer();
        Matcher matcher = MEMBER_REF.matcher(formula);
        while (matcher.find()) {
            StringBuilder names = new StringBuilder();
            for (String part : matcher.group(1).split(",")) {
                int dot = part.indexOf('.');
                // A part without a dimension prefix, or with the dot first, is taken as a
                // main-dimension member; when dot is -1, substring(0) keeps the whole part as the
                // number.
                String dim = dot > 0 ? part.substring(0, dot).trim() : mainDimension.getNumber();
                String number = part.substring(dot + 1).trim();
                DynamicInfoCollection dimNames = dimMembFullInfo.get(dim);
                String name = dimNames == null ? number : dimNames.getOrDefault(number, number);
                // Main-dimension members show the name alone, while others keep the dimension
                // number in front. With Account as the main dimension, "[Account.A3,Entity.E1]"
                // becomes "[nameOfA3,Entity.nameOfE1]".
                names.append(names.length() == 0 ? "" : ",").append(dim.equals(mainDimension.getNumber()) ? name : dim + "." + name);
            }
            // quoteReplacement keeps $ and \ in names literal instead of reading them as group
            // references.
            matcher.appendReplacement(shown, Matcher.quoteReplacement("[" + names + "]"));
        }
        matcher.appendTail(shown);
        // Template references are replaced in a second pass over the text whose members are
        // already replaced; an id missing from templateInfoMap keeps its digits, so {T:42} shows
        // as {42}.
        Matcher templates = TEMPLATE_REF.matcher(shown.toString());
        StringBuffer result = new StringBuffer();
        while (templates.find()) {
            String name = templateInfoMap.get(Long.valueOf(templates.group(1)));
            templates.appendReplacement(result, Matcher.quoteReplacement("{" + (name == null ? templates.group(1) : name) + "}"));
        }
        templates.appendTail(result);
        return result.toString();
    }

    /**
     * 勾稽关系适用范围的升级：没有自己范围的勾稽关系取所在分组的成员范围。给出升级了几条，没有要升级的时为空。
     */
    public String upgradeExamineRangeData(Long modelId) {
        int upgraded = 0;
        for (DynamicObject examine : BusinessDataServiceHelper.load("eb_examine", "id,group,scopeentry.dimension,scopeentry.members",
                new QFilter("model", "=", modelId).toArray())) {
            if (!examine.getDynamicObjectCollection("scopeentry").isEmpty()) {
                continue;
            }
            // The group field may come back as a loaded object or as a bare id, so the key is
            // taken from either.
            DynamicObject group = BusinessDataServiceHelper.loadSingle(examine.get("group") instanceof DynamicObject
                    ? ((DynamicObject) examine.get("group")).getPkValue() : examine.get("group"), "eb_examinecategory");
            // Examines with their own scope, a missing group, or a group without scope are left
            // alone and not counted.
            if (group == null || group.getDynamicObjectCollection("scopeentry").isEmpty()) {
                continue;
            }
            for (DynamicObject scope : group.getDynamicObjectCollection("scopeentry")) {
                DynamicObject copy = examine.getDynamicObjectCollection("scopeentry").addNew();
                copy.set("dimension", scope.getString("dimension"));
                copy.set("members", scope.getString("members"));
            }
            // Each upgraded examine is saved by itself, so one that fails partway leaves the
            // earlier ones stored.
            SaveServiceHelper.save(new DynamicObject[]{examine});
            upgraded++;
        }
        // Three upgraded examines give the message with 3; none gives the empty string.
        return upgraded == 0 ? "" : ResManager.loadResFormat("已升级%1条勾稽关系的适用范围。", "ExamineServiceHelper_0", "epm-eb-formplugin", upgraded);
    }

    /** 体系中是否每条勾稽关系都有了适用范围 */
    public static boolean examineUpgrade(Long modelId) {
        for (DynamicObject examine : BusinessDataServiceHelper.load("eb_examine", "id,scopeentry.dimension",
                new QFilter("model", "=", modelId).toArray())) {
            // Stops at the first examine without scope; a model with no examines counts as
            // upgraded.
            if (examine.getDynamicObjectCollection("scopeentry").isEmpty()) {
                return false;
            }
        }
        return true;
    }
}
