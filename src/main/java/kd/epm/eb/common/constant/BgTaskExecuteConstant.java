package kd.epm.eb.common.constant;

/**
 * 报表编制执行的常量
 */
public interface BgTaskExecuteConstant {
}
