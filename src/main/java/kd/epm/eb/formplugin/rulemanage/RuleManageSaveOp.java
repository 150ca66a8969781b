/*
 * Saves the edited rule matrix of a model in one pass. It checks the model's import lock, then
 * re-numbers the rows. Edit-type rows must keep their left-hand formula number and, if they had
 * one, their dimension. It then collects the rules to delete: older same-numbered copies of
 * ".edit" rules, and rules cached as saved in the database that are no longer in the matrix.
 * Inside one transaction it deletes those rules and the countersign and custom-parameter records
 * of the non-read-only rows, then writes the new rule data. The page cache, read through the
 * optional list plugin, supplies the open-rule info, the original matrix and the set of saved rule
 * ids. After the save the saved rule ids are added to the mutex set, and the operation is logged.
 */
package kd.epm.eb.formplugin.rulemanage;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.eb.business.transfer.core.TransferMutexHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.orm.EbBizruleset;
import kd.epm.eb.common.orm.EbBizrulesetTypeEnum;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.edit.ModelPojo;
import kd.epm.eb.common.rule.edit.OpenRulePojo;
import kd.epm.eb.common.rule.edit.RuleAuditPojo;
import kd.epm.eb.common.rule.edit.RuleCachePojo;
import kd.epm.eb.common.rule.edit.RuleGatherPojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.sonmodel.BgmdMainSubControlHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.common.utils.base.CollUtils;
import kd.epm.eb.common.utils.base.DbUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.OrmBuilder;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.rulemanage.utils.RuleUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 规则矩阵保存操作
 */
public class RuleManageSaveOp {

    private static final Log log = LogFactory.getLog(RuleManageSaveOp.class);

    /**
     * This may be null. Every use checks for that first, so without a plugin the page-cache steps,
     * logging and notification are skipped.
     */
    private AbstractListPlugin plugin;

