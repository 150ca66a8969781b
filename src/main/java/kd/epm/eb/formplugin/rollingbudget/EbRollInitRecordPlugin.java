/*
 * Fills a read-only view of one rolling-budget initialization record from two parameters passed by
 * the opening form: "templatelist", a list of template ids, and "rollinitRecordId".
 * afterCreateNewData joins the template names, loads the record, and copies its state, executor,
 * date, type, config, business model and range fields into the model. It then locks some of these
 * fields. The target and source audit-trail fields use their stored text when there is one.
 * Otherwise handleTrialShow builds them from the record's trial entry rows, grouped by source
 * flag: "1" gives the target and "0" the source. Names are resolved through the model cache of the
 * record's model.
 */
package kd.epm.eb.formplugin.rollingbudget;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;

public class EbRollInitRecordPlugin extends AbstractFormPlugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        List<Long> templatelist = (List) customParams.get("templatelist");
        QFilter q2 = new QFilter("id", "in", templatelist);
        DynamicObjectCollection rolltemplateList = QueryServiceHelper.query("eb_templateentity", "id, name, number", new QFilter[]{q2});
        StringBuilder temlist = new StringBuilder();
        // Names are joined with commas in query order and with nothing before the first one. For
        // example, templates A, B and C give "A,B,C".
        for (int i = 0; i < rolltemplateList.size(); i++) {
            if (i == 0) {
                temlist.append(((DynamicObject) rolltemplateList.get(0)).getString("name"));
            } else {
                temlist.append(",");
                temlist.append(((DynamicObject) rolltemplateList.get(i)).getString("name"));
            }
        }

        Object rollinitRecordId = customParams.get("rollinitRecordId");
        QFilter q3 = new QFilter("id", "=", rollinitRecordId);
        // Because entry_trial fields are selected, the result holds one row per trial entry, each
        // repeating the header fields. So the header is read from the first row, and the whole
        // collection is grouped by source flag.
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("eb_rollinitrecord", "model,executestate, executor, executedate, trgaudittrial, srcaudittrial, rollconfig,entry_trial.trial,entry_trial.source,inittype,bizmodel,rangedesc", new QFilter[]{q3});
        // When no record is found, the method returns before any field is set, including the
        // template names.
        if (dynamicObjectCollection.isEmpty()) {
            return;
        }
        DynamicObject eb_rollinitrecord = (DynamicObject) dynamicObjectCollection.get(0);
        // Uses the cache of the record's own model, which the audit-trail member lookups below
        // depend on.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(eb_rollinitrecord.getLong("model"));
        this.getModel().setValue("executestate", eb_rollinitrecord.getString("executestate"));
        this.getModel().setValue("executor", eb_rollinitrecord.getString("executor"));
        this.getModel().setValue("executedate", eb_rollinitrecord.getString("executedate"));
        String trgaudittrial = eb_rollinitrecord.getString("trgaudittrial");
        Map<String, List<DynamicObject>> source = dynamicObjectCollection.stream().collect(Collectors.groupingBy(x -> x.getString("entry_trial.source")));

        // Stored text is shown as saved. The entry rows are resolved only when it is empty.
        if (StringUtils.isNotEmpty(trgaudittrial)) {
            this.getModel().setValue("trgaudittrial", trgaudittrial);
        } else {
            this.handleTrialShow(source, "1", "trgaudittrial", modelCacheHelper);
        }

        String srcaudittrial = eb_rollinitrecord.getString("srcaudittrial");
        if (StringUtils.isNotEmpty(srcaudittrial)) {
            this.getModel().setValue("srcaudittrial", srcaudittrial);
        } else {
            this.handleTrialShow(source, "0", "srcaudittrial", modelCacheHelper);
        }

        this.getModel().setValue("inittype", eb_rollinitrecord.getInt("inittype"));
        // The init type is shown but cannot be edited.
        this.getView().setEnable(Boolean.valueOf(false), new String[]{"inittype"});
        this.getModel().setValue("rollconfig", eb_rollinitrecord.getString("rollconfig"));
        this.getModel().setValue("bizmodel", eb_rollinitrecord.get("bizmodel"));
        String _rangeDesc = eb_rollinitrecord.getString("rangedesc");
        if (StringUtils.isNotEmpty(_rangeDesc)) {
            this.getModel().setValue("rangedesc", _rangeDesc);
        }

        // Business model and range description are locked even when the range description was left
        // empty.
        this.getView().setEnable(Boolean.valueOf(false), new String[]{"bizmodel", "rangedesc"});
        this.getModel().setValue("rolltemplate", temlist);

    }

    /**
     * Looks up each row's trial id in the AuditTrail dimension of the cached model. Ids with no
     * matching member are skipped silently. For example, two rows that resolve to X and Y, plus
     * one id with no match, give "X,Y".
     */
    private void handleTrialShow(Map<String, List<DynamicObject>> source, String sourceFlag, String srctrialshow, IModelCacheHelper modelCacheHelper) {
        List<DynamicObject> tarTrialdyns = source.get(sourceFlag);
        List<String> tarTrialName = new ArrayList<>(tarTrialdyns.size());
        for (DynamicObject dynamicObject : tarTrialdyns) {
            Member member = modelCacheHelper.getMember(SysDimensionEnum.AuditTrail.getNumber(), null, dynamicObject.getLong("entry_trial.trial"));
            if (member != null) {
                tarTrialName.add(member.getName());
            }
        }
        this.getModel().setValue(srctrialshow, String.join(",", tarTrialName));
    }
}
