/*
 * Reads a business model's control-dimension settings and derives values from them. These are the
 * business model whose settings apply, the dimension ids taking part, the record table and
 * user-defined id columns, and a member key built from a balance.
 */
package kd.epm.eb.control.utils;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.control.face.IBudgetBalance;

/**
 * 预算控制工具。控制维度设置存于 eb_ctrldimension（model、bizmodel、ctrlbizmodel、
 * 分录 entryentity 的 dimension）：一个业务模型按哪些维度控制，可以沿用另一个业务模型的设置。
 */
public class BgControlUtils {

    private BgControlUtils() {
    }

    public static DynamicObject queryControlDimension(Long modelId, Long busModelId) {
        // queryOne reads the settings record for this pair of model and business model, returning
        // only id, bizmodel and ctrlbizmodel.
        QFilter filter = new QFilter("model", "=", modelId).and("bizmodel", "=", busModelId);
        return QueryServiceHelper.queryOne("eb_ctrldimension", "id,bizmodel,ctrlbizmodel", filter.toArray());
    }

    /** 控制维度所沿用的业务模型，未沿用时为自身。 */
    public static Long getControlDimensionBusModelId(DynamicObject ctrlDim) {
        long ctrlBizModel = ctrlDim.getLong("ctrlbizmodel");
        // A zero ctrlbizmodel means no borrowed settings. Example: ctrlbizmodel 0 with bizmodel
        // 100 gives 100, while ctrlbizmodel 200 gives 200.
        return ctrlBizModel != 0L ? ctrlBizModel : ctrlDim.getLong("bizmodel");
    }

    /** 参与控制的维度 id。 */
    public static Set<Long> getControlDimension(DynamicObject ctrlDim) {
        Set<Long> dimIds = new LinkedHashSet<>(8);
        // The entry rows are fetched by the record's id, one result row per entry.
        for (DynamicObject row : QueryServiceHelper.query("eb_ctrldimension", "entryentity.dimension",
                new QFilter("id", "=", ctrlDim.getLong("id")).toArray())) {
            long dimId = row.getLong("entryentity.dimension");
            // A zero id is skipped. The LinkedHashSet keeps the first occurrence in query order
            // and drops repeats.
            if (dimId != 0L) {
                dimIds.add(dimId);
            }
        }
        return dimIds;
    }

    /** 预算管控体系按业务模型分表存放控制记录。 */
    public static String getBgControlRecordTable(Long modelId, Long busModelId) {
        return "t_eb_bgmdctrlrecord_" + busModelId;
    }

    /** 自定义维度在控制记录表中的列：f + 维度编码（小写）+ id。 */
    public static String getUserDefinedIdField(Dimension dimension) {
        // Example: a dimension numbered "Project" gives the column "fprojectid".
        return "f" + dimension.getNumber().toLowerCase() + "id";
    }

    /** 余额中自定义维度的成员编码，以“!”连接。 */
    public static String getMemberString(IBudgetBalance balance, boolean budget, Collection<kd.epm.eb.common.model.Dimension> userDefinedDims) {
        StringJoiner members = new StringJoiner("!");
        for (kd.epm.eb.common.model.Dimension dimension : userDefinedDims) {
            kd.epm.eb.common.model.Member member = balance.getMember(budget, dimension.getNumber());
            // Dimensions without a member are left out rather than left blank. With dimensions A,
            // B and C and no member for B, the result joins only A's and C's member numbers, as in
            // "a1!c1". An empty collection gives an empty string.
            if (member != null) {
                members.add(member.getNumber());
            }
        }
        return members.toString();
    }
}
