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

    private static final BgmdMainSubControlHelper INSTANCE = new BgmdMainSubControlHelper();

    public static BgmdMainSubControlHelper getInstance() {
        return INSTANCE;
    }

    /**
     * 体系下的全部子体系（含子体系的子体系）
     */
    public Set<Long> getAllSubIds(Long modelId) {
        Set<Long> ids = new HashSet<>(4);
        List<Long> parents = new ArrayList<>(4);
        parents.add(modelId);
        while (!parents.isEmpty()) {
            List<Long> next = new ArrayList<>(4);
            for (DynamicObject sub : QueryServiceHelper.query("epm_model", "id",
                    new QFilter[]{new QFilter("mainmodel", "in", parents)})) {
                if (ids.add(sub.getLong("id"))) {
                    next.add(sub.getLong("id"));
                }
            }
            parents = next;
        }
        return ids;
    }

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
        copy.set("subsign", null);
        copy.set("syncdate", null);
    }
}
