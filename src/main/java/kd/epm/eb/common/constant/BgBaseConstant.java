package kd.epm.eb.common.constant;

import kd.bos.db.DBRoute;

/**
 * 预算的基础常量。
 */
public interface BgBaseConstant {

    /** 预算业务库的数据源路由。 */
    DBRoute epm = DBRoute.of("epm");
}
