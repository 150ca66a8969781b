package kd.epm.eb.common.constant;

import kd.bos.db.DBRoute;

/**
 * 预算表单的常量。
 */
public interface BgFormConstant {

    /** 预算业务库的数据源路由。 */
    DBRoute DBROUTE = DBRoute.of("epm");
}
