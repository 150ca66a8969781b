/*
 * Maintains eb_memberquote rows that record which members a resource references. delete removes
 * all rows for the given resources of one type, and save replaces each resource's rows with one
 * row per referenced member. Every write goes straight through the delete and save helpers.
 */
package kd.epm.eb.mservice;

import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.dataentity.entity.DynamicObject;
import java.util.List;
import java.util.ArrayList;
import java.util.Collection;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * 成员引用服务（eb_memberquote：model、dimension、membertype、memberid、resourcetype、resourceid）：
 * 引用方被删除时，删除它的引用记录
 */
public class MemberQuoteServiceImpl {

    public void delete(String resourceType, Collection<?> resourceIds) {
        // Null or empty ids do nothing, so no "in" filter without values is sent.
        if (resourceIds == null || resourceIds.isEmpty()) {
            return;
        }
        DeleteServiceHelper.delete("eb_memberquote", new QFilter[]{new QFilter("resourcetype", "=", resourceType),
                new QFilter("resourceid", "in", resourceIds)});
    }

    /**
     * 保存引用：同一引用方（类型与 id）原有的引用记录换成这些引用，每个被引用成员一行
     */
    public void save(List<MemberQuoteDao> quotes) {
        List<DynamicObject> rows = new ArrayList<>(16);
        for (MemberQuoteDao quote : quotes) {
            // All old rows are deleted before any new row is built, so two quotes for the same
            // resource both survive instead of the second wiping out the first.
            DeleteServiceHelper.delete("eb_memberquote", new QFilter[]{new QFilter("resourcetype", "=", quote.getResourceType().getType()),
                    new QFilter("resourceid", "=", quote.getResourceId())});
        }
        for (MemberQuoteDao quote : quotes) {
            // A quote with no member ids only clears its old rows.
            for (Long memberId : quote.getMemberIds()) {
                DynamicObject row = BusinessDataServiceHelper.newDynamicObject("eb_memberquote");
                row.set("model", quote.getModelId());
                row.set("dataset", quote.getDatasetId());
                row.set("dimension", quote.getDimensionId());
                // The enum constant's name is stored, so renaming a constant changes what is
                // written.
                row.set("membertype", quote.getMemberType().name());
                row.set("memberid", memberId);
                row.set("resourcetype", quote.getResourceType().getType());
                row.set("resourceid", quote.getResourceId());
                rows.add(row);
            }
        }
        // Every new row is saved in one call after all the deletes.
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
    }
}
