/*
 * Second and last wizard step of the distribution scheme. It lists the members that the selected
 * templates reference and stores them in the context as dimension number to view to member ids.
 * loadData fills the memberentry grid from eb_memberquote through the scheme model's cache.
 * storeData turns the grid rows into that context map, and getSaveData turns the map into detail
 * beans under the dimension strategy. TemplateWizard also runs loadData and storeData whenever the
 * template selection changes, so this list follows the templates.
 */
package kd.epm.eb.formplugin.erp.wizard;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import kd.epm.eb.business.erp.dto.DisSchemeContext;
import kd.epm.eb.business.erp.enums.BizEntityLoadProperty;
import kd.epm.eb.business.erp.enums.EbStrategyEnum;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.formplugin.erp.scheme.main.ErpSchemeMainPlugin;
import kd.epm.epbs.business.erp.bean.McDisSchemeDetailSaveBean;

/**
 * 分发方案向导：维度，方案分发的各维度成员（维度编码 → 视图id → 成员id），即所选模板引用的成员（分录 memberentry）
 */
public class DimensionWizard implements IWizard {

    private static final String MEMBER_ENTRY = "memberentry";

    @Override
    public int getIndex() {
        // Index 1 places it after the template step, and hasNext false makes it the final step.
        return 1;
    }

    @Override
    public boolean hasPrevious() {
        return true;
    }

    @Override
    public boolean hasNext() {
        return false;
    }

    /**
     * 列出所选模板引用的成员（模板的成员引用 eb_memberquote），按维度、成员排列
     */
    @Override
    public boolean loadData(ErpSchemeMainPlugin plugin) {
        List<Long> templateIds = plugin.getSchemeContext().getSelectedTemplateIds();
        IDataModel model = plugin.getModel();
        // The grid is cleared before the empty check, so with no templates the step shows, and
        // later stores, no members.
        model.deleteEntryData(MEMBER_ENTRY);
        if (templateIds == null || templateIds.isEmpty()) {
            return true;
        }
        // Only template-type quotes of the selected templates are read, sorted by dimension number
        // and then member id, which becomes the row order.
        DynamicObjectCollection quotes = QueryServiceHelper.query("eb_memberquote", "dimension.number as dimnumber, memberid",
                new QFilter[]{new QFilter("resourcetype", "=", MemberQuoteResourceEnum.Template.getType()), new QFilter("resourceid", "in", templateIds)},
                "dimension.number, memberid");
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(plugin.getSchemeContext().getSchemeBean().getModelId());
        Set<String> added = new HashSet<>(16);
        for (DynamicObject quote : quotes) {
            Member member = modelCache.getMember(quote.getString("dimnumber"), quote.getLong("memberid"));
            // Members missing from the model cache are skipped, and the key dimension|member id
            // keeps each member once even when several templates quote it; member 5 of dimension A
            // quoted by two templates gives one row.
            if (member == null || !added.add(quote.getString("dimnumber") + '|' + member.getId())) {
                continue;
            }
            int row = model.createNewEntryRow(MEMBER_ENTRY);
            model.setValue("dimnumber", quote.getString("dimnumber"), row);
            model.setValue("memberid", member.getId(), row);
            model.setValue("membernumber", member.getNumber(), row);
            model.setValue("membername", member.getName(), row);
        }
        return true;
    }

    @Override
    public boolean validate(ErpSchemeMainPlugin plugin) {
        // The member list is derived from the templates rather than chosen here, so leaving this
        // step always passes.
        return true;
    }

    /**
     * 步骤中列出的成员记入上下文：维度编码 → 视图（成员树为0）→ 成员id
     */
    @Override
    public void storeData(ErpSchemeMainPlugin plugin) {
        // Rebuilt from the grid on each call and replacing the earlier selection; every member
        // goes under view 0, the member tree.
        Map<String, Map<Long, List<Long>>> members = new TreeMap<>();
        for (DynamicObject row : plugin.getModel().getEntryEntity(MEMBER_ENTRY)) {
            members.computeIfAbsent(row.getString("dimnumber"), key -> new HashMap<>(1))
                    .computeIfAbsent(0L, key -> new ArrayList<>(16)).add(row.getLong("memberid"));
        }
        DisSchemeContext context = plugin.getSchemeContext();
        context.setSelectedMemberIds(members);
        // The context is a parsed copy, so it is written back for the change to last.
        plugin.setSchemeContext(context);
    }

    @Override
    public Map<String, List<McDisSchemeDetailSaveBean>> getSaveData(ErpSchemeMainPlugin plugin) {
        DisSchemeContext context = plugin.getSchemeContext();
        List<McDisSchemeDetailSaveBean> beans = new ArrayList<>(16);
        if (context.getSelectedMemberIds() != null) {
            context.getSelectedMemberIds().forEach((dimNumber, viewMembers) -> {
                // 成员存于维度的成员树实体，自定义维度为自定义成员树
                SysDimensionEnum dimension = SysDimensionEnum.getEnumByNumber(dimNumber);
                // A dimension number that SysDimensionEnum does not know is treated as a
                // user-defined dimension.
                String entity = dimension == null ? BizEntityLoadProperty.MEMBER_USERDEFINED.getEntityNumber() : dimension.getMemberTreemodel();
                viewMembers.values().forEach(ids -> ids.forEach(id -> beans.add(new McDisSchemeDetailSaveBean(entity, id))));
            });
        }
        // Always a single entry under the dimension strategy number, holding an empty list when no
        // members are selected.
        return Collections.singletonMap(EbStrategyEnum.DIMENSION.getNumber(), beans);
    }
}
