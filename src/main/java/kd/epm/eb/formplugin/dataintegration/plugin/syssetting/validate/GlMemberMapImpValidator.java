/*
 * Validates imported general-ledger member-mapping rows. It checks the main business field, and
 * also the reference field when that is enabled. For each field it works out which entity and
 * filter hold the valid members, then runs one query covering every number in the file, then
 * checks each row against the result. Accounts are grouped by number together with their creating
 * organization, so a row must match on both. Every other field type goes through the inherited
 * number-and-name check. Matched rows get the name and id written back into the row objects;
 * account matches also get the organization name.
 */
package kd.epm.eb.formplugin.dataintegration.plugin.syssetting.validate;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.billimpexp.ImportContext;
import kd.epm.eb.business.dataintegration.entity.GlBizFieldType;
import kd.epm.eb.business.dataintegration.entity.syssetting.GlSysSetting;
import kd.epm.eb.business.dataintegration.entity.syssetting.SysSettingInfo;
import kd.epm.eb.common.pojo.FiAccountObj;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;

/**
 * 账务的维度特殊处理
 *
 */
public class GlMemberMapImpValidator extends MemberMapImpValidator {


    /**
     * isSourceSystem is only passed on to the parent constructor; this class does not read it.
     */
    public GlMemberMapImpValidator(SysSettingInfo sysSettingInfo, ImportContext importContext, boolean isSourceSystem) {
        super(sysSettingInfo, importContext, isSourceSystem);
    }

    @Override
    public void validRow(Map<Integer, DynamicObject> rowFromFile) {
        // The cast assumes the parent holds a GlSysSetting. A null setting skips validation of the
        // whole row map.
        GlSysSetting sysSettingInfo = (GlSysSetting) this.getSysSettingInfo();
        if (sysSettingInfo == null) {
            return;
        }
        // 校验下主字段
        validMember(false, rowFromFile, sysSettingInfo.getBizField(), sysSettingInfo.getGlObj(), sysSettingInfo.getCostView());
        // The reference field is checked with its own field, object and cost view. Because isRef
        // is true, its results go into the ref-prefixed columns.
        if (sysSettingInfo.isUseRefField()) {
            validMember(true, rowFromFile, sysSettingInfo.getRefBizField(), sysSettingInfo.getRefGlObj(), sysSettingInfo.getRefCostView());
        }

    }

    private void validMember(boolean isRef, Map<Integer, DynamicObject> rowFromFile,
                             String bizFieldKey, Long glObjId, Long costViewId) {
        // colFieldKey is the row column whose values are looked up. entityName stays null unless
        // the field type resolves to a queryable entity, and in that case no query runs.
        String colFieldKey = this.getFieldKey(isRef);
        GlBizFieldType fieldType = GlBizFieldType.getTypeByFieldKey(bizFieldKey);
        String entityName = null;
        QFBuilder qb = new QFBuilder();
        String numberField = "number";
        String nameField = "name";
        if (fieldType != null) {
            // For a dimension, glObjId is looked up in bd_asstacttype and its valuetype decides
            // the source. "2" means assistant data filtered by the assistanttype group. "1" means
            // the base-data entity named in valuesource.id. Any other value, or no record at all,
            // leaves entityName null.
            if (fieldType == GlBizFieldType.DIMENSION) {
                DynamicObject asstactType = QueryServiceHelper.queryOne("bd_asstacttype",
                        "valuetype,assistanttype,valuesource.id", new QFilter("id", "=", glObjId).toArray());
                if (asstactType != null) {
                    String dimValueType = asstactType.getString("valuetype");
                    if ("2".equals(dimValueType)) {//辅助资料
                        entityName = "bos_assistantdata_detail";
                        qb.add("group", "=", asstactType.getLong("assistanttype"));
                    } else if ("1".equals(dimValueType)) {//基础资料
                        entityName = asstactType.getString("valuesource.id");
                    }
                }
            } else {
                entityName = fieldType.getFieldFormKey();
                // Organizations are filtered by the cost view and matched on org.number and
                // org.name rather than the default columns. Accounts are scoped to the account
                // table through glObjId, and periods to the period type.
                switch (fieldType) {
                    case ORG:
                        qb.add("view", "=", costViewId);
                        numberField = "org.number";
                        nameField = "org.name";
                        break;
                    case ACCOUNT:
                        qb.add("accounttable", "=", glObjId);
                        break;
                    case PERIOD:
                        qb.add("periodtype", "=", glObjId);
                        break;
                    default:
                        break;
                }
            }
        }

        Map<String, String> numberName = new HashMap<>(16);
        // Several accounts can share a number across creating organizations, so each number maps
        // to a list.
        Map<String, List<FiAccountObj>> allAccountInfo = new HashMap<>(16);

        if (StringUtils.isNotEmpty(entityName)) {
            // One set of the column values across all rows feeds a single IN query; duplicate
            // numbers collapse in the set.
            Set<String> numbers = new HashSet<>(rowFromFile.size());
            rowFromFile.forEach((rowIndex, rowObj) -> numbers.add(rowObj.getString(colFieldKey)));
            qb.add(numberField, "in", numbers);

            // The account query also fetches the creating organization's number and name under the
            // aliases orgnumber and orgname, which the loop then reads.
            if (fieldType == GlBizFieldType.ACCOUNT) {
                DynamicObjectCollection memberObjs = QueryServiceHelper.query(entityName, "id,number,name,createorg.number as orgnumber,createorg.name as orgname", qb.toArrays());
                for (DynamicObject obj : memberObjs) {
                    String name = obj.getString("name");
                    String orgName = obj.getString("orgname");
                    String orgNumber = obj.getString("orgnumber");
                    Long id = obj.getLong("id");
                    // LinkedList keeps query order, so infoList.get(0) later means the first
                    // account the query returned for that number.
                    allAccountInfo.computeIfAbsent(obj.getString("number"), key -> new LinkedList<FiAccountObj>())
                            .add(new FiAccountObj(id, name, orgName, orgNumber));
                }
            } else {
                DynamicObjectCollection memberObjs = QueryServiceHelper.query(entityName, "id," + numberField + "," + nameField + "", qb.toArrays());
                for (DynamicObject obj : memberObjs) {
                    // put overwrites, so if two members share a number, the name of the last one
                    // returned is kept.
                    numberName.put(obj.getString(numberField), obj.getString(nameField));
                }
            }
        }

        // The account path runs only when at least one account was found. If the account query
        // returns nothing, the inherited check receives numberName, which is still empty.
        if (allAccountInfo.size() > 0) {
            this.vailAcctNumberAndFillName(rowFromFile, allAccountInfo, isRef);
        } else {
            super.vailNumberAndFillName(rowFromFile, numberName, null, isRef);
        }
    }

