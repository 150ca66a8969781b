/*
 * Helpers for batch rule schemes. open shows a scheme form with its parameters as JSON.
 * checkRuleBatchRule rejects rules a scheme generated. deleteRuleBatchCheck must run before
 * delete, because delete removes the scheme's generated rules and then the schemes without any
 * checks of its own.
 */
package kd.epm.eb.formplugin.rulebatch;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.eb.common.orm.EbBizruleset;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.OrmBuilder;

/**
 * 批量规则方案（eb_rulebatch）：打开方案，方案生成的规则（eb_bizruleset.rulebatch）只能在方案中处理，删除方案及其规则
 */
public class RuleBatchUtils {

    public static final String FORM_ID = "eb_rulebatch";

    private RuleBatchUtils() {
    }

    public static void open(IFormView view, OpenRuleBatchPojo openRuleBatchPojo) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(FORM_ID);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCustomParam(OpenRuleBatchPojo.class.getName(), JsonUtils.getJsonString(openRuleBatchPojo));
        view.showForm(showParameter);
    }

    /**
     * 选中的规则；其中有批量规则方案生成的规则时提示到方案中处理
     */
    public static List<EbBizruleset> checkRuleBatchRule(Collection<Long> ruleIds) {
        // Only number, status, scheme and model columns are loaded, so the returned rules carry no
        // other fields.
        List<EbBizruleset> rules = OrmBuilder.clazz(EbBizruleset.class).field("fnumber", "fstatus", "frulebatch", "fmodel")
                .whereIn("fid", ruleIds).toRowList();
        // A rule counts as generated when its scheme id is neither null nor zero. Rules R1 and R3
        // from a scheme give the message text R1,R3.
        String batchRules = rules.stream().filter(rule -> ObjUtils.notNullOrZero(rule.getRulebatchLong()))
                .map(EbBizruleset::getNumberString).collect(Collectors.joining(","));
        if (!batchRules.isEmpty()) {
            throw new KDBizException(ResManager.loadResFormat("%1为批量规则方案生成的规则，请到批量规则方案中处理。",
                    "RuleBatchUtils_0", "epm-eb-formplugin", batchRules));
        }
        // Reached only when no selected rule came from a scheme; all loaded rules are returned.
        return rules;
    }

    /**
     * 要删除的方案须属于该体系，且其生成的规则都未发布
     */
    public static void deleteRuleBatchCheck(Long modelId, List<Long> ruleBatchIds) {
        QFilter batchFilter = new QFilter("id", "in", ruleBatchIds).and("model", "=", modelId);
        // Compares the number of schemes found in this model with the size of the list, so an id
        // from another model fails the check. A repeated id fails it too: [5, 5] finds one row
        // against two.
        if (QueryServiceHelper.query(FORM_ID, "id", batchFilter.toArray()).size() != ruleBatchIds.size()) {
            throw new KDBizException(ResManager.loadKDString("批量规则方案不存在或已被删除，请刷新后重试。", "RuleBatchUtils_1", "epm-eb-formplugin"));
        }
        // Status 1 is the published state named in the error; rules in any other status do not
        // block deletion.
        String enabled = QueryServiceHelper.query("eb_bizruleset", "number",
                new QFilter("rulebatch", "in", ruleBatchIds).and("status", "=", "1").toArray()).stream()
                .map(rule -> rule.getString("number")).collect(Collectors.joining(","));
        if (!enabled.isEmpty()) {
            throw new KDBizException(ResManager.loadResFormat("方案生成的规则“%1”已发布，无法删除方案。", "RuleBatchUtils_2", "epm-eb-formplugin", enabled));
        }
    }

    public static void delete(Long modelId, List<Long> ruleBatchIds) {
        // Rules go first, then the schemes, and both deletes are limited to the given model.
        DeleteServiceHelper.delete("eb_bizruleset", new QFilter("model", "=", modelId).and("rulebatch", "in", ruleBatchIds).toArray());
        DeleteServiceHelper.delete(FORM_ID, new QFilter("model", "=", modelId).and("id", "in", ruleBatchIds).toArray());
    }
}
