/*
 * Reads one model's longnamenumdisplay field with a single query on every call and splits it into
 * dimension numbers. It returns a new list each time, which is empty when the model row is missing
 * or the field is blank.
 */
package kd.epm.eb.common.member.f7;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.utils.StringUtils;

/**
 * 成员显示参数
 */
public class MemberParamsUtils {

    private MemberParamsUtils() {
    }

    /**
     * 体系中启用长名称、长编码显示的维度（epm_model.longnamenumdisplay，逗号分隔）；未启用时为空
     */
    public static List<String> getLongNameNumDisplayParamsByCache(Long modelId) {
        List<String> dims = new ArrayList<>(4);
        DynamicObject model = QueryServiceHelper.queryOne("epm_model", "longnamenumdisplay",
                new QFilter[]{new QFilter("id", "=", modelId)});
        String value = model == null ? null : model.getString("longnamenumdisplay");
        if (StringUtils.isNotEmpty(value)) {
            // Each comma piece is trimmed and blank pieces are dropped, so " A, ,B," yields [A,
            // B]. Repeated numbers are kept in the order they appear.
            for (String dim : value.split(",")) {
                if (StringUtils.isNotEmpty(dim.trim())) {
                    dims.add(dim.trim());
                }
            }
        }
        return dims;
    }
}
