package kd.epm.eb.common.bgmddatalock;

import java.util.Map;
import java.util.Set;

/**
 * 业务模型的数据锁定范围
 */
public interface IBgmdDataLockCache {

    /** 数据范围（维度到成员编码）与某个锁定范围相交时为 true */
    boolean isDataLockScope(Map<String, Set<String>> range);
}
