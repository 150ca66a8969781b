/*
 * Reads the tree that the mainmodel column of epm_model forms and marks rows of any entity with a
 * subsign value. Each method queries the database on every call, and nothing is cached between
 * calls.
 */
package kd.epm.eb.common.sonmodel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 主子体系管控：子体系（epm_model 的 mainmodel 指向主体系）同步主体系的数据；
 * 主体系的数据变动后，子体系中同编码的数据打上变动标识（subsign），待下次同步（syncdate）
 */
public class BgmdMainSubControlHelper {

    /**
     * Holds no state, so the one shared instance serves every caller.
     */
    private static final BgmdMainSubControlHelper INSTANCE = new BgmdMainSubControlHelper();

    public static BgmdMainSubControlHelper getInstance() {
        return INSTANCE;
    }

    /**
     * 体系下的全部子体系（含子体系的子体系）
     */
    public Set<Long> getAllSubIds(Long modelId) {
        // Walks level by level with one query per level. For example, with B under A and C under
        // B, the rounds find B, then C, then nothing, and return {B, C}. The start model is left
        // out unless a cycle leads back to it.
        Set<Long> ids = new HashSet<>(4);
        List<Long> parents = new ArrayList<>(4);
        parents.add(modelId);
        while (!parents.isEmpty()) {
            List<Long> next = new ArrayList<>(4);
            for (DynamicObject sub : QueryServiceHelper.query("epm_model", "id",
                    new QFilter[]{new QFilter("mainmodel", "in", parents)})) {
                // add returns false for an id already seen, so a cyclic mainmodel link cannot loop
                // forever.
                if (ids.add(sub.getLong("id"))) {
                    next.add(sub.getLong("id"));
                }
            }
            parents = next;
        }
        return ids;
    }

    /**
     * Sets subsign on every loaded row of the entity whose id is in ids and saves them together.
     * Ids with no row are skipped.
     */
    public void updateSubSign(String entityNumber, String sign, Set<Long> ids) {
        DynamicObject[] rows = BusinessDataServiceHelper.load(entityNumber, "id,subsign",
                new QFilter[]{new QFilter("id", "in", ids)});
        for (DynamicObject row : rows) {
            row.set("subsign", sign);
        }
        SaveServiceHelper.update(rows);
    }

    /**
     * 复制出的数据是新数据：不带来源的同步标识和同步时间
     */
    public void setDefaultValueWhenCopy(DynamicObject copy) {
        // Both values are cleared, so a copy is never seen as already synced.
        copy.set("subsign", null);
        copy.set("syncdate", null);
    }

    /**
     * 体系类型：1 为子体系（有主体系），2 为有子体系的主体系，0 为其他
     */
    public int checkModelType(Long modelId) {
        // The main model is checked first, so a sub model that has subs of its own still gives 1.
        if (getMainModel(modelId) != null) {
            return 1;
        }
        return getAllSubIds(modelId).isEmpty() ? 0 : 2;
    }

    /**
     * 这些体系的子体系
     */
    public List<DynamicObject> getAllGrandSonModel(Set<Long> modelIds) {
        // Covers one level only, the models whose mainmodel is in modelIds. getAllSubIds walks the
        // further levels.
        return new ArrayList<>(QueryServiceHelper.query("epm_model", "id,number,name",
                new QFilter[]{new QFilter("mainmodel", "in", modelIds)}));
    }

    /**
     * 体系的主体系，没有时为 null
     */
    public DynamicObject getMainModel(Long modelId) {
        DynamicObject model = QueryServiceHelper.queryOne("epm_model", "mainmodel", new QFilter[]{new QFilter("id", "=", modelId)});
        // A missing row and a mainmodel of 0 both mean there is no main model.
        if (model == null || model.getLong("mainmodel") == 0L) {
            return null;
        }
        // Returns null if the main model's row no longer exists.
        return QueryServiceHelper.queryOne("epm_model", "id,number,name", new QFilter[]{new QFilter("id", "=", model.getLong("mainmodel"))});
    }

    public String getMainModelName(Long modelId) {
        DynamicObject mainModel = getMainModel(modelId);
        // Gives an empty string, never null, when there is no main model.
        return mainModel == null ? "" : mainModel.getString("name");
    }
}