    /**
     * 校验科目编码的名称
     */
    private void vailAcctNumberAndFillName(Map<Integer, DynamicObject> rowFromFile,
                                           Map<String, List<FiAccountObj>> allAccountInfo, boolean isRef) {
        // Resolves each row against the account list for its number. An empty number is skipped.
        // An unknown non-empty number gets a not-exist error. A known number is matched on the
        // creating organization, unless the row says to ignore it.
        String colFieldKey = this.getFieldKey(isRef);
        String nameFieldKey = this.getNameFieldKey(isRef);
        String orgNumberKey = getAcctOrgFieldKey(isRef, false);
        String orgNameKey = getAcctOrgFieldKey(isRef, true);
        String idKey = this.getIdFieldKey(isRef);


        rowFromFile.forEach((seq, rowObj) -> {
            String accountNum = rowObj.getString(colFieldKey);
            List<FiAccountObj> infoList = allAccountInfo.get(accountNum);
            if (infoList == null && StringUtils.isNotEmpty(accountNum)) {
                this.addFileNotExistErrorInfo(rowObj, seq, colFieldKey, accountNum);
            } else if (infoList != null) {

                String orgNumber = rowObj.getString(orgNumberKey);
                //是否忽略组织
                String ignoreOrgKey = isRef ? "refignorecreteorg" : "ignorecreteorg";
                // The ignore flag is read only if the row has that property. Rows without it
                // always go through organization matching.
                boolean ignoreOrg = rowObj.containsProperty(ignoreOrgKey) && rowObj.getBoolean(ignoreOrgKey);
                if (ignoreOrg) {
                    // With the flag set, the first account for the number is taken whatever its
                    // organization. Only the name and id are filled; the organization name column
                    // is left as it is.
                    FiAccountObj firstObj = infoList.get(0);
                    rowObj.set(nameFieldKey, checkNameLength(firstObj.getName()));
                    rowObj.set(idKey, firstObj.getId());
                    return;
                }

                FiAccountObj matchObj = null;
                for (FiAccountObj obj : infoList) {
                    // Example: number 1001 is returned for organizations A and B. A row whose
                    // organization number is B takes B's entry, and the first match wins.
                    if (StringUtils.equals(orgNumber, obj.getCreateOrgNumber())) {
                        matchObj = obj;
                        break;
                    }
                }
                if (matchObj != null) {
                    rowObj.set(nameFieldKey, checkNameLength(matchObj.getName()));
                    rowObj.set(orgNameKey, checkNameLength(matchObj.getCreateOrgName()));
                    rowObj.set(idKey, matchObj.getId());
                } else {
                    // No organization matched, so the row gets an error and none of its columns
                    // are filled.
                    this.addRowErrorInfo(rowObj, seq, null, ResManager.loadKDString("科目编码与创建组织编码不匹配", "GlMemberMapImpValidator_1", "epm-eb-formplugin"));
                }

            }
        });
    }


    /**
     * For example, (true, true) gives "refacctorgname" and (false, false) gives "acctorgnumber".
     */
    private String getAcctOrgFieldKey(boolean isRef, boolean isName) {
        String pre = isRef ? "ref" : "";
        String end = isName ? "acctorgname" : "acctorgnumber";
        return pre + end;
    }
}
