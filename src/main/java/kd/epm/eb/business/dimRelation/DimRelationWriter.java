/*
 * Loads the relation once and builds a set of keys from its existing entries. It then checks each
 * row and appends its new pairs against that set. The relation is saved in a single call, and only
 * if at least one row wrote something.
 */
package kd.epm.eb.business.dimRelation;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.dimension.dimensionrelation.pojo.ErrorMark;
import kd.epm.eb.common.dimension.dimensionrelation.pojo.RelationWriteParam;
import kd.epm.eb.common.dimension.dimensionrelation.pojo.RelationWriteResult;

/**
 * 把导入的行写入维度成员关系（eb_dimensionrelation 的分录 entryentity：dim1/mem1、dim2/mem2）：
 * 每行首列维度的成员与其后各列维度的成员各成一条关系。有成员不存在或为空的行不写入并标出错误，
 * 已有的关系不再写入。
 */
public class DimRelationWriter {

    private DimRelationWriter() {
    }

    /**
     * Returns error marks for individual cells and the count of rows that added at least one
     * entry. Nothing is saved when that count is zero.
     */
    public static RelationWriteResult execute(RelationWriteParam param) {
        RelationWriteResult result = new RelationWriteResult();
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(param.getModelId());
        DynamicObject relation = BusinessDataServiceHelper.loadSingle(param.getDimRelation().getId(), "eb_dimensionrelation");
        DynamicObjectCollection entries = relation.getDynamicObjectCollection("entryentity");
        Set<String> existing = new HashSet<>(entries.size());
        for (DynamicObject entry : entries) {
            existing.add(key(entry.getString("dim1"), entry.getString("mem1"), entry.getString("dim2"), entry.getString("mem2")));
        }
        List<String> head = param.getHead();
        int count = 0;
        for (int r = 0; r < param.getDataList().size(); r++) {
            String[] row = param.getDataList().get(r);
            // The error count before this row, so the later comparison catches only errors this
            // row added.
            int errors = result.getErrorMarkList().size();
            for (int c = 0; c < head.size(); c++) {
                // A row shorter than the header yields null for the missing cells, which are then
                // reported as empty.
                String number = c < row.length ? row[c] : null;
                // The name used in messages comes from the property map entry for the header, or
                // else the header itself. The member lookup still uses the raw header.
                String dimName = param.getPropertyMap() == null ? head.get(c) : param.getPropertyMap().getOrDefault(head.get(c), head.get(c));
                if (number == null || number.isEmpty()) {
                    result.getErrorMarkList().add(new ErrorMark(r, c, ResManager.loadResFormat("请填写“%1”的成员编码。",
                            "DimRelationWriter_0", "epm-eb-formplugin", dimName)));
                } else if (modelCache.getMemberByAnyView(head.get(c), number) == null) {
                    result.getErrorMarkList().add(new ErrorMark(r, c, ResManager.loadResFormat("维度“%1”的成员“%2”不存在。",
                            "DimRelationWriter_1", "epm-eb-formplugin", dimName, number)));
                }
            }
            // A row with any bad cell writes nothing, so the row[c] accesses below always see a
            // full, valid row.
            if (result.getErrorMarkList().size() > errors) {
                continue;
            }
            boolean written = false;
            // Starts at 1 because the first column is the anchor, paired with each later column.
            // For example, head [A,B,C] with row [a1,b1,c1] adds A!a1!B!b1 and A!a1!C!c1.
            for (int c = 1; c < head.size(); c++) {
                // add returns false for a key already present. This skips pairs that are already
                // stored as well as pairs written by earlier rows of this import.
                if (existing.add(key(head.get(0), row[0], head.get(c), row[c]))) {
                    DynamicObject entry = entries.addNew();
                    entry.set("dim1", head.get(0));
                    entry.set("mem1", row[0]);
                    entry.set("dim2", head.get(c));
                    entry.set("mem2", row[c]);
                    written = true;
                }
            }
            // A row whose pairs all existed already is not counted.
            if (written) {
                count++;
            }
        }
        if (count > 0) {
            SaveServiceHelper.save(new DynamicObject[]{relation});
        }
        result.setCount(count);
        return result;
    }

    private static String key(String dim1, String mem1, String dim2, String mem2) {
        // Order matters: A!a!B!b and B!b!A!a are different keys.
        return dim1 + "!" + mem1 + "!" + dim2 + "!" + mem2;
    }
}