    public RuleManageSaveOp(AbstractListPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Most later steps read the model id from the first row of the matrix, so the matrix is
     * expected to hold at least one row. The order of steps matters: row order numbers are cleared
     * before validation assigns new ones, the delete set is complete before the transaction opens,
     * and the mutex cache is updated only after the save.
     */
    public void saveRuleAuditPojo(RuleAuditPojo ruleAuditPojo) {

        OpenRulePojo openRulePojo = plugin == null ? null : CacheUtils.get(plugin.getPageCache(), OpenRulePojo.class);

        // 校验模型是否导入锁定
        if (openRulePojo != null && openRulePojo.getModelIdLong() != null && openRulePojo.getModelIdLong() > 0) {
            // The lock check runs only when a positive model id is cached. Without a plugin, or
            // with no cached open-rule info, no lock check is done.
            TransferMutexHelper.checkImportLockBeforeSave(openRulePojo.getModelIdLong(), "RULE");
        }

        LambdaUtils.run(() -> {
            ModelPojo modelPojo = ruleAuditPojo.getModelPojo();
            if (modelPojo == null) {
                return;
            }
            List<RuleManageRowPojo> ruleManageRowPojoList = modelPojo.getRuleManageRowPojoList();
            if (CollectionUtils.isEmpty(ruleManageRowPojoList)) {
                return;
            }
            // 清空顺序号，保存时重新设置
            ruleManageRowPojoList.forEach( item -> item.setOrderNumberInteger(null));
        });

        // This runs after the order numbers are cleared and before the comparison with the cached
        // original matrix.
        RuleUtils.checkAndReorganize(openRulePojo,ruleAuditPojo.getModelPojo());
        // 编辑规则改过左等式或所属维度时报错
        LambdaUtils.run(() -> {
            ModelPojo originModelPojo = plugin == null ? null : CacheUtils.get(plugin.getPageCache(), ModelPojo.class);
            if (originModelPojo == null) {
                return;
            }

            // Collectors.toMap throws IllegalStateException if two original rows share an id
            // string.
            Map<String, RuleManageRowPojo> ruleManageRowPojoMap = originModelPojo.getRuleManageRowPojoList().stream().collect(Collectors.toMap(item -> item.getIdString(), item -> item));
            // The model cache is taken from the first original row. It is used only to look up the
            // original dimension's name and number for the error message.
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ObjUtils.getLong(originModelPojo.getRuleManageRowPojoList().get(0).getModelIdLongString()));

            List<RuleManageRowPojo> ruleManageRowPojoList = ruleAuditPojo.getModelPojo().getRuleManageRowPojoList();
            for (int i = 0; i < ruleManageRowPojoList.size(); i++) {
                RuleManageRowPojo ruleManageRowPojo = ruleManageRowPojoList.get(i);
                if (EbBizrulesetTypeEnum.EDIT.name().equals(ruleManageRowPojo.getTypeString())) {
                    RuleManageRowPojo originRuleManageRowPojo = ruleManageRowPojoMap.get(ruleManageRowPojo.getIdString());
                    if (originRuleManageRowPojo != null) {
                        //规则矩阵拖拽排序，保存时 设置下新的排序值。
                        ruleManageRowPojo.setOrderNumberInteger(i + 1) ;
                        FormulaPojo originFirstFormulaPojo = originRuleManageRowPojo.getFormulaPojoList().get(0);
                        FormulaPojo firstFormulaPojo = ruleManageRowPojo.getFormulaPojoList().get(0);
                        if (!originFirstFormulaPojo.getNumberString().equals(firstFormulaPojo.getNumberString())) {
                            throw new KDBizException(ResManager.loadResFormat("\u7b2c%1\u884c\u89c4\u5219\u7684\u5de6\u7b49\u5f0f\u4e0d\u5141\u8bb8\u4fee\u6539\uff0c\u539f\u5de6\u7b49\u5f0f\u4e3a%2\u3002",
                                "RuleManagePlugin2_112",
                                "epm-eb-formplugin", ruleManageRowPojo.getOrderNumberInteger(), StrUtils.format("{}({})", originFirstFormulaPojo.getValueString(), originFirstFormulaPojo.getNumberString())));
                        }
                        // A blank original dimension means any new dimension is accepted. A
                        // non-blank one must match the edited row's dimension exactly.
                        if (StringUtils.isNotBlank(originRuleManageRowPojo.getDimensionNumberString()) && !originRuleManageRowPojo.getDimensionNumberString().equals(ruleManageRowPojo.getDimensionNumberString())) {
                            Dimension dimension = modelCacheHelper.getDimension(originRuleManageRowPojo.getDimensionNumberString());
                            throw new KDBizException(ResManager.loadResFormat("\u7b2c%1\u884c\u89c4\u5219\u7684\u89c4\u5219\u6240\u5c5e\u7ef4\u5ea6\u4e0d\u5141\u8bb8\u4fee\u6539\uff0c\u539f\u5de6\u7b49\u5f0f\u4e3a%2\u3002",
                                "RuleManagePlugin2_113",
                                "epm-eb-formplugin", ruleManageRowPojo.getOrderNumberInteger(), StrUtils.format("{}({})", dimension.getName(), dimension.getNumber())));
                        }
                    }
                }
            }
        });

        // 先找出要删除的数据
        // 1.对应修改行的公式的接口，【不包括 被修改的规则】
        List<RuleManageRowPojo> editRuleManageRowPojoList = ruleAuditPojo.getModelPojo().getRuleManageRowPojoList().stream().filter(item -> item.getNumberString().endsWith(".edit")).collect(Collectors.toList());
        Set<Long> needDeleteRuleIdLongSet = new LinkedHashSet<>(16);
        if (CollectionUtils.isNotEmpty(editRuleManageRowPojoList)) {
            Long modelIdLong = ObjUtils.getLong(editRuleManageRowPojoList.get(0).getModelIdLongString());
            Long businessModelIdLong = ObjUtils.getLong(editRuleManageRowPojoList.get(0).getBusinessModelIdLongString());
            for (RuleManageRowPojo ruleManageRowPojo : editRuleManageRowPojoList) {
                List<EbBizruleset> ebBizrulesetList = OrmBuilder.clazz(EbBizruleset.class).field("fid", "fnumber").whereEqual("fmodel", modelIdLong).whereEqual("fbizctrlrangeid", businessModelIdLong).whereEqual("fnumber", ruleManageRowPojo.getNumberString()).whereNotEqual("fid", ObjUtils.getLong(ruleManageRowPojo.getIdString())).toRowList();
                if (CollectionUtils.isEmpty(ebBizrulesetList)) {
                    continue;
                }
                needDeleteRuleIdLongSet.addAll(ebBizrulesetList.stream().map(item -> item.getIdLong()).collect(Collectors.toSet()));
            }
        }

        // 2.对应删除行的接口
        RuleGatherPojo ruleGatherPojo = RuleUtils.getRuleGatherPojo(ruleAuditPojo.getModelPojo().getRuleManageRowPojoList());
        LambdaUtils.run(() -> {
            RuleCachePojo ruleCachePojo = plugin == null ? null : CacheUtils.get(plugin.getPageCache(), RuleCachePojo.class);
            if (ruleCachePojo == null) {
                return;
            }
            Set<Long> savedInDbRuleIdLongSet = ruleCachePojo.getSavedInDbRuleIdLongSet();
            if (CollectionUtils.isEmpty(savedInDbRuleIdLongSet)) {
                return;
            }
            Set<Long> ruleIdLongSet = ruleAuditPojo.getModelPojo().getRuleManageRowPojoList().stream().map(
                ruleManageRowPojo -> ObjUtils.getLong(ruleManageRowPojo.getIdString())).collect(Collectors.toSet());
            // These are the ids saved earlier but no longer present. For example, saved {1,2,3}
            // minus current {2,3,4} leaves {1}.
            Set<Long> needDeleteRuleIdLongSet2 = new HashSet<>(CollectionUtils.subtract(savedInDbRuleIdLongSet, ruleIdLongSet));
            if (CollectionUtils.isNotEmpty(needDeleteRuleIdLongSet2)
                && ruleAuditPojo.getModelPojo() != null
                && CollectionUtils.isNotEmpty(
                ruleAuditPojo.getModelPojo().getRuleManageRowPojoList())) {
                QFilter qFilter = new QFilter("id", "in", needDeleteRuleIdLongSet2);
                DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("eb_bizruleset","number",qFilter.toArray());
                Set<String> numbers = new HashSet<>(16);
                dynamicObjects.forEach(e -> numbers.add(e.getString("number")));
                // Sub-models are marked with sign "2" for the numbers of the removed rules before
                // those rules are deleted.
                this.updateMainSubSign("2", IDUtils.toLong(ruleAuditPojo.getModelPojo().getRuleManageRowPojoList().get(0).getModelIdLongString()),numbers);
            }
            needDeleteRuleIdLongSet.addAll(needDeleteRuleIdLongSet2);
        });


        // Only rows that are not read-only are included. Long.valueOf throws NumberFormatException
        // if a row id is not numeric.
        Set<Long> ruleIdLongSet = ruleAuditPojo.getModelPojo().getRuleManageRowPojoList().stream()
            .filter( item -> !Boolean.TRUE.equals(item.getReadOnlyBoolean()))
            .map(ruleManageRowPojo -> Long.valueOf(ruleManageRowPojo.getIdString()))
            .collect(Collectors.toSet());

        if (ruleAuditPojo.getModelPojo() != null && CollectionUtils.isNotEmpty(
            ruleAuditPojo.getModelPojo().getRuleManageRowPojoList())) {
            List<RuleManageRowPojo> ruleManageRowPojoList = ruleAuditPojo.getModelPojo().getRuleManageRowPojoList();
            Set<String> numbers = new HashSet<>(16);
            ruleManageRowPojoList.forEach( e -> numbers.add(e.getNumberString()));
            // Every row number in the matrix, read-only rows included, is marked with sign "3" on
            // the sub-models.
            this.updateMainSubSign("3", IDUtils.toLong(ruleAuditPojo.getModelPojo().getRuleManageRowPojoList().get(0).getModelIdLongString()),numbers);
        }

        // The deletes and the save share one transaction.
        DbUtils.txHandle("saveRule", () -> {

            // 3.进行删除接口操作
            boolean hasNeedDelete = CollectionUtils.isNotEmpty(needDeleteRuleIdLongSet);
            String ruleNumStr = StringUtils.EMPTY;
            if (hasNeedDelete) {
                QFilter qFilter = new QFilter("id", "in", needDeleteRuleIdLongSet);
                // The deleted rules' numbers are fetched by id inside the transaction, ahead of
                // deleteRule. They are used only for the delete log.
                ruleNumStr = RuleUtils.getRuleNumStr(qFilter);
            }
            // This is called even when the delete set is empty.
            RuleUtils.deleteRule(IDUtils.toLong(ruleAuditPojo.getModelPojo().getRuleManageRowPojoList().get(0).getModelIdLongString()), needDeleteRuleIdLongSet);
            // 删除会签记录及范围
            DeleteServiceHelper.delete("eb_bizrulesetacc",
                CollUtils.getArray(new QFilter("ruleid", "in", ruleIdLongSet)));
            //删除客开参数记录
            DeleteServiceHelper.delete("eb_rulefunctionsentity",
                    CollUtils.getArray(new QFilter("ruleid", "in", ruleIdLongSet)));
            // 保存规则数据
            RuleUtils.saveRuleGatherPojo(ruleGatherPojo);
            if (hasNeedDelete) {
                MultiLangEnumBridge opDescription = new MultiLangEnumBridge("\u89c4\u5219\uff1a%s\u5220\u9664\u6210\u529f", "BizRuleGroupListPlugin2_32", "epm-eb-formplugin");
                if (this.plugin != null) {
                    this.plugin.writeLog(ruleNumStr, "delete", new MultiLangEnumBridge("\u5220\u9664", "BizRuleGroupListPlugin2_31", "epm-eb-formplugin"), opDescription, ruleNumStr);
                }
            }

        });

        // 保存成功后，新增的规则互斥不让选择
        LambdaUtils.run(() -> {
            // A read-only session skips the mutex update.
            if (openRulePojo != null && Boolean.TRUE.equals(openRulePojo.getReadonlyBoolean())) {
                return;
            }
            RuleCachePojo ruleCachePojo = plugin == null ? null : CacheUtils.get(plugin.getPageCache(), RuleCachePojo.class);
            if (ruleCachePojo == null) {
                return;
            }
            // Collectors.toMap throws IllegalStateException if two rows share an id.
            Map<Long, String> ruleIdAndNumberMap = ruleAuditPojo.getModelPojo().getRuleManageRowPojoList().stream().collect(Collectors.toMap(item -> ObjUtils.getLong(item.getIdString()), item -> item.getNumberString()));
            RuleUtils.setRuleMutexPojoList(ruleIdAndNumberMap);
            Set<Long> mutexRuleIdLongSet = ruleCachePojo.getMutexRuleIdLongSet();
            if (mutexRuleIdLongSet == null) {
                mutexRuleIdLongSet = new LinkedHashSet<>(16);
                ruleCachePojo.setMutexRuleIdLongSet(mutexRuleIdLongSet);
            }
            // The set is created if it is missing, filled, and then written back to the page
            // cache, so later saves in the same page see these ids.
            mutexRuleIdLongSet.addAll(ruleIdAndNumberMap.keySet());

            if (plugin != null) {
                CacheUtils.put(plugin.getPageCache(), ruleCachePojo);
            }
        });

        // The save log lists the numbers of the saved rules, joined by commas.
        List<String> ruleNumbers = ruleGatherPojo.getRuleDojList().stream().map(e -> e.getString("number")).collect(Collectors.toList());
        String ruleNumStr = StringUtils.join(ruleNumbers, ",");
        MultiLangEnumBridge opDescription = new MultiLangEnumBridge("\u89c4\u5219\uff1a%s\u4fdd\u5b58\u6210\u529f", "RuleManagePlugin2_142", "epm-eb-formplugin");
        if (this.plugin != null) {
            this.plugin.writeLog(ruleNumStr, "save", new MultiLangEnumBridge("\u4fdd\u5b58", "RuleManagePlugin2_6", "epm-eb-formplugin"), opDescription, ruleNumStr);
            this.plugin.getView().showSuccessNotification(ResManager.loadKDString("\u4fdd\u5b58\u6210\u529f", "RuleManagePlugin2_75", "epm-eb-formplugin"));
        }
    }


    /**
     * This updates only rules that live in this model's sub-models and share one of the given
     * numbers. It does nothing when the model has no sub-models or no rule matches. For example,
     * with sub-models {11,12} and numbers {"R1"}, every "R1" rule in model 11 or 12 gets the given
     * sign.
     */
    private void updateMainSubSign(String sign, Long modelId, Set<String> numbers) {
        BgmdMainSubControlHelper instance = BgmdMainSubControlHelper.getInstance();
        Set<Long> allSubIds = instance.getAllSubIds(modelId);
        if (CollectionUtils.isNotEmpty(allSubIds)) {
            QFilter qFilter = new QFilter("number", "in", numbers).and("model", "in", allSubIds) ;
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("eb_bizruleset", "id", qFilter.toArray());
            Set<Long> ids = new HashSet<>(16);
            dynamicObjects.forEach( e -> ids.add(e.getLong("id")));
            if (CollectionUtils.isNotEmpty(ids)){
                instance.updateSubSign("eb_bizruleset", sign, ids);
            }

        }
    }
}
