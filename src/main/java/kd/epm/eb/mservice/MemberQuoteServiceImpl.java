package kd.epm.eb.mservice;

import java.util.Collection;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * 成员引用服务（eb_memberquote：model、dimension、membertype、memberid、resourcetype、resourceid）：
 * 引用方被删除时，删除它的引用记录
 */
public class MemberQuoteServiceImpl {

    public void delete(String resourceType, Collection<?> resourceIds) {
        if (resourceIds == null || resourceIds.isEmpty()) {
            return;
        }
        DeleteServiceHelper.delete("eb_memberquote", new QFilter[]{new QFilter("resourcetype", "=", resourceType),
                new QFilter("resourceid", "in", resourceIds)});
    }
}
